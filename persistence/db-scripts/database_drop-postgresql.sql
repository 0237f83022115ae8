-- Drops the application database, closing the sessions still open on it.
DROP DATABASE IF EXISTS "@database@" WITH (FORCE) ;;
