package daltetec.scanning;

import java.util.Map;

import scanclient.model.Batch;
import scanclient.model.Page;

/**
 * Takes the pages a {@link BasePageProducer} produces, one at a time.
 */
public interface PageProducerListener {

    /**
     * @param batch the batch the page is for
     * @param splitDoc the page starts a new document
     * @param splitFolder the page starts a new folder
     * @param properties the properties of the file the page comes from
     * @param callScripts the job script's page hooks run for the page
     * @param applyBatchSeparations the job's separation decides where the page goes, not the
     *            split flags alone
     * @param statsItem the file's statistics, or null
     * @return NONE to go on; any other value ends the producing
     */
    ScanError imageAppended(Batch batch, Page page, boolean splitDoc, boolean splitFolder, Map<String, String> properties, boolean callScripts,
            boolean applyBatchSeparations, Object statsItem) throws Exception;
}
