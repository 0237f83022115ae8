/*
 * Holds the settings for one document source that downloads into a directory, mostly as plain
 * fields with getters and setters. The retry count and the missed-documents interval are read
 * through getters that put a default in place of any value of zero or less, so an unset field
 * still yields a usable number. The interval is the only value parsed from text and range-checked
 * on the way in. getUniqueResourceId derives this source's identity from the download directory,
 * and getDocumentSourceClassName names InfuseSource as the class that consumes this configuration.
 */
package scanserver.importd.sources;

import com.miriria.importd.sources.DocumentSourceConfiguration;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration for Infuse Sources for destinations in Infuse plugins. Call setMissedDocumentsCheckIntervalSeconds(String
 * secondsInterval_Str) after initializing a new InfuseSourceConfiguration using new() default constructor.
 */
public class InfuseSourceConfiguration extends DocumentSourceConfiguration {

  /**
   * Fallback interval in seconds; also the lowest value the interval setter accepts.
   */
  private static final int DEFAULT_MAX_SECONDS_INTERVAL = 120; // two min
  /**
   * Fallback retry count used while maxRetriesInfuseApi is zero or negative.
   */
  private static final int DEFAULT_MAX_RETRIES = 10;
  /**
   * Fixed archive age in hours, exposed through getMaxArchivedHours with no setter.
   */
  private static final long MAX_ARCHIVED_HOURS_FOR_DOCUMENT = 2;
  private static final Logger LOG = LogManager.getLogger(InfuseSourceConfiguration.class);
  private final transient Logger logger = null;
  private String downloadDirectory;
  private String orgId;
  private String pluginKey;
  private String pluginName;
  private String pluginDescription;
  private String pluginUrl;
  private String pluginUrlActual;
  private String pluginServiceName;
  private String parentOrgId;
  private String parentApiKey;
  private boolean leaveFeedbackMessageOpen;
  private String feedbackMessageBatchCreated;
  /**
   * Stored in seconds; zero means never set and is replaced by the default on read.
   */
  private int missedDocumentsCheckIntervalSeconds;
  private String infuseUrl;
  private String destinationServiceUrl;
  private boolean useInternalInfuseUrl;
  private int maxRetriesInfuseApi;
  private boolean missedDocumentSchedulerEnabled;

  /**
   * Any value of zero or less counts as unset, e.g. 0 returns 10 and 5 returns 5.
   */
  public int getMaxRetriesInfuseApi() {
    return maxRetriesInfuseApi <= 0 ? DEFAULT_MAX_RETRIES : maxRetriesInfuseApi;
  }

  public void setMaxRetriesInfuseApi(int maxRetriesInfuseApi) {
    this.maxRetriesInfuseApi = maxRetriesInfuseApi;
  }

  /**
   * Returns the default (120) while the value is unset, as XStream fills the field without the
   * validating setter.
   */
  public int getMissedDocumentsCheckIntervalSeconds() {
    return missedDocumentsCheckIntervalSeconds <= 0 ? DEFAULT_MAX_SECONDS_INTERVAL : missedDocumentsCheckIntervalSeconds;
  }

  /**
   * Accepts 120 to 1200 seconds inclusive; anything else, including unparsable text, stores 120
   * instead.
   */
  public void setMissedDocumentsCheckIntervalSeconds(String secondsInterval_Str) {

    try {
      // A null or non-numeric string makes parseInt throw NumberFormatException, which the catch
      // below turns into the default.
      missedDocumentsCheckIntervalSeconds = Integer.parseInt(secondsInterval_Str);
      // Example: "90" is below 120 and becomes 120, "600" is kept, and "1500" is above 1200 and
      // becomes 120.
      if (missedDocumentsCheckIntervalSeconds < 2 * 60 || missedDocumentsCheckIntervalSeconds > (10 * 60) * 2) {
        missedDocumentsCheckIntervalSeconds = DEFAULT_MAX_SECONDS_INTERVAL;
        logDefaultValue("DEFAULT_MAX_SECONDS_INTERVAL_0_to_600", DEFAULT_MAX_SECONDS_INTERVAL);
      }
    } catch (NumberFormatException e) {
      missedDocumentsCheckIntervalSeconds = DEFAULT_MAX_SECONDS_INTERVAL;
      logDefaultValue("DEFAULT_MAX_SECONDS_INTERVAL", DEFAULT_MAX_SECONDS_INTERVAL, e);
    }
  }

  public String getInfuseUrl() {
    return infuseUrl;
  }

  public void setInfuseUrl(String infuseUrl) {
    this.infuseUrl = infuseUrl;
  }

  public String getDestinationServiceUrl() {
    return destinationServiceUrl;
  }

  public void setDestinationServiceUrl(String destinationServiceUrl) {
    this.destinationServiceUrl = destinationServiceUrl;
  }

  public boolean isInternalInfuseUrlUsed() {
    return useInternalInfuseUrl;
  }

  public void setUseInternalInfuseUrl(boolean useInternalInfuseUrl) {
    this.useInternalInfuseUrl = useInternalInfuseUrl;
  }

  public String getOrgId() {
    return orgId;
  }

  public void setOrgId(String orgId) {
    this.orgId = orgId;
  }

  public String getPluginKey() {
    return pluginKey;
  }

  public void setPluginKey(String pluginKey) {
    this.pluginKey = pluginKey;
  }

  public String getPluginName() {
    return pluginName;
  }

  public void setPluginName(String pluginName) {
    this.pluginName = pluginName;
  }

  /**
   * Strips every run of whitespace and lowercases, so "My Plugin" gives "myplugin"; a null name
   * gives an empty string.
   */
  public String getPluginNameLowerCaseNoSpaces() {
    return pluginName != null
      ? pluginName.replaceAll("\\s+", "").toLowerCase()
      : "";
  }

  public String getPluginDescription() {
    return pluginDescription;
  }

  public void setPluginDescription(String pluginDescription) {
    this.pluginDescription = pluginDescription;
  }

  public String getPluginUrl() {
    return pluginUrl;
  }

  public void setPluginUrl(String pluginUrl) {
    this.pluginUrl = pluginUrl;
  }

  public String getPluginUrlActual() {
    return pluginUrlActual;
  }

  public void setPluginUrlActual(String pluginUrlActual) {
    this.pluginUrlActual = pluginUrlActual;
  }

  public String getPluginServiceName() {
    return pluginServiceName;
  }

  public void setPluginServiceName(String pluginServiceName) {
    this.pluginServiceName = pluginServiceName;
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

  public boolean leaveFeedbackMessageOpen() {
    return leaveFeedbackMessageOpen;
  }

  public void setLeaveFeedbackMessageOpen(boolean leaveFeedbackMessageOpen) {
    this.leaveFeedbackMessageOpen = leaveFeedbackMessageOpen;
  }

  public String getFeedbackMessageBatchCreated() {
    return feedbackMessageBatchCreated;
  }

  public void setFeedbackMessageBatchCreated(String feedbackMessageBatchCreated) {
    this.feedbackMessageBatchCreated = feedbackMessageBatchCreated;
  }

  /**
   * Requires parentOrgId to be set, since a null parentOrgId throws NullPointerException here; a
   * null orgId with a set parent just returns false.
   */
  public boolean isOrgParent() {
    return parentOrgId.equals(orgId);
  }

  public String getDownloadDirectory() {
    return downloadDirectory;
  }

  public void setDownloadDirectory(String downloadDirectory) {
    this.downloadDirectory = downloadDirectory;
  }

  /**
   * On a platform whose separator is a backslash the directory is lowercased, so paths differing
   * only in letter case give one id there.
   */
  @Override
  public String getUniqueResourceId() {
    // downloadDirectory must be set before this is called when the backslash branch runs, or
    // toLowerCase throws NullPointerException.
    return File.separatorChar == '\\' ? downloadDirectory.toLowerCase() : downloadDirectory;
  }

  @Override
  public String getDocumentSourceClassName() {
    return InfuseSource.class.getName();
  }

  /**
   * Logged at debug level with the exception text, used when the interval string cannot be parsed.
   */
  private void logDefaultValue(String paramName, Object value, Exception ex) {
    LOG.debug("A default value used for: " + paramName + " = " + value + " Exception was: " + ex);
  }

  /**
   * Logged at debug level when a parsed interval falls outside the accepted range.
   */
  private void logDefaultValue(String paramName, Object value) {
    LOG.debug("A default value used for: " + paramName + " = " + value + " due to validation check.");
  }

  public boolean isMissedDocumentSchedulerEnabled() {
    return missedDocumentSchedulerEnabled;
  }

  public void setMissedDocumentSchedulerEnabled(boolean missedDocumentSchedulerEnabled) {
    this.missedDocumentSchedulerEnabled = missedDocumentSchedulerEnabled;
  }

  /**
   * Always returns the constant, whatever else is configured.
   */
  public long getMaxArchivedHours() {
    return MAX_ARCHIVED_HOURS_FOR_DOCUMENT;
  }
}
