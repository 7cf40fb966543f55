/*
 * Clears one batch of bills left by earlier runs: plan orders of the run's output entity for
 * "po-clear", collaborative plan bills for "colPlanBill-clear".
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.clear;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.IMRPEventResolver;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MRPPlanOrderClearResolver implements IMRPEventResolver {

	@Override
	public Map<String, Integer> execute(MRPEvent evt, IMRPEnvProvider ctx) {
		String entity = "colPlanBill-clear".equals(evt.getParam(MultiThreadCacheKey.KEY_MODEL_ID))
				? "mrp_collaborativeorder" : ctx.getService(RequireDataModel.class).getOutputType();
		Object ids = JSON.parseArray(evt.getParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS).toString(), Long.class);
		Map<String, Integer> stats = new HashMap<>();
		stats.put("CLEAR_COUNT", DeleteServiceHelper.delete(entity, new QFilter[] { new QFilter("id", "in", ids) }));
		return stats;
	}
}
