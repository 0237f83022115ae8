/*
 * Supplies the HTTP API settings from layered sources: an optional property file, then system
 * properties, then environment variables. Each getter reads the current configuration again and
 * falls back to a fixed default when the key is absent.
 */
package scanserver.released.http;

import java.io.File;
import java.net.URL;

import scanclient.util.EncryptUtils;

import scanserver.config.BaseServerConfigurationBuilder;
import scanserver.config.BaseServerConfigurationBuilder.Source;

public class HttpServerConfig implements HttpAPI.Config {

    private final BaseServerConfigurationBuilder scm;

    public HttpServerConfig(final File propFile) {
        try {
            final BaseServerConfigurationBuilder.Source[] sources;

            // The file source is included only when the file exists, so a missing file leaves just
            // system properties and environment variables instead of failing.
            if (propFile.exists()) {
                final URL fileURL = propFile.toURI().toURL();
                sources = new BaseServerConfigurationBuilder.Source[]{
                        Source.URL(Source.Format.NVL, fileURL),
                        Source.SYS,
                        Source.ENV
                };
            } else {
                sources = new BaseServerConfigurationBuilder.Source[]{Source.SYS, Source.ENV};
            }

            scm = new BaseServerConfigurationBuilder(sources);

        } catch (Exception e) {
            // Construction failures, such as a malformed file URL, are rethrown unchecked, so the
            // constructor declares no exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean enabled() {
        return scm.getConfiguration().getBoolean("http.enabled").orElse(false);
    }

    @Override
    public int serverPort() {
        // Default port is 8085 when http.port is not set.
        return scm.getConfiguration().getInteger("http.port").orElse(8085);
    }

    @Override
    public String serverContext() {
        // The value may omit the leading slash; TomcatServer turns "export" into "/export".
        return scm.getConfiguration().getString("http.context").orElse("export");
    }

    @Override
    public boolean useSSL() {
        return scm.getConfiguration().getBoolean("http.use-ssl").orElse(false);
    }
    @Override
    public boolean clientAuth() {
        return scm.getConfiguration().getBoolean("http.client-auth").orElse(false);
    }
    @Override
    public String sslProtocol() {
        return scm.getConfiguration().getString("http.ssl-protocol").orElse("TLS");
    }
    @Override
    public int maxThreads() {
        return scm.getConfiguration().getInteger("http.max-threads").orElse(200);
    }
    @Override
    public String keystoreType() {
        return scm.getConfiguration().getString("http.keystore.type").orElse("JKS");
    }
    @Override
    public String keystoreFile() {
        return scm.getConfiguration().getString("http.keystore.file").orElse("./keystore.jks");
    }
    @Override
    public String keystorePass() {
        // A configured value is expected in encrypted form and is decrypted here; the "changeit"
        // default is used as is, without decryption.
        return scm.getConfiguration().getString("http.keystore.pass").map(EncryptUtils::decryptString).orElse("changeit");
    }
    @Override
    public String keyPass() {
        // Same rule as keystorePass: a configured key password is decrypted, and the default is
        // used unchanged.
        return scm.getConfiguration().getString("http.key-pass").map(EncryptUtils::decryptString).orElse("changeit");
    }
}
