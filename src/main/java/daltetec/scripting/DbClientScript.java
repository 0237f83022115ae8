/*
 * Runs SQL for scripts on the JDBC connection of a Hibernate session. query returns each row as a
 * map from column label to value. update runs in its own transaction and returns the count of
 * changed rows. Each call opens a session and closes it in finally. Both bind the parameters by
 * position.
 */
package daltetec.scripting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import scanserver.util.hibernate.HibernateUtil;

/**
 * Database access for scripts: queries and updates on the server database, values passed as
 * parameters.
 */
public class DbClientScript {

	/**
	 * @return one map per row, column label to value
	 */
	public static List<Map<String, Object>> query(String sql, Object... params) {
		Session session = HibernateUtil.getSession();
		try {
			// doReturningWork hands the lambda the session's JDBC connection and returns whatever
			// the lambda returns.
			return session.doReturningWork(con -> {
				try (PreparedStatement ps = con.prepareStatement(sql)) {
					bind(ps, params);
					List<Map<String, Object>> rows = new ArrayList<>();
					try (ResultSet rs = ps.executeQuery()) {
						ResultSetMetaData md = rs.getMetaData();
						while (rs.next()) {
							// LinkedHashMap keeps the column order; two columns with the same
							// label share one entry, which holds the later value.
							Map<String, Object> row = new LinkedHashMap<>();
							for (int i = 1; i <= md.getColumnCount(); i++) {
								row.put(md.getColumnLabel(i), rs.getObject(i));
							}
							rows.add(row);
						}
					}
					return rows;
				}
			});
		} finally {
			HibernateUtil.closeSession(session);
		}
	}

	/**
	 * @return the number of rows changed
	 */
	public static int update(String sql, Object... params) {
		Session session = HibernateUtil.getSession();
		try {
			session.beginTransaction();
			int n = session.doReturningWork(con -> {
				try (PreparedStatement ps = con.prepareStatement(sql)) {
					bind(ps, params);
					return ps.executeUpdate();
				}
			});
			session.getTransaction().commit();
			return n;
		} catch (RuntimeException ex) {
			if (session.getTransaction().isActive()) {
				session.getTransaction().rollback();
			}
			throw ex;
		} finally {
			HibernateUtil.closeSession(session);
		}
	}

	private static void bind(PreparedStatement ps, Object[] params) throws java.sql.SQLException {
		// params[0] goes to placeholder 1, since JDBC indexes from 1; a null params array binds
		// nothing.
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
	}
}
