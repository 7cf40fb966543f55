/*
 * Base of the runners that start an MRP calculation. It holds the run context and the per-plan
 * mutex, so that one plan runs once at a time, and sets up the controller queue in MQ mode.
 */
package kd.mmc.mrp.framework.runner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;

public abstract class AbstractMRPRunner {

	/** plan id -> context id of the run holding it */
	private static final Map<String, String> mutexes = new ConcurrentHashMap<>();

	protected IMRPEnvProvider ctx;

	protected void acquireMutex() {
		String holder = mutexes.putIfAbsent(ctx.getPlanId(), ctx.getMRPContextId());
		if (holder != null) {
			throw new KDBizException(new ErrorCode("MRP-PLAN-RUNNING",
					String.format("plan %s is running (ctxid: %s)", ctx.getPlanId(), holder)));
		}
	}

	public void releaseMutex() {
		mutexes.remove(ctx.getPlanId(), ctx.getMRPContextId());
	}

	public void initMRPControllerMQ() {
		ctx.getMQManager().initMRPControllerMQ(ctx.getMRPContextId());
	}
}
