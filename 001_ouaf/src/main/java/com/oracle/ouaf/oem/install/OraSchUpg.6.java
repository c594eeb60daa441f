/*
 * Reads schema object definitions from the current Oracle schema into per-kind maps keyed by
 * object name, and drives the upgrade steps in a fixed order. The maps hold primary key columns
 * (plus foreign key columns in the OUA variant), triggers, views with their ordered column lists,
 * and sequences. Each Ext method queries an all_* dictionary view limited by sys_context to the
 * current schema and appends an optional filter built from MRule or an inclusion helper. It runs
 * the query through ExecuteSql with "S" and copies each returned String[] row into its map. View
 * extraction also uses the shared conn and prep fields for a second lookup per view.
 */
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

	/**
	 * When null, UpgSchema also runs the sequence, view and trigger steps; any non-null value
	 * limits it to tables, columns, indexes and primary keys.
	 */
	String opt_m = null;
	

	
    Logger log = LoggerFactory.getLogger(getClass().getName());
	
	/**
	 * Used directly by the per-view column lookups in ExtViews and ExtViewsOUA.
	 */
	Connection conn = null;
    /**
     * Reassigned for each view and closed in that lookup's finally block, so it holds at most one
     * open statement at a time.
     */
    PreparedStatement prep = null;

	
	
	/**
	 * Maps a rule kind such as OWNER, TABLE, TRIGGER, VIEW or SEQUENCE to text that is spliced
	 * verbatim into SQL; the OUA methods split it on commas into one LIKE clause per item, so
	 * items must be quoted literals such as 'CI_%'.
	 */
	HashMap<String, String>  MRule = new HashMap<String, String> ();
	/**
	 * Constraint name to its columns joined by commas in position order; both key extractors write
	 * here, and a later put under the same name replaces the earlier list.
	 */
	HashMap<String, String>  MTKeyCols = new HashMap<String, String> ();
	/**
	 * Trigger name to a map with the keys description, when_clause and trigger_body.
	 */
	HashMap<String, HashMap> MTTriggers = new HashMap<String, HashMap> ();
	/**
	 * View name to a map with the keys col_list and text.
	 */
	HashMap<String, HashMap> MTViews = new HashMap<String, HashMap> ();
	/**
	 * Sequence name to a map of its attributes as strings: min_value, max_value, increment_by,
	 * cycle_flag, order_flag and cache_size.
	 */
	HashMap<String, HashMap> MTSequences = new HashMap<String, HashMap> ();
	

/**
 * Reads primary key columns, optionally limited to tables that ci_md_tbl lists under an OWNER flag
 * and to TABLE and +TABLE inclusions, then folds the rows into MTKeyCols.
 */
private void ExtKeyCols() {

	String sql = "";
	String[] arrayContents = null ;
    ArrayList arrayref = null ;
    String prev_con = "";
	String col_list = "";
	String Rule = ""	;
	int i;
	
	log.info("\n--Extracting the Constraint definitions from the target database\n");
	
    // Type 'P' selects primary keys only, and matching owner as well as constraint name keeps
    // same-named constraints of other schemas out of the join.
    sql="select a.constraint_name,a.column_name from all_cons_columns a,all_constraints b where a.constraint_name = b.constraint_name and b.constraint_type = 'P'  and a.owner=sys_context( 'userenv', 'current_schema' ) and a.owner=b.owner";
    if (MRule.get("OWNER") != null){
	    // The OWNER values are concatenated into the SQL as written, so they must already be
	    // valid SQL literals such as quoted flags; a table of any of them is taken. The subquery
	    // and the parenthesis it opens are balanced by the closing steps below.
	    Rule = Rule+" rtrim(a.table_name) in (select rtrim(upper(w.tbl_name)) from ci_md_tbl w where rtrim(upper(w.tbl_name)) = rtrim(upper(a.table_name))  and w.owner_flg in ("+MRule.get("OWNER")+") and (";
    }
    // A null inclusion adds nothing; when both the TABLE and +TABLE parts are present, "OR" joins
    // them.
    String TInclusions = getUpperCaseInclusion("TABLE","w.tbl_name", false);
    if (TInclusions != null) {
		Rule= Rule+ TInclusions;
	}
	String PTInclusions = getUpperCaseInclusion("+TABLE","w.tbl_name", false);
	if (PTInclusions != null) {
    	Rule= Rule+(TInclusions != null ? "OR" : "")+PTInclusions;
	}
	
	if (!Rule.equals("")) {
		// Only a lower-case leading " or" is replaced, so a list " or X or Y" becomes "( X or Y",
		// which the next step closes.
		Rule = Rule.replaceAll("^ or", "(");
		// Closes the inclusion group, or leaves it out when no TABLE rule filled it.
		Rule = (Rule + ")").replace(" and ()", "");
		// The extra ")" here closes the subquery opened for the OWNER rule.
		sql = sql + " and "+Rule+")";
	}    
	
	// Sorting by constraint and then position lets the loop below group columns by comparing each
	// row with the one before it.
	sql = sql + " order by constraint_name,position";
	
    arrayref = (ArrayList) ExecuteSql(sql,"S");
    
    // Rows arrive sorted, so a change of name ends a group: rows (PK_A,X), (PK_A,Y), (PK_B,Z) give
    // PK_A="X,Y" and PK_B="Z".
    for ( i=0; i < arrayref.size();  i++ ) {
	    arrayContents = (String[]) arrayref.get(i) ;
	    
		String constraint_name   = OraDbiHelper.returnBlankIfNull(arrayContents,0);
		String column_name       = OraDbiHelper.returnBlankIfNull(arrayContents,1);
    
        
	    if (prev_con.equals("")) {
	    	prev_con = constraint_name;
	    	col_list = column_name;
	    	
	    }else if (!constraint_name.equals(prev_con)) {
	    	MTKeyCols.put(prev_con,col_list);
	    	prev_con = constraint_name;
	    	col_list = column_name;
	    } else {
	    		
	    	col_list = col_list+","+column_name;
	    	// The running list is also stored after each added column, so the map is up to date
	    	// before the group ends.
	    	if (!prev_con.equals("")) MTKeyCols.put(prev_con,col_list);
	    }

    }
    // Stores the last group, which no name change closed; with no rows this stores an empty key
    // with an empty value.
    MTKeyCols.put(prev_con,col_list);
    log.debug("Key Cols from DB \n");
    
	MTKeyCols.entrySet().forEach(entry -> {
		  log.debug("key is: "+entry.getKey() + "\n");
		  log.debug("Value is: "+entry.getValue() + "\n");
		});
}	   

/**
 * Groups rows like ExtKeyCols, but takes both primary ('P') and referential ('R') constraints and
 * matches TABLE patterns case-insensitively against b.table_name.
 */
private void ExtKeyColsOUA() {

	String sql = "";
	String[] arrayContents = null ;
    ArrayList arrayref = null ;
    String prev_con = "";
	String col_list = "";
	String Rule = ""	;
	int i;
	
	log.info("\n--Extracting the Constraint definitions from the target database\n");

    sql="select a.constraint_name,a.column_name from all_cons_columns a,all_constraints b where a.constraint_name = b.constraint_name and b.constraint_type in ('P','R')  and a.owner=sys_context( 'userenv', 'current_schema' ) and a.owner=b.owner";
                   
    if (MRule.get("TABLE") != null){
	    String[] tempRules = MRule.get("TABLE").split(",");
	    for (i=0; i < tempRules.length;  i++ ) {
		    final String arrvar =  tempRules[i];
		    // A TABLE rule "'CI_A%','CI_B%'" yields two "rtrim(upper(b.table_name)) like
		    // upper(...)" clauses, each followed by " OR".
		    Rule = Rule+" rtrim(upper(b.table_name)) like upper("+arrvar+") OR"  ;  
		    	    
	    }
	    // drop the trailing "OR"
	    Rule = Rule.substring(0, Rule.length() - 2); 
    }
	if (!Rule.equals("")) {
		Rule = Rule.replaceAll("^ or", "(");
		Rule = Rule + ")";
		// The "(" opened here pairs with the ")" appended above; the " or" replace finds nothing,
		// since each clause starts with " rtrim".
		sql = sql + " and ("+Rule;
	}    
	
	sql = sql + " order by constraint_name,position";
	
    arrayref = (ArrayList) ExecuteSql(sql,"S");
    
    for ( i=0; i < arrayref.size();  i++ ) {
	    arrayContents = (String[]) arrayref.get(i) ;
	    
		String constraint_name   = OraDbiHelper.returnBlankIfNull(arrayContents,0);
		String column_name       = OraDbiHelper.returnBlankIfNull(arrayContents,1);
    
        
	    if (prev_con.equals("")) {
	    	prev_con = constraint_name;
	    	col_list = column_name;
	    	
	    }else if (!constraint_name.equals(prev_con)) {
	    	MTKeyCols.put(prev_con,col_list);
	    	prev_con = constraint_name;
	    	col_list = column_name;
	    } else {
	    		
	    	col_list = col_list+","+column_name;
	    	if (!prev_con.equals("")) MTKeyCols.put(prev_con,col_list);
	    }

    }
    MTKeyCols.put(prev_con,col_list);
    
}

/**
 * Reads each trigger's description, when clause and body; the TRIGGER and +TRIGGER inclusion
 * strings are joined with no connector between them.
 */
private void ExtTriggers() {
    
	String sql = "";
	String[] arrayContents = null ;
    ArrayList arrayref = null ;
	String Rule = ""	;
	int i;
	
	log.info("\n--Extracting the Triggers from the target database\n");

    
    sql="select trigger_name,description,when_clause,trigger_body from all_triggers where owner=sys_context( 'userenv', 'current_schema' )";
    String TInclusions = getInclusions("TRIGGER","trigger_name", false);
	if (TInclusions != null) {
		Rule= Rule+ TInclusions;
	}
	String PTInclusions = getInclusions("+TRIGGER","trigger_name", false);
	if (PTInclusions != null) {
    	Rule= Rule+PTInclusions;
	}
	if (!Rule.equals("")) {
		Rule = Rule.replaceAll("^ or", "(");
		Rule = Rule + ")";
		sql = sql+" and " + Rule;
	}    
    
    
    
    arrayref = (ArrayList) ExecuteSql(sql,"S");
    
    for (i=0; i < arrayref.size();  i++ ) {
        arrayContents = (String[]) arrayref.get(i) ;
 		String trigger_name   = OraDbiHelper.returnBlankIfNull(arrayContents,0);
		String description   = OraDbiHelper.returnBlankIfNull(arrayContents,1);
		String when_clause   = OraDbiHelper.returnBlankIfNull(arrayContents,2);
		String trigger_body   = OraDbiHelper.returnBlankIfNull(arrayContents,3);
 	
  	
  		// The pattern is greedy and "." does not match line breaks, so text up to the last period
  		// on the first line is removed, e.g. "OWNER.NAME" becomes "NAME".
  		description = description.replaceAll("^.*\\.","");
		HashMap <String, String> entry = new HashMap<String, String>();
		
		entry.put("description", description);
		entry.put("when_clause", when_clause);
		entry.put("trigger_body", trigger_body);
		
		// A later row with the same trigger name replaces the earlier entry.
		MTTriggers.put(trigger_name,entry);        
    }  
}
	    
/**
 * Builds one case-sensitive "trigger_name like" clause per TRIGGER rule item and stores the
 * description without trimming it.
 */
private void ExtTriggersOUA() {
    
	String sql = "";
	String[] arrayContents = null ;
    ArrayList arrayref = null ;
	String Rule = ""	;
	int i;
	
	log.info("\n--Extracting the Triggers from the target database\n");

    
    sql="select trigger_name,description,when_clause,trigger_body from all_triggers where owner=sys_context( 'userenv', 'current_schema' )";
    if (MRule.get("TRIGGER") != null){
		String[] tempRules = MRule.get("TRIGGER").split(",");
		for (i=0; i < tempRules.length;  i++ ) {
			final String EachRow =  tempRules[i];
			Rule = Rule+" or trigger_name like "+EachRow ;  
			
		}
    }       
	if (!Rule.equals("")) {
		// "'A%','B%'" gives " or trigger_name like 'A%' or trigger_name like 'B%'", which becomes
		// "( trigger_name like 'A%' or trigger_name like 'B%')".
		Rule = Rule.replaceAll("^ or", "(");
		Rule = Rule + ")";
		sql = sql+" and " + Rule;
	}    
    
    
    
    arrayref = (ArrayList) ExecuteSql(sql,"S");
    
    for (i=0; i < arrayref.size();  i++ ) {
        arrayContents = (String[]) arrayref.get(i) ;
 		String trigger_name   = OraDbiHelper.returnBlankIfNull(arrayContents,0);
		String description   = OraDbiHelper.returnBlankIfNull(arrayContents,1);
		String when_clause   = OraDbiHelper.returnBlankIfNull(arrayContents,2);
		String trigger_body   = OraDbiHelper.returnBlankIfNull(arrayContents,3);
 	
		HashMap <String, String> entry = new HashMap<String, String>();
		
		entry.put("description", description);
		entry.put("when_clause", when_clause);
		entry.put("trigger_body", trigger_body);
		
		MTTriggers.put(trigger_name,entry);        
    }  
}
	    
/**
 * Reads view names and text, optionally limited by OWNER flags in ci_md_tbl and by VIEW and +VIEW
 * inclusions, then runs one more query per view to list its columns.
 */
private void ExtViews() {

	String sql = "";
	String[] arrayContents = null ;
	ArrayList arrayref = null ;
	String col_list = "";
	String Rule = ""	;
	int i;
	
	log.info("\n--Extracting the View definitions from the target database\n");
	
	sql = "select v.view_name,v.text from all_views v where owner=sys_context( \'userenv\', \'current_schema\' )";
    if (MRule.get("OWNER") != null){
	    // a view of any OWNER value
	    Rule = Rule+"  rtrim(v.view_name) in (select rtrim(w.tbl_name) from ci_md_tbl w where rtrim(w.tbl_name) = rtrim(v.view_name)  and w.owner_flg in ("+MRule.get("OWNER")+") and (";
    }
    String TInclusions = getUpperCaseInclusion("VIEW","w.tbl_name", false);
    if (TInclusions != null) {
		Rule= Rule+ TInclusions;
	}
	String PTInclusions = getUpperCaseInclusion("+VIEW","w.tbl_name", false);
	if (PTInclusions != null) {
    	Rule= Rule+(TInclusions != null ? "OR" : "")+PTInclusions;
	}
	
    
    
	if (!Rule.equals("")) {
		Rule = Rule.replaceAll("^ or", "(");
		// Two parentheses close the inclusion group and the owner subquery opened above; the
		// group is left out when no VIEW rule filled it.
		Rule = (Rule + ")").replace(" and ()", "") + ")";
		sql = sql + " and "+Rule;
	}    
    
    arrayref = (ArrayList) ExecuteSql(sql,"S");
    
    for (i=0; i<arrayref.size(); i++) {
        arrayContents = (String[]) arrayref.get(i) ;       
		String view_name   = OraDbiHelper.returnBlankIfNull(arrayContents,0);
		String text   = OraDbiHelper.returnBlankIfNull(arrayContents,1);
        
		
        // The bound view name and the column_id ordering make col_list follow the view's column
        // order; sql now holds this text, which the error log prints.
        sql = "select column_name from all_tab_columns where table_name = ? and owner=sys_context( \'userenv\', \'current_schema\' ) order by column_id";
   		col_list = "";
   		try {        
	       prep = conn.prepareStatement(sql);
	       prep.setString(1, view_name);
	       ResultSet rs = prep.executeQuery();
    	   while (rs.next()) {
        
                String column_name = rs.getString(1);
            	// A comma is added before every name except the first, e.g. A, B gives "A,B".
            	if (!col_list.equals(""))col_list = col_list+",";
                col_list = col_list+column_name;
            }//end while
       		rs.close();
	    } catch (SQLException e) {
        	log.error ("Error while executing SQL: "+sql);
        	log.error(e.getMessage(), e);
        	if (e instanceof SQLRecoverableException )
			{
	        	GraceExit(1);
	    	}

    	} finally {
    		// Runs whether or not the lookup failed, so the shared prep is closed before the next
    		// view reuses it.
    		if (prep != null) {
    			try { prep.close(); } catch (SQLException ce) { log.error(ce.getMessage(), ce); }
    		}
    	}
 		
			
		HashMap <String, String> entry = new HashMap<String, String>();
		entry.put("col_list", col_list);
		entry.put("text", text);
		MTViews.put(view_name,entry);
    }
	   
    
}

   
/**
 * Uses the same per-view column lookup as ExtViews, but matches VIEW rule patterns
 * case-insensitively against view_name and skips the ci_md_tbl check.
 */
private void ExtViewsOUA() {
	String sql = "";
	String[] arrayContents = null ;
	ArrayList arrayref = null ;
	String utcref = "";
	String col_list = "";
	String Rule = ""	;
	int i;
	
	log.info("\n--Extracting the View definitions from the target database\n");
	
	sql = "select v.view_name,v.text from all_views v where owner=sys_context( \'userenv\', \'current_schema\' )";
    if (MRule.get("VIEW") != null){
	    String[] tempRules = MRule.get("VIEW").split(",");
	    for (i=0; i < tempRules.length;  i++ ) {
		    final String arrvar =  tempRules[i];
		    Rule = Rule+" rtrim(upper(v.view_name)) like upper("+arrvar+") OR"  ;  
		    	    
	    }
	    // drop the trailing "OR"
	    Rule = Rule.substring(0, Rule.length() - 2); 
    }
	if (!Rule.equals("")) {
		Rule = Rule.replaceAll("^ or", "(");
		Rule = Rule + ")";
		sql = sql + " and ("+Rule;
	}    
    
    arrayref = (ArrayList) ExecuteSql(sql,"S");
    
    for (i=0; i<arrayref.size(); i++) {
        arrayContents = (String[]) arrayref.get(i) ;       
		String view_name   = OraDbiHelper.returnBlankIfNull(arrayContents,0);
		String text   = OraDbiHelper.returnBlankIfNull(arrayContents,1);
        
		
        sql = "select column_name from all_tab_columns where table_name = ? and owner=sys_context( \'userenv\', \'current_schema\' ) order by column_id";
   		col_list = "";
   		try {        
	       prep = conn.prepareStatement(sql);
	       prep.setString(1, view_name);
	       ResultSet rs = prep.executeQuery();
    	   while (rs.next()) {
        
                String column_name = rs.getString(1);
            	if (!col_list.equals(""))col_list = col_list+",";
                col_list = col_list+column_name;
            }//end while
       		rs.close();
	    } catch (SQLException e) {
        	log.error ("Error while executing SQL: "+sql);
        	log.error(e.getMessage(), e);
        	if (e instanceof SQLRecoverableException )
			{
	        	GraceExit(1);
	    	}

    	} finally {
    		if (prep != null) {
    			try { prep.close(); } catch (SQLException ce) { log.error(ce.getMessage(), ce); }
    		}
    	}
 		
			
		HashMap <String, String> entry = new HashMap<String, String>();
		entry.put("col_list", col_list);
		entry.put("text", text);
		MTViews.put(view_name,entry);
    }
        
}

/**
 * Reads sequence attributes, filtered by the SEQUENCE and +SEQUENCE inclusions, which are joined
 * with no connector.
 */
private void ExtSequences() {

	String sql = "";
	String[] arrayContents = null ;
    ArrayList arrayref = null ;
	String Rule = ""	;
	int i;
	
	log.info("\n--Extracting the Sequences from the target database\n");

    
        
	sql = "select s.sequence_name,s.min_value,s.max_value,s.increment_by,s.cycle_flag,s.order_flag,s.cache_size from all_sequences s where sequence_owner=sys_context( \'userenv\', \'current_schema\' ) ";
	String TInclusions = getInclusions("SEQUENCE","s.sequence_name", false);
	if (TInclusions != null) {
		Rule= Rule+ TInclusions;
	}
	String PTInclusions = getInclusions("+SEQUENCE","s.sequence_name", false);
	if (PTInclusions != null) {
    	Rule= Rule+PTInclusions;
	}
	if (!Rule.equals("")) {
		Rule = Rule.replaceAll("^ or", "(");
		Rule = Rule + ")";
		sql = sql + " and "+ Rule;
	}    
        
    arrayref = (ArrayList) ExecuteSql(sql,"S");
    
    for (i=0; i< arrayref.size(); i++) {
        arrayContents = (String[]) arrayref.get(i) ;
        String sequence_name   = OraDbiHelper.returnBlankIfNull(arrayContents,0);
		String min_value   = OraDbiHelper.returnBlankIfNull(arrayContents,1);
		String max_value   = OraDbiHelper.returnBlankIfNull(arrayContents,2);
		String increment_by   = OraDbiHelper.returnBlankIfNull(arrayContents,3);
		String cycle_flag   = OraDbiHelper.returnBlankIfNull(arrayContents,4);
		String order_flag   = OraDbiHelper.returnBlankIfNull(arrayContents,5);
		String cache_size   = OraDbiHelper.returnBlankIfNull(arrayContents,6);

		
			// Each value is read through OraDbiHelper.returnBlankIfNull and stored as a string
			// under a fixed key.
			HashMap <String, String> entry = new HashMap<String, String>();
			
			entry.put("min_value", min_value);
			entry.put("max_value", max_value);
			entry.put("increment_by", increment_by);
			entry.put("cycle_flag", cycle_flag);
			entry.put("order_flag", order_flag);
			entry.put("cache_size", cache_size);
			
			MTSequences.put(sequence_name,entry);
    }
    
	    
    
}

/**
 * Each SEQUENCE rule item becomes " or s.sequence_name like <item>", so two items turn into "( ...
 * or ...)" after the replace below.
 */
private void ExtSequencesOUA() {

	String sql = "";
	String[] arrayContents = null ;
    ArrayList arrayref = null ;
	String RecType = "09";
	String Rule = ""	;
	int i;
	
	log.info("\n--Extracting the Sequences from the target database\n");

    
        
	sql = "select s.sequence_name,s.min_value,s.max_value,s.increment_by,s.cycle_flag,s.order_flag,s.cache_size from all_sequences s where sequence_owner=sys_context( \'userenv\', \'current_schema\' ) ";
	if (MRule.get("SEQUENCE") != null){
	    String[] tempRules = MRule.get("SEQUENCE").split(",");
	    for (i=0; i < tempRules.length;  i++ ) {
		    final String arrvar =  tempRules[i];
		    Rule = Rule+" or s.sequence_name like "+arrvar   ;
		    	    
	    }
    }
    if (!Rule.equals("")) {
    	Rule = Rule.replaceAll("^ or", "(");
		Rule = Rule + ")";
		sql = sql + " and "+ Rule;
	}
        
    arrayref = (ArrayList) ExecuteSql(sql,"S");
    
    for (i=0; i< arrayref.size(); i++) {
        arrayContents = (String[]) arrayref.get(i) ;
        String sequence_name   = OraDbiHelper.returnBlankIfNull(arrayContents,0);
		String min_value   = OraDbiHelper.returnBlankIfNull(arrayContents,1);
		String max_value   = OraDbiHelper.returnBlankIfNull(arrayContents,2);
		String increment_by   = OraDbiHelper.returnBlankIfNull(arrayContents,3);
		String cycle_flag   = OraDbiHelper.returnBlankIfNull(arrayContents,4);
		String order_flag   = OraDbiHelper.returnBlankIfNull(arrayContents,5);
		String cache_size   = OraDbiHelper.returnBlankIfNull(arrayContents,6);

		
			HashMap <String, String> entry = new HashMap<String, String>();
			entry.put("min_value", min_value);
			entry.put("max_value", max_value);
			entry.put("increment_by", increment_by);
			entry.put("cycle_flag", cycle_flag);
			entry.put("order_flag", order_flag);
			entry.put("cache_size", cache_size);
			
			MTSequences.put(sequence_name,entry);
    }
	    
    
}

/**
 * Runs the table, column, index and primary key steps in this order; opt_m decides whether the
 * sequence, view and trigger steps follow.
 */
private void UpgSchema() {

    
    CreateNewTables();

    
    UpgColumns();

    
    UpgIndexes();

    
    UpgPKeys();
    

    
    if (opt_m == null)
    {
    	
        UpgSequences();
        
        UpgViews();

        UpgTriggers();
    }


}

/**
 * Runs every step regardless of opt_m, reusing UpgSequences and UpgTriggers. It adds a zero-record
 * insert between the primary and external key steps, and ends with the materialized view log
 * steps.
 */
private void UpgSchemaOUA() {

    
    CreateNewTablesOUA();
    
    UpgColumnsOUA();
    
    UpgIndexesOUA();
    
    UpgPKeysOUA(); 
    
    InsertZeroRecordOUA();
    
    UpgExtKeysOUA();
    
    UpgSequences();
    
    UpgViewsOUA();

    UpgTriggers();

	CreateNewMVLogsOUA();
	
	UpgMVLogColumnsOUA();


}

    
}
