/*
 * Reservation helpers of the MRP run: removes the reservations (mrp_reserve) tied to bills that
 * the run clears.
 */
package kd.mmc.mrp.utils;

import java.util.Set;

import org.apache.log4j.Logger;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ReserveUtil {

	private static Logger logger = Logger.getLogger(ReserveUtil.class);

	private ReserveUtil() {
	}

	public static void reserveRemoveByBillId(Set<Long> billIds, String runLogNumber) {
		if (billIds == null || billIds.isEmpty()) {
			return;
		}
		int count = DeleteServiceHelper.delete("mrp_reserve", new QFilter[] { new QFilter("billid", "in", billIds) });
		logger.info("mrp-reserve-remove, runlog: " + runLogNumber + ", bills: " + billIds.size() + ", removed: " + count);
	}
}
