package org.evdevia.util.aop.autoclose;

/**
 * A simple variant of closables which cannot fail.
 *
 * The traditional <code>java.lang.AutoClosable</code> interface declares the <code>close()</code> method
 * as throwing exceptions.
 *
 */
public interface NoExceptionClosable extends AutoCloseable {
  /**
   * Narrowed to throw no checked exception, so try-with-resources blocks need no catch.
   */
  @Override
  void close();
}
