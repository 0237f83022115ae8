/*
 * Connects Apache Commons Configuration builders to the change-notification scheme of
 * BaseConfigurationBuilder. initialized gets the builder list from the subclass and registers a
 * RESET listener on each builder that calls configurationChanged. It then checks that
 * getACCConfiguration works before letting the base class take its first snapshot. Lookups go
 * through a bridge that calls getACCConfiguration on every access, with keys passed through
 * genericKeyMapper.
 */
package scanserver.config;

import com.miriria.config.MiriRiaConfiguration;

import java.util.List;

import org.apache.commons.configuration2.ImmutableConfiguration;
import org.apache.commons.configuration2.builder.ConfigurationBuilder;
import org.apache.commons.configuration2.builder.ConfigurationBuilderEvent;

public abstract class ACCBaseConfigurationBuilder extends BaseConfigurationBuilder {
    protected List<ConfigurationBuilder> builders = null;
    MiriRiaConfiguration apacheConfigurationBridge = new KeyMapperConfigurationWrapper(
            new ApacheConfigurationBridge( this::getACCConfiguration ),
            BaseConfigurationBuilder::genericKeyMapper
    );

    @Override
    protected void initialized() {
        try {
            this.builders = getConfigurationBuilders();
            for ( ConfigurationBuilder builder: builders ) {
                // A reset of any builder triggers a diff against the previous snapshot and fires
                // the matching callbacks.
                builder.addEventListener(ConfigurationBuilderEvent.RESET, event -> {
                    this.configurationChanged();
                });
            }
            getACCConfiguration();  // do a dry-run to make sure it doesn't crash
            // Must come after the builders are set up, because the base class snapshots the
            // configuration through getConfiguration.
            super.initialized();
        } catch ( Exception e ) {
            logger.error("Unexpected error during configuration initialization", e);
            // Logged first and then rethrown unchecked, so a broken configuration stops
            // initialization.
            throw new RuntimeException(e);
        }
    }

    protected abstract List<ConfigurationBuilder> getConfigurationBuilders() throws Exception;

    abstract ImmutableConfiguration getACCConfiguration();

    @Override
    public MiriRiaConfiguration getConfiguration() {
        return apacheConfigurationBridge;
    }

}
