/*
 * Brings a target Oracle schema's tables and columns in line with the source column rows held in
 * LTabCols, sending each statement to ExecuteSql. CreateNewTablesOUA walks MTables and, for each
 * table that MTTables lacks, builds one CREATE TABLE from that table's LTabCols rows and then
 * ALTERs in the column defaults, marking each used row processed_ind Y. UpgColumnsOUA and
 * UpgColumns then walk LTabCols, skip marked rows, and compare the rest with MTTabCols under the
 * key table_name.column_name, modifying type, default or nullability or adding the column.
 * Creating tables first keeps the column pass from re-adding columns of new tables, and all maps
 * must be filled before these methods run.
 */
package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is used to upgrade the Oracle schemas. 
 *
 */
public class OraSchUpg {
	/**
	 * When set, UpgColumnsOUA lets comparePrecision decide whether a NUMBER or VARCHAR2 column
	 * whose type already matches is altered.
	 */
	boolean opt_e = false;
	/**
	 * When set, an IOT table is created with its inline primary key but without the ORGANIZATION
	 * INDEX clause.
	 */
	boolean opt_x = false;
	
	// TableSQLExt Hashmap contains the SQL to be added with CREATE TABLE, INDEX, LOB etc.  This will have the table storage options as HashMap
	HashMap<String, HashMap> TableSQLExt = new HashMap<String, HashMap>();
	// MTables contains the Missing tables
	HashMap<String, HashMap> MTables = new HashMap<String, HashMap>();
	// MIndCols keeps the column list keyed by Index/Constraint name
	HashMap<String, String> MIndCols = new HashMap<String, String>();
	// MTTables will contain all the tables from target
	HashMap<String, HashMap> MTTables = new HashMap<String, HashMap>();
	// MTTabCols will contain the target columns keyed by table_name.column_name
	HashMap<String, HashMap> MTTabCols = new HashMap<String, HashMap>();

	// LTabCols will contain the list of all Tabcols
	ArrayList<HashMap<String,String>> LTabCols = new ArrayList<HashMap<String,String>>();

	Logger log = LoggerFactory.getLogger(this.getClass().getName());
	
	// *******************************************************
	// CreateNewTablesOUA  Fn creates new tables in the target schema
	// *******************************************************
	@SuppressWarnings("unchecked")
	private void CreateNewTablesOUA() {
		String table_name = "";
		HashMap href = null;
		String sql = "";
		String alt = "";
		// 0 until the table's first column is written, then 1; it drives both the comma separator
		// and the early exit from the column loop.
		int chk = 0;
		String StoKey = "";
		// Defaults are kept out of the CREATE TABLE; they are queued here as ALTER ... MODIFY
		// statements and run once the table exists.
		ArrayList<String> DefVal = 	new ArrayList<String>();
		int parallelism = 0;
		// Collects the LOB clauses of the current table and is reset at the top of each loop pass.
		String StorageInfo = "";
		
		log.info("\n--Creating the missing tables\n" );

		Iterator<String> itr = MTables.keySet().iterator();
		while(itr.hasNext()) {
			StorageInfo = "";
			table_name = (String) itr.next();
			// Tables already in the target are skipped even when MTables lists them.
			if(MTTables.get(table_name) == null ) {
				chk = 0;
				sql = "CREATE TABLE "+table_name+  " (";
				StoKey = table_name;
				for( int i = 0; i < LTabCols.size(); i++) {
					href = LTabCols.get(i);
					if(href.get("table_name").equals(table_name)) {
						if(chk == 1) {
							sql = sql + ",";
						}
						// For example, rows A NUMBER (10) N and B VARCHAR2 (30) Y of table T build
						// CREATE TABLE T ( A NUMBER (10) NOT NULL, B VARCHAR2 (30), with presca
						// appended exactly as stored.
						sql = sql + " " + href.get("column_name") + " " + href.get("data_type") + " " + href.get("presca");
						if(href.get("nullable").equals("N")) {
							sql = sql + " NOT NULL";
						}
						// Marking the row stops UpgColumnsOUA and UpgColumns from issuing an ADD
						// or MODIFY for a column this CREATE already defines.
						href.put("processed_ind", "Y");
						AddStorageInfo("LOB", table_name, (String)href.get("column_name"));
						// Each guard in this chain avoids a NullPointerException when the table
						// has no storage entry or the column has no LOB clause.
						if(TableSQLExt != null && TableSQLExt.get(table_name) != null && TableSQLExt.get(table_name).get("LOB") != null && ((HashMap)TableSQLExt.get(table_name).get("LOB")).get(href.get("column_name")) != null) {
							StorageInfo = StorageInfo + " " + ((HashMap)TableSQLExt.get(table_name).get("LOB")).get(href.get("column_name")) + " ";
						}
						if(!href.get("data_default").equals("")) {
							alt = "ALTER TABLE " + table_name + " MODIFY (" + href.get("column_name") + " DEFAULT " + href.get("data_default") + ")";
							DefVal.add(alt);
						}
						chk = 1;
					} else if(chk == 1) {
						// Columns of a table are contiguous in LTabCols
						break;
					}
				}
				// DURATION is only used for tables that are not IOT, placed right after the
				// closing parenthesis.
				String duration = (String) (MTables.get(table_name).get("DURATION"));
				if(MTables.get(table_name).get("IOT") != null && MTables.get(table_name).get("IOT").equals("IOT")) {
					// The primary key columns come from MIndCols under the constraint name; the
					// second closing parenthesis ends the column list.
					String constraint_name = (String) MTables.get(table_name).get("CONST");
					if(opt_x)
						sql = sql + ",CONSTRAINT " + constraint_name + " PRIMARY KEY (" + MIndCols.get(constraint_name) + "))";
					else
						sql = sql + ",CONSTRAINT " + constraint_name + " PRIMARY KEY (" + MIndCols.get(constraint_name) + ")) ORGANIZATION INDEX";
					// From here storage options are looked up by the constraint name instead of
					// the table name.
					StoKey = constraint_name;
					HashMap<String,String> entry = new HashMap<String,String>();
					entry.put("CONST", "");
					// The MTables entry is replaced by a map with an empty CONST and no IOT flag;
					// the iterator stays valid because replacing the value of an existing key is
					// not a structural change to a HashMap.
					MTables.put(table_name, entry);
					AddStorageInfo("INDEX", StoKey, "");
					// The lookup expects an entry for StoKey by now; LOB clauses go after the
					// index clause here but before the table clause in the other branch, and in
					// both only when that INDEX or TABLE entry exists.
					if(TableSQLExt.get(StoKey).get("INDEX") != null) {
						sql = sql + TableSQLExt.get(StoKey).get("INDEX") + " " + StorageInfo;
					}
				} else {
					sql = sql + ")";
					if(duration != null && !duration.equals("")) {
						sql = sql + " " + duration + " ";
					}
					AddStorageInfo("TABLE", StoKey, "");
					if(TableSQLExt.get(StoKey).get("TABLE") != null) {
						sql = sql + StorageInfo + " " + TableSQLExt.get(StoKey).get("TABLE") + " ";
					}
				}
				// Create Table
				ExecuteSql(sql,"C");
				// The queued defaults run only after the CREATE, since each ALTERs the new table.
				for( int i = 0; i < DefVal.size(); i++) {
					alt = (String) DefVal.get(i);
					ExecuteSql(alt, "A");
				}
				// A fresh list per table keeps one table's defaults from being replayed on the
				// next.
				DefVal = null;
				DefVal = new ArrayList<String>();
			}
		}
	}

	// *******************************************************
	// UpgColumnsOUA Fn compares all columns of all tables and modifies or adds the new columns if required
	// *******************************************************
	private void UpgColumnsOUA() {
		HashMap<String,String> href = null;
		String htref = "";
		String sql = "";
		
		log.info("\nUpgrading the columns ");
		
		for( int i = 0; i < LTabCols.size(); i++) {
			href = LTabCols.get(i);
			// Columns created by CreateNewTablesOUA or added earlier in this pass are skipped.
			if(href.get("processed_ind").equals("Y")) continue;
			String table_name = href.get("table_name");
			String column_name = href.get("column_name");
			String key = table_name+"."+column_name;
			// Check if Table and column name exists in target
			if(MTTabCols.get(key) != null) {
				// A difference in either data_type or presca triggers a MODIFY to the source
				// definition, for example target NUMBER (10) against source NUMBER (12).
				if(!href.get("data_type").equals(MTTabCols.get(key).get("data_type")) || !href.get("presca").equals(MTTabCols.get(key).get("presca"))) {
					if(opt_e && href.get("data_type").equals(MTTabCols.get(key).get("data_type"))  && (href.get("data_type").equals("NUMBER") || href.get("data_type").equals("VARCHAR2") ) ) {
						// Target presca is passed first, source second; a false result continues
						// the loop, so default and nullability are not compared for this column
						// either.
						if(!comparePrecision(MTTabCols.get(key).get("presca").toString(), href.get("presca")))
							continue;
					}
					// Triggers on the table are disabled for the MODIFY and re-enabled right after
					// it.
					sql = "ALTER TABLE " + table_name + " DISABLE ALL TRIGGERS"; 
					ExecuteSql(sql,"A");
					sql = "ALTER TABLE " + table_name + " MODIFY "+ column_name + " " + href.get("data_type") + " " + href.get("presca");
					ExecuteSql(sql,"A");
					sql = "ALTER TABLE " + table_name + " ENABLE ALL TRIGGERS";
					ExecuteSql(sql,"A");
				}
				// An empty source default is written as DEFAULT NULL, clearing any default in the
				// target.
				if(!href.get("data_default").equals(MTTabCols.get(key).get("data_default"))) {
					sql = "ALTER TABLE " + table_name + " MODIFY "+ column_name + " DEFAULT";
					if(href.get("data_default").equals(""))
						sql = sql + " NULL";
					else
						sql = sql + " " + href.get("data_default");
					ExecuteSql(sql,"A");
				}
				if(!href.get("nullable").equals(MTTabCols.get(key).get("nullable"))) {
					// Fill existing nulls with the default before making the column NOT NULL
					if(href.get("nullable").equals("N") && MTTabCols.get(key).get("nullable").equals("Y") && !href.get("data_default").equals("")) {
						sql = "ALTER TABLE " + table_name + " DISABLE ALL TRIGGERS";
						ExecuteSql(sql,"A");
						sql = "UPDATE "+table_name+" SET " + column_name + "=" + href.get("data_default") + " where " + column_name + " IS NULL";
						ExecuteSql(sql,"U");
						sql = "ALTER TABLE " + table_name + " ENABLE ALL TRIGGERS";
						ExecuteSql(sql,"A");
					}
					sql = "ALTER TABLE " + table_name + " MODIFY " + column_name + " ";
							
					if(href.get("nullable").equals("N")) {
						sql = sql + " NOT NULL";
					} else {
						sql = sql + " NULL";
					}
					ExecuteSql(sql,"A");
				}
			} else {
				// Add column
				sql = "ALTER TABLE " + table_name + " DISABLE ALL TRIGGERS";
				ExecuteSql(sql,"A");
				// Default and NOT NULL go into the ADD itself, for example ADD ( C VARCHAR2 (30)
				// DEFAULT 'X' NOT NULL ).
				sql = "ALTER TABLE " + href.get("table_name") + " ADD (" + href.get("column_name") + " " + href.get("data_type") + " " + href.get("presca");
				if(!href.get("data_default").equals("")) {
					sql = sql + " DEFAULT " + href.get("data_default");
				}
				if(href.get("nullable").equals("N")) {
					sql = sql + " NOT NULL";
				}
				// Marked so no later pass over LTabCols adds the column again.
				href.put("processed_ind", "Y");
				sql = sql + " )";
				ExecuteSql(sql,"A");
				sql = "ALTER TABLE " + table_name + " ENABLE ALL TRIGGERS";
				ExecuteSql(sql,"A");
				
			}
		}
	}


	// *******************************************************
	// UpgColumns Fn compares all columns of all tables and modifies or adds the new columns if required
	// *******************************************************
	private void UpgColumns() {
		HashMap<String,String> href = null;
		String sql = "";
		
		log.info("\nUpgrading the columns ");
		
		for( int i = 0; i < LTabCols.size(); i++) {
			href = LTabCols.get(i);
			if(href.get("processed_ind").equals("Y")) continue;
			String table_name = href.get("table_name");
			String column_name = href.get("column_name");
			// Unlike UpgColumnsOUA, rows whose table isExcluded reports for -TABLE are logged and
			// skipped.
			if(isExcluded("-TABLE", table_name)) {
				log.info(" excluding column: "+ column_name + " from table: " + table_name );
				continue;
			}
			String key = table_name+"."+column_name;
			// Check if Table and column name exists in target
			if(MTTabCols.get(key) != null) {
				// No opt_e precision check here: any difference in data_type or presca leads to a
				// MODIFY.
				if(!href.get("data_type").equals(MTTabCols.get(key).get("data_type")) || !href.get("presca").equals(MTTabCols.get(key).get("presca"))) {
					sql = "ALTER TABLE " + table_name + " DISABLE ALL TRIGGERS"; 
					ExecuteSql(sql,"A");
					sql = "ALTER TABLE " + table_name + " MODIFY "+ column_name + " " + href.get("data_type") + " " + href.get("presca");
					ExecuteSql(sql,"A");
					sql = "ALTER TABLE " + table_name + " ENABLE ALL TRIGGERS";
					ExecuteSql(sql,"A");
				}
				if(!href.get("data_default").equals(MTTabCols.get(key).get("data_default"))) {
					sql = "ALTER TABLE " + table_name + " MODIFY "+ column_name + " DEFAULT";
					if(href.get("data_default").equals(""))
						sql = sql + " NULL";
					else
						sql = sql + " " + href.get("data_default");
					ExecuteSql(sql,"A");
				}
				if(!href.get("nullable").equals(MTTabCols.get(key).get("nullable"))) {
					// Fill existing nulls with the default before making the column NOT NULL
					if(href.get("nullable").equals("N") && MTTabCols.get(key).get("nullable").equals("Y") && !href.get("data_default").equals("")) {
						sql = "ALTER TABLE " + table_name + " DISABLE ALL TRIGGERS";
						ExecuteSql(sql,"A");
						sql = "UPDATE "+table_name+" SET " + column_name + "=" + href.get("data_default") + " where " + column_name + " IS NULL";
						ExecuteSql(sql,"U");
						sql = "ALTER TABLE " + table_name + " ENABLE ALL TRIGGERS";
						ExecuteSql(sql,"A");
					}
					sql = "ALTER TABLE " + table_name + " MODIFY " + column_name + " ";
							
					if(href.get("nullable").equals("N")) {
						sql = sql + " NOT NULL";
					} else {
						sql = sql + " NULL";
					}
					ExecuteSql(sql,"A");
				}
			} else {
				// Add column
				sql = "ALTER TABLE " + table_name + " DISABLE ALL TRIGGERS";
				ExecuteSql(sql,"A");
				sql = "ALTER TABLE " + href.get("table_name") + " ADD (" + href.get("column_name") + " " + href.get("data_type") + " " + href.get("presca");
				if(!href.get("data_default").equals("")) {
					sql = sql + " DEFAULT " + href.get("data_default");
				}
				if(href.get("nullable").equals("N")) {
					sql = sql + " NOT NULL";
				}
				// Marked so no later pass over LTabCols adds the column again.
				href.put("processed_ind", "Y");
				sql = sql + " )";
				ExecuteSql(sql,"A");
				sql = "ALTER TABLE " + table_name + " ENABLE ALL TRIGGERS";
				ExecuteSql(sql,"A");
				
			}
		}
	}

}
