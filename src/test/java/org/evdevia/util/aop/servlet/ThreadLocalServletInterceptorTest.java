/*
 * Tests ThreadLocalServletInterceptor. For service it binds the request and response under the
 * configured keys while the call runs, and unbinds them afterwards, also when service throws. For
 * init it binds nothing. RecordingServlet copies what is bound into fields of the test instance.
 */
package org.evdevia.util.aop.servlet;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;

import org.evdevia.util.aop.ProxyFactory;
import org.evdevia.util.aop.ThreadLocalManager;
import org.junit.jupiter.api.Test;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

class ThreadLocalServletInterceptorTest {
	private Object seenRequest;
	private Object seenResponse;

	/**
	 * Inner rather than static, so it can write the test's fields.
	 */
	class RecordingServlet implements Servlet {
		@Override
		public void init(ServletConfig config) {
			seenRequest = ThreadLocalManager.getBoundResource("request");
		}

		@Override
		public void service(ServletRequest req, ServletResponse res) throws ServletException {
			seenRequest = ThreadLocalManager.getBoundResource("request");
			seenResponse = ThreadLocalManager.getBoundResource("response");
			if (req == null) {
				throw new ServletException("no request");
			}
		}

		@Override
		public ServletConfig getServletConfig() {
			return null;
		}

		@Override
		public String getServletInfo() {
			return null;
		}

		@Override
		public void destroy() {
		}
	}

	private final Servlet servlet;

	/**
	 * JUnit creates a new instance for each test method by default, so each test gets a fresh
	 * proxy.
	 */
	ThreadLocalServletInterceptorTest() {
		ThreadLocalServletInterceptor interceptor = new ThreadLocalServletInterceptor();
		interceptor.setRequestThreadLocalKey("request");
		interceptor.setResponseThreadLocalKey("response");
		servlet = new ProxyFactory(interceptor).getTypedProxy(new RecordingServlet(), Servlet.class);
	}

	/**
	 * Returns a dynamic proxy of type whose handler answers every call with null; the tests only
	 * compare these objects by identity.
	 */
	private static <T> T stub(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> null));
	}

	@Test
	void serviceSeesRequestAndResponseBoundUntilItReturns() throws Exception {
		ServletRequest req = stub(ServletRequest.class);
		ServletResponse res = stub(ServletResponse.class);
		servlet.service(req, res);
		assertSame(req, seenRequest);
		assertSame(res, seenResponse);
		assertNull(ThreadLocalManager.getBoundResource("request"));
		assertNull(ThreadLocalManager.getBoundResource("response"));
	}

	@Test
	void throwingServiceUnbindsAndInitBindsNothing() throws Exception {
		ServletResponse res = stub(ServletResponse.class);
		// With a null request the response is still bound during the call; the ServletException
		// comes through unchanged, and the response is unbound afterwards.
		assertThrows(ServletException.class, () -> servlet.service(null, res));
		assertSame(res, seenResponse);
		assertNull(ThreadLocalManager.getBoundResource("response"));

		// A non-null marker shows that init really overwrote the field with null, so nothing was
		// bound under the request key.
		seenRequest = "unset";
		servlet.init(null);
		assertNull(seenRequest);
	}
}
