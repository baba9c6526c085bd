package org.cytato.common.ghn.client.proxy;

import java.net.MalformedURLException;
import java.net.URL;

import org.cytato.common.scope.api.ScopeProvider;

/**
 * Utility operations.
 * 
 */
public class Utils {
	
	/**
	 * Adds the current scope to the given url.
	 * 
	 * @param url the original url.
	 * @return the url with the scope as query parameter.
	 * @throws IllegalStateException if the current scope is undefined.
	 */
	public static URL addScope(URL url) throws IllegalStateException {

		String scope = ScopeProvider.instance.get();
		if (scope == null)
			throw new IllegalStateException("no current scope is defined");

		String file = url.getFile();
		if (url.getPath().isEmpty())
			file = "/" + file;

		String query = url.getQuery();
		String scopeParam = "cytato.scope=" + scope;

		// For example, /p becomes /p?cytato.scope=s, and /p?a=1 becomes /p?a=1&cytato.scope=s.
		String scopedFile = file + (query == null ? "?" + scopeParam : "&" + scopeParam);

		try {

			return new URL(url.getProtocol(), url.getHost(), url.getPort(), scopedFile);

		} catch (MalformedURLException e) {

			throw new RuntimeException(e);
			
		}

	}
	
	/**
	 * Removes any scope from given url.
	 * 
	 * @param url the original url.
	 * @return the url without any scope as query parameter.
	 */
	public static URL removeScope(URL url) throws IllegalStateException  {
		
		if (url.getQuery() == null || url.getQuery().isEmpty())
			return url;
		
		String file = url.getFile();
		
		int scopeIndex = file.indexOf("cytato.scope", file.indexOf('?'));
		
		if (scopeIndex < 0)
			return url;
		
		// The parameter is cut out up to the next one, which is kept with those after it.
		int nextIndex = file.indexOf('&', scopeIndex);
		String unscopedFile = file.substring(0, scopeIndex) + (nextIndex < 0 ? "" : file.substring(nextIndex + 1));
		
		// For /p?cytato.scope=s the cut leaves /p?, and for /p?a=1&cytato.scope=s it leaves /p?a=1&,
		// so the bare ? or & is removed too.
		if (unscopedFile.endsWith("?") || unscopedFile.endsWith("&"))
			unscopedFile = unscopedFile.substring(0, unscopedFile.length() - 1);

		try {

			return new URL(url.getProtocol(), url.getHost(), url.getPort(), unscopedFile);

		} catch (MalformedURLException e) {

			throw new RuntimeException(e);
		}

	}

}
