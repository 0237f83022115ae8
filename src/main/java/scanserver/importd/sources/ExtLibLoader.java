/*
 * Loads extension jars at startup and keeps their class loaders for the rest of the program. init
 * must run first: it makes child-first class loaders for the extlib directory, scans only those
 * for XmlDocumentSourceBatchProvider implementations, then appends loaders for the application lib
 * directory. The static lists it fills are read later by
 * createXmlDocumentSourceBatchProviderInstances and getCustomClassLoaders. When the extlib
 * directory is missing, init still marks itself done, leaving both lists empty.
 */
package scanserver.importd.sources;

import io.github.classgraph.ClassGraph;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import daltetec.classloader.CustomClassLoader;
import daltetec.classloader.CustomClassLoaderUtils;
import daltetec.util.Errors;

import scanserver.importd.config.IImportConfig;
import scanserver.importd.sources.providers.XmlDocumentSourceBatchProvider;

public class ExtLibLoader {
    
	  static Logger LOG=LogManager.getLogger(ExtLibLoader.class);
	  public final static String PROP_EXTLIB_DIR = "extlib.dir";
	  public final static String PROP_EXTLIB_NOPARENTCLASSLOADER_LIST="extlib.noparentclassloader.list";
	  
	  static Map<String, Class> dynaClasses = new HashMap<>();
	  static boolean initialized = false;
	  static List<Class> xmlDocumentSourceBatchProviders = new ArrayList<>();
	  static List<CustomClassLoader> customClassLoaders = new ArrayList<>();

	  public static void init(Path importdPath, IImportConfig config) {
			//load external extensions
		    Path base = importdPath.resolve(config.getExtlibDir());
			if(Files.exists(base)) {
				LOG.info(String.format("Extlib path is '%s'", base));
				List<String> noDelegateDsts = config.getExtlibNoparentclassloaderList();			
				// Each loader looks in its own jars before the system loader; paths named in the
				// list also stop it searching its parent, compared by exact path string.
				customClassLoaders = CustomClassLoaderUtils.initFromDir(base, CustomClassLoaderUtils.DEFAULT_EXTLIB_CLASSPATH, (path, CL)->{
					CL.setSystemFirst(false);
					if(noDelegateDsts != null && noDelegateDsts.contains(path.toString())) {
						LOG.debug(String.format("Disabling delegation to parent classloader for '%s'", path.toString()));
						CL.setSearchParentIfChildFirst(false);
					}
				});
				// Applies no extra ClassGraph settings to the scan.
				Consumer<ClassGraph> classGraphCustomizer = (classGraph) -> {
				};
				dynaClasses = CustomClassLoaderUtils.loadClassesImplementing(customClassLoaders, classGraphCustomizer, XmlDocumentSourceBatchProvider.class);
				dynaClasses.forEach((key,value) -> LOG.info(String.format("Loaded from extlib: implementation class '%s' from '%s'.", key, value.getClassLoader().toString())));
				xmlDocumentSourceBatchProviders = new ArrayList<>(dynaClasses.values());

				// Relative to the working directory; dist/lib is used when present. These loaders
				// are added after the scan, so their classes are never picked up as providers.
				Path libPath = Files.exists(Paths.get("dist/lib")) ? Paths.get("dist/lib") : Paths.get("lib");
				customClassLoaders.addAll(CustomClassLoaderUtils.initFromDir(libPath, CustomClassLoaderUtils.DEFAULT_EXTLIB_CLASSPATH, (path, CL)->{
					CL.setSystemFirst(false);
					if(noDelegateDsts != null && noDelegateDsts.contains(path.toString())) {
						LOG.debug(String.format("Disabling delegation to parent classloader for '%s'", path.toString()));
						CL.setSearchParentIfChildFirst(false);
					}
				}));
		    } else {
		    	LOG.warn(String.format("Extlib path '%s' does not exist.",  base.toAbsolutePath()));
		    }
			
			// Set even on the missing-directory branch, so checkInit passes and the provider list
			// stays empty.
			initialized = true;
	  }

	  static void checkInit(){
		  if(!initialized) throw new RuntimeException("ExtLibLoader has not been initialized");
	  }

	  public static List<XmlDocumentSourceBatchProvider> createXmlDocumentSourceBatchProviderInstances() {
	  	  checkInit();
		  // Makes a new instance of each provider class on every call; a failure from newInstance
		  // is rethrown through Errors.rethrow.
		  return xmlDocumentSourceBatchProviders.stream().map(c -> Errors.rethrow().get(() -> c.newInstance())).map(c->(XmlDocumentSourceBatchProvider)c).collect(Collectors.toList());
	  }

	synchronized public static List<CustomClassLoader> getCustomClassLoaders() {
	 	// Returns the live list that init replaced and extended, not a copy.
	 	return customClassLoaders;
	}
}
