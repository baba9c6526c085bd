/*
 * Provides a future that exists before the real connection attempt does; setParentFuture later
 * links it to that attempt and copies the parent's success, cancellation or failure onto itself.
 * Listeners sit in its own queue, and notifyListeners drains it, so each listener added runs once.
 * The completion paths drain the queue, and addListener drains it when the future is already done,
 * so late listeners still run.
 */
package org.littleshoot.proxy;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.DefaultChannelFuture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RequestChannelFuture extends DefaultChannelFuture {
	private static final Logger LOG = LoggerFactory.getLogger(RequestChannelFuture.class);
    private ChannelFuture parentFuture;
    private final Queue<ChannelFutureListener> listeners = new ConcurrentLinkedQueue<ChannelFutureListener>();
    
    public static RequestChannelFuture newInstance() {
    	// Has no channel and can be cancelled.
    	return new RequestChannelFuture(null, true);
    }
    
    /**
     * The parent must be non-null, and until it is set, setSuccess throws.
     */
    public void setParentFuture(ChannelFuture parentFuture) {
    	this.parentFuture = parentFuture;
    	this.parentFuture.addListener(new ChannelFutureListener() {
    		@Override
			public void operationComplete(ChannelFuture future)
					throws Exception {
				if (future.isSuccess()) {
					setSuccess();
				} else if (future.isCancelled()) {
					cancel();
				} else {
					setFailure(future.getCause());
				}
				// setFailure and cancel already drain the queue, so this call covers the success
				// path; a repeat drain finds the queue empty.
				notifyListeners();
			}
		});
    }
    
    private RequestChannelFuture(Channel channel, boolean cancellable) {
		super(channel, cancellable);
	}

	@Override
    public Channel getChannel() {
    	if (this.isSuccess()) {
    		return this.parentFuture.getChannel();
    	} else {
    		throw new IllegalStateException("Not in success state");
    	}
    }
	
	@Override
	public boolean setSuccess() {
		if (this.parentFuture == null) {
			throw new IllegalStateException("Parent future not set");
		}
		return super.setSuccess();
	}
    
	@Override
	public boolean setFailure(Throwable cause) {
		boolean set = super.setFailure(cause);
		notifyListeners();
		return set;
	}
	
	@Override
	public boolean cancel() {
		boolean canceled = super.cancel();
		notifyListeners();
		return canceled;
	}
    
    @Override
    public void addListener(final ChannelFutureListener listener) {
        assert listener != null;
        
        listeners.add(listener);

        if (isDone()) {
            // Handle the case where the operation has completed before the
            // listener was added.
            notifyListeners();
        }
    }
    
    public void removeListener(ChannelFutureListener listener) {
    	listeners.remove(listener);
    }

    /**
     * Synchronized so that two completion paths never run listeners at the same time; a listener's
     * exception is logged so the rest still run.
     */
    private synchronized void notifyListeners() {
    	ChannelFutureListener listener;
    	while ((listener = listeners.poll()) != null) {
            try {
                listener.operationComplete(this);
            } catch (Exception e) {
            	LOG.warn("Exception while notifying listener", e);
            }
        }
    }
}
