/*
 * Each lifecycle method only increments its own static counter. The counters are shared by all
 * instances and tests, so MRPRunTest reads them before a run and asserts the differences: one
 * setup, one execute per BOM layer and one tearDown.
 */
package kd.mmc.mrp.controlnode;

import java.util.concurrent.atomic.AtomicInteger;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.plugin.IMRPCalculatePlugIn;

/** Counts the calls net demand makes on its plug-ins. */
public class CountingPlugIn implements IMRPCalculatePlugIn {
	static final AtomicInteger setups = new AtomicInteger();
	static final AtomicInteger executes = new AtomicInteger();
	static final AtomicInteger tearDowns = new AtomicInteger();

	public void setup(IMRPEnvProvider ctx) {
		setups.incrementAndGet();
	}

	public void execute() {
		executes.incrementAndGet();
	}

	public void tearDown() {
		tearDowns.incrementAndGet();
	}
}
