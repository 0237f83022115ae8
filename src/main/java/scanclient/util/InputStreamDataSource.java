package scanclient.util;

import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A data source reading from a stream once, e.g. a response body; says whether the data is worth
 * compressing on the way out.
 */
public class InputStreamDataSource implements DataSource {

    private final InputStream in;
    private final String contentType;
    private final String name;
    private final boolean providesCompressibleData;

    public InputStreamDataSource(InputStream in, String contentType, String name, boolean providesCompressibleData) {
        this.in = in;
        this.contentType = contentType;
        this.name = name;
        this.providesCompressibleData = providesCompressibleData;
    }

    public boolean isProvidesCompressibleData() {
        return providesCompressibleData;
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }

    @Override
    public OutputStream getOutputStream() {
        throw new UnsupportedOperationException("Read-only data source");
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getName() {
        return name;
    }
}
