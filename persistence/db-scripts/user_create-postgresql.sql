-- Creates the application user (a login role) and lets it connect and create its schema.
CREATE ROLE "@user@" WITH LOGIN PASSWORD '@password@' ;;
GRANT CONNECT, CREATE, TEMPORARY ON DATABASE "@database@" TO "@user@" ;;
