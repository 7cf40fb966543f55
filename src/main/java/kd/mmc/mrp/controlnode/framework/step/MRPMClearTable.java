/*
 * Deletes calculation detail and pegging result records of the current plan that were created
 * before a cutoff, the plan date moved back by a configured number of hours. innerExecute first
 * collects the ids and run log numbers of old calculation details. For each header it counts and
 * deletes the entry rows and the header, then does the same for pegging data whose bill number is
 * one of those run log numbers. Progress and row counts are written to the step log between
 * stages, and the number of detail headers found becomes the step's data amount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.EnvCfgItem;

import org.apache.log4j.Logger;

/**
 * 清理能够最近一段时间内最早的一次计算之前的执行结果和执行明细
 */
public class MRPMClearTable extends AbstractMRPStep {
    private static Logger logger = Logger.getLogger(MRPMClearTable.class);

    public MRPMClearTable(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("清理计算明细表&执行结果表历史记录", "MRPMClearTable_5", "mmc-mrp-mservice-controlnode", new Object[0]);
    }

    @Override
    protected void innerExecute() {
        String planId = ctx.getPlanId();
        ORM orm = ORM.create();
        HashSet<Long> runLogIds = new HashSet<>();
        HashSet<String> runLogNums = new HashSet<>();
        Date date = ctx.getPlanDate();
        int hours = ctx.getCfgValue(EnvCfgItem.HISTORY_CLEAR_DATE_SPAN);
        // The long factors keep the product from overflowing int; 72 hours, for example, moves the
        // cutoff back 259,200,000 ms, which is three days.
        date = new Date(date.getTime() - hours * 60L * 60L * 1000L);
        IMRPExecuteLogRecorder log = ctx.createLogRecorder();
        log.updateStepLog("entrydetailmsg", ResManager.loadKDString("正在统计历史数据...", "MRPMClearTable_9", "mmc-mrp-mservice-controlnode", new Object[0]));
        log.saveStepLog(false);
        long logCollectime = System.currentTimeMillis();
        // The caculatelog field is read under the alias number; these numbers later select the
        // pegging data to delete.
        try (DataSet ds = orm.queryDataSet(MRPMClearTable.class.getName(), "mrp_calcdetail", "id,caculatelog number"
                , new QFilter[]{new QFilter("mrpplan", "=", Long.valueOf(planId)),
                        new QFilter("createtime", "<", date)})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("id");
                runLogIds.add(id);
                String number = row.getString("number");
                runLogNums.add(number);
            }
        }
        logCollectime = System.currentTimeMillis() - logCollectime;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = simpleDateFormat.format(date);
        log.updateStepLog("entrydetailmsg", String.format(ResManager.loadKDString("清理[%s]以前的历史数据，正在清理历史明细数据...", "MRPMClearTable_6", "mmc-mrp-mservice-controlnode", new Object[0]), dateStr));
        // The tag field first holds the run log numbers being cleared, as a JSON array.
        log.updateStepLog("entrydetailmsg_tag", "logs: " + JSON.toJSONString(runLogNums));
        log.saveStepLog(false);

        long delDetailTime = System.currentTimeMillis();
        DBRoute scmRoute = new DBRoute("scm");
        int detailEntrySize = 0;

        String querySql = "select count(1) from t_mrp_caldetailentry where fid = ?";
        for (long id : runLogIds) {
            // Entry rows are counted before the deletes, because the count is needed for the log
            // and would be zero afterwards.
            detailEntrySize += DB.query(scmRoute, querySql, new Object[]{id}, rs -> rs.next() ? rs.getInt(1) : 0);
            // Header and entry tables are deleted directly by id on the scm route, bypassing the
            // ORM.
            DB.execute(scmRoute, "DELETE FROM T_MRP_CALCDETAIL WHERE FID = " + id);
            DB.execute(scmRoute, "DELETE FROM T_MRP_CALDETAILENTRY WHERE FID = " + id);
        }

        delDetailTime = System.currentTimeMillis() - delDetailTime;

        log.updateStepLog("entrydetailmsg", String.format(ResManager.loadKDString("清理[%1$s]以前的历史数据，清理历史明细数据分录行数： %2$s, 正在清理执行结果表历史数据...", "MRPMClearTable_7", "mmc-mrp-mservice-controlnode", new Object[0])
                , dateStr, detailEntrySize));
        log.saveStepLog(false);
        long delPegTime = System.currentTimeMillis();
        querySql = "select count(1) from t_mrp_peginfodataentry where fid = ?";
        int pegEntrySize = 0;
        // Pegging data must match one of the collected run log numbers and also be older than the
        // cutoff.
        try (DataSet pegDs = orm.queryDataSet(MRPMClearTable.class.getName(), "mrp_peginfodata", "id"
                , new QFilter[]{
                        new QFilter("billno", "in", runLogNums),
                        new QFilter("createtime", "<", date)
                })) {
            while (pegDs.hasNext()) {
                Row row = pegDs.next();
                Long id = row.getLong(0);
                pegEntrySize += DB.query(scmRoute, querySql, new Object[]{id}, rs -> rs.next() ? rs.getInt(1) : 0);
                DB.execute(scmRoute, "DELETE FROM T_MRP_PEGINFODATA WHERE FID = " + id);
                DB.execute(scmRoute, "DELETE FROM T_MRP_PEGINFODATAENTRY WHERE FID = " + id);
            }
        }

        delPegTime = System.currentTimeMillis() - delPegTime;
        log.updateStepLog("entrydetailmsg", String.format(ResManager.loadKDString("清理[%1$s]以前的历史数据，清理历史明细数据分录行数： %2$s, 清理执行结果表历史数据分录行数： %3$s"
                , "MRPMClearTable_8", "mmc-mrp-mservice-controlnode", new Object[0])
                , dateStr, detailEntrySize, pegEntrySize));
        // The final message goes into both the detail and tag fields, so it replaces the run log
        // number list written earlier.
        log.updateStepLog("entrydetailmsg_tag", String.format(ResManager.loadKDString("清理[%1$s]以前的历史数据，清理历史明细数据分录行数： %2$s, 清理执行结果表历史数据分录行数： %3$s"
                , "MRPMClearTable_8", "mmc-mrp-mservice-controlnode", new Object[0])
                , dateStr, detailEntrySize, pegEntrySize));
        log.saveStepLog(false);

        // The data amount counts calculation detail headers, not deleted entry rows.
        this.dataAmount = runLogIds.size();
    }
}
