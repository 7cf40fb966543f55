/*
 * Parameter keys carried by MRP calculation events.
 */
package kd.mmc.mrp.model.enums;

public enum MultiThreadCacheKey {
	/** material id of the event */
	KEY_MATERIAL_ID,
	/** JSON array of the replace group's materials */
	KEY_MATERIAL_ID_BY_GROUP,
	/** low-level code (int) */
	KEY_LLC,
	/** data source / model id */
	KEY_MODEL_ID,
	/** class name of the resolver to run */
	KEY_CUSTOM_CLASS_NAME,
	/** select-bill plan flag (boolean) */
	KEY_IS_SELECT_MATERIAL_PLAN,
	/** serialized QFilter narrowing a requirement query */
	KEY_RES_CUSTOM_FILTER,
	/** JSON array of bill ids */
	KEY_MATERIAL_ROWS
}
