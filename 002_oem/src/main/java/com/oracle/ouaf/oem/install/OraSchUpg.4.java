package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.HashMap;

public class OraSchUpg {

    Connection conn = null;
    PreparedStatement prep = null;
    
    HashMap<String,String> MRule         = new HashMap<String,String>();
    HashMap<String,String> MTIndCols     = new HashMap<String,String>();
    HashMap<String,String> MTKeyCols     = new HashMap<String,String>();
    HashMap<String,HashMap>  MTLoadKey   = new HashMap<String,HashMap>();
    HashMap<String,HashMap>  MTTriggers  = new HashMap<String,HashMap>();
    HashMap<String,HashMap>  MTViews     = new HashMap<String,HashMap>();
    
    Logger log = LoggerFactory.getLogger(getClass().getName());

	    /** method to extract index - INDEX_NAME and
	     * COLUMN_NAME
	     */
	    private void ExtIndCols()
	    {
	    	String sql  		= "";
	    	String[] arrayContents 	= null;
	    	ArrayList 	arrayref    = null;
	    	String prev_index  = "";
	    	String col_list    = "";
	    	String index_name  = "";
	    	String column_name = "";
	    	
	    	String inclusion				= null;
	    	String Rule =""; 
	    	String[] rows, indexes; 

	    	log.info("\n--Extracting the Index definition from the target database\n");
	    	sql = "select i.index_name,ic.column_name "+
	    		  "from all_indexes i,all_ind_columns ic "+
	    		  "where i.index_type IN ('NORMAL','BITMAP','IOT - TOP') and ic.index_name=i.index_name and i.owner=sys_context( 'userenv', 'current_schema' ) and i.owner=ic.index_owner";
		    
			
	    	if(null!=MRule.get("OWNER")){
	        	rows =MRule.get("OWNER").split(",");
	        	for(int i = 0; i<rows.length;i++){
	        		String row=rows[i];
		    		Rule +=" rtrim(i.table_name) in (select rtrim(upper(w.tbl_name)) from ci_md_tbl w where rtrim(upper(w.tbl_name)) = rtrim(upper(i.table_name))  and w.owner_flg = "+row+"and (";	        	  	         			
	        	}
	        }
    		inclusion = getUpperCaseInclusion("TABLE","w.tbl_name");
    		if(inclusion !=  null)
    		       	Rule +=inclusion+" )) and (";
    		
      		inclusion =getUpperCaseInclusion("+TABLE","w.tbl_name");
    		if(inclusion != null)
    			Rule +=inclusion+" )) and (";
    		
    		if (null!=MRule.get("INDEX")){
            	indexes= MRule.get("INDEX").split(",");            	
            	for (String index : indexes){
            		Rule +=  " rtrim(i.index_name) like upper("+index+") OR";
            	}
            	Rule=Rule.substring(0,Rule.length()-2);
            }
    		if (null!=MRule.get("+INDEX")){
            	indexes= MRule.get("+INDEX").split(",");            	
            	for (String index : indexes){
            		Rule +=  " rtrim(i.index_name) like upper("+index+") OR";
            	}
            	Rule=Rule.substring(0,Rule.length()-2);
            }
            
            if(!Rule.equals("")){
            	Rule=Rule.replaceAll("^ or", "(");
            	Rule=Rule+")";
            	sql += " and "+Rule;
            }
	        sql += " order by i.index_name, ic.column_position" ;
	        
	        arrayref = (ArrayList)ExecuteSql(sql,"S");
	        for (int i = 0; i < arrayref.size(); i++){
	            arrayContents	= (String[])arrayref.get(i);
	            index_name		= OraDbiHelper.returnBlankIfNull(arrayContents,0);
	            column_name		= OraDbiHelper.returnBlankIfNull(arrayContents,1);
	            if (prev_index.equals("")){
	            	prev_index = index_name;
		            col_list   = column_name;
	            }else if (!index_name.equals(prev_index)){
		          MTIndCols.put(prev_index,col_list);
		          prev_index = index_name;
		          col_list   = column_name;
	            } else {
	            col_list += "," + column_name;
	            if (!prev_index.equals(""))
	            	MTIndCols.put(prev_index,col_list);
	            }
	        }
	        // store the last index read
	        if (!prev_index.equals(""))
	        	MTIndCols.put(prev_index,col_list);
	    }
	    
	    /** method to extract index for OUA apps - INDEX_NAME and
	     * COLUMN_NAME
	     */
	    private void ExtIndColsOUA()
	    {
	    	String sql  		= "";
	    	String[] arrayContents 	= null;
	    	ArrayList 	arrayref    = null;
	    	String prev_index  = "";
	    	String col_list    = "";
	    	String index_name  = "";
	    	String column_name = "";
	    	
	    	String Rule =""; 
	    	String[] indexes; 

	    	log.info("\n--Extracting the Index definition from the target database\n");
	    	sql = "select i.index_name,ic.column_name "+
	    		  "from all_indexes i,all_ind_columns ic "+
	    		  "where i.index_type IN ('NORMAL','BITMAP','IOT - TOP') and ic.index_name=i.index_name and i.owner=sys_context( 'userenv', 'current_schema' ) and i.owner=ic.index_owner";
    		
    		if (null!=MRule.get("INDEX")){
            	indexes= MRule.get("INDEX").split(",");            	
            	for (String index : indexes){
            		Rule +=  " rtrim(i.index_name) like upper("+index+") OR";
            	}
            	Rule=Rule.substring(0,Rule.length()-2);
            }
            
            if(!Rule.equals("")){
            	Rule=Rule.replaceAll("^ or", "(");
            	Rule=Rule+")";
            	sql += " and ("+Rule;
            }
	        sql += " order by i.index_name, ic.column_position" ;
	        
	        arrayref = (ArrayList)ExecuteSql(sql,"S");
	        for (int i = 0; i < arrayref.size(); i++){
	            arrayContents	= (String[])arrayref.get(i);
	            index_name		= OraDbiHelper.returnBlankIfNull(arrayContents,0);
	            column_name		= OraDbiHelper.returnBlankIfNull(arrayContents,1);
	            if (prev_index.equals("")){
	            	prev_index = index_name;
		            col_list   = column_name;
	            }else if (!index_name.equals(prev_index)){
		          MTIndCols.put(prev_index,col_list);
		          prev_index = index_name;
		          col_list   = column_name;
	            } else {
	            col_list += "," + column_name;
	            if (!prev_index.equals(""))
	            	MTIndCols.put(prev_index,col_list);
	            }
	        }
	        // store the last index read
	        if (!prev_index.equals(""))
	        	MTIndCols.put(prev_index,col_list);
	    }
	    
	    /** KEYs loader for OUA apps, reads all_constraints 
	      * to extract every constraint other than check constraints
	      */
	     private void ExtKeysOUA()
	     {
	    	 String sql  		= "";
	    	 String[] arrayContents 	= null;
	    	 String table_name  	= "";
	    	 String constraint_name  = "";
	    	 String r_constraint_name  = "";
	    	 String par_table_name = "";
	    	 String delete_rule = "";
	    	 String status = "";
	    	 String validated = "";
	    	 String rely = "";
	    	 String constraint_type  = "";
	    	 ArrayList	arrayref  	= null;
	    	 String Rule =""; 
	    	 String[] rows;
	    	    
	    	 log.info("\n--Extracting the Constraints from the target database\n");
	    	 sql = "select a.table_name,a.constraint_name,a.constraint_type,a.r_constraint_name,b.table_name par_table_name,"+
	    	 		"decode(a.delete_rule, 'CASCADE', 'Y', 'N') delete_rule,decode(a.status,'DISABLED','DISABLE','ENABLED','ENABLE') status,"+
	    	 		"decode(a.validated,'VALIDATED','VALIDATE','NOT VALIDATED','NOVALIDATE') validated,"+
	    	 		"decode(a.rely,'RELY','RELY',' ') rely "+
	    	 		"from all_constraints a,all_constraints b "+ 
	    	 		"where a.constraint_type != 'C' and a.r_constraint_name = b.constraint_name(+)  and a.owner=sys_context( 'userenv', 'current_schema' )";
	    	 
	    	 if(null!=MRule.get("TABLE")){
	        	rows =MRule.get("TABLE").split(",");
	        	for(String arrvar : rows){
	  	          Rule +=" rtrim(upper(a.table_name)) like upper("+arrvar+") OR";	        	  	         			
	        	}
	        	Rule = Rule.substring(0,Rule.length()-2);
	         }
	         if(!Rule.equals("")){
	      	Rule=Rule.replaceAll("^ or", "(");
	      	Rule=Rule+")";
	      	sql +=" and ("+Rule;
	         }
	     
	     	 arrayref = (ArrayList)	ExecuteSql(sql,"S");
	     
	      for (int i = 0; i < arrayref.size();i++){
	          arrayContents	= (String[])arrayref.get(i);
	          table_name 		= arrayContents[0];
	          constraint_name 	= arrayContents[1];
	          constraint_type 	= arrayContents[2];
	          r_constraint_name	= arrayContents[3];
	          par_table_name	= arrayContents[4];
	          delete_rule		= arrayContents[5];
	          status			= arrayContents[6];
	          validated			= arrayContents[7];
	          rely				= arrayContents[8];

	    	  HashMap<String,String> entry = new HashMap<String,String>();
	    	  entry.put("table_name", table_name);
	    	  entry.put("constraint_name", constraint_name);
	    	  
	    	  entry.put("constraint_type", constraint_type);
	    	  entry.put("r_constraint_name", r_constraint_name);
	    	  entry.put("par_table_name", par_table_name);
	    	  entry.put("delete_rule", delete_rule);
	    	  entry.put("status", status);
	    	  entry.put("validated", validated);
	    	  entry.put("rely", rely);
	    	  
	           
	    	  MTLoadKey.put(constraint_name, entry);

	      } 

	     }

	    /** method to extract key columns from the constraints and 
	     * store them in the hashmap MTKeyCols
	     */
	    private void ExtKeyCols()
	    {
	    	String sql  		= "";
	    	String[] arrayContents 	= null;
	    	ArrayList 	arrayref    = null;
	    	String prev_con    = "";
	    	String col_list    = "";
	    	String constraint_name  = "";
	    	String column_name = "";
	    	
	    	String inclusion				= null;
	    	String Rule =""; 
	    	String[] rows; 

	    	log.info("\n--Extracting the Constraint definitions from the target database\n");
	    	sql = "select a.constraint_name,a.column_name from all_cons_columns a,all_constraints b where a.constraint_name = b.constraint_name and b.constraint_type = 'P' "+ 
	    		  " and a.owner=sys_context( 'userenv', 'current_schema' ) "+   			 
	    		  "and a.owner=b.owner";
		    
			
	    	if(null!=MRule.get("OWNER")){
	        	rows =MRule.get("OWNER").split(",");
	        	for(int i = 0; i<rows.length;i++){
	        		String row=rows[i];
		    		Rule +=" rtrim(a.table_name) in (select rtrim(upper(w.tbl_name)) from ci_md_tbl w where rtrim(upper(w.tbl_name)) = rtrim(upper(a.table_name))  and w.owner_flg = "+row+" and (";	        	  	         			
	        	}
	        }
       		inclusion =getUpperCaseInclusion("TABLE","w.tbl_name");
    		if(inclusion != null)
    			Rule +=inclusion;
    		
    		
       		inclusion =getUpperCaseInclusion("+TABLE","w.tbl_name");
    		if(inclusion != null)
    			Rule +=inclusion;
    		    		
            if(!Rule.equals("")){
            	Rule=Rule.replaceAll("^ or", "(");
            	Rule=Rule+")";
            	sql +=" and "+Rule+")";
            }
	        sql += " order by constraint_name,position" ;
            	

	        
	        arrayref = (ArrayList)ExecuteSql(sql,"S");
	        for (int i = 0; i < arrayref.size(); i++){
	            arrayContents	= (String[])arrayref.get(i);
	            constraint_name	= OraDbiHelper.returnBlankIfNull(arrayContents,0);
	            column_name		= OraDbiHelper.returnBlankIfNull(arrayContents,1);
	            if (prev_con.equals("")){
	            	prev_con = constraint_name;
		            col_list   = column_name;
	            }else if (!constraint_name.equals(prev_con)){
		          MTKeyCols.put(prev_con,col_list);
		          prev_con = constraint_name;
		          col_list   = column_name;
	            } else {
	            col_list += "," + column_name;
	            if (!prev_con.equals(""))
	            	MTKeyCols.put(prev_con,col_list);
	            }
	        }
            MTKeyCols.put(prev_con,col_list);
	    }
	    
	    /** method to extract key columns for OUA apps from the constraints and 
	     * store them in the hashmap MTKeyCols
	     */
	    private void ExtKeyColsOUA()
	    {
	    	String sql  		= "";
	    	String[] arrayContents 	= null;
	    	ArrayList 	arrayref    = null;
	    	String prev_con    = "";
	    	String col_list    = "";
	    	String constraint_name  = "";
	    	String column_name = "";
	    	
	    	String Rule =""; 
	    	String[] rows; 

	    	log.info("\n--Extracting the Constraint definitions from the target database\n");
	    	sql = "select a.constraint_name,a.column_name from all_cons_columns a,all_constraints b where a.constraint_name = b.constraint_name and b.constraint_type in ('P','R') "+ 
	    		  " and a.owner=sys_context( 'userenv', 'current_schema' ) "+   			 
	    		  "and a.owner=b.owner";
		    		
    		if(null!=MRule.get("TABLE")){
    			rows =MRule.get("TABLE").split(",");
    			for(String arrvar : rows){
    		    	
    		        Rule +=" rtrim(upper(b.table_name)) like upper("+arrvar+") OR";	        	  	         			
    			}
    			Rule = Rule.substring(0,Rule.length()-2);
    		}
    		if(!Rule.equals("")){
    			Rule=Rule.replaceAll("^ or", "(");
    			Rule=Rule+")";
    			sql +=" and ("+Rule;
    		}
	        sql += " order by constraint_name,position" ;
            	

	        
	        arrayref = (ArrayList)ExecuteSql(sql,"S");
	        for (int i = 0; i < arrayref.size(); i++){
	            arrayContents	= (String[])arrayref.get(i);
	            constraint_name	= OraDbiHelper.returnBlankIfNull(arrayContents,0);
	            column_name		= OraDbiHelper.returnBlankIfNull(arrayContents,1);
	            if (prev_con.equals("")){
	            	prev_con = constraint_name;
		            col_list   = column_name;
	            }else if (!constraint_name.equals(prev_con)){
		          MTKeyCols.put(prev_con,col_list);
		          prev_con = constraint_name;
		          col_list   = column_name;
	            } else {
	            col_list += "," + column_name;
	            if (!prev_con.equals(""))
	            	MTKeyCols.put(prev_con,col_list);
	            }
	        }
            MTKeyCols.put(prev_con,col_list);
	    }
	    
	    /** method to extract triggers and store them in the data
	     * structure MTTriggers
	     */
	    private void ExtTriggers()
	    {
	    	String sql  		= "";
	    	String[] arrayContents 	= null;
	    	ArrayList 	arrayref    = null;
	    	String trigger_name     = "";
	    	String description    	= "";
	    	String when_clause      = "";
	    	String trigger_body     = "";

	    	String inclusions				= null;
	    	String Rule =""; 

	    	log.info("\n--Extracting the Triggers from the target database\n");
	    	sql = "select trigger_name,description,when_clause,trigger_body "+ 
	    		  "from all_triggers where owner=sys_context( 'userenv', 'current_schema' )";
	     
            inclusions=getInclusions("TRIGGER","trigger_name");
     		if(inclusions !=  null)
     			Rule += inclusions;
            	
     		inclusions=getInclusions("+TRIGGER","trigger_name");
     		if(inclusions !=  null)
     			Rule += inclusions;
     		
            if(!Rule.equals("")){
            	Rule=Rule.replaceAll("^ or", "(");
            	Rule=Rule+")";
            	sql +=" and "+Rule;
            }

	        
	        arrayref = (ArrayList)ExecuteSql(sql,"S");
	        for (int i = 0; i < arrayref.size(); i++){
	            arrayContents	= (String[])arrayref.get(i);
	            	trigger_name      = OraDbiHelper.returnBlankIfNull(arrayContents,0);
            		description       = OraDbiHelper.returnBlankIfNull(arrayContents,1);
            		when_clause       = OraDbiHelper.returnBlankIfNull(arrayContents,2);
            		trigger_body      = OraDbiHelper.returnBlankIfNull(arrayContents,3);
            		
            		description = description.replaceAll("^.*\\.", "");
            		
            		HashMap<String,String> entry = new HashMap<String,String>();
        	    	entry.put("description", description);
        	    	entry.put("when_clause", when_clause);        	    	
        	    	entry.put("trigger_body", trigger_body);
        	    		           
        	    	MTTriggers.put(trigger_name, entry);
	        }
	    }
	    
	    /** method to extract triggers for OUA apps and store them in the data
	     * structure MTTriggers
	     */
	  
	    private void ExtTriggersOUA()
	    {
	    	String sql  		= "";
	    	String[] arrayContents 	= null;
	    	ArrayList 	arrayref    = null;
	    	String trigger_name     = "";
	    	String description    	= "";
	    	String when_clause      = "";
	    	String trigger_body     = "";
	    	String[] rows; 
	    	String Rule ="";

	    	log.info("\n--Extracting the Triggers from the target database\n");
	    	sql = "select trigger_name,description,when_clause,trigger_body "+ 
	    		  "from all_triggers where owner=sys_context( 'userenv', 'current_schema' )";

	    	
	    	if(null!=MRule.get("TRIGGER")){
	        	rows =MRule.get("TRIGGER").split(",");
	        	for(String row : rows){
	        	  Rule +=" or trigger_name like "+row;	        	  	         			
	        	}
	         }
	         if(!Rule.equals("")){
	        	 Rule=Rule.replaceAll("^ or", "(");
	        	 Rule=Rule+")";
	      	sql +=" and "+Rule;
	         }
	        
	        arrayref = (ArrayList)	ExecuteSql(sql,"S");
	        for (int i = 0; i < arrayref.size(); i++){
	            arrayContents	= (String[])arrayref.get(i);
	            	trigger_name      = OraDbiHelper.returnBlankIfNull(arrayContents,0);
            		description       = OraDbiHelper.returnBlankIfNull(arrayContents,1);
            		when_clause       = OraDbiHelper.returnBlankIfNull(arrayContents,2);
            		trigger_body      = OraDbiHelper.returnBlankIfNull(arrayContents,3);
            		
            		HashMap<String,String> entry = new HashMap<String,String>();
        	    	entry.put("description", description);
        	    	entry.put("when_clause", when_clause);        	    	
        	    	entry.put("trigger_body", trigger_body);
        	    		           
        	    	MTTriggers.put(trigger_name, entry);
	        }
	    }
	    
	    /** method to extract view definitions and store them in the data
	     * structure MTViews
	     */
	    private void ExtViews()
	    {
	    	String sql  			= "";
	    	String[] arrayContents 	= null;
	    	ArrayList 	arrayref    = null;
	    	String view_name     	= "";
	    	String text      		= "";
	    	String col_list    		= "";
	    	
	    	String inclusion = null;
	    	
	    	String Rule ="";

	    	log.info("\n--Extracting the View definitions from the target database\n");
	    	sql = "select v.view_name,v.text from all_views v where owner=sys_context( 'userenv', 'current_schema' )";

	    	if(null!=MRule.get("OWNER")){
	        	String[] rows =MRule.get("OWNER").split(",");
	        	for(int i = 0; i<rows.length;i++){
	        		String row=rows[i];
	        		Rule +="  rtrim(v.view_name) in (select rtrim(w.tbl_name) from ci_md_tbl w where rtrim(w.tbl_name) = rtrim(v.view_name)  and w.owner_flg = "+row+" and (";	        	  	         			
	        	}
	         }
	        inclusion = getUpperCaseInclusion("VIEW","w.tbl_name");
	        if(inclusion != null)
	        	Rule +=inclusion;
	        
	    	inclusion = getUpperCaseInclusion("+VIEW","w.tbl_name");
	        if(inclusion != null)
	        	Rule +=inclusion;
        	
            if(!Rule.equals("")){
            	Rule=Rule.replaceAll("^ or", "(");
            	Rule=Rule+"))";
            	sql +=" and "+Rule;
            }

	        arrayref = (ArrayList)	ExecuteSql(sql,"S");
	        for (int i = 0; i < arrayref.size(); i++){
	            arrayContents	= (String[])arrayref.get(i);
	            view_name		= OraDbiHelper.returnBlankIfNull(arrayContents,0);
	            text			= OraDbiHelper.returnBlankIfNull(arrayContents,1);
	            
	            sql ="select column_name from all_tab_columns where table_name = ?" +
	            		" and owner=sys_context( 'userenv', 'current_schema' ) order by column_id";

	            col_list = ""; 
	            
	           
	    		try{ 
	    		prep = conn.prepareStatement(sql);
	    		prep.setString(1, view_name);
	    		ResultSet rs = prep.executeQuery();
	    		while(rs.next()){
	    			String column_name = rs.getString(1);
	    			if(!col_list.equals("")){
	    				col_list += ",";
	    			}
	    			col_list += column_name;
	    		}
	    		rs.close();
	    	}
	    	catch(SQLException e){	
	    		log.error("Error while executing SQL: " + sql);
	    		log.error(e.getMessage(), e);
	    		if (e instanceof SQLRecoverableException) GraceExit(1);
	    	}
	            
	            HashMap<String,String> entry = new HashMap<String,String>();
    	    	entry.put("col_list", col_list);
    	    	entry.put("text", text);
    	    		           
    	    	MTViews.put(view_name, entry);
	        }
	    }	    	    
	    
		}
