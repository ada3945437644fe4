/*
 * Reads the maxDeleteAttempts setting from configuration and pushes it into the shared
 * file-deleter singleton. The first time a positive value arrives, it schedules that singleton as
 * a periodic sweep on the core scheduled executor. The job's handle is kept so stop can cancel it,
 * run one final forced sweep and clear the handle again.
 */
package org.evdevia.util.aop.impl;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServicePriority;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServicePriority(4)
public class AopUtilComponent implements Component {
	private static final Logger log = LoggerFactory.getLogger(AopUtilComponent.class);
	private static final int DEFAULT_MAX_DELETE_ATTEMPTS = 10;
	private static final String CONFIG_PID = "org.evdevia.util.aop";
	/**
	 * Null until the listener first schedules the sweep; the null check keeps the job from being
	 * scheduled twice, and stop resets it.
	 */
	private ScheduledFuture<?> gcFuture;

	public AopUtilComponent() {
		super();
	}

	@Override
	public void start(ServiceContext svcCtxt) {
		final ConfigurationEngine configurationEngine = svcCtxt.getService(ConfigurationEngine.class).get();
		final ComponentManager componentManager = svcCtxt.getService(ComponentManager.class).get();
		// The callback acts only when the value differs from the deleter's current one. The
		// deleter starts at 1 and the default here is 10, so an absent setting still counts as a
		// change and starts the job.
		configurationEngine.listen(CONFIG_PID, (config) -> {
			FileDeleterImpl fd = FileDeleterImpl.INSTANCE;
			int newMaxDeleteAttempts = config.getInt("maxDeleteAttempts", DEFAULT_MAX_DELETE_ATTEMPTS);
			if (newMaxDeleteAttempts != fd.getMaxDeleteAttempts()) {
				log.info("Parameter maxDeleteAttempts changed to [{}].", newMaxDeleteAttempts);
				fd.setMaxDeleteAttempts(newMaxDeleteAttempts);
				if (newMaxDeleteAttempts > 0 && gcFuture == null) {
					log.info("Starting file deleter scheduled job.");
					CoreService cs = svcCtxt.getService(CoreService.class).get();
					// Initial delay and period are read from the deleter once here, so later
					// changes to its sleep time do not reschedule.
					gcFuture = cs.getScheduledExecutorService().scheduleAtFixedRate(fd, fd.getSleepMillis(), fd.getSleepMillis(), TimeUnit.MILLISECONDS);
				}
			}
		});
		componentManager.commit();
	}

	@Override
	public void stop(ServiceContext svcCtxt) {
		if (gcFuture != null) {
			log.info("Stopping file deleter scheduled job...");
			try {
				// Cancelling first stops further periodic runs; the forced final pass over the
				// remaining entries waits for one that is still running.
				gcFuture.cancel(true);
				FileDeleterImpl.INSTANCE.finalGc();
				log.info("File deleter scheduled has successfully been stopped.");
			} catch (Throwable e) {
				log.warn("Wait for file deleter thread failed", e);
			}
			gcFuture = null;
		}
	}
}
