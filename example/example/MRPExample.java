/*
 * Does the host's part of one MRP run: fills the platform stand-in's database with the example
 * plan and data, builds the run context and a runner (MRPRunner4SMaterPlan for material A, or
 * MRPRunner4SPlan for sales order SO-1000 with "bills"), starts it, waits, and prints the run log,
 * each step's log and the rows that the run wrote. "stop" sends a stop request as the platform's
 * stop button would; "mq" runs the events through the in-memory broker.
 */
package example;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Config;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4SMaterPlan;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4SPlan;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.utils.MRPCalcStateManager;

public class MRPExample {

	public static void main(String[] args) throws Exception {
		List<String> options = Arrays.asList(args);
		if (options.contains("mq")) {
			System.setProperty("mrp.byMQ", "true");
		}
		DB.execute(DBRoute.of("scm"), "RUNSCRIPT FROM 'example/mrp-example-data.sql'");
		RequestContext.set(new RequestContext(1L));
		KDCloudCPSEnv ctx = new KDCloudCPSEnv("1", Collections.emptyMap());
		Set<String> materials = new HashSet<>(Collections.singleton("1"));
		MRPRunner4Config runner = options.contains("bills")
				? new MRPRunner4SPlan(Collections.singletonMap(1000L, Collections.singletonList(new Object[] { 1000L, 1001L })), materials)
				: new MRPRunner4SMaterPlan(materials);
		if (options.contains("stop")) {
			MRPCalcStateManager.requestStop(ctx.getMRPContextId());
		}
		runner.start(ctx).join();

		Object logId = ctx.getRunLog().get("id");
		String number = ctx.getRunLogNumber();
		print("mrp_calculatelog", "number,calculatestatus,startdate,enddate,summin", "fid = ?", logId);
		print("mrp_calculatelog.entryentity", "stepidx,entrystep,entrypercent,entrydataamount,entryresult,entrydetailmsg", "fid = ?", logId);
		print("mrp_calculatelog.subentryentity", "parentstep,subidx,entrystep,entryprocessdata,entryresult,entrydetailmsg", "fid = ?", logId);
		if (ctx.bomDatas() != null) {
			System.out.println("== low-level codes");
			List<Set<String>> llc = ctx.bomDatas().getLLC();
			for (int i = 0; i < llc.size(); i++) {
				System.out.println("llc=" + i + "  materials=" + llc.get(i));
			}
		}
		print("mrp_calcdetail", "id,caculatelog", "fcaculatelog = ?", number);
		print("mrp_caldetailentry", "material,supplybillno,supplyqty,adjustsuggest,adjustqty,demandbillno",
				"fid in (select fid from t_mrp_calcdetail where fcaculatelog = ?)", number);
		print("mrp_planorder", "billno,material,qty,orderdate,billstatus,isautoaudit,isautodrop,planoperatenum,demandbillno", "fplanoperatenum = ?", number);
		print("mrp_peginfodataentry", "material,supplybillno,demandbillno,qty", "fid in (select fid from t_mrp_peginfodata where fbillno = ?)", number);
		print("mrp_adjustsuggest", "billno,materiel,adjustsuggest,qty,suggestdate,supplier,purchaser", "fplannum = ?", logId);
		print("mrp_pur_fctdata", "id,caculatelog,dateinfo_tag", "fcaculatelog = ?", number);
		print("mrp_pur_fctentry", "materialid,datatype,totalqty,wasteqty,dateqty_tag",
				"fid in (select fid from t_mrp_pur_fctdata where fcaculatelog = ?)", number);
	}

	private static void print(String entity, String fields, String where, Object value) {
		System.out.println("== " + entity);
		String table = "t_" + entity.replace('.', '_');
		DB.query(DBRoute.of("scm"), "select * from " + table + " where " + where,
				new Object[] { value }, rs -> {
					while (rs.next()) {
						StringBuilder line = new StringBuilder();
						for (String field : fields.split(",")) {
							line.append(field).append('=').append(rs.getObject("f" + field)).append("  ");
						}
						System.out.println(line);
					}
					return null;
				});
	}
}
