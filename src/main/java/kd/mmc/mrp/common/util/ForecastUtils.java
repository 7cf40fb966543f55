/*
 * Data helpers of the purchase forecast step: row-wise insert of the entry rows, the plan's
 * supply orgs with their waste warehouses, and the default date set.
 */
package kd.mmc.mrp.common.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ForecastUtils {

	private static final String ALGO_KEY = ForecastUtils.class.getName();

	private ForecastUtils() {
	}

	/** runs the parameterised insert once per row */
	public static void batchSave(DBRoute route, String sql, List<Object[]> rows) {
		if (rows == null) {
			return;
		}
		for (Object[] row : rows) {
			DB.update(route, sql, row);
		}
	}

	/** (waste warehouse ids, org ids): the plan's supply orgs and their waste warehouses */
	public static Tuple<Set<Long>, Set<Long>> getWasteStockIdsAndOrgIds(ORM orm, long planId) {
		Set<Long> orgIds = new HashSet<>();
		try (DataSet ds = orm.queryDataSet(ALGO_KEY, "mrp_plan", "supplyorgs",
				new QFilter[] { new QFilter("id", "=", planId) })) {
			for (Row row : ds) {
				String orgs = row.getString("supplyorgs");
				if (orgs == null) {
					continue;
				}
				for (String org : orgs.split(",")) {
					if (!org.trim().isEmpty()) {
						orgIds.add(Long.valueOf(org.trim()));
					}
				}
			}
		}
		Set<Long> warehouseIds = new HashSet<>();
		if (!orgIds.isEmpty()) {
			QFilter[] filters = new QFilter[] { new QFilter("iswaste", "=", Boolean.TRUE), new QFilter("org", "in", orgIds) };
			try (DataSet ds = orm.queryDataSet(ALGO_KEY, "bd_warehouse", "id", filters)) {
				for (Row row : ds) {
					warehouseIds.add(row.getLong("id"));
				}
			}
		}
		return Tuple.create(warehouseIds, orgIds);
	}

	/** id of the default mrp_dateset, or null when none is configured */
	public static Object getDateSetId() {
		try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, "mrp_dateset", "id",
				new QFilter[] { new QFilter("isdefault", "=", Boolean.TRUE) }, null)) {
			return ds.hasNext() ? ds.next().getLong("id") : null;
		}
	}
}
