/*
 * Stand-in for the scope API's ScopeProvider, which no registry serves: a thread-local holder of
 * the current scope, with only the members that this project calls.
 */
package org.cytato.common.scope.api;

/**
 * Holds the scope of the current thread.
 */
public class ScopeProvider {

	/**
	 * The single provider.
	 */
	public static final ScopeProvider instance = new ScopeProvider();

	private final ThreadLocal<String> scope = new ThreadLocal<String>();

	private ScopeProvider() {
	}

	/**
	 * Returns the scope of the current thread.
	 * 
	 * @return the scope, <code>null</code> if none is set
	 */
	public String get() {
		return scope.get();
	}

	/**
	 * Sets the scope of the current thread.
	 * 
	 * @param scope the scope
	 */
	public void set(String scope) {
		this.scope.set(scope);
	}

}
