package scanserver.util.hibernate;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Interceptor;

/**
 * Hibernate interceptors for the kinds of sessions the server opens.
 */
public class Interceptors {

	public enum Kind {
		/** a session that loads a batch tree for reading */
		LoadBatch
	}

	public static Interceptor get(Kind kind) {
		switch (kind) {
			case LoadBatch:
			default:
				return EmptyInterceptor.INSTANCE;
		}
	}
}
