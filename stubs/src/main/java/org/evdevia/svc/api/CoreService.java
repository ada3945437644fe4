package org.evdevia.svc.api;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Stand-in for the service host's API: the host's shared executor.
 */
public interface CoreService {
	ScheduledExecutorService getScheduledExecutorService();
}
