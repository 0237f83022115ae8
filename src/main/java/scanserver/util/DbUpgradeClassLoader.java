package scanserver.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.util.StringUtils;

import daltetec.util.SafeMethods;

/**
 * A classloader responsible to load DbUpgrade classes.
 * This classloader maintains an internal map of the contents of the JAR files found in the target version directory
 * (which must contain common.jar, persistence.jar and, up to version 4.31, released.jar).
 * When a class is requested, its name is looked up in the internal map and, if present, its class bytes are
 * loaded from the respective JAR file in the target version directory. When a class is NOT present in the
 * internal map and is a scanserver class, its bytes are read from the parent classloader and defined by this
 * classloader; any other class is delegated to the parent classloader.
 */
public class DbUpgradeClassLoader extends ClassLoader {
    private Logger logger = null;
    private final String targetVersion;
    private final Map<String, JarFile> jarMap;
    private final ClassLoader parentLoader;
    private final Map<String, Class> alreadyLoaded = new HashMap<>();

    /**
     * Throws IllegalArgumentException if dbVersionDir is missing or is not a directory, and
     * RuntimeException if a required JAR is missing. Delegation goes only to parentLoader, never
     * to the ClassLoader parent set by super().
     */
    public DbUpgradeClassLoader(String dbVersion, File dbVersionDir, ClassLoader parentLoader) throws IOException {
        super();
        targetVersion = dbVersion;
        this.parentLoader = parentLoader;
        logger = LogManager.getLogger(DbUpgradeClassLoader.class);
        if (!dbVersionDir.exists()) {
            throw new IllegalArgumentException("Non-existent target version directory: " + dbVersionDir.getAbsolutePath());
        }
        if (!dbVersionDir.isDirectory()) {
            throw new IllegalArgumentException("Not a directory: " + dbVersionDir.getAbsolutePath());
        }
        this.jarMap = new HashMap<>(1000);
        boolean upTo4_31 = StringUtils.compareVersions(dbVersion, "4.31") <= 0;
        //check that the JARs required by the DbUpgrader of the target version are present
        //first common.jar...
        File commonJarFile = new File(dbVersionDir, "common.jar");
        if (!commonJarFile.exists()) {
            throw new RuntimeException("Cannot find common.jar in " + dbVersionDir.getAbsolutePath());
        }
        //then persistence.jar...
        File persJarFile = new File(dbVersionDir, "persistence.jar");
        if (!persJarFile.exists()) {
            throw new RuntimeException("Cannot find persistence.jar in " + dbVersionDir.getAbsolutePath());
        }
        //and finally released.jar
        File relJarFile = new File(dbVersionDir, "released.jar");
        // released.jar is required only when dbVersion compares <= "4.31". For later versions it
        // may be absent, and if present it is still indexed by the loop below.
        if (!relJarFile.exists() && upTo4_31) {
            throw new RuntimeException("Cannot find released.jar in " + dbVersionDir.getAbsolutePath());
        }

        // Every .jar in the directory is indexed, not only the three checked above.
        File[] jarFiles = dbVersionDir.listFiles((dir, name) -> name.endsWith(".jar"));
        for(File jarFile : jarFiles) {
            // Each JarFile stays open for the life of the loader because class and resource bytes
            // are read from it lazily.
            addJarFile(new JarFile(jarFile));
        }

        // The count covers all non-directory entries, resources as well as classes.
        logger.debug("{}: Indexed {} classes, parent classloader is {}", myName(), jarMap.size(), parentLoader);
    }

    private String myName() {
        return "DbUpgradeClassLoader(" + targetVersion + ")";
    }

    /**
     * Entries of the added JAR replace same-path entries already indexed. Classes already defined
     * by this loader are not redefined.
     */
    public void addFile(File file) throws IOException {
        if (!file.exists()) {
            throw new RuntimeException(String.format("Cannot find %s", file.getName()));
        }
        JarFile jar = new JarFile(file);
        addJarFile(jar);
    }

    private void addJarFile(JarFile jar) throws IOException {
        logger.debug("{}: processing file {}", myName(), jar.getName());
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            if (!entry.isDirectory() && !name.startsWith("META-INF")) {
                // A later JAR overwrites an earlier one with the same entry path, so the winner
                // follows the listFiles order. Directories and META-INF entries are never served
                // from here.
                jarMap.put(name, jar);
            }
        }
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Maps a binary name to its jarMap key, e.g. "scanserver.util.Foo" ->
        // "scanserver/util/Foo.class" and "a.B$C" -> "a/B$C.class".
        String path = name.replace('.', '/') + ".class";
        Class c;
        // Target-version entries are checked before any delegation, the reverse of parent-first
        // loading, so the upgrade runs against the target version's classes even where the parent
        // has the same names.
        if (jarMap.containsKey(path)) {
            //class is part of the dbUpgrade classloader: load it from the target version jars (instead of from parentLoader)
            c = alreadyLoaded.get(name);
            if (c == null) {
                JarFile jar = jarMap.get(path);
                JarEntry entry = jar.getJarEntry(path);
                // The entry size fixes the buffer length. The loop repeats because read may return
                // fewer bytes than asked.
                int bytesToRead = (int) entry.getSize();
                byte[] bytes = new byte[bytesToRead];
                try {
                    InputStream in = jar.getInputStream(entry);
                    try {
                        while (bytesToRead > 0) {
                            bytesToRead -= in.read(bytes, bytes.length - bytesToRead, bytesToRead);
                        }
                    } finally {
                        SafeMethods.close(in);
                    }
                } catch (IOException ex) {
                    throw new ClassNotFoundException("Error while loading class " + name, ex);
                }
                logger.trace("{}: Loaded {} from {}", myName(), name, jar.getName());
                c = defineClass(name, bytes, 0, bytes.length);
                alreadyLoaded.put(name, c);
            }
        } else if (name.startsWith("scanserver")) {
            //fallback for scanserver classes
            c = alreadyLoaded.get(name);
            if (c == null) {
                // Only the bytes are taken from the parent, so the resulting Class belongs to this
                // loader, not to the parent.
                InputStream in = parentLoader.getResourceAsStream(path);
                if (in == null) {
                    throw new ClassNotFoundException("Could not locate " + name);
                }
                ByteArrayOutputStream buf = new ByteArrayOutputStream(2048);
                try {
                    byte[] bytes = new byte[1024];
                    int count;
                    while ((count = in.read(bytes)) != -1) {
                        buf.write(bytes, 0, count);
                    }
                } catch (IOException ex) {
                    // Here a read failure surfaces as RuntimeException, whereas the target-JAR
                    // branch throws ClassNotFoundException.
                    throw new RuntimeException("Error while loading " + name, ex);
                } finally {
                    SafeMethods.close(in);
                }
                logger.debug("{}: Loaded {}", myName(), name);
                byte[] bytes = buf.toByteArray();
                c = defineClass(name, bytes, 0, bytes.length);
                alreadyLoaded.put(name, c);
            }
        } else {
            //fallback for other supporting libraries that may be used by the class being loaded
            logger.trace("{}: Delegating loading of {} to parent class loader {}", myName(), name, parentLoader);
            // Other library classes are shared with the parent and are not cached in
            // alreadyLoaded.
            c = parentLoader.loadClass(name);
        }
        if (resolve) {
            resolveClass(c);
        }
        return c;
    }

    @Override
    public URL getResource(String name) {
        // Resources use the same index, so target-version JARs shadow the parent for resources
        // too.
        JarFile jar = jarMap.get(name);
        if (jar != null) {
            JarEntry entry = jar.getJarEntry(name);
            if (entry != null) {
                logger.trace("{}: Found resource {} in {}", myName(), name, jar.getName());
                try {
                    // E.g. JAR "/d/common.jar" and entry "a/b.xml" give
                    // "jar:file:/d/common.jar!/a/b.xml".
                    return new URL("jar:file:" + jar.getName() + "!/" + entry.getName());
                } catch (MalformedURLException ex) {
                    throw new RuntimeException("Error while constructing JAR URL", ex);
                }
            }
        }
        logger.trace("{}: Could not locate resource {}, delegating to parent class loader {}", myName(), name, parentLoader);
        return parentLoader.getResource(name);
    }
}
