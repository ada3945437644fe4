package org.evdevia.svc.api;

import java.util.Map;

/**
 * Stand-in for the service host's API: the configuration values of one PID.
 */
public class Configuration {
	private final Map<String, String> values;

	public Configuration(final Map<String, String> values) {
		this.values = Map.copyOf(values);
	}

	public int getInt(final String key, final int defaultValue) {
		final String value = values.get(key);
		return value == null ? defaultValue : Integer.parseInt(value);
	}
}
