/*
 * Loads schema metadata for an upgrade into in-memory maps from two sources. The "MD" loaders read
 * the ci_md_* metadata tables, limited to one owner flag; the Ext loaders read Oracle dictionary
 * views for the current schema, the user or the target user. Each loader builds a SELECT, may
 * append an " and (...)" filter built from comma-separated LIKE patterns, and runs it with
 * ExecuteSql(sql, "S"). It then reads each returned String[] row by column position and stores it
 * in a HashMap keyed by object name. Only the MD loaders catch exceptions: they log the error and
 * call GraceExit(1).
 */
package com.oracle.ouaf.oem.install;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;

public class OraSchUpg{
	/**
	 * Owner flag compared with owner_flg in every ci_md_* query; it is spliced into the SQL inside
	 * single quotes.
	 */
	String ownerFlag_m = "";
	/**
	 * Schema name for the dba_mview_log* queries, where it is compared after upper(), so its case
	 * does not matter.
	 */
	String targetUser = "";

	/**
	 * Rule type to a comma-separated list of LIKE patterns. The "TABLE" entry is pasted into the
	 * SQL as written, so each pattern must carry its own quotes, e.g. 'CI_%','SC_%'.
	 */
	HashMap<String, String> MRule = new HashMap<>();
	/**
	 * Rules for the metadata queries; only the "INDEX" entry is read here, and each of its
	 * patterns is wrapped in upper().
	 */
	HashMap<String, String> MRule_m = new HashMap<>();
	/**
	 * Index name to a map holding table_name, index_type and uniqueness.
	 */
	HashMap<String, HashMap> MIndexes = new HashMap<>();
	/**
	 * Index name to its column names joined by commas in seq_num order, e.g. "ACCT_ID,EFF_DT".
	 */
	HashMap<String, String> MIndCols = new HashMap<>();
	/**
	 * Primary-key constraint id to its column names joined by commas in seq_num order.
	 */
	HashMap<String, String> MKeyCols = new HashMap<>();
	/**
	 * Table name to its details; ExtTables and ExtTablesOUA both write here with different entry
	 * keys, and the later call replaces an entry for the same table.
	 */
	HashMap<String, HashMap> MTTables = new HashMap<>();
	/**
	 * "TABLE.COLUMN" to that column's data_type, presca, nullable and data_default.
	 */
	HashMap<String, HashMap> MTTabCols = new HashMap<>();
	HashMap<String, HashMap> MTMViewLogs = new HashMap<>();
	/**
	 * Keyed by log name and column name joined with no separator; each value holds only CNAME.
	 */
	HashMap<String, HashMap> MTMVLogCols = new HashMap<>();
	/**
	 * Scratch map overwritten on every row, so after a load it holds only the last row's values.
	 */
	HashMap<String, String> LTTabCols = new HashMap<>();
	Logger log;

	{
		log = LoggerFactory.getLogger(getClass().getName());
	}

	/**
	 * Fills MIndexes from ci_md_idx. The index is marked 'IOT - TOP' when its table appears as a
	 * key_tbl_name in ci_md_tbl.
	 */
	private void LoadIndexesMD() {
		String sql = "";
		String[] arrayContents = null;
		String table_name, index_name, index_type, uniqueness;
		ArrayList arrayref = null;
		String Rule = "";

		log.info("\n--Extracting the Index information from the target database\n");
		sql = "select trim(b.tbl_name), trim(b.idx_cd), "
				+ "(case when exists (select 1 from ci_md_tbl k where k.key_tbl_name = b.tbl_name) "
				+ "then 'IOT - TOP' else 'NORMAL' end) index_type,"
				+ "(case when UNIQUE_SW = 'Y' then 'UNIQUE' else 'NONUNIQUE' end) uniqueness"
				+ " from ci_md_idx b" + " where b.tbl_name in (select tbl_name from ci_md_tbl where owner_flg = '"
				+ ownerFlag_m + "')";
		// Null means no table filter; any other value is added to the WHERE clause together with
		// the index patterns.
		String inclusion = getUpperCaseInclusion("TABLE", "b.tbl_name", true);
		if (inclusion != null) {
			// When index rules exist, the trailing ") and (" lets the index terms that follow form
			// a second group, which the ")" added below closes.
			Rule += inclusion + (MRule_m.get("INDEX") != null ? ") and (" : "");
		}

		if (MRule_m.get("INDEX") != null) {
			String[] indexes = MRule_m.get("INDEX").split(",");
			for (String index : indexes) {
				// With INDEX = 'XC1%','XC2%' the loop builds " rtrim(b.idx_cd) like upper('XC1%')
				// OR rtrim(b.idx_cd) like upper('XC2%') OR".
				Rule += " rtrim(b.idx_cd) like upper(" + index + ") OR";
			}
			// Drops the last "OR" and leaves a trailing space, so the ")" added below closes the
			// group cleanly.
			Rule = Rule.substring(0, Rule.length() - 2);
		}

		if (!Rule.equals("")) {
			// Only a leading lowercase " or" is replaced with "("; index terms begin with "
			// rtrim", so they are left as they are, and the " and (" added to sql opens their
			// group.
			Rule = Rule.replaceAll("^ or", "(");
			Rule += ")";
			sql += " and (" + Rule;
		}

		try {
			arrayref = (ArrayList) ExecuteSql(sql, "S");
			for (int i = 0; i < arrayref.size(); i++) {
				arrayContents = (String[]) arrayref.get(i);
				table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
				index_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
				index_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
				uniqueness = OraDbiHelper.returnBlankIfNull(arrayContents, 3);

				HashMap<String, String> entry = new HashMap<>();
				entry.put("table_name", table_name);
				entry.put("index_type", index_type);
				entry.put("uniqueness", uniqueness);
				// A duplicate index name replaces the earlier entry.
				MIndexes.put(index_name, entry);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			GraceExit(1);
		}

		log.debug("Indexes from Metadata \n");
		MIndexes.entrySet().forEach(entry -> {
			log.debug("key is: " + entry.getKey() + "\n");
			log.debug("Value is: " + entry.getValue() + "\n");
		});
	}

	/**
	 * Fills MIndCols by folding the ordered rows of each index into one comma-separated string.
	 */
	private void LoadIndColsMD() {
		String sql;
		String[] arrayContents = null;
		String index_name, column_name, prev_index = "", col_list = "", Rule = "";
		ArrayList arrayref = null;

		log.info("\n--Extracting the Index definition from the target database\n");
		sql = "select trim(a.idx_cd),trim(a.fld_name),a.seq_num from ci_md_idx_fld a, ci_md_idx b where "
				+ "a.idx_cd = b.idx_cd and a.owner_flg=b.owner_flg AND b.tbl_name in (select tbl_name from ci_md_tbl where owner_flg = '"
				+ ownerFlag_m + "')";
		String inclusion = getUpperCaseInclusion("TABLE", "b.tbl_name", true);
		if (inclusion != null) {
			Rule += inclusion + (MRule_m.get("INDEX") != null ? " ) and (" : "");
		}

		if (MRule_m.get("INDEX") != null) {
			String[] indexes = MRule_m.get("INDEX").split(",");
			for (String index : indexes) {
				Rule += " rtrim(a.idx_cd) like upper(" + index + ") OR";
			}
			Rule = Rule.substring(0, Rule.length() - 2);
		}

		if (!Rule.equals("")) {
			Rule = Rule.replaceAll("^ or", "(");
			Rule += ")";
			sql += " and (" + Rule;
		}

		// The grouping loop below depends on this order, because it needs every row of one index
		// to be adjacent and sorted by seq_num.
		sql += " ORDER BY a.idx_cd, a.seq_num";

		try {
			arrayref = (ArrayList) ExecuteSql(sql, "S");
			for (int i = 0; i < arrayref.size(); i++) {
				arrayContents = (String[]) arrayref.get(i);
				index_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
				column_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
				// Rows (I1,A), (I1,B), (I2,C) give I1 = "A,B" when I2 arrives, and the put after
				// the loop stores I2 = "C".
				if (prev_index.equals("")) {
					prev_index = index_name;
					col_list = column_name;
				} else {
					// A new index name means the previous group is complete, so it is stored and a
					// new list starts.
					if (!index_name.equals(prev_index)) {
						MIndCols.put(prev_index, col_list);
						prev_index = index_name;
						col_list = column_name;
					} else {
						// Each added column is stored at once, which keeps the map current while a
						// group is still growing.
						col_list = col_list + "," + column_name;
						if (!prev_index.equals("")) {
							MIndCols.put(prev_index, col_list);
						}
					}
				}
			}
			// Stores the last group, which the loop never closes; with no rows at all it stores an
			// empty key mapped to an empty list.
			MIndCols.put(prev_index, col_list);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			GraceExit(1);
		}

		log.debug("Index Cols from Metadata \n");
		MIndCols.entrySet().forEach(entry -> {
			log.debug("key is: " + entry.getKey() + "\n");
			log.debug("Value is: " + entry.getValue() + "\n");
		});
	}

	/**
	 * Fills MKeyCols with primary-key column lists from ci_md_const, grouped the same way as
	 * LoadIndColsMD. Only the table filter applies here.
	 */
	private void LoadKeyColsMD() {
		String sql;
		ArrayList arrayref = null;
		String[] arrayContents = null;
		String constraint_name, column_name, prev_con = "", col_list = "", Rule = "";

		sql = "select trim(a.const_id),trim(a.fld_name),a.seq_num from ci_md_const_fld a, ci_md_const b "
				+ " where a.const_id = b.const_id and b.const_type_flg = 'PK' "
				+ " and a.owner_flg=b.owner_flg AND b.tbl_name in (select tbl_name from ci_md_tbl where owner_flg = '"
				+ ownerFlag_m + "')";
		String inclusion = getUpperCaseInclusion("TABLE", "b.tbl_name", true);
		if (inclusion != null) {
			Rule += inclusion;
		}
		if (!Rule.equals("")) {
			Rule = Rule.replaceAll("^ or", "(");
			Rule += ")";
			sql += " and (" + Rule;
		}

		// Keeps each constraint's rows adjacent and in column order, which the grouping loop
		// needs.
		sql += " ORDER BY a.const_id, a.seq_num";
		try {
			arrayref = (ArrayList) ExecuteSql(sql, "S");
			for (int i = 0; i < arrayref.size(); i++) {
				arrayContents = (String[]) arrayref.get(i);
				constraint_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
				column_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
				if (prev_con.equals("")) {
					prev_con = constraint_name;
					col_list = column_name;
				} else {
					if (!constraint_name.equals(prev_con)) {
						MKeyCols.put(prev_con, col_list);
						prev_con = constraint_name;
						col_list = column_name;
					} else {
						col_list = col_list + "," + column_name;
						if (!prev_con.equals("")) {
							MKeyCols.put(prev_con, col_list);
						}
					}
				}
			}
			MKeyCols.put(prev_con, col_list);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			GraceExit(1);
		}

		log.debug("Key Cols from Metadata \n");
		MKeyCols.entrySet().forEach(entry -> {
			log.debug("key is: " + entry.getKey() + "\n");
			log.debug("Value is: " + entry.getValue() + "\n");
		});

	}

	/**
	 * Fills MTMViewLogs from dba_mview_logs for targetUser, keyed by master table name.
	 */
	private void ExtMVLogsOUA() {
		String sql;
		String Rule = "";
		ArrayList arrayRef = null;
		String[] arrayContents = null;
		String mv_log_name, mv_sequence;
		String[] rows;

		log.info("\n--Extracting the Materialized view information from the target database ");
		sql = "select a.master mv_log_name,a.SEQUENCE from dba_mview_logs a where a.log_owner = upper('" + targetUser
				+ "')";

		if (MRule.get("TABLE") != null) {
			rows = MRule.get("TABLE").split(",");
			for (String element : rows) {
				String row = element;
				// Each TABLE pattern adds " or a.master like <pattern>"; below, the leading " or"
				// becomes "(" and a ")" is added, giving " and ( a.master like 'CI_%' or a.master
				// like 'SC_%')".
				Rule += " or a.master like " + row;
			}
		}
		if (!Rule.equals("")) {
			Rule = Rule.replaceAll("^ or", "(");
			Rule += ")";
			sql += " and " + Rule;
		}

		arrayRef = (ArrayList) ExecuteSql(sql, "S");
		for (int i = 0; i < arrayRef.size(); i++) {
			arrayContents = (String[]) arrayRef.get(i);
			mv_log_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
			mv_sequence = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
			HashMap<String, String> entry = new HashMap<>();
			entry.put("TNAME", mv_log_name);
			entry.put("MVSEQUENCE", mv_sequence);
			MTMViewLogs.put(mv_log_name, entry);
		}
	}

	/**
	 * Fills MTMVLogCols from dba_mview_log_filter_cols for targetUser, filtered by the same TABLE
	 * patterns.
	 */
	private void ExtMVLogColsOUA() {
		String sql;
		String Rule = "";
		ArrayList arrayRef = null;
		String[] arrayContents = null;
		String mv_log_name, mv_log_col_name;
		String[] rows;

		log.info("\n Extracting the materialized view log columns information from target database");
		sql = "select a.name mv_log_name, a.column_name mv_log_col_name from dba_mview_log_filter_cols a where a.owner= upper('"
				+ targetUser + "')";
		if (MRule.get("TABLE") != null) {
			rows = MRule.get("TABLE").split(",");
			for (String element : rows) {
				String row = element;
				Rule += " or a.name like " + row;
			}

		}

		if (!Rule.equals("")) {
			Rule = Rule.replaceAll("^ or", "(");
			Rule += ")";
			sql += " and " + Rule;
		}
		sql += " order by a.name, a.column_name";

		arrayRef = (ArrayList) ExecuteSql(sql, "S");
		for (int i = 0; i < arrayRef.size(); i++) {
			arrayContents = (String[]) arrayRef.get(i);
			mv_log_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
			mv_log_col_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
			// Only the log name is written here, so after the loop LTTabCols keeps the last row's
			// log name.
			LTTabCols.put("mv_log_name", mv_log_name);
			HashMap<String, String> entry = new HashMap<>();
			entry.put("CNAME", mv_log_col_name);
			// With no separator, the key for log "T1" and column "X" is "T1X".
			MTMVLogCols.put(mv_log_name + mv_log_col_name, entry);
		}
	}

	/**
	 * Fills MTTables from all_tables for the current schema, adding each table's primary-key name
	 * and its temporary-table settings.
	 */
	private void ExtTables() {
		String sql = "";
		String[] arrayContents = null;
		String table_name, constraint_name, iot_type, temporary, duration;
		ArrayList arrayref = null;
		String Rule = "";

		log.info("\n--Extracting the table information from the target database\n");
		// DECODE turns a temporary table's duration into the matching ON COMMIT clause; any other
		// value becomes null.
		sql = "select t.table_name, k.constraint_name, t.iot_type,t.temporary, "
				+ "DECODE(t.duration,'SYS$TRANSACTION','ON COMMIT DELETE ROWS','SYS$SESSION','ON COMMIT PRESERVE ROWS',NULL)"
				+ " from all_tables t, all_constraints k";
		// The (+) outer joins keep tables with no primary key; their constraint name comes back
		// null.
		sql += " where t.table_name = k.table_name(+) and k.constraint_type(+) = 'P' and t.owner=sys_context( 'userenv','current_schema') and k.owner(+)=t.owner";
		String inclusions = getInclusions("TABLE", "t.table_name", false);
		if (inclusions != null) {
			Rule += inclusions;
		}
		// Patterns from the "+TABLE" rule are added after those from "TABLE", so both sets end up
		// in one OR group.
		inclusions = getInclusions("+TABLE", "t.table_name", false);
		if (inclusions != null) {
			Rule += inclusions;
		}

		if (!Rule.equals("")) {
			Rule = Rule.replaceAll("^ or", "(");
			Rule += ")";
			sql += " and " + Rule;
		}

		arrayref = (ArrayList) ExecuteSql(sql, "S");
		for (int i = 0; i < arrayref.size(); i++) {
			arrayContents = (String[]) arrayref.get(i);
			table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
			constraint_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
			iot_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
			temporary = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
			duration = OraDbiHelper.returnBlankIfNull(arrayContents, 4);
			HashMap<String, String> entry = new HashMap<>();
			entry.put("CONST", constraint_name);
			entry.put("IOT", iot_type);
			entry.put("TEMPORARY", temporary);
			entry.put("DURATION", duration);
			MTTables.put(table_name, entry);
		}

		log.debug("Tables from DB \n");
		MTTables.entrySet().forEach(entry -> {
			log.debug("key is: " + entry.getKey() + "\n");
			log.debug("Value is: " + entry.getValue() + "\n");
		});
	}

	// For OUA Schema
	private void ExtTablesOUA() {
		// Fills MTTables from user_tables instead, storing the primary key's status, validated and
		// rely flags in place of the temporary-table fields.
		String sql = "";
		String[] arrayContents = null;
		String table_name, constraint_name, iot_type, validated, rely, status;
		ArrayList arrayref = null;
		String Rule = "";

		log.info("\n--Extracting the table information from the target database\n");
		// The DECODE calls turn dictionary values into constraint keywords; rely maps anything
		// other than RELY to NORELY, including tables with no primary key.
		sql = "select t.table_name, k.constraint_name,DECODE(k.status,"
				+ "'DISABLED','DISABLE','ENABLED','ENABLE') status,decode(k.validated,"
				+ "'VALIDATED','VALIDATE','NOT VALIDATED','NOVALIDATE') validated, "
				+ "decode(k.rely,'RELY','RELY','NORELY') rely,t.iot_type from user_tables "
				+ "t,user_constraints k ";
		sql += " where t.table_name = k.table_name(+) and k.constraint_type(+)='P'";
		if (MRule.get("TABLE") != null) {
			String[] rows = MRule.get("TABLE").split(",");
			for (String element : rows) {
				String row = element;
				Rule += " or t.table_name like " + row;
			}
		}
		if (!Rule.equals("")) {
			Rule = Rule.replaceAll("^ or", "(");
			Rule += ")";
			sql += " and " + Rule;
		}

		arrayref = (ArrayList) ExecuteSql(sql, "S");
		for (int i = 0; i < arrayref.size(); i++) {
			arrayContents = (String[]) arrayref.get(i);
			table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
			constraint_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
			status = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
			validated = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
			rely = OraDbiHelper.returnBlankIfNull(arrayContents, 4);
			iot_type = OraDbiHelper.returnBlankIfNull(arrayContents, 5);
			HashMap<String, String> entry = new HashMap<>();
			entry.put("CONST", constraint_name);
			entry.put("status", status);
			entry.put("IOT", iot_type);
			entry.put("validated", validated);
			entry.put("rely", rely);
			MTTables.put(table_name, entry);
		}
	}

	/**
	 * Fills MTTabCols with each column's type, size text, nullability and default for tables in
	 * the current schema.
	 */
	private void ExtTabCols() {
		String sql;
		String[] arrayContents = null;
		String table_name, column_name, data_type, presca, nullable, data_default;
		ArrayList arrayref = null;
		String Rule = "";

		log.info("\n--Extracting the table definitions from the target database\n");
		// presca is "(precision,scale)" when precision is set, e.g. NUMBER(10,2) gives "(10,2)".
		// Otherwise CHAR and VARCHAR2 use the character length, RAW and unlisted types use the
		// byte length, and the listed types such as DATE and CLOB get null.
		sql = "select c.table_name,c.column_name,c.data_type,"
				+ "decode(c.data_precision, null, decode(c.data_type,'DATE', null,'TIMESTAMP(6)',null,'LONG', null,'RAW', '('||c.data_length||')'"
				+ ",'LONG RAW', null,'BLOB', null,'CLOB', null,'NCLOB', null,'BFILE', null,'SDO_GEOMETRY',null,'NUMBER', null,'XMLTYPE', null,'CHAR','(' || C.CHAR_LENGTH ||')','VARCHAR2','(' || C.CHAR_LENGTH ||')','('||c.data_length||')')"
				+ "\t\t, '('||c.data_precision||','||c.data_scale||')') presca," + "nullable,data_default "
				+ "from all_tab_columns c,all_tables t where c.table_name = t.table_name and t.owner=c.owner and t.owner=sys_context( 'userenv', 'current_schema' )";
		String inclusions = getInclusions("TABLE", "t.table_name", false);
		if (inclusions != null) {
			Rule += inclusions;
		}
		inclusions = getInclusions("+TABLE", "t.table_name", false);
		if (inclusions != null) {
			Rule += inclusions;
		}

		if (!Rule.equals("")) {
			Rule = Rule.replaceAll("^ or", "(");
			Rule += ")";
			sql += " and " + Rule;
		}
		sql += " order by c.table_name, c.column_id";

		arrayref = (ArrayList) ExecuteSql(sql, "S");
		for (int i = 0; i < arrayref.size(); i++) {
			arrayContents = (String[]) arrayref.get(i);
			table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
			column_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
			data_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
			presca = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
			nullable = OraDbiHelper.returnBlankIfNull(arrayContents, 4);
			data_default = OraDbiHelper.returnBlankIfNull(arrayContents, 5);
			// LTTabCols is overwritten on each row, so it ends with the last column's values and
			// processed_ind "N".
			LTTabCols.put("table_name", table_name);
			LTTabCols.put("column_name", column_name);
			LTTabCols.put("data_type", data_type);
			LTTabCols.put("presca", presca);
			LTTabCols.put("nullable", nullable);
			LTTabCols.put("data_default", data_default);
			LTTabCols.put("processed_ind", "N");
			HashMap<String, String> entry = new HashMap<>();
			entry.put("data_type", data_type);
			entry.put("presca", presca);
			entry.put("nullable", nullable);
			entry.put("data_default", data_default);
			// Entries go into a HashMap, so the column_id order from the query is not kept.
			MTTabCols.put(table_name + "." + column_name, entry);
		}

		log.debug("Table Cols from DB \n");
		MTTabCols.entrySet().forEach(entry -> {
			log.debug("key is: " + entry.getKey() + "\n");
			log.debug("Value is: " + entry.getValue() + "\n");
		});
	}

}
