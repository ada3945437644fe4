package org.evdevia.svc.api;

/**
 * Stand-in for the service host's API: a part that the host starts and stops.
 */
public interface Component {
	void start(ServiceContext svcCtxt);

	void stop(ServiceContext svcCtxt);
}
