package org.littleshoot.proxy;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Interface for listening to relay pipeline events.
 */
public interface RelayListener {

    /**
     * Notification that the relay channel has closed.
     * 
     * @param channel The channel that closed.
     * @param hostAndPort The host and port the client is relaying to in the
     * <tt>String</tt> form: <tt>www.google.com:80</tt>
     * @param closedByClient Whether or not the client closed the connection.
     * @param closedByServer Whether or not the server closed the connection.
     */
    void onRelayChannelClose(Channel channel, String hostAndPort, 
        int targetPort, boolean closedByClient, boolean closedByServer);

    /**
     * Notification that a response to the request was relayed on the channel, with its length.
     */
    void onRelayHttpResponse(Channel channel, String hostAndPort,
        HttpRequest request, int responseLength);

    /**
     * Notification that a connection to hostAndPort can be obtained through the given future.
     */
    void onChannelAvailable(String hostAndPort, ChannelFuture future);
    
    /**
     * Adds an interest ops listener that's notified when ops changes on 
     * this channel.
     */
    void addInterestOpsListener(InterestOpsListener listener);

}
