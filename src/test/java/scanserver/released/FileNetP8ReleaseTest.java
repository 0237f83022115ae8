/*
 * Checks how the content-engine destination turns images export output into documents. Each test
 * starts a local content engine with one object store and one document class, then writes the
 * image files and shared run state that an images export leaves. It passes these, with the
 * destination's parameter values, to DestinationRun.release and then queries the engine for the
 * documents it stored. The engine is stopped in a finally block, so it ends even when an assertion
 * fails. The title mapping, run level and extension list chosen per test decide whether pages
 * become content elements of one document or each file becomes its own document.
 */
package scanserver.released;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telnotra.p8.dto.FilenetP8DocumentClass;
import com.telnotra.p8.dto.FilenetP8ObjectStore;
import com.telnotra.p8.dto.FilenetP8TypeMapping;
import com.telnotra.p8.util.ReleaseUtil;

import daltetec.model.release.ImagesReleaseCommon;
import scanclient.util.ObjUtils;
import scanserver.released.dests.FilenetP8Helper;
import scanserver.released.rdpi.ReleaseException;
import stubs.filenet.P8ContentEngineStandIn;

/**
 * Rules of the FileNet P8 destination (the job itself: ReleasedTest), run on a release context
 * as the daemon's release thread runs it.
 */
class FileNetP8ReleaseTest {

	/**
	 * JUnit gives each test method a fresh folder, so the files that release writes, named by node
	 * id, are never shared between tests.
	 */
	@TempDir
	Path tmp;

	@Test
	void mappingWithoutDocumentTitleFailsBeforeAnyDocumentIsCreated() throws Exception {
		P8ContentEngineStandIn ce = contentEngine();
		// Port 0 lets the engine choose a free port, and the returned URL is what release passes
		// to the destination as WSURL.
		String url = ce.start(0);
		try {
			// A null title leaves DocumentTitle out of the mapping, so the release must fail with
			// exactly this message. The empty document list afterwards shows that the check runs
			// before anything reaches the object store.
			ReleaseException ex = assertThrows(ReleaseException.class, () -> release(url, null, false));
			assertEquals("DocumentTitle is missing", ex.getMessage());
			assertTrue(ce.getDocuments("{OS1}").isEmpty());
		} finally {
			ce.stop();
		}
	}

	@Test
	void pagesExportedSeparatelyBecomeContentElementsOfOneDocument() throws Exception {
		P8ContentEngineStandIn ce = contentEngine();
		String url = ce.start(0);
		try {
			// Page level writes page111.tif and page121.tif, lists both again under batch node 1,
			// and switches on maintainDocumentStructure. The expected result is one checked-in
			// document whose two content elements keep the page order.
			release(url, "Doc ${DocumentID}", true);
			List<P8ContentEngineStandIn.P8Object> docs = ce.getDocuments("{OS1}");
			assertEquals(1, docs.size());
			assertTrue(docs.get(0).checkedIn);
			assertEquals(List.of("page111.tif", "page121.tif"),
					docs.get(0).content.stream().map(c -> c.retrievalName).collect(Collectors.toList()));
			// The stored data must be the bytes that release wrote for node 121.
			assertEquals("image of page 121", new String(docs.get(0).content.get(1).data));
		} finally {
			ce.stop();
		}
	}

	@Test
	void filesExportedTwiceForADocumentBecomeDocumentsOfOneFileEach() throws Exception {
		P8ContentEngineStandIn ce = contentEngine();
		String url = ce.start(0);
		try {
			// Two extensions at document level give 2 nodes x 2 files = 4 files, and each file
			// must become a document with a single content element. The title is the assertion
			// message, so a failure names the offending document.
			release(url, "Doc ${DocumentID}", false, "tif", "pdf");
			List<P8ContentEngineStandIn.P8Object> docs = ce.getDocuments("{OS1}");
			assertEquals(4, docs.size());
			for (P8ContentEngineStandIn.P8Object doc : docs)
				assertEquals(1, doc.content.size(), doc.getString("DocumentTitle"));
		} finally {
			ce.stop();
		}
	}

	@Test
	void contentTypeFollowsTheExtensionsTheImagesExportWrites() {
		// These files are never created, so the type is decided from the file name alone.
		assertEquals("image/tiff", ReleaseUtil.getMimeType(new File("11.tif")));
		assertEquals("image/jpeg", ReleaseUtil.getMimeType(new File("11.jpg")));
		assertEquals("image/jp2", ReleaseUtil.getMimeType(new File("11.jp2")));
		assertEquals("application/pdf", ReleaseUtil.getMimeType(new File("11.pdf")));
	}

	private static P8ContentEngineStandIn contentEngine() {
		// The credentials must match WSUser and WSPassword in release, and {OS1} and {DC1} are the
		// ids that the ObjectStore and DocClass XML refer to.
		P8ContentEngineStandIn ce = new P8ContentEngineStandIn("P8Domain", "p8user", "p8secret");
		ce.addObjectStore("{OS1}", "OS1");
		ce.addDocumentClass("{OS1}", "{DC1}", "Invoice", "Invoice");
		return ce;
	}

	/**
	 * Releases the batch with the Images Export's files: one per document, or (pages) one per page
	 * plus all of them under the batch, as the Images Export leaves them at page level; a null title
	 * leaves DocumentTitle unmapped.
	 */
	private void release(String url, String title, boolean pages) throws Exception {
		release(url, title, pages, "tif");
	}

	/** As above, with one file per node for each of the extensions (as two Images Exports leave them). */
	private void release(String url, String title, boolean pages, String... extensions) throws Exception {
		// Maps each node id to the files written for it; the destination reads this map from the
		// shared state under GeneratedFiles.
		HashMap<Long, List<File>> generated = new HashMap<>();
		List<File> all = new ArrayList<>();
		// Page runs use nodes 111 and 121, document runs use 11 and 12. For example, node 111 with
		// tif becomes page111.tif holding "image of page 111".
		for (long node : pages ? new long[] { 111, 121 } : new long[] { 11, 12 }) {
			generated.put(node, new ArrayList<>());
			for (String ext : extensions) {
				File f = tmp.resolve((pages ? "page" : "doc") + node + "." + ext).toFile();
				Files.write(f.toPath(), ("image of " + (pages ? "page " : "document ") + node).getBytes());
				generated.get(node).add(f);
				all.add(f);
			}
		}
		if (pages)
			generated.put(1L, new ArrayList<>(all));
		Map<String, Serializable> shared = new HashMap<>();
		shared.put("GeneratedFiles", generated);
		// RunLevel tells the destination whether the GeneratedFiles keys are pages or documents.
		shared.put("RunLevel", pages ? ImagesReleaseCommon.Level.PAGE : ImagesReleaseCommon.Level.DOCUMENT);

		ArrayList<FilenetP8TypeMapping> mapping = new ArrayList<>();
		// BatchNo is mapped in every run, so the runs differ only in whether a title mapping is
		// present.
		mapping.add(new FilenetP8TypeMapping("BatchNo", "Batch No", "Integer", "${BatchID}", false));
		if (title != null)
			mapping.add(new FilenetP8TypeMapping("DocumentTitle", "Document Title", "String", title, true));
		Map<String, String> values = new HashMap<>();
		values.put("WSURL", url);
		values.put("WSUser", "p8user");
		values.put("WSPassword", "p8secret");
		// The object store, document class and field mapping go in as XML from ObjUtils.objToXml,
		// which is the form these parameter values take.
		values.put("ObjectStore", ObjUtils.objToXml(new FilenetP8ObjectStore("{OS1}", "OS1")));
		values.put("DocClass", ObjUtils.objToXml(new FilenetP8DocumentClass("{DC1}", "Invoice")));
		values.put("FolderPathFormat", "Scans/${BatchID}");
		values.put("IndexFieldMapper", ObjUtils.objToXml(mapping));
		values.put("maintainDocumentStructure", Boolean.toString(pages));
		// The batch from batchOfTwoDocuments is what ${BatchID} and ${DocumentID} in the mapping
		// and the folder format are resolved against.
		DestinationRun.release(new FilenetP8Helper(), values, DestinationRun.batchOfTwoDocuments(), shared);
	}
}
