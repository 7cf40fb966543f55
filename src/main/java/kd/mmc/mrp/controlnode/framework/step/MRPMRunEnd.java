/*
 * Clears the runtime environment, then writes the result status and any error message and stack
 * trace to the step log, and the calculation status, end date and elapsed minutes to the run log.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.log4j.Logger;

/**
 * MRP运算结束步骤，记录结束状态
 */
public class MRPMRunEnd extends AbstractMRPStep {

	private static Logger logger = Logger.getLogger(MRPMRunEnd.class);

	private Throwable e;

	private MRPExecuteStatus status;

	public MRPMRunEnd(IMRPEnvProvider ctx, Throwable e, MRPExecuteStatus status) {
		super(ctx);
		this.e = e;
		this.status = status;
	}

	@Override
	protected void innerExecute() {
		logger.warn("mrprunner-run-finished, ctxid: " + ctx.getMRPContextId() + ", failed: " + (e != null));
		ctx.clearRuntimeEnv();

		lr.updateStepLog("entryresult", status.getAlias());

		if (e != null) {
			String errorMsg = e.getMessage();
			// Messages of 125 characters or more are cut to the first 125, so a 200-character
			// message keeps characters 0 to 124.
			if (errorMsg != null && errorMsg.length() >= 125) {
				errorMsg = errorMsg.substring(0, 125);
			}

			lr.updateStepLog("entrydetailmsg", errorMsg);
			lr.updateStepLog("entrydetailmsg_tag", MRPUtil.getStackTrace(e));

			logger.warn("mrprunner-run-finished-exception", e);
		}

		lr.updateRunLog("calculatestatus", status.getValue());

		Date startDate = lr.getLogStartDate();
		Date endDate = new Date();

		lr.updateRunLog("enddate", endDate);

		// Each timestamp is truncated to whole seconds before subtracting, and minutes are rounded
		// up to two decimals: 61 s gives 61/60 = 1.0166, stored as 1.02, and 59 s gives 0.99.
		long second = endDate.getTime() / 1000 - startDate.getTime() / 1000;
		BigDecimal time = new BigDecimal(second).divide(new BigDecimal(60), 2, RoundingMode.CEILING);
		lr.updateRunLog("summin", time);
	}

	@Override
	public String getStepDesc(Locale locale) {
		return Tips.getCalcEnd();
	}

}
