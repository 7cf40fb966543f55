package kd.mmc.mrp.controlnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.broker.MemoryBroker;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Config;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4SMaterPlan;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4SPlan;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.utils.MRPCalcStateManager;

/** Runs the example plan through the runners and reads back what the steps wrote. */
public class MRPRunTest {

	private static final DBRoute ROUTE = DBRoute.of("scm");

	@BeforeEach
	void loadData() {
		DB.execute(ROUTE, "DROP ALL OBJECTS");
		DB.execute(ROUTE, "RUNSCRIPT FROM 'classpath:/mrp-schema.sql'");
		DB.execute(ROUTE, "RUNSCRIPT FROM 'example/mrp-example-data.sql'");
		RequestContext.set(new RequestContext(1L));
	}

	@AfterEach
	void clearSettings() {
		System.clearProperty("mrp.byMQ");
	}

	private static KDCloudCPSEnv run(MRPRunner4Config runner) throws InterruptedException {
		return run(runner, new KDCloudCPSEnv("1", Collections.emptyMap()));
	}

	private static KDCloudCPSEnv run(MRPRunner4Config runner, KDCloudCPSEnv ctx) throws InterruptedException {
		runner.start(ctx).join();
		return ctx;
	}

	/** A context that runs hook each time a step or event reads a material's plan information. */
	private static KDCloudCPSEnv onPlanInfo(Consumer<KDCloudCPSEnv> hook) {
		return new KDCloudCPSEnv("1", Collections.emptyMap()) {
			@Override
			public HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId) {
				hook.accept(this);
				return super.getMaterialPlanInfo(materialId, orgId);
			}
		};
	}

	private static MRPRunner4SMaterPlan materialA() {
		return new MRPRunner4SMaterPlan(new HashSet<>(Collections.singleton("1")));
	}

	private static KDCloudCPSEnv runMaterialA() throws InterruptedException {
		return run(materialA());
	}

	private static List<List<Object>> rows(String sql, Object... params) {
		return DB.query(ROUTE, sql, params, rs -> {
			List<List<Object>> rows = new ArrayList<>();
			while (rs.next()) {
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getObject(i) instanceof BigDecimal ? ((BigDecimal) rs.getObject(i)).stripTrailingZeros().toPlainString() : rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		});
	}

	private static String status(KDCloudCPSEnv ctx) {
		return (String) rows("select fcalculatestatus from t_mrp_calculatelog where fid = ?", ctx.getRunLog().get("id")).get(0).get(0);
	}

	private static Map<Object, Object> planOrderQtys(KDCloudCPSEnv ctx) {
		Map<Object, Object> qtys = new HashMap<>();
		rows("select fmaterial, sum(fqty) from t_mrp_planorder where fplanoperatenum = ? group by fmaterial", ctx.getRunLogNumber())
				.forEach(r -> qtys.put(r.get(0), r.get(1)));
		return qtys;
	}

	private static List<List<Object>> adjustments(KDCloudCPSEnv ctx) {
		return rows("select fbillno, fadjustsuggest, fsupplier, fpurchaser, fqty from t_mrp_adjustsuggest where fplannum = ? order by fbillno", ctx.getRunLog().get("id"));
	}

	private static List<List<Object>> steps(KDCloudCPSEnv ctx) {
		return rows("select fentrystep, fentrydataamount, fentryresult, fentrydetailmsg from t_mrp_calculatelog_entryentity where fid = ? order by fstepidx",
				ctx.getRunLog().get("id"));
	}

	@Test
	void materialPlanNetsDemandLayerByLayer() throws Exception {
		int setups = CountingPlugIn.setups.get();
		int executes = CountingPlugIn.executes.get();
		int tearDowns = CountingPlugIn.tearDowns.get();
		KDCloudCPSEnv ctx = runMaterialA();
		assertEquals("C", status(ctx));
		// 10 A less 4 in stock; 2 B per A less 2 in stock and MO-80's open 2; 3 C per B and MO-80's
		// 6 C less 5 in stock and the purchase orders' 24; D's 6 are in stock.
		Map<Object, Object> expected = new HashMap<>();
		expected.put(1L, "6");
		expected.put(2L, "8");
		expected.put(3L, "1");
		assertEquals(expected, planOrderQtys(ctx));
		// One sub-step a layer: A, then B, then C; the plug-in is set up once, runs once a layer and is torn down once.
		assertEquals(Arrays.asList("计算第0层的物料", "计算第1层的物料", "计算第2层的物料"),
				rows("select fentrystep from t_mrp_calculatelog_subentryentity where fid = ? order by fsubidx", ctx.getRunLog().get("id"))
						.stream().map(r -> r.get(0)).collect(java.util.stream.Collectors.toList()));
		assertEquals(setups + 1, CountingPlugIn.setups.get());
		assertEquals(executes + 3, CountingPlugIn.executes.get());
		assertEquals(tearDowns + 1, CountingPlugIn.tearDowns.get());
		assertTrue(steps(ctx).stream().allMatch(s -> "执行完成".equals(s.get(2))));
	}

	@Test
	void aMaterialReachedAtTwoDepthsSitsOnItsDeepestLayer() throws Exception {
		// A also needs 1 C directly, besides the 3 C of each B.
		DB.execute(ROUTE, "insert into t_mrp_bom_entryentity (fid, fentryid, fseq, fchild, fratio) values (21, 213, 3, 3, 1)");
		KDCloudCPSEnv ctx = runMaterialA();
		assertEquals(Arrays.asList(Collections.singleton("1"), new HashSet<>(Arrays.asList("2", "4")), Collections.singleton("3")), ctx.bomDatas().getLLC());
	}

	@Test
	void theCpsRunnerCodesTheWholeBomWhateverTheSelection() throws Exception {
		DB.execute(ROUTE, "update t_mrp_plan set frunmode = 'mrp_cps_runner'");
		KDCloudCPSEnv ctx = run(new MRPRunner4SMaterPlan(new HashSet<>(Collections.singleton("2"))));
		assertEquals(Arrays.asList(Collections.singleton("1"), new HashSet<>(Arrays.asList("2", "4")), Collections.singleton("3")), ctx.bomDatas().getLLC());
	}

	@Test
	void theStepGroupAuditsAfterPeggingAndGivesEachStepItsOwnIndex() throws Exception {
		// Step starts and finishes, by step index, in the order the recorders see them.
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		KDCloudCPSEnv ctx = run(materialA(), new KDCloudCPSEnv("1", Collections.emptyMap()) {
			@Override
			public IMRPExecuteLogRecorder createLogRecorder() {
				IMRPExecuteLogRecorder lr = super.createLogRecorder();
				return (IMRPExecuteLogRecorder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMRPExecuteLogRecorder.class }, (p, m, a) -> {
					if (m.getName().equals("createStepLog")) {
						events.add("start " + a[0]);
					} else if (m.getName().equals("finishStepLog")) {
						events.add("finish " + lr.getLogIdx());
					}
					return m.invoke(lr, a);
				});
			}
		});
		// The save step and the auto-audit step share a description: the later index is the audit.
		Map<Object, Object> indexes = new HashMap<>();
		List<List<Object>> finished = rows("select fentrystep, fstepidx from t_mrp_calculatelog_entryentity where fid = ? and fentryresult = '执行完成' order by fstepidx",
				ctx.getRunLog().get("id"));
		finished.forEach(r -> indexes.put(r.get(0), r.get(1)));
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), finished.stream().map(r -> r.get(1)).collect(java.util.stream.Collectors.toList()));
		assertEquals(new HashSet<>(Arrays.asList(Tips.getCreatePeginfo(), Tips.getEdcAdjustsuggest(), Tips.getSavePurforecast(), Tips.getGenPlanorders())),
				finished.subList(7, 11).stream().map(r -> r.get(0)).collect(java.util.stream.Collectors.toSet()));
		assertTrue(events.indexOf("finish " + indexes.get(Tips.getCreatePeginfo())) < events.indexOf("start " + indexes.get(Tips.getGenPlanorders())));
	}

	@Test
	void resultsAreSavedPeggedAuditedAndForecast() throws Exception {
		KDCloudCPSEnv ctx = runMaterialA();
		// Planned orders are submitted (auto-audit) and dropped within the 30-day range.
		assertEquals(Arrays.asList(Arrays.asList("B", true, true, "B", "D")), new ArrayList<>(new HashSet<>(
				rows("select fbillstatus, fisautoaudit, fisautodrop, fdatasource, fmaterialplanid_planmode from t_mrp_planorder"))));
		assertEquals(Arrays.asList(Arrays.asList(12L)), rows("select count(*) from t_mrp_caldetailentry e join t_mrp_calcdetail d on e.fid = d.fid where d.fcaculatelog = ?", ctx.getRunLogNumber()));
		// Each planned order is pegged to the demand it meets: A to the sales order, B to A's order.
		assertEquals(Arrays.asList(Arrays.asList("SO-1000", "6")), rows("select e.fdemandbillno, e.fqty from t_mrp_peginfodataentry e join t_mrp_peginfodata d on e.fid = d.fid "
				+ "where d.fbillno = ? and e.fmaterial = 1 and e.fsupplybillf7 = 'mrp_planorder'", ctx.getRunLogNumber()));
		// PO-52 is split: 1 to MO-80's C, the other 3 to the planned order of B.
		Object orderB = rows("select fbillno from t_mrp_planorder where fplanoperatenum = ? and fmaterial = 2", ctx.getRunLogNumber()).get(0).get(0);
		assertEquals(Arrays.asList(Arrays.asList("MO-80", "1"), Arrays.asList(orderB, "3")), rows("select e.fdemandbillno, e.fqty from t_mrp_peginfodataentry e "
				+ "join t_mrp_peginfodata d on e.fid = d.fid where d.fbillno = ? and e.fsupplybillno = 'PO-52' order by e.fqty", ctx.getRunLogNumber()));
		// PO-52 comes before C's need (delay, 1), PO-51 after it (advance, 2), nothing needs PO-53 (cancel, 0);
		// supplier and purchaser come from the PO.
		assertEquals(Arrays.asList(Arrays.asList("PO-51", "2", 601L, 701L, "20"), Arrays.asList("PO-52", "1", 601L, 701L, "4"),
				Arrays.asList("PO-53", "0", 602L, 702L, "5")), adjustments(ctx));
		// C is the one purchased part with supply to keep: one row, as system output and as publishable quantity,
		// with its waste stock; PO-52 moved to the week of MO-80 and PO-51 with the planned order to a later week.
		List<List<Object>> forecast = rows("select e.fmaterialid, e.fdatatype, e.ftotalqty, e.fwasteqty, cast(e.fdateqty_tag as varchar) from t_mrp_pur_fctentry e "
				+ "join t_mrp_pur_fctdata d on e.fid = d.fid where d.fcaculatelog = ? order by e.fseq", ctx.getRunLogNumber());
		assertEquals(Arrays.asList(Arrays.asList(3L, "A", "25", "2"), Arrays.asList(3L, "B", "25", "2")),
				forecast.stream().map(r -> r.subList(0, 4)).collect(java.util.stream.Collectors.toList()));
		Map<String, Object> weeks = JSON.parseObject(forecast.get(0).get(4).toString());
		assertEquals(2, weeks.size());
		assertTrue(weeks.values().stream().anyMatch(q -> new BigDecimal(q.toString()).compareTo(new BigDecimal(4)) == 0));
	}

	@Test
	void dayColumnsEndingMidMonthRunToItsLastDayBeforeTheNaturalMonths() throws Exception {
		// Days and natural months, no weeks: the days from this Monday end in mid-month.
		LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		int days = monday.plusDays(1).getDayOfMonth() == 1 ? 2 : 1;
		DB.execute(ROUTE, "delete from t_mrp_dateset where fentryentity_type = 'B'");
		DB.update(ROUTE, "update t_mrp_dateset set fentryentity_num = ? where fentryentity_type = 'A'", new Object[] { days });
		KDCloudCPSEnv ctx = runMaterialA();
		List<String> labels = JSON.parseArray(rows("select cast(fdateinfo_tag as varchar) from t_mrp_pur_fctdata where fcaculatelog = ?",
				ctx.getRunLogNumber()).get(0).get(0).toString(), String.class);
		LocalDate monthEnd = monday.plusDays(days).with(TemporalAdjusters.lastDayOfMonth());
		assertEquals(monthEnd.plusDays(1) + "-" + monthEnd.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth()), labels.get(labels.indexOf(monthEnd.toString()) + 1));
	}

	@Test
	void onlyTheSuggestionsThePlanAllowsAreWritten() throws Exception {
		DB.execute(ROUTE, "update t_mrp_plan_rearentryentity set fresulttype = '0,2,'");
		KDCloudCPSEnv ctx = runMaterialA();
		assertEquals(Arrays.asList(Arrays.asList("PO-51", "2", 601L, 701L, "20"), Arrays.asList("PO-53", "0", 602L, 702L, "5")), adjustments(ctx));
		// Each record is its own master.
		assertEquals(Arrays.asList(Arrays.asList(0L)), rows("select count(*) from t_mrp_adjustsuggest where fmasterid is distinct from fid"));
	}

	@Test
	void withoutAutoAuditOrdersStaySavedAndTheSimulationEnds() throws Exception {
		DB.execute(ROUTE, "update t_mrp_plan set fisautoauditplanbill = false");
		DB.execute(ROUTE, "insert into t_mrp_simulation values (77, 'B')");
		KDCloudCPSEnv ctx = run(materialA(), new KDCloudCPSEnv("1", Collections.singletonMap("simulationbillid", 77L)));
		assertEquals(Arrays.asList(Arrays.asList("A", false, 3L)),
				rows("select fbillstatus, fisautoaudit, count(*) from t_mrp_planorder where fplanoperatenum = ? group by fbillstatus, fisautoaudit", ctx.getRunLogNumber()));
		assertEquals(Arrays.asList(Arrays.asList("C")), rows("select fsimulationstatus from t_mrp_simulation"));
	}

	@Test
	void selectBillPlanCountsRowsAndFetchesStockData() throws Exception {
		DB.execute(ROUTE, "insert into t_pom_mftstock values (71, 'MS-71', 1001, 2, 3, current_date, 100), (72, 'MS-72', 9999, 2, 7, current_date, 100)");
		Map<Long, List<Object[]>> bills = new HashMap<>();
		bills.put(1000L, Arrays.asList(new Object[] { 1000L, 1001L }, new Object[] { 1000L, 1001L }, new Object[] { 1000L, 1001L }));
		bills.put(2000L, Arrays.asList(new Object[] { 2000L, 2001L }, new Object[] { 2000L, 2002L }));
		KDCloudCPSEnv ctx = run(new MRPRunner4SPlan(bills, new HashSet<>(Collections.singleton("1"))));
		assertEquals("C", status(ctx));
		List<Object> select = steps(ctx).get(1);
		assertEquals(Arrays.asList("获取选单需求", 5, "执行完成", "未启用预留进行选单计算，计算结果可能不准确。"), select);
		// Only the stock row of the selected sales order entry is fetched: 3 more B to plan.
		assertEquals(Arrays.asList(Arrays.asList("获取数据行数：1", 1)),
				rows("select fentrydetailmsg, fentryprocessdata from t_mrp_calculatelog_subentryentity where fid = ? and fparentstep = 5", ctx.getRunLog().get("id")));
		assertEquals("11", planOrderQtys(ctx).get(2L));
	}

	@Test
	void wipSupplyTurnsIntoComponentRequirements() throws Exception {
		// A production order for 10 A, 4 finished, each A taking 2 B.
		DB.execute(ROUTE, "insert into t_pom_mftorder values (81, 'MO-81', 1, 10, 4, dateadd('DAY', 10, current_date), 100, 0)");
		DB.execute(ROUTE, "insert into t_pom_mftorder_entryentity values (81, 811, 1, 2, 2)");
		KDCloudCPSEnv ctx = runMaterialA();
		// The open 6 A cover the sales order less stock; 6 x 2 = 12 B are required, less 2 in stock and MO-80's 2.
		Map<Object, Object> qtys = planOrderQtys(ctx);
		assertEquals(null, qtys.get(1L));
		assertEquals("8", qtys.get(2L));
	}

	@Test
	void secondRunClearsThePlanOrdersAndHistoryOfTheFirst() throws Exception {
		KDCloudCPSEnv first = runMaterialA();
		// Details and pegging of a run ten days ago are older than the cutoff; the first run's are not.
		DB.execute(ROUTE, "insert into t_mrp_calcdetail values (95, 'MRP-OLD', 1, dateadd('DAY', -10, current_timestamp))");
		DB.execute(ROUTE, "insert into t_mrp_peginfodata values (96, 'MRP-OLD', 1, dateadd('DAY', -10, current_timestamp))");
		// An audited order stays; a bill of another plan mode goes only because an inventory level of org 100 covers A.
		DB.execute(ROUTE, "insert into t_mrp_planorder (fid, fbillstatus, fdatasource, fmaterialplanid_planmode, forg, fproorpurorg, fmaterial, fmaterialplanid_plantags) values "
				+ "(91, 'A', 'B', 'X', 100, 100, 1, 0), (92, 'C', 'B', 'D', 100, 100, 2, 0), (93, 'A', 'B', 'X', 100, 100, 2, 0)");
		DB.execute(ROUTE, "insert into t_msplan_invlevel values (1, 11, 100, null, 1)");
		KDCloudCPSEnv second = runMaterialA();
		assertEquals("清理计划建议4条，清理协同计划单0条。", steps(second).get(2).get(3));
		assertEquals(Arrays.asList(Arrays.asList(null, 2L), Arrays.asList(second.getRunLogNumber(), 3L)),
				rows("select fplanoperatenum, count(*) from t_mrp_planorder group by fplanoperatenum order by fplanoperatenum nulls first"));
		List<List<Object>> runs = Arrays.asList(Arrays.asList(first.getRunLogNumber()), Arrays.asList(second.getRunLogNumber()));
		assertEquals(runs, rows("select fcaculatelog from t_mrp_calcdetail order by fcaculatelog"));
		assertEquals(runs, rows("select fbillno from t_mrp_peginfodata order by fbillno"));
	}

	@Test
	void planOrdersOfAnotherRequirementOrgAreClearedByTheNextRun() throws Exception {
		DB.execute(ROUTE, "update t_mrp_plan set frequireorgs = '200'");
		DB.execute(ROUTE, "update t_sm_salorder set forg = 200");
		runMaterialA();
		KDCloudCPSEnv second = runMaterialA();
		assertEquals("清理计划建议3条，清理协同计划单0条。", steps(second).get(2).get(3));
		// Every layer's orders meet organization 200's demand and are supplied by the plan's organization 100.
		assertEquals(Arrays.asList(Arrays.asList(200L, 100L, 3L)),
				rows("select forg, fproorpurorg, count(*) from t_mrp_planorder where fplanoperatenum = ? group by forg, fproorpurorg", second.getRunLogNumber()));
	}

	@Test
	void stopByHandEndsTheRunAsManualStop() throws Exception {
		KDCloudCPSEnv ctx = new KDCloudCPSEnv("1", Collections.emptyMap());
		MRPCalcStateManager.requestStop(ctx.getMRPContextId());
		run(materialA(), ctx);
		assertEquals("D", status(ctx));
		List<List<Object>> steps = steps(ctx);
		assertEquals("手工终止", steps.get(steps.size() - 1).get(2));
		assertTrue(planOrderQtys(ctx).isEmpty());
	}

	@Test
	void stopDuringNetDemandMarksThatStepManualStop() throws Exception {
		// Net demand's first material detail asks for a stop and holds its event until the run's tear-down ends the pool.
		KDCloudCPSEnv ctx = run(materialA(), onPlanInfo(c -> {
			MRPCalcStateManager.requestStop(c.getMRPContextId());
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}));
		assertEquals("D", status(ctx));
		assertEquals(Arrays.asList("手工终止"), rows("select fentryresult from t_mrp_calculatelog_entryentity where fid = ? and fentrystep = ?",
				ctx.getRunLog().get("id"), Tips.getCalcNetdemands()).get(0));
	}

	@Test
	void mqModeRunsTheSameCalculationThroughTheBroker() throws Exception {
		System.setProperty("mrp.byMQ", "true");
		// Each event is resolved while the run's calc and controller queues stand in the broker.
		Set<Boolean> queued = ConcurrentHashMap.newKeySet();
		KDCloudCPSEnv ctx = run(materialA(), onPlanInfo(c -> queued.add(MemoryBroker.queues().keySet().containsAll(Arrays.asList(
				MRPEventManager.CALC_QUEUE + c.getMRPContextId(), MRPEventManager.CONTROLLER_QUEUE + c.getMRPContextId())))));
		assertEquals(Collections.singleton(true), queued);
		assertEquals("C", status(ctx));
		assertEquals("6", planOrderQtys(ctx).get(1L));
		assertTrue(MemoryBroker.queues().keySet().stream().noneMatch(q -> q.endsWith(ctx.getMRPContextId())));
	}

	@Test
	void aFailedEventEndsTheRunAsErrorStop() throws Exception {
		// A sales order row without a quantity fails the net demand of A.
		DB.execute(ROUTE, "insert into t_sm_salorder (fid, fbillid, fbillno, fmaterial, fdate, forg) values (1002, 1000, 'SO-1000', 1, current_date, 100)");
		KDCloudCPSEnv ctx = runMaterialA();
		assertEquals("E", status(ctx));
		List<Object> end = rows("select fentryresult, fentrydetailmsg_tag from t_mrp_calculatelog_entryentity where fid = ? and fentrystep = '运算结束'",
				ctx.getRunLog().get("id")).get(0);
		assertEquals("异常终止", end.get(0));
		assertTrue(String.valueOf(end.get(1)).contains("NullPointerException"));
		assertTrue(planOrderQtys(ctx).isEmpty());
	}
}
