/*
 * One step of an MRP run, as the worker drives it.
 */
package kd.mmc.mrp.framework.step;

import java.util.List;
import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public interface IMRPStep {

	void createStepLog(int stepIdx, int percent);

	void execute();

	List<IMRPSubStep> getSubSteps();

	String getStepDesc(Locale locale);

	IMRPEnvProvider getMRPContext();

	int getInnerStepCount();
}
