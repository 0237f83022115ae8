-- Upgrades a schema of version 4.30 to 4.31: the jobs get their eDoc support (false for the jobs
-- there are), the nodes their properties (table NodeProperties), and the schema version moves on.
-- Fails when the schema is not at 4.30.
DO $$
BEGIN
    UPDATE @schema@.DatabaseInfo SET version = '@dbupgradetoversion@'
        WHERE product = 'MiriRia' AND version = '@dbupgradefromversion@';
    IF NOT FOUND THEN
        RAISE EXCEPTION 'Schema version is not @dbupgradefromversion@';
    END IF;
    ALTER TABLE @schema@.Jobs ADD COLUMN IF NOT EXISTS supportEDocs boolean NOT NULL DEFAULT false;
    CREATE TABLE IF NOT EXISTS @schema@.NodeProperties (nodeId bigint NOT NULL REFERENCES @schema@.Nodes (id),
        propName varchar(255) NOT NULL, propValue varchar(4000), PRIMARY KEY (nodeId, propName));
END
$$ ;;
