/*
 * Configuration of the XML document source: the base file-system settings plus the batch provider
 * plugin class name and a free-form custom configuration string for that plugin.
 */
package scanserver.importd.sources;

public class XmlDocumentSourceConfiguration extends BaseFileSystemDocumentSourceConfiguration
{
    @Override
    public String getDocumentSourceClassName()
    {
        return "scanserver.importd.sources.XmlDocumentSource";
    }

    /**
     * Compared with plugin class names ignoring case; null or empty turns plugin lookup off.
     */
    private String batchProviderImplClassName;

    /**
     * Not read here; handed to the plugin under the batchProviderCustomConfig key.
     */
    private String batchProviderCustomConfig;

    public String getBatchProviderImplClassName()
    {
        return batchProviderImplClassName;
    }

    public void setBatchProviderImplClassName(String batchProviderImplClassName)
    {
        this.batchProviderImplClassName = batchProviderImplClassName;
    }

    public String getBatchProviderCustomConfig()
    {
        return batchProviderCustomConfig;
    }

    public void setBatchProviderCustomConfig(String batchProviderCustomConfig)
    {
        this.batchProviderCustomConfig = batchProviderCustomConfig;
    }
}
