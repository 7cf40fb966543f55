/*
 * How a supply bill may be adjusted: in part or only as a whole (adjuststrategy).
 */
package kd.mmc.mrp.model.enums.strategy;

public enum BillSplitStrategy {

	PART("A"),
	WHOLE("B");

	private final String value;

	BillSplitStrategy(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
