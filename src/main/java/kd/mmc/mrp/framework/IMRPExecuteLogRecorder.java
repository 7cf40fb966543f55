/*
 * Writes the run log of one MRP run with its step entries and sub-step entries. Every recorder of
 * one run shares the same log; the current step is the one last opened on the calling thread.
 */
package kd.mmc.mrp.framework;

import java.util.Date;

public interface IMRPExecuteLogRecorder {

	void initMRPRunLog();

	/** Opens the step entry that later updates on this thread write to. */
	void createStepLog(int stepIdx, String desc, int percent);

	/** Writes the step's data amount and time, and marks it finished unless a result was set. */
	void finishStepLog(int dataAmount, long millis);

	void saveStepLog(boolean isFinal);

	void updateStepLog(String field, Object value);

	void updateRunLog(String field, Object value);

	Date getLogStartDate();

	void createSubStepLog(int idx, String desc, int parentStepIdx);

	/** idx is the 0-based position of the sub-step among the current step's sub-steps. */
	void updateSubStepLog(int idx, String field, Object value);

	int getLogIdx();
}
