/*
 * Renders a release item into one or more files on disk by merging it into a Velocity template.
 * configure reads the thread limit, start builds and initialises the Velocity engine, and release
 * then resolves the template, the output directory and the nodes to write. For each node, release
 * evaluates the file name expression and merges the template into a UTF-8 file. start must run
 * before release, because release uses the engine that start creates. The bare names of the
 * written files are stored in the release context so that later steps can find them. The home
 * directory used for relative template paths is static and is set by the first instance
 * constructed.
 */
package scanserver.released.dests;

import com.miriria.tc.model.object.IBatch;
import com.miriria.tc.model.object.IDocument;
import com.miriria.tc.model.object.IFolder;
import com.miriria.tc.model.object.INode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;

import scanclient.model.index.DynaFieldEvaluator;
import scanclient.util.FileUtils;
import scanclient.util.NativeUtils;

import daltetec.util.SafeMethods;

import scanserver.released.Main;
import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.LifecycleException;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;
import scanserver.released.rdpi.ReleaseException;
import scanserver.released.rdpi.ReleaseLog;

public class DiskRelease extends AbstractReleaseDestination {

	/**
	 * The document ID placeholder, looked for in user file name templates when per-document output
	 * is on.
	 */
	private static final String EXPR_DOCUMENT_ID = "${" + DynaFieldEvaluator.VAR.DocumentID.name() + "}";

	/**
	 * The home directory with a trailing separator, shared by all instances and set by the first
	 * constructor that runs.
	 */
	private static String HOME_DIR;

	private ReleaseLog LOG;

	private int maxThreads = 1;

	/**
	 * Velocity engine used to merge templates w/ data
	 */
	private VelocityEngine velocityEngine = null;

	/**
	 * Volatile so that later constructors on other threads see that HOME_DIR has already been set
	 * and skip the lookup.
	 */
	private static volatile boolean inited = false;

	/**
	 * Handed to every template under the name "util".
	 */
	private DiskReleaseUtil utilObj = new DiskReleaseUtil();

	/**
	 * Adds a trailing separator so that HOME_DIR plus a relative path forms a valid path; for
	 * example "/srv/scan" becomes "/srv/scan/".
	 */
	public DiskRelease() {
		if (inited) {
			return;
		}
		String homeDir = Main.getHomeDir().getAbsolutePath();
		if (homeDir != null && !homeDir.endsWith(File.separator)) {
			homeDir += File.separator;
		}
		HOME_DIR = homeDir;
		inited = true;
	}

	/**
	 * @see scanserver.released.rdpi.ReleaseDestination#configure(scanserver.released.rdpi.ReleaseDestinationConfiguration,
	 *      scanserver.released.rdpi.ReleaseLog)
	 */
	@Override
	public void configure(ReleaseDestinationConfiguration configuration, ReleaseLog log) throws ConfigurationException {
		LOG = log;
		// Optional: if it is absent or empty the default of 1 stays. Zero, negative or non-numeric
		// values raise ConfigurationException.
		String intStr = configuration.getParameter("MaxConcurrentThreads");
		if (intStr != null && !intStr.equals("")) {
			try {
				int threads = Integer.parseInt(intStr);
				if (threads <= 0) {
					throw new ConfigurationException("Invalid value for parameter MaxConcurrentThreads: " + threads);
				}
				this.maxThreads = threads;
			} catch (NumberFormatException ex) {
				throw new ConfigurationException("Could not parse value for parameter MaxConcurrentThreads", ex);
			}
		}
	}

	/**
	 * @see scanserver.released.rdpi.ReleaseDestination#getMaxConcurrentThreads()
	 */
	@Override
	public int getMaxConcurrentThreads() {
		return this.maxThreads;
	}

	/**
	 * @see scanserver.released.rdpi.ReleaseDestination#start()
	 */
	@Override
	public void start() throws LifecycleException {
		this.velocityEngine = new VelocityEngine();
		// we log velocity's info / error / warn / etc. messages to our own "Velocity" logger
		this.velocityEngine.setProperty("runtime.log.logsystem.log4j.logger", DiskRelease.class.getName() + "-Velocity");
		// load template from absolute pathname
		this.velocityEngine.setProperty("file.resource.loader.path", "");
		// The engine must be initialised here, before release calls mergeTemplate on it.
		this.velocityEngine.init();
	}

	/**
	 * @see scanserver.released.rdpi.ReleaseDestination#release(scanserver.released.rdpi.ReleaseContext)
	 */
	@Override
	public void release(ReleaseContext context) throws ReleaseException {
		String templateParam = context.getReleaseParameter("Template");
		// A relative template path is resolved against HOME_DIR; an absolute one is used as given.
		File templateFile = new File(templateParam);
		if (!templateFile.isAbsolute()) {
			templateFile = new File(HOME_DIR + templateParam);
		}
		if (!templateFile.exists() || !templateFile.canRead()) {
			throw new ReleaseException("Template file " + templateFile.getAbsolutePath() + " does not exist or is unreadable");
		}
		LOG.info("Using template " + templateFile.getAbsolutePath());

		/*
		 * If this option is not given, existing files are overwritten.
		 */
		String value = context.getReleaseParameter("OvewriteExistingFile");
		// If the parameter is absent, the default is true; if it is present, its string value
		// decides.
		boolean overwrite = value != null ? getBooleanFromString(value) : true;

		String outputFolder = context.getReleaseParameter("OutputDirectory");
		if (outputFolder == null) {
			throw new ReleaseException("No value for parameter OutputDirectory");
		}

		File outputDir = new File(outputFolder);
		try {
			// mkdirs also creates any missing parent directories. A SecurityException from the
			// checks is wrapped so that callers only see ReleaseException.
			if (!outputDir.exists() && !outputDir.mkdirs()) {
				throw new ReleaseException("Failed to create output directory " + outputDir);
			}
		} catch (SecurityException ex) {
			throw new ReleaseException("Error while checking / creating output directory " + outputDir, ex);
		}

		boolean runForDocs = getBooleanFromString(context.getReleaseParameter("RunForDocuments"));

		INode item = context.getReleaseItem();
		String objName;
		List<INode> nodes;
		// Produces a single output when per-document mode is off or the item is itself a document.
		// Otherwise, each document of the item gets its own output, and every one of them is bound
		// as "document".
		if (!runForDocs || item instanceof IDocument) {
			if (item instanceof IBatch) {
				objName = "batch";
			} else if (item instanceof IFolder) {
				objName = "folder";
			} else if (item instanceof IDocument) {
				objName = "document";
			} else {
				throw new ReleaseException("Unsupported ReleaseItem sub-class: " + item.getClass().getName());
			}
			nodes = new ArrayList<INode>(1);
			nodes.add(item);
		} else {
			objName = "document";
			nodes = new ArrayList<INode>(item.getDocuments());
		}

		String outFilenameTempl = context.getReleaseParameter("OutputFilename");
		boolean appendDocIdExpr = false;
		// Per-document mode on a non-document item makes the default template get the document ID
		// suffix.
		if (outFilenameTempl == null || outFilenameTempl.equals("")) {
			outFilenameTempl = "${ID}.xml";
			appendDocIdExpr = runForDocs && !(item instanceof IDocument);
		} else if (runForDocs && !outFilenameTempl.contains(EXPR_DOCUMENT_ID) && !(item instanceof IDocument)) {
			LOG.warn("Run For Documents has been enabled, but the given output filename template does NOT contain \""
					+ EXPR_DOCUMENT_ID + "\". Appending as suffix.");
			appendDocIdExpr = true;
		}

		ArrayList<String> outFiles = new ArrayList<String>(nodes.size());
		for (INode node : nodes) {
			// The expression is evaluated against the current node, so its variables resolve per
			// node. Characters that are invalid in path names are then replaced with "_".
			String outFilename = context.evaluateExpression(outFilenameTempl, node).toString();
			outFilename = NativeUtils.replaceInvalidPathnameChars(2, outFilename, "_");

			if (appendDocIdExpr) {
				// append document ID as suffix
				String ext = FileUtils.extractFileExtension(outFilename);
				String baseName = FileUtils.extractFileBaseName(outFilename);
				// For example, if "out.xml" splits into base "out" and extension "xml", a node
				// with ID 42 gives "out-42.xml". Without an extension, the result is "out-42".
				outFilename = baseName + "-" + node.getId() + (!ext.isEmpty() ? "." + ext : "");
			}

			File outFile = new File(outputDir, outFilename);
			LOG.info(String.format("Saving data for %s %d to file %s", objName, node.getId(), outFile.getAbsolutePath()));
			// The evaluated name may contain subdirectories, so the parent can lie below outputDir
			// and has to be created here.
			File parentDir = new File(outFile.getParent());
			if (!parentDir.exists() && !parentDir.mkdirs()) {
				throw new ReleaseException("Failed to create output directory " + parentDir.getAbsolutePath());
			}
			// MAKE SURE we save just the file name, not the absolute path
			outFiles.add(outFile.getName());

			// The template sees the release context, the helper object, and the node under
			// "batch", "folder" or "document".
			VelocityContext vctx = new VelocityContext();
			vctx.put("context", context);
			vctx.put("util", this.utilObj);
			vctx.put(objName, node);

			try {
				// When overwrite is off and the file already exists, createNewFile returns false
				// and the release fails; existing files are not skipped.
				if (overwrite && outFile.exists()) {
					outFile.delete();
				}
				if (!outFile.createNewFile()) {
					throw new ReleaseException("Could not create Release data file " + outFile);
				}
				// The writer is closed in the finally block even if the merge fails. IO and
				// Velocity errors are both wrapped with the file name.
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8"));
				try {
					this.velocityEngine.mergeTemplate(templateFile.getAbsolutePath(), "UTF-8", vctx, bw);
				} finally {
					SafeMethods.close(bw);
				}
			} catch (IOException ex) {
				throw new ReleaseException("Error while writing Release data file " + outFile, ex);
			} catch (VelocityException ex) {
				throw new ReleaseException("Error while writing Release data file " + outFile, ex);
			}
		}

		// share the generated file names with later steps
		context.setSharedObject("DiskReleaseOutFiles", outFiles);
	}

	/**
	 * @see scanserver.released.rdpi.ReleaseDestination#stop()
	 */
	@Override
	public void stop() throws LifecycleException {
		// nothing to do
	}

	/**
	 * Helper methods that templates call through "util". The private constructor means only
	 * DiskRelease creates it.
	 */
	public static class DiskReleaseUtil {

		private DiskReleaseUtil() {
			super();
		}

		public boolean delFile(String file) {
			// Returns false rather than throwing when the file cannot be deleted.
			return new File(file).delete();
		}

		public String strFormat(String format, Object... objs) {
			return String.format(format, objs);
		}

		/**
		 * Returns false for null. An unknown class name raises ClassNotFoundException into the
		 * template merge.
		 */
		public boolean instanceOf(Object obj, String className) throws ClassNotFoundException {
			if (obj == null) {
				return false;
			}
			return Class.forName(className).isInstance(obj);
		}
	}

}
