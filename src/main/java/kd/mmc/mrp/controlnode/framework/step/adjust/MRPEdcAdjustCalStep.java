/*
 * Turns MRP material detail rows that suggest moving a supply earlier, later or cancelling it into
 * new adjustment-suggestion records, and saves them in one batch. innerExecute first reads from
 * the plan which suggestion codes each bill type allows and which plan tags apply. It then gathers
 * every material, and loads base units and purchase-order supplier and operator once for all of
 * them. Next it reads each material's cached details and filters and maps them through
 * genEdcAdjustData, logging progress after each material. Finally it saves everything together;
 * the seq counter runs across all materials, so entry numbers keep rising through one execution.
 */
package kd.mmc.mrp.controlnode.framework.step.adjust;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 计算工作台建议计划调整
 */
public class MRPEdcAdjustCalStep extends AbstractMRPStep {

	/**
	 * Shared by all instances; creates the adjustment records and generates their ids.
	 */
	private static ORM orm = ORM.create();
	//供应类型
	private static final String SUPPLYBILLF7 = "supplybillf7";
	//供应id
	private static final String SUPPLYBILLID = "supplybillid";
	//物料属性
	private static final String MATERIALATTR = "materialattr";
	//采购订单 
	private static final String PM_PURORDERBILL = "pm_purorderbill";
	/**
	 * Numbers the records within one execution; it only advances when the run log has a number.
	 */
	private int seq = 1;
	public MRPEdcAdjustCalStep(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void innerExecute() {
		IMRPExecuteLogRecorder log=ctx.createLogRecorder();

		// Keys are entity type numbers that map to allowed suggestion codes, plus a "plantags" key
		// that holds the plan's tag ids.
		Map<String, Set<String>> resultMap = getResultType(ctx);
		//取各个层级的面的所有物料
		Set<String> materialIds = getMaterialIds();
		
		long baseStartTime = System.currentTimeMillis();
		// Base units and purchase orders are loaded once before the loop, so each material is
		// handled with in-memory lookups only.
		Map<Long, Long> unitMap = genMaterialBaseUnit(materialIds);
		Long baseTime = System.currentTimeMillis() - baseStartTime;
		
		long purStartTime=System.currentTimeMillis();
		Map<Long,MRPEdcPurchaseOrderVo> purchaseMap = getPurOrders(materialIds);
		Long purTime=System.currentTimeMillis() - purStartTime;

        Set<DynamicObject> edcSet = new HashSet<>(16);
        int evtCount=0;
        int materialCount=materialIds.size();
        long eventStartTime=System.currentTimeMillis();
        for (String materialId : materialIds) {
	        	// The same cached details were already read once in getPurOrders to collect
	        	// purchase order ids.
	        	List<Map<String, Object>> materialDetails = MRPCacheManager.getInst().getMaterialDetails(ctx,materialId);
	        	// 计算数据成调整记录
	        	edcSet.addAll(genEdcAdjustData(materialDetails,unitMap,purchaseMap,resultMap));
	        	// The remaining count is materialCount minus evtCount; for example, after 3 of 10
	        	// materials the log shows 3 done and 7 left.
	        	evtCount++;
				// 更新事件
	    		log.updateStepLog("entrydetailmsg", String.format(
						ResManager.loadKDString("查询相关物料计量单位信息耗时:%1$s(ms)，查询相关采购订单信息耗时:%2$s(ms)，已执行完计算事件：%3$s，剩余计算事件：%4$s。", "MRPEdcAdjustCalStep_0",
								"mmc-mrp-mservice-controlnode", new Object[0]),baseTime,purTime,evtCount,materialCount-evtCount));
        }
        Long eventTime=System.currentTimeMillis() - eventStartTime;
        log.updateStepLog("entrydetailmsg", String.format(
				ResManager.loadKDString("查询相关物料计量单位信息耗时:%1$s(ms)，查询相关采购订单信息耗时:%2$s(ms)，已执行完计算事件：%3$s，计算事件耗时:%4$s(ms)。", "MRPEdcAdjustCalStep_1",
						"mmc-mrp-mservice-controlnode", new Object[0]),baseTime,purTime,evtCount,eventTime));
        // 批量保存数据
        long saveStartTime=System.currentTimeMillis();
        // Runs only after every material is processed, so an exception earlier in the loop saves
        // nothing.
        batchSaveDatas(edcSet);
        Long saveTime=System.currentTimeMillis() - saveStartTime;
        log.updateStepLog("entrydetailmsg", String.format(
				ResManager.loadKDString("查询相关物料计量单位信息耗时:%1$s(ms)，查询相关采购订单信息耗时:%2$s(ms)，已执行完计算事件：%3$s，计算事件耗时:%4$s(ms)，保存数据耗时:%5$s(ms)。", "MRPEdcAdjustCalStep_2",
						"mmc-mrp-mservice-controlnode", new Object[0]),baseTime,purTime,evtCount,eventTime,saveTime));
	}
	
	
	@SuppressWarnings({ "unchecked" })
	private Set<String> getMaterialIds() {
		// Union of all low-level-code layers and the required materials; the set drops materials
		// that appear in several layers.
		Set<String> materialIds = new HashSet<>(16);
		for(Set<String> ids : ctx.bomDatas().getLLC()){
			 for(String materialId :ids){
				materialIds.add(materialId);
			}
		}
		for(String materialId : ctx.bomDatas().getRequireMaterials()){
				materialIds.add(materialId);
		}
		return materialIds;
	}
	
	//根据供应中明细物料供应单据为采购订单，查询明细是否有供应单据id
	@SuppressWarnings("rawtypes")
	private Map<Long, MRPEdcPurchaseOrderVo> getPurOrders(Set<String> materialIds) {
		 // Collects the supply bill ids of detail rows whose supply bill type is the purchase
		 // order and whose id is present, then queries supplier and operator for all of them in
		 // one call.
		 Map<Long, MRPEdcPurchaseOrderVo> purchaseOrderVoMap= new HashMap<>(materialIds.size());
		 Set<Long> porderIds=new HashSet<>();
		 for(String materialId:materialIds) {
			 List<Map<String, Object>> materialDetails = MRPCacheManager.getInst().getMaterialDetails(ctx,materialId);
			 for (Map<String, Object> materialDetail : materialDetails) {
				if(PM_PURORDERBILL.equals(materialDetail.get(SUPPLYBILLF7)) && materialDetail.get(SUPPLYBILLID)!=null) {
					// The cast expects the cached id to be stored as a Long.
					porderIds.add((Long) materialDetail.get(SUPPLYBILLID));
				}
			 }
		 }
		 QFilter idFilter =new QFilter("id", "in", porderIds);
		 try (DataSet dataSet = QueryServiceHelper.queryDataSet(PM_PURORDERBILL, PM_PURORDERBILL, "id, supplier, operator", new QFilter[] { idFilter }, null)) {
			 for (Row row : dataSet) {
				 MRPEdcPurchaseOrderVo purchaseOrderVo = new MRPEdcPurchaseOrderVo();
				 // A missing supplier or operator is kept as 0 rather than left out.
				 long supplier = 0L;
				 if (row.get("supplier") != null) {
					 supplier =row.getLong("supplier");
				 }
				 purchaseOrderVo.setSupplier(supplier);
				 long purchaser = 0L;
				 if (row.get("operator") != null) {
					 purchaser = row.getLong("operator");
				 }
				 purchaseOrderVo.setPurchaser(purchaser);
				 purchaseOrderVoMap.put(row.getLong("id"), purchaseOrderVo);
			 }
		 }
		 return purchaseOrderVoMap;
	}
	
	/**
	 * 批量保存数据
	 * 
	 * @param edcSet
	 */
	private void batchSaveDatas(Set<DynamicObject> edcSet) {
		// An empty set skips the save, and dataAmount is left unchanged.
		if (!edcSet.isEmpty()) {
			DynamicObject[] edcs = edcSet.toArray(new DynamicObject[edcSet.size()]);
			// Adds the saved count to the step's running total.
			dataAmount += edcs.length;
			SaveServiceHelper.save(edcs);
		}
	}
	
	public Map<Long,Long> genMaterialBaseUnit(Set<String> materialIds){
		// Each id string is parsed with Long.valueOf, so a non-numeric id throws
		// NumberFormatException.
		Set<Long> mIds=new HashSet<Long>(materialIds.size());
		Map<Long,Long> map=new HashMap<Long,Long>(materialIds.size());
		for(String materialId : materialIds){
			mIds.add(Long.valueOf(materialId));
		}
		QFilter idFilter =new QFilter("id", "in", mIds);
		 try (DataSet dataSet = QueryServiceHelper.queryDataSet(MRPEdcAdjustCalStep.class.getName(),"bd_material", "id, baseunit", new QFilter[] { idFilter }, null)) {
			 for (Row row : dataSet) {
				 // Materials not found in bd_material get no entry, and genEdcAdjustData then
				 // falls back to unit 0.
				 map.put(row.getLong("id"), row.getLong("baseunit"));
			 }
		 }
		return map;
	}
	
	//将界面中文转为数据库中的编码
	private String toAdjustSuggest(String adjustSuggest) {
		// Matches the suggestion against labels loaded in the current language: advance gives "2",
		// cancel "0", delay "1", and any other text gives an empty string.
		String adjust="";
		if ( ResManager.loadKDString("建议提前", "MRPEdcAdjustCalStep_3",
						"mmc-mrp-mservice-controlnode", new Object[0]).equals(adjustSuggest)) {
			adjust="2";
		}else if( ResManager.loadKDString("建议取消", "MRPEdcAdjustCalStep_5",
					"mmc-mrp-mservice-controlnode", new Object[0]).equals(adjustSuggest)) {
			adjust="0";
		}else if (ResManager.loadKDString("建议延后", "MRPEdcAdjustCalStep_4",
				"mmc-mrp-mservice-controlnode", new Object[0]).equals(adjustSuggest)){
			adjust="1";
		}
		return adjust;
	}
	
	private Long genLongId() {
		return orm.genLongId("mrp_adjustsuggest");
	}

	/**
	 * 计算数据成调整记录
	 * 
	 * @param materialDetails
	 * @param unitMap
	 * @param purchaseMap 
	 * @param resultMap 
	 */
	@SuppressWarnings("rawtypes")
	private Set<DynamicObject> genEdcAdjustData(List<Map<String, Object>> materialDetails,Map<Long, Long> unitMap,Map<Long, MRPEdcPurchaseOrderVo> purchaseMap, Map<String, Set<String>> resultMap) {
		Set<DynamicObject> edcSet = new HashSet<>();
		// Bill split strategies keyed by bill type; they supply adjuststrategy when one is
		// configured.
		Map<String, BillSplitStrategy> map = ctx.strategys();
		// Every record built in one call shares the same create time and creator.
		Date currentTime = new Date();
		long creatorId = RequestContext.get().getCurrUserId();
		// Never null, because getResultType always stores this key, even when it is empty.
		Set<String> planTags = resultMap.get("plantags");
		if (materialDetails != null) {
			for (Map<String, Object> materialDetail : materialDetails) {
				String adjustSuggest = "";
				if (materialDetail.get("adjustsuggest") != null) {
					adjustSuggest = MRPUtil.convert(materialDetail.get("adjustsuggest"), "");
				}
				// A row passes only when its suggestion is one of the three labels and it is not
				// marked as a copsupply row ("1").
				if ((ResManager.loadKDString("建议提前", "MRPEdcAdjustCalStep_3",
						"mmc-mrp-mservice-controlnode", new Object[0]).equals(adjustSuggest)
						|| ResManager.loadKDString("建议延后", "MRPEdcAdjustCalStep_4",
								"mmc-mrp-mservice-controlnode", new Object[0]).equals(adjustSuggest)
						|| ResManager.loadKDString("建议取消", "MRPEdcAdjustCalStep_5",
								"mmc-mrp-mservice-controlnode", new Object[0]).equals(adjustSuggest) )
						&& (materialDetail.get("copsupply") == null || (!"1".equals(String.valueOf(materialDetail.get("copsupply")))))) {
					//供应计划标识
					String supplantag = "0";
					if(materialDetail.get("cache_supplantag") != null) {
						supplantag = MRPUtil.convert(materialDetail.get("cache_supplantag"), "0");
					}
					// If the plan has tags, the row's tag must be one of them; if it has none,
					// only untagged rows pass (tag "0", also the default when missing). Example:
					// tags {"100"} with a row tagged "0" skips the row.
					if((!planTags.isEmpty() && planTags.contains(supplantag)) || (planTags.isEmpty() && "0".equals(supplantag))) {
						String realAdjust=toAdjustSuggest(adjustSuggest);
						//来源单据类型
						String billType = "";
						if(materialDetail.get(SUPPLYBILLF7)!=null) {
							billType = MRPUtil.convert(materialDetail.get(SUPPLYBILLF7), "");
						}
						// The bill type must be configured in the plan and allow this code.
						// Example: resultMap {"pm_purorderbill": {"0","2"}} with a delay
						// suggestion, which maps to "1", skips the row.
						if(resultMap.get(billType)!=null && resultMap.get(billType).contains(realAdjust)) {
							
							// 实际插入的数据记录
							DynamicObject edc = genNewDynamicObject();
							//建议调整
							edc.set("adjustsuggest", realAdjust);
							//运算日志
							DynamicObject runLog = ctx.getRunLog();
							// plannum links the record to the current run log by its id.
							Long runLogId = runLog.getLong("id");
							edc.set("plannum", runLogId);
							StringBuilder lineSeq = new StringBuilder();
							if(runLog.getString("number")!=null) {
								// Gives entries such as number "-1", number "-2"; when the run log
								// has no number, entryseq stays empty and seq does not advance.
								lineSeq.append(runLog.getString("number")).append('-').append(seq++);
							}
							edc.set("entryseq", lineSeq.toString());
							
							//供应组织
							long supplyOrg = 0L;
							if(materialDetail.get("supplyorg")!=null) {
								// Parsed from its string form, so any numeric type in the cache is
								// accepted.
								supplyOrg = Long.parseLong(materialDetail.get("supplyorg").toString());
							}
							edc.set("supplyorg", supplyOrg);
							//物料
							long materialId = 0L;
							if(materialDetail.get("material")!=null) {
								materialId = Long.parseLong(materialDetail.get("material").toString());
							}
							edc.set("materiel", materialId);
							//物料属性
							String materialAttr = "";
							if(materialDetail.get(MATERIALATTR)!=null) {
								materialAttr = MRPUtil.convert(materialDetail.get(MATERIALATTR), "");
							}
							edc.set(MATERIALATTR, materialAttr);
							//辅助属性
							Long auxprop = 0L;
							if(materialDetail.get("supplyauxpty")!=null) {
								auxprop = MRPUtil.convert(materialDetail.get("supplyauxpty"), 0L);
							}
							edc.set("auxprop", auxprop);
							
							// Supplier and purchaser are filled only for purchase orders found by
							// getPurOrders; for other rows they are not set here.
							if(PM_PURORDERBILL.equals(billType) && materialDetail.get(SUPPLYBILLID)!=null) {
								Long supplybillid = MRPUtil.convert(materialDetail.get(SUPPLYBILLID), 0L);
								if(purchaseMap.get(supplybillid)!=null) {
									MRPEdcPurchaseOrderVo purchaseOrderVo = purchaseMap.get(supplybillid);
									edc.set("supplier", purchaseOrderVo.getSupplier());
									edc.set("purchaser", purchaseOrderVo.getPurchaser());
								}
							}
							
							//来源单据类型
							edc.set("billtype", billType);
							//来源单号
							String billNo = "";
							if(materialDetail.get("supplybillno")!=null) {
								billNo = MRPUtil.convert(materialDetail.get("supplybillno"), "");
							}
							edc.set("billno", billNo);
							//来源单据分录
							int entrySeq = 0;
							if(materialDetail.get("supplybillentryseq")!=null) {
								entrySeq = MRPUtil.convert(materialDetail.get("supplybillentryseq"), 0);
							}
							edc.set("lineno",entrySeq);
							//来源单据内码
							String billId = "";
							if(materialDetail.get("supplybillid")!=null) {
								billId = materialDetail.get("supplybillid").toString();
							}
							edc.set("billid", billId);
							//来源单据分录内码
							String lineId = "";
							if(materialDetail.get("supplybillentryid")!=null) {
								lineId = materialDetail.get("supplybillentryid").toString();
							}
							edc.set("lineid", lineId);
							//调整数量
							BigDecimal qty = BigDecimal.ZERO;
							if (materialDetail.get("adjustqty") != null) {
								qty = MRPUtil.toBigDecimal(materialDetail.get("adjustqty"));
							}
							// A cancel suggestion with zero adjust quantity cancels the whole
							// supply. Example: adjustqty 0 and supplyqty 50 give qty 50.
							if(ResManager.loadKDString("建议取消", "MRPEdcAdjustCalStep_5",
									"mmc-mrp-mservice-controlnode", new Object[0]).equals(adjustSuggest)&& qty.compareTo(BigDecimal.ZERO)==0) {
								if (materialDetail.get("supplyqty") != null) {
									qty = MRPUtil.toBigDecimal(materialDetail.get("supplyqty"));
								}
							}
							edc.set("qty", qty);
							//计量单位
							Long baseUnit = 0L;
							// materialId is a long, and boxing makes it match the Long keys built
							// in genMaterialBaseUnit.
							if (unitMap.get(materialId)!=null) {
								baseUnit = unitMap.get(materialId);
							}
							edc.set("baseunit", baseUnit);
							//计划员
							long schduler = 0L;
							if (materialDetail.get("supplyoperator") != null) {
								schduler = MRPUtil.convert(materialDetail.get("supplyoperator"), 0L);
							}
							edc.set("schduler", schduler);
							//原供需日期
							Date supplydate = null;
							if (materialDetail.get("supplydate") != null) {
								// The cached supply date is held as epoch milliseconds.
								supplydate = new Date(MRPUtil.convert(materialDetail.get("supplydate"), 0L));
							}
							edc.set("origindate", supplydate);
							//建议调整日期
							Date suggestDate = null;
							// Cancel suggestions get no suggested date, even if the row has an
							// adjust date.
							if (!(ResManager.loadKDString("建议取消", "MRPEdcAdjustCalStep_5",
									"mmc-mrp-mservice-controlnode", new Object[0]).equals(adjustSuggest))&& materialDetail.get("adjustdate") != null) {
								suggestDate = new Date(MRPUtil.convert(materialDetail.get("adjustdate"), 0L));
							}
							//建议调整日期字段类型
							String adjustdatetype = ResManager.loadKDString("物料明细.交货日期", "MRPEdcAdjustCalStep_6",
									"mmc-mrp-mservice-controlnode", new Object[0]);
							//获取日期类型参数
							AppParam appParam = new AppParam("0MBBBZ1L5IAW", ctx.getPlanOrgId());
							Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
							if (mrpParam.get("fieldname") != null) {
								adjustdatetype = MRPUtil.convert(mrpParam.get("fieldname"), "");
							}
							// The date field type is recorded only for purchase-order sources.
							if(PM_PURORDERBILL.equals(billType)) {
								edc.set("adjustdatetype",adjustdatetype); 
							}
							//调整策略
							if(map.get(billType)!=null) {
								BillSplitStrategy strategy = map.get(billType);
								edc.set("adjuststrategy",strategy.getValue());
							}
							// The suggested and adjust dates start equal; releasestatus false
							// marks the record as not yet released.
							edc.set("suggestdate", suggestDate);
							edc.set("adjustdate", suggestDate);
							edc.set("releasestatus", false);
							edc.set("creator", creatorId);
							edc.set("createtime", currentTime);
							//跟踪号
							Long trackNumberId = 0L;
							if (materialDetail.get("suptracknumber") != null) {
								trackNumberId = MRPUtil.convert(materialDetail.get("suptracknumber"), 0L);
							}
							edc.set("tracknumber", trackNumberId);
							//配置编码
							Long configuredcode = 0L;
							if (materialDetail.get("configuredcode") != null) {
								configuredcode = MRPUtil.convert(materialDetail.get("configuredcode"), 0L);
							}
							edc.set("configuredcode", configuredcode);
							//项目 
							Long projectId = 0L;
							if (materialDetail.get("supplyproject") != null) {
								projectId = MRPUtil.convert(materialDetail.get("supplyproject"), 0L);
							}
							edc.set("project", projectId);
							edcSet.add(edc);
						}
					}
				}
			}
		}
		return edcSet;
	}
	
	/**
	 * Creates an empty mrp_adjustsuggest object whose id and masterid share one freshly generated
	 * value.
	 */
	public DynamicObject genNewDynamicObject() {
		DynamicObject edc = orm.newDynamicObject("mrp_adjustsuggest");
		long id = orm.genLongId("mrp_adjustsuggest");
		edc.set("id", id);
		edc.set("masterid", id);
		return edc;
	}

	@Override
	public String getStepDesc(Locale locale) {
		return Tips.getEdcAdjustsuggest();
	}
	
	//获取建议类型
	@SuppressWarnings("rawtypes")
	public Map<String,Set<String>> getResultType(IMRPEnvProvider ctx){
		// Each rearentryentity entry that has an entity type becomes a map key holding its set of
		// non-blank comma-separated codes. Entries without an entity type are skipped, and a later
		// entry with the same number replaces an earlier one.
		PlanModel plan =ctx.getService(PlanModel.class);
		DynamicObject planProgram=plan.getPlan();
		DynamicObjectCollection planColl = planProgram.getDynamicObjectCollection("rearentryentity");
		Map<String,Set<String>> map = new HashMap<>(planColl.size());
		for(DynamicObject entry:planColl) {
			String entity = "";
			if(entry.getDynamicObject("entryentitytype") != null) {
				entity = entry.getDynamicObject("entryentitytype").getString("number");
			}
			String resultType = "";
			if(entry.getString("resulttype") != null) {
				resultType = entry.getString("resulttype");
			}
			if (!StringUtils.isEmpty(entity)) {
				Set<String> set = new HashSet<>(4);
				// For example, "0,2," gives {"0","2"}; an empty resultType gives an empty set, so
				// that bill type allows no suggestion.
				String[] adjusts = resultType.split(",");
				for(String adjust :adjusts) {
					if(!StringUtils.isBlank(adjust)) {
						set.add(adjust);
					}
				}
				map.put(entity, set);
			}
		}
		//过滤方案标识
		DynamicObjectCollection planTagColl = planProgram.getDynamicObjectCollection("plantags");
	    Set<String> planTags = new HashSet<>(planTagColl.size());
		for(DynamicObject planTagEntry : planTagColl) {
			DynamicObject plantag = planTagEntry.getDynamicObject("fbasedataid");
			// Stores the tag ids as strings so they can be compared with the row's
			// cache_supplantag value.
			planTags.add(plantag.getString("id"));
		}
		// Shares the map with the bill-type keys; genEdcAdjustData reads it back under this key.
		map.put("plantags", planTags);
		return map;
    }

}
