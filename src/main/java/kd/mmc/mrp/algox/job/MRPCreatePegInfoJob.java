/*
 * Builds the pegging data of a run: one mrp_peginfodata record numbered with the run log number,
 * whose entries tie each supply of the run (planned orders included) to the demands it meets.
 * Returns the number of entries.
 */
package kd.mmc.mrp.algox.job;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.runner.MRPCalcManager;

public class MRPCreatePegInfoJob {

	private final Date planDate;

	public MRPCreatePegInfoJob(Date planDate) {
		this.planDate = planDate;
	}

	@SuppressWarnings("unchecked")
	public int execute(String ctxId, String runLogNumber) {
		IMRPEnvProvider ctx = MRPCalcManager.getContext(ctxId);
		ORM orm = ORM.create();
		DynamicObject head = orm.newDynamicObject("mrp_peginfodata");
		head.set("id", orm.genLongId("mrp_peginfodata"));
		head.set("billno", runLogNumber);
		head.set("mrpplan", Long.valueOf(ctx.getPlanId()));
		head.set("createtime", planDate);
		int count = 0;
		for (Map<String, Object> detail : MRPCacheManager.getInst().getAllMaterialDetails(ctx)) {
			for (Map<String, Object> peg : (List<Map<String, Object>>) detail.get("pegs")) {
				DynamicObject entry = new DynamicObject("mrp_peginfodata.entryentity");
				entry.set("material", detail.get("material"));
				entry.set("supplybillf7", detail.get("supplybillf7"));
				entry.set("supplybillno", detail.get("supplybillno"));
				entry.set("demandbillf7", peg.get("demandbillf7"));
				entry.set("demandbillno", peg.get("demandbillno"));
				entry.set("qty", peg.get("qty"));
				head.getDynamicObjectCollection("entryentity").add(entry);
				count++;
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { head });
		return count;
	}
}
