/*
 * Abstract document source that also acts as an embedded HTTP server, typed by an HTTP API
 * configuration.
 */
package scanserver.importd.sources.providers;

import com.miriria.importd.sources.DocumentSource;
import com.miriria.importd.sources.ImportEngine;

import scanserver.importd.IHttpEmbeddedServer;

public abstract class HttpApiSource<C extends HttpApiSourceConfiguration>
        extends DocumentSource<C>
        implements IHttpEmbeddedServer {
    /**
     * Hands the import engine unchanged to the parent source.
     */
    public HttpApiSource(ImportEngine icReader) {
        super(icReader);
    }
}
