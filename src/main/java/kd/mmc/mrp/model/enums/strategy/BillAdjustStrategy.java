/*
 * Adjustment suggestion for a supply bill. The alias is the label stored in a detail row's
 * adjustsuggest, the same text MRPEdcAdjustCalStep loads through ResManager.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum BillAdjustStrategy {

	CANCEL("建议取消"),
	ADVANCE("建议提前"),
	DELAY("建议延后");

	private final String alias;

	BillAdjustStrategy(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}
}
