/*
 * Takes the answers of the calculation events and keeps their statistics counts: requirements,
 * supplies, detail rows and dependent requirements.
 */
package kd.mmc.mrp.framework.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultOnResponse {

	private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();

	public void resetStatsCount(String... keys) {
		for (String key : keys) {
			counts.put(key, new AtomicInteger());
		}
	}

	public int getStatsCount(String key) {
		AtomicInteger count = counts.get(key);
		return count == null ? 0 : count.get();
	}

	public void onResponse(Map<String, Integer> stats) {
		stats.forEach((k, v) -> counts.computeIfAbsent(k, x -> new AtomicInteger()).addAndGet(v));
	}
}
