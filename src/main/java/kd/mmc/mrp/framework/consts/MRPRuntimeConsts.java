/*
 * Builders of the run-cache keys shared by the MRP steps; every key is scoped by the context id
 * (or the query model id) and unique per purpose.
 */
package kd.mmc.mrp.framework.consts;

public class MRPRuntimeConsts {

	private static final String PREFIX = "mrp_";

	private MRPRuntimeConsts() {
	}

	/** rows of one selected bill */
	public static String getSelectBillDataKey(String ctxId, Long billKey) {
		return PREFIX + ctxId + "_selectbill_data_" + billKey;
	}

	/** JSON array of the selected materials */
	public static String getSelectBillMaterialKey(String ctxId) {
		return PREFIX + ctxId + "_selectbill_material";
	}

	/** number of selected bills */
	public static String getSelectBillSizeKey(String ctxId) {
		return PREFIX + ctxId + "_selectbill_size";
	}

	/** number of selected materials */
	public static String getSelectMaterialSizeKey(String ctxId) {
		return PREFIX + ctxId + "_selectmaterial_size";
	}

	/** JSON array of the required materials */
	public static String getRequireMaterialKey(String ctxId) {
		return PREFIX + ctxId + "_require_material";
	}

	/** BOM material table */
	public static String getMaterialTableKey(String ctxId) {
		return PREFIX + ctxId + "_material_table";
	}

	/** serialized replace structures */
	public static String getReplaceStructTable(String ctxId) {
		return PREFIX + ctxId + "_replace_struct_table";
	}

	/** row count of a requirement query model */
	public static String getQueryModelRowCountKey(String modelId) {
		return PREFIX + "querymodel_" + modelId + "_rowcount";
	}

	/** time cost of a requirement query model */
	public static String getQueryModelTimeCostKey(String modelId) {
		return PREFIX + "querymodel_" + modelId + "_timecost";
	}
}
