package org.evdevia.util.aop.autoclose;

import org.evdevia.util.aop.ThreadLocalManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a thread-binding variant of an autoclosing resource.
 *
 */
public class ThreadBoundAutoClosingResource implements NoExceptionClosable {
  private static final Logger log = LoggerFactory.getLogger(ThreadBoundAutoClosingResource.class);

  private final String key;
  private final Object obj;

  public ThreadBoundAutoClosingResource(String key, Object obj) {
    assert key != null;
    this.key = key;
    this.obj = obj;
    // A null object is never bound, and close() then does nothing.
    if (obj != null) {
      bind();
    }
  }

  /**
   * Bind the object to the current thread under the key, warning if something is already bound there.
   */
  private void bind() {
    if (key != null) {
      Object oldObj = ThreadLocalManager.getBoundResource(key);
      if (oldObj != null) {
        if (oldObj != obj) {
          log.warn("Overwriting an existing, bound on {}, resource {} with {}.", key,
              oldObj, obj);
        }
        else {
          log.warn("Rebinding the same object on {} again. Have you called bind() twice or having autoBind in constructor true?", key);
        }
      }
      // Binds even when another object is already bound, so the earlier resource is replaced and
      // only a warning is logged.
      ThreadLocalManager.bindResource(key, obj);
    }
  }

  /**
   * Unbind the resource, if it is still the one bound under the key.
   */
  @Override
  public void close() {
    if (key != null && obj != null) {
      Object currentBound = ThreadLocalManager.getBoundResource(key);
      // Identity check, so close() unbinds only its own object and a later binding under the same
      // key survives.
      if (currentBound == obj) {
        ThreadLocalManager.unbindResource(key);
      } else {
        log.warn("Found an old resource on {} while unbinding. The new object will stay bound.", key);
      }
    }
  }
}
