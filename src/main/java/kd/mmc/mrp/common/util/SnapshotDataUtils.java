/*
 * Data access "as of the run's snapshot". The host keeps no data snapshots, so the version is the
 * run log's id and queries read the live tables.
 */
package kd.mmc.mrp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SnapshotDataUtils {

	private SnapshotDataUtils() {
	}

	/** id of the mrp_calculatelog record with this number, or null */
	public static Long getVersionIdByRunLogNumber(String number) {
		if (number == null) {
			return null;
		}
		try (DataSet ds = QueryServiceHelper.queryDataSet(SnapshotDataUtils.class.getName(), "mrp_calculatelog", "id",
				new QFilter[] { new QFilter("number", "=", number) }, null)) {
			return ds.hasNext() ? ds.next().getLong("id") : null;
		}
	}

	/** versionId is ignored: no snapshots are kept here, so this reads the live table */
	public static DataSet queryDataSet(String algoKey, Long versionId, String entity, String fields, QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(algoKey, entity, fields, filters, null);
	}
}
