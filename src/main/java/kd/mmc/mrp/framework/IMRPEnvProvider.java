/*
 * The context of one MRP run: its identity and state, settings and services, the plan and run
 * data, the BOM data and the hand-over of calculation events. KDCloudCPSEnv implements it.
 */
package kd.mmc.mrp.framework;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.FlexDataTable;

public interface IMRPEnvProvider {

	String getMRPContextId();

	/** Throws MRPManuStopException after a manual stop and MRPBizException after a failure. */
	void testEnvStatus();

	void tearDown();

	void setShutdown();

	void clearRuntimeEnv();

	<T> T getCfgValue(EnvCfgItem item);

	<T> T getService(Class<T> cls);

	IMRPEventManager getMQManager();

	IMRPExecuteLogRecorder createLogRecorder();

	ORM getORM();

	String getPlanId();

	Date getPlanDate();

	long getPlanOrgId();

	DynamicObject getRunLog();

	String getRunLogNumber();

	String getRunMode();

	Object getPlanDataByParam(String key);

	Object getCustomParams(String key);

	List<Long> getAllPlanTags();

	Map<String, BillSplitStrategy> strategys();

	HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId);

	boolean isReplace();

	BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder lr);

	BOMStructDataTable bomDatas();

	FlexDataTable getFlexDataTable();

	void loadBOMMaterialExtProps();

	void runTask(MRPEvent evt);

	void wait4Response();

	int saveCalcDetails();
}
