/*
 * Exposes the request and response of each call to jakarta.servlet.Servlet's service method
 * through ThreadLocalManager for the length of that call, under keys set by the setters, and
 * removes them afterwards; every other intercepted method simply proceeds.
 */
package org.evdevia.util.aop.servlet;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.evdevia.util.aop.ThreadLocalManager;

public class ThreadLocalServletInterceptor implements MethodInterceptor {

	/**
	 * A null key, the default, leaves the matching argument unbound.
	 */
	private String requestThreadLocalKey;

	private String responseThreadLocalKey;

	@Override
	public Object invoke(final MethodInvocation invocation) throws Throwable {
		final Method m = invocation.getMethod();
		if ("jakarta.servlet.Servlet".equals(m.getDeclaringClass().getName()) && "service".equals(m.getName())) {
			try {
				if (requestThreadLocalKey != null) {
					// Argument 0 is the request and argument 1 the response, following
					// service(request, response).
					ThreadLocalManager.bindResource(requestThreadLocalKey, invocation.getArguments()[0]);
				}
				if (responseThreadLocalKey != null) {
					ThreadLocalManager.bindResource(responseThreadLocalKey, invocation.getArguments()[1]);
				}
				return invocation.proceed();
			} finally {
				// Unbinding in finally also runs when proceed throws, so a pooled thread carries
				// no request or response into its next call.
				if (requestThreadLocalKey != null) {
					ThreadLocalManager.unbindResource(requestThreadLocalKey);
				}
				if (responseThreadLocalKey != null) {
					ThreadLocalManager.unbindResource(responseThreadLocalKey);
				}
			}
		} else {
			return invocation.proceed();
		}
	}

	public String getRequestThreadLocalKey() {
		return requestThreadLocalKey;
	}

	public void setRequestThreadLocalKey(final String requestThreadLocalKey) {
		this.requestThreadLocalKey = requestThreadLocalKey;
	}

	public String getResponseThreadLocalKey() {
		return responseThreadLocalKey;
	}

	public void setResponseThreadLocalKey(final String responseThreadLocalKey) {
		this.responseThreadLocalKey = responseThreadLocalKey;
	}
}
