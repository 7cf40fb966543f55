/*
 * Runs the calculation events of one MRP run on a thread pool of the configured size. Each event
 * goes to the resolver it names (KEY_CUSTOM_CLASS_NAME, else its default); answers go to the
 * DefaultOnResponse. A failed event marks the run failed and reports the worker terminated. In MQ
 * mode the events travel through the run's calc queue, are resolved in the context they name, and
 * their answers come back on the controller queue.
 */
package kd.mmc.mrp.framework.mq;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.mq.broker.MemoryBroker;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.MRPCalcStateManager;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPEventManager implements IMRPEventManager {

	/**
	 * The calc queue name is this prefix plus the context id. RabbitMQEnvProvider strips the
	 * prefix to find the run again.
	 */
	public static final String CALC_QUEUE = "mrp_calc_";

	public static final String CONTROLLER_QUEUE = "mrp_controller_";

	private final IMRPEnvProvider ctx;

	private final DefaultOnResponse onResponse = new DefaultOnResponse();

	/**
	 * Counts published events still unanswered: publishCalcEvent raises it and answer lowers it.
	 * It is also the monitor for wait and notify.
	 */
	private final AtomicInteger pending = new AtomicInteger();

	private ExecutorService pool;

	/**
	 * The first failure of the run. Once it is set, publishCalcEvent drops new events.
	 */
	private volatile Throwable failure;

	private volatile boolean manuTerminated;

	public MRPEventManager(IMRPEnvProvider ctx) {
		this.ctx = ctx;
	}

	/**
	 * Created lazily with MRP_CALC_PROCESSOR threads. It is synchronized so that concurrent
	 * publishes build one pool, and its threads are daemons.
	 */
	private synchronized ExecutorService pool() {
		if (pool == null) {
			int size = ctx.getCfgValue(EnvCfgItem.MRP_CALC_PROCESSOR);
			pool = Executors.newFixedThreadPool(size, r -> {
				Thread t = new Thread(r, "mrp-calc-" + ctx.getMRPContextId());
				t.setDaemon(true);
				return t;
			});
		}
		return pool;
	}

	@Override
	public void publishCalcEvent(MRPEvent evt) {
		// Dropped events are never counted, so wait4Response does not wait for them.
		if (failure != null || manuTerminated) {
			return;
		}
		// Counted before scheduling, so wait4Response cannot see zero while this event is still in
		// flight.
		pending.incrementAndGet();
		if (MRPUtil.isByMQ()) {
			MemoryBroker.send(CALC_QUEUE + ctx.getMRPContextId(), evt.toMessage());
			// Each event sends one message and schedules one consumer, but a consumer takes
			// whichever message is first in the queue. The consumer sends its answer back on the
			// controller queue; only wait4Response turns that answer into a decrement.
			pool().execute(() -> consume(CALC_QUEUE + ctx.getMRPContextId()));
		} else {
			pool().execute(() -> {
				Map<String, Integer> stats = null;
				Throwable error = null;
				try {
					stats = resolve(evt, ctx);
				} catch (Throwable t) {
					error = t;
				}
				answer(stats, error);
			});
		}
	}

	/** The calc node's side in MQ mode: resolves one queued event and answers on the controller queue. */
	private static void consume(String queue) {
		// Waits up to 10 seconds for a message; if none arrives, the task ends without sending any
		// answer.
		String msg = MemoryBroker.poll(queue, 10000L);
		if (msg == null) {
			return;
		}
		JSONObject answer = new JSONObject();
		String ctxId = JSON.parseObject(msg).getString("ctxId");
		try {
			MRPEvent evt = MRPEvent.fromMessage(msg);
			answer.put("stats", resolve(evt, MRPCalcManager.getContext(ctxId)));
		} catch (Throwable t) {
			// Only the text of the error crosses the queue, not the exception itself.
			answer.put("error", String.valueOf(t));
		}
		MemoryBroker.send(CONTROLLER_QUEUE + ctxId, answer.toJSONString());
	}

	private static Map<String, Integer> resolve(MRPEvent evt, IMRPEnvProvider ctx) throws ReflectiveOperationException {
		Object cls = evt.getParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME);
		// A KEY_CUSTOM_CLASS_NAME parameter overrides the event's default. The resolver needs a
		// public no-argument constructor, and each event gets a new instance.
		String resolver = cls == null ? evt.getDefaultResolver() : cls.toString();
		return ((IMRPEventResolver) Class.forName(resolver).getConstructor().newInstance()).execute(evt, ctx);
	}

	private void answer(Map<String, Integer> stats, Throwable error) {
		if (error != null) {
			markFailed(null, error);
			MRPCalcStateManager.reportWorkerTerminated(ctx.getMRPContextId(), error);
		} else if (stats != null) {
			onResponse.onResponse(stats);
		}
		// The decrement and notifyAll happen under the lock that the waiter holds between its
		// check and its wait, so no wakeup is lost.
		synchronized (pending) {
			pending.decrementAndGet();
			pending.notifyAll();
		}
	}

	@Override
	public void wait4Response() {
		while (pending.get() > 0) {
			// Only a manual stop breaks the wait. Failures let outstanding events drain and are
			// reported after the loop.
			checkStatus(true);
			if (MRPUtil.isByMQ()) {
				// The short poll keeps the stop check running about every 100 ms.
				String msg = MemoryBroker.poll(CONTROLLER_QUEUE + ctx.getMRPContextId(), 100L);
				if (msg != null) {
					JSONObject answer = JSON.parseObject(msg);
					Map<String, Integer> stats = new HashMap<>();
					JSONObject json = answer.getJSONObject("stats");
					if (json != null) {
						json.forEach((k, v) -> stats.put(k, ((Number) v).intValue()));
					}
					// The error text is wrapped in a KDBizException so that answer marks the run
					// failed, as in local mode.
					answer(stats, answer.containsKey("error") ? new KDBizException(
							new ErrorCode("mrp-calc-failed", answer.getString("error"))) : null);
				}
			} else {
				synchronized (pending) {
					try {
						if (pending.get() > 0) {
							// The timed wait rechecks the stop flag even when no notify comes.
							pending.wait(100L);
						}
					} catch (InterruptedException e) {
						// Restores the interrupt flag and leaves at once. Events may still be
						// pending, and no failure is stored.
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}
		if (failure != null) {
			// The failure is left in ThreadCache under "exception" instead of being thrown.
			ThreadCache.put("exception", failedException());
		}
	}

	private MRPBizException failedException() {
		// String.valueOf turns a null message into "null".
		return new MRPBizException(failure, new ErrorCode("mrp-calc-failed", String.valueOf(failure.getMessage())));
	}

	/** Throws after a manual stop, and after a failure when asked to. */
	public void checkStatus(boolean onlyManuStop) {
		if (manuTerminated) {
			throw new MRPManuStopException("MRP calculation stopped by hand, ctxid: " + ctx.getMRPContextId());
		}
		if (!onlyManuStop && failure != null) {
			throw failedException();
		}
	}

	@Override
	public void markManuTerminated() {
		manuTerminated = true;
	}

	@Override
	public void markFailed(MRPEvent evt, Throwable t) {
		if (failure == null) {
			failure = t;
		}
	}

	@Override
	public void initMRPControllerMQ(String ctxId) {
		MemoryBroker.declareQueue(CONTROLLER_QUEUE + ctxId);
		MemoryBroker.declareQueue(CALC_QUEUE + ctxId);
	}

	@Override
	public void destroyMRPControllerMQ(String ctxId) {
		MemoryBroker.deleteQueue(CONTROLLER_QUEUE + ctxId);
		MemoryBroker.deleteQueue(CALC_QUEUE + ctxId);
	}

	@Override
	public DefaultOnResponse getOnResponse() {
		return onResponse;
	}

	public synchronized void shutdown() {
		if (pool != null) {
			// shutdownNow interrupts running tasks. Clearing pool lets a later publish build a new
			// one.
			pool.shutdownNow();
			pool = null;
		}
	}
}
