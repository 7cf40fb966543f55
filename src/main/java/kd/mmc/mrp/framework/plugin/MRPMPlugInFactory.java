/*
 * Creates the calculation plug-ins registered as services of IMRPCalculatePlugIn, new ones for
 * each run.
 */
package kd.mmc.mrp.framework.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public class MRPMPlugInFactory {

	public static IMRPCalculatePlugIn[] createCalculatePlugins(IMRPEnvProvider ctx) {
		List<IMRPCalculatePlugIn> plugins = new ArrayList<>();
		ServiceLoader.load(IMRPCalculatePlugIn.class).forEach(plugins::add);
		return plugins.toArray(new IMRPCalculatePlugIn[0]);
	}
}
