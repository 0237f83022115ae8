/*
 * Gives a release plugin its view of one item being released: the item itself, the parameters of
 * the current release configuration, a store of shared objects keyed by lower-cased name, page
 * image files and expression evaluation. The constructor takes the item, the node run entry and
 * the item's release run. nextReleaseConfiguration must be called before parameters or statistics
 * are read, since it sets the current configuration and fills its parameter maps. Configurations
 * are taken from the front of the run's pending list and moved to its finished list when the next
 * one is requested. Statistical records are buffered in memory by addStatisticalRecord and written
 * through a Hibernate session by saveAuditRecords.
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

import scanclient.model.Document;
import scanclient.model.Folder;
import scanclient.model.NodeMetaData;
import scanclient.model.Page;
import scanclient.model.WNode;
import scanclient.model.index.DynaFieldEvaluator;
import scanclient.tc.model.objectimpl.TCContext;
import scanclient.tc.model.objectimpl.TCNode;
import scanclient.tc.model.objectimpl.TCPage;
import scanclient.util.StringUtils;

import daltetec.model.ImageChoice;
import daltetec.model.RuntimeEnv;
import daltetec.model.release.ItemReleaseRun;
import daltetec.model.release.ReleaseConfiguration;
import daltetec.model.release.ReleaseParam;
import daltetec.model.release.StatsReleaseItem;
import daltetec.util.SafeMethods;

import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseException;

/**
 * Implementation of the ReleaseContext.
 */
public class ReleaseContextImpl implements ReleaseContext {
	
	private static final Logger LOG = LogManager.getLogger(ReleaseContextImpl.class);

	private NodeRunEntry workNodeRunEntry = null;
	/**
	 * Root directory of page image files, with a subdirectory per batch
	 */
	private File pageImageDir;
	/**
	 * Current configuration executed by the plugin
	 */
	private ReleaseConfiguration curRelConfig;
	/**
	 * Parameters of the current configuration
	 */
	private Map<String,ReleaseParam> curRelConfigParams;
	/**
	 * Parameters of the current destination
	 */
	private Map<String,ReleaseParam> curRelDestParams;
	/**
	 * Index of the current configuration executed by the plugin
	 */
	private int curRelConfigIdx = -1;
	/**
	 * The node being released; also the default target of evaluateExpression(String) and the
	 * source of the node type and index class in statistics.
	 */
	private WNode item;
	/**
	 * Context of the hosting system (for accessing hosting sytem object model). 
	 */
	private TCContext ctx = null;
	/**
	 * Id of the batch of the currently processed object item
	 */
	private long batchId;
	/**
	 * Node id of the run held by workNodeRunEntry, read once at construction.
	 */
	private long releaseNodeId;
	/**
	 * Statistical records about released object items
	 */
	private final List<StatsReleaseItem> stats = new ArrayList<>();
	/**
	 * Release run of this item: holds the pending and finished configurations, the shared-object
	 * state map, the node id and the batch release run id.
	 */
	private ItemReleaseRun itemRun;

	/**
	 * Construct a context for given item.
	 */
	ReleaseContextImpl(final WNode item, final NodeRunEntry workNodeRunEntry, final ItemReleaseRun itemRun) {
		this.workNodeRunEntry = workNodeRunEntry;
		this.itemRun = itemRun;
		this.item = item;
		// The item must belong to a batch and the entry must carry a node run, because both ids
		// are read here; a null in either throws NullPointerException.
		batchId = item.getBatch().getId();
		releaseNodeId = workNodeRunEntry.nodeRun.getNodeId();
	}

	public ItemReleaseRun getItemReleaseRun() {
		return itemRun;
	}

	WNode getItem() {
		return item;
	}

	String getItemType() {
		// Checks Document before Folder; any other non-null node is reported as Batch and a null
		// item as Unknown.
		return item == null ? "Unknown" : item instanceof Document ? "Document" : item instanceof Folder ? "Folder" : "Batch";
	}

	public long getReleaseNodeId() {
		return releaseNodeId;
	}

	void setPageImageDir(final File pageImageDir) {
		this.pageImageDir = pageImageDir;
	}

	ReleaseConfiguration getCurrentReleaseConfiguration() {
		return curRelConfig;
	}

	/**
	 * Advances to the next pending configuration and returns it, or null when none is left. The
	 * first call starts from index -1, so the first configuration gets index 0; once the list is
	 * empty the current configuration, index and both maps are reset. Example: with pending [A,
	 * B], successive calls return A (index 0), B (index 1), then null, leaving A and B in the
	 * finished list.
	 */
	ReleaseConfiguration nextReleaseConfiguration() {
		if (curRelConfig != null) {
			// The current configuration was taken from position 0 by the previous call, so
			// removing position 0 moves exactly that one to the finished list.
			itemRun.getFinConfigs().add(itemRun.getRelConfigs().remove(0));
		}

		if (itemRun.getRelConfigs().isEmpty()) {
			curRelConfig = null;
			curRelConfigIdx = -1;
			curRelConfigParams = null;
			curRelDestParams = null;
		} else {
			curRelConfig = itemRun.getRelConfigs().get(0);
			curRelConfigIdx++;

			List<ReleaseParam> relParams = curRelConfig.getParameters();
			// Parameter names are the map keys, so a later parameter with a duplicate name
			// replaces an earlier one.
			curRelConfigParams = new HashMap<>(relParams.size());
			for (ReleaseParam param : relParams) {
				curRelConfigParams.put(param.getName(), param);
			}
			
			// Destination parameters are kept in a separate map so lookups can apply the
			// overridable rule between the two sources.
			relParams = curRelConfig.getDestination().getParameters();
			curRelDestParams = new HashMap<>(relParams.size());
			for (ReleaseParam param : relParams) {
				curRelDestParams.put(param.getName(), param);
			}
		}

		return curRelConfig;
	}

	long getBatchId() {
		return batchId;
	}

	@Override
	public INode getReleaseItem() {
		// construct context lazily
		if (ctx == null) {
			// Created on the first call and reused by later calls on this context.
			ctx = new TCContext.TCROContext(RuntimeEnv.released);
		}
		return ctx.getTCNode(item);
	}

	/**
	 * Needs a current configuration: both parameter maps are null before the first
	 * nextReleaseConfiguration call and after the last, and the lookups then throw
	 * NullPointerException. Returns null when the name is in neither map.
	 */
	@Override
	public String getReleaseParameter(final String parameter) {
		// Non-overridable destination parameters take precedence over config parameters
		final ReleaseParam destParam = curRelDestParams.get(parameter);
		final ReleaseParam configParam = curRelConfigParams.get(parameter);
		// Example: a non-overridable destination X beats a configuration X; an overridable
		// destination X yields to a configuration X; if only the destination has X, it is used.
		final ReleaseParam param = destParam != null && !destParam.isOverridable() ? destParam : configParam != null ? configParam : destParam;
		if (param == null) {
			return (String)null;
		}

		String paramValue;
		paramValue = param.getClearTextValue();
		return paramValue;
	}

	@Override
	public Map<String, String> getReleaseParameters() {
		final Map<String,String> paramValues = new HashMap<>();
		String paramValue;
		// Starts from every configuration parameter, then layers destination parameters on top,
		// giving the same precedence as getReleaseParameter.
		for (ReleaseParam param : curRelConfigParams.values()) {
			paramValue = param.getClearTextValue();
			paramValues.put(param.getName(), paramValue);
		}
		for (ReleaseParam param : curRelDestParams.values()) {
			final String paramName = param.getName();
			// An overridable destination parameter keeps the configuration value of the same name;
			// a non-overridable one replaces it, and names found only in the destination are
			// added.
			if (paramValues.containsKey(paramName) && param.isOverridable()) {
				continue;
			}

			paramValue = param.getClearTextValue();
			paramValues.put(paramName, paramValue);
		}

		return paramValues;
	}

	@Override
	public Object getSharedObject(final String name) {
		// Names are lower-cased here and in setSharedObject, so "Foo" and "foo" address the same
		// entry in the item run's state map; a null name throws NullPointerException.
		return itemRun.getState().get(name.toLowerCase());
	}

	@Override
	public void setSharedObject(final String name, final Serializable object) {
		LOG.debug(
			"Setting shared object with name={}, class={}: {}",
			name,
			object != null ? object.getClass() : null,
			object
		);
		itemRun.getState().put(name.toLowerCase(), object);
	}

	/**
	 * Returns the page image file, or the alternate image file selected by the image choice.
	 */
	public File getPageImageFile(final IPage ipage, final ImageChoice imageChoice) throws ReleaseException {
		// The page must be a TCPage wrapping a Page, otherwise these casts throw
		// ClassCastException.
		final Page page = (Page)((TCPage)ipage).getWrappedObject();
		// Images are looked up under pageImageDir in a subdirectory named by the batch id;
		// pageImageDir comes from setPageImageDir.
		final File batchDir = new File(pageImageDir, String.valueOf(batchId));
		String filename = ipage.getFileName();
		if (imageChoice != null && !StringUtils.nullOrEmpty(imageChoice.alias)) {
			// The alias is an expression evaluated against the page, so it can use shared-object
			// variables; the toString of its result names the alternate image.
			final Object aliasObj = evaluateExpression(imageChoice.alias, ipage);
			LOG.debug(String.format(
				"For page id=%d, fileName=%s, alias image expression [%s] evaluated as class=%s [%s]",
				page.getId(),
				page.getFileName(),
				imageChoice.alias,
				aliasObj != null ? aliasObj.getClass() : null,
				aliasObj
			));
			final String imgAlias = aliasObj != null ? aliasObj.toString() : null;
			final NodeMetaData altImgData = page.getMetaDataByTypeAndName(NodeMetaData.Type.ALT_IMAGE, imgAlias);
			// With no matching alternate image, useDefaultIfAliasMissing decides between failing
			// and keeping the page's own file name.
			if (altImgData == null) {
				if (!imageChoice.useDefaultIfAliasMissing) {
					throw new ReleaseException(String.format(
						"Page id=%d, filename=%s does not have alternate image with alias=%s",
						page.getId(),
						page.getFileName(),
						imgAlias
					));
				}
				LOG.debug(String.format(
					"Page id=%d, filename=%s does not have alternate image with alias=%s. Using default page image.",
					page.getId(),
					page.getFileName(),
					imgAlias
				));
			} else {
				filename = altImgData.getFileName();
			}
		}

		// Only the path is built here; whether the file exists is found out when it is opened.
		return new File(batchDir, filename);
	}

	@Override
	public InputStream getPageImageStream(final IPage page) throws ReleaseException {
		try {
			// Always the default page image; the caller receives an open stream and must close it.
			return new FileInputStream(getPageImageFile(page, null));
		} catch (final FileNotFoundException ex) {
			throw new ReleaseException(ex);
		}
	}

	@Override
	public void writePageImageToStream(final IPage page, final OutputStream stream) throws ReleaseException {
		final File imageFile = getPageImageFile(page, null);
		try {
			final InputStream in = new FileInputStream(imageFile);
			try {
				// Copies in 4096-byte chunks until read returns -1; the output stream is flushed
				// but left open for the caller.
				final byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					stream.write(buffer, 0, count);
				}
				stream.flush();
			} finally {
				// Closes the input even when a write to the output stream fails.
				SafeMethods.close(in);
			}
		} catch (final FileNotFoundException ex) {
			// FileNotFoundException is caught before its parent IOException so a missing file gets
			// its own message.
			throw new ReleaseException("Cannot access Page image file: " + imageFile.getAbsolutePath(), ex);
		} catch (final IOException ex) {
			throw new ReleaseException("Error while reading Page image file: " + imageFile.getAbsolutePath(), ex);
		}
	}

	@Override
	public Object evaluateExpression(final String expression) {
		return evaluateExpressionIntern(expression, item);
	}

	@Override
	public Object evaluateExpression(final String expression, final INode node) {
		// The node must be a TCNode so it can be unwrapped to its WNode.
		return evaluateExpressionIntern(expression, ((TCNode)node).getWNode());
	}
	
	private Object evaluateExpressionIntern(final String expression, final WNode wNode) {
		final DynaFieldEvaluator dfe = new DynaFieldEvaluator();
		// Variables are resolved from this item run's shared objects after
		// DynaFieldEvaluator.variableName normalizes the name; an unknown variable yields null.
		final DynaFieldEvaluator.IEvalCB evalCB = new DynaFieldEvaluator.IEvalCB() {
			@Override
			public Object eval(final WNode wnode, String varname, boolean asString) {
				// resolve variables from the shared objects
				varname = DynaFieldEvaluator.variableName(varname);
				final Object value = getSharedObject(varname);
				if (value != null) {
					return asString ? value.toString() : value;
				}
				return null;
			}
		};

		// first attempt: evaluate to object
		Object value = dfe.evalAsObject(wNode, expression, evalCB);
		// Compared with equals, so an object result whose value equals the expression text also
		// triggers the string pass.
		if (value == null || expression.equals(value)) {
			// if nothing or the raw expression was returned then evaluate to string
			value = dfe.eval(wNode, expression, evalCB);
		}
		return value;
	}
	
	@Override
	public void addStatisticalRecord(final Date start, final Date end, final List<String> strItems, final List<Long> intItems) {
		// Needs a current configuration: before the first nextReleaseConfiguration call or after
		// the last one the configuration getters return null and this throws NullPointerException.
		// The record is only buffered until saveAuditRecords.
		final StatsReleaseItem stat = new StatsReleaseItem();
		stat.setBatchId(batchId);
		stat.setNodeId(itemRun.getWnodeId());
		stat.setNodeType(item.getClass().getSimpleName());
		stat.setIndexClassId(item.getIndexClass().getId());
		stat.setReleaseConfigId(getCurrentReleaseConfiguration().getId());
		stat.setReleaseConfigName(getCurrentReleaseConfiguration().getName());
		// Zero-based position of the current configuration within this item's run.
		stat.setReleaseConfigIndex(curRelConfigIdx);
		stat.setReleaseDestId(getCurrentReleaseConfiguration().getDestination().getId());
		stat.setReleaseDestName(getCurrentReleaseConfiguration().getDestination().getName());
		stat.setReleaseDestClassName(getCurrentReleaseConfiguration().getDestination().getReleaseHandlerClass());
		stat.setBatchReleaseRunId(itemRun.getBatchReleaseRunId());
		// Instance name is read from the ReleaseDaemon singleton.
		stat.setReleaseInstanceName(ReleaseDaemon.instance().getReleaseInstanceInfo().getName());
		stat.setStartDate(start);
		stat.setEndDate(end);

		stat.setStringItems(strItems);
		stat.setIntegerItems(intItems);
		
		stats.add(stat);
	}
	
	/**
	 * Saves each buffered record in the given session without committing; the caller owns the
	 * transaction, and the buffer is kept until clearAuditRecords.
	 */
	public void saveAuditRecords(final Session session) {
		if (stats == null || stats.isEmpty()) {
			return;
		}
		for (StatsReleaseItem stat : stats) {
			session.save(stat);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Saved %d audit records", stats.size()));
		}
	}
	
	public void clearAuditRecords() {
		stats.clear();
	}

	public long getWnodeId() {
		return itemRun.getWnodeId();
	}

	public NodeRunEntry getWorkNodeRunEntry() {
		return workNodeRunEntry;
	}
}
