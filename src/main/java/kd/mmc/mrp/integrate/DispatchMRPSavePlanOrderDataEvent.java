/*
 * Saves the planned orders of a run, taken from the material detail rows, as saved bills of the
 * run's output entity, numbered with the run log number in planoperatenum; returns their count.
 */
package kd.mmc.mrp.integrate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IDispatchEvent;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.status.PlanOrderStatus;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Builds one bill of the run's output entity per detail row flagged as a plan order and saves them
 * together in a single call.
 */
public class DispatchMRPSavePlanOrderDataEvent implements IDispatchEvent {

	private final IMRPEnvProvider ctx;

	/** tag: the kind of output saved, "po" for plan orders. */
	public DispatchMRPSavePlanOrderDataEvent(IMRPEnvProvider ctx, String tag) {
		this.ctx = ctx;
	}

	@Override
	public int dispatchEvent() {
		String entity = ctx.getService(RequireDataModel.class).getOutputType();
		// Every order of the run gets the same planmode: "D" when the plan's ismrp flag is
		// Boolean.TRUE, and "C" otherwise, including when the flag is null.
		String planMode = ctx.getService(PlanModel.class).isMRP() ? "D" : "C";
		List<DynamicObject> orders = new ArrayList<>();
		for (Map<String, Object> detail : MRPCacheManager.getInst().getAllMaterialDetails(ctx)) {
			// Only a Boolean.TRUE flag counts, so a row with a missing flag or a non-Boolean value
			// is skipped.
			if (!Boolean.TRUE.equals(detail.get("isplanorder"))) {
				continue;
			}
			DynamicObject order = new DynamicObject(entity);
			// The order takes the id and number of the row's supply bill, so the saved bill keeps
			// the id that the calculation assigned.
			order.set("id", detail.get("supplybillid"));
			order.set("billno", detail.get("supplybillno"));
			order.set("billstatus", PlanOrderStatus.SAVED.getValue());
			order.set("datasource", "B");
			order.set("planoperatenum", ctx.getRunLogNumber());
			// cache_supplantag must be a String holding a number. A null or non-numeric string
			// throws NumberFormatException, and a non-String value throws ClassCastException.
			order.set("materialplanid.plantags", Long.valueOf((String) detail.get("cache_supplantag")));
			order.set("materialplanid.planmode", planMode);
			order.set("org", detail.get("requireorg"));
			order.set("proorpurorg", detail.get("supplyorg"));
			order.set("material", detail.get("material"));
			order.set("auxpty", detail.get("supplyauxpty"));
			order.set("qty", detail.get("supplyqty"));
			// Row dates are converted to milliseconds, with 0L as the fallback given to
			// MRPUtil.convert. A fallback of 0L would give the epoch start.
			order.set("orderdate", new Date(MRPUtil.convert(detail.get("orderdate"), 0L)));
			order.set("availabledate", new Date(MRPUtil.convert(detail.get("supplydate"), 0L)));
			order.set("demandbillno", detail.get("demandbillno"));
			orders.add(order);
		}
		// When no row is a plan order, nothing is saved and the method returns 0.
		if (!orders.isEmpty()) {
			SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
		}
		return orders.size();
	}
}
