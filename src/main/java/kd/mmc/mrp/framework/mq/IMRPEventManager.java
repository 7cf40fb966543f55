/*
 * Hands the calculation events of a run to the resolvers and collects their answers; it also
 * carries the run's stop and failure marks and, in MQ mode, its queues.
 */
package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public interface IMRPEventManager {

	void publishCalcEvent(MRPEvent evt);

	/** Blocks until every published event is answered. */
	void wait4Response();

	void markManuTerminated();

	void markFailed(MRPEvent evt, Throwable t);

	void initMRPControllerMQ(String ctxId);

	void destroyMRPControllerMQ(String ctxId);

	DefaultOnResponse getOnResponse();
}
