/*
 * Drives one MRP calculation run on a worker thread. It starts the state manager's master-check
 * thread, sets up the controller queue and prunes old queues when running by MQ, registers the
 * runner, then executes the steps in order while logging each with a rising percentage. Any
 * throwable ends the loop and becomes a final MRPMRunEnd step with a manual-stop or error-stop
 * status. Whatever happens, the finally block releases the mutex, tears down queue, cache,
 * registration, log and context, marks the master terminated and forces a full GC.
 */
package kd.mmc.mrp.controlnode.framework.runner.worker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.context.OperationContextCreator;
import kd.bos.eye.api.memobj.Meminfo;
import kd.bos.util.ConfigurationUtil;
import kd.mmc.mrp.controlnode.framework.step.MRPMParallelExecuteStep;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunEnd;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.rabbit.RabbitMQEnvProvider;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPCalcStateManager;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.log4j.Logger;

public class MRPRunner implements Runnable {
	private AbstractMRPRunner runner;
	private IMRPEnvProvider ctx;
	private List<IMRPStep> steps;
	private static final Logger logger = Logger.getLogger(MRPRunner.class);
	private MRPCalcStateManager stateManager;

	/**
	 * The state manager is bound to this run's context id and reports worker and manual
	 * termination back through the callback built here.
	 */
	public MRPRunner(IMRPEnvProvider ctx, List<IMRPStep> steps, AbstractMRPRunner runner) {
		this.ctx = ctx;
		this.steps = steps;
		this.runner = runner;
		MRPCalcStateManager.CallBack callback = createCallback();
		this.stateManager = new MRPCalcStateManager(ctx.getMRPContextId(), callback);
	}

	public MRPCalcStateManager getStateManager() {
		return this.stateManager;
	}

	/**
	 * Only worker and manual termination react; a lost or terminated master is ignored by this
	 * callback.
	 */
	private MRPCalcStateManager.CallBack createCallback() {
		return new MRPCalcStateManager.CallBack() {
			public void masterLost() {
			}

			public void masterTerminated() {
			}

			public void workerTerminated() {
				MRPRunner.this.doWorkerTerminated();
			}

			public void manuTerminated() {
				MRPRunner.this.doManuTerminated();
			}
		};
	}

	protected void doManuTerminated() {
		this.ctx.getMQManager().markManuTerminated();
	}

	protected void doWorkerTerminated() {
		this.ctx.getMQManager().markFailed(null, this.stateManager.getTerminatedException());
	}

	public void run() {
		int percent = 0;
		int i = 0;
		IMRPExecuteLogRecorder lr = this.ctx.createLogRecorder();
		try {
			this.stateManager.startMasterCheckThread();
			if (MRPUtil.isByMQ()) {
				this.runner.initMRPControllerMQ();
				try {
					logger.warn(String.format("ctxid: %s, mrprunner-main-inst-mq-provider-info", this.ctx.getMRPContextId()));
					RabbitMQEnvProvider rmqprovider = new RabbitMQEnvProvider();
					// Queue pruning uses the configured day span; a failure here is only logged
					// and the run goes on.
					rmqprovider.clearUnRelatedQueues(this.ctx.getCfgValue(EnvCfgItem.MQ_CLEAR_DAY_SPAN),true);
					logger.warn(
							String.format("ctxid: %s, mrprunner-main-inst-clear-dead-mq-successed", this.ctx.getMRPContextId()));
				} catch (Throwable t) {
					logger.error(String.format("ctxid: %s, mrprunner-main-inst-clear-dead-mq-failed", this.ctx.getMRPContextId()), t);
				}
			}
			MRPCalcManager.registRunner(this.ctx.getMRPContextId(), this.runner);
			// Percentage added per step, rounded up: 3 steps give 34 each. Zero steps make the
			// division throw, which lands in the catch as an error stop.
			int n = new BigDecimal("100").divide(new BigDecimal(this.steps.size()), 0, RoundingMode.UP).intValue();
			// A single step would reach 100 at once, so it is capped at 90.
			if (n >= 100) {
				n = 90;
			}
			lr.initMRPRunLog();
			int stepSize = this.steps.size();
			Iterator<IMRPStep> iter = this.steps.iterator();
			while (iter.hasNext()) {
				i++;
				percent += n;
				IMRPStep step = iter.next();
				if (percent > 100)
					percent = 100;
				// Keeps 100 for the last step: with 11 steps of 10, step 10 reaches 100 but is
				// logged as 99, and step 11 clamps 109 to 100.
				if (percent == 100 && i != stepSize && iter.hasNext())
					percent = 99;
				step.createStepLog(i, percent);
				this.ctx.testEnvStatus();
				step.execute();
				// After a parallel step the counters switch to its inner steps: with 5 steps and a
				// parallel step at i=2 holding 4 inner steps, stepSize becomes 5-2+3=6 and i
				// becomes 3.
				if (step instanceof MRPMParallelExecuteStep) {
					int innerCount = ((MRPMParallelExecuteStep) step).getInnerStepCount() - 1;
					stepSize -= i;
					stepSize += innerCount;
					i = innerCount;
				}
				// A step may leave an MRPBizException in the thread cache instead of throwing; it
				// is removed so it does not linger on this thread, then rethrown into the catch.
				MRPBizException exception = (MRPBizException) ThreadCache.get("exception");
				if (exception != null) {
					ThreadCache.remove("exception");
					throw exception;
				}
				// Executed steps are removed, so after a failure the list holds the failing step
				// and those not yet run.
				iter.remove();
			}
		} catch (Throwable e) {
			logger.error("MRPRunner:", e);
			MRPExecuteStatus status;
			if (e instanceof MRPManuStopException) {
				status = MRPExecuteStatus.MANU_STOP;
			} else {
				status = MRPExecuteStatus.ERROR_STOP;
			}
			// If a parallel step is still pending, the end step's number is taken from its inner
			// step count.
			Iterator<IMRPStep> iter = this.steps.iterator();
			while (iter.hasNext()) {
				IMRPStep step = iter.next();
				if (step instanceof MRPMParallelExecuteStep) {
					i = ((MRPMParallelExecuteStep) step).getInnerStepCount() - 1;
					break;
				}
			}
			// The end step gets the original throwable and status; a failure inside it is only
			// logged.
			MRPMRunEnd step = new MRPMRunEnd(this.ctx, e, status);
			if (percent > 100)
				percent = 100;
			try {
				step.createStepLog(i + 1, percent);
				step.execute();
			} catch (Throwable t) {
				logger.error("MRPRunner", t);
			}
		} finally {
			// Most cleanup calls sit in their own try, so one failure is logged and the later ones
			// still run.
			try {
				this.runner.releaseMutex();
			} catch (Throwable t) {
				logger.error("MRPRunner", t);
			}
			if (MRPUtil.isByMQ()) {
				try {
					this.ctx.getMQManager().destroyMRPControllerMQ(this.ctx.getMRPContextId());
				} catch (Throwable t) {
					logger.error("MRPRunner", t);
				}
			}
			MRPCacheManager.clearCache(this.ctx);
			try {
				MRPCalcManager.destroyRunner(this.ctx.getMRPContextId());
			} catch (Throwable t) {
				logger.error("MRPRunner", t);
			}
			try {
				lr.saveStepLog(true);
			} catch (Throwable t) {
				logger.error("MRPRunner", t);
			}
			try {
				this.ctx.tearDown();
			} catch (Throwable t) {
				logger.error("MRPRunner", t);
			}
			onTerminated();
			doFullGC();
		}
	}

	private static final Pattern pattern = Pattern.compile("[\\S]+");
	private static final String PATH_SEPARATOR = "/";
	private static int PID = -1;

	// Runs "jmap -histo:live" on this process, which forces a full GC.
	private void doFullGC() {
		OperationContextCreator.getOrCreateForBos();
		if (PID < 0) {
			try {
				RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
				String name = runtime.getName();
				// Takes the pid from the part of the runtime name before '@'. A failure stores 0
				// and skips this GC, and later calls do not repeat the lookup.
				PID = Integer.parseInt(name.substring(0, name.indexOf('@')));
			} catch (Exception e) {
				logger.error("mrprunner-get-pid-error:", e);
				PID = 0;
				return;
			}
		}
		String params = " -histo:live ";
		try {
			Process ps = null;
			String cmd = null;
			String cmdPath = ConfigurationUtil.getString("JAVA_HOME");
			// Joins JAVA_HOME and bin/jmap with exactly one slash whether or not the configured
			// path ends in one.
			if (cmdPath.endsWith(PATH_SEPARATOR)) {
				cmd = cmdPath + "bin/jmap" + params + PID;
			} else {
				cmd = cmdPath + PATH_SEPARATOR + "bin/jmap" + params + PID;
			}
			ps = Runtime.getRuntime().exec(cmd);
			try (InputStream inputStream = ps.getInputStream();
					InputStream errorStream = ps.getErrorStream();
					OutputStream outputStream = ps.getOutputStream();
					InputStreamReader isr = new InputStreamReader(inputStream);
					BufferedReader br = new BufferedReader(isr);) {
				String line = null;
				boolean startinfo = false;
				// The output is read to the end; rows are parsed only after the dashed separator
				// line.
				while ((line = br.readLine()) != null) {
					if (line.contains("--------------")) {
						startinfo = true;
					} else {
						// A line counts as a data row when it has ':' (the rank column) or lacks
						// "Total", which drops the closing summary line.
						if (startinfo && (!line.contains("Total") || line.contains(":"))) {
							Matcher matcher = pattern.matcher(line);
							int index = 1;
							Meminfo info = new Meminfo();
							// Whitespace-separated tokens: the 1st is the rank, the 2nd the
							// instance count, the 3rd the byte total and the 4th the class name.
							while (matcher.find()) {
								if (index == 2) {
									info.setInstances(Integer.parseInt(matcher.group()));
								}
								if (index == 3) {
									info.setBytes(Long.parseLong(matcher.group()));
								}
								if (index == 4) {
									info.setClsName(matcher.group());
								}
								index++;
							}
						}

					}
				}
			}
		} catch (Throwable iex) {
			logger.error("mrprunner-fullgc-error:", iex);
		}

	}

	/**
	 * Marks the master terminated, stops the master worker, clears the cache again, then shuts
	 * down and unregisters any context still registered for this id.
	 */
	private void onTerminated() {
		try {
			this.stateManager.setMasterTerminated();
		} catch (Throwable t) {
			logger.error("MRPRunner", t);
		}
		this.stateManager.stopMasterWorker();
		MRPCacheManager.clearCache(this.ctx);
		String mrpContextId = this.ctx.getMRPContextId();
		IMRPEnvProvider ctx = MRPCalcManager.getContext(mrpContextId);
		if (ctx != null) {
			ctx.setShutdown();
			MRPCalcManager.removeContext(mrpContextId);
		}
		logger.info("MRPRunner (ctxId=" + mrpContextId + ") terminated");
	}
}
