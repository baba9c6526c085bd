/*
 * Checks that a RequestChannelFuture takes on its parent's success, failure cause or cancellation,
 * and notifies each listener once, whether it was added before or after the parent completed.
 */
package org.littleshoot.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.DefaultChannelFuture;
import org.junit.Test;

public class RequestChannelFutureTest {

	/**
	 * Counts listener calls in one case; getAndSet(0) reads the count and resets it for the next
	 * case.
	 */
	private final AtomicInteger notified = new AtomicInteger();

	/**
	 * Completes a parent with the given outcome, with one listener added before and one after.
	 */
	private RequestChannelFuture follow(Consumer<ChannelFuture> outcome) {
		RequestChannelFuture future = RequestChannelFuture.newInstance();
		future.addListener(f -> notified.incrementAndGet());
		// The second argument makes the parent cancellable, so the cancel case can complete it.
		DefaultChannelFuture parent = new DefaultChannelFuture(null, true);
		future.setParentFuture(parent);
		outcome.accept(parent);
		// The future is already done here, so this listener should be called on adding.
		future.addListener(f -> notified.incrementAndGet());
		return future;
	}

	@Test
	public void takesOnParentOutcomeAndNotifiesEachListenerOnce() {
		assertTrue(follow(ChannelFuture::setSuccess).isSuccess());
		assertEquals(2, notified.getAndSet(0));

		IllegalStateException cause = new IllegalStateException();
		assertSame(cause, follow(parent -> parent.setFailure(cause)).getCause());
		assertEquals(2, notified.getAndSet(0));

		assertTrue(follow(ChannelFuture::cancel).isCancelled());
		assertEquals(2, notified.getAndSet(0));
	}
}
