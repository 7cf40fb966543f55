/*
 * Runs a set of MRP steps in dependency order on a fixed-size thread pool, one level at a time. A
 * level is every remaining step with no entry in sourceRelations; its steps are submitted together
 * and polled until all finish. Each finished step is removed from its dependents' prerequisite
 * sets, which frees them for the next level. The steps map, both relation maps, the shared
 * step-index counter and the percent value are changed as steps complete, and doFinally shuts the
 * pool down after execute.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.WaitingRejectedHandler;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.framework.step.IMRPSubStep;
import kd.mmc.mrp.model.enums.EnvCfgItem;

import org.apache.log4j.Logger;

public class MRPMParallelExecuteStep implements IMRPStep, Thread.UncaughtExceptionHandler {

	private static Logger logger = Logger.getLogger(MRPMParallelExecuteStep.class);

	private IMRPEnvProvider ctx;

	/**
	 * Progress value passed to child steps; it is lowered by the step count at start and raised by
	 * each level's size, so it climbs back to its starting value.
	 */
	private int percent;

	/**
	 * Shared across worker threads; each wrapper takes the next index when its step starts, so
	 * indexes follow start order.
	 */
	private AtomicInteger stepIdx;

	private Map<String, Set<String>> targetRelations; // step -> steps that depend on it

	private Map<String, Set<String>> sourceRelations; // step -> steps it depends on

	private Map<String, IMRPStep> steps;

	private ExecutorService executor;

	public MRPMParallelExecuteStep(IMRPEnvProvider ctx, Map<String, Set<String>> targetRelations,
			Map<String, Set<String>> sourceRelations, Map<String, IMRPStep> steps) {
		this.ctx = ctx;
		this.targetRelations = targetRelations;
		this.sourceRelations = sourceRelations;
		this.steps = steps;
	}

	@Override
	public void createStepLog(int stepIdx, int percent) {
		this.stepIdx = new AtomicInteger(stepIdx);
		this.percent = percent;
	}

	@Override
	public void execute() {
		try {
			executeImpl();
		} finally {
			doFinally();
		}
	}

	private void executeImpl() {
		String poolName = "MMC-mrp-parallel-executor";

		// Core and maximum size are both the configured value; the queue bound comes from the
		// threadpool.fix.maxqueue.size system property, 100000 if unset.
		int poolSize = ctx.getCfgValue(EnvCfgItem.MRP_CALC_PROCESSOR);
		logger.warn(String.format("mmc-mrprunner-poolsize-overflow, current: %s, processors: %s", poolSize,
				Runtime.getRuntime().availableProcessors()));

		// The pool is built lazily and reused until doFinally clears the field.
		if (executor == null) {
			executor = ThreadLifeCycleManager.wrapExecutorService(
					new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS,
							new LinkedBlockingQueue<Runnable>(
									Integer.getInteger("threadpool.fix.maxqueue.size", 100000)),
							new ContextAwareableThreadFactory(poolName, this), new WaitingRejectedHandler()));

		}

		int stepSize = steps.size();
		// With percent 50 and four steps in two levels of two, percent drops to 46, the first
		// level's steps get 48 and the second level's get 50.
		percent -= stepSize;

		// Each pass runs one level; finished steps are removed from steps, so the loop ends once
		// every step has completed.
		while (!steps.isEmpty()) {
			executeSteps();
		}
	}

	public void doFinally() {
		if (executor == null) {
			return;
		}

		// shutdown lets queued tasks finish but does not wait for them; the field is cleared in
		// every branch so a later run builds a new pool.
		if (!executor.isShutdown() && !executor.isTerminated()) {
			executor.shutdown();
			executor = null;
			return;
		}

		executor = null;
	}

	protected void executeSteps() {
		List<Map.Entry<String, IMRPStep>> levelSteps = new ArrayList<>(); // 按依赖关系，所有可以执行的步骤
		for (Map.Entry<String, IMRPStep> stepEntry : steps.entrySet()) { // 所有剩余步骤
			String id = stepEntry.getKey();
			if (!sourceRelations.containsKey(id)) { // 当前步骤，没有依赖其它步骤
				levelSteps.add(stepEntry);
			}
		}

		percent += levelSteps.size();

		List<Future<String>> results = new ArrayList<>(levelSteps.size());

		for (Map.Entry<String, IMRPStep> stepEntry : levelSteps) {
			String id = stepEntry.getKey();
			IMRPStep step = stepEntry.getValue();

			Future<String> r = executor.submit(new MRPParallelWrapper(id, step, stepIdx, percent));
			results.add(r);
		}

		// Polls without blocking, removing each future once done; ctx.testEnvStatus is called on
		// every check, so it keeps running while steps are still busy.
		while (!results.isEmpty()) {
			Iterator<Future<String>> iter = results.iterator();
			while (iter.hasNext()) {
				ctx.testEnvStatus();

				Future<String> r = iter.next();
				if (r.isDone()) {
					iter.remove();

					String id;
					try {
						id = r.get();
					} catch (Throwable e) {
						Throwable e1 = e;
						Throwable cause = e1.getCause();

						logger.error("mmc-mrprunner-parallel-execution-failed", e1);
						if (cause != null) {
							e1 = cause;
						}

						MRPBizException wrapper = new MRPBizException(e1,
								new ErrorCode("parallel-execution-failed", e1.getMessage()));
						wrapper.setStackTrace(e1.getStackTrace());

						throw wrapper;
					}

					// id is dropped from each dependent's prerequisite set, and a set with one or
					// no entries is cleared outright; once empty, the dependent's sourceRelations
					// entry is removed so the next pass picks it up.
					Set<String> nexts = targetRelations.get(id);
					if (nexts != null) {
						for (String nextId : nexts) {
							Set<String> prevs = sourceRelations.get(nextId);

							if (prevs.size() <= 1) {
								prevs.clear();
							} else {
								prevs.remove(id);
							}

							if (prevs.isEmpty()) {
								sourceRelations.remove(nextId);
							}
						}
					}

					steps.remove(id);
				}
			}
		}
	}

	@Override
	public List<IMRPSubStep> getSubSteps() {
		return null;
	}

	@Override
	public String getStepDesc(Locale locale) {
		return null;
	}

	@Override
	public IMRPEnvProvider getMRPContext() {
		return ctx;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("mmc-mrp, uncaught-error, thread: " + t.getName(), e);
	}

	@Override
	public int getInnerStepCount() {
		// Reports 2 until createStepLog has run, then the next index the shared counter would hand
		// out.
		return stepIdx == null ? 2 : stepIdx.get();
	}

	/**
	 * Wraps one step as a Callable returning its id, so the polling loop knows which step
	 * finished.
	 */
	public static class MRPParallelWrapper implements Callable<String> {
		private String id;

		private IMRPStep step;

		private AtomicInteger stepIdx;

		private int percent;

		public MRPParallelWrapper(String id, IMRPStep step, AtomicInteger stepIdx, int percent) {
			this.id = id;
			this.step = step;
			this.stepIdx = stepIdx;
			this.percent = percent;
		}

		@Override
		public String call() throws Exception {
			// percent was fixed at submit time, so every step in one level logs the same value.
			step.createStepLog(stepIdx.getAndIncrement(), percent);
			step.execute();
			return id;
		}
	}

	/**
	 * Captures the RequestContext of the thread that builds it and fails with
	 * EMPTY_REQUEST_CONTEXT if there is none. Each worker runs its task under its own copy of that
	 * context, wrapped by ThreadLifeCycleManager, is named poolName-1, poolName-2 and so on, and
	 * reports uncaught errors to the given handler.
	 */
	public static class ContextAwareableThreadFactory implements ThreadFactory {
		private AtomicInteger atomicInteger = new AtomicInteger(0);
		private String poolName;
		private Thread.UncaughtExceptionHandler handler;
		private RequestContext rc;

		public ContextAwareableThreadFactory(String poolName, Thread.UncaughtExceptionHandler handler) {
			this.poolName = poolName;
			this.handler = handler;

			rc = RequestContext.get();
			if (rc == null) {
				throw new KDBizException(new ErrorCode("EMPTY_REQUEST_CONTEXT", "EMPTY_REQUEST_CONTEXT"));
			}
		}

		@Override
		public Thread newThread(Runnable runnable) {
			runnable = ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(runnable, RequestContext.copy(rc)));

			Thread worker = new Thread(runnable, this.poolName + "-" + atomicInteger.incrementAndGet());
			worker.setUncaughtExceptionHandler(handler);

			return worker;
		}
	}
}
