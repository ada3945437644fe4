/*
 * Declares typed operations over one persistent class T, with Serializable identifiers.
 */
package org.evdevia.util.aop.generic;

import java.io.Serializable;

public interface GenericDAO<T> {
  Class<T> getPersistentClass();
  
  T get(Serializable id);
  
  T insert(T t);
  
  T update(T t);
  
  T merge(T t);
  
  T refresh(T t);
  
  void delete(Serializable id);
}
