/*
 * Runs an HTTP proxy on localhost as a client service and routes the JVM's HTTP traffic through
 * it. On start, it installs a socket implementation factory at most once per JVM, so each socket
 * created afterwards reports its local port to a CallManager on connect. It then binds the
 * LittleProxy server, whose pipelines include CallBinder, and finally points the http.proxyHost
 * properties at itself. Any proxy already set in those properties is remembered, used as the
 * upstream chain, and written back on stop.
 */
package org.cytato.common.ghn.client.proxy;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.cytato.common.ghn.client.ClientService;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.littleshoot.proxy.ChainProxyManager;
import org.littleshoot.proxy.DefaultRelayPipelineFactory;
import org.littleshoot.proxy.DefaultRelayPipelineFactoryFactory;
import org.littleshoot.proxy.HttpServerPipelineFactory;
import org.littleshoot.proxy.KeyStoreManager;
import org.littleshoot.proxy.ProxyAuthorizationManager;
import org.littleshoot.proxy.RelayPipelineFactoryFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embedded HTTP proxy service. Chains requests to any existing proxy, as
 * defined by the JVM system property http.proxyHost.
 * 
 */
@XmlRootElement(name = "proxy-service")
public class Proxy implements ClientService {

	private static Logger log = LoggerFactory.getLogger(Proxy.class);
	
	private static final String SERVICE_NAME = "HTTP Proxy";

	/**
	 * The no-arg constructor supplies a default ProxyConfiguration, listening on port 9000.
	 */
	@XmlElement(name = "config")
	private final ProxyConfiguration configuration;

	/**
	 * Read and written only under this instance's lock, through start, stop and isRunning.
	 */
	private boolean isRunning;

	/**
	 * Static because the JVM accepts a socket implementation factory only once. Once any instance
	 * has installed it, installSocketFactory is skipped so a later start does not fail.
	 */
	private static boolean hasBeenRunning;

	/**
	 * These three fields hold the http.proxyHost, http.proxyPort and http.nonProxyHosts values
	 * found at start, each null when unset. One exception: a missing port becomes 8080 when a host
	 * is set. stop writes them back.
	 */
	private String existingProxyHost;

	private String existingProxyPort;

	private String existingProxyExcludes;

	private ServerBootstrap serverBootstrap;

	/**
	 * Holds the bound server channel and is also handed to the pipeline factories. Closing the
	 * group on stop closes what it holds.
	 */
	private final ChannelGroup channels = new DefaultChannelGroup(SERVICE_NAME);

	private PipelineFactory factory;

	/**
	 * The manager whose interceptors CallBinder applies to this instance's requests.
	 */
	private CallManager manager = new CallManager();

	/**
	 * Constructs the default instance.
	 */
	public Proxy() {
		this(new ProxyConfiguration());
	}

	/**
	 * Constructs the instance from given configuration.
	 * 
	 * @param configuration the configuration
	 */
	public Proxy(ProxyConfiguration configuration) {

		this.configuration = configuration;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String name() {

		return SERVICE_NAME;

	}

	/**
	 * Returns the call manager.
	 * 
	 * @return the manager
	 */
	public CallManager manager() {
		return manager;
	}

	/**
	 * Gets the configuration.
	 * 
	 * @return the configuration
	 */
	public ProxyConfiguration configuration() {
		return configuration;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	synchronized public void start() throws RuntimeException {

		// Starting a running instance again does nothing.
		if (isRunning)
			return;

		// Order matters. startLittleProxy reads the current proxy properties through chainedProxy
		// before configureJVMForProxy overwrites them. The server is also bound before traffic is
		// redirected to its port.
		installSocketFactory();

		startLittleProxy();
		configureJVMForProxy();

		isRunning = true;

		// Every successful start adds another hook that stops this instance at JVM shutdown.
		// Because stop returns at once when not running, extra hooks are harmless.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

			@Override
			public void run() {
				stop();
			}
		}));

	}

	/**
	 * Returns if the proxy is still running.
	 * 
	 * @return <code>true</code> if the proxy is running, <code>false</code> otherwise.
	 */
	public synchronized boolean isRunning() {

		return isRunning;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	synchronized public void stop() {

		if (!isRunning)
			return;

		log.info("stopping embedded proxy at port {}", configuration.port());

		stopLittleProxy();
		configureJVMForExistingProxy();

		isRunning = false;
		hasBeenRunning = true;

	}

	private void startLittleProxy() {

		// Called first because it also records the JVM's current proxy properties, which stop
		// restores.
		ChainProxyManager existingProxyManager = chainedProxy();

		ExecutorService bossPool = Executors.newCachedThreadPool(DefaultRelayPipelineFactory.DAEMON_THREADS);
		ExecutorService workerPool = Executors.newCachedThreadPool(DefaultRelayPipelineFactory.DAEMON_THREADS);

		serverBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(bossPool, workerPool));
		RelayPipelineFactoryFactory relayMetaFactory = new DefaultRelayPipelineFactoryFactory(existingProxyManager, null, null, channels);
		
		// A single CallBinder is shared by every pipeline the factory builds. Its only state is
		// the final manager reference.
		CallBinder binder = new CallBinder(manager);
		
		factory = new PipelineFactory(binder, null, channels, existingProxyManager, null, relayMetaFactory);

		serverBootstrap.setPipelineFactory(factory);

		// Binds to localhost, so the proxy accepts connections only on the loopback address.
		InetSocketAddress isa = new InetSocketAddress("localhost", configuration.port());

		log.info("starting embedded proxy at port {}", configuration.port());

		try {
			Channel channel = serverBootstrap.bind(isa);
			channels.add(channel);
		} catch (RuntimeException e) {
			// A port in use fails the start; the pools created above are released.
			stopLittleProxy();
			throw e;
		}

	}

	private void stopLittleProxy() {

		// Waits at most 5000 ms for the channels to close. It then releases the thread pools of
		// the server and client channel factories.
		ChannelGroupFuture future = channels.close();
		future.awaitUninterruptibly(TimeUnit.SECONDS.toMillis(5));

		serverBootstrap.releaseExternalResources();
		factory.getClientFactory().releaseExternalResources();

		// TIMER is a static of DefaultRelayPipelineFactory, so stopping it affects every relay
		// pipeline in the JVM.
		DefaultRelayPipelineFactory.TIMER.stop();
	}

	private void configureJVMForProxy() {

		// From here, the JVM's HTTP proxy selection sends connections to localhost on the
		// configured port, e.g. localhost:9000 by default.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(configuration.port()));
		// Replaces any existing exclusion list with an empty one, which on JDK 17 excludes no host,
		// localhost included. The original list is restored on stop.
		System.setProperty("http.nonProxyHosts", "");

	}

	private void configureJVMForExistingProxy() {

		// Each property gets back the value recorded at start, or is removed if it had none.
		if (existingProxyHost == null)
			System.clearProperty("http.proxyHost");
		else
			System.setProperty("http.proxyHost", existingProxyHost);

		if (existingProxyPort == null)
			System.clearProperty("http.proxyPort");
		else
			System.setProperty("http.proxyPort", existingProxyPort);

		if (existingProxyExcludes == null)
			System.clearProperty("http.nonProxyHosts");
		else
			System.setProperty("http.nonProxyHosts", existingProxyExcludes);

	}

	private ChainProxyManager chainedProxy() throws IllegalStateException {

		String existingProxy = null;

		existingProxyHost = System.getProperty("http.proxyHost");
		existingProxyPort = System.getProperty("http.proxyPort");
		existingProxyExcludes = System.getProperty("http.nonProxyHosts");
		if (existingProxyHost != null) {

			// With a host but no port, the upstream defaults to 8080, e.g. host h chains to
			// h:8080.
			if (existingProxyPort == null)
				existingProxyPort = "8080";

			existingProxy = existingProxyHost + ":" + existingProxyPort;
			String thisProxy = "localhost:" + configuration.port();

			// Refuses to chain to itself. If the JVM already points at localhost on this port,
			// start fails before the server is bound.
			if (existingProxy.equals(thisProxy))
				throw new IllegalStateException("a proxy is already running at port " + configuration.port());

		}

		final String existingProxyAsFinal = existingProxy;

		// The chain target is fixed at start and is the same for every request. It is null when no
		// proxy was configured.
		return new ChainProxyManager() {

			@Override
			public void onCommunicationError(String hostAndPort) {
			}

			@Override
			public String getChainProxy(HttpRequest httpRequest) {

				return existingProxyAsFinal;

			}
		};

	}

	private void installSocketFactory() throws RuntimeException {

		// The JVM accepts a socket implementation factory only once, so this step is skipped after
		// any instance has installed it. The factory stays tied to the installing instance, so
		// calls are then bound in that instance's manager, not a later one's.
		if (hasBeenRunning)
			return;

		try {

			Socket.setSocketImplFactory(new SocketFactory(this));
			hasBeenRunning = true;

			log.info("configured client socket factory");

		} catch (Exception e) {

			log.info("could not configure client socket factory", e);
			throw new RuntimeException(e);

		}

	}

	/**
	 * Builds LittleProxy's server pipelines with the shared CallBinder added to each one.
	 */
	private static class PipelineFactory extends HttpServerPipelineFactory {
		
		private final CallBinder binder;

		public PipelineFactory(
		        CallBinder binder,
				ProxyAuthorizationManager authorizationManager, 
				ChannelGroup channelGroup, 
				ChainProxyManager manager, 
				KeyStoreManager ksm, 
				RelayPipelineFactoryFactory relayPipelineFactoryFactory) {
			
			super(authorizationManager, channelGroup, manager, ksm, relayPipelineFactoryFactory);
			
			this.binder = binder;
		}

		/**
		 * Exposes the inherited client channel factory so stopLittleProxy can release its
		 * resources.
		 */
		ClientSocketChannelFactory getClientFactory() {
			
			return clientSocketChannelFactory;
			
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ChannelPipeline getPipeline() throws Exception {
			
			ChannelPipeline pipeline = super.getPipeline();
			
			// Placed right after the decoder so CallBinder receives decoded HttpRequest objects,
			// which it casts to, before the proxy's own handlers see them.
			pipeline.addAfter("decoder", "call binder", binder);
			
			return pipeline;
			
		}
	}
}
