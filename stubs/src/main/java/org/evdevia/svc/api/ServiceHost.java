package org.evdevia.svc.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

/**
 * Stand-in for the service host: serves its configuration engine, component manager and core
 * service to the Components that ServiceLoader finds, which it starts and stops.
 */
public class ServiceHost implements ServiceContext, ConfigurationEngine, ComponentManager, CoreService {
	private final Map<String, Configuration> configurations = new HashMap<>();
	private final Map<String, List<Consumer<Configuration>>> listeners = new HashMap<>();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private final List<Component> components = new ArrayList<>();

	public synchronized void setConfiguration(final String pid, final Map<String, String> values) {
		final Configuration configuration = new Configuration(values);
		configurations.put(pid, configuration);
		for (final Consumer<Configuration> listener : listeners.getOrDefault(pid, List.of())) {
			listener.accept(configuration);
		}
	}

	public void start() {
		for (final Component component : ServiceLoader.load(Component.class)) {
			component.start(this);
			components.add(component);
		}
	}

	public void stop() {
		for (final Component component : components) {
			component.stop(this);
		}
		components.clear();
		executor.shutdownNow();
	}

	@Override
	public <T> Optional<T> getService(final Class<T> type) {
		return type.isInstance(this) ? Optional.of(type.cast(this)) : Optional.empty();
	}

	@Override
	public synchronized void listen(final String pid, final Consumer<Configuration> listener) {
		listeners.computeIfAbsent(pid, key -> new ArrayList<>()).add(listener);
		listener.accept(configurations.getOrDefault(pid, new Configuration(Map.of())));
	}

	@Override
	public void commit() {
	}

	@Override
	public ScheduledExecutorService getScheduledExecutorService() {
		return executor;
	}
}
