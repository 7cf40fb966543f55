/*
 * Turns the work-in-process supply of one material into requirements of its components.
 */
package kd.mmc.mrp.framework.mq.event;

public class CPSWIPSupply2RequireEvent extends MRPEvent {

	@Override
	public String getDefaultResolver() {
		return "kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSWIPSupply2RequireResolver";
	}
}
