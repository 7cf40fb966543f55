/*
 * Bill status of a plan order (billstatus).
 */
package kd.mmc.mrp.model.enums.status;

public enum PlanOrderStatus {

	SAVED("A"),
	SUBMITED("B");

	private final String value;

	PlanOrderStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
