/*
 * Tracks token consumption per feature type against the token limits of the buckets in one
 * VolumeBucketsPack. Each instance is registered in a static map under every system license key
 * the pack covers. The constructor registers the instance, lets the persistence handler record
 * consumption, builds per-feature limits and counters, and starts one daemon thread. That thread
 * runs two periodic jobs: every minute it saves, consolidates, refreshes bucket statuses and
 * recomputes totals, and once a day it renews buckets. terminateAll stops each thread and saves
 * any pack with unsaved consumption.
 */
package scanserver.licensing;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import daltetec.licensing.License;
import daltetec.licensing.LicenseAttribute;
import daltetec.licensing.volumelic.FeatureType;
import daltetec.licensing.volumelic.VolumeBucketStatus;

import scanserver.licensing.volumelic.Bucket;

public class TokenService {

	private final static Logger log = LogManager.getLogger(TokenService.class);

	private final short unusedShortA = 1;
	private final TimeUnit consolidationUnit = TimeUnit.MINUTES;

	private final short unusedShortB = 1;
	private final TimeUnit renewalUnit = TimeUnit.DAYS;

	/**
	 * Instances by system license key; one instance can appear under several keys.
	 */
	private static final Map<String, TokenService> services = new HashMap<>();

	/**
	 * Shared by all instances; registerPersistenceHandler must run before construction for a new
	 * handler to see the first consolidation.
	 */
	private static ILicensePersistenceHandler persistenceHandler = new ILicensePersistenceHandler.DefaultLicensePersistenceHandler();

	private final VolumeBucketsPack pack;

	private final ScheduledExecutorService executor;
	/**
	 * Per-feature sum of the maximum tokens of active buckets, rebuilt by updateConsumptions.
	 */
	private final Map<FeatureType, Long> maxTokens;

	/**
	 * The map is unmodifiable and has an entry for every FeatureType; only the counters inside
	 * change.
	 */
	private final Map<FeatureType, AtomicLong> consumed;
	/**
	 * Set by consume and cleared after a successful save; terminateAll saves only while it is set.
	 */
	private boolean dirty = false;

	/** Decoded message and format strings */
	private static final String[] STRINGS = new String[14];

	static {
		int count = decodeStrings(STRINGS, 0, "");
		decodeStrings(STRINGS, count, "");
	}

	/**
	 * Splits the encoded text into chunks; the first chunk is 27 characters long,
	 * every following chunk is preceded by a character holding its length.
	 * Returns the index after the last stored string.
	 */
	private static int decodeStrings(String[] target, int index, String encoded) {
		// Returns the next free index, so a second call appends its strings after those of the
		// first.
		int chunkLength = 27;
		int pos = 0;
		while (true) {
			target[index++] = decode(encoded.substring(pos, pos + chunkLength));
			pos += chunkLength;
			if (pos >= encoded.length()) {
				return index;
			}
			chunkLength = encoded.charAt(pos++);
		}
	}

	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 126;
					break;
				case 1:
					key = 93;
					break;
				case 2:
					key = 45;
					break;
				case 3:
					key = 106;
					break;
				case 4:
					key = 89;
					break;
				case 5:
					key = 75;
					break;
				default:
					key = 74;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	TokenService(VolumeBucketsPack pack) throws LicenseException {

		if (persistenceHandler == null) {
			throw new IllegalStateException(STRINGS[2] + ILicensePersistenceHandler.class.getName());
		}

		// A key that is already registered aborts construction with a LicenseException naming that
		// license's serial. Keys handled earlier in this loop stay mapped to the unfinished
		// instance.
		for (String key : pack.systemLicenseKeys()) {
			if (services.containsKey(key)) {
				String serial = (String) LicensingBackend.b(key).getAttribute(LicenseAttribute.LICENSE_SERIAL);
				throw new LicenseException(String.format(STRINGS[1], serial));
			}

			services.put(key, this);
		}

		// Runs before the counters exist. The default handler records each active bucket's
		// consumed tokens under its volume license UUID, paired with the bucket's position.
		persistenceHandler.consolidateBuckets(pack);
		this.pack = pack;

		Map<FeatureType, AtomicLong> map = new HashMap<>((int) ((double) FeatureType.values().length / .75));

		this.maxTokens = new HashMap<>(map.size());

		// Every FeatureType gets a zero counter, so consumed.get never returns null for a known
		// type.
		for (FeatureType f : FeatureType.values()) {
			map.put(f, new AtomicLong(0L));
		}
		this.consumed = Collections.unmodifiableMap(map);

		// Fills maxTokens and the counters from the pack before any scheduled job or caller reads
		// them.
		updateConsumptions();

		// One thread means the two periodic jobs never overlap, and the daemon flag lets the JVM
		// exit without terminateAll.
		executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
				.setDaemon(true)
				.setNameFormat(STRINGS[8])
				.build());

		setupScheduledTasks();

		BiConsumer<VolumeBucketStatus, Bucket> lsr = (status, b) -> {
			VolumeBucketStatus bucketStatus = b.getStatus();

			// Reports a bucket to the handler only when it is now EXPIRED and the status passed to
			// the listener differs, so notifications carrying EXPIRED again are ignored.
			if (bucketStatus == VolumeBucketStatus.EXPIRED && status != bucketStatus) {
				persistenceHandler.addExpiredBucketStats(Collections.singleton(b));
			}
		};

		pack.getAllBuckets().forEach(b -> {
			b.addStatusChangeLsr(lsr);
		});
	}

	void setupScheduledTasks() {
		// First runs one minute after construction, then every minute.
		executor.scheduleAtFixedRate(() -> {
			log.trace(STRINGS[6]);

			// Save buckets pack after token updates
			synchronized (this) {
				try {
					pack.savePack();
					dirty = false;
				} catch (IOException e) {
					log.error(STRINGS[5] + pack.getBucketsPack(), e);
				}
			}

			persistenceHandler.consolidateBuckets(pack);

			// Expire bucket if needed, update status
			pack.getAllBuckets().forEach(Bucket::updateStatus);

			// Runs after the status refresh, so the limits count only buckets still active.
			updateConsumptions();
		}, 1, 1, consolidationUnit);

		// With an initial delay of zero, renewal runs right after scheduling and then daily. The
		// handler runs before renewal, so the default one records zero consumption for the buckets
		// active at that moment.
		executor.scheduleAtFixedRate(() -> {
			log.info(STRINGS[0]);

			persistenceHandler.renewBuckets(pack);
			pack.checkAndRenewBuckets();
			updateConsumptions();
		}, 00, 01, renewalUnit);
	}

	public static TokenService get(License lic) {
		String key = (String) lic.getAttribute(LicenseAttribute.LICENSE_KEY);

		// An unregistered license key throws an unchecked exception carrying the license serial.
		if (!services.containsKey(key)) {
			throw new RuntimeException(String.format(STRINGS[9], lic.getAttribute(LicenseAttribute.LICENSE_SERIAL)));
		}

		return services.get(key);
	}

	public Bucket getBucketView(String uuid) {
		// Returns a clone, so changes to the result do not reach the pack.
		return (Bucket) pack.getBucket(uuid).clone();
	}

	public void consumeUsedTokens(long numTokens, FeatureType f) {
		// The counter and pack update share the instance lock with the save job; logging stays
		// outside the lock.
		synchronized (this) {
			consume(numTokens, f);
		}
		log.debug(String.format(STRINGS[4], numTokens, f.name()));

	}

	public long consumedTokens(String s) {
		return pack.getBucket(s).getConsumedTokens();
	}

	public long consumedTokens(FeatureType f) {
		return consumed.get(f).get();
	}

	public long remainingTokens(FeatureType f) {
		// Can be negative once consumption passes the limit: a limit of 100 with 120 consumed
		// gives -20.
		return maxTokens.get(f) - consumedTokens(f);
	}

	public void assertTokenAvailability(FeatureType f, long t) throws LicenseException {
		// Throws when fewer than t tokens remain: with 50 remaining, requesting 50 passes and
		// requesting 51 fails.
		if (remainingTokens(f) < t) {
			throw new LicenseException(String.format(STRINGS[11], t, f.name()));
		}
	}

	private void consume(long t, FeatureType f) {
		// The sign is dropped, so -5 and 5 both add 5.
		long amt = Math.abs(t);

		consumed.get(f).addAndGet(amt);
		pack.consumeTokens(amt, f);
		dirty = true;
	}

	/**
	 * Resets every limit to zero, then sums maximum tokens per feature with addExact, which throws
	 * ArithmeticException on long overflow. The counters are then overwritten with the pack's
	 * system totals.
	 */
	void updateConsumptions() {
		log.trace(STRINGS[13]);

		for (FeatureType f : FeatureType.values()) {
			maxTokens.put(f, 0L);
		}

		pack.getActiveBuckets().forEach(b -> {
			maxTokens.merge(b.getFeatureType(), b.getMaximumTokens(), Math::addExact);
		});

		pack.systemTotalConsumptions(true).forEach((typ, value) -> {
			consumed.get(typ).set(value);
		});
	}

	public static void registerPersistenceHandler(ILicensePersistenceHandler handler) {
		persistenceHandler = handler;
	}

	public static boolean servicesAreLoaded() {
		return !services.isEmpty();
	}

	/**
	 * Stops each instance's thread, waiting up to 30 seconds for a running job, and saves the pack
	 * only if unsaved consumption remains. Save failures are only logged, and instances stay in
	 * the registry.
	 */
	public static void terminateAll() {

		log.info(String.format(STRINGS[3], TokenService.class.getName()));

		final short delay = 30;

		// A set holds an instance registered under several keys only once, so it is shut down
		// once.
		Set<TokenService> copy = new HashSet<>(services.values());
		for (TokenService s : copy) {
			synchronized (s) {
				s.executor.shutdown();
				log.info(String.format(STRINGS[10], delay));
				try {
					s.executor.awaitTermination(delay, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					log.warn(STRINGS[12], e);
				}

				try {
					if (s.dirty) {
						s.pack.savePack();
					}
				} catch (IOException e) {
					log.warn(String.format(STRINGS[7], s.pack.getBucketsPack().getName()));
				}
			}
		}
	}
}
