/*
 * Base of the steps that prepare a data table for the run: innerExecute pumps the data.
 */
package kd.mmc.mrp.controlnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

public abstract class AbstractPMRPMDataInitStep<T> extends AbstractMRPStep {

	public AbstractPMRPMDataInitStep(IMRPEnvProvider ctx) {
		super(ctx);
	}

	protected abstract T pumpDatas();

	@Override
	protected void innerExecute() {
		pumpDatas();
	}
}
