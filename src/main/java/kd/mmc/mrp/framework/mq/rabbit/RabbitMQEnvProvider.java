/*
 * The message queues of the MRP runs. clearUnRelatedQueues deletes run queues older than the
 * given day span whose run is no longer alive in this node.
 */
package kd.mmc.mrp.framework.mq.rabbit;

import java.util.Map;

import kd.bos.mq.broker.MemoryBroker;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.framework.runner.MRPCalcManager;

import org.apache.log4j.Logger;

public class RabbitMQEnvProvider {

	private static final Logger logger = Logger.getLogger(RabbitMQEnvProvider.class);

	public void clearUnRelatedQueues(int daySpan, boolean onlyMRPQueues) {
		long cutoff = System.currentTimeMillis() - daySpan * 24L * 60L * 60L * 1000L;
		for (Map.Entry<String, Long> queue : MemoryBroker.queues().entrySet()) {
			String name = queue.getKey();
			String ctxId = null;
			if (name.startsWith(MRPEventManager.CALC_QUEUE)) {
				ctxId = name.substring(MRPEventManager.CALC_QUEUE.length());
			} else if (name.startsWith(MRPEventManager.CONTROLLER_QUEUE)) {
				ctxId = name.substring(MRPEventManager.CONTROLLER_QUEUE.length());
			}
			if ((ctxId == null && onlyMRPQueues) || queue.getValue() >= cutoff
					|| (ctxId != null && MRPCalcManager.getContext(ctxId) != null)) {
				continue;
			}
			MemoryBroker.deleteQueue(name);
			logger.warn("mrp-clear-unrelated-queue: " + name);
		}
	}
}
