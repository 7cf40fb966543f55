/*
 * Caches the selected bills before the step run: each map entry's row list goes as JSON into the
 * "selectbills" sub-cache under a key built from the context id and the entry's key. Then the
 * material ids and the total row count are stored, and only after that does the parent calc run
 * the steps.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.step.IMRPStep;

public class MRPRunner4SPlan extends MRPRunner4Config {
	private final Map<Long, List<Object[]>> selectBills;
	private final Set<String> mIds;

	public MRPRunner4SPlan(Map<Long, List<Object[]>> selectBills, Set<String> mIds) {
		this.selectBills = selectBills;
		this.mIds = mIds;
	}

	protected void calc(List<IMRPStep> steps) {
		int selectBillSize = 0;
		for (Map.Entry<Long, List<Object[]>> entry : this.selectBills.entrySet()) {
			MRPCacheManager.getInst().putSubData(this.ctx, "selectbills",
					MRPRuntimeConsts.getSelectBillDataKey(this.ctx.getMRPContextId(), entry.getKey()),
					JSON.toJSONString(entry.getValue(), SerializerFeature.DisableCircularReferenceDetect));
			// Rows are counted, not map entries: two keys holding 3 and 2 rows give a size of 5.
			selectBillSize += entry.getValue().size();
		}
		MRPCacheManager.getInst().putData(this.ctx, MRPRuntimeConsts.getSelectBillMaterialKey(this.ctx.getMRPContextId()),
				JSON.toJSONString(this.mIds));
		MRPCacheManager.getInst().putData(this.ctx, MRPRuntimeConsts.getSelectBillSizeKey(this.ctx.getMRPContextId()),
				String.valueOf(selectBillSize));
		super.calc(steps);
	}
}
