/*
 * Stores the selected material ids as a JSON array, and their count as text, in the MRP cache
 * under keys built from the context id, then runs the inherited step calculation.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Set;

import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.step.IMRPStep;

public class MRPRunner4SMaterPlan extends MRPRunner4Config {
	private final Set<String> mIds;

	public MRPRunner4SMaterPlan(Set<String> mIds) {
		this.mIds = mIds;
	}

	@Override
	protected void calc(List<IMRPStep> steps) {
		MRPCacheManager.getInst().putData(this.ctx,
				MRPRuntimeConsts.getSelectBillMaterialKey(this.ctx.getMRPContextId()),
				JSON.toJSONString(this.mIds));
		MRPCacheManager.getInst().putData(this.ctx,
				MRPRuntimeConsts.getSelectMaterialSizeKey(this.ctx.getMRPContextId()),
				String.valueOf(this.mIds.size()));
		// Both entries are written before the inherited calc so they are in place once the steps
		// run.
		super.calc(steps);
	}
}
