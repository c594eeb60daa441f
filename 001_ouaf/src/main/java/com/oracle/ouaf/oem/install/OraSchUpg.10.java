/*
 * Brings an Oracle schema in line with a set of wanted object definitions by comparing in-memory
 * maps and issuing DDL. Each kind of object has a pair of maps: the M-prefixed maps hold the
 * definitions to apply, and the MT-prefixed maps hold what the schema has now, as shown by which
 * side's entries get created and which get dropped. The Upg methods walk these pairs for primary
 * keys, views and triggers, and send every statement through ExecuteSql. ExecuteSql picks its
 * action from a type code and opt_u, and turns SQL errors listed in IgError into warnings or flags
 * instead of treating them as failures. The maps, conn and statement must be filled before any Upg
 * method runs.
 */
package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OraSchUpg {

    /**
     * Counts only errors whose code is absent from IgError; an ignored error leaves it unchanged.
     */
    int sqlErrorsCount = 0;
    /**
     * Gates ExecuteSql: when false, statements of types other than S and CT are logged but never
     * sent to the database.
     */
    boolean opt_u = false;
    Connection conn = null;
    /**
     * Shared statement used by the two-argument ExecuteSql; the three-argument overload creates
     * its own from the connection passed in.
     */
    Statement statement = null;
    /**
     * Keyed by table name; each inner map needs a non-null "CONST" value (the key constraint name,
     * empty for no key) and, for UpgPKeysOUA, a "rely" value; inner maps are raw, so values are
     * cast to String.
     */
    HashMap<String, HashMap> MTables = new HashMap<String, HashMap> ();
    /**
     * Maps a constraint name to the column list text placed verbatim inside PRIMARY KEY(...).
     */
    HashMap<String, String> MKeyCols = new HashMap<String, String> ();
    /**
     * Keyed by trigger name; inner maps hold "description", "when_clause" and "trigger_body".
     */
    HashMap<String, HashMap> MTriggers = new HashMap<String, HashMap> ();
    /**
     * Keyed by view name; inner maps hold "col_list" and "text".
     */
    HashMap<String, HashMap> MViews = new HashMap<String, HashMap> ();
    /**
     * Same shapes as the M maps but for the existing schema; a missing key means the object does
     * not exist there yet.
     */
    HashMap<String, HashMap> MTTables = new HashMap<String, HashMap> ();
    HashMap<String, String> MTKeyCols = new HashMap<String, String> ();
    HashMap<String, HashMap> MTTriggers = new HashMap<String, HashMap> ();
    HashMap<String, HashMap> MTViews = new HashMap<String, HashMap> ();
    /**
     * Error codes, as decimal strings of the SQLException vendor code, that ExecuteSql tolerates;
     * each value is appended to the warning text.
     */
    HashMap<String, String> IgError = new HashMap<String, String> ();
    /**
     * Tables on which disableTriggerIfEnabled ran DISABLE ALL TRIGGERS.
     */
    ArrayList<String> TABLES_WITH_TRIGGERS_DIABLED = new ArrayList<String>();
    /**
     * Set by ExecuteSql when an ignorable 2429, 955 or 1452 error occurs; nothing here resets
     * them.
     */
    boolean DropPrimKey = false;
    boolean dropIndexFirst = false;
    /**
     * Starts true and is only ever assigned true here.
     */
    boolean makeIndexUnusable = true;    
    Logger log = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Adds a primary key to each non-excluded table that should have one but has no key in
     * MTTables; it never drops or changes existing keys.
     */
    private void UpgPKeys() {
        String sql = "";
        String table_name = "", constraint_name = "";

        log.info("\n--Upgrading Primary Keys\n");
        Iterator<String> itr = MTables.keySet().iterator();
        while (itr.hasNext()) {
            table_name = (String) itr.next();
            if(isExcluded("-TABLE",table_name)){
                log.info(" excluding table: "+table_name);
                continue;
            }
            // Check for any pending primary keys
            if (!MTables.get(table_name).get("CONST").equals("")){
                // Counts as missing when there is no MTTables entry or when its CONST is null or
                // empty.
                if (MTTables == null || MTTables.get(table_name) == null || 
                    MTTables.get(table_name).get("CONST") == null || MTTables.get(table_name).get("CONST").equals("")) {
                    constraint_name = (String) MTables.get(table_name).get("CONST");
                    // Columns come from the wanted constraint name: CONST "T_PK" with MKeyCols
                    // T_PK mapped to "ID, CODE" gives ALTER TABLE T ADD PRIMARY KEY(ID, CODE).
                    sql = "ALTER TABLE " + table_name + " ADD PRIMARY KEY(" + MKeyCols.get(constraint_name) + ")";
                    ExecuteSql(sql, "A");
                }
            }
        }
    }
    /**
     * Reconciles primary keys in four cases: wanted and existing with different columns (drop and
     * recreate), wanted and existing with different rely text (modify), wanted but absent (add),
     * and unwanted but present (drop); unlike UpgPKeys it does no exclusion check.
     */
    private void UpgPKeysOUA() {
        String sql = "";
        String table_name = "", constraint_name = "";
        String col_list = "", col_list1 = "", rely="", Trely="";
        
        log.info("\n--Upgrading Primary Keys\n");
        Iterator<String> itr = MTables.keySet().iterator();
        while (itr.hasNext()) {
            table_name = (String) itr.next();
            if (!MTables.get(table_name).get("CONST").equals("")){
                // Check for any pending primary keys
                if (MTTables != null && MTTables.get(table_name) != null && 
                    MTTables.get(table_name).get("CONST") != null && !MTTables.get(table_name).get("CONST").equals("")) {
                    constraint_name = (String) MTTables.get(table_name).get("CONST");
                    // Columns of the existing key, looked up under the existing constraint name;
                    // the wanted list is looked up under the wanted name, so two keys with
                    // different names but the same column text count as equal.
                    col_list1 = MTKeyCols.get(constraint_name);
                    rely = (String) MTables.get(table_name).get("rely");
                    Trely = (String) MTTables.get(table_name).get("rely");
                    constraint_name = (String) MTables.get(table_name).get("CONST");
                    col_list = MKeyCols.get(constraint_name);
                    // The comparison is exact string equality, so a change in column order or
                    // spacing also triggers a rebuild; col_list must be present in MKeyCols or
                    // equals throws.
                    if(!col_list.equals(col_list1)){
                        // Drop old Primary key
                        sql = "ALTER TABLE " + table_name + " DROP PRIMARY KEY CASCADE";
                        ExecuteSql(sql, "A");
                        // Create new primary key
                        sql = "ALTER TABLE " + table_name + " ADD PRIMARY KEY (" + col_list + ")"; 
                        ExecuteSql(sql, "A");
                        // Apply the rely setting to the new primary key
                        sql = "ALTER TABLE " + table_name + " MODIFY PRIMARY KEY " + rely;
                        ExecuteSql(sql, "A");
                    }
                    // Runs even after a rebuild, in which case the same MODIFY is issued a second
                    // time.
                    if(!rely.equals(Trely)){                    
                        constraint_name = (String) MTTables.get(table_name).get("CONST");                               
                        sql = "ALTER TABLE " + table_name + " MODIFY PRIMARY KEY "+ rely;
                        ExecuteSql(sql, "A");
                    }
                }
                else{
                    constraint_name = (String) MTables.get(table_name).get("CONST");
                    rely = (String) MTables.get(table_name).get("rely");
                    sql = "ALTER TABLE " + table_name + " ADD PRIMARY KEY(" + MKeyCols.get(constraint_name) + ")";
                    ExecuteSql(sql, "A");
                    sql = "ALTER TABLE " + table_name + " MODIFY PRIMARY KEY " + rely;
                    ExecuteSql(sql, "A"); 
                }                    
            }
            else if((MTTables.get(table_name) != null) && (!MTTables.get(table_name).get("CONST").equals(""))){
                sql = "ALTER TABLE " + table_name + " DROP PRIMARY KEY CASCADE";
                ExecuteSql(sql, "A");
            }
        }

    }

    /**
     * Creates each view in MViews that is missing from MTViews or whose column list or query text
     * differs from it; it neither applies exclusions nor drops views.
     */
    private void UpgViewsOUA() {
        String view_name = "";
        String sql = "";

        log.info("\n--Upgrading the views OUA\n");
        Iterator<String> itr = MViews.keySet().iterator();
        while (itr.hasNext()) {
            view_name = (String) itr.next();
            if (MTViews.get(view_name) != null) {
                if (!MViews.get(view_name).get("col_list").equals(MTViews.get(view_name).get("col_list")) ||
                        !MViews.get(view_name).get("text").equals(MTViews.get(view_name).get("text"))) {
                    // FORCE lets Oracle create the view even when its base objects are missing or
                    // invalid, so view order does not matter.
                    sql = "CREATE OR REPLACE FORCE VIEW " + view_name + " (" + MViews.get(view_name).get("col_list") + 
                          ") AS " + MViews.get(view_name).get("text");
                    ExecuteSql(sql, "C");
                }
            } else {
                sql = "CREATE OR REPLACE FORCE VIEW " + view_name + " (" + MViews.get(view_name).get("col_list") + 
                      ") AS " + MViews.get(view_name).get("text");
                ExecuteSql(sql, "C");
            } // else
        }     // while
    }

    /**
     * Same create-or-replace pass as UpgViewsOUA but honours -VIEW exclusions, then drops existing
     * views that have no wanted definition.
     */
    private void UpgViews() {
        String view_name = "";
        String sql = "";

        log.info("\n--Upgrading the views\n");
        Iterator<String> itr = MViews.keySet().iterator();
        while (itr.hasNext()) {
            view_name = (String) itr.next();
            if(isExcluded("-VIEW",view_name)){
                log.info(" excluding view: "+view_name);
                continue;
            }

            if (MTViews.get(view_name) != null) {
                if (!MViews.get(view_name).get("col_list").equals(MTViews.get(view_name).get("col_list")) ||
                        !MViews.get(view_name).get("text").equals(MTViews.get(view_name).get("text"))) {
                    sql = "CREATE OR REPLACE FORCE VIEW " + view_name + " (" + MViews.get(view_name).get("col_list") + 
                          ") AS " + MViews.get(view_name).get("text");
                    ExecuteSql(sql, "C");
                }
            } else {
                sql = "CREATE OR REPLACE FORCE VIEW " + view_name + " (" + MViews.get(view_name).get("col_list") + 
                      ") AS " + MViews.get(view_name).get("text");
                ExecuteSql(sql, "C");
            }     // else
        }     // while
        
        // Second pass over the existing views: a view that is not excluded, has a non-blank name
        // and has no MViews entry is dropped with type DR.
        Iterator<String> itr2 = MTViews.keySet().iterator();
        while (itr2.hasNext()) {
            view_name = (String) itr2.next();
            
            if(isExcluded("-VIEW",view_name)){
                continue;
            }
            
            if((view_name != null) && (!view_name.trim().equals("")) && (MViews.get(view_name) == null)){
                sql = "DROP VIEW " + view_name;
                ExecuteSql(sql, "DR");
            }
        }
    }

    /**
     * Recreates every non-excluded trigger in MTriggers, then disables the triggers on its table
     * if they are enabled.
     */
    private void UpgTriggers() {
        String trigger_name = "";
        String sql = "";
        log.info("\n--Upgrading the triggers\n");

        Iterator<String> itr = MTriggers.keySet().iterator();
        while (itr.hasNext()) {
            trigger_name = (String) itr.next();
            if(isExcluded("-TRIGGER",trigger_name)){
                log.info(" excluding trigger: "+trigger_name);
                continue;
            }
            // Both branches build the same statement; the match result changes only the tag (1st
            // to 4th) in the debug line.
            if (!isTriggerSame(trigger_name)) {
                if (MTriggers.get(trigger_name).get("when_clause").equals("")) {
                    // The description is joined to the body with no space added between them.
                    sql = "CREATE OR REPLACE TRIGGER " + MTriggers.get(trigger_name).get("description") + 
                          MTriggers.get(trigger_name).get("trigger_body");
                    ExecuteSql(sql, "C");
                    log.debug("\n" + sql +" 1st "+ MTriggers.get(trigger_name).get("description"));
                } else { // handle 'when' clauses on triggers
                    // A non-empty when clause is wrapped as WHEN (clause) between the description
                    // and the body.
                    sql = "CREATE OR REPLACE TRIGGER " + MTriggers.get(trigger_name).get("description") + " WHEN (" + 
                          MTriggers.get(trigger_name).get("when_clause") + ") " + 
                          MTriggers.get(trigger_name).get("trigger_body");
                    ExecuteSql(sql, "C");
                    log.debug("\n" + sql +" 2nd "+ MTriggers.get(trigger_name).get("description"));

                }          // if of "when_clause".equals("")
            } else {
                if (MTriggers.get(trigger_name).get("when_clause").equals("")) {
                    sql = "CREATE OR REPLACE TRIGGER " + MTriggers.get(trigger_name).get("description") + 
                          MTriggers.get(trigger_name).get("trigger_body");
                    ExecuteSql(sql, "C");
                    log.debug("\n" + sql +" 3rd "+  MTriggers.get(trigger_name).get("description"));
                } else { // handle 'when' clauses on triggers

                    sql = "CREATE OR REPLACE TRIGGER " + MTriggers.get(trigger_name).get("description") + " WHEN (" + 
                          MTriggers.get(trigger_name).get("when_clause") + ") " + 
                          MTriggers.get(trigger_name).get("trigger_body");
                    ExecuteSql(sql, "C");
                    // Reading MTTriggers is valid here because this branch runs only when
                    // isTriggerSame found the trigger on both sides.
                    log.debug("\n" + sql +" 4th "+  MTTriggers.get(trigger_name).get("description"));
                }
            }
            // Runs for every trigger just recreated, so all triggers touched by this pass end up
            // disabled when the ALTER takes effect.
            disableTriggerIfEnabled(trigger_name);            
        }     //while
    }

    /**
     * If the named trigger exists in the current schema and is enabled, disables all triggers
     * on its table and records that table in TABLES_WITH_TRIGGERS_DIABLED.
     * 
     * @param trigger_name name of the trigger to check
     */
    private void disableTriggerIfEnabled(String trigger_name){
        // Single quotes in the name are doubled to fit the SQL literal, and the lookup is limited
        // to the session's current schema.
        String sql ="select status,table_name from all_triggers where trigger_name='"+String.valueOf(trigger_name).replace("'", "''")+"' and owner=sys_context('userenv', 'current_schema')";
        ArrayList<String[]> results = (ArrayList<String[]>)ExecuteSql(sql, "S");
        // An empty list means the trigger is not in the current schema, so there is nothing to
        // disable.
        if(results.isEmpty()){return;} //if this trigger does not exists on DB with the name 'trigger_name'
        
        String result[]= (String[])results.get(0);//shud be the first row only.
            // The disable acts on the whole table; once it takes effect, a later trigger on the
            // same table reads DISABLED, so the table is recorded once.
            if(result[0].equalsIgnoreCase("ENABLED")){
                String tableName = result[1];
                log.debug("Disabling triggers on table "+tableName);
                sql ="ALTER TABLE "+result[1]+" DISABLE ALL TRIGGERS";
                ExecuteSql(sql, "A");
                TABLES_WITH_TRIGGERS_DIABLED.add(tableName);            
            }            
    }


    /**
     * Returns false when the trigger is missing from either side, or when it is present in both
     * but its description, when clause or body differ.
     * 
     * @param trigger_name name of the trigger to compare
     * @return true if both definitions match
     */
    private boolean isTriggerSame(String trigger_name){
        // Starts true, becomes false if either side lacks the trigger, and otherwise ends as the
        // AND of the three field comparisons.
        boolean isTriggerSame = true;//assume it is same
        // Check for trigger existing on both source and target db
        HashMap bpTrigger = (HashMap) MTriggers.get(trigger_name);
        HashMap dbTrigger = (HashMap) MTTriggers.get(trigger_name);
        if( bpTrigger == null || dbTrigger == null ){
            isTriggerSame = false;
        }
    
        if(isTriggerSame){
            // if trigger names match check for different description or code
            isTriggerSame = MTriggers.get(trigger_name).get("description").equals(MTTriggers.get(trigger_name).get("description")) &&
            MTriggers.get(trigger_name).get("when_clause").equals(MTTriggers.get(trigger_name).get("when_clause")) &&
            MTriggers.get(trigger_name).get("trigger_body").equals(MTTriggers.get(trigger_name).get("trigger_body"));
        }
    
        return isTriggerSame;
    }

    //------- Executes all the Sql Statement for OEM Application Objects

    private Object ExecuteSql(String stmt, String stmttype) {
        log.info("\n" + stmt + ";\n");
        ResultSet rs = null;
        ArrayList<String[]> aList = new ArrayList<String[]>();
        String[] selectedRow = null;

        try {
            // In this path, SQL NULLs become empty strings so callers can compare columns without
            // null checks.
            if (stmttype.equals("S")) {
                rs = statement.executeQuery(stmt);
                ResultSetMetaData rsmeta = rs.getMetaData();
                int colCount = rsmeta.getColumnCount();
                while (rs.next()) {
                    selectedRow = new String[colCount];
                    for (int i = 0; i < colCount; i++) {
                        selectedRow[i] = rs.getString(i + 1);
                        if (selectedRow[i] == null) {
                            selectedRow[i] = "";
                        }
                    }
                    aList.add(selectedRow);
                }

                rs.close();
                return aList;
            } else if (stmttype.equals("CT")) { // Commit Transaction
                conn.commit();
                log.debug("\n--Transaction Committed\n");
                return null;
            } else if (stmttype.equals("A") && opt_u == true) {
                conn.setAutoCommit(false);
                rs = statement.executeQuery(stmt);
                log.debug("\n--Transaction Committed\n");
                return null;
            } else {
                // With opt_u false, control falls through to the final return without touching the
                // database, so the statement is only logged.
                if (opt_u == true) { // support UPDATE and SELECT statements
                    int noOfRows = 0;
                    // Chosen by text, not by type code: statements that start with SELECT return
                    // rows, and unlike type S, null columns stay null.
                    if (stmt.toUpperCase().trim().startsWith("SELECT")) {
                        rs = statement.executeQuery(stmt);
                        ResultSetMetaData rsmeta = rs.getMetaData();
                        int colCount = rsmeta.getColumnCount();
                        while(rs.next()) {
                            selectedRow = new String[colCount];
                            for(int i=1;i<=colCount;i++) {
                                selectedRow[i - 1] = rs.getString(i);
                                }
                            aList.add(selectedRow);
                            }
                        rs.close();
                        return aList;
                    } //if select
                    else {//non select statement
                        noOfRows = statement.executeUpdate(stmt);
                        // The affected row count is returned as the single element, e.g. {"3"} for
                        // three updated rows.
                        return new String[] { "" + noOfRows };
                    }
                }//if opt-u is true
            } // If of stmttype.equals()
        } catch (SQLException e) {
            // A recoverable exception is taken as a lost connection and goes to GraceExit before
            // the ignore list is checked.
            if (e instanceof SQLRecoverableException ) {
                log.error("Error while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                log.error(e.getMessage(), e);
                GraceExit(1);
            }

            // Check whether this error can be ignored
            String errorCode = Integer.toString(e.getErrorCode());

            if (IgError.containsKey(errorCode)) {
                // The three known codes set retry flags at debug level; any other listed code logs
                // a warning.
                if (errorCode.contains("2429")) {// Ignore ORA-02429 and execute the script dropping the primary keys
                    log.debug("Ignorable error occurred while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                    DropPrimKey = true;
                    log.debug("Ignoring: ORA-02429. Will try again after dropping primary key\n");
                } else if (errorCode.contains("955")) {// Ignore ORA-00955 and execute the script after dropping existing
                                                       // index
                    log.debug("Ignorable error occurred while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                    dropIndexFirst = true;
                    log.debug("Ignoring: ORA-00955. Will try again after dropping existing index\n");
                } else if (errorCode.contains("1452")) {
                    log.debug("Ignorable error occurred while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                    makeIndexUnusable = true;
                    log.debug("Ignoring: ORA-01452. Will try again after dropping existing index\n");
                } else {
                    log.warn("Ignorable error occurred while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                    log.warn("WARNING: " + e.getErrorCode() + IgError.get(errorCode) + " occured - Ignoring it");
                }
            } else {
                // A code not in IgError counts as a real failure: the count goes up and
                // GraceExit(1) is called.
                sqlErrorsCount++;
                log.error("Error while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                log.error(e.getMessage(), e);
                GraceExit(1);
            }
        }        // SQL Catch Block

        return new String[] { "" };
    }

    /**
     * Same behaviour as the two-argument ExecuteSql, but it runs on the given connection through a
     * new Statement that it closes on each successful path; the conn parameter hides the field of
     * the same name.
     */
    private Object ExecuteSql(String stmt, String stmttype, Connection conn) {

		log.info("\n" + stmt + ";\n");
		ResultSet rs = null;
		ArrayList<String[]> aList = new ArrayList<String[]>();
		String[] selectedRow = null;

        try {
			// Created per call, so the shared statement field plays no part here.
			Statement statement = conn.createStatement();
			if (stmttype.equals("S")) {
				rs = statement.executeQuery(stmt);
				ResultSetMetaData rsmeta = rs.getMetaData();
				int colCount = rsmeta.getColumnCount();
				while (rs.next()) {
					selectedRow = new String[colCount];
					for (int i = 0; i < colCount; i++) {
						selectedRow[i] = rs.getString(i + 1);
						if (selectedRow[i] == null) {
							selectedRow[i] = "";
						}
					}
					aList.add(selectedRow);
				}

				rs.close();
				statement.close();
				return aList;
			} else if (stmttype.equals("CT")) { // Commit Transaction
				// The commit goes to the connection passed in, not to the field.
				conn.commit();
				log.debug("\n--Transaction Committed\n");
				statement.close();
				return null;
			} else if (stmttype.equals("A") && opt_u == true) {

				conn.setAutoCommit(false);
				rs = statement.executeQuery(stmt);
				log.debug("\n--Transaction Committed\n");
				statement.close();
				return null;
			} else {
				if (opt_u == true) { // support UPDATE and SELECT statements
					int noOfRows = 0;
					if (stmt.toUpperCase().trim().startsWith("SELECT")) {

						rs = statement.executeQuery(stmt);
						ResultSetMetaData rsmeta = rs.getMetaData();
						int colCount = rsmeta.getColumnCount();
						while(rs.next()) {
							selectedRow = new String[colCount];
							for(int i=1;i<=colCount;i++) {
								selectedRow[i - 1] = rs.getString(i);
							}
							aList.add(selectedRow);
						}
						rs.close();
						statement.close();
						return aList;
					} // if select
					else {
						//non select statement
						noOfRows = statement.executeUpdate(stmt);
						statement.close();
						return new String[] { "" + noOfRows };

					}

				} // if opt-u is true
			} // If of stmttype.equals()
        } catch (SQLException e) {
            // Error handling matches the two-argument overload, including the flags and
            // sqlErrorsCount updates on the shared object.
            if (e instanceof SQLRecoverableException ) {
                log.error("Error while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                log.error(e.getMessage(), e);
                GraceExit(1);
            }
            // Check whether this error can be ignored

			String errorCode = Integer.toString(e.getErrorCode());
			if (IgError.containsKey(errorCode)) {
				if (errorCode.contains("2429")) {// Ignore ORA-02429 and execute the script dropping the primary keys
					log.debug("Ignorable error occurred while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
					DropPrimKey = true;
					log.debug("Ingoring: ORA-02429. Will try again after dropping primary key\n");
				} else if (errorCode.contains("955")) {// Ignore ORA-00955 and execute the script after dropping existing
														// index
					log.debug("Ignorable error occurred while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
					dropIndexFirst = true;
					log.debug("Ingoring: ORA-00955. Will try again after dropping existing index\n");
				} else if (errorCode.contains("1452")) {
					log.debug("Ignorable error occurred while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
					makeIndexUnusable = true;
					log.debug("Ignoring: ORA-01452. Will try again after dropping existing index\n");
				} else {
					log.warn("Ignorable error occurred while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
					log.warn("WARNING: " + e.getErrorCode() + IgError.get(errorCode) + " occured - Ignoring it");
				}
			} else {
				sqlErrorsCount++;
				log.error("Error while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
				log.error(e.getMessage(), e);
				GraceExit(1);
			}

        }        // SQL Catch Block

		return new String[] { "" };
	}

    /**
     * @param targetSchema name of the schema to which current_schema is set
     */
    private void SetCurrentSchema(String targetSchema) {
        log.info("\nSetting Current Schema to "+targetSchema);
        // The schema name is concatenated unquoted, so it must be a plain identifier.
        String sql = "Alter Session Set Current_Schema="+targetSchema;
        try {
            conn.setAutoCommit(false);
            // Sent as type A, so the ALTER SESSION runs only when opt_u is set.
            ExecuteSql(sql,"A");
            }
        catch(SQLException e){
            log.error("Error while executing SQL: "+sql);
            log.error(e.getMessage(),e);
            if (e instanceof SQLRecoverableException ) {
                GraceExit(1);
                }
        }
    }

}
