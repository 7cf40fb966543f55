/*
 * Clears a batch of plan orders left by earlier runs.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPPlanOrderClearEvent extends MRPEvent {

	@Override
	public String getDefaultResolver() {
		return "kd.mmc.mrp.calcnode.framework.mq.resolver.clear.MRPPlanOrderClearResolver";
	}
}
