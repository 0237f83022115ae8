-- Drops the application user: first what it owns in the application database and the rights it
-- was granted there, then the role.
DROP OWNED BY "@user@" ;;
DROP ROLE IF EXISTS "@user@" ;;
