/*
 * Persistent state of releasing one item (document, folder or batch) in a node release run: the
 * ordered release configurations still to run, those already completed and the shared objects of
 * the destinations. The release context working on it is ReleaseContextImpl.
 */
package daltetec.model.release;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import scanclient.model.AbstractVersionedEntity;
import scanclient.model.WNode;
import scanclient.model.index.IndexClass;

import daltetec.model.workflow.ExportStepConfiguration;
import daltetec.model.workflow.ProcessImpl;

/**
 * A run of release task for a single item (document, folder or batch).
 */
public class ItemReleaseRun extends AbstractVersionedEntity {
    private long wnodeId;
    private long batchReleaseRunId;
    /**
     * Configurations still to run; the head is the current configuration.
     */
    private List<ReleaseConfiguration> relConfigs;
    /**
     * Configurations already completed, moved here in the order they ran.
     */
    private List<ReleaseConfiguration> finConfigs;
    /**
     * Shared objects keyed by lower-cased name, so lookups ignore case.
     */
    private Map<String,Serializable> state = new HashMap<String, Serializable>();

    //Hibernate Only Constructor
    ItemReleaseRun() {
    }

    /**
     * relConfigs comes from the item's index class for the process's current step. That
     * step's configuration must be an ExportStepConfiguration, or the cast throws.
     */
    public ItemReleaseRun(WNode item, long batchReleaseRunId, ProcessImpl proc) {
        this.wnodeId = item.getId();
        this.batchReleaseRunId = batchReleaseRunId;
        this.finConfigs = new ArrayList<ReleaseConfiguration>();

        //
        // init configuration
        //
        IndexClass ic = item.getIndexClass();
        ExportStepConfiguration stepConf = (ExportStepConfiguration) proc.getStepCurrent().getConfiguration();
        this.relConfigs = ic.getActiveReleaseConfigurations(stepConf);
    }

    public long getWnodeId() {
        return wnodeId;
    }

    private void setWnodeId(long wnodeId) {
        this.wnodeId = wnodeId;
    }

    public List<ReleaseConfiguration> getFinConfigs() {
        return finConfigs;
    }

    private void setFinConfigs(List<ReleaseConfiguration> finConfigs) {
        this.finConfigs = finConfigs;
    }

    public List<ReleaseConfiguration> getRelConfigs() {
        return relConfigs;
    }

    private void setRelConfigs(List<ReleaseConfiguration> relConfigs) {
        this.relConfigs = relConfigs;
    }

    public Map<String, Serializable> getState() {
        return state;
    }

    private void setState(Map<String, Serializable> state) {
        this.state = state;
    }

    public long getBatchReleaseRunId() {
        return batchReleaseRunId;
    }

    private void setBatchReleaseRunId(long batchReleaseRunId) {
        this.batchReleaseRunId = batchReleaseRunId;
    }
}
