/*
 * Period type of a date set entry (mrp_dateset entryentity.type).
 */
package kd.mmc.mrp.common.enums;

public enum DateType {

	DAY("A"),
	WEEK("B"),
	MONTH("C");

	private final String value;

	DateType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
