/*
 * Writes the run log (mrp_calculatelog) of one MRP run: its step entries (entryentity) and the
 * sub-step entries of each step (subentryentity, by parentstep). The recorders of one run share
 * one RunLogState; the current step is the one last opened on the calling thread, else the one
 * last opened at all.
 */
package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

public class MRPExecuteLogRecorder implements IMRPExecuteLogRecorder {

	/**
	 * One state per run. Every read and write of it goes through synchronized (state), which
	 * serializes the recorders of all threads.
	 */
	public static class RunLogState {
		private final DynamicObject runLog;
		private final Map<Integer, DynamicObject> steps = new HashMap<>();
		private final Map<Integer, List<DynamicObject>> subSteps = new HashMap<>();
		/**
		 * current holds the step last opened on each thread, and last holds the step last opened
		 * by any thread.
		 */
		private final ThreadLocal<Integer> current = new ThreadLocal<>();
		private Integer last;

		public RunLogState(DynamicObject runLog) {
			this.runLog = runLog;
		}
	}

	private final RunLogState state;

	public MRPExecuteLogRecorder(RunLogState state) {
		this.state = state;
	}

	@Override
	public void initMRPRunLog() {
		// Marks the run as RUNNING, stamps the start date and saves the whole log.
		synchronized (state) {
			state.runLog.set("calculatestatus", MRPExecuteStatus.RUNNING.getValue());
			state.runLog.set("startdate", new Date());
			saveStepLog(false);
		}
	}

	@Override
	public void createStepLog(int stepIdx, String desc, int percent) {
		synchronized (state) {
			DynamicObject entry = new DynamicObject("mrp_calculatelog.entryentity");
			entry.set("stepidx", stepIdx);
			entry.set("entrystep", desc);
			entry.set("entrypercent", percent);
			entry.set("entryresult", MRPExecuteStatus.RUNNING.getAlias());
			state.runLog.getDynamicObjectCollection("entryentity").add(entry);
			// A repeated stepIdx replaces the map entry, but the earlier entry stays in
			// entryentity.
			state.steps.put(stepIdx, entry);
			// Setting both values makes this thread's later calls target the new step, while
			// threads that never opened a step fall back to it through last.
			state.current.set(stepIdx);
			state.last = stepIdx;
		}
	}

	@Override
	public void finishStepLog(int dataAmount, long millis) {
		synchronized (state) {
			DynamicObject entry = currentStep();
			entry.set("entrydataamount", dataAmount);
			// Minutes rounded up to two decimals. For example, 90000 ms gives "1.50", 1 ms gives
			// "0.01" and 0 ms gives "0.00".
			entry.set("entryoperatmin", BigDecimal.valueOf(millis).divide(BigDecimal.valueOf(60000L), 2, RoundingMode.CEILING).toPlainString());
			// Only a RUNNING entry becomes FINISHED, so a stop status already set through
			// updateStepLog is kept.
			if (MRPExecuteStatus.RUNNING.getAlias().equals(entry.getString("entryresult"))) {
				entry.set("entryresult", MRPExecuteStatus.FINISHED.getAlias());
			}
		}
	}

	private DynamicObject currentStep() {
		return state.steps.get(getLogIdx());
	}

	@Override
	public void saveStepLog(boolean isFinal) {
		synchronized (state) {
			SaveServiceHelper.save(new DynamicObject[] { state.runLog });
		}
	}

	@Override
	public void updateStepLog(String field, Object value) {
		synchronized (state) {
			currentStep().set(field, value);
		}
	}

	@Override
	public void updateRunLog(String field, Object value) {
		synchronized (state) {
			state.runLog.set(field, value);
		}
	}

	@Override
	public Date getLogStartDate() {
		synchronized (state) {
			return state.runLog.getDate("startdate");
		}
	}

	@Override
	public void createSubStepLog(int idx, String desc, int parentStepIdx) {
		synchronized (state) {
			DynamicObject entry = new DynamicObject("mrp_calculatelog.subentryentity");
			entry.set("parentstep", parentStepIdx);
			entry.set("subidx", idx);
			entry.set("entrystep", desc);
			entry.set("entryresult", MRPExecuteStatus.RUNNING.getAlias());
			state.runLog.getDynamicObjectCollection("subentryentity").add(entry);
			// Sub-steps are grouped by parent step in creation order. updateSubStepLog addresses
			// them by list position, not by subidx.
			state.subSteps.computeIfAbsent(parentStepIdx, k -> new ArrayList<>()).add(entry);
		}
	}

	@Override
	public void updateSubStepLog(int idx, String field, Object value) {
		synchronized (state) {
			// Reads the list of the step current on the calling thread, so parentStepIdx at
			// creation must equal that step's index.
			state.subSteps.get(getLogIdx()).get(idx).set(field, value);
		}
	}

	@Override
	public int getLogIdx() {
		synchronized (state) {
			Integer idx = state.current.get();
			// Before any step is opened, both values are null, and unboxing last throws
			// NullPointerException.
			return idx != null ? idx : state.last;
		}
	}
}
