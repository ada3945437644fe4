/*
 * Extends GenericDAO with a second class B and an id-keyed list lookup.
 */
package org.evdevia.util.aop.generic;

import java.io.Serializable;
import java.util.List;

public interface GenericJoinDAO <T,B> extends GenericDAO<T> {
  Class<B> getPersistentBaseClass();
  
  List<T> getAllJoined(Serializable id);
}
