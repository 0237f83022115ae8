-- Runs after the Hibernate schema is dropped: the tables and objects of the create scripts, then the
-- schema with whatever else it still holds.
DROP TABLE IF EXISTS @schema@.dtxn ;;
DROP TABLE IF EXISTS @schema@.ClientStore ;;
DROP TABLE IF EXISTS @schema@.ConfigurationParameters ;;
DROP TABLE IF EXISTS @schema@.DatabaseInfo ;;
DROP COLLATION IF EXISTS @schema@.col_ci_as ;;
DROP SCHEMA IF EXISTS @schema@ CASCADE ;;
