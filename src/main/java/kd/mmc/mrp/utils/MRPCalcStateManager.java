/*
 * Watches one MRP run for a manual stop request (what the stop button sends) and for a failed
 * calculation worker, and reports them back through the callback from a check thread.
 */
package kd.mmc.mrp.utils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MRPCalcStateManager {

	private static final Set<String> stopRequests = ConcurrentHashMap.newKeySet();

	private static final Map<String, Throwable> workerFailures = new ConcurrentHashMap<>();

	public interface CallBack {
		void masterLost();

		void masterTerminated();

		void workerTerminated();

		void manuTerminated();
	}

	private final String ctxId;

	private final CallBack callBack;

	private volatile boolean masterTerminated;

	private volatile Throwable terminatedException;

	private Thread checkThread;

	public MRPCalcStateManager(String ctxId, CallBack callBack) {
		this.ctxId = ctxId;
		this.callBack = callBack;
	}

	/** The stop request of a run, by its context id. */
	public static void requestStop(String ctxId) {
		stopRequests.add(ctxId);
	}

	public static void reportWorkerTerminated(String ctxId, Throwable t) {
		workerFailures.putIfAbsent(ctxId, t);
	}

	/** Checks once at once, then every 100 ms until the master is terminated. */
	public void startMasterCheckThread() {
		check();
		checkThread = new Thread(() -> {
			while (!masterTerminated) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				check();
			}
		}, "mrp-state-check-" + ctxId);
		checkThread.setDaemon(true);
		checkThread.start();
	}

	private void check() {
		if (stopRequests.remove(ctxId)) {
			callBack.manuTerminated();
		}
		Throwable t = workerFailures.remove(ctxId);
		if (t != null) {
			terminatedException = t;
			callBack.workerTerminated();
		}
	}

	public Throwable getTerminatedException() {
		return terminatedException;
	}

	public void setMasterTerminated() {
		masterTerminated = true;
		callBack.masterTerminated();
	}

	public void stopMasterWorker() {
		if (checkThread != null) {
			checkThread.interrupt();
		}
		stopRequests.remove(ctxId);
		workerFailures.remove(ctxId);
	}
}
