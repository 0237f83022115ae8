/*
 * Holds, for one index class, the ordered release configurations an export step runs;
 * IndexClass.getActiveReleaseConfigurations looks it up in the step's map and drops the deleted
 * entries.
 */
package scanclient.model.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import daltetec.model.release.ReleaseConfiguration;

/**
 * The release configurations an export step runs for one index class, in order.
 */
public class IndexClassReleaseConf implements Serializable {
    private long id;
    /**
     * Starts empty, never null by default; the getter hands out this list itself, so a caller's
     * changes to it change this object.
     */
    private List<ReleaseConfiguration> releaseConfigurations = new ArrayList<>();

    public IndexClassReleaseConf() {
    }

    public long getId() {
        return id;
    }

    private void setId(long id) {
        this.id = id;
    }

    public List<ReleaseConfiguration> getReleaseConfigurations() {
        return releaseConfigurations;
    }

    private void setReleaseConfigurations(List<ReleaseConfiguration> releaseConfigurations) {
        this.releaseConfigurations = releaseConfigurations;
    }
}
