/*
 * Saves planned-order results by dispatching a DispatchMRPSavePlanOrderDataEvent tagged "po" and
 * adds the count it returns to the step's dataAmount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.mmc.mrp.framework.IDispatchEvent;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.DispatchMRPSavePlanOrderDataEvent;

/**
 * 保存计划订单计算结果
 */
public class MRPMSavePlanOrderDatas extends AbstractMRPStep {

	public MRPMSavePlanOrderDatas(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	public String getStepDesc(Locale locale) {
		return Tips.getGenPlanorders();
	}

	@Override
	protected void innerExecute() {
		dataAmount += savePlanOrders();
	}

	private int savePlanOrders() {
		// A new event is built on each call; the int from dispatchEvent is the only result kept.
		IDispatchEvent iDispatchEvent = new DispatchMRPSavePlanOrderDataEvent(ctx, "po");
		return iDispatchEvent.dispatchEvent();
	}

}
