/*
 * Turns work-in-process supply into requirements for a plan run. One calculation event per
 * material is published to the event manager, with the resolver class carried as a parameter, and
 * the step blocks until every response arrives. Materials go out layer by layer in low-level-code
 * order, then any required material that no layer covers. Only when the run was started from
 * selected bills does the step afterwards fetch production stock data, one data source at a time,
 * logging each as a sub-step.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSWIPSupply2RequireResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPRequireDataQueryResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.CPSWIPSupply2RequireEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 生产在制的供应转为需求。
 */
public class CPSWIPSupply2Require extends AbstractMRPStep {

    public CPSWIPSupply2Require(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getSupply2Require();
    }

    @Override
    public void innerExecute() {
        IMRPEventManager manager = ctx.getService(IMRPEventManager.class);
        String selectBillSize = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
        // The cached select-bill size arrives as a string: null or "0" gives false and "5" gives
        // true. A non-numeric value makes parseInt throw and stops the step.
        boolean isSelectBillPlan = selectBillSize != null && Integer.parseInt(selectBillSize) > 0;

        List<Set<String>> llc2m = ctx.bomDatas().getLLC();
        // This is a copy, so removing published materials leaves the BOM data untouched. With
        // layers [{A,B},{C}] and required materials {B,D}, events go out for A, B, C and then D,
        // and B is published only once.
        Set<String> allReqIds = new HashSet<>(ctx.bomDatas().getRequireMaterials());
        for (Set<String> mIds : llc2m) {
            for (String materialID : mIds) {
                MRPEvent evt = createEvent(materialID, isSelectBillPlan);
                manager.publishCalcEvent(evt);

                allReqIds.remove(materialID);
            }
        }

        // Required materials that sit in no low-level-code layer still get an event, after all the
        // layered ones.
        if (!allReqIds.isEmpty()) {
            for (String materialID : allReqIds) {
                MRPEvent evt = createEvent(materialID, isSelectBillPlan);
                manager.publishCalcEvent(evt);
            }
        }

        // Stock loading waits here, so it runs only after every published supply-to-requirement
        // event has been answered.
        manager.wait4Response();

        if (isSelectBillPlan) {
            this.loadStockData();
        }
    }

    private void loadStockData() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        // The enabled requirement ids name the data source configurations to read, converted to
        // Long for the id filter.
        Set<Long> dataSourceIds = planModel.getEnabledRequires().stream().map(Long::valueOf).collect(Collectors.toSet());
        //获取数据源
        DynamicObjectCollection dqs = QueryServiceHelper.query(
                "mrp_resource_dataconfig",
                "id,name,number,billfieldtransfer.srcbill srcbill",
                new QFilter[]{new QFilter("id", "in", dataSourceIds)});
        String tip;
        int subStepIdx = 0;
        for (DynamicObject dataSourceObj : dqs) {
            //只处理来源单据为生产库存的数据源
            if (!("pom_mftstock").equals(dataSourceObj.getString("srcbill"))) continue;
            String number = dataSourceObj.getString("number");
            String name = dataSourceObj.getString("name");
            tip = String.format(ResManager.loadKDString("获取【%1$s(%2$s)】实体字段映射数据",
                    "ResDataModel_0", "mmc-mrp-mservice", new Object[0]), name == null ? "" : name, number);


            // The counter grows only for data sources that pass the source-bill check, so sub-step
            // numbers run 1, 2, 3 without gaps.
            subStepIdx++;
            lr.createSubStepLog(subStepIdx, tip, lr.getLogIdx());
            lr.saveStepLog(false);

            MRPRequireDataQueryResolver resolver = new MRPRequireDataQueryResolver();
            MRPEvent event = new MRPDataFetchEvent4Require();
            String id = dataSourceObj.getString("id");
            event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, id);
            event.setSubStepIdx(subStepIdx);
            event.setRecorder(ctx.createLogRecorder());
            // For CPS type "A" the fetch is narrowed to the selected bills. Every cached entry
            // holds a JSON array of rows, element 1 of each row becomes an order entry id (0 when
            // it cannot be converted), and all ids are joined with OR. Rows [[x,101],[y,102]] give
            // orderentryid = 101 OR orderentryid = 102. With no rows the filter stays null and no
            // custom filter is set.
            if ("A".equals(((KDCloudCPSEnv) ctx).getCPSType())) {
                Map<String, String> selectBills = MRPCacheManager.getInst().getSubDataMap(ctx, "selectbills");
                QFilter qFilter = null;
                for (Map.Entry<String, String> entry : selectBills.entrySet()) {
                    List<Object[]> list = JSON.parseArray(entry.getValue(), Object[].class);
                    for (Object[] obj : list) {
                        Long billEntryId = MRPUtil.convert(obj[1], 0L);
                        QFilter billQFilter = new QFilter("orderentryid", "=", billEntryId);
                        if (qFilter == null) qFilter = billQFilter;
                        else qFilter.or(billQFilter);
                    }
                }
                if (qFilter != null) event.setParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER, qFilter.toSerializedString());
            }
            // This runs in the current thread, not through the event manager. The resolver leaves
            // a row count and a time cost in the cache under keys built from the data source id,
            // and these are read next.
            resolver.execute(event, ctx);

            //显示数据获取的时间消耗
            String rc = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(id));
            String endTs = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(id));
            lr.updateSubStepLog(subStepIdx - 1, "entrydetailmsg",
                    String.format(ResManager.loadKDString("获取数据行数：%s",
                            "ResDataModel_1", "mmc-mrp-mservice", new Object[0]), rc == null ? 0 : rc));
            lr.updateSubStepLog(subStepIdx - 1, "entryoperatmin", endTs);
            lr.updateSubStepLog(subStepIdx - 1, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
            lr.saveStepLog(false);
        }
    }

    /**
     * Each event carries the run context id, the material, the resolver class name to run it with
     * and the select-bill flag.
     */
    private MRPEvent createEvent(String materialID, boolean isSelectBillPlan) {
        MRPEvent ret = new CPSWIPSupply2RequireEvent();
        ret.setMrpContextId(ctx.getMRPContextId());
        ret.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialID);
        ret.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, CPSWIPSupply2RequireResolver.class.getName());
        ret.setParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN, isSelectBillPlan);

        return ret;
    }

}
