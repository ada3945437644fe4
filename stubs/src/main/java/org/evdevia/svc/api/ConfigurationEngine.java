package org.evdevia.svc.api;

import java.util.function.Consumer;

/**
 * Stand-in for the service host's API: tells a listener the configuration of a PID, now and on each
 * change.
 */
public interface ConfigurationEngine {
	void listen(String pid, Consumer<Configuration> listener);
}
