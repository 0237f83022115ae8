package scanserver.released;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import daltetec.model.release.DestinationHelper;
import daltetec.model.release.ItemReleaseRun;
import daltetec.model.release.NodeReleaseRun;
import daltetec.model.release.ReleaseConfiguration;
import daltetec.model.release.ReleaseDestination;
import daltetec.model.release.ReleaseParam;
import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Page;
import scanclient.util.EncryptUtils;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;

/**
 * Test support: runs one destination over a batch the way the release daemon does. The destination
 * row comes from the plug-in's DestinationHelper (as the installer stores it) with the given
 * values, its class is loaded by name and goes through configure, start, release and stop
 * (ReleaseHandler), and the item is a ReleaseContextImpl over an in-memory batch whose item run
 * holds the shared objects of earlier destinations (as ReleaseDaemon builds it from the DB).
 */
final class DestinationRun {

	private DestinationRun() {
	}

	/** A batch (id 1) of two documents (ids 11, 12), each with one page (ids 111, 121). */
	static Batch batchOfTwoDocuments() throws Exception {
		Batch batch = withId(new Batch(), 1);
		for (long d = 11; d <= 12; d++) {
			Document doc = withId(new Document(), d);
			Page page = withId(new Page(), d * 10 + 1);
			page.setFileName("page" + d + ".tif");
			doc.add(page);
			batch.add(doc);
		}
		return batch;
	}

	/** Releases the batch to the helper's destination; returns the shared objects afterwards. */
	static Map<String, Serializable> release(DestinationHelper helper, Map<String, String> values, Batch batch,
			Map<String, Serializable> shared) throws Exception {
		ReleaseDestination dest = helper.getDefinition();
		for (ReleaseParam p : dest.getParameters())
			if (values.containsKey(p.getName()))
				p.setValue(p.isPassword() ? EncryptUtils.encryptString(values.get(p.getName())) : values.get(p.getName()));
		List<ReleaseConfiguration> configs = new ArrayList<>();
		configs.add(new ReleaseConfiguration("test", dest));

		Constructor<ItemReleaseRun> c = ItemReleaseRun.class.getDeclaredConstructor();
		c.setAccessible(true);
		ItemReleaseRun itemRun = c.newInstance();
		set(itemRun, "relConfigs", configs);
		set(itemRun, "finConfigs", new ArrayList<ReleaseConfiguration>());
		shared.forEach((k, v) -> itemRun.getState().put(k.toLowerCase(), v));
		NodeRunEntry entry = new NodeRunEntry();
		entry.nodeRun = new NodeReleaseRun(batch, 1, 1L);
		ReleaseContextImpl ctx = new ReleaseContextImpl(batch, entry, itemRun);
		ctx.nextReleaseConfiguration();

		scanserver.released.rdpi.ReleaseDestination impl = (scanserver.released.rdpi.ReleaseDestination) Class
				.forName(dest.getReleaseHandlerClass()).getConstructor().newInstance();
		Map<String, String> params = new HashMap<>();
		for (ReleaseParam p : dest.getParameters())
			params.put(p.getName(), p.getClearTextValue());
		impl.configure(new ReleaseDestinationConfiguration() {
			@Override
			public String getParameter(String name) {
				return params.get(name);
			}

			@Override
			public Map<String, String> getParameters() {
				return new HashMap<>(params);
			}
		}, new ReleaseLogger(helper.getName()));
		if (impl.getMaxConcurrentThreads() < 1)
			throw new IllegalStateException("no release thread");
		impl.start();
		try {
			impl.release(ctx);
		} finally {
			impl.stop();
		}
		return itemRun.getState();
	}

	private static <T> T withId(T entity, long id) throws Exception {
		set(entity, "id", id);
		return entity;
	}

	private static void set(Object target, String name, Object value) throws Exception {
		for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				f.set(target, value);
				return;
			} catch (NoSuchFieldException ex) {
				// declared further up
			}
		}
		throw new NoSuchFieldException(name);
	}
}
