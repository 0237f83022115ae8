/*
 * Extends the component record with a release daemon's home directory and plugin information,
 * fixing the type to RELEASED and appending both fields to detailsString.
 */
package scanserver.model;

/**
 * The component instance of a release daemon (compType 'RELEASED').
 */
public class ReleaseInstance extends ComponentInstance {
    private String homeDir;
    private String pluginInfo;

    /**
     * Leaves every field null except status, which keeps the inherited default UP.
     */
    ReleaseInstance() {
    }

    public ReleaseInstance(String uuid, String name, String host, String homeDir, String pluginInfo) {
        super(uuid, name, "RELEASED", host);
        this.homeDir = homeDir;
        this.pluginInfo = pluginInfo;
    }

    private String getHomeDir() {
        return homeDir;
    }

    private void setHomeDir(String homeDir) {
        this.homeDir = homeDir;
    }

    private String getPluginInfo() {
        return pluginInfo;
    }

    private void setPluginInfo(String pluginInfo) {
        this.pluginInfo = pluginInfo;
    }

    @Override
    public String detailsString() {
        // Builds on the base string so the common fields keep their order, with homeDir and
        // plugins appended at the end.
        return super.detailsString() + String.format(", homeDir=%s, plugins=%s", homeDir, pluginInfo);
    }
}
