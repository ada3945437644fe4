/**
 * Stand-in for the service host's API: only what the components of this project call, plus a plain
 * host that starts them.
 */
module org.evdevia.svc.api {
	exports org.evdevia.svc.api;

	uses org.evdevia.svc.api.Component;
}
