package daltetec.classloader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import daltetec.util.Throwing;

/**
 * Plug-in class loaders: one {@link CustomClassLoader} per folder of an extension folder.
 */
public class CustomClassLoaderUtils {

	private static final Logger LOG = LogManager.getLogger(CustomClassLoaderUtils.class);

	/** what a plug-in folder contributes, relative to it: its classes, its jars, its lib/ jars */
	public static final List<String> DEFAULT_EXTLIB_CLASSPATH = List.of("classes", "*.jar", "lib/*.jar");

	/**
	 * @param classpath entries relative to each plug-in folder: folders, or "*.jar" patterns
	 * @param customizer called with each plug-in folder and its loader
	 * @return the loaders, named after their folders; none when the folder does not exist
	 */
	public static List<CustomClassLoader> initFromDir(Path baseDir, List<String> classpath,
			BiConsumer<Path, CustomClassLoader> customizer) {
		List<CustomClassLoader> loaders = new ArrayList<>();
		if (!Files.isDirectory(baseDir)) {
			LOG.info("Extension folder {} does not exist", baseDir.toAbsolutePath());
			return loaders;
		}
		try (DirectoryStream<Path> dirs = Files.newDirectoryStream(baseDir, Files::isDirectory)) {
			for (Path dir : dirs) {
				List<URL> urls = new ArrayList<>();
				for (String entry : classpath) {
					addEntry(dir, entry, urls);
				}
				CustomClassLoader loader = new CustomClassLoader(dir.getFileName().toString(), urls.toArray(new URL[0]),
						CustomClassLoaderUtils.class.getClassLoader());
				customizer.accept(dir, loader);
				LOG.info("Class loader {} for {}", loader.getName(), urls);
				loaders.add(loader);
			}
		} catch (IOException ex) {
			throw new IllegalStateException("Cannot read extension folder " + baseDir, ex);
		}
		return loaders;
	}

	private static void addEntry(Path dir, String entry, List<URL> urls) throws IOException {
		int star = entry.indexOf('*');
		if (star < 0) {
			Path p = dir.resolve(entry);
			if (Files.exists(p)) {
				urls.add(toUrl(p));
			}
			return;
		}
		Path folder = entry.lastIndexOf('/') >= 0 ? dir.resolve(entry.substring(0, entry.lastIndexOf('/'))) : dir;
		String glob = entry.substring(entry.lastIndexOf('/') + 1);
		if (Files.isDirectory(folder)) {
			try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, glob)) {
				for (Path f : files) {
					urls.add(toUrl(f));
				}
			}
		}
	}

	private static URL toUrl(Path p) throws MalformedURLException {
		return p.toUri().toURL();
	}

	/**
	 * Loads a class from the named plug-in's loader, or (plugin null) from the first loader
	 * that has it, else from the program's own class path.
	 */
	public static Class<?> loadClass(List<CustomClassLoader> loaders, String plugin, String className) throws ClassNotFoundException {
		if (loaders != null) {
			for (CustomClassLoader l : loaders) {
				if (plugin != null && !plugin.equals(l.getName())) {
					continue;
				}
				try {
					return Class.forName(className, true, l);
				} catch (ClassNotFoundException ex) {
					// next loader
				}
			}
		}
		return Class.forName(className, true, CustomClassLoaderUtils.class.getClassLoader());
	}

	/**
	 * @return the classes of the loaders' own class paths implementing the type, by name
	 */
	public static Map<String, Class> loadClassesImplementing(List<CustomClassLoader> loaders, Consumer<ClassGraph> customizer,
			Class<?> type) {
		Map<String, Class> classes = new TreeMap<>();
		for (CustomClassLoader l : loaders) {
			ClassGraph cg = new ClassGraph().overrideClassLoaders(l).ignoreParentClassLoaders().enableClassInfo();
			customizer.accept(cg);
			try (ScanResult sr = cg.scan()) {
				for (Class<?> c : sr.getClassesImplementing(type.getName()).loadClasses()) {
					classes.put(c.getName(), c);
				}
			}
		}
		return classes;
	}

	/**
	 * Runs the action with the loader as context class loader. Whatever the action throws is
	 * passed on as it is, checked or not.
	 */
	public static <T> T executeWithContextClassLoader(ClassLoader loader, Throwing.Specific.Supplier<T, Exception> action) {
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(loader);
		try {
			return action.get();
		} catch (Exception ex) {
			throw CustomClassLoaderUtils.<RuntimeException>rethrow(ex);
		} finally {
			t.setContextClassLoader(old);
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> E rethrow(Exception ex) throws E {
		throw (E) ex;
	}
}
