package cz.fenvenia.proxy.monitor;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the response times of the backends.
 */
public class ProxyMonitor {
	private static final Logger LOG = LoggerFactory.getLogger(ProxyMonitor.class);

	/**
	 * Per backend, the count of samples and the total of their response times.
	 */
	private final Map<String, long[]> samples = new HashMap<String, long[]>();

	/**
	 * Records a response time of a backend.
	 * 
	 * @param backend the backend, <code>null</code> when unknown
	 * @param time when the response started, in milliseconds since the epoch
	 * @param responseTime the response time in milliseconds
	 */
	public synchronized void addSample(String backend, long time, long responseTime) {
		long[] totals = samples.computeIfAbsent(backend, key -> new long[2]);
		totals[0]++;
		totals[1] += responseTime;
		LOG.debug("backend {} answered in {} ms at {}: {} samples, {} ms in all", backend, responseTime, time, totals[0], totals[1]);
	}
}
