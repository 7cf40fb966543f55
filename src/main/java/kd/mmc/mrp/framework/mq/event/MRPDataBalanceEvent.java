/*
 * The net demand of one material, or one replace group, on one low-level-code layer.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataBalanceEvent extends MRPEvent {

	@Override
	public String getDefaultResolver() {
		return "kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver";
	}
}
