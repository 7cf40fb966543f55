/*
 * Step descriptions shown in the run log, loaded as resource strings.
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;

public class Tips {

	/**
	 * The resource project of every text below.
	 */
	private static final String PROJECT = "mmc-mrp-mservice-controlnode";

	private Tips() {
	}

	/**
	 * loadKDString looks up the text by its id in PROJECT and falls back to the literal given.
	 * Each method calls it anew, so the text follows the current language.
	 */
	public static String getGenPlanorders() {
		return ResManager.loadKDString("生成计划订单", "Tips_0", PROJECT, new Object[0]);
	}

	public static String getSelectBillRequireList() {
		return ResManager.loadKDString("获取选单需求", "Tips_1", PROJECT, new Object[0]);
	}

	public static String getCreatePeginfo() {
		return ResManager.loadKDString("生成执行结果关联关系", "Tips_2", PROJECT, new Object[0]);
	}

	public static String getCalcNetdemands() {
		return ResManager.loadKDString("逐层计算净需求", "Tips_3", PROJECT, new Object[0]);
	}

	public static String getGetBomDatas() {
		return ResManager.loadKDString("获取BOM数据", "Tips_4", PROJECT, new Object[0]);
	}

	public static String getSupply2Require() {
		return ResManager.loadKDString("在制供应转需求", "Tips_5", PROJECT, new Object[0]);
	}

	public static String getEdcAdjustsuggest() {
		return ResManager.loadKDString("计算建议调整", "Tips_6", PROJECT, new Object[0]);
	}

	public static String getSavePurforecast() {
		return ResManager.loadKDString("保存采购预测", "Tips_7", PROJECT, new Object[0]);
	}

	public static String getCalcEnd() {
		return ResManager.loadKDString("运算结束", "Tips_8", PROJECT, new Object[0]);
	}

	public static String getClearPlanorders() {
		return ResManager.loadKDString("清理计划订单", "Tips_9", PROJECT, new Object[0]);
	}

	public static String getSaveRecords() {
		// The ids run from Tips_0 to Tips_10 without repeats. A new text needs an id not used
		// here.
		return ResManager.loadKDString("保存运算记录", "Tips_10", PROJECT, new Object[0]);
	}
}
