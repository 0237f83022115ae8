package scanclient.model;

/**
 * An entity carrying the optimistic-locking version Hibernate keeps.
 */
public interface VersionedEntity {
    int getVersion();
}
