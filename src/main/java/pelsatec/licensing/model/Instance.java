/*
 * Holds the stored record of one instance: its name, creation and last-acquire times, acquire
 * count, certificate, distinguished name, binding MAC, CSR text, system version and primary IP,
 * plus its owning installation and linked licenses. The license link is two-sided, and License
 * drives it: License.addInstance and removeInstance update their own set, then call this class's
 * package-private addLicense or removeLicense so both sides match. Outside the package, code can
 * only read the link, through a copy.
 */
package pelsatec.licensing.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import scanclient.model.AbstractUuidEntity;

public class Instance extends AbstractUuidEntity {

	private String name;

	private Date created;
	private Date lastAcquiredAt;
	private Certificate certificate;
	/**
	 * Nothing here increments this count; callers read it, add to it and write it back through the
	 * setter.
	 */
	private int acquireCount;
	private String distinguishedName;
	private String bindingMac;

	private String systemVersion;
	private String primaryIpAddress;

	private Installation installation;
	/**
	 * Can be null until first read; every access goes through getLicenses, which creates it on
	 * demand.
	 */
	private Set<License> licenses;
	private String csrPem;

	public String getDistinguishedName() {
		return distinguishedName;
	}

	public void setDistinguishedName(final String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	public String getBindingMac() {
		return bindingMac;
	}

	public void setBindingMac(final String bindingMac) {
		this.bindingMac = bindingMac;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(final Certificate certificate) {
		this.certificate = certificate;
	}

	public String getCsrPem() {
		return csrPem;
	}

	public void setCsrPem(final String csrPem) {
		this.csrPem = csrPem;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(final Date created) {
		this.created = created;
	}

	/**
	 * Creates an empty set on first use so no caller ever sees null, and stays private so the live
	 * set never leaves this class.
	 */
	private Set<License> getLicenses() {
		if (licenses == null) {
			licenses = new HashSet<>();
		}
		return licenses;
	}

	@SuppressWarnings("unused")
	private void setLicenses(final Set<License> licenses) {
		this.licenses = licenses;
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

	/**
	 * Returns a new HashSet on each call, so adding to or removing from it leaves the real link
	 * unchanged.
	 */
	public Set<License> getInstanceLicenses() {
		return new HashSet<>(getLicenses());
	}

	/**
	 * Called by License.addInstance only after that license has recorded this instance, which
	 * keeps both sets in step; adding an already present license leaves the set as it was.
	 */
	void addLicense(final License license) {
		getLicenses().add(license);
	}

	/**
	 * Mirror of addLicense, called by License.removeInstance after the license side has dropped
	 * this instance.
	 */
	void removeLicense(final License license) {
		getLicenses().remove(license);
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public int getAcquireCount() {
		return acquireCount;
	}

	public void setAcquireCount(final int acquireCount) {
		this.acquireCount = acquireCount;
	}

	public Date getLastAcquiredAt() {
		return lastAcquiredAt;
	}

	public void setLastAcquiredAt(final Date lastAcquiredAt) {
		this.lastAcquiredAt = lastAcquiredAt;
	}

	public String getSystemVersion() {
		return systemVersion;
	}

	public void setSystemVersion(final String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public String getPrimaryIpAddress() {
		return primaryIpAddress;
	}

	public void setPrimaryIpAddress(final String primaryIpAddress) {
		this.primaryIpAddress = primaryIpAddress;
	}
}
