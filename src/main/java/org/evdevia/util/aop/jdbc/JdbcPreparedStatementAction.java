/*
 * Callback run against a JDBC prepared statement, returning a result or throwing.
 */
package org.evdevia.util.aop.jdbc;

import java.sql.PreparedStatement;

public interface JdbcPreparedStatementAction<T> {
	T perform(PreparedStatement statement) throws Exception;
}
