package scanserver.licensing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.type.StringType;

import scanclient.model.UuidUtil;
import scanclient.model.VersionedEntity;

import daltetec.licensing.NamedLicenseEntry;

import scanserver.model.EncryptedEntity;

/**
 * A per-domain set of named license entries. All fields except version are written into one blob
 * by getDataIntern and read back by setDataIntern.
 */
public class NamedLicenseEntrySet extends EncryptedEntity implements VersionedEntity {
	// fields
	public static final String MOBILE_LIC_DOMAIN = "mobile";
	private static final Logger LOG = LogManager.getLogger(NamedLicenseEntrySet.class);
	/** List-name (domain) */
	private String domain;
	/** Entity version */
	private int version;
	/** Persisted ID */
	private String entrySetId;
	/** Entry set id that was reset */
	private String resetId;
	/** Creation time stamp */
	private long createdAt;
	/** Record Map */
	private Map<String, NamedLicenseEntry> entriesMap;
	/** Map of banned names */
	private Map<String, NamedLicenseEntry> bannedEntries;
	/** List of already used Names */
	private Set<String> knownNames;
	/** EntrySet valid status */
	private boolean valid;
	/** Invalidation reason */
	private String invalidationReason;

	// Required by Hibernate
	public NamedLicenseEntrySet() {
	}

	public NamedLicenseEntrySet(String domain, String entrySetId) {
		this.domain = domain;
		this.entrySetId = entrySetId;
		resetId = null;
		entriesMap = new HashMap<>();
		bannedEntries = new HashMap<>();
		knownNames = new HashSet<>();
		valid = true;
		invalidationReason = null;
		createdAt = System.currentTimeMillis();
	}

	/**
	 * Builds the successor of a locked set. It gets a new ID, and resetId points to the old set.
	 * Entries are recreated with the new entrySetId but keep their creation times. Banned entries
	 * and known names are copied as new collections that share the same elements.
	 */
	public NamedLicenseEntrySet(NamedLicenseEntrySet lockedEntrySet, String entrySetId) {
		this.domain = lockedEntrySet.domain;
		this.entrySetId = entrySetId;
		this.resetId = lockedEntrySet.entrySetId;
		// The capacity is sized so the map does not rehash while being filled. For example, 30
		// entries give 30 / 0.75 + 1 = 41.
		this.entriesMap = new HashMap<>((int) (lockedEntrySet.entriesMap.size() / 0.75) + 1);
		for (Map.Entry<String, NamedLicenseEntry> me : lockedEntrySet.entriesMap.entrySet()) {
			NamedLicenseEntry oldEntry = me.getValue();
			this.entriesMap.put(me.getKey(), new NamedLicenseEntry(oldEntry.getName(), oldEntry.getDescription(),
					entrySetId, oldEntry.getCreatedAt()));
		}
		this.bannedEntries = new HashMap<>(lockedEntrySet.bannedEntries);
		this.knownNames = new HashSet<>(lockedEntrySet.knownNames);
		this.valid = true;
		this.invalidationReason = null;
		createdAt = System.currentTimeMillis();
	}

	public String getDomain() {
		return domain;
	}

	// Hibernate setter
	@SuppressWarnings("unused")
	private void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public int getVersion() {
		return version;
	}

	// Hibernate setter
	@SuppressWarnings("unused")
	private void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Get encryptable fields
	 */
	@Override
	protected byte[] getDataIntern() {
		// An invalid set is never written back.
		if (!valid)
			throw new RuntimeException("NamedLicenseEntrySet invalid, reason: " + invalidationReason);

		// serialize encryptable fields
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
			ObjectOutputStream oout = new ObjectOutputStream(bout);
			try {
				// This write order must match the read order in setDataIntern exactly.
				oout.writeObject(domain);
				oout.writeObject(entrySetId);
				oout.writeObject(resetId);
				oout.writeObject(entriesMap);
				oout.writeObject(knownNames);
				oout.writeObject(bannedEntries);
				oout.writeBoolean(valid);
				oout.writeObject(invalidationReason);
				oout.writeLong(createdAt);
			} finally {
				oout.close();
			}
			return bout.toByteArray();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Set encryptable fields
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void setDataIntern(byte[] data) {
		String _domain;
		String _entrySetId;
		String _resetId;
		Map<String, NamedLicenseEntry> _entriesMap, _bannedEntries;
		Set<String> _knownNames;
		boolean _valid;
		String _invalidationReason;
		long _createdAt;

		// De-serialize encryptable fields
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			ObjectInputStream oin = new ObjectInputStream(bin);
			try {
				_domain = (String) oin.readObject();
				_entrySetId = (String) oin.readObject();
				_resetId = (String) oin.readObject();
				_entriesMap = (Map<String, NamedLicenseEntry>) oin.readObject();
				_knownNames = (Set<String>) oin.readObject();
				// read object for bannedEntries; might be old Set<String> object
				Object obj = oin.readObject();
				if (obj instanceof Set<?>) {
					// old version -> convert
					Set<String> _bannedNames = (Set<String>) obj;
					long now = System.currentTimeMillis();
					_bannedEntries = new HashMap<>((int) (_bannedNames.size() / 0.75) + 1);
					for (String bn : _bannedNames) {
						_bannedEntries.put(bn, new NamedLicenseEntry(bn, "", _entrySetId, now));
					}
				} else {
					_bannedEntries = (Map<String, NamedLicenseEntry>) obj;
				}
				_valid = oin.readBoolean();
				_invalidationReason = (String) oin.readObject();
				_createdAt = oin.readLong();
			} finally {
				oin.close();
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		// set validity
		valid = _domain.equals(domain) && _valid;
		if (!valid) {
			if (_valid)
				invalidationReason = "Inconsistent state";
			else
				invalidationReason = _invalidationReason;
		}

		// set other fields
		entrySetId = _entrySetId;
		resetId = _resetId;
		entriesMap = _entriesMap;
		knownNames = _knownNames;
		bannedEntries = _bannedEntries;
		createdAt = _createdAt;
	}

	/**
	 * Get validity status
	 */
	public boolean isValid() {
		return this.valid;
	}

	/**
	 * Invalidate this entry set
	 */
	public void invalidate(String reason) {
		this.valid = false;
		this.invalidationReason = reason;
	}

	/**
	 * Get the Invalidation reason
	 */
	public String getInvalidationReason() {
		return this.invalidationReason;
	}

	/**
	 * Get the entrySetId property.
	 */
	public String getEntrySetId() {
		return this.entrySetId;
	}

	/**
	 * Get the resetId property.
	 */
	public String getResetId() {
		return this.resetId;
	}

	/** Get the creation timestamp */
	public long getCreatedAt() {
		return createdAt;
	}

	/**
	 * Get the names of all entries
	 */
	public Set<String> getNames() {
		return Collections.unmodifiableSet(entriesMap.keySet());
	}

	/**
	 * Get all entries
	 */
	public Collection<NamedLicenseEntry> getEntries() {
		return Collections.unmodifiableCollection(entriesMap.values());
	}

	/**
	 * Get entry for given name
	 */
	public NamedLicenseEntry getEntry(String name) {
		return entriesMap.get(name);
	}

	/**
	 * check if a name is already used
	 */
	public boolean isNameKnown(String name) {
		return this.knownNames.contains(name);
	}

	/**
	 * Check if a name is banned
	 */
	public boolean isBanned(String name) {
		return this.bannedEntries.containsKey(name);
	}

	/**
	 * Remove a name from the banned list
	 */
	public void removeFromBanned(String name) {
		this.bannedEntries.remove(name);
	}

	/**
	 * Clear the banned list
	 */
	public void removeAllFromBanned() {
		this.bannedEntries.clear();
	}

	/**
	 * Get all banned entries
	 */
	public Collection<NamedLicenseEntry> getBannedEntries() {
		return Collections.unmodifiableCollection(this.bannedEntries.values());
	}

	/** Get banned entry */
	public NamedLicenseEntry getBannedEntry(String name) {
		return bannedEntries.get(name);
	}

	/**
	 * Add an entry with a name and description. Normally curDateTime should be the
	 * current date & time. For tests different timestamps can be used. If the entry
	 * already exists, the existing entry is returned. If the name is banned an
	 * exception is thrown.
	 * 
	 * @param name        not null, not empty
	 * @param description not null; can be empty
	 * 
	 * @throws MaxEntriesLimitReachedException
	 * @throws NameBannedException
	 */
	public NamedLicenseEntry addEntry(String name, String description, Date curDateTime, int maxEntries)
			throws EntrySetException {
		if (!valid)
			throw new IllegalStateException("NamedLicenseEntrySet invalid, reason: " + invalidationReason);

		// An existing name is returned before the limit and ban checks, so re-adding it never
		// throws.
		if (entriesMap.containsKey(name)) {
			return entriesMap.get(name);
		}
		// A maxEntries of zero or less means no limit. The limit is checked before the ban.
		if (maxEntries > 0 && entriesMap.size() >= maxEntries) {
			throw new MaxEntriesLimitReachedException();
		}
		if (bannedEntries.containsKey(name)) {
			throw new NameBannedException();
		}

		NamedLicenseEntry entry = new NamedLicenseEntry(name, description, entrySetId, curDateTime.getTime());
		entriesMap.put(entry.getName(), entry);
		// knownNames only grows. Removing an entry does not take its name out.
		knownNames.add(name);
		return entry;
	}

	/**
	 * Remove named entry. Can be added to the banned list.
	 */
	public void removeEntry(String name, boolean ban) {
		// Removing an unknown name does nothing, and nothing gets banned.
		NamedLicenseEntry entry = entriesMap.remove(name);
		if (ban && entry != null) {
			this.bannedEntries.put(name, entry);
		}
	}

	/**
	 * Remove all entries. Can be added to the banned list.
	 */
	public void removeAllEntries(boolean ban) {
		if (ban) {
			// Entries with the same name replace existing banned entries.
			this.bannedEntries.putAll(entriesMap);
		}
		this.entriesMap.clear();
	}

	/**
	 * Create a new EntrySet object for a given list-name and save it in the DB.
	 * Throw a RuntimeException, if an entry set already exists for the list-name.
	 * 
	 * @return the created EntrySet object
	 */
	public static NamedLicenseEntrySet createAndSaveInDB(String domain, Session hbs) {
		// uniqueResult throws if more than one row matches the domain.
		@SuppressWarnings("unchecked")
		NamedLicenseEntrySet entrySet = (NamedLicenseEntrySet) hbs
				.createQuery("from NamedLicenseEntrySet where domain = :domain").setParameter("domain", domain,
						StringType.INSTANCE)
				.uniqueResult();
		if (entrySet != null)
			throw new RuntimeException("An entry set already exists for domain " + domain);

		String esId = UuidUtil.generateUuid();
		entrySet = new NamedLicenseEntrySet(domain, esId);

		hbs.save(entrySet);
		LOG.info(String.format("Created entry set for domain %s with ID %s", domain, esId));
		return entrySet;
	}

	/**
	 * The base cumulative exception for Entry set validation.
	 */
	public static class EntrySetException extends Exception {
		private static final long serialVersionUID = 8880063814862956202L;

		/**
		 * The constructors are private, so only this class can throw these exceptions.
		 */
		private EntrySetException() {
		}
	}

	/**
	 * The exception if the maximum number of allowed entries are reached.
	 */
	public static class MaxEntriesLimitReachedException extends EntrySetException {
		private static final long serialVersionUID = 7612883924778208951L;

		private MaxEntriesLimitReachedException() {
		}
	}

	/**
	 * The exception if the given name is banned.
	 */
	public static class NameBannedException extends EntrySetException {
		private static final long serialVersionUID = 6754842312742776574L;

		private NameBannedException() {
		}
	}
}
