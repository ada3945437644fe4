/*
 * Callback run against a plain JDBC statement, returning a result or throwing.
 */
package org.evdevia.util.aop.jdbc;

import java.sql.Statement;

public interface JdbcStatementAction<T> {
	T perform(Statement statement) throws Exception;
}
