/*
 * Extends GenericDAO with one method that returns a List of T.
 */
package org.evdevia.util.aop.generic;

import java.util.List;

public interface GenericGetAllDAO <T>  extends GenericDAO<T> {
  List<T> getAll();
}
