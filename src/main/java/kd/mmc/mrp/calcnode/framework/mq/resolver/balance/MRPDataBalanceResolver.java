/*
 * The net demand of one material, or of one replace group, on its low-level-code layer. The
 * requirements (selected or all sales orders of the requirement organizations, plus those the run
 * added: WIP components, fetched data, dependent requirements) are met in date order by the
 * supplies (inventory first, then purchase and production orders by date), per auxiliary property
 * for materials that use one. A shortage becomes a planned order dated back by the fixed lead
 * time, whose BOM children get dependent requirements. Each supply gets a suggestion: cancel when
 * nothing needs it, advance or delay when its first need is earlier or later. The detail rows go
 * to the run's cache by material.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.IMRPEventResolver;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Keeps no state between calls: lots, buckets and detail lists are locals of execute. Its outputs
 * are the cached detail rows, the dependent requirements added through RequireDataModel, and the
 * returned counts.
 */
public class MRPDataBalanceResolver implements IMRPEventResolver {

	/**
	 * Milliseconds in one day. Lot dates are epoch milliseconds, so lead times and day comparisons
	 * use this unit.
	 */
	private static final long DAY = 24L * 60L * 60L * 1000L;

	private static final String INVENTORY = "im_inv_realbalance";

	/** A requirement or a supply lot. */
	static class Lot {
		String material, billf7, billno;
		Long billid, entryid, org, supplyOrg, aux, operator;
		/**
		 * qty is the lot's full quantity. On supplies, free starts equal to it and falls as
		 * requirements are pegged, so qty minus free is the pegged amount.
		 */
		BigDecimal qty, free;
		long date;
		/**
		 * Date of the first requirement pegged to this supply. Null means nothing was pegged,
		 * which suggest turns into a cancel.
		 */
		Long firstNeed;
		final List<Map<String, Object>> pegs = new ArrayList<>();
	}

	@Override
	public Map<String, Integer> execute(MRPEvent evt, IMRPEnvProvider ctx) {
		String materialId = (String) evt.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID);
		Object group = evt.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP);
		// The replace structure is looked up only for a group event; a single material runs with
		// no structure.
		ReplaceStruct struct = group == null ? null : ctx.bomDatas().getReplaceStruct(materialId);
		List<String> materials = new ArrayList<>(group == null ? Collections.singletonList(materialId)
				: JSON.parseArray(group.toString(), String.class));
		// Materials without enabled plan info are dropped. If none is left, the method returns
		// empty statistics and caches nothing.
		materials.retainAll(ctx.getService(MtPlanInfoModel.class).getEnabledMaterialIds());
		Map<String, Integer> stats = new HashMap<>();
		if (materials.isEmpty()) {
			return stats;
		}
		// All planned orders of a replace group are raised on the group's main material, not on
		// the material whose requirement fell short.
		String main = struct == null ? materials.get(0) : struct.getMainMaterial();
		List<Lot> reqs = loadRequires(ctx, materials);
		List<Lot> sups = loadSupplies(ctx, materials);
		Map<String, List<Map<String, Object>>> details = new HashMap<>();
		// Seeding one list per material means each material of the group gets its rows cached,
		// even when the list is empty. It also lets the supply loop call details.get without a
		// null check.
		materials.forEach(m -> details.put(m, new ArrayList<>()));
		int dependents = 0;
		// Requirements and supplies are bucketed by the same key, so a requirement is only met by
		// supplies of its own bucket.
		Map<Long, List<Lot>> reqBuckets = bucket(ctx, reqs, struct);
		Map<Long, List<Lot>> supBuckets = bucket(ctx, sups, struct);
		for (Map.Entry<Long, List<Lot>> entry : reqBuckets.entrySet()) {
			// A requirement bucket with no supply bucket gets an empty list, so each of its
			// requirements becomes a planned order for its whole quantity.
			List<Lot> bucketSups = supBuckets.getOrDefault(entry.getKey(), Collections.emptyList());
			for (Lot req : entry.getValue()) {
				BigDecimal need = req.qty;
				for (Lot sup : bucketSups) {
					if (need.signum() <= 0) {
						break;
					}
					if (sup.free.signum() <= 0) {
						continue;
					}
					// Example: free 30 and need 50 take 30, leaving free 0 and need 20 for the
					// next supply. Free 80 and need 50 take 50 and leave 30 free for later
					// requirements.
					BigDecimal take = sup.free.min(need);
					sup.free = sup.free.subtract(take);
					need = need.subtract(take);
					sup.pegs.add(peg(req, take));
					// Inside a bucket requirements keep the date order of loadRequires, so the
					// first peg carries the earliest need date.
					if (sup.firstNeed == null) {
						sup.firstNeed = req.date;
					}
				}
				// The remaining shortage, e.g. the 20 above, becomes one planned order for exactly
				// that quantity, pegged to this requirement.
				if (need.signum() > 0) {
					Lot order = planOrder(ctx, main, req, need);
					details.computeIfAbsent(main, k -> new ArrayList<>()).add(detail(ctx, order, null));
					// The order's BOM children get their dependent requirements at once, and the
					// child count adds to DEPENDENT_COUNT.
					dependents += explode(ctx, order);
				}
			}
		}
		// Every loaded supply gets a detail row, inventory included, whether pegged or not.
		// Planned orders are not in sups, so they get no suggestion.
		for (Lot sup : sups) {
			details.get(sup.material).add(detail(ctx, sup, suggest(sup)));
		}
		details.forEach((m, rows) -> MRPCacheManager.getInst().putMaterialDetails(ctx, m, rows));
		stats.put("REQUIRE_COUNT", reqs.size());
		stats.put("SUPPLY_COUNT", sups.size());
		// Counts supply rows plus planned-order rows over all materials of the group.
		stats.put("DETAIL_COUNT", details.values().stream().mapToInt(List::size).sum());
		stats.put("DEPENDENT_COUNT", dependents);
		return stats;
	}

	/** Groups lots by auxiliary property where the material uses one; a group matches it only when set to. */
	private Map<Long, List<Lot>> bucket(IMRPEnvProvider ctx, List<Lot> lots, ReplaceStruct struct) {
		Map<Long, List<Lot>> buckets = new HashMap<>();
		for (Lot lot : lots) {
			// The key is the auxiliary property only when the material is flexible and, in a
			// group, the structure requires a flex property match; otherwise the lot goes under
			// key 0.
			boolean byAux = ctx.getFlexDataTable().isFlex(lot.material) && (struct == null || struct.isFlexPropMatch());
			buckets.computeIfAbsent(byAux ? lot.aux : 0L, k -> new ArrayList<>()).add(lot);
		}
		return buckets;
	}

	private List<Lot> loadRequires(IMRPEnvProvider ctx, List<String> materials) {
		List<Lot> reqs = new ArrayList<>();
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("material", "in", MRPUtil.setStringParseLong(new HashSet<>(materials))));
		filters.add(new QFilter("org", "in", MRPUtil.setStringParseLong(ctx.getService(PlanModel.class).getRequirorgs())));
		// A run on selected bills plans only the selected sales order entries (element 1 of each row).
		Map<String, String> selectBills = MRPCacheManager.getInst().getSubDataMap(ctx, "selectbills");
		// With no selected bills, every sales order of the materials in the requirement
		// organizations is loaded.
		if (!selectBills.isEmpty()) {
			Set<Long> entryIds = new HashSet<>();
			for (String json : selectBills.values()) {
				for (Object[] row : JSON.parseArray(json, Object[].class)) {
					// Entry ids from every cached selection are pooled into one id filter,
					// whatever bill they belong to.
					entryIds.add(MRPUtil.convert(row[1], 0L));
				}
			}
			filters.add(new QFilter("id", "in", entryIds));
		}
		for (DynamicObject row : QueryServiceHelper.query("sm_salorder", "id,billid,billno,material,qty,date,org,auxpty",
				filters.toArray(new QFilter[0]))) {
			reqs.add(lot(row, "sm_salorder", row.getLong("billid"), row.getLong("id"), row.getBigDecimal("qty")));
		}
		// Requirements added earlier in the run are read per material and join the sales orders
		// with no organization filter applied here.
		RequireDataModel requireData = ctx.getService(RequireDataModel.class);
		for (String m : materials) {
			for (Map<String, Object> require : requireData.getRequires(m)) {
				Lot lot = new Lot();
				lot.material = m;
				lot.billf7 = (String) require.get("billf7");
				lot.billid = MRPUtil.getLong(require, "billid");
				lot.entryid = MRPUtil.getLong(require, "billentryid");
				lot.billno = (String) require.get("billno");
				lot.qty = MRPUtil.toBigDecimal(require.get("qty"));
				lot.date = MRPUtil.convert(require.get("date"), 0L);
				lot.org = MRPUtil.getLong(require, "org");
				lot.aux = MRPUtil.convert(require.get("auxpty"), 0L);
				reqs.add(lot);
			}
		}
		// List.sort is stable, so requirements on the same date keep source order: sales orders
		// first, then the added ones.
		reqs.sort(Comparator.comparingLong(l -> l.date));
		return reqs;
	}

	private List<Lot> loadSupplies(IMRPEnvProvider ctx, List<String> materials) {
		QFilter materialFilter = new QFilter("material", "in", MRPUtil.setStringParseLong(new HashSet<>(materials)));
		// Supplies come from the plan's supply organizations, while requirements come from its
		// requirement organizations.
		QFilter orgFilter = new QFilter("org", "in", MRPUtil.setStringParseLong(new HashSet<>(ctx.getService(PlanModel.class).getSupplyorgs())));
		QFilter[] filters = { materialFilter, orgFilter };
		List<Lot> sups = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query(INVENTORY, "id,material,org,auxpty,baseqty", filters)) {
			Lot lot = lot(row, INVENTORY, row.getLong("id"), row.getLong("id"), row.getBigDecimal("baseqty"));
			// Inventory has no bill date, so it is dated at the plan date.
			lot.date = ctx.getPlanDate().getTime();
			sups.add(lot);
		}
		for (DynamicObject row : QueryServiceHelper.query("pm_purorderbill", "id,billno,material,qty,date,org,auxpty,operator", filters)) {
			Lot lot = lot(row, "pm_purorderbill", row.getLong("id"), row.getLong("id"), row.getBigDecimal("qty"));
			// This operator later takes precedence over the material plan operator in the detail
			// row.
			lot.operator = row.getLong("operator");
			sups.add(lot);
		}
		for (DynamicObject row : QueryServiceHelper.query("pom_mftorder", "id,billno,material,qty,finishqty,date,org,auxpty", filters)) {
			// Only the unfinished quantity supplies: qty 100 with 60 finished gives a lot of 40,
			// and a fully finished order is skipped.
			BigDecimal open = MRPUtil.toBigDecimal(row.get("qty")).subtract(MRPUtil.toBigDecimal(row.get("finishqty")));
			if (open.signum() > 0) {
				sups.add(lot(row, "pom_mftorder", row.getLong("id"), row.getLong("id"), open));
			}
		}
		// Lots with no or non-positive quantity are dropped, so they are neither pegged nor
		// suggested for cancel.
		sups.removeIf(l -> l.qty == null || l.qty.signum() <= 0);
		// Sorting on the negated inventory test puts false first, so inventory lots lead and the
		// rest follow by date, earliest first.
		sups.sort(Comparator.comparing((Lot l) -> !INVENTORY.equals(l.billf7)).thenComparingLong(l -> l.date));
		return sups;
	}

	private Lot lot(DynamicObject row, String billf7, Long billid, Long entryid, BigDecimal qty) {
		Lot lot = new Lot();
		lot.material = row.getString("material");
		lot.billf7 = billf7;
		lot.billid = billid;
		lot.entryid = entryid;
		lot.billno = row.getString("billno");
		lot.qty = qty;
		// free starts at the full quantity and is reduced only by pegging in execute.
		lot.free = qty;
		lot.date = row.getDate("date") == null ? 0L : row.getDate("date").getTime();
		lot.org = row.getLong("org");
		lot.supplyOrg = lot.org;
		lot.aux = row.getLong("auxpty");
		return lot;
	}

	/**
	 * Demand side of one peg. MRPCreatePegInfoJob copies demandbillf7, demandbillno and qty from
	 * these maps into its entries.
	 */
	private Map<String, Object> peg(Lot req, BigDecimal qty) {
		Map<String, Object> peg = new HashMap<>();
		peg.put("demandbillf7", req.billf7);
		peg.put("demandbillno", req.billno);
		peg.put("demandbillid", req.billid);
		peg.put("qty", qty);
		return peg;
	}

	private Lot planOrder(IMRPEnvProvider ctx, String material, Lot req, BigDecimal qty) {
		Lot order = new Lot();
		order.material = material;
		// The output entity type is what detail checks to mark the row as a planned order.
		order.billf7 = ctx.getService(RequireDataModel.class).getOutputType();
		order.billid = ID.genLongIds(1)[0];
		order.entryid = order.billid;
		order.billno = "PLO-" + order.billid;
		order.qty = qty;
		// free is zero because the order is sized to this one shortage and is never offered to
		// other requirements.
		order.free = BigDecimal.ZERO;
		// date is the requirement's due date; orderDate derives the order date from it.
		order.date = req.date;
		order.org = req.org;
		// Supplied by the requirement's organization where it is a supply organization of the plan.
		order.supplyOrg = ctx.getService(PlanModel.class).getSupplyorgs().contains(String.valueOf(req.org)) ? req.org : ctx.getPlanOrgId();
		order.aux = req.aux;
		order.firstNeed = req.date;
		order.pegs.add(peg(req, qty));
		return order;
	}

	/** Dependent requirements of the planned order's BOM children, due on its order date. */
	private int explode(IMRPEnvProvider ctx, Lot order) {
		// Element 1 of each row is read as the child material id.
		List<Object[]> rows = ctx.bomDatas().getChildren(order.material);
		for (Object[] row : rows) {
			// Example: a planned order of 20 with a BOM ratio of 2 adds a requirement of 40 for
			// the child. It is due on the parent's order date and carries the parent order as its
			// bill.
			ctx.getService(RequireDataModel.class).addRequire((String) row[1], order.billf7, order.billid, order.entryid, order.billno,
					order.qty.multiply(BOMStructDataTable.ratio(row)), orderDate(ctx, order), order.org);
		}
		return rows.size();
	}

	private long orderDate(IMRPEnvProvider ctx, Lot order) {
		// Lead time comes from the plan info of the material at the order's supply organization.
		HashMap<String, Object> info = ctx.getMaterialPlanInfo(order.material, String.valueOf(order.supplyOrg));
		// Example: due on day 20 with a fixed lead time of 3 gives day 17. With no plan info, the
		// order date equals the due date.
		return order.date - (info == null ? 0 : MRPUtil.getInt(info, "fixedleadtime")) * DAY;
	}

	private BillAdjustStrategy suggest(Lot sup) {
		// Inventory never gets an adjustment suggestion.
		if (INVENTORY.equals(sup.billf7)) {
			return null;
		}
		if (sup.firstNeed == null) {
			return BillAdjustStrategy.CANCEL;
		}
		// floorDiv turns epoch milliseconds into whole UTC days, so times on the same day compare
		// equal, and it stays correct before 1970.
		long needDay = Math.floorDiv(sup.firstNeed, DAY);
		long supplyDay = Math.floorDiv(sup.date, DAY);
		// Example: a supply dated day 10 and first needed on day 8 gives ADVANCE. Needed on day 12
		// it gives DELAY, and needed on day 10 it gives no suggestion.
		return needDay < supplyDay ? BillAdjustStrategy.ADVANCE : needDay > supplyDay ? BillAdjustStrategy.DELAY : null;
	}

	private Map<String, Object> detail(IMRPEnvProvider ctx, Lot lot, BillAdjustStrategy suggest) {
		HashMap<String, Object> info = ctx.getMaterialPlanInfo(lot.material, String.valueOf(lot.supplyOrg));
		Map<String, Object> row = new HashMap<>();
		row.put("material", Long.valueOf(lot.material));
		row.put("supplybillf7", lot.billf7);
		row.put("supplybillid", lot.billid);
		row.put("supplybillentryid", lot.entryid);
		row.put("supplybillno", lot.billno);
		row.put("supplyqty", lot.qty);
		row.put("supplydate", lot.date);
		row.put("supplyorg", lot.supplyOrg);
		row.put("requireorg", lot.org);
		row.put("supplyauxpty", lot.aux);
		Long tag = info == null ? null : MRPUtil.getLong(info, "plantags");
		// Missing plan info or a missing tag is written as the string "0".
		row.put("cache_supplantag", tag == null ? "0" : String.valueOf(tag));
		row.put("materialattr", info == null ? null : info.get("materialattr"));
		// The lot's own operator, set only on purchase orders, comes first; the material plan
		// operator comes second.
		row.put("supplyoperator", lot.operator != null ? lot.operator : info == null ? null : MRPUtil.getLong(info, "operator"));
		if (suggest != null) {
			row.put("adjustsuggest", suggest.getAlias());
			// A cancel covers the whole quantity at the supply's own date. Advance or delay covers
			// only the pegged part, moved to the first need date: qty 100 with 30 free gives 70.
			row.put("adjustqty", suggest == BillAdjustStrategy.CANCEL ? lot.qty : lot.qty.subtract(lot.free));
			row.put("adjustdate", suggest == BillAdjustStrategy.CANCEL ? lot.date : lot.firstNeed);
		}
		// Only lots typed with the output entity get the order date and demand bill number; here
		// those are the planned orders.
		if (ctx.getService(RequireDataModel.class).getOutputType().equals(lot.billf7)) {
			row.put("isplanorder", true);
			row.put("orderdate", orderDate(ctx, lot));
			// planOrder gives each planned order one peg, so index 0 names the requirement it was
			// raised for.
			row.put("demandbillno", lot.pegs.get(0).get("demandbillno"));
		}
		// MRPCreatePegInfoJob reads this list back under the key "pegs".
		row.put("pegs", lot.pegs);
		return row;
	}
}
