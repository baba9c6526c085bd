/*
 * Counts the bytes read and written on one proxied connection. Each amount is also added to
 * process-wide static totals and, once setBackendCounter has linked them, to a shared per-backend
 * BytesCounter. Each read records its time and raises the reading flag. The next write clears the
 * flag and sends the delay between the two to ProxyMonitor as a sample for the backend. Creating
 * an instance counts one connection globally, and the remaining members hold connection details
 * set by callers.
 */
package cz.fenvenia.proxy.monitor;

import cz.winstrom.util.FlexiContainer;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ByteCounterMonitor {
	/**
	 * These static counters are shared by every instance, and nothing here decrements the
	 * connection count.
	 */
	private final static AtomicLong GLOBAL_CONNECTION_COUNTER = new AtomicLong();
	private final static AtomicLong GLOBAL_READ_COUNTER = new AtomicLong();
	private final static AtomicLong GLOBAL_WRITE_COUNTER = new AtomicLong();
	private final static AtomicLong GLOBAL_DROPPED_COUNTER = new AtomicLong();
	
	private final AtomicLong readCounter = new AtomicLong();
	private final AtomicLong writeCounter = new AtomicLong();
	/**
	 * Stays null until setBackendCounter runs, then points at the BytesCounter's shared counter so
	 * that several connections add into one total.
	 */
	private AtomicLong backendReadCounter;
	private AtomicLong backendWriteCounter;
	
	private String version;
	private String clientId;
	private String domain;
	private String port;
	private String username;
	private String companyId;
	private String instanceId;
	/**
	 * Holds epoch millis of the latest read or write, while lastPacketRead holds only reads;
	 * bytesWritten subtracts one from the other.
	 */
	private long lastPacket;
	private long lastPacketRead;
	private String backend;
	
	/**
	 * Looked up once per instance, when the field is initialised.
	 */
	private final ProxyMonitor proxyMonitor = (ProxyMonitor) FlexiContainer.getMainComponent(ProxyMonitor.class);
	private final AtomicBoolean reading = new AtomicBoolean(false);
	
	public ByteCounterMonitor() {
		GLOBAL_CONNECTION_COUNTER.addAndGet(1);
	}
	
	public void bytesRead(long bytes) {
		readCounter.addAndGet(bytes);
		GLOBAL_READ_COUNTER.addAndGet(bytes);
		lastPacket = System.currentTimeMillis();
		lastPacketRead = lastPacket;
		// The flag marks that a request is in progress, so the next write can be timed as the
		// response. It is set after the read's time, which that write measures from.
		reading.set(true);
		if (backendReadCounter != null) {
			backendReadCounter.addAndGet(bytes);
		}
	}
	
	public void bytesWritten(long bytes) {
		// first write after a read measures the response time
		boolean measure = reading.compareAndSet(true, false);
		
		writeCounter.addAndGet(bytes);
		GLOBAL_WRITE_COUNTER.addAndGet(bytes);
		lastPacket = System.currentTimeMillis();
		if (backendWriteCounter != null) {
			backendWriteCounter.addAndGet(bytes);
		}
		if (measure) {
			// For example, a read at 1000 ms and a write at 1250 ms give a 250 ms sample, filed
			// under the current backend value.
			long timeDifference = lastPacket - lastPacketRead;
			proxyMonitor.addSample(backend, lastPacket, timeDifference);
		}
	}
	
	/**
	 * Dropped bytes are counted only globally, never per connection or per backend.
	 */
	public static void bytesDropped(long bytes) {
		GLOBAL_DROPPED_COUNTER.addAndGet(bytes);
	}
	
	/**
	 * Bytes counted before the backend was known are added to its totals first, then future counts
	 * are linked. Each call adds the current totals and one connection again, so it belongs once
	 * per connection.
	 */
	public void setBackendCounter(BytesCounter bc) {
		backendReadCounter = bc.read;
		backendWriteCounter = bc.written;
		bc.read.addAndGet(readCounter.get());
		bc.written.addAndGet(writeCounter.get());
		bc.connections.addAndGet(1);
	}
	
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}

	public String getBackend() {
		return backend;
	}

	public void setBackend(String backend) {
		this.backend = backend;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * Before any packet, lastPacket is 0, so this returns the epoch.
	 */
	public Date getLastPacket() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lastPacket);
		return cal.getTime();
	}
	
	public long getConnRead() {
		return readCounter.get();
	}
	
	public long getConnWritten() {
		return writeCounter.get();
	}
	
	public static long getGlobalConnCounter() {
		return GLOBAL_CONNECTION_COUNTER.get();
	}

	/**
	 * Requires setBackendCounter first, since the field is null until then.
	 */
	public long getBackendRead() {
		return backendReadCounter.get();
	}

	public long getBackendWritten() {
		return backendWriteCounter.get();
	}

	public static long getGlobalRead() {
		return GLOBAL_READ_COUNTER.get();
	}

	public static long getGlobalWritten() {
		return GLOBAL_WRITE_COUNTER.get();
	}
	
	public static long getGlobalDropped() {
		return GLOBAL_DROPPED_COUNTER.get();
	}
}
