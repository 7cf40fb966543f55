/*
 * Kind of a purchase forecast entry row (fdatatype): system output or publishable quantity.
 */
package kd.mmc.mrp.common.enums;

public enum DataType {

	SYSOUTPUT("A"),
	PUBLISHQTY("B");

	private final String value;

	DataType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
