package org.evdevia.util.aop;

/**
 * Unchecked failure of a data access call, so DAO methods need no throws clause and the
 * transaction interceptor rolls back.
 */
public class DAOException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DAOException(final String message) {
        super(message);
    }

    /**
     * Keeps the cause, such as an SQLException, reachable through getCause.
     */
    public DAOException(final Throwable cause) {
        super(cause);
    }

    public DAOException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
