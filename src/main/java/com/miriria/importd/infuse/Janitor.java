package com.miriria.importd.infuse;

import com.miriria.importd.infuse.persist.InfuseDocument;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanserver.importd.sources.InfuseSourceConfiguration;

public class Janitor implements Runnable  {

	/**
	 * Logs under MissedDocumentsWatcher's logger name.
	 */
	private static final Logger LOG = LogManager.getLogger(com.miriria.importd.infuse.MissedDocumentsWatcher.class);
	private final IInfuseService infuseService;
	private InfuseSourceConfiguration configuration;

	public Janitor(IInfuseService infuseService, InfuseSourceConfiguration configuration){
		this.infuseService = infuseService;
		this.configuration = configuration;
	}

	@Override
	public void run() {
		try {
			LOG.debug("Infuse Janitor: triggered");
			// cleanupFolder logs IO errors instead of throwing, so the record is deleted even if
			// its folder remains. Only records unchanged for getMaxArchivedHours() go: until then
			// MissedDocumentsWatcher still knows a document that the DS failed to delete.
			long before = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(configuration.getMaxArchivedHours());
			infuseService.getArchivedOrBatchCreated().stream()
					.filter(doc -> (doc.updatedAt != null ? doc.updatedAt : doc.createdAt) < before)
					.forEach(archivedDocument -> {
				infuseService.cleanupFolder(archivedDocument);
				infuseService.delete(archivedDocument);
				LOG.debug(String.format("Archived document %s cleaned from db and filesystem.", archivedDocument.documentId));
			});
		} catch(Throwable ex) {
			LOG.error(ex);
		}
	}
}
