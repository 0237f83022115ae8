/*
 * Compiles a one-class source into the first of two plug-in folders under a temporary extension
 * folder and builds loaders from that folder with initFromDir. It then checks that loadClass finds
 * the class by name only through the loader of the folder that holds it, while platform classes
 * stay reachable through a plug-in's loader. An extension folder that does not exist yields no
 * loaders.
 */
package daltetec.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plug-in classes by name from the extension folder, one loader per plug-in folder.
 */
class CustomClassLoaderUtilsTest {

	@TempDir
	Path extlib;
	@TempDir
	Path sources;

	@Test
	void pluginClassesAreFoundByNameInTheirOwnFolderOnly() throws Exception {
		// The source is kept outside extlib, so only the compiled class ends up in a plug-in
		// folder.
		Path src = Files.createDirectories(sources.resolve("ext"));
		Files.writeString(src.resolve("Hello.java"), "package ext; public class Hello implements java.util.function.Supplier<String> {"
				+ " public String get() { return \"hello\"; } }");
		// plugin2 stays empty but still gets a loader, which is why two loaders are expected
		// below.
		Path classes = Files.createDirectories(extlib.resolve("plugin1/classes"));
		Files.createDirectories(extlib.resolve("plugin2"));
		// The javac run returns 0 on success; the null streams make it use the standard console
		// streams.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
				src.resolve("Hello.java").toString()));

		// The callback is called for each loader made and here turns off system-first lookup on
		// every one.
		List<CustomClassLoader> loaders = CustomClassLoaderUtils.initFromDir(extlib,
				CustomClassLoaderUtils.DEFAULT_EXTLIB_CLASSPATH, (dir, loader) -> loader.setSystemFirst(false));
		assertEquals(2, loaders.size());

		// With a null folder name every loader is searched; the class must come from plugin1's
		// loader, which carries its folder's name.
		Class<?> c = CustomClassLoaderUtils.loadClass(loaders, null, "ext.Hello");
		assertEquals("plugin1", ((CustomClassLoader) c.getClassLoader()).getName());
		assertEquals("hello", ((Supplier<?>) c.getDeclaredConstructor().newInstance()).get());
		// Naming plugin2 limits the search to that folder's loader, which has no ext.Hello.
		assertThrows(ClassNotFoundException.class, () -> CustomClassLoaderUtils.loadClass(loaders, "plugin2", "ext.Hello"));
		// the program's own classes are still found through a plug-in's loader
		assertTrue(CustomClassLoaderUtils.loadClass(loaders, "plugin2", "java.lang.String") == String.class);
		assertTrue(CustomClassLoaderUtils.initFromDir(extlib.resolve("none"), CustomClassLoaderUtils.DEFAULT_EXTLIB_CLASSPATH,
				(dir, loader) -> { }).isEmpty());
	}
}
