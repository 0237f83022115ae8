/*
 * Holds one typed state record whose value1 column stores encrypted text, and reads and writes
 * bucket data packed in that text as consumption|activationMillis with an optional |1 renewal
 * marker. Decryption happens lazily on the first read and is cached in a transient field until
 * value1 is replaced.
 */
package scanserver.licensing;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;

import scanclient.util.EncryptUtils;

class ClusterBucketState {

	public static final int TYPE_BUCKET_CONSUMPTION = 88756325;

	private long id;
	private int type;
	private String typeId;
	private Timestamp timestamp;
	private String value1;
	private transient String plaintextValue1;
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String getTypeId() {
		return typeId;
	}
	
	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}
	
	public Timestamp getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getValue1() {
		return value1;
	}
	
	public void setValue1(String value1) {
		this.value1 = value1;
		// Clearing the cache forces the next plaintextValue1() call to decrypt the new ciphertext.
		plaintextValue1 = null;
	}
	
	public Optional<String> plaintextValue1() {
		if(value1 == null || value1.isEmpty()) return Optional.empty();
		if(plaintextValue1 == null) {
			// Decrypt
			plaintextValue1 = EncryptUtils.decryptString(value1);
		}
		return Optional.of(plaintextValue1);
	}
	
	public void plaintextValue1(String plaintext) {
		plaintextValue1 = plaintext;
		value1 = EncryptUtils.encryptString(plaintext);
	}
	
	/**
	 * For the plaintext 42|1000|1 this returns 42, getBucketActivationDate gives the instant 1000
	 * ms after the epoch and isRenewed gives true; when no value is stored this returns 0.
	 */
	public long getBucketConsumption() {
		return plaintextValue1()
				.map(s -> {
					if(s.isEmpty()) return null;
					return s.split("\\|");
				})
				.map(arr -> Long.parseLong(arr[0])).orElse(0L);
	}
	
	public Date getBucketActivationDate() {
		return plaintextValue1()
				.map(s -> {
					if(s.isEmpty()) return null;
					String[] arr = s.split("\\|");
					if(arr.length > 1) return arr[1];
					else return null;
				})
				.map(s -> Date.from(Instant.ofEpochMilli(Long.parseLong(s))))
				.orElse(null);
	}
	
	/**
	 * Any third field other than 0 counts as renewed; a missing third field means not renewed.
	 */
	public boolean isRenewed() {
		return plaintextValue1()
				.map(s -> {
					if(s.isEmpty()) return null;
					String[] arr = s.split("\\|");
					if(arr.length > 2) return arr[2];
					else return null;
				})
				.map(s -> !"0".equals(s))
				.orElse(false);
	}
	
	public void setRenewed() {
		bucketValue(getBucketConsumption(), getBucketActivationDate(), true);
	}
	
	public void bucketValue(long consumption, Date activation) {
		bucketValue(consumption, activation, isRenewed());
	}
	
	/**
	 * activation must not be null because its milliseconds are written into the text. When
	 * isRenewed is false no third field is written, which reads back as not renewed.
	 */
	public void bucketValue(long consumption, Date activation, boolean isRenewed) {
		String plaintext = consumption + "|" + activation.getTime();
		if(isRenewed) plaintext += "|1";
		plaintextValue1(plaintext);
	}
	
	public void asBucketConsumption() {
		type = TYPE_BUCKET_CONSUMPTION;
	}
	
}
