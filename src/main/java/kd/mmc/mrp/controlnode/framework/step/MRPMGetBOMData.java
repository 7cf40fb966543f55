/*
 * Builds the BOM structure table for an MRP run and prepares it for later steps, timing each phase
 * and writing the timings to the step log. After the table is built, low-level codes are computed,
 * optionally limited to a material selection cached under the run's context id. Flex properties,
 * material extension properties and replace structures are then loaded. When the run goes by MQ,
 * the table's columns, rows and replace groups are also pushed to the cache for downstream nodes.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPMGetBOMData extends AbstractPMRPMDataInitStep<BOMStructDataTable> {

	public MRPMGetBOMData(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	public String getStepDesc(Locale locale) {
		return Tips.getGetBomDatas();
	}

	@Override
	protected BOMStructDataTable pumpDatas() {
		long start = System.currentTimeMillis();
		// Each phase resets start and measures only itself, so dataPrepareTS covers just
		// createBOMDatas; the six figures are reported together at the end.
		BOMStructDataTable table = ctx.createBOMDatas(lr);
		long dataPrepareTS = System.currentTimeMillis() - start;

		start = System.currentTimeMillis();
		
		String json = MRPCacheManager.getInst().getData(ctx,
				MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()));
		// mIds stays null when no selection is cached under this context's key, and a null or
		// empty set skips the expansion block below.
		Set<String> mIds = null;
		if (json != null) {
			mIds = new HashSet<>(JSON.parseArray(json, String.class));
		}
		
		if(!"mrp_cps_runner".equals(ctx.getRunMode())) {
			table.refreshLLC(ctx.isReplace(),mIds);
		}else {
			table.refreshLLC(ctx.isReplace(),null);
		}
		
		if(mIds != null && !mIds.isEmpty()) {
			for (Set<String> l : table.getLLC()) {
				// Each low-level-code level is a set of material ids; adding every level widens
				// the selection to all materials reached through the BOM.
				mIds.addAll(l);
			}
			
			//计算使用的物料更新到redis中，下游复用
			MRPCacheManager.getInst().putData(ctx,
					MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()),
					JSON.toJSONString(mIds));
			// retainAll changes mIds in place, so the selection key written above keeps the full
			// widened set, while planInfo and the material table key get only ids that are also
			// enabled; planInfo is handed this same set object.
			MtPlanInfoModel planInfo = ctx.getService(MtPlanInfoModel.class);
			Set<String> enabledMaterialIds = planInfo.getEnabledMaterialIds();
			mIds.retainAll(enabledMaterialIds);
			planInfo.setEnabledMaterialIds(mIds);
			MRPCacheManager.getInst().putData(ctx,
					MRPRuntimeConsts.getMaterialTableKey(ctx.getMRPContextId()),
					JSON.toJSONString(mIds, SerializerFeature.DisableCircularReferenceDetect));
		}
		
		ctx.getFlexDataTable().loadFlexDatasByBOM(); // 更新物料对应的辅助属性
		long loadLLCTS = System.currentTimeMillis() - start;

		start = System.currentTimeMillis();
		ctx.loadBOMMaterialExtProps();
		long loadExtTS = System.currentTimeMillis() - start;

		start = System.currentTimeMillis();
		// The ENABLE_MATERIAL_EXT_PROPS setting decides whether replace info is matched on flex
		// properties.
		boolean isFlexPropMatch = ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
		table.initReplaceInfo(isFlexPropMatch);
		

		boolean isReplace = ctx.isReplace();
		if (isReplace) {
			table.initDependentReqStruct(ctx); // 处理因替代而需多运算层次的物料
		}
		long loadReplaceTS = System.currentTimeMillis() - start;

		start = System.currentTimeMillis();
		if (MRPUtil.isByMQ()) {
			// Each ReplaceStruct is serialized to its own string under its main-material key, and
			// the whole map is then written as one JSON object.
			MRPCacheManager.getInst().setBOMTableColIdx(ctx, table.getColIdx());
			MRPCacheManager.getInst().setBOMTableSrcData(ctx, table.getSrcDatas().getDatas());
			// 存入redis
			Map<String, String> replaceGroupCache = new HashMap<>(table.getMainMaterialGroup().size());
			for (Map.Entry<String, ReplaceStruct> entry : table.getMainMaterialGroup().entrySet()) {
				replaceGroupCache.put(entry.getKey(), SerializableUtils.toSerializedString(entry.getValue()));
			}

			MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getReplaceStructTable(ctx.getMRPContextId()),
					JSON.toJSONString(replaceGroupCache));
		}
		long setRedisCacheTS = System.currentTimeMillis() - start;

		lr.updateStepLog("entrydetailmsg",
				String.format(ResManager.loadKDString("获取BOM数据耗时: %1$s(ms), 低位码总层级：%2$s, 低位码计算耗时：%3$s(ms), "
						+ "加载物料计划信息耗时: %4$s(ms), 加载替代结构耗时: %5$s(ms), 写入redis缓存耗时: %6$s(ms)",
						"MRPMGetBOMData_0", "mmc-mrp-mservice-controlnode"),
						dataPrepareTS, table.getLLC().size(), loadLLCTS, loadExtTS, loadReplaceTS, setRedisCacheTS));

		// dataAmount reports the number of source rows in the BOM table.
		dataAmount = table.getSrcDatas().getDatas().size();

		return table;
	}
}
