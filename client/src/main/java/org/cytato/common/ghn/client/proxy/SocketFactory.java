package org.cytato.common.ghn.client.proxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Factory of java.net.Sockets implementations.
 * 
 */
class SocketFactory implements SocketImplFactory {

	private final Proxy proxy;

	/**
	 * Constructs the instance with given proxy
	 * 
	 * @param proxy the proxy
	 */
	public SocketFactory(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SocketImpl createSocketImpl() {

		try {

			// Each socket gets a new instance of the JDK's non-public default socket
			// implementation, created reflectively around the platform one, as Socket does.
			final Class<?> clazz = Class.forName("java.net.SocksSocketImpl");
			Constructor<?> constructor = clazz.getDeclaredConstructor(SocketImpl.class);
			constructor.setAccessible(true);
			Method platform = SocketImpl.class.getDeclaredMethod("createPlatformSocketImpl", boolean.class);
			platform.setAccessible(true);

			final SocketImpl socket = (SocketImpl) constructor.newInstance(platform.invoke(null, false));

			class SocketInterceptor implements MethodInterceptor {

				@Override
				public Object intercept(Object obj, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {

					try {

						method.setAccessible(true);
						Object result = method.invoke(socket, args);

						// After connect returns, the local port identifies the call. CallBinder
						// sees the same number as the remote port.
						if (method.getName().equals("connect")) {

							Method m = SocketImpl.class.getDeclaredMethod("getLocalPort");
							m.setAccessible(true);
							int clientPort = (Integer) m.invoke(socket);

							proxy.manager().bindCall(clientPort);

						}

						return result;

					} catch (Exception e) {

						// Failures are printed and rethrown to the socket's caller, a failure of the
						// implementation as it threw it.
						e.printStackTrace(System.err);
						throw e instanceof InvocationTargetException ? e.getCause() : e;

					}

				}
			}

			// A cglib subclass of SocketImpl that forwards every method to the real
			// implementation.
			return (SocketImpl) Enhancer.create(SocketImpl.class, new SocketInterceptor());

		} catch (Exception e) {

			throw new RuntimeException(e);

		}

	}
}
