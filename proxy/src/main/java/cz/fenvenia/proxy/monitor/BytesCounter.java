package cz.fenvenia.proxy.monitor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Byte and connection counts of one backend, shared by the monitors of its connections.
 */
public class BytesCounter {
	public final AtomicLong read = new AtomicLong();
	public final AtomicLong written = new AtomicLong();
	public final AtomicLong connections = new AtomicLong();
}
