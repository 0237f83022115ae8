package scanserver.released;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telnotra.p8.dto.FilenetP8DocumentClass;
import com.telnotra.p8.dto.FilenetP8ObjectStore;
import com.telnotra.p8.dto.FilenetP8TypeMapping;

import daltetec.model.release.ImagesReleaseCommon;
import scanclient.util.ObjUtils;
import scanserver.released.dests.FilenetP8Helper;
import scanserver.released.p8.webref.SingletonInteger32;
import scanserver.released.rdpi.ReleaseException;
import stubs.filenet.P8ContentEngineStandIn;
import stubs.filenet.P8ContentEngineStandIn.P8Object;

/**
 * Job: a batch of two documents whose images an Images Export made is released to FileNet P8
 * (the Content Engine stand-in): one checked-in document per exported file, with its mapped
 * properties and content, filed in the folder that FolderPathFormat names.
 */
class FileNetP8ReleaseTest {

	@TempDir
	Path tmp;

	@Test
	void batchOfTwoDocumentsIsReleasedToFileNet() throws Exception {
		P8ContentEngineStandIn ce = contentEngine();
		String url = ce.start(0);
		try {
			Map<String, Serializable> state = release(url, "Doc ${DocumentID}");

			List<P8Object> docs = ce.getDocuments("{OS1}");
			docs.sort(Comparator.comparing(d -> d.getString("DocumentTitle")));
			assertEquals(2, docs.size());
			for (int i = 0; i < 2; i++) {
				P8Object d = docs.get(i);
				long docId = 11 + i;
				assertEquals("Invoice", d.classId);
				assertEquals("Doc " + docId, d.getString("DocumentTitle"));
				assertEquals(1, ((SingletonInteger32) d.properties.get("BatchNo")).getValue());
				assertTrue(d.checkedIn && !d.minorVersion);
				assertEquals(1, d.content.size());
				assertEquals("doc" + docId + ".tif", d.content.get(0).retrievalName);
				assertEquals("image/tiff", d.content.get(0).contentType);
				assertArrayEquals(("image of document " + docId).getBytes(), d.content.get(0).data);
				assertEquals(List.of("/Scans/1"), d.folderPaths);
			}
			assertNotNull(ce.getFolder("{OS1}", "/Scans"));
			assertEquals(docs.stream().map(d -> d.id).filter(id -> id.equals(state.get("filenetobjectidoutput"))).count(), 1);
		} finally {
			ce.stop();
		}
	}

	@Test
	void mappingWithoutDocumentTitleFailsBeforeAnyDocumentIsCreated() throws Exception {
		P8ContentEngineStandIn ce = contentEngine();
		String url = ce.start(0);
		try {
			ReleaseException ex = assertThrows(ReleaseException.class, () -> release(url, null));
			assertEquals("DocumentTitle is missing", ex.getMessage());
			assertTrue(ce.getDocuments("{OS1}").isEmpty());
		} finally {
			ce.stop();
		}
	}

	private static P8ContentEngineStandIn contentEngine() {
		P8ContentEngineStandIn ce = new P8ContentEngineStandIn("P8Domain", "p8user", "p8secret");
		ce.addObjectStore("{OS1}", "OS1");
		ce.addDocumentClass("{OS1}", "{DC1}", "Invoice", "Invoice");
		return ce;
	}

	/** Releases the batch with the Images Export's files; a null title leaves DocumentTitle unmapped. */
	private Map<String, Serializable> release(String url, String title) throws Exception {
		HashMap<Long, List<File>> generated = new HashMap<>();
		for (long doc = 11; doc <= 12; doc++) {
			File f = tmp.resolve("doc" + doc + ".tif").toFile();
			Files.write(f.toPath(), ("image of document " + doc).getBytes());
			generated.put(doc, new ArrayList<>(List.of(f)));
		}
		Map<String, Serializable> shared = new HashMap<>();
		shared.put("GeneratedFiles", generated);
		shared.put("RunLevel", ImagesReleaseCommon.Level.DOCUMENT);

		ArrayList<FilenetP8TypeMapping> mapping = new ArrayList<>();
		mapping.add(new FilenetP8TypeMapping("BatchNo", "Batch No", "Integer", "${BatchID}", false));
		if (title != null)
			mapping.add(new FilenetP8TypeMapping("DocumentTitle", "Document Title", "String", title, true));
		Map<String, String> values = new HashMap<>();
		values.put("WSURL", url);
		values.put("WSUser", "p8user");
		values.put("WSPassword", "p8secret");
		values.put("ObjectStore", ObjUtils.objToXml(new FilenetP8ObjectStore("{OS1}", "OS1")));
		values.put("DocClass", ObjUtils.objToXml(new FilenetP8DocumentClass("{DC1}", "Invoice")));
		values.put("FolderPathFormat", "Scans/${BatchID}");
		values.put("IndexFieldMapper", ObjUtils.objToXml(mapping));
		return DestinationRun.release(new FilenetP8Helper(), values, DestinationRun.batchOfTwoDocuments(), shared);
	}
}
