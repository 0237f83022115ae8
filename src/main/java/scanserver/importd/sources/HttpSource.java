/*
 * Accepts batches posted over HTTP instead of polling a location. The constructor wires one
 * servlet to a batch creator that reports to this source, then maps that servlet to a single batch
 * API path. The embedded HTTP server reads those mappings through getServletMappings, so start and
 * stop only log and requests are handled by the servlet.
 */
package scanserver.importd.sources;

import com.miriria.importd.http.HttpBatchCreator;
import com.miriria.importd.http.servlets.HttpDocumentsServlet;
import com.miriria.importd.sources.DocumentSource;
import com.miriria.importd.sources.DocumentSourceException;
import com.miriria.importd.sources.ImportEngine;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanserver.importd.IHttpEmbeddedServer;

public class HttpSource extends DocumentSource<HttpSourceConfiguration> implements IHttpEmbeddedServer {

    /**
     * Built once in the constructor: one servlet mapped to one path.
     */
    private final HashMap<Servlet, String[]> servletMappings;
    private static final Logger LOG = LogManager.getLogger(HttpSource.class);

    @Override
    public void start() throws DocumentSourceException {
        LOG.info("HttpSource started.");
    }

    @Override
    public void stop() {
        LOG.info("HttpSource stopped.");
    }

    public HttpSource(ImportEngine engine) {
        super(engine);
        final HttpDocumentsServlet servlet = new HttpDocumentsServlet();
        final HttpBatchCreator batchCreator = new HttpBatchCreator(engine);

        // The creator needs this source before the servlet can hand it requests.
        batchCreator.setDocumentSource(this);
        servlet.setBatchCreator(batchCreator);
        servletMappings = new HashMap<Servlet, String[]>();
        servletMappings.put(servlet, new String[]{"/http/api/v1/batch"});
    }

    @Override
    protected File getIgnoreFile() {
        //We are not interested in ignoring files (for this source).
        return null;
    }

    @Override
    protected List<String> getIgnoreFileCommentLines() {
        //Same as above: we are not interested in ignoring files.
        return null;
    }

    @Override
    public Map<Servlet, String[]> getServletMappings() {
        return servletMappings;
    }
}

//End of file HttpSource.java
