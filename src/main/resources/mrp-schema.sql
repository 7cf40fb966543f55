-- Tables of the platform records that an MRP run reads and writes (entity e is t_e, field f is
-- column ff, entry collection c of e is t_e_c), created once per database.
create table if not exists t_mrp_plan (fid bigint primary key, fnumber varchar(50), forg bigint,
  fisreserve boolean default false, fisreplace boolean default false, fismrp boolean default true,
  fismps boolean default false, fcpstype varchar(10), frunmode varchar(50), foutputtype varchar(50),
  frequireorgs varchar(500), fsupplyorgs varchar(500), fenabledrequires varchar(500),
  fisautoauditplanbill boolean default false, fisautoacollaborativebill boolean default false,
  fisautodropplanbill boolean default false, fdroptimerange int);
create table if not exists t_mrp_plan_rearentryentity (fid bigint, fentryid bigint primary key, fseq int,
  fentryentitytype_number varchar(50), fresulttype varchar(50));
create table if not exists t_mrp_plan_plantags (fid bigint, fentryid bigint primary key, fseq int, ffbasedataid bigint);
create table if not exists t_mrp_plan_strategyentity (fid bigint, fentryid bigint primary key, fseq int,
  fbillentity varchar(50), fstrategy varchar(10));
create table if not exists t_mrp_calculatelog (fid bigint primary key, fnumber varchar(50), fmrpplan bigint,
  fctxid varchar(50), fcalculatestatus varchar(10), fstartdate timestamp, fenddate timestamp, fsummin decimal(19,2));
create table if not exists t_mrp_calculatelog_entryentity (fid bigint, fentryid bigint primary key, fseq int,
  fstepidx int, fentrystep varchar(200), fentrypercent int, fentrydataamount int, fentryoperatmin varchar(50),
  fentrydetailmsg varchar(2000), fentrydetailmsg_tag clob, fentryresult varchar(50));
create table if not exists t_mrp_calculatelog_subentryentity (fid bigint, fentryid bigint primary key, fseq int,
  fparentstep int, fsubidx int, fentrystep varchar(200), fentrydetailmsg varchar(2000), fentryprocessdata int,
  fentryoperatmin varchar(50), fentryresult varchar(50));
create table if not exists t_mrp_calcdetail (fid bigint primary key, fcaculatelog varchar(50), fmrpplan bigint, fcreatetime timestamp);
create table if not exists t_mrp_caldetailentry (fid bigint, fentryid bigint primary key, fseq int, fmaterial bigint,
  fsupplybillf7 varchar(50), fsupplybillid bigint, fsupplybillno varchar(50), fsupplyqty decimal(23,10),
  fsupplydate bigint, fadjustsuggest varchar(50), fadjustqty decimal(23,10), fadjustdate bigint, fdemandbillno varchar(50));
create table if not exists t_mrp_peginfodata (fid bigint primary key, fbillno varchar(50), fmrpplan bigint, fcreatetime timestamp);
create table if not exists t_mrp_peginfodataentry (fid bigint, fentryid bigint primary key, fseq int, fmaterial bigint,
  fsupplybillf7 varchar(50), fsupplybillno varchar(50), fdemandbillf7 varchar(50), fdemandbillno varchar(50), fqty decimal(23,10));
create table if not exists t_mrp_planorder (fid bigint primary key, fbillno varchar(50), fbillstatus varchar(10),
  fdatasource varchar(10), fplanoperatenum varchar(50), fmaterialplanid_plantags bigint, fmaterialplanid_planmode varchar(10),
  forg bigint, fproorpurorg bigint, fmaterial bigint, fauxpty bigint, fqty decimal(23,10), forderdate timestamp,
  favailabledate timestamp, fdemandbillno varchar(50), fisautoaudit boolean default false, fisautodrop boolean default false);
create table if not exists t_mrp_collaborativeorder (fid bigint primary key, fbillno varchar(50), fbillstatus varchar(10),
  fdatasource varchar(10), fplanoperatenum varchar(50), fmaterialplanid_plantags bigint, fmaterialplanid_planmode varchar(10),
  forg bigint, fsupplyorg bigint, fmateriel bigint, fauxproperty bigint, fisautoaudit boolean default false);
create table if not exists t_mrp_reserve (fid bigint primary key, fbillid bigint, fmaterial bigint, fqty decimal(23,10));
create table if not exists t_mrp_simulation (fid bigint primary key, fsimulationstatus varchar(10));
create table if not exists t_mrp_bom (fid bigint primary key, fmaterial bigint);
create table if not exists t_mrp_bom_entryentity (fid bigint, fentryid bigint primary key, fseq int, fchild bigint, fratio decimal(23,10));
create table if not exists t_mrp_replacegroup (fid bigint primary key, fmainmaterial bigint, fmaterial bigint);
create table if not exists t_mrp_materialplan (fid bigint primary key, fmaterial bigint, forg bigint, fplantags bigint,
  ffixedleadtime int default 0, fpostprocessingtime int default 0, foperator bigint, fmaterialattr varchar(10), fenable boolean default true);
create table if not exists t_bd_material (fid bigint primary key, fnumber varchar(50), fname varchar(100), fbaseunit bigint,
  fisuseauxpty boolean default false);
create table if not exists t_bd_warehouse (fid bigint primary key, forg bigint, fiswaste boolean default false);
create table if not exists t_sm_salorder (fid bigint primary key, fbillid bigint, fbillno varchar(50), fmaterial bigint,
  fqty decimal(23,10), fdate timestamp, forg bigint, fauxpty bigint);
create table if not exists t_im_inv_realbalance (fid bigint primary key, fmaterial bigint, forg bigint, fwarehouse bigint,
  fauxpty bigint default 0, fbaseqty decimal(23,10));
create table if not exists t_pm_purorderbill (fid bigint primary key, fbillno varchar(50), fmaterial bigint, fqty decimal(23,10),
  fdate timestamp, forg bigint, fauxpty bigint, fsupplier bigint, foperator bigint);
create table if not exists t_pom_mftorder (fid bigint primary key, fbillno varchar(50), fmaterial bigint, fqty decimal(23,10),
  ffinishqty decimal(23,10) default 0, fdate timestamp, forg bigint, fauxpty bigint);
create table if not exists t_pom_mftorder_entryentity (fid bigint, fentryid bigint primary key, fseq int, fmaterial bigint,
  fqtyper decimal(23,10));
create table if not exists t_pom_mftstock (fid bigint primary key, fbillno varchar(50), forderentryid bigint, fmaterial bigint,
  fqty decimal(23,10), fdate timestamp, forg bigint);
create table if not exists t_mrp_resource_dataconfig (fid bigint primary key, fname varchar(100), fnumber varchar(50),
  fbillfieldtransfer_srcbill varchar(50));
create table if not exists t_bos_appparam (fappid varchar(50), forgid bigint, fkey varchar(100), fvalue varchar(200));
create table if not exists t_mrp_adjustsuggest (fid bigint primary key, fmasterid bigint, fadjustsuggest varchar(10),
  fplannum bigint, fentryseq varchar(100), fsupplyorg bigint, fmateriel bigint, fmaterialattr varchar(10), fauxprop bigint,
  fsupplier bigint, fpurchaser bigint, fbilltype varchar(50), fbillno varchar(50), flineno int, fbillid bigint, flineid bigint,
  fqty decimal(23,10), fbaseunit bigint, fschduler bigint, forigindate timestamp, fadjustdatetype varchar(10),
  fadjuststrategy varchar(10), fsuggestdate timestamp, fadjustdate timestamp, freleasestatus varchar(10), fcreator bigint,
  fcreatetime timestamp, ftracknumber bigint, fconfiguredcode bigint, fproject bigint);
create table if not exists t_mrp_pur_fctdata (fid bigint primary key, fcaculatelog varchar(50), fcreatedate timestamp,
  fdateinfo_tag clob, fplangram bigint, fis_latest_data boolean);
create table if not exists t_mrp_pur_fctentry (fid bigint, fentryid bigint primary key, fseq int, fmaterialid bigint,
  funitid bigint, foperator bigint, fpublished boolean, fsplited varchar(10), fwasteqty decimal(23,10), ftotalqty decimal(23,10),
  fdateqty_tag clob, fdatatype varchar(10), fplantag bigint, fauxpty bigint);
create table if not exists t_mrp_dateset (fid bigint, fisdefault boolean default false, fentryentity_type varchar(10),
  fentryentity_num int, fentryentity_isnatural boolean default false);
create table if not exists t_msplan_invlevel (fid bigint, fentryid bigint, forg bigint, fplantag bigint, fmaterial bigint);
