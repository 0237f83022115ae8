package daltetec.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Class loader of one plug-in folder. It can search its own classes before its parent's
 * (child first), and then optionally not fall back to the parent at all.
 */
public class CustomClassLoader extends URLClassLoader {

	static {
		registerAsParallelCapable();
	}

	private volatile boolean systemFirst = true;
	private volatile boolean searchParentIfChildFirst = true;

	public CustomClassLoader(String name, URL[] urls, ClassLoader parent) {
		super(name, urls, parent);
	}

	/**
	 * @param systemFirst true: parent first (the default); false: this loader's classes first
	 */
	public void setSystemFirst(boolean systemFirst) {
		this.systemFirst = systemFirst;
	}

	/**
	 * @param search when child first, whether classes not found here are looked up in the parent
	 */
	public void setSearchParentIfChildFirst(boolean search) {
		this.searchParentIfChildFirst = search;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (systemFirst || name.startsWith("java.")) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				try {
					c = findClass(name);
				} catch (ClassNotFoundException ex) {
					if (!searchParentIfChildFirst) {
						throw ex;
					}
					c = getParent().loadClass(name);
				}
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}

	@Override
	public URL getResource(String name) {
		if (systemFirst) {
			return super.getResource(name);
		}
		URL url = findResource(name);
		return url != null || !searchParentIfChildFirst ? url : getParent().getResource(name);
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		if (systemFirst) {
			return super.getResources(name);
		}
		List<URL> urls = new ArrayList<>(Collections.list(findResources(name)));
		if (searchParentIfChildFirst) {
			urls.addAll(Collections.list(getParent().getResources(name)));
		}
		return Collections.enumeration(urls);
	}
}
