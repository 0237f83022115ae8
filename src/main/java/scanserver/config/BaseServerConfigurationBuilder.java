/*
 * Merges an ordered list of configuration sources, namely in-memory maps or properties,
 * environment variables, system properties and periodically reloaded files, into one
 * CompositeConfiguration that getACCConfiguration returns. Each source becomes a supplier in
 * configurationSuppliers. Every rebuild calls all suppliers in list order, so a key in an earlier
 * supplier wins, and registers the "server" lookup for interpolation. File sources also get a
 * reloading builder and a one-second trigger on a shared scheduled executor, tracked by supplier
 * so that removal can stop them. The composite is rebuilt only in init and configurationChanged,
 * which addSources, addSource, removeSource and addParameter reach, directly or through addSource,
 * after editing the list; shutdown stops the triggers.
 */
package scanserver.config;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.EnvironmentConfiguration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.ImmutableConfiguration;
import org.apache.commons.configuration2.JSONConfiguration;
import org.apache.commons.configuration2.MapConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.configuration2.XMLPropertiesConfiguration;
import org.apache.commons.configuration2.YAMLConfiguration;
import org.apache.commons.configuration2.builder.BuilderParameters;
import org.apache.commons.configuration2.builder.ConfigurationBuilder;
import org.apache.commons.configuration2.builder.ReloadingFileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.reloading.PeriodicReloadingTrigger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.util.StringUtils;

import daltetec.util.Errors;

public class BaseServerConfigurationBuilder extends ACCBaseConfigurationBuilder {
    private static final Logger logger = LogManager.getLogger(BaseServerConfigurationBuilder.class);

    // suppliers of the configurations making up the composite
    List<Supplier<Configuration>> configurationSuppliers = new ArrayList<>();
    /**
     * Reloading builders of the file sources, in the order they were added;
     * getConfigurationBuilders returns this list itself.
     */
    List<ConfigurationBuilder> builders = new ArrayList<>();
    // reload trigger and builder of each file source, keyed by its supplier
    Map<Supplier<Configuration>, PeriodicReloadingTrigger> triggers = new HashMap<>();
    Map<Supplier<Configuration>, ConfigurationBuilder> fileBuilders = new HashMap<>();
    /**
     * Composite from the most recent rebuild; null until init has run.
     */
    ImmutableConfiguration accConfig;
    /**
     * Runs every reload trigger; ownExecutor marks an executor created by init, the only kind
     * shutdown will shut down.
     */
    ScheduledExecutorService reloadingExecutor;
    boolean ownExecutor = false;

    /**
     * Prefix under which defaultLookup is registered, so ${server:ip} in a value resolves through
     * DefaultLookup; it is read at each rebuild, so changing it affects only later composites.
     */
    static String DEFAULT_LOOKUP_NAME = "server";
    /**
     * One lookup instance, holding no state, shared by every builder and every rebuild.
     */
    private static final DefaultLookup defaultLookup = new DefaultLookup();

    /**
     * Sets nothing up: until init runs, the configuration is null and there is no executor for
     * file triggers.
     */
    public BaseServerConfigurationBuilder() {
    }

    public BaseServerConfigurationBuilder(Source... sources) {
        init(null, sources);
    }

    public BaseServerConfigurationBuilder(ScheduledExecutorService exec, Source... sources) {
        init(exec, sources);
    }

    /**
     * Order matters: the executor must exist before internalSetup, because file sources start
     * their triggers on it, and the composite is built before super.initialized is called.
     */
    public void init(ScheduledExecutorService exec, Source... sources) {
        if (exec == null) {
            // Without a caller's executor, one daemon thread at reduced priority is created, so
            // reloading never keeps the JVM alive.
            ownExecutor = true;
            reloadingExecutor = Executors.newScheduledThreadPool(1,
                    new ThreadFactoryBuilder().setDaemon(true).setNameFormat("config-reloading-thread")
                            .setPriority(Thread.NORM_PRIORITY - 2).build());
        } else
            reloadingExecutor = exec;
        internalSetup(sources);
        accConfig = getConfiguration(configurationSuppliers);

        super.initialized();
    }

    /**
     * Replaces accConfig with a fresh composite from the current suppliers before notifying the
     * superclass; an exception from any supplier is passed to Errors.rethrow.
     */
    @Override
    protected void configurationChanged() {
        // rebuild the composite
        accConfig = (ImmutableConfiguration) Errors.rethrow().get(() -> getConfiguration(configurationSuppliers));
        super.configurationChanged();
    }

    /**
     * Builds a new composite on every call and calls every supplier, so map sources are
     * canonicalised again and file sources give their builder's current state;
     * CompositeConfiguration answers from the first member holding a key, so list order is
     * priority order.
     */
    private ImmutableConfiguration getConfiguration(List<Supplier<Configuration>> configurationSuppliers) {
        CompositeConfiguration compositeConfiguration = new CompositeConfiguration();
        configurationSuppliers
                .forEach(configurationSupplier -> compositeConfiguration.addConfiguration(configurationSupplier.get()));

        // add intelligent variable lookup into configuration
        compositeConfiguration.getInterpolator().registerLookup(DEFAULT_LOOKUP_NAME, defaultLookup);

        return compositeConfiguration;
    }

    /**
     * Each source is appended at the current end while the array is walked backwards, so the last
     * argument ranks highest within the batch: existing [X] plus (A, B) gives [X, B, A], and X
     * still outranks both.
     */
    private void internalSetup(Source... sources) {
        for (int i = sources.length - 1; i >= 0; i--)
            internalAddSource(sources[i], configurationSuppliers.size());
        logger.debug("Initialized configuration with {} sources: \"{}\"", sources.length,
                StringUtils.listToString(", ", Arrays.asList(sources)));
    }

    public void addSources(Source... sources) {
        internalSetup(sources);
        configurationChanged();
    }

    /**
     * index counts from the lowest-priority end and is clamped to 0..size. With three sources, 0
     * appends at the end, 3 or more inserts at the front, and 1 lands at position 2, just above
     * the last.
     */
    public void addSource(Source source, int index) {
        if (index > configurationSuppliers.size()) index = configurationSuppliers.size();
        if (index < 0) index = 0;
        internalAddSource(source, configurationSuppliers.size() - index);
        configurationChanged();
    }

    /**
     * Here index is the plain list position, 0 being the highest-priority source; an out-of-range
     * index changes nothing and causes no rebuild. For a non-file source both map removals give
     * null, so nothing is stopped and builders.remove(null) removes nothing.
     */
    public void removeSource(int index) {
        if (index >= 0 && index <= configurationSuppliers.size() - 1) {
            Supplier<Configuration> removed = configurationSuppliers.remove(index);
            PeriodicReloadingTrigger trigger = triggers.remove(removed);
            if (trigger != null) trigger.stop();
            builders.remove(fileBuilders.remove(removed));
            configurationChanged();
        }
    }

    /**
     * Wraps one pair as a map source placed by addSource's rules; an empty value is dropped during
     * canonicalisation, so it adds no key.
     */
    public void addParameter(String key, String value, int index) {
        Map<String,String> map=new HashMap<>();
        map.put(key, value);
        addSource(new Source(map), index);
    }

    public int getSourceCount() {
        return configurationSuppliers.size();
    }

    /**
     * index is a plain list position here. Map sources are canonicalised again on every supplier
     * call, while environment variables and system properties are captured once, so later changes
     * to them are not seen.
     */
    private void internalAddSource(Source source, int index) {
        if (source.format == Source.Format.ACC) {
            configurationSuppliers
                    .add(index, () -> getCanonicalConfiguration("mem", source.immutableConfiguration, BaseConfigurationBuilder::genericKeyMapper, source.delimiter));
        } else if (source == Source.ENV) {

            // Environment
            MapConfiguration envConfig =
                    getCanonicalConfiguration("env", new EnvironmentConfiguration(), BaseConfigurationBuilder::envKeyMapper, source.delimiter);
            configurationSuppliers.add(index, () -> envConfig); // static
        } else if (source == Source.SYS) {

            // SystemProperties
            MapConfiguration sysConfig =
                    getCanonicalConfiguration("sys", new SystemConfiguration(), BaseConfigurationBuilder::genericKeyMapper, source.delimiter);
            configurationSuppliers.add(index, () -> sysConfig); // static
        } else {
            // file based source, reloaded periodically
            Class confClass = PropertiesConfiguration.class;
            String file = source.url.getFile();
            // The class follows the Format given to Source.URL; without one, or with NVL, it is
            // chosen from the file name. getFile includes any query, so "a.yml?x=1" is then read
            // as properties.
            switch (source.format != null && source.format != Source.Format.NVL ? source.format : Source.Format.fromFilename(file)) {
                case XML:
                    confClass = XMLPropertiesConfiguration.class;
                    break;
                case INI:
                    confClass = INIConfiguration.class;
                    break;
                case JSON:
                    confClass = JSONConfiguration.class;
                    break;
                case YAML:
                    confClass = YAMLConfiguration.class;
                    break;
                case NVL:
                default:
                    break;
            }
            Parameters params = new Parameters();
            // The builder re-reads the file on its next getConfiguration after its reloading
            // controller has detected a change.
            ReloadingFileBasedConfigurationBuilder<FileBasedConfiguration> builder = new ReloadingFileBasedConfigurationBuilder(confClass).configure(
                    new BuilderParameters[]{params.fileBased().setURL(source.url)});
            // Polls the controller once a second on the shared executor, passing null as the
            // check's data. A reload reaches accConfig only when the composite is next rebuilt,
            // since the composite holds a copy.
            PeriodicReloadingTrigger trigger = new PeriodicReloadingTrigger(builder.getReloadingController(), null, 1, TimeUnit.SECONDS, reloadingExecutor);
            trigger.start();

            // save the builder
            builders.add(builder);
            // Each call copies the builder's current configuration into a new canonical map. The
            // supplier object itself is the key for its trigger and builder, which removeSource
            // relies on.
            Supplier<Configuration> supplier = () -> (Configuration) Errors.rethrow().get(
                    () -> getCanonicalConfiguration("file:" + file, builder.getConfiguration(), BaseConfigurationBuilder::genericKeyMapper, source.delimiter));
            triggers.put(supplier, trigger);
            fileBuilders.put(supplier, builder);
            configurationSuppliers.add(index, supplier);
        }
    }

    /**
     * Copies every key as a string under its mapped name, keeping only the first value of a
     * multi-valued key and skipping entries whose mapped name or value is empty or null; when two
     * keys map to one name, the one iterated last wins. A non-null delimiter makes the copy split
     * values on that character when read.
     */
    private static MapConfiguration getCanonicalConfiguration(String sourceName, ImmutableConfiguration config, Function<String, String> keyMapper, Character delimeter) {
        Map<String, String> m = new HashMap<>();
        config.getKeys().forEachRemaining(k -> {
            String v = config.getString(k);
            String n = keyMapper.apply(k);
            logger.debug("[{}/{}->{}]={}", sourceName, k, n, v);
            if (!n.isEmpty() && v!=null && !v.isEmpty()) m.put(n, v);
        });
        MapConfiguration mapConfig = new MapConfiguration(m);
        if (delimeter!=null)
            mapConfig.setListDelimiterHandler(new DefaultListDelimiterHandler(delimeter));
        return mapConfig;
    }


    /**
     * Puts a value of four backslashes through canonicalisation twice with a comma delimiter,
     * printing the map and each configuration along the way.
     */
    public static void main(String[] args) {
        Map<String,String> map=new HashMap<>();
        String key="key";
        String value="\\\\\\\\";
        map.put(key,value);
        System.out.println(map);
        MapConfiguration c=new MapConfiguration(map);
        System.out.println(c);
        MapConfiguration canonical = getCanonicalConfiguration("name", c, BaseConfigurationBuilder::genericKeyMapper, ',');
        System.out.println(canonical);
        canonical = getCanonicalConfiguration("name", canonical, BaseConfigurationBuilder::genericKeyMapper, ',');
        System.out.println(canonical);
    }

    /**
     * Returns the builders list itself rather than a copy, so it reflects later adds and removals.
     */
    @Override
    protected List<ConfigurationBuilder> getConfigurationBuilders() throws Exception {
        return builders;
    }

    @Override
    ImmutableConfiguration getACCConfiguration() {
        return accConfig;
    }

    public void shutdown() {
        // An executor passed in by the caller is left running; only the reload triggers stop.
        triggers.values().forEach(PeriodicReloadingTrigger::stop);
        if (ownExecutor) {
            reloadingExecutor.shutdown();
        }
    }

    ////////////////////////////////////////////// config source

    // configuration source (or metadata) to be used within builder factory methods (above)
    public static class Source {
        /**
         * NVL means no explicit format and yields a properties file; ACC marks in-memory sources
         * built from a map or Properties.
         */
        public enum Format {NVL, INI, XML, JSON, YAML, ACC;

            /**
             * Matching ignores case and looks only at the name's ending; an unmatched name gives
             * NVL.
             */
            static Format fromFilename(String n) {
                n = n.toLowerCase();
                if (n.endsWith(".ini")) return INI;
                if (n.endsWith(".json")) return JSON;
                if (n.endsWith(".yml") || n.endsWith("yaml")) return YAML;
                if (n.endsWith(".xml")) return XML;
                return NVL;
            }
        }

        /**
         * ENV and SYS carry no format or URL and are told apart only by identity;
         * withListDelimiter changes these shared instances for every later use.
         */
        public static final Source ENV = new Source();
        public static final Source SYS = new Source();

        private Format format;
        private URL url;
        private ImmutableConfiguration immutableConfiguration;
        /**
         * null leaves the canonical copy's default list handling in place.
         */
        private Character delimiter = null;

        private Source() {
        }

        private Source(Format format, URL url) {
            this.format = format;
            this.url = url;
        }

        /**
         * format may be null, in which case the file name chooses it.
         */
        public static Source URL(Format format, URL url) {
            return new Source(format, url);
        }

        /**
         * A URI that cannot be turned into a URL has its exception passed to Errors.rethrow.
         */
        public static Source URI(Format format, URI uri) {
            return (Source) Errors.rethrow().get(() -> URL(format, uri.toURL()));
        }

        public Source(Properties props) {
            this.format = Format.ACC;
            this.immutableConfiguration = new MapConfiguration(props);
        }

        public Source(Map<String, String> map) {
            this.format = Format.ACC;
            this.immutableConfiguration = new MapConfiguration(map);
        }

        /**
         * Mutates and returns this same Source, so the call can be chained after a factory or
         * constructor.
         */
        public Source withListDelimiter(char delimiter) {
            this.delimiter = delimiter;
            return this;
        }

        /**
         * Map and Properties sources have no URL and so print only their format, for example
         * {ACC}.
         */
        @Override
        public String toString() {
            String name;
            if (this == Source.ENV)
                name = "{ENV}";
            else if (this == Source.SYS)
                name = "{SYS}";
            else if (url == null)
                name = String.format("{%s}", format.name());
            else
                name = String.format("{%s}/%s", format.name(), url.toString());
            return name;
        }
    }
}
