/*
 * Status of an MRP run: the value goes to the run log's calculatestatus, the alias to entryresult.
 */
package kd.mmc.mrp.model.enums.status;

public enum MRPExecuteStatus {

	RUNNING("B", "执行中"),
	FINISHED("C", "执行完成"),
	MANU_STOP("D", "手工终止"),
	ERROR_STOP("E", "异常终止");

	private final String value;
	private final String alias;

	MRPExecuteStatus(String value, String alias) {
		this.value = value;
		this.alias = alias;
	}

	public String getValue() {
		return value;
	}

	public String getAlias() {
		return alias;
	}
}
