/*
 * Tests JdbcTransactionInterceptor around a JdbcDAOSupport DAO on an in-memory H2 database. An
 * intercepted call that returns commits, and one that throws rolls back. SQL failures surface as
 * DAOException with the SQLException as cause, and no connection stays bound after a call.
 * probeDataBase throws for an unreachable database only in pedantic mode.
 */
package org.evdevia.util.aop.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.util.aop.DAOException;
import org.evdevia.util.aop.ProxyFactory;
import org.evdevia.util.aop.ThreadLocalManager;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdbcTransactionInterceptorTest {
	public interface ItemDAO {
		void add(String name);

		void addThenFail(String name);

		List<String> names();

		void queryMissingTable();
	}

	/**
	 * All SQL goes through performWithPreparedStatement or performWithStatement, which take the
	 * statement work as a lambda.
	 */
	static class JdbcItemDAO extends JdbcDAOSupport implements ItemDAO {
		@Override
		public void add(String name) {
			performWithPreparedStatement("INSERT INTO item(name) VALUES (?)", statement -> {
				statement.setString(1, name);
				return statement.executeUpdate();
			});
		}

		@Override
		public void addThenFail(String name) {
			// Inserts within the same intercepted call before throwing, so the rollback test can
			// see the insert undone.
			add(name);
			throw new IllegalStateException("failed after insert");
		}

		@Override
		public List<String> names() {
			return performWithPreparedStatement("SELECT name FROM item ORDER BY name", statement -> {
				List<String> ret = new ArrayList<>();
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						ret.add(rs.getString(1));
					}
				}
				return ret;
			});
		}

		@Override
		public void queryMissingTable() {
			performWithStatement(statement -> statement.execute("SELECT * FROM missing"));
		}
	}

	private final JdbcItemDAO target = new JdbcItemDAO();
	private final JdbcTransactionInterceptor interceptor = new JdbcTransactionInterceptor();
	private ItemDAO dao;

	@BeforeEach
	void setUp() throws SQLException {
		JdbcDataSource dataSource = new JdbcDataSource();
		// nanoTime gives each test its own fresh database; DB_CLOSE_DELAY=-1 keeps it after the
		// setup connection closes.
		dataSource.setURL("jdbc:h2:mem:items" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
		try (Connection c = dataSource.getConnection()) {
			c.createStatement().execute("CREATE TABLE item(name VARCHAR(20))");
		}
		interceptor.setDataSource(dataSource);
		// Calls on dao go through the interceptor; calls on target bypass it.
		dao = new ProxyFactory(interceptor).getTypedProxy(target, ItemDAO.class);
	}

	@Test
	void returningCallCommitsAndThrowingCallRollsBack() {
		dao.add("a");
		assertEquals(List.of("a"), dao.names());
		// The insert of b happened and the exception came through unchanged, yet the table still
		// holds only a.
		assertThrows(IllegalStateException.class, () -> dao.addThenFail("b"));
		assertEquals(List.of("a"), dao.names());
	}

	@Test
	void daoErrorsAndConnectionBinding() {
		// Called on the target directly, outside any intercepted call, the DAO fails with
		// DAOException.
		assertThrows(DAOException.class, () -> target.add("outside"));
		DAOException e = assertThrows(DAOException.class, dao::queryMissingTable);
		assertInstanceOf(SQLException.class, e.getCause());
		// The default key is unbound again after the failing call, so the next call on this thread
		// starts without a connection.
		assertNull(ThreadLocalManager.getBoundResource(JdbcTransactionInterceptor.DEFAULT_THREAD_LOCAL_KEY));
	}

	@Test
	void probeOfUnreachableDatabaseThrowsOnlyWhenPedantic(@TempDir Path dir) {
		JdbcDataSource missing = new JdbcDataSource();
		// IFEXISTS=TRUE stops H2 from creating the database, so connecting fails.
		missing.setURL("jdbc:h2:" + dir.resolve("none") + ";IFEXISTS=TRUE");
		interceptor.setDataSource(missing);
		assertThrows(DAOException.class, interceptor::probeDataBase);
		interceptor.setPedanticProbe(false);
		interceptor.probeDataBase();
	}
}
