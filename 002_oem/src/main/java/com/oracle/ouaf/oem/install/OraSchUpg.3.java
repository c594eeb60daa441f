package com.oracle.ouaf.oem.install;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Routines that read table, column, index and materialized view log metadata from the target database
 * and fill the lookup maps.
 */
public class OraSchUpg{

	
	
	  private void ExtMVLogColsOUA() {
	     String sql=""; 
	     String Rule = "";
	     ArrayList arrayRef=null;
	     String[] arrayContents=null;
	     log.info("\n Extracting the materialized view log columns information from target database");
	     sql= "select a.name mv_log_name, a.column_name mv_log_col_name from dba_mview_log_filter_cols a" +
	          " where a.owner= upper('"+targetUser+"')";
	
	     if(MRule.get("TABLE")!=null){
	          String[] rows = ((String)MRule.get("TABLE")).split(",");
	          for(int i=0;i<rows.length;i++){
	               final String row = rows[i];
	               Rule+=" or a.name like "+row;
	          }
	     }
	
	     if(!Rule.equals("")){
	          Rule = Rule.replaceAll("^ or","(");
	          Rule +=")";
	          sql +=" and "+Rule;
	     }
	
	     sql +=" order by a.name, a.column_name"; 
	     arrayRef = (ArrayList)ExecuteSql(sql,"S"); 
	     for(int i=0; i<arrayRef.size(); i++){
	          arrayContents = (String[])arrayRef.get(i);
	          final String mv_log_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
	          final String mv_log_col_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
	          LTTabCols.put("mv_log_name", mv_log_name);
	          HashMap<String, String> entry = new HashMap<>();
	          entry.put("CNAME",mv_log_col_name);  
	          MTMVLogCols.put(mv_log_name+mv_log_col_name,entry);
	     } 
	}
	
	
	  private void ExtTables() {
		final String currentOwnerCheck = "and t.owner=sys_context( 'userenv','current_schema')"; 
	     String sql=""; 
	     String[] arrayContents=null;
	     ArrayList arrayref=null;
	     String Rule = "";     
	     String inclusions;
	     log.info("\n--Extracting the table information from the target database\n");   
	     sql= "select t.table_name, k.constraint_name, t.iot_type,t.temporary, DECODE(t.duration,'SYS$TRANSACTION','ON COMMIT DELETE ROWS','SYS$SESSION','ON COMMIT PRESERVE ROWS',NULL) from all_tables t, all_constraints k";
	     sql +=" where t.table_name = k.table_name(+) and k.constraint_type(+) = 'P' " + currentOwnerCheck+ " and k.owner(+)=t.owner";
	     inclusions = getInclusions("TABLE", "t.table_name");
		if (inclusions != null) {
	          Rule +=inclusions;	          
	     }	 
	    inclusions = getInclusions("+TABLE", "t.table_name");
		if (inclusions != null) {
	          Rule +=inclusions;	          
	     }	    
	     
	     if(!Rule.equals("")){
	          Rule = Rule.replaceAll("^ or","(");
	          Rule +=")";
	          sql +=" and "+Rule;
	     }
	
	     arrayref = (ArrayList)ExecuteSql(sql,"S"); 
	     for(int i=0; i<arrayref.size(); i++){
	          arrayContents = (String[])arrayref.get(i);
	          final String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
	          final String constraint_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
	          final String iot_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
	          final String temporary = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
	          final String duration = OraDbiHelper.returnBlankIfNull(arrayContents, 4);
	          HashMap<String, String> entry = new HashMap<>();
	          entry.put("CONST",constraint_name);  
	          entry.put("IOT",iot_type);  
	          entry.put("TEMPORARY",temporary);
	          entry.put("DURATION",duration);
	          MTTables.put(table_name,entry);
	     } 
	}
	
	  private void ExtTablesOUA() {
	     String sql=""; 
	     String[] arrayContents=null;
	     ArrayList arrayref=null;
	     String Rule = "";
	     log.info("\n--Extracting the table information from the target database\n");   
	     sql= "select t.table_name, k.constraint_name,DECODE(k.status,'DISABLED','DISABLE','ENABLED','ENABLE') status,decode(k.validated,'VALIDATED','VALIDATE','NOT VALIDATED','NOVALIDATE') validated, decode(k.rely,'RELY','RELY','NORELY') rely,t.iot_type from user_tables t,user_constraints k ";
	     sql +=" where t.table_name = k.table_name(+) and k.constraint_type(+)='P'";
	
	     if(MRule.get("TABLE")!=null){
	          String[] rows = ((String)MRule.get("TABLE")).split(",");
	          for(int i=0;i<rows.length;i++){
	               final String row = rows[i];
	               Rule+=" or t.table_name like "+row;
	          }
	     }
	     if(!Rule.equals("")){
	          Rule = Rule.replaceAll("^ or","(");
	          Rule +=")";
	          sql +=" and "+Rule;
	     }
	
	     arrayref = (ArrayList)ExecuteSql(sql,"S"); 
	     for(int i=0; i<arrayref.size(); i++){
	          arrayContents = (String[])arrayref.get(i);
	          final String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
	          final String constraint_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
	          final String status = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
	          final String validated = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
	          final String rely = OraDbiHelper.returnBlankIfNull(arrayContents, 4);
	          final String iot_type = OraDbiHelper.returnBlankIfNull(arrayContents, 5);
	          HashMap<String, String> entry = new HashMap<>();
	          entry.put("CONST",constraint_name);  
	          entry.put("status", status);
	          entry.put("IOT",iot_type);  
	          entry.put("validated",validated);
	          entry.put("rely",rely);
	          MTTables.put(table_name,entry);   
	     } 
	}
	
	
	  private void ExtTabCols() {
	     String sql=""; 
	     String[] arrayContents=null;
	     ArrayList arrayref=null;
	     String Rule = "";
	     log.info("\n--Extracting the table definitions from the target database\n");   
	     sql= "select c.table_name,c.column_name,c.data_type,decode(c.data_precision, null, "
	               + "decode(c.data_type,'DATE', null,'TIMESTAMP(6)',null,'LONG', null,'RAW', null,'LONG RAW', null,'BLOB', null,'CLOB', "
	               + "null,'NCLOB', null,'BFILE', null,'SDO_GEOMETRY',null,'NUMBER', null,'XMLTYPE', null,'CHAR','(' || C.CHAR_LENGTH ||')','VARCHAR2','(' || C.CHAR_LENGTH ||')','('"
	               + "||c.data_length||')')\t\t, '('||c.data_precision||','||c.data_scale||')') presca,nullable,data_default from all_tab_columns c,all_tables t where c.table_name = t.table_name "
	               + "and t.owner=c.owner and t.owner=sys_context( 'userenv', 'current_schema' )";
	
	     final String inclusions = getInclusions("TABLE", "t.table_name");
	     if (inclusions != null) {
	          Rule += inclusions;
	     }	 
	
	 	final String inclusionsPlus = getInclusions("+TABLE", "t.table_name");
	 	if (inclusionsPlus != null) {
	
	          Rule += inclusionsPlus;
	     }	 
	 	
	     if(!Rule.equals("")){
	          Rule = Rule.replaceAll("^ or","(");
	          Rule +=")";
	         sql +=" and "+Rule ;
	     }
	
	     sql+=" order by c.table_name, c.column_id";
	     arrayref = (ArrayList)ExecuteSql(sql,"S"); 
	     for(int i=0; i<arrayref.size(); i++){
	          arrayContents = (String[])arrayref.get(i);
	         
		     final String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
		     final String column_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
		     final String data_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
		     final String presca = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
		     final String nullable = OraDbiHelper.returnBlankIfNull(arrayContents, 4);
		     final String data_default = OraDbiHelper.returnBlankIfNull(arrayContents, 5);
		
		     LTTabCols.put("table_name", table_name);
		     LTTabCols.put("column_name",column_name);
		     LTTabCols.put("data_type",data_type);
		     LTTabCols.put("presca", presca);
		     LTTabCols.put("nullable",nullable);
		     LTTabCols.put("data_default",data_default);
		     LTTabCols.put("processed_ind", "N");
		        
		     HashMap<String, String> entry = new HashMap<>();
		     entry.put("data_type",data_type);
		     entry.put("presca", presca);
		     entry.put("nullable",nullable);
		     entry.put("data_default",data_default);
		     final String key = table_name+"."+column_name;
		     MTTabCols.put(key,entry);
		     
	     } 
	}
	
	
	  private void ExtTabColsOUA() {
	     String sql=""; 
	     String[] arrayContents=null;
	     ArrayList arrayref=null;
	     String Rule = "";
	     log.info("\n--Extracting the table definitions from the target database\n");   
	     sql= "select c.table_name,c.column_name,c.data_type,decode(c.data_precision, null, decode(c.data_type,'DATE', null,'TIMESTAMP(6)', null,'LONG', null,'RAW', null,'LONG RAW', null,'BLOB', null,'CLOB', null,'NCLOB', null,'BFILE', null,'NUMBER',   null,'XMLTYPE',null, '('||c.data_length||')'),decode(substr(c.data_type,1,8),'INTERVAL',null,'('||c.data_precision||','||c.data_scale||')')) presca,nullable,data_default from all_tab_columns c,all_tables t where c.table_name = t.table_name and t.owner=c.owner and t.owner=sys_context( 'userenv', 'current_schema' )";
	
	     if(MRule.get("TABLE")!=null){
	          String[] rows = ((String)MRule.get("TABLE")).split(","); 
	          for(int i=0;i<rows.length;i++){
	               final String row = rows[i];
	               Rule+=" or t.table_name like "+row;
	          }
	     }
	     if(!Rule.equals("")){
	          Rule = Rule.replaceAll("^ or","(");
	          Rule +=")";
	         sql +=" and "+Rule ;
	     }
	
	     sql+=" order by c.table_name, c.column_id";
	     arrayref = (ArrayList)ExecuteSql(sql,"S"); 
	     for(int i=0; i<arrayref.size(); i++){
	          arrayContents = (String[])arrayref.get(i);
		     final String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
		     final String column_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
		     final String data_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
		     final String presca = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
		     final String nullable = OraDbiHelper.returnBlankIfNull(arrayContents, 4);
		     final String data_default = OraDbiHelper.returnBlankIfNull(arrayContents, 5);
		
		     LTTabCols.put("table_name", table_name);
		     LTTabCols.put("column_name",column_name);
		     LTTabCols.put("data_type",data_type);
		     LTTabCols.put("presca", presca);
		     LTTabCols.put("nullable",nullable);
		     LTTabCols.put("data_default",data_default);
		     LTTabCols.put("processed_ind", "N");
		        
		     HashMap<String, String> entry = new HashMap<>();
		     entry.put("data_type",data_type);
		     entry.put("presca", presca);
		     entry.put("nullable",nullable);
		     entry.put("data_default",data_default);
		     final String key = table_name+"."+column_name;
		     MTTabCols.put(key,entry);
		     
	     } 
	}
	
	
	  private void ExtIndexes() {
	     String sql=""; 
	     String[] arrayContents=null;
	     ArrayList arrayref=null;
	     String Rule = "";
	     log.info("\n--Extracting the Index information from the target database\n");   
	     sql= "select u.table_name,u.index_name,u.index_type,u.uniqueness from all_indexes u where index_type in ('NORMAL','BITMAP','IOT - TOP','FUNCTION-BASED NORMAL') and owner=sys_context( 'userenv', 'current_schema' )";
	
	     if(MRule.get("OWNER")!=null){
	          String[] rows = ((String)MRule.get("OWNER")).split(",");
	          for(int i=0;i<rows.length;i++){
	               final String row = rows[i];
	               Rule+=" rtrim(u.table_name) in (select rtrim(upper(w.tbl_name)) from ci_md_tbl w where rtrim(upper(w.tbl_name)) = rtrim(upper(u.table_name)) " +
	                    " and w.owner_flg = "+row+" and (";
	          }
	     }
	     
	     String inclusion = getUpperCaseInclusion("TABLE", "w.tbl_name");
		if (inclusion != null) {
	          Rule += inclusion+" )) and (";	          
	     }
		
		inclusion = getUpperCaseInclusion("+TABLE", "w.tbl_name");
		if (inclusion != null) {
	          Rule += inclusion+" )) and (";	          
	     }
	     
	 if(MRule.get("INDEX")!=null){
	          for(final String index : ((String)MRule.get("INDEX")).split(",")){
	              
	                           Rule+= " rtrim(u.index_name) like upper("+index+") OR";
	                     }
	                     Rule = Rule.substring(0, Rule.length()-2);
	     }
	                
	         if(MRule.get("+INDEX")!=null){
	                for(final String index : ((String)MRule.get("+INDEX")).split(",")){
	                
	                                     Rule+=" rtrim(u.index_name) like upper("+index+") OR";
	                                }
	                                Rule = Rule.substring(0, Rule.length()-2);
	                }
	     if(!Rule.equals("")){
	          Rule = Rule.replaceAll("^ or","(");
	          Rule +=")";
	          sql +=" and "+Rule;
	     }    
	     arrayref = (ArrayList)ExecuteSql(sql,"S"); 
	     for(int i=0; i<arrayref.size(); i++){
	          arrayContents = (String[])arrayref.get(i);
	          final String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
	          final String index_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
	          final String index_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
	          final String uniqueness = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
	          HashMap<String, String> entry = new HashMap<>();
	          entry.put("table_name",table_name);
	          entry.put("index_type", index_type);
	          entry.put("uniqueness",uniqueness);
	          if(index_type.equals("FUNCTION-BASED NORMAL")) { 
	            getFunctionExpression(index_name, entry);
	          }         
	          MTIndexes.put(index_name,entry);
	     } 
	}
	
	private void getFunctionExpression(String index_name, HashMap<String, String> entry) {
	     String sql = "SELECT COLUMN_EXPRESSION FROM ALL_IND_EXPRESSIONS WHERE INDEX_NAME='"+index_name+"'";
	     ArrayList<String[]> results = (ArrayList<String []>)ExecuteSql(sql,"S");
	     for (String[] row : results) {
	          final String column_expression = OraDbiHelper.returnBlankIfNull(row, 0);
	          entry.put("column_expression",column_expression);
	     }	
	}
	
	  private void ExtIndexesOUA() {
	     String sql=""; 
	     String[] arrayContents=null;
	     ArrayList arrayref=null;
	     String Rule = "";
	     log.info("\n--Extracting the Index information from the target database\n");   
	     sql= "select u.table_name,u.index_name,u.index_type,u.uniqueness from all_indexes u where index_type in ('NORMAL','BITMAP','IOT - TOP') and owner=sys_context( 'userenv', 'current_schema' )";
	     if(MRule.get("INDEX")!=null){
	          String[] rows = ((String)MRule.get("INDEX")).split(",");
	          for(int i=0;i<rows.length;i++){
	               final String arrvar = rows[i];
	               Rule+= " rtrim(u.index_name) like upper("+arrvar+") OR";
	          }
	          Rule = Rule.substring(0, Rule.length()-2);
	     }
	     if(!Rule.equals("")){
	          Rule = Rule.replaceAll("^ or","(");
	          Rule +=")";
	         sql +=" and ("+Rule;
	     }    
	     arrayref = (ArrayList)ExecuteSql(sql,"S"); 
	     for(int i=0; i<arrayref.size(); i++){
	          arrayContents = (String[])arrayref.get(i);
	          final String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
	          final String index_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
	          final String index_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
	          final String uniqueness = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
	          HashMap<String, String> entry = new HashMap<>();
	          entry.put("table_name",table_name);
	          entry.put("index_type", index_type);
	          entry.put("uniqueness",uniqueness);
	          MTIndexes.put(index_name,entry);
	     } 
	}

      HashMap<String, String> MRule = new HashMap<>();
      HashMap<String, HashMap> MTTables = new HashMap<>();
      HashMap<String, HashMap> MTTabCols = new HashMap<>();
      HashMap<String, HashMap> MTIndexes = new HashMap<>();
      HashMap<String, HashMap> MTMVLogCols = new HashMap<>();

      HashMap<String, String> LTTabCols = new HashMap<>();
      
      String targetUser="";
      Logger log = LoggerFactory.getLogger(getClass().getName());
}
