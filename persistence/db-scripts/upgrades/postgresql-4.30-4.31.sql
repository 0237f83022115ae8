-- Upgrades a schema of version 4.30 to 4.31: the tables of the 4.31 mappings are unchanged on
-- PostgreSQL, so only the schema version moves on. Fails when the schema is not at 4.30.
DO $$
BEGIN
    UPDATE @schema@.DatabaseInfo SET version = '@dbupgradetoversion@'
        WHERE product = 'MiriRia' AND version = '@dbupgradefromversion@';
    IF NOT FOUND THEN
        RAISE EXCEPTION 'Schema version is not @dbupgradefromversion@';
    END IF;
END
$$ ;;
