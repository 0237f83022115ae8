package daltetec.model.workflow;

import java.util.HashMap;
import java.util.Map;

import scanclient.model.index.IndexClass;
import scanclient.model.index.IndexClassReleaseConf;

/**
 * The release settings of an export step: per index class, the release configuration this step
 * uses for it.
 */
public class ExportStepConfiguration extends StepConfiguration {

    private Map<IndexClass, IndexClassReleaseConf> indexClassConfs = new HashMap<>();

    public Map<IndexClass, IndexClassReleaseConf> getIndexClassConfs() {
        return indexClassConfs;
    }

    private void setIndexClassConfs(Map<IndexClass, IndexClassReleaseConf> indexClassConfs) {
        this.indexClassConfs = indexClassConfs;
    }
}
