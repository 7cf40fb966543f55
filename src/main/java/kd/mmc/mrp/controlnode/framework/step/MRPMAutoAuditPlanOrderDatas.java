/*
 * Applies the plan scheme's auto-audit and auto-drop settings to the bills that one calculation
 * run produced, matched by the run number in planoperatenum. Plan orders are flagged for
 * auto-audit, optionally flagged for dropping by order date, and submitted. Collaborative plan
 * orders are flagged and saved when their own setting is on. The successful primary-key counts of
 * both operations are added to the step's data amount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

import org.apache.log4j.Logger;

/**
 * @description: 计划建议需根据计划方案的自动审核参数值进行提交
 * 计划建议需根据计划方案的自动投放、投放时间范围参数进行投放。
 */
public class MRPMAutoAuditPlanOrderDatas extends AbstractMRPStep {
    private static Logger logger = Logger.getLogger(MRPMAutoAuditPlanOrderDatas.class);

    public MRPMAutoAuditPlanOrderDatas(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getGenPlanorders();
    }

    @Override
    protected void innerExecute() {
        //获取运算编码
        DynamicObject caculatelog = ctx.getRunLog();
        // The run number ties this step to the bills generated in the same run; both queries
        // filter planoperatenum by it.
        String number = caculatelog.getString("number");
        logger.info("获取自动提交审核运算号编码：" + number);
        //自动审核计划建议
        Boolean isautoauditplanbill = (Boolean) ctx.getPlanDataByParam("isautoauditplanbill");
        logger.info("获取参数计划方案自动审核计划建议：" + isautoauditplanbill);
        //自动审核协同计划单
        Boolean isautoacollaborativebill = (Boolean) ctx.getPlanDataByParam("isautoacollaborativebill");
        logger.info("获取参数计划方案自动审核协同计划单：" + isautoacollaborativebill);
        //投放时间范围（单位天）
        Integer droptimerange = (Integer) ctx.getPlanDataByParam("droptimerange");
        logger.info("获取参数计划方案投放时间范围：" + droptimerange);
        //自动投放
        Boolean isautodropplanbill = (Boolean) ctx.getPlanDataByParam("isautodropplanbill");
        logger.info("获取参数计划方案自动投放：" + isautodropplanbill);
        //审核计划建议
        this.dataAmount += dealAutoAuditPlanOrders(isautoauditplanbill, isautodropplanbill, droptimerange, number);
        // When collaborative auto-audit is off, the step ends here and the data amount holds only
        // the submitted plan orders.
        if (!isautoacollaborativebill) {
            return;
        }
        //审核协同计划单
        this.dataAmount += dealAutoAuditCollaborativeBill(isautoacollaborativebill, number);
    }

    private int dealAutoAuditCollaborativeBill(Boolean isautoacollaborativebill, String number) {
        if (!isautoacollaborativebill) {
            return 0;
        }
        //查询本次运算生成的所有协同计划单
        DynamicObject[] datas = BusinessDataServiceHelper.load("mrp_collaborativeorder",
                "id,isautoaudit,billno,materiel,auxproperty",
                new QFilter[]{new QFilter("planoperatenum", "=", number)});
        StringBuilder billnos = new StringBuilder();
        billnos.append(ResManager.loadKDString("记录查询处理的协同计划单编码：",
                "MRPMAutoAuditPlanOrderDatas_0", "mmc-mrp-mservice-controlnode", new Object[0]));
        // Each loaded bill gets isautoaudit set to the parameter, which is true here because false
        // returned early. Its bill number is collected for the log.
        for (DynamicObject data : datas) {
            data.set("isautoaudit", isautoacollaborativebill);
            billnos.append(data.get("billno")).append(',');
        }
        logger.info(billnos.toString());
        //保存
        OperateOption option = OperateOption.create();
        // This saves rather than submits. Only primary keys the save reports as successful are
        // counted, so failing bills add nothing.
        OperationResult executeOperate = OperationServiceHelper.executeOperate("save",
                "mrp_collaborativeorder", datas, option);
        return executeOperate.getSuccessPkIds().size();
    }

    private int dealAutoAuditPlanOrders(Boolean isautoauditplanbill, Boolean isautodropplanbill, Integer droptimerange, String number) {
        if (!isautoauditplanbill) {
            return 0;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("mrp_planorder");
        // Only ids are read through the cached load, and an empty result returns 0. The full plan
        // orders are then loaded by those ids using the entity's metadata.
        Map<Object, DynamicObject> planorders = BusinessDataServiceHelper.loadFromCache("mrp_planorder", "id", new QFilter[]{new QFilter("planoperatenum", "=", number)});
        if (planorders==null||planorders.size()==0) {
            return 0;
        }
        DynamicObject[] datas = BusinessDataServiceHelper.load(
                planorders.keySet().toArray(new Object[0]), dataEntityType);
        StringBuilder billnos = new StringBuilder();
        billnos.append(ResManager.loadKDString("记录查询处理的计划建议编码：",
                "MRPMAutoAuditPlanOrderDatas_1", "mmc-mrp-mservice-controlnode", new Object[0]));
        for (DynamicObject data : datas) {
            data.set("isautoaudit", isautoauditplanbill);
            billnos.append(data.get("billno")).append(',');
        }
        logger.info(billnos.toString());
        // Drop flags must be set before the submit below, so they are persisted by the same
        // operation.
        this.dealAutoDropPlanOrders(isautodropplanbill, droptimerange, datas);
        OperateOption option = OperateOption.create();
        OperationResult executeOperate = OperationServiceHelper.executeOperate("submit",
                "mrp_planorder", datas, option);
        return executeOperate.getSuccessPkIds().size();
    }

    /**
     * 自动处理投放计划建议
     */
    private void dealAutoDropPlanOrders(Boolean isautodropplanbill, Integer droptimerange, DynamicObject[] datas)  {
        // Returns at once when the passed auto-drop flag is false.
        if (!isautodropplanbill) {
            return;
        }
        //如果投放时间为空转化为0
        if (StringUtils.isBlank(droptimerange)) {
            droptimerange = 0;
        }
        //获取当前时间加所填数量的日期。
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // The cutoff is now plus droptimerange days, keeping the time of day. With a range of 3 at
        // 10:00 on day D, orders dated D+2 or exactly D+3 10:00 are flagged and one dated D+4 is
        // not. A range of 0 flags only orders dated up to now, and orders with no date are never
        // flagged.
        cal.add(Calendar.DATE, droptimerange);
        Date newNow = cal.getTime();
        for (DynamicObject data : datas) {
            Date orderdate = data.getDate("orderdate");
            if (orderdate==null) {
                continue;
            }
            //对订单日期进行判断
            if (orderdate.compareTo(newNow) <=0) {
                data.set("isautodrop", isautodropplanbill);
            }
        }
    }

}
