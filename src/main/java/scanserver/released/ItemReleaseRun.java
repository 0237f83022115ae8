/*
 * Holds the state of releasing one item: the ordered active release configurations of the item's
 * index class, the one being processed with its parameters, a map of shared objects and the
 * statistics collected on the way. A caller steps through configurations with
 * nextReleaseConfiguration, and release handlers reach the item, its parameters, page images and
 * expression evaluation through the ReleaseContext methods, most of which read the current
 * configuration. Statistics stay in memory from addStatisticalRecord until saveAuditRecords writes
 * them through a Hibernate session. saveAuditRecords does not empty the list, so clearAuditRecords
 * must follow a save or a second save stores the same records again.
 */
package scanserver.released;

import com.miriria.tc.model.object.INode;
import com.miriria.tc.model.object.IPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import scanclient.model.AbstractVersionedEntity;
import scanclient.model.Document;
import scanclient.model.Folder;
import scanclient.model.NodeMetaData;
import scanclient.model.Page;
import scanclient.model.WNode;
import scanclient.model.index.DynaFieldEvaluator;
import scanclient.model.index.IndexClass;
import scanclient.tc.model.objectimpl.TCContext;
import scanclient.tc.model.objectimpl.TCNode;
import scanclient.tc.model.objectimpl.TCPage;
import scanclient.util.StringUtils;

import daltetec.model.ImageChoice;
import daltetec.model.RuntimeEnv;
import daltetec.model.release.ReleaseConfiguration;
import daltetec.model.release.ReleaseParam;
import daltetec.model.release.StatsReleaseItem;
import daltetec.model.workflow.ExportStepConfiguration;
import daltetec.model.workflow.ProcessImpl;
import daltetec.util.SafeMethods;

import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseException;

/**
 * A run of release task for a single item (document, folder or batch).
 */
public class ItemReleaseRun extends AbstractVersionedEntity implements ReleaseContext {
    private static final Logger LOG = LogManager.getLogger(ItemReleaseRun.class);
    private NodeRunEntry workNodeRunEntry = null;
    private WNode item;
    private long wnodeId;
    private long batchId;
    private long releaseNodeId;
    private long batchReleaseRunId;
    /**
     * Configurations still to run; once nextReleaseConfiguration has been called, its head is the
     * current configuration.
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
    private ReleaseConfiguration curRelConfig;
    private Map<String, ReleaseParam> curRelConfigParams;
    private Map<String, ReleaseParam> curRelDestParams;
    /**
     * Zero-based position of curRelConfig among the configurations this run started with; -1
     * before the first nextReleaseConfiguration call and again after the list runs out.
     */
    private int curRelConfigIdx = -1;
    /**
     * Root of the page images; files are looked up in a subdirectory named by the batch id.
     */
    private File pageImageDir;
    /**
     * Read-only context, created on the first getReleaseItem call and reused after that.
     */
    private TCContext ctx = null;

    /**
     * Statistics kept in memory until saveAuditRecords.
     */
    private final List<StatsReleaseItem> stats = new ArrayList<StatsReleaseItem>();

    //Hibernate Only Constructor
    ItemReleaseRun() {
    }

    /**
     * Copies the ids from the item and the run entry into plain fields so they are stored with the
     * run. relConfigs comes from the item's index class for the process's current step. That
     * step's configuration must be an ExportStepConfiguration, or the cast throws.
     */
    ItemReleaseRun(WNode item, ProcessImpl proc, NodeRunEntry workNodeRunEntry) {
        this.workNodeRunEntry = workNodeRunEntry;
        this.item = item;
        this.wnodeId = item.getId();
        this.batchId = item.getBatch().getId();
        this.releaseNodeId = workNodeRunEntry.nodeRun.getNodeId();
        this.batchReleaseRunId = workNodeRunEntry.nodeRun.getId();
        this.finConfigs = new ArrayList<ReleaseConfiguration>();

        //
        // init configuration
        //
        IndexClass ic = item.getIndexClass();
        ExportStepConfiguration stepConf = (ExportStepConfiguration) proc.getStepCurrent().getConfiguration();
        this.relConfigs = ic.getActiveReleaseConfigurations(stepConf);
    }

    /**
     * Sets the references again on a run that already exists. wnodeId and batchReleaseRunId keep
     * their stored values and relConfigs is untouched, so the item should be the one the run was
     * created for.
     */
    public void initialize(WNode item, NodeRunEntry workNodeRunEntry) {
        this.workNodeRunEntry = workNodeRunEntry;
        this.item = item;
        this.batchId = item.getBatch().getId();
        this.releaseNodeId = workNodeRunEntry.nodeRun.getNodeId();
    }

    WNode getItem() {
        return item;
    }

    String getItemType() {
        // Anything that is neither a Document nor a Folder is reported as a Batch.
        return item == null ? "Unknown" : (item instanceof Document ? "Document" : item instanceof Folder ? "Folder" : "Batch");
    }

    long getWnodeId() {
        return wnodeId;
    }

    private void setWnodeId(long wnodeId) {
        this.wnodeId = wnodeId;
    }

    public long getReleaseNodeId() {
        return releaseNodeId;
    }

    private List<ReleaseConfiguration> getFinConfigs() {
        return finConfigs;
    }

    private void setFinConfigs(List<ReleaseConfiguration> finConfigs) {
        this.finConfigs = finConfigs;
    }

    private List<ReleaseConfiguration> getRelConfigs() {
        return relConfigs;
    }

    /**
     * Resets the cursor, so the next nextReleaseConfiguration call starts at the head of the new
     * list.
     */
    private void setRelConfigs(List<ReleaseConfiguration> relConfigs) {
        this.relConfigs = relConfigs;
        this.curRelConfig = null;
        this.curRelConfigIdx = -1;
        this.curRelConfigParams = null;
        this.curRelDestParams = null;
    }

    private Map<String, Serializable> getState() {
        return state;
    }

    private void setState(Map<String, Serializable> state) {
        this.state = state;
    }

    void setPageImageDir(File pageImageDir) {
        this.pageImageDir = pageImageDir;
    }

    ReleaseConfiguration getCurrentReleaseConfiguration() {
        return this.curRelConfig;
    }

    /**
     * The current configuration is always the head of relConfigs, so finishing it means moving
     * index 0 to finConfigs. Example with [A,B]: the first call returns A with index 0. The second
     * moves A out and returns B with index 1. The third moves B out and returns null with index
     * -1.
     */
    ReleaseConfiguration nextReleaseConfiguration() {
        if (this.curRelConfig != null)
            this.finConfigs.add(this.relConfigs.remove(0));
        if (this.relConfigs.isEmpty()) {
            this.curRelConfig = null;
            this.curRelConfigIdx = -1;
            this.curRelConfigParams = null;
            this.curRelDestParams = null;
        } else {
            this.curRelConfig = this.relConfigs.get(0);
            ++this.curRelConfigIdx;

            //
            // Get Release configuration parameters only once,
            // since these should not change while processing a document.
            //
            List<ReleaseParam> relParams = this.curRelConfig.getParameters();
            // Keyed by parameter name; if two parameters share a name, the later one in the list
            // wins.
            this.curRelConfigParams = new HashMap<String, ReleaseParam>(relParams.size());
            for (ReleaseParam param : relParams) {
                this.curRelConfigParams.put(param.getName(), param);
            }

            //
            // Same for Destination parameters for Release Configuration.
            //
            relParams = this.curRelConfig.getDestination().getParameters();
            // Destination parameters are kept apart so getReleaseParameter and
            // getReleaseParameters can apply the overridable rule per name.
            this.curRelDestParams= new HashMap<String, ReleaseParam>(relParams.size());
            for (ReleaseParam param : relParams) {
                this.curRelDestParams.put(param.getName(), param);
            }
        }

        return this.curRelConfig;
    }

    long getBatchId() {
        return batchId;
    }

    long getBatchReleaseRunId() {
        return batchReleaseRunId;
    }

    private void setBatchReleaseRunId(long batchReleaseRunId) {
        this.batchReleaseRunId = batchReleaseRunId;
    }

    //----------------------------------------------------------------------
    // ReleaseContext Implementation
    //----------------------------------------------------------------------

    @Override
    public INode getReleaseItem() {
        if (this.ctx == null) {
            this.ctx = new TCContext.TCROContext(RuntimeEnv.released);
        }
        // The node handed out wraps the live item, not a copy held by this run.
        return this.ctx.getTCNode(this.item);
    }

    @Override
    public String getReleaseParameter(String parameter) {
        // A non-overridable destination parameter wins; otherwise the configuration parameter
        // wins, falling back to the destination one. Example: destination X overridable with a
        // config X present gives config X; destination X not overridable gives destination X. This
        // needs a current configuration, since both maps are null otherwise.
        ReleaseParam destParam = this.curRelDestParams.get(parameter);
        ReleaseParam configParam = this.curRelConfigParams.get(parameter);
        ReleaseParam param = destParam != null && !destParam.isOverridable()
                ? destParam : configParam != null ? configParam : destParam;
        if (param == null)
            return null;

        String paramValue = param.getClearTextValue();
        return paramValue;
    }

    @Override
    public Map<String, String> getReleaseParameters() {
        // Gives the same winner for each name as getReleaseParameter, but returns every name at
        // once.
        Map<String, String> paramValues = new HashMap<String, String>();

        //
        // First set configuration parameters
        //
        for (ReleaseParam param : this.curRelConfigParams.values()) {
            String paramValue = param.getClearTextValue();
            paramValues.put(param.getName(), paramValue);
        }

        //
        // Destination parameters override configuration parameters, unless
        // the destination parameter is overridable and a configuration
        // parameter with the same name exists.
        //
        for (ReleaseParam param : this.curRelDestParams.values()) {
            String paramName = param.getName();
            if (paramValues.containsKey(paramName) && param.isOverridable())
                continue;

            String paramValue = param.getClearTextValue();
            paramValues.put(paramName, paramValue);
        }
        return paramValues;
    }

    @Override
    public Object getSharedObject(String name) {
        // Names are lower-cased on both get and set, so "Foo" and "foo" address the same entry.
        return this.state.get(name.toLowerCase());
    }

    @Override
    public void setSharedObject(String name, Serializable object) {
        LOG.debug("Setting shared object with name={}, class={}: {}", name, object != null ? object.getClass() : null, object);
        this.state.put(name.toLowerCase(), object);
    }

    /**
     * Resolves to pageImageDir/batchId/fileName, or to an alternate image's file when imageChoice
     * carries an alias. The alias is evaluated as an expression against the page first, so it can
     * come from fields or shared objects. If no alternate image matches, this throws unless
     * useDefaultIfAliasMissing allows the page's own file. ipage must be a TCPage wrapping a Page,
     * and whether the file exists is not checked here.
     */
    public File getPageImageFile(IPage ipage, ImageChoice imageChoice) throws ReleaseException {
        Page page = (Page) ((TCPage)ipage).getWrappedObject();
        File batchDir = new File(this.pageImageDir, String.valueOf(this.batchId));
        String filename = ipage.getFileName();

       if (imageChoice != null && !StringUtils.nullOrEmpty(imageChoice.alias)) {
            //
            // try to evaluate alias expression
            //
            Object aliasObj = evaluateExpression(imageChoice.alias, ipage);
            LOG.debug(String.format("For page id=%d, fileName=%s, alias image expression [%s] evaluated as class=%s [%s]",
                page.getId(), page.getFileName(), imageChoice.alias, aliasObj != null ? aliasObj.getClass() : null, aliasObj));
            String imgAlias = aliasObj != null ? aliasObj.toString() : null;

            // Find alternate image for specified alias
            NodeMetaData altImgData = page.getMetaDataByTypeAndName(NodeMetaData.Type.ALT_IMAGE, imgAlias);
            if (altImgData == null) {
                //  An alternate image with specified alias is not found
                if (!imageChoice.useDefaultIfAliasMissing)
                    throw new ReleaseException(
                        String.format("Page id=%d, filename=%s does not have alternate image with alias=%s",
                            page.getId(), page.getFileName(), imgAlias));
                LOG.debug(String.format("Page id=%d, filename=%s does not have alternate image with alias=%s. Using default page image.",
                    page.getId(), page.getFileName(), imgAlias));
            } else {
                //  An alternate image with specified alias is found: get its filename
                filename = altImgData.getFileName();
            }
        }
        return new File(batchDir, filename);
    }

    @Override
    public InputStream getPageImageStream(IPage page) throws ReleaseException {
        try {
            // Passes no image choice, so this always opens the page's default file; the caller
            // owns the stream and must close it.
            return new FileInputStream(getPageImageFile(page, null));
        } catch (FileNotFoundException ex) {
            throw new ReleaseException(ex);
        }
    }

    @Override
    public void writePageImageToStream(IPage page, OutputStream stream) throws ReleaseException {
        // Copies in 4096-byte chunks and flushes the target, but leaves it open; only the input
        // file is closed here. A missing file and any IOException during the copy both surface as
        // ReleaseException with the file's absolute path.
        File imageFile = getPageImageFile(page, null);
        try {
            InputStream in = new FileInputStream(imageFile);
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    stream.write(buffer, 0, count);
                }
                stream.flush();
            } finally {
                SafeMethods.close(in);
            }
        } catch (FileNotFoundException ex) {
            throw new ReleaseException("Cannot access Page image file: " + imageFile.getAbsolutePath(), ex);
        } catch (IOException ex) {
            throw new ReleaseException("Error while reading Page image file: " + imageFile.getAbsolutePath(), ex);
        }
    }

    @Override
    public Object evaluateExpression(String expression) {
        // Evaluates against the item being released.
        return evaluateExpressionIntern(expression, item);
    }

    @Override
    public Object evaluateExpression(String expression, INode node) {
        // node must be a TCNode, since its WNode is unwrapped by a cast.
        return evaluateExpressionIntern(expression, ((TCNode)node).getWNode());
    }

    /**
     * Variables are normalised by DynaFieldEvaluator.variableName and then looked up among the
     * shared objects; a missing shared object yields null. If evaluating as an object gives null
     * or hands back the expression text unchanged, the string form dfe.eval is tried as a second
     * pass.
     */
    private Object evaluateExpressionIntern(String expression, WNode wNode) {
        DynaFieldEvaluator dfe = new DynaFieldEvaluator();
        DynaFieldEvaluator.IEvalCB evalCB = new DynaFieldEvaluator.IEvalCB() {
            @Override
            public Object eval(WNode wnode, String varname, boolean asString) {
                varname = DynaFieldEvaluator.variableName(varname);
                Object value = ItemReleaseRun.this.getSharedObject(varname);
                return value != null
                        ? (asString ? value.toString() : value)
                        : null;
            }
        };

        Object value = dfe.evalAsObject(wNode, expression, evalCB);
        if (value == null || expression.equals(value))
            value = dfe.eval(wNode, expression, evalCB);
        return value;
    }

    @Override
    public void addStatisticalRecord (Date start, Date end, List<String> strItems, List<Long> intItems){
        // Must be called while a configuration is current, because the record copies its id, name,
        // index and destination. The record is only appended to the in-memory list here.
        StatsReleaseItem stat = new StatsReleaseItem();
        stat.setBatchId(this.batchId);
        stat.setNodeId(this.wnodeId);
        stat.setNodeType(this.item.getClass().getSimpleName());
        stat.setIndexClassId(this.item.getIndexClass().getId());
        stat.setReleaseConfigId(this.getCurrentReleaseConfiguration().getId());
        stat.setReleaseConfigName(this.getCurrentReleaseConfiguration().getName());
        stat.setReleaseConfigIndex(curRelConfigIdx);
        stat.setReleaseDestId(this.getCurrentReleaseConfiguration().getDestination().getId());
        stat.setReleaseDestName(this.getCurrentReleaseConfiguration().getDestination().getName());
        stat.setReleaseDestClassName(this.getCurrentReleaseConfiguration().getDestination().getReleaseHandlerClass());
        stat.setBatchReleaseRunId(this.batchReleaseRunId);
        stat.setReleaseInstanceName(ReleaseDaemon.instance().getReleaseInstanceInfo().getName());
        stat.setStartDate(start);
        stat.setEndDate(end);
        stat.setStringItems(strItems);
        stat.setIntegerItems(intItems);
        this.stats.add(stat);
    }

    /**
     * Saves each record in the given session. Nothing here commits or flushes, and the records
     * stay in the list afterwards.
     */
    public void saveAuditRecords(Session session){
        if(this.stats == null || this.stats.isEmpty()){
            return;
        }
        for(StatsReleaseItem stat:this.stats){
            session.save(stat);
        }
        if(LOG.isDebugEnabled()){
            LOG.debug(String.format("Saved %d audit records", this.stats.size()));
        }
    }

    /**
     * Call after a save so a later saveAuditRecords call does not store the same records again.
     */
    public void clearAuditRecords(){
        this.stats.clear();
    }

    public NodeRunEntry getWorkNodeRunEntry() {
        return workNodeRunEntry;
    }
}
