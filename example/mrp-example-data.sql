-- Example data of one MRP plan: organization 100, materials A (1), B (2), C (3) and D (4); A needs
-- 2 B and 1 D, B needs 3 C; a sales order for 10 A; stock of 4 A, 2 B,
-- 5 C (2 in a waste warehouse) and 10 D; purchase
-- orders for C and D; a production order for B; a plan order left by an earlier run.
insert into t_mrp_plan (fid, fnumber, forg, fisreserve, fismrp, frunmode, frequireorgs, fsupplyorgs, fenabledrequires,
  fisautoauditplanbill, fisautodropplanbill, fdroptimerange, fcpstype) values
  (1, 'PLAN-01', 100, false, true, 'mrp_runner', '100', '100', '9001', true, true, 30, 'A');
insert into t_mrp_plan_rearentryentity (fid, fentryid, fseq, fentryentitytype_number, fresulttype) values
  (1, 11, 1, 'pm_purorderbill', '0,1,2,');
insert into t_mrp_plan_strategyentity (fid, fentryid, fseq, fbillentity, fstrategy) values (1, 12, 1, 'pm_purorderbill', 'A');
insert into t_bd_material (fid, fnumber, fname, fbaseunit) values (1, 'A', 'Bike', 10), (2, 'B', 'Wheel', 10), (3, 'C', 'Spoke', 10), (4, 'D', 'Bell', 10);
insert into t_mrp_materialplan (fid, fmaterial, forg, ffixedleadtime, fpostprocessingtime, foperator, fmaterialattr) values
  (1, 1, 100, 2, 0, 501, '10030'), (2, 2, 100, 3, 0, 501, '10030'), (3, 3, 100, 5, 1, 502, '10040'),
  (4, 4, 100, 4, 0, 502, '10040');
insert into t_mrp_bom (fid, fmaterial) values (21, 1), (22, 2);
insert into t_mrp_bom_entryentity (fid, fentryid, fseq, fchild, fratio) values (21, 211, 1, 2, 2), (21, 212, 2, 4, 1), (22, 221, 1, 3, 3);
insert into t_sm_salorder (fid, fbillid, fbillno, fmaterial, fqty, fdate, forg) values
  (1001, 1000, 'SO-1000', 1, 10, dateadd('DAY', 20, current_date), 100);
insert into t_im_inv_realbalance (fid, fmaterial, forg, fwarehouse, fbaseqty) values
  (31, 1, 100, 41, 4), (32, 2, 100, 41, 2), (33, 3, 100, 41, 3), (34, 4, 100, 41, 10), (35, 3, 100, 42, 2);
insert into t_bd_warehouse (fid, forg, fiswaste) values (41, 100, false), (42, 100, true);
insert into t_pm_purorderbill (fid, fbillno, fmaterial, fqty, fdate, forg, fsupplier, foperator) values
  (51, 'PO-51', 3, 20, dateadd('DAY', 30, current_date), 100, 601, 701),
  (52, 'PO-52', 3, 4, dateadd('DAY', 5, current_date), 100, 601, 701),
  (53, 'PO-53', 4, 5, dateadd('DAY', 25, current_date), 100, 602, 702);
insert into t_pom_mftorder (fid, fbillno, fmaterial, fqty, ffinishqty, fdate, forg) values
  (80, 'MO-80', 2, 10, 8, dateadd('DAY', 8, current_date), 100);
insert into t_pom_mftorder_entryentity (fid, fentryid, fseq, fmaterial, fqtyper) values (80, 801, 1, 3, 3);
insert into t_mrp_planorder (fid, fbillno, fbillstatus, fdatasource, fplanoperatenum, fmaterialplanid_planmode, forg,
  fproorpurorg, fmaterial, fmaterialplanid_plantags, fqty) values (90, 'PLO-90', 'A', 'B', 'MRP-0', 'D', 100, 100, 2, 0, 7);
insert into t_mrp_resource_dataconfig (fid, fname, fnumber, fbillfieldtransfer_srcbill) values (9001, 'Mft stock', 'DS-01', 'pom_mftstock');
insert into t_bos_appparam (fappid, forgid, fkey, fvalue) values
  ('0MBBBZ1L5IAW', 100, 'ispurchasedpart', 'true'), ('0MBBBZ1L5IAW', 100, 'isexternalprocessinpart', 'false');
insert into t_mrp_dateset (fid, fisdefault, fentryentity_type, fentryentity_num, fentryentity_isnatural) values
  (61, true, 'A', 7, false), (61, true, 'B', 4, false), (61, true, 'C', 3, true);
