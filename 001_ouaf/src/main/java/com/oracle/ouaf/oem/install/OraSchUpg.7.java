/*
 * Compares in-memory descriptions of two schemas and sends DDL and DML through ExecuteSql so that
 * the target matches the reference. The M-prefixed collections hold the schema to reach and the
 * MT-prefixed ones the schema found. Each method walks one reference map, issues CREATE or ADD for
 * objects absent from its MT counterpart, and issues ALTER for attributes whose string values
 * differ. All maps must be filled before any method runs. CreateNewTables also writes back into
 * shared state: it marks LTabCols rows as processed and clears the CONST entry of index-organized
 * tables in MTables.
 */
package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 
 * This class will compare the two OUAF installation Schemas and generate the
 * SQL's to Upgrade/Create the BASE Version Schema.
 * 
 *
 */

public class OraSchUpg{

   /**
    * When true, index-organized tables are created with their inline primary key but without the
    * ORGANIZATION INDEX clause.
    */
   boolean opt_x = false;
    
   /**
    * Keyed by table or constraint name; each inner map holds storage clause text under "TABLE" or
    * "INDEX", while "LOB" holds a further map from column name to its LOB clause. It is read right
    * after each AddStorageInfo call.
    */
   HashMap<String,HashMap> TableSQLExt = new HashMap<String,HashMap>();
   /**
    * Table name to attributes read here: TEMPORARY ("Y" for global temporary), IOT ("IOT" for
    * index-organized), CONST (its primary key constraint) and DURATION (clause appended after the
    * column list).
    */
   HashMap<String,HashMap> MTables = new HashMap<String,HashMap>();
   /**
    * Constraint name to the column list placed inside an inline PRIMARY KEY (...) clause.
    */
   HashMap<String,String> MIndCols = new HashMap<String,String>();
   /**
    * Constraint name to its column list; a foreign key uses its own entry and the entry of the
    * constraint it references.
    */
   HashMap<String,String> MKeyCols = new HashMap<String,String>();
   /**
    * Sequence name to min_value, max_value, increment_by, cycle_flag, order_flag and cache_size,
    * all compared as strings.
    */
   HashMap<String,HashMap> MSequences = new HashMap<String,HashMap>();
   /**
    * Each entry holds constraint_name, r_constraint_name, table_name, par_table_name, status,
    * validated and rely; an empty constraint_name makes UpgExtKeysOUA skip the entry.
    */
   HashMap<String,HashMap> MLoadKey = new HashMap<String,HashMap>();
   /**
    * Log name to its attributes; only MVSEQUENCE ("YES" or otherwise) is compared.
    */
   HashMap<String,HashMap> MMViewLogs = new HashMap<String,HashMap>();
   /**
    * Each element names one log column through mv_log_name and mv_log_col_name.
    */
   ArrayList<HashMap> LMVLogCols = new ArrayList<HashMap>();
   
   HashMap<String,HashMap> MTTables = new HashMap<String,HashMap>();
   HashMap<String,String> MTKeyCols = new HashMap<String,String>();
   HashMap<String,HashMap> MTLoadKey = new HashMap<String,HashMap>();
   HashMap<String,HashMap> MTSequences = new HashMap<String,HashMap>();
   HashMap<String,HashMap> MTMViewLogs = new HashMap<String,HashMap>();
   /**
    * Keyed by log name concatenated directly with column name, e.g. "ORDERS" + "CUST_ID" gives
    * "ORDERSCUST_ID".
    */
   HashMap<String,HashMap> MTMVLogCols = new HashMap<String, HashMap>();
   
   /**
    * Tables that receive a zero record; names are trimmed and upper-cased before use.
    */
   ArrayList<String> TableNames = new ArrayList<String>();
   
   /**
    * Column rows with table_name, column_name, data_type, presca, nullable and data_default. A
    * table's rows must be contiguous, because CreateNewTables stops scanning at the first
    * non-matching row after a match.
    */
   ArrayList<HashMap<String,String>> LTabCols = new ArrayList<HashMap<String,String>>();
   
   Logger log = LoggerFactory.getLogger(this.getClass().getName());
   
   private void UpgExtKeysOUA(){
      
      String constraint_name;
      String table_name,Tconstraint_name;
      String constraint_type;
      String r_constraint_name,Tr_constraint_name;
      String delete_rule,Tdelete_rule;
      String status,Tstatus;
      String validated,Tvalidated;
      String rely,Trely;
      String column1,column2,column3,column4;
      String sql;
      String par_table_name,Tpar_table_name;
      
      table_name = "";
      constraint_name = "";
      Tconstraint_name = "";
      constraint_type = "";
      r_constraint_name = "";
      Tr_constraint_name = "";
      par_table_name = "";
      Tpar_table_name = "";
      delete_rule = "";
      Tdelete_rule = "";
      status = "";
      Tstatus = "";
      validated = "";
      Tvalidated = "";
      rely = "";
      Trely = "";
      column1 = "";
      column2 = "";
      column3 = "";
      column4 = "";
      sql = "";
      
      log.info("\n Upgrading foreign keys ");
      // Keys are expected to equal the stored constraint_name, because that stored value replaces
      // the loop variable and is reused for later lookups.
      Iterator<String> itr = MLoadKey.keySet().iterator(); 
      while(itr.hasNext()){
         constraint_name = (String)itr.next();
         if(MLoadKey.get(constraint_name).get("constraint_name").equals("")){
            if(MTLoadKey.get(constraint_name) != null && MTLoadKey.get(constraint_name).get("constraint_name").equals("")) {
            }
            continue;
         }
         // The target already has the constraint, so only status, validated and rely are brought
         // to the reference values. Each one that differs gets its own ALTER, addressed by the
         // target's constraint name.
         if(MTLoadKey != null && MTLoadKey.get(constraint_name) != null && MTLoadKey.get(constraint_name).get("constraint_name") != null && 
               !(MTLoadKey.get(constraint_name).get("constraint_name").equals(""))){
            constraint_name = (String)MLoadKey.get(constraint_name).get("constraint_name");
            r_constraint_name = (String)MLoadKey.get(constraint_name).get("r_constraint_name");
            table_name = (String)MLoadKey.get(constraint_name).get("table_name");
            status = (String)MLoadKey.get(constraint_name).get("status");
            validated = (String)MLoadKey.get(constraint_name).get("validated");
            rely = (String)MLoadKey.get(constraint_name).get("rely");
            column1 = (String)MKeyCols.get(constraint_name);
            column2 = (String)MKeyCols.get(r_constraint_name);
            par_table_name = (String)MLoadKey.get(constraint_name).get("par_table_name");
            
            Tconstraint_name = (String)MTLoadKey.get(constraint_name).get("constraint_name");
            Tr_constraint_name = (String)MTLoadKey.get(constraint_name).get("r_constraint_name");
            Tstatus = (String)MTLoadKey.get(constraint_name).get("status");
            Tvalidated = (String)MTLoadKey.get(constraint_name).get("validated");
            Trely = (String)MTLoadKey.get(constraint_name).get("rely");
            Tpar_table_name = (String)MTLoadKey.get(constraint_name).get("par_table_name");
            column3 = (String)MTKeyCols.get(constraint_name);
            column4 = (String)MTKeyCols.get(r_constraint_name);
            if(!status.equals(Tstatus)){
               sql = "ALTER TABLE "+table_name+" MODIFY CONSTRAINT "+Tconstraint_name+" "+status;
               Object rsobj = ExecuteSql(sql,"A");
            }
            if(!validated.equals(Tvalidated)){
               sql = "ALTER TABLE "+table_name+" MODIFY CONSTRAINT "+Tconstraint_name+" "+validated;
               Object rsobj = ExecuteSql(sql,"A");
            }
            if(!rely.equals(Trely)){
               sql = "ALTER TABLE "+table_name+" MODIFY CONSTRAINT "+Tconstraint_name+" "+rely;
               Object rsobj = ExecuteSql(sql,"A");
            }
            continue;
         }     
            // No usable target entry exists, so the whole foreign key is added. For example,
            // ORDERS/FK1 on CUST_ID referencing CUSTOMERS (ID) with RELY ENABLE VALIDATE yields
            // "ALTER TABLE ORDERS ADD CONSTRAINT FK1 FOREIGN KEY (CUST_ID) REFERENCES CUSTOMERS
            // (ID) RELY ENABLE VALIDATE".
            constraint_name = (String)MLoadKey.get(constraint_name).get("constraint_name");
            r_constraint_name = (String)MLoadKey.get(constraint_name).get("r_constraint_name");
            table_name = (String)MLoadKey.get(constraint_name).get("table_name");
            status = (String)MLoadKey.get(constraint_name).get("status");
            validated = (String)MLoadKey.get(constraint_name).get("validated");
            rely = (String)MLoadKey.get(constraint_name).get("rely");
            column1 = (String)MKeyCols.get(constraint_name);
            // The referenced side's columns come from the parent key's own constraint entry, found
            // through r_constraint_name.
            column2 = (String)MKeyCols.get(r_constraint_name);
            par_table_name = (String)MLoadKey.get(constraint_name).get("par_table_name");

            sql = "ALTER TABLE "+table_name+" ADD CONSTRAINT "+constraint_name+" FOREIGN KEY ("+column1+") "+
                  "REFERENCES "+par_table_name+" ("+column2+") "+rely+" "+status+" "+validated;
            Object rsobj = ExecuteSql(sql,"A");
      }
   }

   private void InsertZeroRecordOUA(){

      log.info("\nInserting the zero Record in Dimension Tables ");
      String sql = "";
      ArrayList arrayref = null;
      String start_date = "19000101";
      String end_date = "40000101";
      
      
      String tblname = "";
      String insertstmt = "";
      String[] arrayContents = null;
      
      if(start_date.equalsIgnoreCase("") || end_date.equalsIgnoreCase(""))
         return;

      for(int i=0;i<TableNames.size();i++){
         tblname = TableNames.get(i);
         tblname = tblname.trim().toUpperCase();
         // These four tables skip the generated zero row; CD_MAJ_EVT_SNAP_TYPE gets its own row
         // below.
         if(tblname.equals("CD_SNAP_TYPE") || tblname.equals("CD_DATE") || tblname.equals("CD_TIME") || tblname.equals("CD_MAJ_EVT_SNAP_TYPE")){
         }else{
            // The data dictionary query builds one insert text per table and primary key column.
            // Key columns come first and get 0, as do NUMBER columns; CHAR or VARCHAR2 columns
            // shorter than 3 get '0', *_DESCR columns 'None', other strings '***', EFF_END_DTTM
            // the year 4000 and other DATEs the year 1900. For CD_X(CD_X_KEY NUMBER key, X_DESCR)
            // this gives "insert into CD_X(CD_X_KEY,X_DESCR) select 0,'None' from dual where not
            // exists (select 1 from CD_X where CD_X_KEY = 0 )", so a rerun adds nothing.
            sql =
                  "SELECT 'insert into ' ||TABLE_NAME ||'(' ||column_names ||') select ' ||data_string ||' from dual ' ||not_exists_clause  FROM (SELECT TABLE_NAME ,  LISTAGG(COLUMN_NAME,',') within GROUP(ORDER BY PK_SEQ DESC,COLUMN_NAME) column_names , LISTAGG(DATA_STRING,',') within GROUP(ORDER BY PK_SEQ DESC,COLUMN_NAME) DATA_STRING , ' where not exists (select 1 from ' ||table_name ||' where ' ||pk_column ||' = 0 )' not_exists_clause   FROM  (SELECT a.TABLE_NAME , ( CASE WHEN c.column_NAME=a.column_name  THEN '0'  WHEN a.DATA_TYPE = 'NUMBER' THEN '0' WHEN a.DATA_TYPE IN ('CHAR','VARCHAR2') AND a.char_length < 3 THEN '''0'''   WHEN a.DATA_TYPE IN ('CHAR','VARCHAR2') THEN  CASE WHEN a.COLUMN_NAME LIKE '%_DESCR'  THEN '''None''' ELSE '''***'''  END WHEN a.COLUMN_NAME = 'EFF_END_DTTM' THEN 'to_date(''40000101'',''yyyymmdd'')'  WHEN a.DATA_TYPE = 'DATE'  THEN 'to_date(''19000101'',''yyyymmdd'')' END ) AS DATA_STRING , a.COLUMN_NAME , a.DATA_TYPE, (  CASE WHEN C.COLUMN_NAME=a.COLUMN_NAME THEN 1 ELSE 0  END) pk_seq, c.column_name AS pk_column   FROM user_TAB_COLumns a , user_CONSTRAINTS b , user_CONS_columns c WHERE b.CONSTRAINT_TYPE='P' AND b.CONSTRAINT_NAME  = c.CONSTRAINT_NAME AND b.TABLE_NAME       = c.TABLE_NAME AND a.TABLE_NAME       = B.TABLE_NAME  AND a.TABLE_NAME ='"+tblname+"'  AND a.TABLE_NAME NOT LIKE 'CD%ERR' AND a.TABLE_NAME NOT IN ( 'CD_SNAP_TYPE' , 'CD_DATE' , 'CD_TIME' , 'CD_MAJ_EVT_SNAP_TYPE' ) ) GROUP BY table_name,  pk_column )";
            arrayref = (ArrayList)ExecuteSql(sql,"S");  
   
            // Each result row is a String array whose first element is the generated statement;
            // null or empty text is not run.
            for(int j=0;j<arrayref.size();j++){
               arrayContents = (String[])arrayref.get(j);
                 insertstmt = arrayContents[0];
               if(insertstmt != null && !insertstmt.isEmpty()){  
                  Object rsobj = ExecuteSql(insertstmt,"A");
               }
            } 
         }
         //Inserts the 'All' record in CD_MAJ_EVT_SNAP_TYPE table.
         if(tblname.trim().toUpperCase().equalsIgnoreCase("CD_MAJ_EVT_SNAP_TYPE")){
            // The NOT EXISTS guard on both code and description keeps repeated runs from inserting
            // a second 'ALL' row.
            log.info("\n--inserting 'All' record in CD_MAJ_EVT_SNAP_TYPE table");
            String insertsql = "INSERT INTO CD_MAJ_EVT_SNAP_TYPE  "
                  + "(SNAP_TYPE_CD,SNAP_TYPE_DESCR) "
                  + "SELECT SNAP_TYPE_CD, SNAP_TYPE_DESCR  from("
                  + "  SELECT 'ALL' as SNAP_TYPE_CD,'All' as SNAP_TYPE_DESCR FROM DUAL ) CME1 "
                  + "WHERE NOT EXISTS (SELECT 1  FROM CD_MAJ_EVT_SNAP_TYPE CME2 " 
                  + "  WHERE CME2.SNAP_TYPE_CD = CME1.SNAP_TYPE_CD "
                  + " AND CME2.SNAP_TYPE_DESCR = CME1.SNAP_TYPE_DESCR ) ";
            
            Object rsobj = ExecuteSql(insertsql,"A");
         }
      }
        
   }

   private void UpgMVLogColumnsOUA(){
      
      String mv_log_name,mv_log_col_name;
      HashMap href = null;
      String sql = "";
      
      Object rsobj;
      
      log.info("\n--upgrading materialized log columns");
      // Only columns absent from the target are added; nothing is dropped or reordered. For
      // example, ORDERS/CUST_ID gives "ALTER MATERIALIZED VIEW LOG ON ORDERS ADD (CUST_ID)".
      for(int i=0;i<LMVLogCols.size();i++){
         href = (HashMap)LMVLogCols.get(i);
         mv_log_name = (String)href.get("mv_log_name");
         mv_log_col_name = (String)href.get("mv_log_col_name");
         if(MTMVLogCols.get(mv_log_name+mv_log_col_name) == null){
            sql = "ALTER MATERIALIZED VIEW LOG ON "+mv_log_name+" ADD ("+mv_log_col_name+")";
            rsobj = ExecuteSql(sql,"A");
         }
      }
      
   }

   private void CreateNewMVLogsOUA(){
      
      String mv_log_name;
      String href;
      String sql;
      String alt;
      int chk;
      String StoKey;
      ArrayList<String> DefVal;
      
      mv_log_name = "";
      href= "";
      sql = "";
      alt = "";
      chk = 0;
      StoKey = "";
      DefVal = new ArrayList<String>();
      int parallelism = 0;
      
      log.info("\n-- Creating the missing materialized view logs ");
      Iterator<String> itr = MMViewLogs.keySet().iterator(); 
      while(itr.hasNext()){
         mv_log_name = (String)itr.next();
         // A log missing from the target is created with rowid, sequence and new values in one
         // statement; none of the reference attributes are consulted.
         if(MTMViewLogs.get(mv_log_name) == null){
            sql = "CREATE MATERIALIZED VIEW LOG ON "+mv_log_name+" WITH ROWID,SEQUENCE INCLUDING NEW VALUES";
            Object rsobj = ExecuteSql(sql,"C");
            continue;
         }
         // A differing MVSEQUENCE only adds SEQUENCE when the reference says "YES"; a target with
         // a sequence the reference lacks is left unchanged.
         if(!MTMViewLogs.get(mv_log_name).get("MVSEQUENCE").equals(MMViewLogs.get(mv_log_name).get("MVSEQUENCE"))){
            if(MMViewLogs.get(mv_log_name).get("MVSEQUENCE").equals("YES")){
               sql = "ALTER MATERIALIZED VIEW LOG ON "+mv_log_name+" ADD SEQUENCE";
               Object rsobj = ExecuteSql(sql,"C");
            }
         }
      }
        
   }

   private void UpgSequences(){

      String sequence_name;
      String sql;
      
      sequence_name = "";
      sql = "";

      log.info ("\n--Upgrading the sequences\n");
      Iterator<String> itr = MSequences.keySet().iterator(); 
      while(itr.hasNext()){
         sequence_name = (String)itr.next();
         // Sequences matched by isExcluded with the "-SEQUENCE" category are logged and neither
         // created nor altered.
         if(isExcluded("-SEQUENCE",sequence_name)){
            log.info(" excluding sequence: " +sequence_name);
            continue;
         }
         // For an existing sequence, each differing attribute gets its own ALTER; min_value is not
         // compared.
         if(MTSequences.get(sequence_name) != null){
            if(!MSequences.get(sequence_name).get("max_value").equals(MTSequences.get(sequence_name).get("max_value"))){
               sql = "ALTER SEQUENCE "+sequence_name+" MAXVALUE "+MSequences.get(sequence_name).get("max_value");
               Object rsobj = ExecuteSql(sql,"A");
            }
            if(!MSequences.get(sequence_name).get("increment_by").equals(MTSequences.get(sequence_name).get("increment_by"))){
               sql = "ALTER SEQUENCE "+sequence_name+" INCREMENT BY "+MSequences.get(sequence_name).get("increment_by");
               Object rsobj = ExecuteSql(sql,"A");
            }
            if(!MSequences.get(sequence_name).get("cycle_flag").equals(MTSequences.get(sequence_name).get("cycle_flag"))){
               sql = "ALTER SEQUENCE "+sequence_name;
               if(MSequences.get(sequence_name).get("cycle_flag").equals("N")){
                  sql = sql +" NOCYCLE";
               }else{
                  sql = sql +" CYCLE";
               }
               Object rsobj = ExecuteSql(sql,"A");
            }
            if(!MSequences.get(sequence_name).get("order_flag").equals(MTSequences.get(sequence_name).get("order_flag"))){
               sql = "ALTER SEQUENCE "+sequence_name;
               if(MSequences.get(sequence_name).get("order_flag").equals("N")){
                  sql = sql +" NOORDER";
               }else{
                  sql = sql +" ORDER";
               }
               Object rsobj = ExecuteSql(sql,"A");
            }
            // A cache_size of "0" maps to NOCACHE; any other value is passed through as the CACHE
            // size.
            if(!MSequences.get(sequence_name).get("cache_size").equals(MTSequences.get(sequence_name).get("cache_size"))){
               sql = "ALTER SEQUENCE "+sequence_name;
               if(MSequences.get(sequence_name).get("cache_size").equals("0")){
                  sql = sql +" NOCACHE";
               }else{
                  sql = sql +" CACHE "+MSequences.get(sequence_name).get("cache_size");
               }
               Object rsobj = ExecuteSql(sql,"A");
            }
            continue;
         }
         // A new sequence starts at its min_value. For example, min 1, max 999, increment 1, flags
         // N/N and cache 20 give "CREATE SEQUENCE S MINVALUE 1 MAXVALUE 999 START WITH 1 INCREMENT
         // BY 1 NOCYCLE NOORDER CACHE 20".
         sql = "CREATE SEQUENCE "+sequence_name+" MINVALUE "+MSequences.get(sequence_name).get("min_value")+" MAXVALUE "+MSequences.get(sequence_name).get("max_value")+
               " START WITH "+MSequences.get(sequence_name).get("min_value")+" INCREMENT BY "+MSequences.get(sequence_name).get("increment_by");
         if(MSequences.get(sequence_name).get("cycle_flag").equals("N")){
            sql = sql +" NOCYCLE";
         }else{
            sql = sql +" CYCLE";
         }
         if(MSequences.get(sequence_name).get("order_flag").equals("N")){
            sql = sql +" NOORDER";
         }else{
            sql = sql +" ORDER";
         }
         if(MSequences.get(sequence_name).get("cache_size").equals("0")){
            sql = sql +" NOCACHE";
         }else{
            sql = sql +" CACHE "+MSequences.get(sequence_name).get("cache_size");
         }
         Object rsobj = ExecuteSql(sql,"C");
      }
        
   }

   private void CreateNewTables(){
      
      String table_name;
      HashMap<String,String> href;
      String sql;
      String alt;
      int chk;
      String StoKey;
      ArrayList<String> DefVal;
      String StorageInfo;
      
      table_name = "";
      sql = "";
      alt = "";
      chk = 0;
      StoKey = "";
      DefVal = new ArrayList<String>();
      StorageInfo = "";

      log.info("\n--Creating the missing tables\n");
      // Only tables absent from MTTables are created; existing tables are not altered here.
      Iterator<String> itr = MTables.keySet().iterator(); 
      while(itr.hasNext()){
         table_name = (String)itr.next();
         // StorageInfo and chk are reset per table so one table's LOB clauses and comma state
         // never leak into the next.
         StorageInfo = "";
         if(MTTables.get(table_name) == null){
            chk = 0;
            if(MTables.get(table_name).get("TEMPORARY").equals("Y")){
               sql = "CREATE GLOBAL TEMPORARY TABLE "+table_name+" (";
            }else{
               sql = "CREATE TABLE "+table_name+" (";
            }
            StoKey = table_name;
            // chk turns to 1 at the first matching column; it puts a comma before every later
            // column and ends the scan at the next row of another table. ID NUMBER "(10)" N and
            // NAME VARCHAR2 "(30)" Y give "CREATE TABLE T ( ID NUMBER (10) NOT NULL, NAME VARCHAR2
            // (30)".
            for(int i=0;i<LTabCols.size();i++){
               href = (HashMap)LTabCols.get(i);
               if(((String)href.get("table_name")).equals(table_name)){
                  if(chk == 1)
                     sql = sql +",";
                  sql = sql +" "+(String)href.get("column_name")+" "+(String)href.get("data_type")+" "+(String)href.get("presca");
                  if(((String)href.get("nullable")).equals("N"))
                     sql = sql +" NOT NULL";
                  href.put("processed_ind", "Y");
                  
                  AddStorageInfo("LOB",table_name,(String)href.get("column_name")); //Collects the LOB storage clause of this column, if any.
                  if(this.TableSQLExt != null && this.TableSQLExt.get(table_name) != null && this.TableSQLExt.get(table_name).get("LOB") != null && 
                     ((HashMap)this.TableSQLExt.get(table_name).get("LOB")).get((String)href.get("column_name")) != null){
                     StorageInfo = StorageInfo +" "+((HashMap)this.TableSQLExt.get(table_name).get("LOB")).get((String)href.get("column_name"))+" ";
                  }

                  // Defaults are queued rather than inlined and run as ALTER statements only after
                  // the CREATE, since the table must exist first.
                  if(!((String)href.get("data_default")).equals("")){
                     alt = "ALTER TABLE "+table_name+" MODIFY ("+(String)href.get("column_name")+" DEFAULT "+(String)href.get("data_default")+")";
                     DefVal.add(alt);
                  }
                  chk = 1;
                  continue;
               }
               if(chk == 1)
                  break;
            }
            String duration = (String)MTables.get(table_name).get("DURATION");
            // Index-organized tables carry their primary key inline. The storage key switches to
            // the constraint name so the INDEX clause is looked up under it, and the collected LOB
            // clauses follow that clause.
            if(MTables.get(table_name).get("IOT").equals("IOT")){
               
               String constraint_name = (String)MTables.get(table_name).get("CONST");;
               if(this.opt_x){
                  sql = sql+",CONSTRAINT "+constraint_name+" PRIMARY KEY ("+(String)MIndCols.get(constraint_name)+"))";
               }else{
                  sql = sql+",CONSTRAINT "+constraint_name+" PRIMARY KEY ("+(String)MIndCols.get(constraint_name)+")) ORGANIZATION INDEX";
               }
               StoKey = constraint_name;
               // Clearing CONST in the reference table map marks this primary key as already
               // created with the table.
               MTables.get(table_name).put("CONST", "");
               AddStorageInfo("INDEX",StoKey,""); //Logic to check the availability of STORAGE Clause for the designated table.
               if(TableSQLExt.get(StoKey).get("INDEX") != null)
                  sql =sql+TableSQLExt.get(StoKey).get("INDEX")+" "+StorageInfo;
            }else{
               // Ordinary tables close the column list, then append DURATION if set, then the LOB
               // clauses and finally the TABLE storage clause.
               sql = sql+")";
               if(!duration.equals("")){
                  sql = sql+" "+duration+" ";
               }
               AddStorageInfo("TABLE",StoKey,""); //Logic to check the availability of STORAGE Clause for the designated table.
               if(TableSQLExt.get(StoKey).get("TABLE") != null)
                  sql =sql+StorageInfo+" "+TableSQLExt.get(StoKey).get("TABLE")+" ";
            }
            Object rsobj = ExecuteSql(sql,"C");
            // Queued DEFAULT alterations run in column order right after the table is created.
            for(int i=0;i<DefVal.size();i++){
               alt = DefVal.get(i);
               rsobj = ExecuteSql(alt,"A");
            }
            // A fresh list per created table stops earlier tables' defaults from being replayed.
            DefVal = null;
            DefVal = new ArrayList<String>();
         }
      }
   }

}
