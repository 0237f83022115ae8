-- Creates the application database. Runs as the admin on scanapp.jdbc.url.admin.server.
-- Statements end with ";;" at the end of a line.
CREATE DATABASE "@database@" ENCODING 'UTF8' TEMPLATE template0 ;;
