/*
 * Prepares a select-bill plan run: it warns in the step log when the plan model does not use
 * reservation, then adds the cached number of selected bills to the step's processed data amount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.PlanModel;

public class MRPGetSelectBillRequireList extends AbstractMRPStep {

    public MRPGetSelectBillRequireList(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isReserve = planModel.isReserve();
        if (!isReserve) {
            lr.updateStepLog("entrydetailmsg", ResManager.loadKDString("未启用预留进行选单计算，计算结果可能不准确。",
                    "MRPGetSelectBillRequireList_0", "mmc-mrp-mservice-controlnode", new Object[0]));
            lr.saveStepLog(false);
        }
        // The size is cached as a string and may be absent, which leaves the amount unchanged. A
        // non-numeric value makes parseInt throw.
        String selectBillSize = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
        if (selectBillSize != null) {
            this.dataAmount += Integer.parseInt(selectBillSize);
        }
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getSelectBillRequireList();
    }

}
