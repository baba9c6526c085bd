/*
 * Carries the calling thread's scope onto outgoing HTTP requests in two steps. When a call is
 * bound, the scope read from ScopeProvider is stored in that call's context map. When the request
 * for that call is sent, the stored value becomes the scope header. Responses are left as they
 * are.
 */
package org.cytato.common.ghn.client.proxy.interceptors;

import java.util.Map;

import org.cytato.common.ghn.client.proxy.CallInterceptor;
import org.cytato.common.ghn.client.proxy.Constants;
import org.cytato.common.scope.api.ScopeProvider;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * Passes the scope of the calling thread on with its HTTP requests.
 * 
 */
public class ScopeInjector implements CallInterceptor {

	private static final String scope_key = "scope";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCallBinding(Map<String, Object> context) {

		String scope = ScopeProvider.instance.get();

		// A thread with no scope leaves the context without the key, so onRequest adds no header
		// for that call.
		if (scope != null)
			context.put(scope_key, scope);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRequest(int id, Map<String, Object> callContext, HttpRequest request) throws Exception {

		if (callContext != null && callContext.get(scope_key) != null)
			request.setHeader(Constants.scope_header, callContext.get(scope_key));

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResponse(int id, Map<String, Object> callContext, HttpResponse response) throws Exception {
	}

}
