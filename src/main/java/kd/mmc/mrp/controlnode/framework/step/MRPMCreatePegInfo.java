/*
 * Builds pegging (execution result relation) data for the current run. It runs a job with the plan
 * date, context id and run log number, and takes the count the job returns as the step's data
 * amount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Date;
import java.util.Locale;

import kd.mmc.mrp.algox.job.MRPCreatePegInfoJob;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

/**
 * 生成执行结果（关联关系）数据
 */
public class MRPMCreatePegInfo extends AbstractMRPStep {

    public MRPMCreatePegInfo(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        String runLogNumber = ctx.getRunLogNumber();
        Date planDate = ctx.getPlanDate();
        MRPCreatePegInfoJob job = new MRPCreatePegInfoJob(planDate);
        this.dataAmount = job.execute(ctx.getMRPContextId(), runLogNumber);

    }
    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getCreatePeginfo();
    }
}
