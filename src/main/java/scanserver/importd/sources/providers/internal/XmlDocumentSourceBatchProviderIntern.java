package scanserver.importd.sources.providers.internal;

import com.miriria.importd.sources.ImportEngine;

import java.io.File;

import scanclient.model.Batch;

import scanserver.importd.sources.providers.BatchProviderException;
import scanserver.importd.sources.providers.XmlDocumentSourceBatchProvider;

/**
 * A batch provider that builds the batch model itself, with the import engine at hand.
 */
public interface XmlDocumentSourceBatchProviderIntern extends XmlDocumentSourceBatchProvider {

	Batch getBatch(File file, ImportEngine engine) throws BatchProviderException;
}
