/*
 * Removes planning results left by earlier runs of the same plan before new results are written,
 * and returns how many plan order and collaborative plan bill rows were cleared. When the output
 * entity is a plan order extension, clearPrevDatas queries the ids of saved or submitted plan
 * orders that match the run's plan modes, plan tags, demand and supply organizations and optional
 * material list. It passes them to clearHisData, which groups them into batches that
 * publishClearEvent sends as clear events after removing their reservations. The same filters are
 * then reused for collaborative plan bills. It next deletes directly the rows whose materials are
 * covered by inventory level entries, and finally writes both counts to the step log.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPCollaboratePlanBillClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.PlanOrderStatus;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

/**
 * 清理历史数据
 * <p>
 * 清理计划建议单和协同计划单（mrp_collaborativeorder）
 */
public class MRPMClearPlanOrder extends AbstractMRPStep {
    /**
     * Recorder used at the end of clearPrevDatas to write the summary of cleared counts; the event
     * batches get a separate recorder created inside clearPrevDatas.
     */
    private IMRPExecuteLogRecorder log = ctx.createLogRecorder();
    /**
     * Entity name of the plan orders this run outputs, read again from RequireDataModel on each
     * clearPrevDatas call; it decides which entity is queried and deleted.
     */
    private String outputType;

    public MRPMClearPlanOrder(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        // The combined number of plan order and collaborative plan bill rows cleared becomes the
        // step's data amount.
        this.dataAmount = clearPrevDatas();
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getClearPlanorders();
    }

    public int clearPrevDatas() {
        RequireDataModel require = ctx.getService(RequireDataModel.class);
        // 获取输出的计划建议单Entity
        outputType = require.getOutputType();
        PlanModel planModel = ctx.getService(PlanModel.class);
        IMRPEventManager mqManager = ctx.getService(IMRPEventManager.class);
        IMRPExecuteLogRecorder logRecorder = ctx.createLogRecorder();
        // Plan tags of the run; an empty list switches both the query filter and the inventory
        // level matching to untagged rows.
        List<Long> planTags = planModel.getAllPlanTags();

        // 计划单已保存或已提交
        QFilter status = QFilter.or(new QFilter("billstatus", "=", PlanOrderStatus.SAVED.getValue()),
                new QFilter("billstatus", "=", PlanOrderStatus.SUBMITED.getValue()));
        // 计划单来源为系统
        QFilter datasource = new QFilter("datasource", "=", "B");
        // 供应组织为当前计算参与者的供货组织
        HashSet<String> supplyOrgs = new HashSet<>(planModel.getSupplyorgs());
        int clearCount = 0;
        int clearColCount = 0;
        // Event-based clearing happens only when the output entity is a plan order extension; the
        // inventory level deletion further down runs either way.
        if (MRPUtil.isPlanOrderExtendEntity(outputType)) {
            Set<String> planmode = new HashSet<>();
            // 此处只更新mrp/mps计算类型的计划建议单，其他类型的不考虑
            if(planModel.isMRP())
                planmode.add("D");// (D表示mrp)
            if(planModel.isMPS())
                planmode.add("C");// (C表示mps)

            // 计算计划标识
            QFilter plantagsfilter = null;
            if (!planTags.isEmpty()) {// 有计划标识
                plantagsfilter = new QFilter("materialplanid.plantags", "in", planTags);
            } else {// 无计划标识
                // With no tags, rows whose plan tag is 0 or null are matched.
                plantagsfilter = new QFilter("materialplanid.plantags", "=", 0L);
                plantagsfilter.or("materialplanid.plantags", "is null", 0L);
            }
            // 计划类型（MRP/MPS）
            QFilter filter = new QFilter("materialplanid.planmode", "in", planmode);
            // 需求组织为当前计算参与者的需求组织
            QFilter filterRequireOrg = new QFilter("org", "in", MRPUtil.setStringParseLong(planModel.getRequirorgs()));
            // 供应组织为当前计算参与者的供货组织
            QFilter filterSupplyOrg = new QFilter("proorpurorg", "in", MRPUtil.setStringParseLong(supplyOrgs));
            List<QFilter> qFilters = new ArrayList<>(8);
            // Cached JSON array of material ids selected for this run, keyed by context id; when
            // present it narrows both queries to those materials, and when absent no material
            // filter is added.
            String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()));
            QFilter qFilterMaterial = null;
            if (json != null) {
                Set<String> ms = new HashSet<>(JSON.parseArray(json, String.class));
                qFilterMaterial = new QFilter("material", "in", MRPUtil.setStringParseLong(ms));
                qFilters.add(qFilterMaterial);
            }
            qFilters.add(filter);
            qFilters.add(status);
            qFilters.add(filterRequireOrg);
            qFilters.add(filterSupplyOrg);
            qFilters.add(plantagsfilter);
            qFilters.add(datasource);
            // This query must run before the renaming below, because qFilters holds the same
            // QFilter objects that are then changed.
            try (DataSet dataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", outputType, "id", qFilters.toArray(new QFilter[0]), "")) {
                clearCount += clearHisData(dataset, mqManager, logRecorder, "po-clear", MRPPlanOrderClearEvent.class);
            }
            // 协同计划单沿用同一组过滤条件，只改为协同计划单的字段名
            filterRequireOrg.__setProperty("org");
            filterSupplyOrg.__setProperty("supplyorg");
            if (qFilterMaterial != null)
                qFilterMaterial.__setProperty("materiel");
            try (DataSet colDataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", "mrp_collaborativeorder", "id", qFilters.toArray(new QFilter[0]), "")) {
                clearColCount += clearHisData(colDataset, mqManager, logRecorder, "colPlanBill-clear", MRPCollaboratePlanBillClearEvent.class);
            }
            // Waits for the published clear events to be answered, and only when at least one id
            // was sent, so the direct deletion and the step log come after the event-based
            // clearing.
            if (clearCount + clearColCount > 0)
                mqManager.wait4Response();
        }// end if isPlanOrderExtendEntity
        // 清理 存量建议单覆盖的 计划建议单数据
        InventoryModel inventoryModel = ctx.getService(InventoryModel.class);
        InvLevel invLevel = inventoryModel.getInvLevel();

        // Without an inventory level nothing further is deleted and only the event-based counts
        // are logged.
        if (invLevel != null) {
            QFilter filterRequireOrg = new QFilter("org", "in", MRPUtil.setStringParseLong(planModel.getRequirorgs()));
            List<InvLevelEntry> allBaseEntry = invLevel.getAllBaseEntry();
            Map<Object, Set<Object>> delMaterials = new HashMap<>(8);
            for (InvLevelEntry entry : allBaseEntry) {
                // 必须维度
                if (!entry.isExistDimension("bos_org"))
                    continue;
                Object orgId = entry.getDimensionValue("bos_org");
                // An entry is kept only when its organization dimension, compared as a string, is
                // one of the run's supply organizations.
                if (!supplyOrgs.contains(orgId.toString())) {
                    continue;
                }
                Set<Object> mtIds = invLevel.getEntryMaterials(entry);
                // A tagged entry counts only if its tag is among the run's tags, and an untagged
                // entry counts only when the run has no tags; with run tags [5], an entry tagged 5
                // is kept while one tagged 7 or untagged is skipped.
                DynamicObject obj = entry.getEntry().getDynamicObject("plantag");
                if (obj != null) {
                    if (planTags.contains(obj.getLong("id"))) {
                        // Materials are merged per organization so that each organization gets one
                        // delete per entity.
                        delMaterials.computeIfAbsent(orgId, k -> new HashSet<>(16)).addAll(mtIds);
                    }
                } else {
                    if (planTags.isEmpty()) {
                        delMaterials.computeIfAbsent(orgId, k -> new HashSet<>(16)).addAll(mtIds);
                    }
                }

            }
            for (Map.Entry<Object, Set<Object>> entry : delMaterials.entrySet()) {
                Object org = entry.getKey();
                Set<Object> mts = entry.getValue();
                QFilter filterSupplyOrg = new QFilter("proorpurorg", "=", org);
                QFilter mtFilter = new QFilter("material", "in", mts);
                // Rows are deleted directly here rather than through events, with the same status,
                // demand organization and data source rules as the query, and the deleted count is
                // added to the totals.
                clearCount += DeleteServiceHelper.delete(outputType, new QFilter[]{status, filterRequireOrg, filterSupplyOrg, datasource, mtFilter});
                QFilter colMtFilter = new QFilter("materiel", "in", mts);
                QFilter colSupplyOrgFilter = new QFilter("supplyorg", "=", org);
                // Collaborative plan bills use the materiel and supplyorg field names for the same
                // conditions.
                clearColCount += DeleteServiceHelper.delete("mrp_collaborativeorder", new QFilter[]{status, filterRequireOrg, colSupplyOrgFilter, datasource, colMtFilter});
            }
        }
        String info = String.format(ResManager.loadKDString("清理计划建议%1$s条，清理协同计划单%2$s条。", "MRPMClearPlanOrder_1", "mmc-mrp-mservice-controlnode", new Object[0]), clearCount, clearColCount);
        log.updateStepLog("entrydetailmsg", info);
        log.saveStepLog(false);
        return clearCount + clearColCount;
    }

    /**
     * Reads every id from the dataset and publishes a clear event each time the set reaches the
     * configured batch size, plus one more for any remainder. It returns the number of rows read;
     * with a batch of 500 and 1,200 rows, events of 500, 500 and 200 ids are sent.
     */
    private int clearHisData(DataSet dataset, IMRPEventManager mqManager, IMRPExecuteLogRecorder logRecorder, String modelId, Class<?> eventClass) {
        int clearCount = 0;
        // 按配置的批次大小分批发布清理事件
        int clearBatch = ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_CLEAR_BATCH);
        HashSet<Long> ids = new HashSet<>();
        while (dataset.hasNext()) {
            Long id = dataset.next().getLong("id");
            ids.add(id);
            clearCount++;
            // publishClearEvent empties ids after publishing, so this size check starts over for
            // the next batch.
            if (ids.size() == clearBatch) {
                publishClearEvent(mqManager, logRecorder, ids, modelId, eventClass);
            }
        }
        if (ids.size() > 0) {
            publishClearEvent(mqManager, logRecorder, ids, modelId, eventClass);
        }
        return clearCount;
    }

    /**
     * Creates an event of the given class through its no-argument constructor and loads it with
     * the ids as JSON, the model id, the context id and the recorder. It then removes reservations
     * tied to those bill ids for this run and publishes the event.
     */
    private void publishClearEvent(IMRPEventManager mqManager, IMRPExecuteLogRecorder logRecorder, HashSet<Long> ids, String modelId, Class<?> eventClass) {
        MRPEvent evt = null;
        try {
            evt = (MRPEvent) eventClass.newInstance();
        } catch (Exception e) {
            // Any failure to create the event instance stops the step with a business exception.
            throw new KDBizException(e, new ErrorCode("MRP-PLANORDER-CLEANER", e.getMessage()));
        }

        evt.setParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS, JSON.toJSONString(ids, SerializerFeature.DisableCircularReferenceDetect));
        evt.setParam(MultiThreadCacheKey.KEY_MODEL_ID, modelId);
        evt.setMrpContextId(ctx.getMRPContextId());
        evt.setRecorder(logRecorder);
        // Reservations are removed before the event is published.
        ReserveUtil.reserveRemoveByBillId(ids, ctx.getRunLogNumber());
        mqManager.publishCalcEvent(evt);
        // Clearing the caller's set is what lets clearHisData reuse it for the next batch.
        ids.clear();
    }
}
