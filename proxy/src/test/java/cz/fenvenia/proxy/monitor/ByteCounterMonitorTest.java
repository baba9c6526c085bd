/*
 * Checks that a monitor counts bytes per connection, adds them to static global totals, and, once
 * a backend counter is attached, carries its counts so far into that counter and feeds later bytes
 * to it too. Global totals are shared static state, so baselines are read first and only deltas
 * are asserted.
 */
package cz.fenvenia.proxy.monitor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteCounterMonitorTest {

	@Test
	public void countsConnectionGlobalAndBackendTraffic() {
		long connections = ByteCounterMonitor.getGlobalConnCounter();
		long read = ByteCounterMonitor.getGlobalRead();
		long written = ByteCounterMonitor.getGlobalWritten();
		long dropped = ByteCounterMonitor.getGlobalDropped();

		// Creating a monitor raises the global connection count by one.
		ByteCounterMonitor monitor = new ByteCounterMonitor();
		monitor.bytesRead(10);
		monitor.bytesWritten(4);
		assertEquals(10, monitor.getConnRead());
		assertEquals(4, monitor.getConnWritten());
		assertEquals(connections + 1, ByteCounterMonitor.getGlobalConnCounter());
		assertEquals(read + 10, ByteCounterMonitor.getGlobalRead());
		assertEquals(written + 4, ByteCounterMonitor.getGlobalWritten());

		BytesCounter backend = new BytesCounter();
		// Attaching copies the 10 read and 4 written bytes and one connection into the backend
		// counter.
		monitor.setBackendCounter(backend);
		assertEquals(10, backend.read.get());
		assertEquals(4, backend.written.get());
		assertEquals(1, backend.connections.get());

		monitor.bytesRead(5);
		monitor.bytesWritten(3);
		// Backend totals are 10 + 5 = 15 read and 4 + 3 = 7 written.
		assertEquals(15, monitor.getBackendRead());
		assertEquals(7, monitor.getBackendWritten());
		assertEquals(read + 15, ByteCounterMonitor.getGlobalRead());

		ByteCounterMonitor.bytesDropped(2);
		assertEquals(dropped + 2, ByteCounterMonitor.getGlobalDropped());
	}
}
