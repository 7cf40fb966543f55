/*
 * The in-memory cache of the running MRP contexts, by context id: plain entries, named sub-caches,
 * the material detail rows left by net demand, and the BOM table for downstream nodes.
 */
package kd.mmc.mrp.framework.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public class MRPCacheManager {

	/**
	 * Single shared instance. The instance methods reach it through getInst, while the static
	 * clearCache works on it directly.
	 */
	private static final MRPCacheManager inst = new MRPCacheManager();

	/**
	 * Maps a context id to that run's cache. Entries are created on first use by cache() and
	 * removed only by clearCache.
	 */
	private final Map<String, CtxCache> caches = new ConcurrentHashMap<>();

	/**
	 * Holds one run's cache. The maps are concurrent so that several threads can put without
	 * locking, and the two BOM fields are volatile so that a reader thread sees the reference last
	 * set.
	 */
	private static class CtxCache {
		final Map<String, String> datas = new ConcurrentHashMap<>();
		final Map<String, Map<String, String>> subDatas = new ConcurrentHashMap<>();
		final Map<String, List<Map<String, Object>>> materialDetails = new ConcurrentHashMap<>();
		volatile Map<String, Integer> bomColIdx;
		volatile Collection<Object[]> bomSrcData;
	}

	public static MRPCacheManager getInst() {
		return inst;
	}

	/**
	 * Drops the whole cache of the run at once. Any later get or put for the same id starts again
	 * from a new, empty cache.
	 */
	public static void clearCache(IMRPEnvProvider ctx) {
		inst.caches.remove(ctx.getMRPContextId());
	}

	private CtxCache cache(IMRPEnvProvider ctx) {
		// Getters come through here too, so reading a run that was never written creates an empty
		// cache and returns null or an empty result instead of failing.
		return caches.computeIfAbsent(ctx.getMRPContextId(), k -> new CtxCache());
	}

	public void putData(IMRPEnvProvider ctx, String key, String value) {
		cache(ctx).datas.put(key, value);
	}

	public String getData(IMRPEnvProvider ctx, String key) {
		return cache(ctx).datas.get(key);
	}

	public void putSubData(IMRPEnvProvider ctx, String sub, String key, String value) {
		cache(ctx).subDatas.computeIfAbsent(sub, k -> new ConcurrentHashMap<>()).put(key, value);
	}

	public Map<String, String> getSubDataMap(IMRPEnvProvider ctx, String sub) {
		// An unknown sub-cache yields an immutable empty map, so callers must add entries with
		// putSubData and not through the returned map.
		return cache(ctx).subDatas.getOrDefault(sub, Collections.emptyMap());
	}

	public void putMaterialDetails(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> details) {
		// Replaces the whole list of the material; earlier rows for it are not merged.
		cache(ctx).materialDetails.put(materialId, details);
	}

	public List<Map<String, Object>> getMaterialDetails(IMRPEnvProvider ctx, String materialId) {
		return cache(ctx).materialDetails.getOrDefault(materialId, Collections.emptyList());
	}

	/** Every detail row of the run, material by material. */
	public List<Map<String, Object>> getAllMaterialDetails(IMRPEnvProvider ctx) {
		List<Map<String, Object>> all = new ArrayList<>();
		// Row order follows the map's iteration, not insertion. Only the list is new: its rows are
		// the same map objects that stay in the cache.
		cache(ctx).materialDetails.values().forEach(all::addAll);
		return all;
	}

	public void setBOMTableColIdx(IMRPEnvProvider ctx, Map<String, Integer> colIdx) {
		cache(ctx).bomColIdx = colIdx;
	}

	public void setBOMTableSrcData(IMRPEnvProvider ctx, Collection<Object[]> datas) {
		cache(ctx).bomSrcData = datas;
	}
}
