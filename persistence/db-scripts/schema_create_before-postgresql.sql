-- Runs before the Hibernate schema is created: the schema and the case-insensitive,
-- accent-sensitive collation that the dialect gives to columns of type code 5001.
CREATE SCHEMA IF NOT EXISTS @schema@ ;;
CREATE COLLATION IF NOT EXISTS @schema@.col_ci_as (provider = icu, locale = 'und-u-ks-level2', deterministic = false) ;;
