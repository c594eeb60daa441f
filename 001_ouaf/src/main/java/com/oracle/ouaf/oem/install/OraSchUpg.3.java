/*
 * Builds in-memory maps of a database schema (tables, columns, indexes, index and key columns,
 * constraints, triggers, views, sequences) from one of three sources: a blueprint file read record
 * by record through BPFILE, the ci_md metadata tables filtered by ownerFlag_m, or the target
 * database through the Ext* calls. Each blueprint reader consumes one record as length-prefixed
 * fields: a fixed-width decimal length, then that many characters. Readers must therefore be
 * called in the exact order the file lays out its records, or every later field is misaligned. All
 * loaders write into the same shared maps, which are keyed by object name, so a later load of the
 * same name overwrites an earlier one. Column data goes to both MTabCols and the ordered LTabCols
 * list.
 */
package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OraSchUpg
{
/**
 * Spliced into the metadata SQL as the owner filter on tables, constraints and table fields.
 */
String ownerFlag_m = "";
/**
 * When null, LoadDataBase also extracts triggers, views and sequences.
 */
String opt_m = null;
/**
 * Table name to a map with CONST (primary key name), IOT, TEMPORARY and DURATION.
 */
HashMap<String, HashMap> MTables = new HashMap<>();
/**
 * Keyed "TABLE.COLUMN", for example "CI_ACCT.ACCT_ID"; values hold data_type, presca, nullable and
 * data_default.
 */
HashMap<String, HashMap> MTabCols = new HashMap<>();
HashMap<String, HashMap> MIndexes = new HashMap<>();
/**
 * Index name to its column list, kept as one unsplit string.
 */
HashMap<String, String> MIndCols = new HashMap<>();
HashMap<String, String> MKeyCols = new HashMap<>();
HashMap<String, HashMap> MSequences = new HashMap<>();
HashMap<String, HashMap> MTriggers = new HashMap<>();
HashMap<String, HashMap> MViews = new HashMap<>();
HashMap<String, HashMap> MLoadKey = new HashMap<>();
/**
 * Keeps columns in load order. Unlike MTabCols, a repeated TABLE.COLUMN adds a second entry here
 * instead of replacing the first.
 */
ArrayList<HashMap<String, String>> LTabCols = new ArrayList<>();
/**
 * Shared read position for all blueprint readers; each Load* call advances it past exactly one
 * record.
 */
RandomAccessFile BPFILE = null;

Logger log  = LoggerFactory.getLogger(getClass().getName());

/**
 * Reads one column record. Five fields have two-digit lengths and the default has a six-digit
 * length. For example, a length field "07" parses to 7, so the next read takes 7 characters. A
 * non-numeric length makes Integer.parseInt throw NumberFormatException.
 */
private void LoadTabCols()
{
	String table_name_len = "";
	String table_name = "";
	String column_name_len = "";
	String column_name = "";
	String data_type_len = "";
	String data_type = "";
	String presca_len = "";
	String presca = "";
	String nullable_len = "";
	String nullable = "";
	String data_default_len = "";
	String data_default = "";
	HashMap<String, String> ltabentry;

	table_name_len = sysread(BPFILE,2);
	table_name = sysread(BPFILE,Integer.parseInt(table_name_len));
	column_name_len = sysread(BPFILE,2);
	column_name = sysread(BPFILE,Integer.parseInt(column_name_len));
	data_type_len = sysread(BPFILE,2);
	data_type = sysread(BPFILE,Integer.parseInt(data_type_len));
	presca_len = sysread(BPFILE,2);
	presca = sysread(BPFILE,Integer.parseInt(presca_len));
	nullable_len = sysread(BPFILE,2);
	nullable = sysread(BPFILE,Integer.parseInt(nullable_len));
	data_default_len = sysread(BPFILE,6);
	data_default = sysread(BPFILE,Integer.parseInt(data_default_len));
	// processed_ind starts at "N" for every loaded column.
	ltabentry = new HashMap<>();
	ltabentry.put("table_name",table_name);
	ltabentry.put("column_name",column_name);
	ltabentry.put("data_type",data_type);
	ltabentry.put("presca",presca);
	ltabentry.put("nullable",nullable);
	ltabentry.put("data_default",data_default);
	ltabentry.put("processed_ind","N");
	LTabCols.add(ltabentry);
	HashMap<String,String> entry = new HashMap<>();
	entry.put("data_type",data_type);
	entry.put("presca",presca);
	entry.put("nullable",nullable);
	entry.put("data_default",data_default);
	String key = table_name + "." + column_name;
	MTabCols.put(key,entry);
}

/**
 * Reads one index record with four two-digit-length fields, plus an optional expression.
 */
private void LoadIndexes()
{

	String table_name_len = "";
	String table_name = "";
	String index_name_len = "";
	String index_name = "";
	String index_type_len = "";
	String index_type = "";
	String uniqueness_len = "";
	String uniqueness = "";

	table_name_len = sysread(BPFILE,2);
	table_name = sysread(BPFILE,Integer.parseInt(table_name_len));
	index_name_len = sysread(BPFILE,2);
	index_name = sysread(BPFILE,Integer.parseInt(index_name_len));
	index_type_len = sysread(BPFILE,2);
	index_type = sysread(BPFILE,Integer.parseInt(index_type_len));
	uniqueness_len = sysread(BPFILE,2);
	uniqueness = sysread(BPFILE,Integer.parseInt(uniqueness_len));
	HashMap<String, String> entry = new HashMap<>();
	entry.put("table_name",table_name);
	entry.put("index_type", index_type);
	entry.put("uniqueness", uniqueness);
	// Only function-based indexes carry the extra expression field, which has a three-digit
	// length. Skipping it, or reading it for other index types, would misalign every record after
	// it.
	if (index_type.equals("FUNCTION-BASED NORMAL")) {
		String column_expression_len = sysread(BPFILE, 3);
		String column_expression = sysread(BPFILE, Integer.parseInt(column_expression_len));
		entry.put("column_expression", column_expression);
	}
	// The owning table goes inside the entry because the key is the index name alone.
	MIndexes.put(index_name,entry);
}
private void LoadIndCols()
{
	String index_name_len = "";
	String index_name = "";
	String col_list_len = "";
	String col_list = "";
	index_name_len = sysread(BPFILE,2);
	index_name = sysread(BPFILE,Integer.parseInt(index_name_len));
	// The column list uses a four-digit length, so it can run up to 9999 characters.
	col_list_len = sysread(BPFILE,4);
	col_list = sysread(BPFILE,Integer.parseInt(col_list_len));
	MIndCols.put(index_name,col_list);

}
/**
 * Reads one constraint record of nine fields, each with a two-digit length, keyed by constraint
 * name.
 */
private void LoadKeysOUA()
{
	String table_name = "";
	String constraint_name = "";
	String constraint_type = "";
	String r_constraint_name = "";
	String par_table_name = "";
	String delete_rule = "";
	String status = "";
	String validated = "";
	String rely = "";

	String table_name_len = "";
	String constraint_name_len = "";
	String constraint_type_len = "";
	String r_constraint_name_len = "";
	String par_table_name_len = "";
	String delete_rule_len = "";
	String status_len = "";
	String validated_len = "";
	String rely_len = "";

	table_name_len = sysread(BPFILE,2);
	table_name = sysread(BPFILE,Integer.parseInt(table_name_len));
	constraint_name_len = sysread(BPFILE,2);
	constraint_name = sysread(BPFILE,Integer.parseInt(constraint_name_len));
	constraint_type_len = sysread(BPFILE,2);
	constraint_type = sysread(BPFILE,Integer.parseInt(constraint_type_len));
	r_constraint_name_len = sysread(BPFILE,2);
	r_constraint_name = sysread(BPFILE,Integer.parseInt(r_constraint_name_len));
	par_table_name_len = sysread(BPFILE,2);
	par_table_name = sysread(BPFILE,Integer.parseInt(par_table_name_len));
	delete_rule_len = sysread(BPFILE,2);
	delete_rule = sysread(BPFILE,Integer.parseInt(delete_rule_len));
	status_len = sysread(BPFILE,2);
	status = sysread(BPFILE,Integer.parseInt(status_len));
	validated_len = sysread(BPFILE,2);
	validated = sysread(BPFILE,Integer.parseInt(validated_len));
	rely_len = sysread(BPFILE,2);
	rely = sysread(BPFILE,Integer.parseInt(rely_len));
	HashMap<String,String> entry = new HashMap<>();
	entry.put("table_name", table_name);
	entry.put("constraint_name", constraint_name);
	entry.put("constraint_type", constraint_type);
	entry.put("r_constraint_name", r_constraint_name);
	entry.put("par_table_name", par_table_name);
	entry.put("delete_rule",delete_rule);
	entry.put("status", status);
	entry.put("validated", validated);
	entry.put("rely", rely);
	MLoadKey.put(constraint_name,entry);
}
private void LoadKeyCols()
{
	String constraint_name_len = "";
	String constraint_name = "";
	String col_list_len = "";
	String col_list = "";
	constraint_name_len = sysread(BPFILE,2);
	constraint_name = sysread(BPFILE,Integer.parseInt(constraint_name_len));
	col_list_len = sysread(BPFILE,4);
	col_list = sysread(BPFILE,Integer.parseInt(col_list_len));
	MKeyCols.put(constraint_name,col_list);

}
/**
 * Same record layout as LoadTriggers, but the description is stored as read.
 */
private void LoadTriggersOUA()
{
	String trigger_name = "";
	String description = "";
	String when_clause = "";
	String trigger_body = "";

	String trigger_name_len = "";
	String description_len = "";
	String when_clause_len = "";
	String trigger_body_len = "";

	trigger_name_len = sysread(BPFILE,2);
	trigger_name = sysread(BPFILE,Integer.parseInt(trigger_name_len));
	description_len = sysread(BPFILE,4);
	description = sysread(BPFILE,Integer.parseInt(description_len));
	when_clause_len = sysread(BPFILE,4);
	when_clause = sysread(BPFILE,Integer.parseInt(when_clause_len));
	// The body length has six digits, the widest of these fields, so the body can run up to 999999
	// characters.
	trigger_body_len = sysread(BPFILE,6);
	trigger_body = sysread(BPFILE,Integer.parseInt(trigger_body_len));

	HashMap<String, String> entry = new HashMap<>();
	entry.put("description", description);
	entry.put("when_clause", when_clause);
	entry.put("trigger_body", trigger_body);
	MTriggers.put(trigger_name, entry);
}
private void LoadTriggers()
{
	String trigger_name_len = "";
	String trigger_name = "";
	String description_len = "";
	String description = "";
	String when_clause_len = "";
	String when_clause = "";
	String trigger_body_len = "";
	String trigger_body = "";

	trigger_name_len = sysread(BPFILE,2);
	trigger_name = sysread(BPFILE,Integer.parseInt(trigger_name_len));
	description_len = sysread(BPFILE,4);
	description = sysread(BPFILE,Integer.parseInt(description_len));
	when_clause_len = sysread(BPFILE,4);
	when_clause = sysread(BPFILE,Integer.parseInt(when_clause_len));
	trigger_body_len = sysread(BPFILE,6);
	trigger_body = sysread(BPFILE,Integer.parseInt(trigger_body_len));
	// The greedy regex removes everything from the start up to the last dot on the description's
	// first line. For example, "TRG1 BEFORE INSERT ON OWNER.TAB1" becomes "TAB1". Text with no dot
	// is left unchanged.
	description = description.replaceAll("^.*\\.", "");

	HashMap<String, String> entry = new HashMap<>();
	entry.put("description", description);
	entry.put("when_clause", when_clause);
	entry.put("trigger_body", trigger_body);
	MTriggers.put(trigger_name, entry);
}
/**
 * Reads one view record: a name, a column list with a four-digit length, and view text with a
 * six-digit length.
 */
private void LoadViews()
{
	String view_name_len = "";
	String view_name = "";
	String col_list_len = "";
	String col_list = "";
	String text_len = "";
	String text = "";

	view_name_len = sysread(BPFILE,2);
	view_name = sysread(BPFILE,Integer.parseInt(view_name_len));
	col_list_len = sysread(BPFILE,4);
	col_list = sysread(BPFILE,Integer.parseInt(col_list_len));
	text_len = sysread(BPFILE,6);
	text = sysread(BPFILE,Integer.parseInt(text_len));

	HashMap<String, String> entry = new HashMap<>();
	entry.put("col_list", col_list);
	entry.put("text", text);
	MViews.put(view_name, entry);
}
/**
 * Reads one sequence record of seven fields, each with a two-digit length. Numeric attributes stay
 * strings exactly as read.
 */
private void LoadSequences()
{
	String sequence_name_len = "";
	String sequence_name = "";
	String min_value_len = "";
	String min_value = "";
	String max_value_len = "";
	String max_value = "";
	String increment_by_len = "";
	String increment_by = "";
	String cycle_flag_len = "";
	String cycle_flag = "";
	String order_flag_len = "";
	String order_flag = "";
	String cache_size_len = "";
	String cache_size = "";

	sequence_name_len = sysread(BPFILE,2);
	sequence_name = sysread(BPFILE,Integer.parseInt(sequence_name_len));
	min_value_len = sysread(BPFILE,2);
	min_value = sysread(BPFILE,Integer.parseInt(min_value_len));
	max_value_len = sysread(BPFILE,2);
	max_value = sysread(BPFILE,Integer.parseInt(max_value_len));
	increment_by_len = sysread(BPFILE,2);
	increment_by = sysread(BPFILE,Integer.parseInt(increment_by_len));
	cycle_flag_len = sysread(BPFILE,2);
	cycle_flag = sysread(BPFILE,Integer.parseInt(cycle_flag_len));
	order_flag_len = sysread(BPFILE,2);
	order_flag = sysread(BPFILE,Integer.parseInt(order_flag_len));
	cache_size_len = sysread(BPFILE,2);
	cache_size = sysread(BPFILE,Integer.parseInt(cache_size_len));

	HashMap<String, String> entry = new HashMap<>();
	entry.put("min_value", min_value);
	entry.put("max_value", max_value);
	entry.put("increment_by", increment_by);
	entry.put("cycle_flag", cycle_flag);
	entry.put("order_flag", order_flag);
	entry.put("cache_size", cache_size);
	MSequences.put(sequence_name, entry);
}
/**
 * Loads only tables, columns, indexes, index columns and key columns. Triggers, views and
 * sequences are not taken from metadata. Tables load before columns.
 */
private void LoadBlueprintFromMetadata()
{
	log.info("\nLoading CM owner flagged data from the database ");
	LoadTablesMD();
	LoadTabColsMD();
	LoadIndexesMD();
	LoadIndColsMD();
	LoadKeyColsMD();
}

private void LoadDataBase()
{
	log.info("\nLoading the schema information from the target database ");
	ExtTables();
	ExtTabCols();
	ExtIndexes();
	ExtIndCols();
	ExtKeyCols();
	if (opt_m == null) {
		ExtTriggers();
		ExtViews();
		ExtSequences();
	}
}
/**
 * Unlike LoadDataBase, this path always extracts triggers, views and sequences, and it also
 * extracts constraints and MV logs.
 */
private void LoadDataBaseOUA()
{
	log.info("\nLoading the schema information from the target database ");
	ExtTablesOUA();
	ExtTabColsOUA();
	ExtIndexesOUA();
	ExtIndColsOUA();
	ExtKeysOUA();
	ExtKeyColsOUA();
	ExtTriggersOUA();
	ExtViewsOUA();
	ExtSequencesOUA();
	ExtMVLogsOUA();
	ExtMVLogColsOUA();
}

private void LoadTablesMD()
{
	// Rule collects the optional table-inclusion clause appended to the WHERE.
	String
	sql = "";
	String
	Rule = "";
	ArrayList arrayref = null;
	String[]
	arrayContents = null;
	// ownerFlag_m is concatenated straight into the SQL text. The filter on b.owner_flg sits in
	// the join condition, so tables without a PK row are kept by the outer join.
	sql = "select trim(a.tbl_name) table_name, trim(b.const_id) pk, " +
			"(case when exists " +
			"(select 1 from ci_md_tbl b "+
			"where key_tbl_name = a.tbl_name) then 'IOT' else null end) iot_type " +
			"from ci_md_tbl a "+
			"left outer join ci_md_const b "+
			"on a.tbl_name = b.tbl_name and b.const_type_flg = 'PK' "+
			"AND b.owner_flg = '" + ownerFlag_m + "' "+
			"where a.tbl_type_flg = 'TBL' "+
			"AND a.owner_flg = '" + ownerFlag_m + "'";
	// The rewrite below assumes a clause starting with " or". For example, " or X='A' or X='B'"
	// becomes "( X='A' or X='B')", which is then ANDed onto the query.
	String inclusions = getInclusions("TABLE", "trim(a.tbl_name)", true);
	if (inclusions != null) {
		Rule = Rule + inclusions;
	}
  	if (! ( Rule.equals ("") ) ) {
    	Rule = Rule.replaceAll("^ or", "(");
      	Rule = Rule + ")";
    	sql = sql + " and " + Rule;
  	}
	// Any failure, including a bad cast of the result, is logged and ends the run through
	// GraceExit(1).
	try {
	arrayref = (ArrayList) ExecuteSql(sql,"S");
	for (int i = 0; i < arrayref.size(); i++) {
	 arrayContents = (String[])arrayref.get(i);
     // Column indexes 0, 1 and 2 follow the select list: table name, primary key name, iot_type.
     String table_name = OraDbiHelper.returnBlankIfNull(arrayContents,0);
	 String constraint_name = OraDbiHelper.returnBlankIfNull(arrayContents,1);
	 String iot_type = OraDbiHelper.returnBlankIfNull(arrayContents,2);
	 HashMap<String, String> entry = new HashMap<>();
	 // iot_type is 'IOT' when some ci_md_tbl row names this table in key_tbl_name. TEMPORARY and
	 // DURATION are always blank for metadata-sourced tables.
	 entry.put("CONST", constraint_name);
	 entry.put("IOT", iot_type);
	 entry.put("TEMPORARY", "");
	 entry.put("DURATION", "");
	 MTables.put(table_name, entry);
	 }
	} catch (Exception e) {
        log.error(e.getMessage(), e);
        GraceExit(1);
    }

	// Dumps the whole map, including entries from any earlier load, not just rows from this query.
	log.debug("Tables from Metadata \n");
	for (Map.Entry<String, HashMap> entry : MTables.entrySet()) {
		log.debug("key is: " + entry.getKey() + "\n");
		log.debug("Value is: " + entry.getValue()+ "\n");
	}

}
/**
 * Reads each field's type, precision and scale from ci_md_fld. When a base field exists, its
 * values take priority through nvl. The Oracle type and its size suffix are then derived from
 * them.
 */
private void LoadTabColsMD()
{
	String
	sql = "";
	String
	Rule = "";
	ArrayList arrayref = null;
	String[]
	arrayContents = null;

	sql = "select "+
	"trim(b.tbl_name), "+
	"trim(b.fld_name), "+
	"trim(nvl(c.data_type_flg, a.data_type_flg)) data_type, "+
	"nvl(c.fld_precision, a.fld_precision) precision, "+
	"nvl(c.fld_scale, a.fld_scale) scale, "+
	"b.nullable_sw " +
	" from ci_md_fld a " +
	"inner join ci_md_tbl_fld b on a.fld_name = b.fld_name "+
	"left outer join ci_md_fld c on a.base_fld_name = c.fld_name " +
	" where b.owner_flg = '" + ownerFlag_m + "'";
	// Same inclusion handling as LoadTablesMD, applied to b.tbl_name.
	String inclusions = getInclusions("TABLE", "trim(b.tbl_name)", true);
	if (inclusions != null) {
		Rule = Rule + inclusions;
	}
  	if (! ( Rule.equals ("") ) ) {
    	Rule = Rule.replaceAll("^ or", "(");
      	Rule = Rule + ")";
    	sql = sql + " and " + Rule;
  	}
  	// Ordering by seq_num sets the order in which columns enter LTabCols.
  	sql = sql + " order by b.seq_num";

	try {
	arrayref = (ArrayList) ExecuteSql(sql,"S");
	for (int i = 0; i < arrayref.size(); i++) {
	 arrayContents = (String[])arrayref.get(i);
     String table_name = OraDbiHelper.returnBlankIfNull(arrayContents,0);
	 String column_name = OraDbiHelper.returnBlankIfNull(arrayContents,1);
	 String data_type = OraDbiHelper.returnBlankIfNull(arrayContents,2);
	 String precision = OraDbiHelper.returnBlankIfNull(arrayContents,3);
	 String scale = OraDbiHelper.returnBlankIfNull(arrayContents,4);
	 String nullable = OraDbiHelper.returnBlankIfNull(arrayContents,5);
	 String data_default = "";
	 // Only a column named VERSION gets a default, "1"; all others get an empty default.
	 if (column_name.equals("VERSION")) {
		 data_default = "1";
	 }
	 String final_data_type = "";
	 String presca = "";
	 // Maps a metadata type code to an Oracle type and size suffix. For example, VARC with
	 // precision 30 gives VARCHAR2 "(30)". NUMB with precision 10 and scale 0 gives NUMBER "(10)";
	 // with scale 2 it gives "(10,2)".
	 switch(data_type)
	 {
		 case "VARC":
			 final_data_type = "VARCHAR2";
			 presca = "(" + precision + ")";
			 break;
		 case "CHAR":
			 final_data_type = "CHAR";
			 presca = "(" + precision + ")";
			 break;
		 case "NUMB":
			 final_data_type = "NUMBER";
			 presca = "(" + precision;
			 if (!"0".equals(scale)) {
				 presca += "," + scale;
			 }
			 presca += ")";
			 break;
		 case "DTTM":
			 // Only precision 11 with scale 6 becomes TIMESTAMP(6). Any other DTTM becomes DATE
			 // with an empty presca.
			 if ("11".equals(precision) && "6".equals(scale)) {
				 final_data_type = "TIMESTAMP";
				 presca = "(6)";
			 } else {
				 final_data_type = "DATE";
			 }
			 break;
		 case "DATE":
		 case "TM":
			 final_data_type = "DATE";
			 break;
		 case "CLOB":
			 final_data_type = "CLOB";
			 break;
		 case "XML":
			 final_data_type = "XMLTYPE";
			 break;
		 default:
			 // This throw happens inside the try, so an unknown code is logged and the run ends
			 // through GraceExit(1).
			 throw new RuntimeException("Unsupported data type found: " + data_type + " for table " + table_name + " column " + column_name);

	 }
	 // Each row goes into both structures, mirroring LoadTabCols, so file-sourced and
	 // metadata-sourced columns share one shape.
	 HashMap<String, String> ltabentry = new HashMap<>();
	 ltabentry.put("table_name",table_name);
	 ltabentry.put("column_name",column_name);
	 ltabentry.put("data_type",final_data_type);
	 ltabentry.put("presca",presca);
	 ltabentry.put("nullable",nullable);
	 ltabentry.put("data_default",data_default);
	 ltabentry.put("processed_ind","N");
	 LTabCols.add(ltabentry);
	 HashMap<String,String> entry = new HashMap<>();
	 entry.put("data_type",final_data_type);
	 entry.put("presca",presca);
	 entry.put("nullable",nullable);
	 entry.put("data_default",data_default);
	 String key = table_name + "." + column_name;
	 MTabCols.put(key,entry);
	 }
	} catch (Exception e) {
        log.error(e.getMessage(), e);
        GraceExit(1);
    }

	log.debug("Table Columns from Metadata \n");

	for (Map.Entry<String, HashMap> entry : MTabCols.entrySet()) {
		log.debug("key is: " + entry.getKey() + "\n");
		log.debug("Value is: " + entry.getValue()+ "\n");
	}

  }
}
