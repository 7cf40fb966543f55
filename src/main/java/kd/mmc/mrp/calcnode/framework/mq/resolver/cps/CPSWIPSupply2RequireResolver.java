/*
 * Turns the work-in-process supply of one material into requirements: each open production order
 * (pom_mftorder, quantity less finished quantity) of the plan's supply organizations asks its
 * components (the order's entries: material and quantity per unit) for the open quantity, due on
 * the order date. In a run on selected bills only selected materials are turned.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventResolver;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.MRPUtil;

public class CPSWIPSupply2RequireResolver implements IMRPEventResolver {

	@Override
	public Map<String, Integer> execute(MRPEvent evt, IMRPEnvProvider ctx) {
		String materialId = (String) evt.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID);
		Map<String, Integer> stats = new HashMap<>();
		if (Boolean.TRUE.equals(evt.getParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN))) {
			String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()));
			if (json != null && !JSON.parseArray(json, String.class).contains(materialId)) {
				return stats;
			}
		}
		RequireDataModel requireData = ctx.getService(RequireDataModel.class);
		QFilter orgFilter = new QFilter("org", "in", MRPUtil.setStringParseLong(new HashSet<>(ctx.getService(PlanModel.class).getSupplyorgs())));
		int count = 0;
		for (DynamicObject order : BusinessDataServiceHelper.load("pom_mftorder", "id,billno,material,qty,finishqty,date,org",
				new QFilter[] { new QFilter("material", "=", Long.valueOf(materialId)), orgFilter })) {
			BigDecimal open = MRPUtil.toBigDecimal(order.get("qty")).subtract(MRPUtil.toBigDecimal(order.get("finishqty")));
			if (open.signum() <= 0) {
				continue;
			}
			for (DynamicObject entry : order.getDynamicObjectCollection("entryentity")) {
				requireData.addRequire(entry.getString("material"), "pom_mftorder", order.getLong("id"), entry.getLong("id"),
						order.getString("billno"), open.multiply(MRPUtil.toBigDecimal(entry.get("qtyper"))), order.getDate("date").getTime(),
						order.getLong("org"));
				ctx.bomDatas().getRequireMaterials().add(entry.getString("material"));
				count++;
			}
		}
		stats.put("REQUIRE_COUNT", count);
		return stats;
	}
}
