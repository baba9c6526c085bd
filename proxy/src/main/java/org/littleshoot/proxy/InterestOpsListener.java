package org.littleshoot.proxy;

/**
 * Listener for changes of the client channel's writability, so that a relay reads from the server
 * only as fast as the client takes the response.
 */
public interface InterestOpsListener {

	/**
	 * Notification that the client channel became writable or stopped being writable.
	 * 
	 * @param writable whether the client channel is writable
	 */
	void clientChannelWritable(boolean writable);

}
