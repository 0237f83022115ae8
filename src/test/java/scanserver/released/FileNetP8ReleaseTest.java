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

	@TempDir
	Path tmp;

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

	@Test
	void contentTypeFollowsTheExtensionsTheImagesExportWrites() {
		assertEquals("image/tiff", ReleaseUtil.getMimeType(new File("11.tif")));
		assertEquals("image/jpeg", ReleaseUtil.getMimeType(new File("11.jpg")));
		assertEquals("image/jp2", ReleaseUtil.getMimeType(new File("11.jp2")));
		assertEquals("application/pdf", ReleaseUtil.getMimeType(new File("11.pdf")));
	}

	private static P8ContentEngineStandIn contentEngine() {
		P8ContentEngineStandIn ce = new P8ContentEngineStandIn("P8Domain", "p8user", "p8secret");
		ce.addObjectStore("{OS1}", "OS1");
		ce.addDocumentClass("{OS1}", "{DC1}", "Invoice", "Invoice");
		return ce;
	}

	/** Releases the batch with the Images Export's files; a null title leaves DocumentTitle unmapped. */
	private void release(String url, String title) throws Exception {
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
		DestinationRun.release(new FilenetP8Helper(), values, DestinationRun.batchOfTwoDocuments(), shared);
	}
}
