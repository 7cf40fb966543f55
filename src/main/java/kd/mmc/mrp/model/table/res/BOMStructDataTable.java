/*
 * The BOM structure of a run (mrp_bom with its entries: child and ratio per parent unit), its
 * low-level codes (a material's layer is its greatest depth below any root), the materials with
 * independent demand, and the replace groups (mrp_replacegroup) when the plan replaces.
 */
package kd.mmc.mrp.model.table.res;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.struct.ReplaceStruct;

public class BOMStructDataTable {

	/** The BOM rows: parent material, child material, child quantity per parent unit. */
	public static class SrcDatas {
		private final List<Object[]> datas = new ArrayList<>();

		public List<Object[]> getDatas() {
			return datas;
		}
	}

	private static final Map<String, Integer> COL_IDX = new LinkedHashMap<>();
	static {
		COL_IDX.put("material", 0);
		COL_IDX.put("child", 1);
		COL_IDX.put("ratio", 2);
	}

	private final SrcDatas srcDatas = new SrcDatas();

	private final Map<String, List<Object[]>> children = new HashMap<>();

	private final Map<String, Set<String>> parents = new HashMap<>();

	/** main material -> its replacements, as stored */
	private final Map<String, Set<String>> replaceRows = new HashMap<>();

	private final Set<String> requireMaterials = ConcurrentHashMap.newKeySet();

	private final Map<String, ReplaceStruct> mainMaterialGroup = new HashMap<>();

	private final Map<String, String> material2Main = new HashMap<>();

	private final Set<String> sendedGroups = ConcurrentHashMap.newKeySet();

	private Map<String, Integer> levels = new HashMap<>();

	private List<Set<String>> llc = new ArrayList<>();

	public BOMStructDataTable(IMRPEnvProvider ctx) {
		for (DynamicObject bom : BusinessDataServiceHelper.load("mrp_bom", "id,material", new QFilter[0])) {
			String parent = bom.getString("material");
			for (DynamicObject entry : bom.getDynamicObjectCollection("entryentity")) {
				Object[] row = { parent, entry.getString("child"), entry.getBigDecimal("ratio") };
				srcDatas.datas.add(row);
				children.computeIfAbsent(parent, k -> new ArrayList<>()).add(row);
				parents.computeIfAbsent((String) row[1], k -> new HashSet<>()).add(parent);
			}
		}
		if (ctx.isReplace()) {
			for (DynamicObject row : QueryServiceHelper.query("mrp_replacegroup", "mainmaterial,material", new QFilter[0])) {
				replaceRows.computeIfAbsent(row.getString("mainmaterial"), k -> new LinkedHashSet<>()).add(row.getString("material"));
			}
		}
		// The independent demand: the selected materials, which both runners cache before the steps.
		String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()));
		if (json != null) {
			requireMaterials.addAll(JSON.parseArray(json, String.class));
		}
	}

	/**
	 * Computes the layers of the materials reached from mIds, or of every BOM material when mIds
	 * is null or empty; with isReplace the replacements of a reached material are reached too.
	 */
	public void refreshLLC(boolean isReplace, Set<String> mIds) {
		Set<String> nodes = new HashSet<>();
		if (mIds == null || mIds.isEmpty()) {
			nodes.addAll(children.keySet());
			nodes.addAll(parents.keySet());
		}
		List<String> todo = new ArrayList<>(mIds == null || mIds.isEmpty() ? nodes : mIds);
		while (!todo.isEmpty()) {
			String m = todo.remove(todo.size() - 1);
			nodes.add(m);
			for (Object[] row : children.getOrDefault(m, Collections.emptyList())) {
				if (!nodes.contains(row[1])) {
					todo.add((String) row[1]);
				}
			}
			if (isReplace) {
				for (String r : replaceRows.getOrDefault(m, Collections.emptySet())) {
					if (!nodes.contains(r)) {
						todo.add(r);
					}
				}
			}
		}
		levels = new HashMap<>();
		for (String m : nodes) {
			level(m, nodes, new HashSet<>());
		}
		rebuildLLC();
	}

	private int level(String m, Set<String> nodes, Set<String> visiting) {
		Integer known = levels.get(m);
		if (known != null) {
			return known;
		}
		int level = 0;
		visiting.add(m);
		for (String p : parents.getOrDefault(m, Collections.emptySet())) {
			if (nodes.contains(p) && !visiting.contains(p)) {
				level = Math.max(level, level(p, nodes, visiting) + 1);
			}
		}
		visiting.remove(m);
		levels.put(m, level);
		return level;
	}

	private void rebuildLLC() {
		TreeMap<Integer, Set<String>> byLevel = new TreeMap<>();
		levels.forEach((m, l) -> byLevel.computeIfAbsent(l, k -> new HashSet<>()).add(m));
		List<Set<String>> result = new ArrayList<>();
		for (int i = 0; !byLevel.isEmpty() && i <= byLevel.lastKey(); i++) {
			result.add(byLevel.get(i));
		}
		llc = result;
	}

	public List<Set<String>> getLLC() {
		return llc;
	}

	public Set<String> getRequireMaterials() {
		return requireMaterials;
	}

	public List<Object[]> getChildren(String materialId) {
		return children.getOrDefault(materialId, Collections.emptyList());
	}

	public void initReplaceInfo(boolean isFlexPropMatch) {
		mainMaterialGroup.clear();
		material2Main.clear();
		replaceRows.forEach((main, replaces) -> {
			ReplaceStruct struct = new ReplaceStruct(main, isFlexPropMatch);
			struct.getMaterials().addAll(replaces);
			mainMaterialGroup.put(main, struct);
			struct.getMaterials().forEach(m -> material2Main.put(m, main));
		});
	}

	/**
	 * Moves the members of each replace group to the deepest layer among them, so a group is
	 * calculated together, and pushes their children below them again, until nothing moves.
	 */
	public void initDependentReqStruct(IMRPEnvProvider ctx) {
		boolean changed = true;
		for (int round = 0; changed && round <= levels.size(); round++) {
			changed = false;
			for (ReplaceStruct group : mainMaterialGroup.values()) {
				int max = group.getMaterials().stream().filter(levels::containsKey).mapToInt(levels::get).max().orElse(0);
				for (String m : group.getMaterials()) {
					if (levels.containsKey(m) && levels.get(m) < max) {
						levels.put(m, max);
						changed = true;
					}
				}
			}
			for (Object[] row : srcDatas.datas) {
				Integer parent = levels.get(row[0]);
				Integer child = levels.get(row[1]);
				if (parent != null && child != null && child <= parent) {
					levels.put((String) row[1], parent + 1);
					changed = true;
				}
			}
		}
		rebuildLLC();
	}

	public boolean isInReplaceGroup(String materialId) {
		return material2Main.containsKey(materialId);
	}

	public boolean isSendedByReplaceGroup(String materialId) {
		return sendedGroups.contains(material2Main.get(materialId));
	}

	/** The whole group of the material, which is marked as sent. */
	public Set<String> getReplaceGroupAndTagSended(String materialId) {
		String main = material2Main.get(materialId);
		sendedGroups.add(main);
		return new LinkedHashSet<>(mainMaterialGroup.get(main).getMaterials());
	}

	public ReplaceStruct getReplaceStruct(String materialId) {
		String main = material2Main.get(materialId);
		return main == null ? null : mainMaterialGroup.get(main);
	}

	public Map<String, ReplaceStruct> getMainMaterialGroup() {
		return mainMaterialGroup;
	}

	public Map<String, Integer> getColIdx() {
		return COL_IDX;
	}

	public SrcDatas getSrcDatas() {
		return srcDatas;
	}

	/** The child quantity of one BOM row. */
	public static BigDecimal ratio(Object[] row) {
		return row[2] == null ? BigDecimal.ONE : (BigDecimal) row[2];
	}
}
