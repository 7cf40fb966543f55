/*
 * The inventory levels of the plan's supply organizations, loaded once; null when there are none.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashSet;

import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;

public class InventoryModel {

	private final PlanModel planModel;

	private InvLevel invLevel;

	private boolean loaded;

	public InventoryModel(PlanModel planModel) {
		this.planModel = planModel;
	}

	public synchronized InvLevel getInvLevel() {
		if (!loaded) {
			InvLevel level = new InvLevel(MRPUtil.setStringParseLong(new HashSet<>(planModel.getSupplyorgs())));
			invLevel = level.isEmpty() ? null : level;
			loaded = true;
		}
		return invLevel;
	}
}
