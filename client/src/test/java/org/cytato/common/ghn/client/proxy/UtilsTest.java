/*
 * Tests that Utils.addScope appends the thread's scope as a cytato.scope query parameter, after
 * any query already present, and throws IllegalStateException when the thread has no scope. Also
 * tests that removeScope strips that parameter and returns a URL without it unchanged.
 */
package org.cytato.common.ghn.client.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.URL;

import org.cytato.common.scope.api.ScopeProvider;
import org.junit.After;
import org.junit.Test;

public class UtilsTest {

	@After
	public void clearScope() {
		ScopeProvider.instance.set(null);
	}

	@Test
	public void addsTheCurrentScope() throws Exception {
		ScopeProvider.instance.set("/a/b");
		assertEquals(new URL("http://h:8080/p?cytato.scope=/a/b"), Utils.addScope(new URL("http://h:8080/p")));
		assertEquals(new URL("http://h/p?x=1&cytato.scope=/a/b"), Utils.addScope(new URL("http://h/p?x=1")));

		ScopeProvider.instance.set(null);
		assertThrows(IllegalStateException.class, () -> Utils.addScope(new URL("http://h/p")));
	}

	@Test
	public void removesAnyScope() throws Exception {
		assertEquals(new URL("http://h:8080/p"), Utils.removeScope(new URL("http://h:8080/p?cytato.scope=/a/b")));
		URL unscoped = new URL("http://h/p?x=1");
		assertEquals(unscoped, Utils.removeScope(unscoped));
	}
}
