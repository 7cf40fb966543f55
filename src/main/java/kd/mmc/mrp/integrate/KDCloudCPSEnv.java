/*
 * The context of one MRP run on the platform. Built from a plan id and the run's custom
 * parameters, it loads the plan, creates and saves the run log head, and holds the run's services
 * (PlanModel, InventoryModel, MtPlanInfoModel, RequireDataModel, the event manager), its BOM data,
 * its material plan infos and its settings: each EnvCfgItem has a default that the system
 * property mrp.cfg.<ITEM> overrides.
 */
package kd.mmc.mrp.integrate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.FlexDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class KDCloudCPSEnv implements IMRPEnvProvider {

	/**
	 * A random UUID without hyphens, 32 hex characters. It is stored in the run log's ctxid and
	 * used as the context id under which the BOM table looks up the selected materials.
	 */
	private final String ctxId = UUID.randomUUID().toString().replace("-", "");

	private final String planId;

	private final Map<String, Object> customParams;

	/**
	 * Fixed when the env is built. The run log number is formatted from it and saveCalcDetails
	 * stores it as createtime, so both share one moment.
	 */
	private final Date planDate = new Date();

	private final ORM orm = ORM.create();

	private final DynamicObject plan;

	private final DynamicObject runLog;

	/**
	 * Every recorder from createLogRecorder wraps this same state, so all steps write into the one
	 * runLog object.
	 */
	private final MRPExecuteLogRecorder.RunLogState logState;

	private final MRPEventManager eventManager = new MRPEventManager(this);

	/**
	 * Filled only in the constructor. getService returns null for a class not registered there.
	 */
	private final Map<Class<?>, Object> services = new HashMap<>();

	/**
	 * Keyed "materialId_orgId". It is filled by loadBOMMaterialExtProps and emptied by
	 * clearRuntimeEnv.
	 */
	private final Map<String, HashMap<String, Object>> materialPlanInfos = new ConcurrentHashMap<>();

	private final FlexDataTable flexDataTable = new FlexDataTable(this);

	/**
	 * Null until createBOMDatas is called, so bomDatas() returns null before that.
	 */
	private BOMStructDataTable bomDatas;

	public KDCloudCPSEnv(String planId, Map<String, Object> customParams) {
		this.planId = planId;
		this.customParams = customParams;
		// A non-numeric planId throws NumberFormatException here, before any service or log
		// exists.
		this.plan = BusinessDataServiceHelper.loadSingle(Long.valueOf(planId), "mrp_plan", "*");
		PlanModel planModel = new PlanModel(plan);
		services.put(PlanModel.class, planModel);
		services.put(InventoryModel.class, new InventoryModel(planModel));
		// getPlanOrgId reads plan, so plan must already be assigned at this point.
		services.put(MtPlanInfoModel.class, new MtPlanInfoModel(getPlanOrgId()));
		String outputType = plan.getString("outputtype");
		// Only a null outputtype falls back to mrp_planorder; any other value, an empty one
		// included, is used as it is.
		services.put(RequireDataModel.class, new RequireDataModel(outputType == null ? "mrp_planorder" : outputType));
		services.put(IMRPEventManager.class, eventManager);

		// The run log exists from the start, so steps can read its number when they are built.
		runLog = orm.newDynamicObject("mrp_calculatelog");
		runLog.set("id", orm.genLongId("mrp_calculatelog"));
		// A 17-digit timestamp to the millisecond. Two envs built in the same millisecond get the
		// same number.
		runLog.set("number", "MRP-" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(planDate));
		runLog.set("mrpplan", Long.valueOf(planId));
		runLog.set("ctxid", ctxId);
		// The head is saved before logState wraps it, so the log record exists before any step
		// entry is added.
		SaveServiceHelper.save(new DynamicObject[] { runLog });
		logState = new MRPExecuteLogRecorder.RunLogState(runLog);
	}

	@Override
	public String getMRPContextId() {
		return ctxId;
	}

	@Override
	public void testEnvStatus() {
		eventManager.checkStatus(false);
	}

	@Override
	public void tearDown() {
		// Shuts down the event manager, the same as setShutdown.
		eventManager.shutdown();
	}

	@Override
	public void setShutdown() {
		eventManager.shutdown();
	}

	@Override
	public void clearRuntimeEnv() {
		materialPlanInfos.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getCfgValue(EnvCfgItem item) {
		// Example: with -Dmrp.cfg.MRP_CALC_PROCESSOR=8 the property text is converted, and when
		// the property is unset the item default 4 is the fallback. The cast to T is unchecked, so
		// asking for the wrong type fails at the caller's assignment.
		return (T) MRPUtil.convert(System.getProperty("mrp.cfg." + item.name()), item.getDefaultValue());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(Class<T> cls) {
		return (T) services.get(cls);
	}

	@Override
	public IMRPEventManager getMQManager() {
		return eventManager;
	}

	@Override
	public IMRPExecuteLogRecorder createLogRecorder() {
		// Each call returns a new recorder over the shared logState, so a step opened through one
		// recorder is visible to the others.
		return new MRPExecuteLogRecorder(logState);
	}

	@Override
	public ORM getORM() {
		return orm;
	}

	@Override
	public String getPlanId() {
		return planId;
	}

	@Override
	public Date getPlanDate() {
		return planDate;
	}

	@Override
	public long getPlanOrgId() {
		return plan.getLong("org");
	}

	@Override
	public DynamicObject getRunLog() {
		return runLog;
	}

	@Override
	public String getRunLogNumber() {
		return runLog.getString("number");
	}

	@Override
	public String getRunMode() {
		return plan.getString("runmode");
	}

	public String getCPSType() {
		return plan.getString("cpstype");
	}

	@Override
	public Object getPlanDataByParam(String key) {
		return plan.get(key);
	}

	@Override
	public Object getCustomParams(String key) {
		// A null customParams map makes every key read as null.
		return customParams == null ? null : customParams.get(key);
	}

	@Override
	public List<Long> getAllPlanTags() {
		return getService(PlanModel.class).getAllPlanTags();
	}

	/**
	 * Each strategyentity row is mapped to the BillSplitStrategy whose value equals its strategy
	 * code. For example, billentity X with code "B" maps to WHOLE. Rows with an unknown code are
	 * left out, and a later row for the same billentity replaces an earlier one.
	 */
	@Override
	public Map<String, BillSplitStrategy> strategys() {
		Map<String, BillSplitStrategy> strategys = new HashMap<>();
		for (DynamicObject entry : plan.getDynamicObjectCollection("strategyentity")) {
			for (BillSplitStrategy strategy : BillSplitStrategy.values()) {
				if (strategy.getValue().equals(entry.getString("strategy"))) {
					strategys.put(entry.getString("billentity"), strategy);
				}
			}
		}
		return strategys;
	}

	@Override
	public HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId) {
		// Uses the same key format as loadBOMMaterialExtProps. It returns null for a pair that has
		// no enabled plan info, before loading, or after clearRuntimeEnv.
		return materialPlanInfos.get(materialId + "_" + orgId);
	}

	@Override
	public boolean isReplace() {
		return Boolean.TRUE.equals(plan.get("isreplace"));
	}

	@Override
	public BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder lr) {
		// Each call reloads the BOM and replaces the table that bomDatas() returns.
		bomDatas = new BOMStructDataTable(this);
		return bomDatas;
	}

	@Override
	public BOMStructDataTable bomDatas() {
		return bomDatas;
	}

	@Override
	public FlexDataTable getFlexDataTable() {
		return flexDataTable;
	}

	/** Loads the enabled material plan infos of the plan's organizations. */
	@Override
	public void loadBOMMaterialExtProps() {
		// The filter covers the plan's supply organizations, whose comma-separated ids are parsed
		// to longs.
		QFilter orgFilter = new QFilter("org", "in", MRPUtil.setStringParseLong(new HashSet<>(getService(PlanModel.class).getSupplyorgs())));
		for (DynamicObject row : QueryServiceHelper.query("mrp_materialplan",
				"material,org,plantags,fixedleadtime,postprocessingtime,operator,materialattr",
				new QFilter[] { orgFilter, new QFilter("enable", "=", true) })) {
			HashMap<String, Object> info = new HashMap<>();
			info.put("plantags", row.getLong("plantags"));
			// The lead times are narrowed from long to int, so values outside the int range wrap.
			info.put("fixedleadtime", (int) row.getLong("fixedleadtime"));
			info.put("postprocessingtime", (int) row.getLong("postprocessingtime"));
			info.put("operator", row.getLong("operator"));
			info.put("materialattr", row.getString("materialattr"));
			// A later row with the same material and org overwrites the earlier one.
			materialPlanInfos.put(row.getString("material") + "_" + row.getString("org"), info);
		}
	}

	@Override
	public void runTask(MRPEvent evt) {
		eventManager.publishCalcEvent(evt);
	}

	@Override
	public void wait4Response() {
		eventManager.wait4Response();
	}

	/** Saves the run's material detail rows as one mrp_calcdetail record; returns the row count. */
	@Override
	public int saveCalcDetails() {
		DynamicObject head = orm.newDynamicObject("mrp_calcdetail");
		head.set("id", orm.genLongId("mrp_calcdetail"));
		// This field holds the run log number, not its id.
		head.set("caculatelog", getRunLogNumber());
		head.set("mrpplan", Long.valueOf(planId));
		head.set("createtime", planDate);
		List<Map<String, Object>> details = MRPCacheManager.getInst().getAllMaterialDetails(this);
		for (Map<String, Object> detail : details) {
			DynamicObject entry = new DynamicObject("mrp_calcdetail.entryentity");
			// Every key of a detail map is set as a field of the entry, so each key must name a
			// field of mrp_calcdetail.entryentity.
			detail.forEach(entry::set);
			head.getDynamicObjectCollection("entryentity").add(entry);
		}
		SaveServiceHelper.save(new DynamicObject[] { head });
		// With no detail rows, the head is still saved, with no entries, and 0 is returned.
		return details.size();
	}
}
