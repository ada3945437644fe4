package org.evdevia.svc.api;

import java.util.Optional;

/**
 * Stand-in for the service host's API: hands the host's services to a component.
 */
public interface ServiceContext {
	<T> Optional<T> getService(Class<T> type);
}
