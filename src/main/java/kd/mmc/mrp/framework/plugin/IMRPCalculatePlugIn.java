/*
 * A calculation plug-in of net demand: set up once, run after each low-level-code layer and torn
 * down at the end. Plug-ins are registered as services (META-INF/services).
 */
package kd.mmc.mrp.framework.plugin;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public interface IMRPCalculatePlugIn {

	void setup(IMRPEnvProvider ctx);

	void execute();

	void tearDown();
}
