/*
 * Fetches the requirement data of one data source (mrp_resource_dataconfig): the rows of its
 * source bill in the plan's requirement organizations, narrowed by the event's custom filter when
 * set, become requirements. The row count and the time cost are left in the cache, and the count
 * in the event's sub-step log.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventResolver;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPRequireDataQueryResolver implements IMRPEventResolver {

	@Override
	public Map<String, Integer> execute(MRPEvent evt, IMRPEnvProvider ctx) {
		// Start time of the cost cached at the end, so the cost includes the config lookup and the
		// query.
		long start = System.currentTimeMillis();
		String modelId = (String) evt.getParam(MultiThreadCacheKey.KEY_MODEL_ID);
		// The event's model id must name an existing data config, as get(0) fails when none
		// matches. The source bill is read through the config's field transfer.
		DynamicObject config = QueryServiceHelper.query("mrp_resource_dataconfig", "id,billfieldtransfer.srcbill srcbill",
				new QFilter[] { new QFilter("id", "=", Long.valueOf(modelId)) }).get(0);
		String srcBill = config.getString("srcbill");
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("org", "in", MRPUtil.setStringParseLong(ctx.getService(PlanModel.class).getRequirorgs())));
		Object custom = evt.getParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER);
		if (custom != null) {
			// The custom filter arrives serialized and is added beside the organization filter, so
			// both apply.
			filters.add(QFilter.fromSerializedString(custom.toString()));
		}
		RequireDataModel requireData = ctx.getService(RequireDataModel.class);
		int count = 0;
		// Each row's id serves as both bill id and entry id. A row with no date fails on getTime.
		for (DynamicObject row : QueryServiceHelper.query(srcBill, "id,billno,material,qty,date,org", filters.toArray(new QFilter[0]))) {
			requireData.addRequire(row.getString("material"), srcBill, row.getLong("id"), row.getLong("id"), row.getString("billno"),
					row.getBigDecimal("qty"), row.getDate("date").getTime(), row.getLong("org"));
			// The material is also recorded among the run's requirement materials.
			ctx.bomDatas().getRequireMaterials().add(row.getString("material"));
			count++;
		}
		// Row count and cost are keyed by model id, so each data source keeps its own figures.
		MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(modelId), String.valueOf(count));
		MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId),
				String.valueOf(System.currentTimeMillis() - start));
		// Without a recorder, the sub-step log is left alone. Otherwise the entry at the event's
		// sub-step index minus one gets the count.
		if (evt.getRecorder() != null) {
			evt.getRecorder().updateSubStepLog(evt.getSubStepIdx() - 1, "entryprocessdata", count);
		}
		Map<String, Integer> stats = new HashMap<>();
		stats.put("REQUIRE_COUNT", count);
		return stats;
	}
}
