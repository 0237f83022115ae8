package scanserver.released.rdpi;

import com.miriria.tc.model.object.IBatch;
import com.miriria.tc.model.object.IDocument;
import com.miriria.tc.model.object.IFolder;
import com.miriria.tc.model.object.INode;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import daltetec.model.release.ImagesReleaseCommon;

public class ReleaseUtility {

	private static final Logger LOG = LogManager.getLogger(ReleaseUtility.class);
	
	/**
	 * Returns the first file of the matching list, or null when that list is empty.
	 */
	public static File getDocumentFile(ReleaseContext context, IDocument doc) throws ReleaseException { 
		File file = null;

		@SuppressWarnings("unchecked")
		Map<Long, List<File>> docFiles = (Map<Long, List<File>>)context.getSharedObject("GeneratedFiles");
		if (docFiles == null)
			throw new ReleaseException(String.format("No image files found for document %d. Make sure that Images Export is configured to run before this export destination!", doc.getId()));
		
		//get configuration to see if we are to pdf at document or batch level
		ImagesReleaseCommon.Level runLevel = (ImagesReleaseCommon.Level)context.getSharedObject("RunLevel");
		
		//retrieve current REL item
		INode node = context.getReleaseItem();
		
		LOG.debug(String.format("Getting images for document %d, at node level=%s, and run level %s", 
				node.getId(), node.getTypeName(), runLevel.name()));
		
		//determine which list of files to get from map
		List<File> filesList = null;
		
		// At document level under a batch or folder, the list is keyed by the document id;
		// otherwise by the release item's own id.
		if (((node instanceof IBatch) || (node instanceof IFolder))
				&& runLevel == ImagesReleaseCommon.Level.DOCUMENT) {
			filesList = docFiles.get(doc.getId());
			if(filesList == null) {
				// The map is cast unchecked and may hold Integer keys; a Long key never equals an
				// Integer, so 42L misses an Integer 42 entry and the int lookup retries.
				filesList = docFiles.get((int) doc.getId());
			}
		} else if ((node instanceof IBatch) || (node instanceof IFolder) || (node instanceof IDocument)) {	
			filesList = docFiles.get(node.getId());
			if(filesList == null) {
				filesList = docFiles.get((int) node.getId());
			}
		} 
		//else unsupported
		
		if (filesList == null)
			throw new ReleaseException(String.format("No image files found for document %d. Make sure that Images Export is configured to run before this export destination!", doc.getId()));
		
		if (filesList.size() > 0) {
			//get the first file
			file = filesList.get(0);
			LOG.debug(String.format("Found file for document %d -> %s", doc.getId(), file.getAbsolutePath()));
			
			// Extra files are ignored with a warning.
			if (filesList.size() > 1)
				LOG.warn(String.format("More than one image files for document %d. Will only process the first one.", doc.getId()));
		}
		
		return file;
	}


	/**
	 * Gets all the files associated with the current release item, or with the document
	 * when running at document level under a batch or folder.
	 * @throws ReleaseException
	 */
	public static List<File> getDocumentFiles(ReleaseContext context, IDocument doc) throws ReleaseException { 
		@SuppressWarnings("unchecked")
		Map<Long, List<File>> docFiles = (Map<Long, List<File>>)context.getSharedObject("GeneratedFiles");
		if (docFiles == null)
			throw new ReleaseException(String.format("No image files found for document %d. Make sure that Images Export is configured to run before this export destination!", doc.getId()));
		
		//get configuration to see if we are to pdf at document or batch level
		ImagesReleaseCommon.Level runLevel = (ImagesReleaseCommon.Level)context.getSharedObject("RunLevel");
		
		//retrieve current REL item
		INode node = context.getReleaseItem();
		
		LOG.debug(String.format("Getting images for document %d, at node level=%s, and run level %s", 
				node.getId(), node.getTypeName(), runLevel.name()));
		
		
		//determine which list of files to get from map
		List<File> filesList = null;
		
		if (((node instanceof IBatch) || (node instanceof IFolder))
				&& runLevel == ImagesReleaseCommon.Level.DOCUMENT) {
			filesList = docFiles.get(doc.getId());
			if(filesList == null) {
				filesList = docFiles.get((int) doc.getId());
			}
		} else if ((node instanceof IBatch) || (node instanceof IFolder) || (node instanceof IDocument)) {	
			filesList = docFiles.get(node.getId());
			if(filesList == null) {
				filesList = docFiles.get((int) node.getId());
			}
		} 
		//else unsupported
		
		if (filesList == null)
			throw new ReleaseException(String.format("No image files found for document %d. Make sure that Images Export is configured to run before this export destination!", doc.getId()));
		
		return filesList;
	}
	
	@SuppressWarnings("unchecked")
	public static Map<Long, List<File>> getExportedIDsMap(ReleaseContext context) throws ReleaseException {
		Map<Long, List<File>> fileMap = (Map<Long, List<File>>)context.getSharedObject("GeneratedFiles");
		if (fileMap == null)
			throw new ReleaseException("No exported image files found. Make sure that Images Export is configured to run before this export destination!");
		
		return fileMap;
	}
	
	/**
	 * Populates the {@code releasables} with the given {@code startNode} and its descendants up to the document nodes.
	 * (Build tree with model objects by recursively calling getChildren)
	 */
	public static void collectReleasableNodes(INode startNode, List<INode> releasables) {
		releasables.add(startNode);
		if (startNode instanceof IDocument){
			return;
		}
		List<INode> children = startNode.getChildren();
		if(children == null || children.isEmpty()) {
			return;
		}else {
			for(INode child : children) {
				collectReleasableNodes(child, releasables);
			}
		}

	}
}
