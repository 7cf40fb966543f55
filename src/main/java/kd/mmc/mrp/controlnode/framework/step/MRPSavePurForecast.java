/*
 * Builds the purchase forecast for an MRP run and writes it to the database. innerExecute first
 * builds the date columns and stock scope into a PurParam, then passes each material's supply
 * details through executeHandle. That step keeps only purchased or outsourced supply from four
 * bill types, groups it by auxiliary property, sums quantities into date columns, and adds
 * snapshot inventory quantity. Each group becomes one 14-slot row. One head record is saved, and
 * then each row is inserted twice, once as system output and once as publishable data. The
 * Calendar field is shared by the date-building and date-bucketing methods, so each caller sets
 * its time before using it.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.mrp.common.entity.forecast.PurParam;
import kd.mmc.mrp.common.enums.DateType;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.common.util.ForecastUtils;
import kd.mmc.mrp.common.util.SnapshotDataUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * An MRP step that turns the run's supply details into a purchase forecast head with its entry
 * rows, kept as 14-slot Object arrays until the batch insert.
 */
public class MRPSavePurForecast extends AbstractMRPStep {

    /**
     * Passed as the algo key to every DataSet query in this step.
     */
    private final String algoKey = this.getClass().getName();

    private static final Log log = LogFactory.getLog(MRPSavePurForecast.class);

    /**
     * Generates the head id and the head DynamicObject, and is handed to ForecastUtils to read the
     * waste warehouse and org scope.
     */
    private final ORM orm;

    /** 用于日期运算 */
    private final Calendar calendar;

    /**
     * Route used only for the batch insert of the entry rows.
     */
    private final DBRoute dbRoute;

    /**
     * Run log number of the current run, stored on the head record as caculatelog.
     */
    private final String calculatelog;

    /**
     * Snapshot version resolved from the run log number. It is used directly for material units
     * and passed through PurParam for inventory queries.
     */
    private final Long versionId;

    /**
     * Number of single-day columns used when no date set is configured, or when the configured set
     * has no day, week or month rows.
     */
    private static final int DAY = 28;

    /**
     * Number of week columns used in the same fallback case as DAY.
     */
    private static final int WEEK = 75;

    /**
     * Everything the step needs from the context is resolved here, so the run log number and
     * snapshot version stay fixed for the whole step.
     */
    public MRPSavePurForecast(IMRPEnvProvider ctx) {
        super(ctx);
        this.calculatelog = ctx.getRunLogNumber();
        this.versionId = SnapshotDataUtils.getVersionIdByRunLogNumber(ctx.getRunLogNumber());
        this.orm = ORM.create();
        this.dbRoute = DBRoute.of("scm");
        this.calendar = Calendar.getInstance();
    }

    /**
     * Runs the step in a fixed order: parameters and date columns, then per-material rows, then
     * head, then entries. The entries need the head id.
     */
    @Override
    protected void innerExecute() {
        long planId = Long.parseLong(ctx.getPlanId());
        // 组装参数
        PurParam purParam = wrapperPurParam(planId);
        // 对每个物料进行处理
        Set<String> materialIds = getAllMaterialIds();
        // fid, fentryid, fseq, fmaterialid, funitid,
        // foperator, fpublished, fsplited, fwasteqty, ftotalqty,
        // fdateqty_tag, fdatatype, fplantag, fauxpty
        List<Object[]> values = Lists.newArrayListWithCapacity(materialIds.size());
        // 获得物料基本单位
        Map<String, Long> id2Unit = loadUnit(materialIds);
        // Every handler call appends zero or more rows to the shared values list, one row per
        // auxiliary-property group of that material.
        for (String mid : materialIds) {
            executeHandle(mid, purParam, values, id2Unit);
        }
        // If no material produced a row, nothing is written, not even the head record.
        if (values.isEmpty()) {
            return;
        }
        long headId = orm.genLongId("mrp_pur_fctdata");
        String insertSql = getInsertSql();
        // The head is saved before the entries, and the entries reference it through headId.
        savePurHead(purParam, headId, planId);
        // After merging, the list holds twice as many rows, so dataAmount counts both the
        // system-output and the publish copies.
        values = mergeValue(values, headId);
        ForecastUtils.batchSave(dbRoute, insertSql, values);
        dataAmount += values.size();
    }

    /**
     * Filters one material's supply details, groups the survivors by auxiliary property, and
     * appends one forecast row per group. In the grouping maps, a detail's position in its group's
     * list is the key to its material plan info, and setDateQty depends on that pairing.
     */
    private void executeHandle(String materialId, final PurParam purParam, List<Object[]> values,
            Map<String, Long> id2Unit) {
        List<Map<String, Object>> materialDetails = MRPCacheManager.getInst().getMaterialDetails(ctx, materialId);
        if (materialDetails.isEmpty()) {
            return;
        }
        // MRP application parameters for the plan org, read from the system parameter cache. Only
        // the purchased-part and outsourced-part switches are used below.
        AppParam appParam = new AppParam("0MBBBZ1L5IAW", Long.valueOf(ctx.getPlanOrgId()));
        Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);

        // Keyed by getAdviseKey. It holds the adjusted quantity and date of WHOLE-split bills that
        // carry an advance or delay suggestion, and summaryQtyByDate consumes it.
        Map<String, Object[]> adviseMap = new HashMap<>(16);
        // A material with no base unit in the snapshot gets unit 0.
        Long unitId = id2Unit.getOrDefault(materialId, 0L);
        Map<Long, List<Map<String, Object>>> aux2filteredDetails = Maps.newHashMapWithExpectedSize(8);
        Map<Long, Map<Integer, Object[]>> aux2idx2Plan = Maps.newHashMapWithExpectedSize(8);
        for (Map<String, Object> materialDetail : materialDetails) {
            Object orgId = materialDetail.get("supplyorg");
            // Details without a supply org are skipped, because plan info is looked up per org.
            if (orgId == null) {
                continue;
            }
            // A null result means the material has no plan info for this org, or its plan tag is
            // excluded from this run.
            Object[] mPlanInfo = getMaterialPlan(materialId, orgId.toString(), ctx.getAllPlanTags());
            if (mPlanInfo == null) {
                continue;
            }
            // Slot 3 of the plan info carries the unit into setDateQty, which copies it into the
            // row.
            mPlanInfo[3] = unitId;// 封装当前物料的单位
            String adjust = (String) DataType.convertValue(DataType.StringType, materialDetail.get("adjustsuggest"));
            // Supply that MRP suggests cancelling does not count toward the forecast.
            if (StringUtils.equals(BillAdjustStrategy.CANCEL.getAlias(), adjust)) {// 过滤取消建议
                continue;
            }

            // 是否处理采购件、委外件
            boolean ispurchasedpart = (Boolean) mrpParam.get("ispurchasedpart");
            boolean isexternalprocessinpart =
                (Boolean) mrpParam.get("isexternalprocessinpart");

            // 需求来源与拆分策略组合，需求来源表示单据类型，单据类型决定了该单据是全部还是部分拆分
            String supplyType = (String) DataType.convertValue(DataType.StringType, materialDetail.get("supplybillf7"));
            // Supply types that have no configured split strategy are treated as PART.
            BillSplitStrategy adjustType =
                ctx.strategys().getOrDefault(supplyType, BillSplitStrategy.PART);
            // 只保留计划订单、采购订单、采购申请单、委外订单产生的供应
            boolean isCommonSupplyType = "mrp_planorder".equals(supplyType)
                /** 计划订单 */
                || "pm_purorderbill".equals(supplyType)
                /** 采购订单 */
                || "pm_purapplybill".equals(supplyType)
                /** 采购申请单 */
                || "om_mftorder".equals(supplyType);
            String materialAttr = (String) DataType.convertValue(DataType.StringType, materialDetail.get("materialattr"));
            // Attribute code 10040 is paired with the purchased-part switch and 10050 with the
            // outsourced-part switch. Either one also needs one of the four bill types above.
            boolean isPur = "10040".equals(materialAttr) && isCommonSupplyType;
            boolean isExt = "10050".equals(materialAttr) && isCommonSupplyType;
            // A detail is kept only when its attribute matches and the matching switch is on. For
            // example, a 10040 planned order is dropped if ispurchasedpart is false.
            if (!((isPur && ispurchasedpart) || (isExt && isexternalprocessinpart))) {
                continue;
            }

            // A missing auxiliary property groups as 0, so all such details end up in one row.
            Long aux = MRPUtil.convert(materialDetail.get("supplyauxpty"), 0L);
            List<Map<String, Object>> filteredDetails = aux2filteredDetails.computeIfAbsent(aux, k -> new ArrayList<>());
            Map<Integer, Object[]> idx2Plan = aux2idx2Plan.computeIfAbsent(aux, k -> new HashMap<>());
            filteredDetails.add(materialDetail);
            // The index is the detail's position just after it was added, so the first detail in a
            // group is index 0.
            idx2Plan.put(filteredDetails.size() - 1, mPlanInfo);

            // Only WHOLE-split bills with an advance or delay suggestion are recorded. If several
            // details share the same bill entry key, the last one processed wins.
            if (BillSplitStrategy.WHOLE == adjustType && (StringUtils.equals(BillAdjustStrategy.ADVANCE.getAlias(), adjust)
                || StringUtils.equals(BillAdjustStrategy.DELAY.getAlias(), adjust))) {
                BigDecimal adjustQty = MRPUtil.toBigDecimal(materialDetail.get("adjustqty"));
                Long adjustDate = MRPUtil.convert(materialDetail.get("adjustdate"), 0L);
                adviseMap.put(getAdviseKey(materialDetail), new Object[] {adjustQty, adjustDate});
            }

        }

        if (aux2filteredDetails.isEmpty()) {
            return;
        }

        // Each auxiliary-property group yields exactly one row. The advise map is shared across
        // the groups of this material.
        for (Map.Entry<Long, List<Map<String, Object>>> entry : aux2filteredDetails.entrySet()) {
            Long aux = entry.getKey();
            List<Map<String, Object>> filteredDetails = entry.getValue();
            Map<Integer, Object[]> idx2Plan = aux2idx2Plan.get(aux);
            values.add(
                handle(materialId, idx2Plan, filteredDetails, purParam, adviseMap, aux));
        }
    }

    /**
     * Identifies a supply bill entry by type, bill id and entry id, for example
     * "pm_purorderbill@@##101@@##202". A missing id becomes the text "null".
     */
    private String getAdviseKey(Map<String, Object> materialDetail) {
        String supplyType = (String) DataType.convertValue(DataType.StringType, materialDetail.get("supplybillf7"));
        String billId = String.valueOf(materialDetail.get("supplybillid"));
        String billEntryId = String.valueOf(materialDetail.get("supplybillentryid"));
        return String.format("%s@@##%s@@##%s", supplyType, billId, billEntryId);
    }

    /**
     * Fills a fresh row: date buckets, total, unit, operator and plan tag come from the details,
     * then the inventory quantity from the snapshot.
     */
    private Object[] handle(String materialId, Map<Integer, Object[]> idx2Plan,
        List<Map<String, Object>> filteredDetails, PurParam purParam, Map<String, Object[]> adviseMap, Long aux) {
        Object[] value = initValue(materialId, aux);
        setDateQty(filteredDetails, idx2Plan, value, purParam, adviseMap);
        setWasteQty(value, purParam, aux);
        return value;
    }

    /** 汇总物料在指定组织、仓库下的即时库存数量 */
    private void setWasteQty(Object[] value, PurParam purParam, Long aux) {
        QFilter materialFilter = new QFilter("material", "=", value[3]);
        QFilter auxFilter = new QFilter("auxpty", "=", aux);
        QFilter warehouseFilter = new QFilter("warehouse", "in", purParam.getWarehouseIds());
        QFilter orgFilter = new QFilter("org", "in", purParam.getOrgIds());

        Long dataVersionId = purParam.getVersionId();
        try (DataSet dataSet = SnapshotDataUtils.queryDataSet(algoKey, dataVersionId, "im_inv_realbalance", "baseqty",
            new QFilter[] {materialFilter, auxFilter, warehouseFilter, orgFilter})) {
            for (Row row : dataSet) {
                // Slot 8 is fwasteqty and was initialised to zero, so the cast and add cannot
                // start from null.
                value[8] = ((BigDecimal)value[8]).add(row.getBigDecimal("baseqty"));
            }
        }
    }

    /** 计算基于时间区间的需求数量 */
    private void setDateQty(List<Map<String, Object>> materialDetails, Map<Integer, Object[]> idx2Plan, Object[] value,
        PurParam purParam, Map<String, Object[]> adviseMap) {
        Map<String, BigDecimal> summaryDateQtyMap = new HashMap<>(16);
        Set<String> adviseKeySet = new HashSet<>(adviseMap.size());

        for (int i = 0; i < materialDetails.size(); i++) {
            Map<String, Object> materialDetail = materialDetails.get(i);
            Object[] materialPlan = idx2Plan.get(i);

            // Unit, operator and plan tag are taken from the first detail's plan info only. Later
            // details in the group may come from other supply orgs.
            if (i == 0) {
                value[4] = materialPlan[3];// 填充当前物料的单位
                value[5] = materialPlan[2];// 填充当前物料计划员
                value[12] = materialPlan[4];// 填充当前物料计划标签
            }

            summaryQtyByDate(materialPlan, summaryDateQtyMap, materialDetail, purParam, adviseMap, adviseKeySet);

        }

        // The total is the sum of the buckets, so skipped details (non-positive or repeated WHOLE
        // entries) do not count. Buckets of 10 and 5 give 15.
        BigDecimal totalQty = getTotalQty(summaryDateQtyMap);
        value[10] = SerializationUtils.toJsonString(summaryDateQtyMap);
        value[9] = totalQty;
    }

    private BigDecimal getTotalQty(Map<String, BigDecimal> summaryDateQtyMap) {
        BigDecimal totalQty = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> entry : summaryDateQtyMap.entrySet()) {
            BigDecimal qty = entry.getValue();
            totalQty = totalQty.add(qty);
        }
        return totalQty;
    }

    /**
     * Picks the effective quantity and date of one supply detail, shifts the date back by the
     * post-processing lead time, and adds the quantity to the date column that contains it.
     */
    private void summaryQtyByDate(Object[] materialPlan, Map<String, BigDecimal> summaryDateQtyMap,
        Map<String, Object> materialDetail, PurParam purParam, Map<String, Object[]> adviseMap,
        Set<String> adviseKeySet) {
        String supplyType = (String) DataType.convertValue(DataType.StringType, materialDetail.get("supplybillf7"));
        BillSplitStrategy adjustType = ctx.strategys().getOrDefault(supplyType, BillSplitStrategy.PART);
        String adjust = (String)materialDetail.get("adjustsuggest");
        BigDecimal supplyQty = MRPUtil.toBigDecimal(materialDetail.get("supplyqty"));
        Long supplyDate = MRPUtil.convert(materialDetail.get("supplydate"), 0L);
        MRPUtil.toBigDecimal(materialDetail.get("adjustqty"));
        Long adjustDate = MRPUtil.convert(materialDetail.get("adjustdate"), 0L);

        Long date = supplyDate;
        BigDecimal qty = supplyQty;

        // PART keeps the supply quantity and moves the date to the adjust date on advance or
        // delay. WHOLE uses the recorded advise quantity and date the first time a bill entry key
        // appears. Later details with that key get a null quantity so they are not counted twice.
        // WHOLE entries without advice keep supply quantity and date.
        switch (adjustType) {
            case PART:// 部分
                if (BillAdjustStrategy.ADVANCE.getAlias().equalsIgnoreCase(adjust)
                    || BillAdjustStrategy.DELAY.getAlias().equalsIgnoreCase(adjust)) {
                    qty = supplyQty;
                    date = adjustDate;
                } else {
                    qty = supplyQty;
                    date = supplyDate;
                }
                break;
            case WHOLE:// 全部
                String key = getAdviseKey(materialDetail);
                Object[] data = adviseMap.get(key);
                if (!adviseKeySet.contains(key) && data != null) {
                    adviseKeySet.add(key);
                    date = (Long)data[1];
                    qty = (BigDecimal)data[0];
                } else if (data != null) {
                    date = 0L;
                    qty = null;
                } else {
                    date = supplyDate;
                    qty = supplyQty;
                }
                break;
            default:
                break;
        }
        // Null, zero and negative quantities are not bucketed.
        if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        /** 以下表示根据日期，累计计算周期内的数量 */
        // 实际业务日期
        Date demandDate = new Date(date);
        // 运算时间转换
        calendar.setTime(demandDate);
        // 后处理提前期
        int afterProgressCount = (Integer)materialPlan[1];
        /** 后处理提前期，物料下单日期 = 业务日期 - 后处理提前期 */
        calendar.add(Calendar.DAY_OF_MONTH, -afterProgressCount);

        // For example, supply on the 20th with 3 days of post-processing lands on the 17th.
        Date processedDate = calendar.getTime();
        String processedDateStr = DateUtils.formatDate(processedDate);
        String operateDateStr;
        // The dates are compared as strings, so the order is only correct if formatDate gives
        // fixed-width, year-first text. Dates on or before the run start date are moved to the
        // start date.
        if (processedDateStr.compareTo(purParam.getStartDateStr()) <= 0) {
            /** 调整保留区间以外的日数据为起始日期 */
            operateDateStr = purParam.getStartDateStr();
        } else {
            operateDateStr = processedDateStr;
        }
        List<String> dateCols = purParam.getDateCols();
        Map<String, String> firstDay2DateCol = purParam.getFirstDay2DateCol();

        boolean isFind = false;
        /**
         * 查找运算日期所在的日期区间
         */
        for (int i = 1; i < dateCols.size(); i++) {
            String startDate = dateCols.get(i - 1);
            String endDate = dateCols.get(i);
            if (operateDateStr.compareTo(startDate) >= 0 && operateDateStr.compareTo(endDate) < 0) {
                isFind = true;
                operateDateStr = firstDay2DateCol.get(startDate);
                break;
            }
        }

        /**
         * 如果没有找到区间，则归入最后一个区间
         */
        if (!isFind) {
            operateDateStr = firstDay2DateCol.get(dateCols.get(dateCols.size() - 1));
        }

        // Adds qty to the running total of that column's label.
        BigDecimal summary = summaryDateQtyMap.computeIfAbsent(operateDateStr, k -> BigDecimal.ZERO);
        summaryDateQtyMap.put(operateDateStr, summary.add(qty));
    }

    /** 初始化需要保存的数据,直接new初始化,后续会一个一个赋值 */
    private Object[] initValue(String materialId, Long aux) {
        // fid, fentryid, fseq, fmaterialid, funitid,
        // foperator, fpublished, fsplited, fwasteqty, ftotalqty,
        // fdateqty_tag, fdatatype, fplantag, fauxpty
        Object[] value = new Object[14];
        value[3] = Long.valueOf(materialId);
        value[13] = aux;
        value[6] = false;
        value[7] = "N";
        value[9] = BigDecimal.ZERO;
        value[8] = BigDecimal.ZERO;
        return value;
    }

    /**
     * Returns lead time, post-processing days, operator, a unit placeholder and plan tag for the
     * material in the given org, or null if filtered out. When the run has no plan tags, only
     * materials with a null or non-positive tag pass. Otherwise the tag must be in the run's list.
     */
    private Object[] getMaterialPlan(String materialId, String orgId, List<Long> allPlanTags) {
        HashMap<String, Object> info = ctx.getMaterialPlanInfo(materialId, orgId);
        if (info == null) {
            log.warn(String.format("mrprunner-PurForecast-get-null-material-planinfo, ctxid: %s, mid: %s",
                ctx.getMRPContextId(), materialId));
            return null;
        }
        Long tag = MRPUtil.getLong(info, "plantags");
        // An empty tag list means untagged planning. So a material tagged 5 is skipped, and one
        // with tag 0 or none is kept.
        if (allPlanTags.isEmpty()) {
            if (tag != null && tag > 0L) {
                return null;
            }
        } else if (!allPlanTags.contains(tag)) {
            return null;
        }
        Object[] value = new Object[5];
        value[0] = MRPUtil.getInt(info, "fixedleadtime");
        value[1] = MRPUtil.getInt(info, "postprocessingtime");
        value[2] = MRPUtil.getLong(info, "operator");
        value[3] = 0L;
        value[4] = tag;
        return value;
    }

    /** 获取物料基本单位 */
    private Map<String, Long> loadUnit(Set<String> materials) {
        Map<String, Long> id2Unit = Maps.newHashMapWithExpectedSize(materials.size());
        Set<Long> mids = stringToLong(materials);
        QFilter qFilter = new QFilter("id", "in", mids);
        try (DataSet dataSet = SnapshotDataUtils.queryDataSet(algoKey, versionId, "bd_material", "id,baseunit",
            new QFilter[] {qFilter})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String id = row.getString("id");
                Long unit = row.getLong("baseunit");
                id2Unit.put(id, unit);
            }
        }
        return id2Unit;
    }

    /**
     * Long.valueOf throws NumberFormatException on an id that is not numeric.
     */
    private Set<Long> stringToLong(Set<String> strings) {
        Set<Long> sets = new HashSet<>(strings.size());
        for (String str : strings) {
            sets.add(Long.valueOf(str));
        }
        return sets;
    }

    /**
     * The date columns are built from the Monday of the week the run started in, so the first
     * columns can lie before the run start date. Dates in that range are clamped in
     * summaryQtyByDate.
     */
    private PurParam wrapperPurParam(long planId) {
        PurParam purParam = new PurParam();
        Date startDateTime = ctx.createLogRecorder().getLogStartDate();
        calendar.setTime(startDateTime);
        // True when the run started at 17:00 or later. It is stored on PurParam.
        boolean isOver17 = calendar.get(Calendar.HOUR_OF_DAY) >= 17;

        String startDateStr = DateUtils.formatDate(startDateTime);

        /** 以周为单位数据，这里要获取周一 */
        Date mondayDate = DateUtils.getMondayDateOfWeek(startDateTime);
        Tuple<List<String>, Map<String, String>> dateInfoTuple = getDateInfoAndDayMap(mondayDate);
        Tuple<Set<Long>, Set<Long>> wasteTuple = ForecastUtils.getWasteStockIdsAndOrgIds(orm, planId);
        purParam.setOver17(isOver17);
        purParam.setStartDateTime(startDateTime);
        purParam.setStartDateStr(startDateStr);
        purParam.setDateCols(dateInfoTuple.item1);
        purParam.setFirstDay2DateCol(dateInfoTuple.item2);
        purParam.setWarehouseIds(wasteTuple.item1);
        purParam.setOrgIds(wasteTuple.item2);
        purParam.setVersionId(versionId);
        purParam.setDateInfo(getDateInfo(dateInfoTuple));
        return purParam;
    }

    /**
     * Lists the column labels in column order. Every column added by the date builders also gets a
     * label, so the list has one entry per column.
     */
    private List<String> getDateInfo(Tuple<List<String>, Map<String, String>> dateInfoTuple) {
        List<String> dateCols = dateInfoTuple.item1;
        Map<String, String> firstDay2DateCol = dateInfoTuple.item2;
        List<String> dateInfo = Lists.newArrayListWithCapacity(dateCols.size());
        for (String date : dateCols) {
            String value = firstDay2DateCol.get(date);
            if (value != null) {
                dateInfo.add(value);
            }
        }
        return dateInfo;
    }

    /** 按日期集配置生成日期列及其对应的日期区间 */
    private Tuple<List<String>, Map<String, String>> getDateInfoAndDayMap(Date mondayDate) {
        Map<String, String> dayMap = Maps.newHashMapWithExpectedSize(103);
        List<String> dateInfoList = Lists.newArrayListWithCapacity(103);
        Object setId = ForecastUtils.getDateSetId();
        int day = 0, week = 0, month = 0;
        boolean isWeek = false, isMonth = false;
        if (setId == null) { // 还没配置日期集，给默认值
            day = DAY;
            week = WEEK;
        } else {
            QFilter qFilter = new QFilter("id", "=", setId);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mrp_dateset",
                "entryentity.type type, entryentity.num num, entryentity.isnatural isnatural", new QFilter[] {qFilter},
                null)) {
                boolean isNull = true;
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String type = row.getString("type");
                    int num = row.getInteger("num");
                    boolean isnatural = row.getBoolean("isnatural");
                    if (StringUtils.equals(type, DateType.DAY.getValue())) {
                        day = num;
                        isNull = false;
                    } else if (StringUtils.equals(type, DateType.MONTH.getValue())) {
                        month = num;
                        isMonth = isnatural;
                        isNull = false;
                    } else if (StringUtils.equals(type, DateType.WEEK.getValue())) {
                        week = num;
                        isWeek = isnatural;
                        isNull = false;
                    }
                }
                // A date set whose rows have none of the three types falls back to the same
                // defaults as having no date set.
                if (isNull) {
                    day = DAY;
                    week = WEEK;
                }
            }

        }
        calendar.setTime(mondayDate);
        // 有日期配置,给与日期;
        addDay(dateInfoList, dayMap, calendar, day);
        // For natural weeks, single days are added until the calendar reaches a Monday, so every
        // week column is a full Monday-to-Sunday week.
        if (week > 0 && isWeek) { // 自然周时，先按日补齐到下一个周一
            int index = calendar.get(Calendar.DAY_OF_WEEK);
            if (index == Calendar.SUNDAY) {
                index = Calendar.SATURDAY + 1;
            }
            // 周一到周日，SUNDAY = 1 | .. | SATURDAY = 7
            index = (Calendar.SATURDAY + 2 - index) % 7;
            addDay(dateInfoList, dayMap, calendar, index);
        }
        // 按周填充
        addWeek(dateInfoList, dayMap, calendar, week, false);
        // 自然月且当前日不是月初时，先补齐到月末
        if (month > 0 && isMonth && calendar.get(Calendar.DAY_OF_MONTH) != 1) {
            Date lastDayOfMonth = DateUtils.getLastDayOfMonth(calendar.getTime());
            Date firstDayOfMonth = DateUtils.getFirstDayOfMonth(calendar.getTime());
            if (week > 0) {// 有周配置时按周补齐到月末
                addWeek(dateInfoList, dayMap, calendar, 0, true);
            } else if (day > 0) {// 有日配置时按日补齐到月末
                // The gap to the month's last day is counted in whole days, and single-day
                // columns are added from the current day through the last day itself.
                long diff = lastDayOfMonth.getTime() - calendar.getTime().getTime();
                int dayOfMonth = (int)(diff / (1000 * 60 * 60 * 24));
                addDay(dateInfoList, dayMap, calendar, dayOfMonth + 1);
            } else {// 如果日和周都没有,就取整月
                // With neither days nor weeks configured, the calendar is still on the starting
                // Monday. So this column spans the whole current month, and the calendar moves to
                // the first of the next month.
                String startStr = DateUtils.formatDate(firstDayOfMonth);
                String endStr = DateUtils.formatDate(lastDayOfMonth);
                dateInfoList.add(startStr);
                dayMap.put(startStr, appendDateStr(startStr, endStr));
                calendar.setTime(lastDayOfMonth);
                calendar.add(Calendar.DATE, 1);
            }
        }
        // 接着进行月周期范围的填充
        addMonth(dateInfoList, dayMap, calendar, month);
        return Tuple.create(dateInfoList, dayMap);
    }

    /**
     * Each day becomes its own column, and its label is the date itself. The calendar ends one day
     * after the last column.
     */
    private void addDay(List<String> dateInfoList, Map<String, String> dayMap, Calendar calendar, int day) {
        for (int i = 0; i < day; i++) {
            String dateStr = DateUtils.formatDate(calendar.getTime());
            dateInfoList.add(dateStr);
            dayMap.put(dateStr, dateStr);
            calendar.add(Calendar.DATE, 1);
        }
    }

    /**
     * Each column runs from the calendar day to the Sunday of that week, so a column starting
     * mid-week is shortened. With isUnitToEndMonth the loop ignores the count and stops after the
     * column that reaches the month end, which is capped at the last day of the month.
     */
    private void addWeek(List<String> dateInfoList, Map<String, String> dayMap, Calendar calendar, int week,
        boolean isUnitToEndMonth) {
        Date start = null, end = null;
        String startStr = null, endStr = null;
        boolean isBreak = false;
        Date lastDayOfMonth = DateUtils.getLastDayOfMonth(calendar.getTime());
        for (int i = 0; i < week || isUnitToEndMonth; i++) {
            start = calendar.getTime();
            end = DateUtils.getSundayDateOfWeek(start);
            if (isUnitToEndMonth && end.compareTo(lastDayOfMonth) >= 0) {// 周末到达或超过月末时截止到月末
                end = lastDayOfMonth;
                isBreak = true;
            }
            startStr = DateUtils.formatDate(start);
            endStr = DateUtils.formatDate(end);
            dateInfoList.add(startStr);
            dayMap.put(startStr, appendDateStr(startStr, endStr));
            calendar.setTime(end);
            calendar.add(Calendar.DATE, 1);
            if (isBreak) {
                break;
            }
        }
    }

    /**
     * Each column runs from the calendar day to the last day of its month, so only the first
     * column can be partial. The calendar then moves to the first of the next month.
     */
    private void addMonth(List<String> dateInfoList, Map<String, String> dayMap, Calendar calendar, int month) {
        Date start = null, end = null;
        String startStr = null, endStr = null;
        for (int i = 0; i < month; i++) {
            start = calendar.getTime();
            end = DateUtils.getLastDayOfMonth(start);
            startStr = DateUtils.formatDate(start);
            endStr = DateUtils.formatDate(end);
            dateInfoList.add(startStr);
            dayMap.put(startStr, appendDateStr(startStr, endStr));
            calendar.setTime(end);
            calendar.add(Calendar.DATE, 1);
        }
    }

    /**
     * Range label: the formatted start and end dates joined by a hyphen.
     */
    private String appendDateStr(String startStr, String endStr) {
        return String.format("%s-%s", startStr, endStr);
    }

    /**
     * All materials of the run: the required materials plus every low-level-code layer. Duplicates
     * across layers collapse in the set.
     */
    private Set<String> getAllMaterialIds() {
        List<Set<String>> llcMaterialIds = ctx.bomDatas().getLLC();
        Set<String> requireMaterialIds = ctx.bomDatas().getRequireMaterials();
        Set<String> materialIds = new HashSet<>(requireMaterialIds);
        for (Set<String> ids : llcMaterialIds) {
            materialIds.addAll(ids);
        }
        return materialIds;
    }

    /**
     * The column order matches the 14-slot row layout used from initValue through mergeValue.
     */
    private String getInsertSql() {
        return "insert into t_mrp_pur_fctentry (fid, fentryid, fseq, fmaterialid, funitid, "
            + "foperator, fpublished, fsplited, fwasteqty, ftotalqty, fdateqty_tag, fdatatype, fplantag, fauxpty) "
            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * Saves the head row that all entry rows point to. The date labels are stored as JSON, and the
     * record is flagged as the latest data for the plan.
     */
    private void savePurHead(PurParam purParam, long headId, long planId) {
        DynamicObject dynamicObject = orm.newDynamicObject("mrp_pur_fctdata");
        dynamicObject.set("id", headId);
        dynamicObject.set("caculatelog", calculatelog);
        dynamicObject.set("createdate", purParam.getStartDateTime());
        // 保存[fdateinfo_tag]
        dynamicObject.set("dateinfo_tag", SerializationUtils.toJsonString(purParam.getDateInfo()));
        dynamicObject.set("plangram", planId);
        // 处理 is_latest_data
        dynamicObject.set("is_latest_data", true);
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
    }

    /**
     * 对生成的物料，生成一份系统输出数据和一份可发布数据
     */
    private List<Object[]> mergeValue(List<Object[]> values, long headId) {
        int totalCount = values.size() << 1;
        long[] newEntryIds = ID.genLongIds(totalCount);
        int seq = 0;
        List<Object[]> allValues = Lists.newArrayListWithExpectedSize(totalCount);
        for (Object[] value : values) {
            value[0] = headId;
            value[1] = newEntryIds[seq++];
            value[2] = seq;
            value[11] = kd.mmc.mrp.common.enums.DataType.SYSOUTPUT.getValue();
            allValues.add(value);

            Object[] copyValue = new Object[14];
            // Copies slots 3 to 13, all 11 of them, so the publish copy shares every computed
            // value. Its own id, sequence and data type are set right after.
            System.arraycopy(value, 3, copyValue, 3, value.length - 3);
            copyValue[0] = headId;
            copyValue[1] = newEntryIds[seq++];
            copyValue[2] = seq;
            copyValue[11] = kd.mmc.mrp.common.enums.DataType.PUBLISHQTY.getValue();
            allValues.add(copyValue);
        }
        return allValues;
    }

    /**
     * Step description comes from the shared Tips resource.
     */
    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getSavePurforecast();
    }

}
