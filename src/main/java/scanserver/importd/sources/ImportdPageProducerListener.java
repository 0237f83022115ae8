/*
 * Handles each page a producer appends to a batch, in a fixed order. When scripts are on,
 * pageArrived first decides whether the page is kept and may override the caller's document and
 * folder split flags. The page is then added to the job, and its file is uploaded under the
 * batch's next page file name. Last, pageScanned may turn the result into a user cancellation. The
 * listener keeps no state between calls beyond the four collaborators given to its constructor.
 */
package scanserver.importd.sources;

import com.miriria.importd.sources.DocumentSource;
import com.miriria.tc.model.object.ScriptResult;

import java.io.File;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Page;
import scanclient.tc.model.objectimpl.TCContext;
import scanclient.util.FileUtils;

import daltetec.model.workflow.ProcessImpl;
import daltetec.scanning.PageProducerListener;
import daltetec.scanning.ScanError;
import daltetec.scripting.ScriptExecutor;

/**
 * Puts the pages an {@link ImportdFilePageProducer} produces into its batch: the job script's
 * pageArrived hook may move or drop each page, the page's file is uploaded into the batch
 * transaction under a new name in the batch, and the pageScanned hook may stop the import.
 */
public class ImportdPageProducerListener implements PageProducerListener {

    private static final Logger LOG = LogManager.getLogger(ImportdPageProducerListener.class);

    private final DocumentSource docSource;
    private final TCContext tcctx;
    private final ScriptExecutor scriptExec;
    private final ProcessImpl proc;

    public ImportdPageProducerListener(DocumentSource docSource, TCContext tcctx, ScriptExecutor scriptExec, ProcessImpl proc) {
        this.docSource = docSource;
        this.tcctx = tcctx;
        this.scriptExec = scriptExec;
        this.proc = proc;
    }

    @Override
    public ScanError imageAppended(Batch batch, Page page, boolean splitDoc, boolean splitFolder, Map<String, String> properties, boolean callScripts,
            boolean applyBatchSeparations, Object statsItem) throws Exception {
        // Both hooks run only when the caller asks for them and an executor was supplied; a null
        // executor silently skips pageArrived and pageScanned.
        boolean scripts = callScripts && scriptExec != null;

        if (scripts) {
            ScriptResult.ScriptResultConsts[] jsVals = docSource.callJobScriptPageArrived(scriptExec, tcctx, batch, page);
            // Index 1 holds the image decision. Any value other than KeepImage drops the page
            // before it is added or uploaded, and NONE is returned so the import goes on with the
            // next page.
            if (jsVals[1] != ScriptResult.ScriptResultConsts.KeepImage) {
                LOG.debug("pageArrived: page {} of {} dropped", page.getFileName(), page.getSourceName());
                return ScanError.NONE;
            }
            // Index 0 holds the separation. SepNewDoc and SepNewFolder force their split, SepNone
            // clears both caller flags, and any other value leaves the caller's flags as passed.
            if (jsVals[0] == ScriptResult.ScriptResultConsts.SepNewDoc) {
                splitDoc = true;
            } else if (jsVals[0] == ScriptResult.ScriptResultConsts.SepNewFolder) {
                splitFolder = true;
            } else if (jsVals[0] == ScriptResult.ScriptResultConsts.SepNone) {
                splitDoc = false;
                splitFolder = false;
            }
        }

        // Without the job's separation, a page goes into the last document unless it is split.
        boolean separate = applyBatchSeparations || splitDoc || splitFolder;
        // The later casts of page.getParent() to Document rely on this call having placed the page
        // in a document.
        batch.getJob().addPage(page, separate, splitDoc, splitFolder, true);
        if (properties != null) {
            ((Document) page.getParent()).addProperties(properties);
        }

        File file = new File(page.getFullPath());
        String ext = FileUtils.extractFileExtension(file.getName());
        // The original extension is kept, so if the batch hands out P0005 for a.tif the upload is
        // named P0005.tif; a file without an extension gets the bare name.
        String name = batch.getNextPageFileName() + (ext.isEmpty() ? "" : "." + ext);
        docSource.uploadFile(file, name, proc);
        // From here on the page names the uploaded copy rather than the source file, and its base
        // folder override is cleared.
        page.setFileName(name);
        page.setBaseFolderOverride(null);
        LOG.debug("Uploaded {} as page {}", file.getAbsolutePath(), name);

        if (scripts) {
            ScriptResult.ScriptResultConsts op = docSource.callJobScriptPageScanned(scriptExec, tcctx, batch, (Document) page.getParent(), page);
            // Aborting here happens after the page was already added and uploaded, so the page
            // stays in the batch.
            if (op == ScriptResult.ScriptResultConsts.AbortOp) {
                return ScanError.USER_CANCELLATION;
            }
        }
        return ScanError.NONE;
    }
}
