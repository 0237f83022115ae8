-- Runs after the Hibernate schema is created: the tables that the code reads with native SQL
-- only, and the schema version and uuid.
CREATE TABLE @schema@.DatabaseInfo (
    product varchar(64) NOT NULL PRIMARY KEY,
    version varchar(64) NOT NULL,
    uuid varchar(64)
) ;;
INSERT INTO @schema@.DatabaseInfo (product, version, uuid) VALUES ('MiriRia', '@dbversion@', '@dbuuid@') ;;
CREATE TABLE @schema@.ConfigurationParameters (
    name varchar(255) NOT NULL PRIMARY KEY,
    value text,
    description text
) ;;
CREATE TABLE @schema@.ClientStore (
    ClientID varchar(255) NOT NULL PRIMARY KEY,
    Storage text
) ;;
CREATE TABLE @schema@.dtxn (
    domain varchar(255) NOT NULL PRIMARY KEY,
    dtxnid bigint NOT NULL
) ;;
