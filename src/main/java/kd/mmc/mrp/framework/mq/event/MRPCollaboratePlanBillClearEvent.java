/*
 * Clears a batch of collaborative plan bills left by earlier runs.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPCollaboratePlanBillClearEvent extends MRPEvent {

	@Override
	public String getDefaultResolver() {
		return "kd.mmc.mrp.calcnode.framework.mq.resolver.clear.MRPPlanOrderClearResolver";
	}
}
