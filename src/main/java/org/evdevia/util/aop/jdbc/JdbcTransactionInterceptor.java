/*
 * Wraps an intercepted method call in a JDBC transaction. It takes a connection from the data
 * source, turns off auto-commit, applies the optional isolation level and catalog, and binds the
 * connection in ThreadLocalManager under threadLocalKey for the duration of the call. A normal
 * return commits, while any Throwable rolls back and is rethrown; in both cases the connection is
 * then unbound and closed. probeDataBase is a separate check that opens one connection, logs what
 * it is connected to and closes it.
 */
package org.evdevia.util.aop.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.evdevia.util.aop.DAOException;
import org.evdevia.util.aop.ThreadLocalManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcTransactionInterceptor implements MethodInterceptor {
	private static final Logger log = LoggerFactory.getLogger(JdbcTransactionInterceptor.class);

	private DataSource dataSource;
	private Integer transactionIsolation;
	private String catalog;
	/**
	 * Name under which the connection is bound to the thread during a call; it defaults to
	 * DEFAULT_THREAD_LOCAL_KEY.
	 */
	private String threadLocalKey;
	/**
	 * When true, a failed probe throws DAOException; when false, the failure is only logged. The
	 * constructor sets it to true.
	 */
	private boolean pedanticProbe;
	/**
	 * Passed unchanged to ThreadLocalManager.unbindResource.
	 */
	private boolean pedanticUnbind = false;
	
	public static final String DEFAULT_THREAD_LOCAL_KEY = "org.evdevia.util.aop.jdbcConnection.0";

	public JdbcTransactionInterceptor() {
		super();
		this.threadLocalKey = DEFAULT_THREAD_LOCAL_KEY;
		pedanticProbe = true;
	}

	/**
	 * Only SQLException is governed by pedanticProbe. The IllegalStateException for a missing data
	 * source propagates either way, and the finally block still closes any connection that was
	 * opened.
	 */
	public void probeDataBase() {
		Connection connection = null;
		try {
			log.info("Probing database of datasource [" + dataSource + "]...");
			if (dataSource == null) {
				throw new IllegalStateException("JdbcTransactionInterceptor: Datasource is not set");
			}
			connection = dataSource.getConnection();
			DatabaseMetaData md = connection.getMetaData();
			log.info("Connected to [" + md.getDatabaseProductName() + "], version [" + md.getDatabaseProductVersion() + "] using driver [" + md.getDriverName() + "], version ["
					+ md.getDriverVersion() + "].");
		} catch (SQLException e) {
			if (pedanticProbe) {
				log.error("Error probing database of datasource [" + dataSource + "]", e);
				throw new DAOException("Error probing database of datasource [" + dataSource + "]", e);
			} else {
				log.warn("Error probing database of datasource [" + dataSource + "], maxbe you should start your database.", e);
			}
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				log.warn("Error closing probe connection of datasource [" + dataSource + "]", e);
			}
		}
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		if (dataSource == null) {
			throw new IllegalStateException("JdbcTransactionInterceptor: Datasource is not set");
		}
		Connection connection;
		// With trace enabled, the time taken to obtain the connection is measured and logged.
		if (log.isTraceEnabled()) {
			long now = System.currentTimeMillis();
			log.trace("Fetching transaction from datasource [{}].", dataSource);
			connection = dataSource.getConnection();
			long duration = System.currentTimeMillis() - now;
			log.trace("Opening transaction for datasource [{}], fetch took [{}] milliseconds.", dataSource, duration);
		} else {
			connection = dataSource.getConnection();
			if (log.isDebugEnabled()) {
				log.debug("Opening transaction for datasource [{}].", dataSource);
			}
		}

		try {
			connection.setAutoCommit(false);
			if (transactionIsolation != null) {
				connection.setTransactionIsolation(transactionIsolation);
			}
			if (catalog != null) {
				connection.setCatalog(catalog);
			}
		} catch (Throwable e) {
			try {
				connection.close();
			} catch (SQLException sqle) {
				if (log.isWarnEnabled()) {
					log.warn("Exception caught closing JDBC transaction upon connection setup error.", sqle);
				}
			}
			throw e;
		}
		// Bound only after setup succeeded, so the finally below only runs for a connection that
		// was bound.
		ThreadLocalManager.bindResource(threadLocalKey, connection);

		try {
			Object ret = invocation.proceed();
			if (log.isDebugEnabled()) {
				log.debug("Committing transaction for datasource [{}].", dataSource);
			}
			connection.commit();
			return ret;
		} catch (Throwable e) {
			try {
				if (log.isDebugEnabled()) {
					log.debug("Rolling back transaction for datasource [{}].", dataSource);
				}
				// A failed rollback is only logged, so the caller still sees the exception from
				// the call itself.
				connection.rollback();
			} catch (SQLException sqle) {
				if (log.isWarnEnabled()) {
					log.warn("Exception caught while rolling back JDBC transaction", sqle);
				}
			}
			throw e;
		} finally {
			// Checks that the connection is still bound before unbinding. A missing binding is
			// logged as a warning but does not stop the unbind and close.
			Connection oldConnection = ThreadLocalManager.getBoundResource(threadLocalKey);
			if (oldConnection == null) {
				log.warn("On unbinding jdbc connection for call to [" + invocation.getMethod().toString() + "] of [" + invocation.getThis().toString()
						+ "]: It disappeared surprisingly.  Please inspect!");
			}
			ThreadLocalManager.unbindResource(threadLocalKey, pedanticUnbind);

			try {
				if (log.isDebugEnabled()) {
					log.debug("Closing connection for datasource [{}].", dataSource);
				}
				// The connection is closed after unbinding, whatever the outcome. A close failure
				// is only logged and does not replace the result or the exception.
				connection.close();
			} catch (SQLException sqle) {
				if (log.isWarnEnabled()) {
					log.warn("Exception caught closing JDBC transaction", sqle);
				}
			}
		}

	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public String getThreadLocalKey() {
		return threadLocalKey;
	}

	public void setThreadLocalKey(String key) {
		this.threadLocalKey = key;
	}

	public Integer getTransactionIsolation() {
		return transactionIsolation;
	}

	public void setTransactionIsolation(Integer transactionIsolation) {
		this.transactionIsolation = transactionIsolation;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public boolean isPedanticProbe() {
		return pedanticProbe;
	}

	public void setPedanticProbe(boolean pedanticProbe) {
		this.pedanticProbe = pedanticProbe;
	}

	public void setPedanticUnbind(boolean pedanticUnbind) {
		this.pedanticUnbind = pedanticUnbind;
	}

}
