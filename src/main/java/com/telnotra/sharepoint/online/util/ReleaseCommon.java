/*
 * Collects shared constants and helpers: parameter keys, defaults, the authentication-method and
 * conflict-action enums, and two parsers that pull the tenant and site names out of a SharePoint
 * URL. The enums map between their constants and human-readable text. The parsers return an empty
 * string instead of throwing for null, empty or placeholder URLs.
 */
package com.telnotra.sharepoint.online.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper functions
 */
public class ReleaseCommon {
	/**
	 * Each PARAM_ string is a lookup key rather than a value, so changing one changes which entry
	 * is read wherever the key is used.
	 */
	public static final String PARAM_WS_URL = "WSUrl";
	public static final String PARAM_LIST_NAME = "DocClassName";
	public static final String PARAM_FOLDER_VARIABLE = "FolderPathVar";
	public static final String PARAM_THREADS = "ConcurrentThreads";
	public static final String PARAM_AUTH_METHOD = "AuthenticationMethod";
	public static final String PARAM_TENANT_NAME = "TenantName";
	public static final String PARAM_SITE = "Site";
	public static final String PARAM_CLIENT_ID = "ClientId";
	public static final String PARAM_CLIENT_SECRET = "ClientSecret";
	public static final String PARAM_REFRESH_TOKEN = "RefreshToken";
	public static final String PARAM_WS_USERNAME = "WSUser";
	public static final String PARAM_WS_PASSWORD = "WSPassword";
	public static final String PARAM_DOCUMENT_LIBRARY = "DocumentLibrary";
    public static final String PARAM_CONTENT_TYPE = "ContentType";
	public static final String PARAM_INDEX_FIELD_MAPPER = "IndexFieldMapper";
	public static final String PARAM_FOLDER_PATH = "FolderPath";
	public static final String PARAM_DOCUMENT_NAME_FORMAT = "DocumentNameFormat";
	public static final String PARAM_DELETE_TEMP_FILES = "deleteTempFiles";
	public static final String PARAM_CONFLICT_ACTION = "ConflictAction";
	public static final String OUTPARAM_SHARED_LINKS = "SharedLinks";
	public static final String DEF_MAX_THREADS = "1";
	public static final String DEF_FOLDER_VARIABLE = "";
	public static final String DEF_DOCUMENT_NAME_FORMAT = "";
	public static final String DEF_PROXY_HOST = "";
	public static final String DEF_PROXY_PORT = "";
	public static final String DEF_WS_URL_SPONLINE = "";
	public static final String DEF_USERNAME_SPONLINE = "";
	public static final String DEF_PASSWORD_SPONLINE = "";
	public static final String DEF_LIST_NAME_SPONLINE = "";
	public static final ConflictAction DEFAULT_PARAM_CONFLICT_ACTION = ConflictAction.RENAME; 

	/**
	 * Each constant carries display text, and the static lookup maps that text back to the
	 * constant. So get("OAuth 2.0 Client Credentials Grant") returns OAUTH_CCG, while an unknown
	 * string or a constant name such as "OAUTH_CCG" returns null.
	 */
	public static enum AuthMehod {
	    AATO365("Active authentication to Office 365"), OAUTH_CCG("OAuth 2.0 Client Credentials Grant"), OAUTH_ROPC("OAuth 2.0 Resource Owner Password Credentials Grant"), OAUTH_ACG("OAuth 2.0 Auth Code Grant");

	    private String value;
	    /**
	     * Filled by the static block once all constants exist; the four display texts are
	     * distinct, so each key maps to exactly one constant.
	     */
	    private static Map<String, AuthMehod> lookup = new HashMap<String, AuthMehod>();
	 
	    static {
	        for (AuthMehod value : AuthMehod.values()) {
	            lookup.put(value.getValue(), value);
	        }
	    }	    

	    private AuthMehod(String value) {
	        this.value = value;
	    }

	    public String getValue() {
	        return value;
	    }

		public static AuthMehod get(String value) {
			return lookup.get(value);
		}
	
		/**
		 * Returns the map's values view, and getKeys its key set, both in HashMap order, which
		 * need not match declaration order.
		 */
		public static Collection<AuthMehod> get() {
			return lookup.values();
		}
	
		public static Collection<String> getKeys() {
			return lookup.keySet();
		}
	    

	}

	/**
	 * toString returns the display name, so concatenation or list rendering shows "Create a New
	 * Document" for RENAME, while name() and valueOf still use the constant names.
	 */
	public static enum ConflictAction {
		RENAME("Create a New Document","Create a new document in Sharepoint with a unique name"),
		ERROR_AND_FAIL("Send Task to Error","Send the Task to error status and stop processing"),
		SKIP_AND_LOG("Skip this Document","Skip this document, log the error, and continue processing the remaining documents(s)"),
		REPLACE("Replace Existing Document","Replace existing document and metadata (This is not recommended to be used on a production system as under certain rare conditions data loss may occur)");
		
		private String displayName;
		private String description;
		private ConflictAction( String displayName, String description ) {
			this.displayName=displayName;
			this.description=description;
		};
		public String toString() {
		    return displayName;
		}
		public String getDescription() {
			return description;
		}
	}
	
	public static String extractTenantNameFromUrl(String url){
		if(url == null ||url.isEmpty()){
			return "";
		}
		
		if(url.contains("serverName")){
			return "";
		}

		// tenant is the text between "//" (or the start of the URL) and the next "."
		int slash = url.indexOf("//");
		int start = slash < 0 ? 0 : slash + 2;
		int point = url.indexOf(".", start);
		if(point < 0){
			return "";
		}
		String tenant = url.substring( start, point );
		return tenant;
	}
	
	public static String extractSiteNameFromUrl(String url){
		if(url == null ||url.isEmpty()){
			return "";
		}
		
		if(url.contains("serverName")){
			return "";
		}

		// site is the last path segment of the URL
		int slash = url.lastIndexOf("/");
		String site = url.substring( slash + 1 );
		if(site.contains("sharepoint.com")){
			return "";
		}else{
			return site;
		}
	}	
	
}
