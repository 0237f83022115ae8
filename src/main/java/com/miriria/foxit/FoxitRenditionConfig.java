/*
 * Holds the destination's settings and parses every number once, in the constructor, so each
 * getter only returns a stored value. Only the HTTP traffic debug flag can change after
 * construction, through its setter.
 */
package com.miriria.foxit;

/**
 * Settings of the Foxit Rendition destination, given as the parameter strings; numbers are parsed
 * here (NumberFormatException on bad text). A missing global timeout means 60 seconds.
 */
public class FoxitRenditionConfig {

	private static final int DEFAULT_GLOBAL_TIMEOUT_SEC = 60;

	private final int globalTimeoutSec;
	private final String baseApiUrl;
	private final String strategy;
	private final String callerId;
	private final int maxRetries;
	private final int maxThreads;
	private final int failedDocumentsConversionThreshold;
	private final int maxWaitPollingTimeInMinutes;
	/**
	 * Not final and false until set. FoxitRenditionService reads it only when ensureFoxitIsReady
	 * first builds its clients, so a change made after that does not reach clients already built.
	 */
	private boolean enableHTTPTrafficDebugLogs;

	public FoxitRenditionConfig(String globalTimeoutSec, String baseApiUrl, String strategy, String callerId,
			String maxRetries, String maxThreads, String failedDocumentsConversionThreshold,
			String maxWaitPollingTimeInMinutes) {
		// Null or "" gives 60 and "120" gives 120. parseInt does not trim, so " 90" throws
		// NumberFormatException.
		this.globalTimeoutSec = globalTimeoutSec == null || globalTimeoutSec.isEmpty() ? DEFAULT_GLOBAL_TIMEOUT_SEC
				: Integer.parseInt(globalTimeoutSec);
		// Retrofit resolves the API paths against the base URL only when it ends with a slash
		this.baseApiUrl = baseApiUrl.endsWith("/") ? baseApiUrl : baseApiUrl + "/";
		this.strategy = strategy;
		this.callerId = callerId;
		// Unlike the timeout, these four have no default: parseInt on null or "" throws
		// NumberFormatException, so construction fails when one of them is missing.
		this.maxRetries = Integer.parseInt(maxRetries);
		this.maxThreads = Integer.parseInt(maxThreads);
		this.failedDocumentsConversionThreshold = Integer.parseInt(failedDocumentsConversionThreshold);
		this.maxWaitPollingTimeInMinutes = Integer.parseInt(maxWaitPollingTimeInMinutes);
	}

	public int getGlobalTimeoutSec() {
		return globalTimeoutSec;
	}

	public String getBaseApiUrl() {
		return baseApiUrl;
	}

	public String getStrategy() {
		return strategy;
	}

	public String getCallerId() {
		return callerId;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public int getFailedDocumentsConversionThreshold() {
		return failedDocumentsConversionThreshold;
	}

	public int getMaxWaitPollingTimeInMinutes() {
		return maxWaitPollingTimeInMinutes;
	}

	public boolean isEnableHTTPTrafficDebugLogs() {
		return enableHTTPTrafficDebugLogs;
	}

	public void setEnableHTTPTrafficDebugLogs(boolean enableHTTPTrafficDebugLogs) {
		this.enableHTTPTrafficDebugLogs = enableHTTPTrafficDebugLogs;
	}
}
