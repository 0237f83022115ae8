/*
 * Empty abstract configuration type that HTTP API document sources are bound to.
 */
package scanserver.importd.sources.providers;

import com.miriria.importd.sources.DocumentSourceConfiguration;

public abstract class HttpApiSourceConfiguration extends DocumentSourceConfiguration {

}
