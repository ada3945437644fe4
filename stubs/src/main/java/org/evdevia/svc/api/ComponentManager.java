package org.evdevia.svc.api;

/**
 * Stand-in for the service host's API: a component commits once it has registered what it needs.
 */
public interface ComponentManager {
	void commit();
}
