package scanserver.licensing;

import org.hibernate.Session;
import org.hibernate.type.StringType;

/**
 * A counter of processed pages, kept in the database for the page-volume licence. A new database
 * gets the system counter, starting at zero.
 */
public class PageCounter {

	public static final String SYSTEM = "system";

	private long id;
	/** Counter name; one row per name */
	private String name;
	/** Pages counted so far */
	private long pageCount;
	/** Creation time stamp */
	private long createdAt;

	/**
	 * Creates the system counter and saves it in the given session. Throws a RuntimeException if
	 * the database has one already.
	 */
	public static PageCounter createAndSaveInDB(Session hbs) {
		Object existing = hbs.createQuery("from PageCounter where name = :name")
				.setParameter("name", SYSTEM, StringType.INSTANCE).uniqueResult();
		if (existing != null) {
			throw new RuntimeException("A page counter already exists: " + SYSTEM);
		}
		PageCounter counter = new PageCounter();
		counter.name = SYSTEM;
		counter.createdAt = System.currentTimeMillis();
		hbs.save(counter);
		return counter;
	}
}
