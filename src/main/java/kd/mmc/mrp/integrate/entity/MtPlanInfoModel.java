/*
 * The materials of the run that have an enabled material plan (mrp_materialplan) in the plan's
 * organization; net demand plans only these.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MtPlanInfoModel {

	private final long planOrgId;

	private Set<String> enabledMaterialIds;

	public MtPlanInfoModel(long planOrgId) {
		this.planOrgId = planOrgId;
	}

	public synchronized Set<String> getEnabledMaterialIds() {
		if (enabledMaterialIds == null) {
			enabledMaterialIds = new HashSet<>();
			for (DynamicObject row : QueryServiceHelper.query("mrp_materialplan", "material",
					new QFilter[] { new QFilter("org", "=", planOrgId), new QFilter("enable", "=", true) })) {
				enabledMaterialIds.add(row.getString("material"));
			}
		}
		return enabledMaterialIds;
	}

	public synchronized void setEnabledMaterialIds(Set<String> enabledMaterialIds) {
		this.enabledMaterialIds = enabledMaterialIds;
	}
}
