/*
 * Registry of the running MRP contexts and their runners, by context id.
 */
package kd.mmc.mrp.framework.runner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public class MRPCalcManager {

	/**
	 * Maps a context id to the running context. MRPEventManager.consume and RabbitMQEnvProvider
	 * look runs up here.
	 */
	private static final Map<String, IMRPEnvProvider> contexts = new ConcurrentHashMap<>();

	private static final Map<String, AbstractMRPRunner> runners = new ConcurrentHashMap<>();

	public static void registContext(IMRPEnvProvider ctx) {
		// put replaces any context already registered under the same id.
		contexts.put(ctx.getMRPContextId(), ctx);
	}

	public static IMRPEnvProvider getContext(String ctxId) {
		return contexts.get(ctxId);
	}

	public static void removeContext(String ctxId) {
		contexts.remove(ctxId);
	}

	public static void registRunner(String ctxId, AbstractMRPRunner runner) {
		// Kept apart from contexts, so removeContext leaves the runner in place until
		// destroyRunner.
		runners.put(ctxId, runner);
	}

	public static void destroyRunner(String ctxId) {
		runners.remove(ctxId);
	}
}
