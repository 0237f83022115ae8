/*
 * Moves or renames a file or directory, deletes files that earlier release steps exported for the
 * item, or does both. The source and target are release parameters evaluated as expressions. A
 * move needs both of them: the source must exist and the target must not. If a plain rename fails,
 * the whole tree is copied and one side is then deleted. Deleting generated files uses the
 * exported-ID map from ReleaseUtility, limited to the releasable nodes under the current item. If
 * neither action is configured, release fails.
 */
package scanserver.released.dests;

import com.miriria.tc.model.object.INode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import scanclient.util.FileUtils;

import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.LifecycleException;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseDestination;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;
import scanserver.released.rdpi.ReleaseException;
import scanserver.released.rdpi.ReleaseLog;
import scanserver.released.rdpi.ReleaseUtility;

public class FileMoveRelease implements ReleaseDestination {

	private ReleaseLog log;

	/**
	 * @see scanserver.released.rdpi.ReleaseDestination#configure(scanserver.released.rdpi.ReleaseDestinationConfiguration,
	 *      scanserver.released.rdpi.ReleaseLog)
	 */
	@Override
	public void configure(ReleaseDestinationConfiguration configuration, ReleaseLog log) throws ConfigurationException {
		this.log = log;
	}

	/**
	 * @see scanserver.released.rdpi.ReleaseDestination#getMaxConcurrentThreads()
	 */
	@Override
	public int getMaxConcurrentThreads() {
		// Fixed at one thread.
		return 1;
	}

	/**
	 * @see scanserver.released.rdpi.ReleaseDestination#start()
	 */
	@Override
	public void start() throws LifecycleException {
		// nothing to do
	}

	/**
	 * @see scanserver.released.rdpi.ReleaseDestination#release(scanserver.released.rdpi.ReleaseContext)
	 */
	@Override
	public void release(ReleaseContext context) throws ReleaseException {
		String moveFromStr = context.getReleaseParameter("FileToMove");
		File moveFrom = null;
		// A blank value means no move source. Existence is checked on the evaluated path, not the
		// raw parameter.
		if (moveFromStr != null && !moveFromStr.equals("")) {
			// allow for vars / expressions
			moveFromStr = context.evaluateExpression(moveFromStr).toString();
			this.log.debug("File to rename / move: " + moveFromStr);
			moveFrom = new File(moveFromStr);
			if (!moveFrom.exists()) {
				throw new ReleaseException("File / directory to move does not exist: " + moveFromStr);
			}
		}

		String moveToStr = context.getReleaseParameter("MoveTo");
		File moveTo = null;
		if (moveToStr != null && !moveToStr.equals("")) {
			// allow for vars / expressions
			moveToStr = context.evaluateExpression(moveToStr).toString();
			this.log.debug("Rename / move to:      " + moveToStr);
			moveTo = new File(moveToStr);
			// An existing target is refused, so a move never overwrites anything.
			if (moveTo.exists()) {
				throw new ReleaseException("File / directory to rename / move to already exists: " + moveToStr);
			}
		}

		// Tests the raw parameter strings; the evaluated paths are not checked again here.
		boolean shouldMoveOrRename = (moveFromStr != null && !moveFromStr.equals("")) && (moveToStr != null && !moveToStr.equals(""));

		String deleteGeneratedFilesStr = context.getReleaseParameter("DeleteGeneratedFiles");
		// Absent or empty means false. Otherwise Boolean.parseBoolean applies, so anything other
		// than "true" in any letter case is false.
		boolean deleteGeneratedFiles = deleteGeneratedFilesStr != null && !deleteGeneratedFilesStr.equals("") ? Boolean.parseBoolean(deleteGeneratedFilesStr) : false;

		if (!shouldMoveOrRename && !deleteGeneratedFiles) {
			throw new ReleaseException("Neither rename/move or Delete Generated Files have been configured. Please configure either the one or the other!");
		}

		if (shouldMoveOrRename && moveFrom != null && moveTo != null) {

			File moveToParent = moveTo.getParentFile();
			// getParentFile is null for a bare name, and in that case there is no parent to
			// create.
			if (moveToParent != null && !moveToParent.exists()) {
				this.log.debug(String.format("Parent directory '%s' does not exist, creating.", moveToParent.getAbsolutePath()));
				if (!moveToParent.mkdirs()) {
					throw new ReleaseException(String.format("Failed to create parent directory '%s'", moveToParent.getAbsolutePath()));
				}
			}

			// renameTo reports failure by returning false, which leads to the copy fallback
			// instead of an exception.
			if (moveFrom.renameTo(moveTo)) {
				this.log.info(String.format("Successfully renamed / moved %s to %s", moveFromStr, moveToStr));
			} else {
				// move failed, let's make a copy
				this.log.info(String.format("Failed to rename / move '%s' to '%s', will try to copy.", moveFromStr, moveToStr));

				// After a successful copy, the finally block deletes the source, which completes
				// the move. If the copy fails, it deletes the partial target before the exception
				// propagates.
				File toDelete = moveTo;

				try {
					FileUtils.copyDirectory(moveFrom, moveTo);
					toDelete = moveFrom;
					this.log.info(String.format("Successfully copied '%s' to '%s'", moveFromStr, moveToStr));
				} catch (IOException ex) {
					toDelete = moveTo;
					throw new ReleaseException(String.format("Failed to copy '%s' to '%s'", moveFromStr, moveToStr), ex);
				} finally {
					this.log.info("Deleting " + toDelete.getAbsolutePath());
					FileUtils.deleteDir(toDelete);
				}
			}
		}

		if (deleteGeneratedFiles) {
			INode inode = context.getReleaseItem();
			try {
				// Maps node IDs to the files exported for them by earlier steps.
				Map<Long, List<File>> fileMap = ReleaseUtility.getExportedIDsMap(context);
				if (!fileMap.isEmpty()) {
					this.log.debug(String.format("Found %d INodes that were exported in a previous step", fileMap.size()));
					List<INode> releasables = new ArrayList<INode>();
					// Only releasable nodes under the item that have entries in the map are
					// processed. The counter i therefore counts matches and can stay below
					// fileMap.size().
					ReleaseUtility.collectReleasableNodes(inode, releasables);

					int i = 0;

					for (INode exportedNode : releasables) {
						List<File> exportedFiles = fileMap.get(exportedNode.getId());
						if (exportedFiles != null && !exportedFiles.isEmpty()) {
							i++;
							this.log.debug(String.format("Processing INode %d/%d id=%d is %s, with %d exported files: %s", i, fileMap.size(), exportedNode.getId(),
									exportedNode.getTypeName(), exportedFiles.size(), exportedFiles.stream().map(File::toString).collect(Collectors.joining(", "))));

							for (File docFile : exportedFiles) {
								// The guard skips building the message when debug logging is off.
								if (this.log.isDebugEnabled()) {
									this.log.debug("Deleting document file " + docFile.getAbsolutePath());
								}
								// Each failure is logged but not thrown, so the remaining files
								// are still tried.
								try {
									if (!docFile.delete()) {
										this.log.warn("Could not delete document file " + docFile.getAbsolutePath());
									}
								} catch (Exception ex) {
									this.log.error("Error while deleting document file " + docFile.getAbsolutePath(), ex);
								}
							}

						}
					}
				}
			} catch (Exception e) {
				// Any other failure aborts with the item's type name and ID.
				throw new ReleaseException(String.format("Failed to delete Images Export generated files of %s id=%d", inode.getTypeName(), inode.getId()), e);
			}
		}
	}

	/**
	 * @see scanserver.released.rdpi.ReleaseDestination#stop()
	 */
	@Override
	public void stop() throws LifecycleException {
		// nothing to do
	}
}
