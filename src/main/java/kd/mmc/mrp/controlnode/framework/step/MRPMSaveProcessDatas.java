/*
 * Saves the calculation details through the context and adds the returned count to dataAmount;
 * when a simulationbillid custom parameter is present, it also sets that mrp_simulation record's
 * simulationstatus to C.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

/**
 * MRP保存过程数据
 */
public class MRPMSaveProcessDatas extends AbstractMRPStep {

	public MRPMSaveProcessDatas(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	protected void innerExecute() {
		dataAmount += ctx.saveCalcDetails();
		if (ctx.getCustomParams("simulationbillid") != null){
			// Only id and simulationstatus are loaded, enough to set the status and write the
			// record back with update.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(ctx.getCustomParams("simulationbillid"),"mrp_simulation", "id,simulationstatus");
			obj.set("simulationstatus", "C");
			SaveServiceHelper.update(obj);
		}
	}

	@Override
	public String getStepDesc(Locale locale) {
		return Tips.getSaveRecords();
	}

}
