package scanserver.importd.sources;

import com.miriria.importd.sources.PollingDocumentSourceConfiguration;

/**
 * The configuration of the Box crawler source (BoxSource), which stays outside the build; the
 * configuration tool tells it apart from the other configurations.
 */
public class BoxSourceConfiguration extends PollingDocumentSourceConfiguration {

    @Override
    public String getUniqueResourceId() {
        return getName();
    }

    @Override
    public String getDocumentSourceClassName() {
        return "scanserver.importd.sources.BoxSource";
    }
}
