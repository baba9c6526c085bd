package org.cytato.common.ghn.client.proxy;

import java.util.Map;

import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * Interceptor of HTTP requests and responses.
 * 
 */
public interface CallInterceptor {

	/**
	 * Intercepts the HTTP request while forwarded to the remote end.
	 * 
	 * @param id an integer uniquely identifying the call
	 * @param callContext the context bound to the call.
	 * @param request the request.
	 * @throws Exception
	 */
	public void onRequest(int id, Map<String, Object> callContext, HttpRequest request) throws Exception;

	/**
	 * Intercepts the HTTP response while forwarded to the client.
	 * 
	 * @param id an integer uniquely identifying the call
	 * @param callContext the context bound to the call.
	 * @param response the response.
	 * @throws Exception
	 */
	public void onResponse(int id, Map<String, Object> callContext, HttpResponse response) throws Exception;

	/**
	 * Called during binding.
	 * 
	 * @param context the context bound to the call.
	 */
	public void onCallBinding(Map<String, Object> context);
	
}
