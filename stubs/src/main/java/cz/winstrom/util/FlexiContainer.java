/*
 * Stand-in for the application container's FlexiContainer, which no registry serves: it only
 * hands out one main component per class, with only the member that this project calls.
 */
package cz.winstrom.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Registry of main components.
 */
public class FlexiContainer {

	private static final ConcurrentMap<Class<?>, Object> components = new ConcurrentHashMap<Class<?>, Object>();

	/**
	 * Returns the main component of the given class, made with its no-argument constructor the
	 * first time it is asked for.
	 * 
	 * @param type the component class
	 * @return the component
	 */
	public static Object getMainComponent(Class<?> type) {
		return components.computeIfAbsent(type, t -> {
			try {
				return t.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create component " + t.getName(), e);
			}
		});
	}

}
