/*
 * Describes one release destination to the scan server. It gives a lookup name, a compatibility
 * version, and a definition that ties a display label to the FoxitRenditionRelease class and lists
 * its settings with their defaults.
 */
package scanserver.released.dests;

import java.util.Arrays;
import java.util.List;

import daltetec.model.release.DestinationHelper;
import daltetec.model.release.DestinationVersioning;
import daltetec.model.release.ReleaseDestination;
import daltetec.model.release.ReleaseParam;

/**
 * A helper for the {@link FoxitRenditionRelease}
 */
public class FoxitRenditionHelper implements DestinationHelper, DestinationVersioning {

  /**
   * Returned by getName as the lookup key; it differs from the display label built in
   * getDefinition.
   */
  private static final String DESTINATION_NAME = "FoxitRenditionExport";
  private static final String COMPATIBILITY_VERSION = "1.0";

  @Override
  public String getName() {
    return DESTINATION_NAME;
  }

  @Override
  public ReleaseDestination getDefinition() {
    ReleaseDestination dest = new ReleaseDestination("Foxit Rendition Export", FoxitRenditionRelease.class.getName());

    // All defaults are strings, even numeric ones such as "5" and "20", and baseApiUrl is the only
    // entry with an empty default and a true second flag. Arrays.asList returns a fixed-size list.
    List<ReleaseParam> parameters = Arrays.asList(new ReleaseParam("baseApiUrl", "Base API URL", "", true, true, false, true),
        new ReleaseParam("strategy", "Strategy", "Vector", true, false, false, true),
        new ReleaseParam("callerID", "Caller ID", "0001", true, false, false, true),
        new ReleaseParam("maxRetries", "Max Retries", "5", true, false, false, true),
        new ReleaseParam("deleteTempFilesEnabled", "Delete Temp Files Enabled", "true", true, false, false, true),
        new ReleaseParam("maxConcurrentThreads", "Maximum Concurrent Threads", "1", true, false, false, true),
        new ReleaseParam("maxWaitPollingTimeInMinutes", "Max Wait Polling Time In Minutes", "20", true, false, false, true),
        new ReleaseParam("failedDocumentsConversionThreshold", "Allow % of Failed Optimized Documents", "100", true, false, false, true)
    );
    dest.setParameters(parameters);
    return dest;
  }

  @Override
  public String getCompatibilityVersion() {
    return COMPATIBILITY_VERSION;
  }

}
