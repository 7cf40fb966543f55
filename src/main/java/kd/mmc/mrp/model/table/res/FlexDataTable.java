/*
 * The materials of the run that use auxiliary properties (bd_material.isuseauxpty); their
 * requirements and supplies are netted per auxiliary property.
 */
package kd.mmc.mrp.model.table.res;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.utils.MRPUtil;

public class FlexDataTable {

	private final IMRPEnvProvider ctx;

	private final Set<String> flexMaterials = new HashSet<>();

	public FlexDataTable(IMRPEnvProvider ctx) {
		this.ctx = ctx;
	}

	public void loadFlexDatasByBOM() {
		// Builds the union of the required materials and the materials of every low-level-code
		// layer, in a new set so that the addAll calls leave the set held by bomDatas unchanged.
		Set<String> materials = new HashSet<>(ctx.bomDatas().getRequireMaterials());
		ctx.bomDatas().getLLC().forEach(materials::addAll);
		// Clearing first means a second load replaces the previous result instead of adding to it;
		// until the first load, isFlex returns false for every id.
		flexMaterials.clear();
		// Only ids from that union whose bd_material row has isuseauxpty set come back;
		// setStringParseLong skips blank ids and throws on non-numeric ones.
		for (DynamicObject row : QueryServiceHelper.query("bd_material", "id", new QFilter[] {
				new QFilter("id", "in", MRPUtil.setStringParseLong(materials)), new QFilter("isuseauxpty", "=", true) })) {
			flexMaterials.add(row.getString("id"));
		}
	}

	public boolean isFlex(String materialId) {
		return flexMaterials.contains(materialId);
	}
}
