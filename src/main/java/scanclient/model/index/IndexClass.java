package scanclient.model.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import daltetec.model.release.ReleaseConfiguration;
import daltetec.model.workflow.ExportStepConfiguration;

/**
 * The class of a batch, folder or document: its index fields and its release configurations.
 * Equal by id (used as a map key in step configurations).
 */
public class IndexClass implements Serializable {
    private long id;
    private String name;
    private List<Field> fields = new ArrayList<>();
    private List<ReleaseConfiguration> releaseConfigurations = new ArrayList<>();

    IndexClass() {
    }

    public IndexClass(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    private void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public List<Field> getFields() {
        return fields;
    }

    private void setFields(List<Field> fields) {
        this.fields = fields;
    }

    private List<ReleaseConfiguration> getReleaseConfigurations() {
        return releaseConfigurations;
    }

    private void setReleaseConfigurations(List<ReleaseConfiguration> releaseConfigurations) {
        this.releaseConfigurations = releaseConfigurations;
    }

    public void addReleaseConfiguration(ReleaseConfiguration conf) {
        releaseConfigurations.add(conf);
    }

    /**
     * The release configurations not marked deleted, in their order.
     */
    public List<ReleaseConfiguration> getNonDeletedReleaseConfigurations() {
        return nonDeleted(releaseConfigurations);
    }

    /**
     * The configurations to run at an export step: those the step sets for this index class, else
     * the class's own non-deleted ones. Always a new list.
     */
    public List<ReleaseConfiguration> getActiveReleaseConfigurations(ExportStepConfiguration stepConf) {
        IndexClassReleaseConf icConf = stepConf != null ? stepConf.getIndexClassConfs().get(this) : null;
        return nonDeleted(icConf != null ? icConf.getReleaseConfigurations() : releaseConfigurations);
    }

    private static List<ReleaseConfiguration> nonDeleted(List<ReleaseConfiguration> confs) {
        List<ReleaseConfiguration> res = new ArrayList<>();
        for (ReleaseConfiguration rc : confs) {
            if (!rc.isDeleted()) {
                res.add(rc);
            }
        }
        return res;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IndexClass && ((IndexClass) o).id == id && (id != 0 || o == this);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
