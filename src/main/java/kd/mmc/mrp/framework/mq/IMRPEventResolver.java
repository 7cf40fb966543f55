/*
 * Does the work of one calculation event and returns its statistics counts.
 */
package kd.mmc.mrp.framework.mq;

import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

public interface IMRPEventResolver {

	Map<String, Integer> execute(MRPEvent evt, IMRPEnvProvider ctx);
}
