/*
 * Base of the MRP steps: createStepLog opens the step's entry in the run log, and execute runs
 * innerExecute, then writes the step's data amount and time to that entry.
 */
package kd.mmc.mrp.framework.step;

import java.util.List;
import java.util.Locale;

import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

public abstract class AbstractMRPStep implements IMRPStep {

	protected IMRPEnvProvider ctx;

	protected IMRPExecuteLogRecorder lr;

	/** The step's data amount, written to its log entry. */
	protected int dataAmount;

	protected int stepIdx;

	public AbstractMRPStep(IMRPEnvProvider ctx) {
		this.ctx = ctx;
		this.lr = ctx.createLogRecorder();
	}

	protected abstract void innerExecute();

	@Override
	public void createStepLog(int stepIdx, int percent) {
		this.stepIdx = stepIdx;
		lr.createStepLog(stepIdx, getStepDesc(Locale.getDefault()), percent);
		lr.saveStepLog(false);
	}

	@Override
	public void execute() {
		long start = System.currentTimeMillis();
		try {
			innerExecute();
		} catch (RuntimeException e) {
			lr.updateStepLog("entryresult", (e instanceof MRPManuStopException ? MRPExecuteStatus.MANU_STOP : MRPExecuteStatus.ERROR_STOP).getAlias());
			throw e;
		}
		lr.finishStepLog(dataAmount, System.currentTimeMillis() - start);
		lr.saveStepLog(false);
	}

	@Override
	public List<IMRPSubStep> getSubSteps() {
		return null;
	}

	@Override
	public IMRPEnvProvider getMRPContext() {
		return ctx;
	}

	@Override
	public int getInnerStepCount() {
		return 1;
	}
}
