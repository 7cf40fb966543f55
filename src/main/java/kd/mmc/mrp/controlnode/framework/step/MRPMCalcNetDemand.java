/*
 * Computes net demand one low-level-code layer at a time. A data balance event is run per material
 * through the context, and each layer must finish before the next starts. Calculation plugins are
 * set up once, run after every layer and torn down at the end, so each run sees the finished
 * layer's results. Each layer gets its own sub-step log entry with the statistics gathered by the
 * default response handler.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.plugin.IMRPCalculatePlugIn;
import kd.mmc.mrp.framework.plugin.MRPMPlugInFactory;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mpscmm.msplan.business.inventory.InvLevel;

/**
 * 按低位码逐层计算物料的净需求。
 */
public class MRPMCalcNetDemand extends AbstractMRPStep {

    public MRPMCalcNetDemand(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        IMRPCalculatePlugIn[] plugins = MRPMPlugInFactory.createCalculatePlugins(ctx);
        for (IMRPCalculatePlugIn plugin : plugins) {
            plugin.setup(ctx);
        }

        List<Set<String>> llc2m = ctx.bomDatas().getLLC();
        Set<String> requireMaterials = ctx.bomDatas().getRequireMaterials();
        // This copy is used only to find required materials that no layer covers.
        Set<String> requireLlc2m = new HashSet<>(requireMaterials);
        InventoryModel service = ctx.getService(InventoryModel.class);
        InvLevel invLevel = service == null ? null : service.getInvLevel();
        Set<String> invLevelMids = (invLevel == null) ? null :
                invLevel.getAllMaterials().stream().map(Object::toString).collect(Collectors.toSet());
        String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()));
        Set<String> mIds = Collections.emptySet();
        if (json != null) {
            mIds = new HashSet<>(JSON.parseArray(json, String.class));
        }
        // Inventory-level materials join the required materials only when no select-bill materials
        // were cached. This changes the set held by the BOM data itself and re-caches it as JSON
        // under the required-material key.
        if (mIds.isEmpty() && invLevelMids != null && !invLevelMids.isEmpty()) {
            requireLlc2m.addAll(invLevelMids);
            requireMaterials.addAll(invLevelMids);
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getRequireMaterialKey(ctx.getMRPContextId()), JSON.toJSONString(requireMaterials));
        }

        // Layers are numbered from 0 in list order, and the index doubles as the sub-step log
        // index. After the loop i equals the layer count, so with three layers the leftover
        // materials are calculated as layer 3.
        int i = 0;
        for (Set<String> materialIds : llc2m) {
            calc(i++, materialIds, plugins);
            lr.saveStepLog(false);

            // A null layer is still passed to calc, which logs it as empty, but it removes nothing
            // here.
            if (materialIds != null) {
                requireLlc2m.removeAll(materialIds);
            }
        }

        if (!requireLlc2m.isEmpty()) {
            calc(i, requireLlc2m, plugins);
        }

        for (i = 0; i < plugins.length; i++) {
            plugins[i].tearDown();
        }
    }

    private void calc(int llc, Set<String> ids, IMRPCalculatePlugIn[] plugins) {
        lr.createSubStepLog(
                llc,
                String.format(ResManager.loadKDString("计算第%s层的物料",
                        "MRPMCalcNetDemand_0", "mmc-mrp-mservice-controlnode", new Object[0]), llc),
                this.stepIdx);
        int subCount = 0;
        // The statistics counters are reset for each layer, so the figures logged at the end
        // describe only this layer.
        DefaultOnResponse onResponse = ctx.getMQManager().getOnResponse();
        onResponse.resetStatsCount("REQUIRE_COUNT", "SUPPLY_COUNT",
                "DETAIL_COUNT", "DEPENDENT_COUNT");
        if (ids != null) {
            for (String materialID : ids) {
                Set<String> group = null;
                // Members of a replace group are sent together. The first member reached tags the
                // group as sent and carries the whole group as JSON, and later members reported as
                // sent are skipped. A layer holding X and Y of one group plus Z sends two events,
                // and subCount is 2.
                if (ctx.bomDatas().isInReplaceGroup(materialID)) {
                    if (ctx.bomDatas().isSendedByReplaceGroup(materialID)) {
                        continue;
                    }
                    group = ctx.bomDatas().getReplaceGroupAndTagSended(materialID);
                }
                subCount++;

                MRPEvent event = this.createEvent(llc);
                event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialID);
                if (group != null) {
                    event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP, JSON.toJSONString(group));
                }
                event.setRecorder(lr);
                event.setSubStepIdx(llc);
                // Results are awaited only in wait4Response below, after every event of the layer
                // has been handed over.
                ctx.runTask(event);
            }
        }

        if (ids == null) {
            lr.updateSubStepLog(llc, "entrydetailmsg", "llc: " + llc + ", empty materials.");
        } else {
            lr.updateSubStepLog(llc, "entrydetailmsg",
                    String.format(ResManager.loadKDString("剩余计算事件：%s",
                            "MRPMCalcNetDemand_1", "mmc-mrp-mservice-controlnode", new Object[0]), subCount));
        }

        lr.updateSubStepLog(llc, "entryprocessdata", subCount);
        lr.saveStepLog(false);
        // This blocks until every event of this layer is answered, so the plugins, the final
        // statistics and the next layer all see this layer's results.
        ctx.wait4Response();

        this.dataAmount += subCount;

        for (int i = 0; i < plugins.length; i++) {
            plugins[i].execute();
        }

        lr.updateSubStepLog(llc, "entrydetailmsg",
                String.format(ResManager.loadKDString("剩余计算事件：0, 【输入】需求数量： %1$s，供应数量：%2$s。【输出】明细数量：%3$s，相关需求数量：%4$s。",
                        "MRPMCalcNetDemand_2", "mmc-mrp-mservice-controlnode", new Object[0]),
                        onResponse.getStatsCount("REQUIRE_COUNT"),
                        onResponse.getStatsCount("SUPPLY_COUNT"),
                        onResponse.getStatsCount("DETAIL_COUNT"),
                        onResponse.getStatsCount("DEPENDENT_COUNT")));

        lr.updateSubStepLog(llc, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
    }

    /**
     * Each event carries the run context id and its layer number; calc adds the material and any
     * replace group afterwards.
     */
    protected MRPEvent createEvent(int llc) {
        MRPEvent ret = new MRPDataBalanceEvent();
        ret.setMrpContextId(ctx.getMRPContextId());
        ret.setParam(MultiThreadCacheKey.KEY_LLC, llc);
        return ret;
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getCalcNetdemands();
    }

}
