package scanserver.licensing;

import java.util.Set;

import scanclient.util.Pair;

import scanserver.licensing.volumelic.Bucket;

public interface ILicensePersistenceHandler {

	/**
	 * Add any buckets which have the status: {@link VolumeBucketStatus#EXPIRED}.
	 *
	 * @param buckets    - the buckets that have expired
	 */
	public void addExpiredBucketStats(Set<Bucket> buckets);

	/**
	 * Update buckets current consumption status
	 *
	 * @param buckets   - the buckets to write consumption stats for
	 */
	public void consolidateBuckets(VolumeBucketsPack buckets);

	/**
	 * Update buckets current consumption status, buckets have also been renewed.
	 *
	 * @param buckets   - the buckets to write consumption stats for
	 */
	public void renewBuckets(VolumeBucketsPack buckets);

	public static class DefaultLicensePersistenceHandler implements ILicensePersistenceHandler {

		@Override
		public void renewBuckets(VolumeBucketsPack buckets) {
			long i = 0L;
			for (Bucket b : buckets.getActiveBuckets()) {
				buckets.getSystemConsumptions().put(b.getVolumeLicenseUuid(), new Pair<Long, Long>(i++, 0L));
			}
		}

		@Override
		public void consolidateBuckets(VolumeBucketsPack buckets) {
			long i = 0L;
			for (Bucket b : buckets.getActiveBuckets()) {
				buckets.getSystemConsumptions().put(b.getVolumeLicenseUuid(), new Pair<Long, Long>(i++, b.getConsumedTokens()));
			}
		}

		@Override
		public void addExpiredBucketStats(Set<Bucket> buckets) {
			// do nothing
		}
	}
}
