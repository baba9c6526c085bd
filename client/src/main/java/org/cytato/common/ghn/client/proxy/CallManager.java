/*
 * Keeps one context map per outgoing call, keyed by the client's local port, together with the
 * interceptors applied to calls. The socket factory binds a call on connect, and each interceptor
 * may fill the new context. CallBinder reads the context for every request and unbinds it when the
 * client disconnects.
 */
package org.cytato.common.ghn.client.proxy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cytato.common.ghn.client.proxy.interceptors.ScopeInjector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages outgoing calls.
 * 
 */
public class CallManager {

	private static Logger log = LoggerFactory.getLogger(CallManager.class);

	/**
	 * Static, so every CallManager instance shares the same contexts. The synchronized wrapper
	 * makes each single map operation atomic.
	 */
	private static Map<Integer, Map<String, Object>> contexts = Collections.synchronizedMap(new HashMap<Integer, Map<String, Object>>());

	private List<? extends CallInterceptor> interceptors = Arrays.asList(new ScopeInjector());

	public List<? extends CallInterceptor> interceptors() {

		return interceptors;

	}

	void bindCall(int id) throws IllegalStateException {

		if (contexts.containsKey(id))
			throw new IllegalStateException("call " + id + " already bound with " + contexts.get(id));

		log.trace("binding call {}", id);
		Map<String, Object> ctx = new HashMap<String, Object>();

		for (CallInterceptor interceptor : interceptors) {

			try {

				interceptor.onCallBinding(ctx);

			} catch (Throwable t) {

				log.error("interceptor {} cannot bind call {}", interceptor.getClass().getSimpleName(), id);

			}
		}

		contexts.put(id, ctx);

	}

	Map<String, Object> context(int id) {

		// An unknown id gets a fresh empty context instead of an error, and no interceptor's
		// onCallBinding runs for it.
		if (!contexts.containsKey(id))
			contexts.put(id, new HashMap<String, Object>());

		return contexts.get(id);

	}

	void unbindCall(int callId) {

		Map<String, Object> removed = contexts.remove(callId);

		if (removed != null)
			log.info("released resources for call {}", callId);
		else
			log.warn("could not release resources for unkown call {}", callId);

	}
}
