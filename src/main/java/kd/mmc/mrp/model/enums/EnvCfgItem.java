/*
 * Settings of the MRP runtime environment, each with the default used when nothing is configured.
 */
package kd.mmc.mrp.model.enums;

public enum EnvCfgItem {

	/** days after which unrelated MQ queues are pruned */
	MQ_CLEAR_DAY_SPAN(Integer.valueOf(7)),
	/** hours of calculation history kept before clearing */
	HISTORY_CLEAR_DATE_SPAN(Integer.valueOf(72)),
	/** load the materials' auxiliary (flex) properties */
	ENABLE_MATERIAL_EXT_PROPS(Boolean.FALSE),
	/** thread pool size of parallel steps */
	MRP_CALC_PROCESSOR(Integer.valueOf(4)),
	/** plan order ids per clear event */
	PLAN_ORDER_CLEAR_BATCH(Integer.valueOf(500));

	private final Object defaultValue;

	EnvCfgItem(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
