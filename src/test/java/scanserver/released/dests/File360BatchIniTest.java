/*
 * Checks that finishing one File360 batch removes only that batch's line from Batches.ini. Two
 * batches are registered under the temporary root, one is finalized, and the file must keep the
 * [ALLOC] header with the other batch's entry.
 */
package scanserver.released.dests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batches.ini of the File360 export: a finished batch gives up only its own entry.
 */
class File360BatchIniTest {

	@TempDir
	Path root;

	@Test
	void finishedBatchRemovesOnlyItsOwnEntry() throws Exception {
		File360Release.initBatchIni(root.toString(), "Batch12", "info12");
		// "Batch1" is a prefix of "Batch12", so finalizing Batch1 must leave the longer key alone.
		File360Release.initBatchIni(root.toString(), "Batch1", "info1");
		File360Release.finalizeBatchIni(root.toString(), "Batch1");
		List<String> lines = Files.readAllLines(root.resolve("Batches.ini"));
		// Blank lines and surrounding spaces are dropped before comparing, so only the header and
		// the entries count.
		assertEquals(List.of("[ALLOC]", "Batch12=info12"), lines.stream().map(String::trim).filter(l -> !l.isEmpty()).toList());
	}
}
