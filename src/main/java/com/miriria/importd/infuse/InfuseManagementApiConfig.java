/*
 * A mutable bean that callers fill through its setters. It does no validation and derives nothing,
 * so every field is null until it is set, and a getter returns exactly what was last given, null
 * included.
 */
package com.miriria.importd.infuse;

/**
 * Settings of one call of the INFuse management API: the INFuse address, the parent organization's
 * id and API key, an optional child organization, and the plugin or button the call is about.
 */
public class InfuseManagementApiConfig {

    /**
     * Kept exactly as given; no slash is added or removed, so callers that append paths must
     * supply the separator.
     */
    private String infuseUrl;
    private String parentOrgId;
    private String parentApiKey;
    /**
     * May stay null; nothing here checks whether it is set.
     */
    private String childOrgId;
    private String name;
    private String description;
    private String serviceName;
    private String url;
    private String buttonId;

    public String getInfuseUrl() {
        return infuseUrl;
    }

    /**
     * Each setter accepts any value, including null and the empty string.
     */
    public void setInfuseUrl(String infuseUrl) {
        this.infuseUrl = infuseUrl;
    }

    public String getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(String parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public String getParentApiKey() {
        return parentApiKey;
    }

    public void setParentApiKey(String parentApiKey) {
        this.parentApiKey = parentApiKey;
    }

    public String getChildOrgId() {
        return childOrgId;
    }

    public void setChildOrgId(String childOrgId) {
        this.childOrgId = childOrgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getButtonId() {
        return buttonId;
    }

    public void setButtonId(String buttonId) {
        this.buttonId = buttonId;
    }
}
