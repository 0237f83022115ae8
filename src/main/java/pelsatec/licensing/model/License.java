/*
 * Holds a license's stored details: name, notes, key, creation time, raw license bytes,
 * maintenance and availability dates, purchased count, enabled and fixed-expiry flags, and an
 * instance limit. It also holds its owning installation, its linked instances, and typed
 * attributes kept as strings keyed by attribute id. setAttribute turns a value into text with the
 * attribute's stringifyAttribute, and getAttribute turns it back with parseAttribute, so a value
 * must be read with an attribute of the same id and format it was written with. The instance link
 * is managed from this side and mirrored into Instance.
 */
package pelsatec.licensing.model;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scanclient.model.AbstractUuidEntity;

import daltetec.licensing.LicenseAttribute;

public class License extends AbstractUuidEntity {

	private String name;
	private String notes;
	private String key;
	private Date created;
	private byte[] licenseBytes;

	private Date maintenanceStart;
	private Date maintenanceStop;
	private int purchasedLics;
	private Date availableFrom;
	private Date availableTo;
	private boolean enabled;
	private boolean fixedExpiry;
	private int maxInstances;

	private Installation installation;
	private Set<Instance> instances;

	/**
	 * Maps attribute id to its stringified value; a missing key means the attribute is unset.
	 */
	private Map<String, String> stringAttributes;

	private Map<String, String> getStringAttributes() {
		if (stringAttributes == null) {
			stringAttributes = new HashMap<>();
		}
		return stringAttributes;
	}

	@SuppressWarnings("unused")
	private void setStringAttributes(final Map<String, String> stringAttributes) {
		this.stringAttributes = stringAttributes;
	}

	/**
	 * A null value removes the entry rather than storing anything, so a later getAttribute returns
	 * null; any other value replaces an earlier one under the same id.
	 */
	public <T> void setAttribute(final LicenseAttribute<T> attribute, final T value) {
		if (value == null) {
			getStringAttributes().remove(attribute.getId());
		} else {
			getStringAttributes().put(attribute.getId(), attribute.stringifyAttribute(value));
		}
	}

	/**
	 * Returns null without calling parseAttribute when no entry exists; a stored string goes
	 * through the attribute's parser, so any parse failure comes from there.
	 */
	public <T> T getAttribute(final LicenseAttribute<T> attribute) {
		final String string = getStringAttributes().get(attribute.getId());
		if (string == null) {
			return null;
		}
		return attribute.parseAttribute(string);
	}

	public void clearAttributes() {
		getStringAttributes().clear();
	}

	/**
	 * A live, unmodifiable view rather than a copy: later setAttribute or clearAttributes calls
	 * show through it, and writing to it throws UnsupportedOperationException.
	 */
	public Map<String, String> getAttributesReadOnlyMap() {
		return Collections.unmodifiableMap(getStringAttributes());
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(final Date created) {
		this.created = created;
	}

	/**
	 * Returns the stored array itself, so changing its contents changes this license's bytes.
	 */
	public byte[] getLicenseBytes() {
		return licenseBytes;
	}

	public void setLicenseBytes(final byte[] licenseBytes) {
		this.licenseBytes = licenseBytes;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(final String notes) {
		this.notes = notes;
	}

	public Date getMaintenanceStart() {
		return maintenanceStart;
	}

	public void setMaintenanceStart(final Date maintenanceStart) {
		this.maintenanceStart = maintenanceStart;
	}

	public Date getMaintenanceStop() {
		return maintenanceStop;
	}

	public void setMaintenanceStop(final Date maintenanceStop) {
		this.maintenanceStop = maintenanceStop;
	}

	public int getPurchasedLics() {
		return purchasedLics;
	}

	public void setPurchasedLics(final int purchasedLics) {
		this.purchasedLics = purchasedLics;
	}

	public Date getAvailableFrom() {
		return availableFrom;
	}

	public void setAvailableFrom(final Date availableFrom) {
		this.availableFrom = availableFrom;
	}

	public Date getAvailableTo() {
		return availableTo;
	}

	public void setAvailableTo(final Date availableTo) {
		this.availableTo = availableTo;
	}

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isFixedExpiry() {
		return fixedExpiry;
	}

	public void setFixedExpiry(final boolean fixedExpiry) {
		this.fixedExpiry = fixedExpiry;
	}

	public int getMaxInstances() {
		return maxInstances;
	}

	public void setMaxInstances(final int maxInstances) {
		this.maxInstances = maxInstances;
	}

	public Installation getInstallation() {
		return installation;
	}

	/**
	 * Package-private so only model-package code can assign the owning installation.
	 */
	void setInstallation(final Installation installation) {
		this.installation = installation;
	}

	private Set<Instance> getInstances() {
		if (instances == null) {
			instances = new HashSet<>();
		}
		return instances;
	}

	@SuppressWarnings("unused")
	private void setInstances(final Set<Instance> licenses) {
		instances = licenses;
	}

	/**
	 * Returns a fresh copy; changing it changes neither this license nor any instance.
	 */
	public Set<Instance> getLicenseInstances() {
		return new HashSet<>(getInstances());
	}

	/**
	 * Updates this side first and calls instance.addLicense only when the set did not already hold
	 * the instance, so a repeated add returns false and leaves both sides as they were.
	 */
	public boolean addInstance(final Instance instance) {
		if (getInstances().add(instance)) {
			instance.addLicense(this);
			return true;
		}
		return false;
	}

	/**
	 * Calls instance.removeLicense only when this set actually held the instance; removing an
	 * absent instance returns false and touches nothing else.
	 */
	public boolean removeInstance(final Instance instance) {
		if (getInstances().remove(instance)) {
			instance.removeLicense(this);
			return true;
		}
		return false;
	}
}
