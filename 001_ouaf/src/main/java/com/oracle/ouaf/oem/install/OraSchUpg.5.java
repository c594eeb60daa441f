/*
 * Reads the current schema's column, index, index-column and constraint metadata from the Oracle
 * data dictionary into in-memory maps keyed by "TABLE.COLUMN", index name or constraint name. Each
 * extractor builds a SELECT, narrows it with a WHERE fragment built from the rule lists in MRule,
 * runs it through ExecuteSql with "S", and reads each returned row as a String[]. MRule is the
 * shared input to every extractor. ExtIndexes merges MRule_m into MRule when opt_m is set and
 * clears MRule when it finishes, so an extractor run after it sees no rules unless MRule is filled
 * again. The MT maps are only ever added to, so two extractors writing the same map merge their
 * results, and a later row with the same key replaces the earlier one.
 */
package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("all")
public class OraSchUpg {

    /**
     * When non-null, ExtIndexes merges MRule_m into MRule before building its query and empties
     * MRule once it has read the rows.
     */
    String opt_m = null;

    /**
     * Maps a rule name (TABLE, +TABLE, OWNER, INDEX, +INDEX) to a comma-separated list of terms
     * that are written into the SQL text as they stand, so a term such as 'CI_%' must carry its
     * own quotes.
     */
    HashMap<String, String> MRule = new HashMap<>();
    /**
     * Extra rules for ExtIndexes; on the merge, its keys replace the same keys in MRule.
     */
    HashMap<String, String> MRule_m = new HashMap<>();
    /**
     * Key "TABLE.COLUMN", for example "CI_ACCT.ACCT_ID", mapped to data_type, presca, nullable and
     * data_default.
     */
    HashMap<String, HashMap> MTTabCols = new HashMap<>();
    /**
     * Index name mapped to table_name, index_type and uniqueness, plus column_expression for
     * function-based indexes read by ExtIndexes.
     */
    HashMap<String, HashMap> MTIndexes = new HashMap<>();
    /**
     * Index name mapped to its columns joined by commas in column_position order, for example
     * "ACCT_ID,BILL_ID".
     */
    HashMap<String, String> MTIndCols = new HashMap<>();
    /**
     * Constraint name mapped to its table, type, referenced constraint, parent table and the
     * decoded delete rule, status, validated and rely values.
     */
    HashMap<String, HashMap> MTLoadKey = new HashMap<>();
    /**
     * Every row of ExtTabColsOUA puts the same seven keys, so after the loop this holds only the
     * last row read, with processed_ind set to "N".
     */
    HashMap<String, String> LTTabCols = new HashMap<>();
    Logger log = LoggerFactory.getLogger(getClass().getName());

    // Query the database and read the table definitions into hashtable MTTabCols
    private void ExtTabColsOUA() {
        String[] arrayContents = null;
        ArrayList arrayref = null;
        String sql = "";
        String Rule = "";

        log.info("\n--Extracting the table definitions from the target database\n");

        // presca is the size suffix: without a precision, RAW and unlisted types such as VARCHAR2
        // get "(data_length)", for example "(30)", while DATE, LOB, LONG, NUMBER and similar types
        // get null; with a precision, INTERVAL types get null and others get "(precision,scale)",
        // for example "(10,2)".
        sql = "select c.table_name,c.column_name,c.data_type,decode(c.data_precision, null, decode(c.data_type,'DATE', null,'TIMESTAMP(6)', null,'LONG', null,'RAW', '('||c.data_length||')','LONG RAW', null,'BLOB', null,'CLOB', null,'NCLOB', null,'BFILE', null,'NUMBER',   null,'XMLTYPE',null, '('||c.data_length||')'),decode(substr(c.data_type,1,8),'INTERVAL',null,'('||c.data_precision||','||c.data_scale||')')) presca,nullable,data_default from all_tab_columns c,all_tables t where c.table_name = t.table_name and t.owner=c.owner and t.owner=sys_context( 'userenv', 'current_schema' )";

        // Each TABLE term becomes " or t.table_name like <term>". The leading " or" is later
        // turned into "(", so TABLE = 'CI_%','SC_%' yields "( t.table_name like 'CI_%' or
        // t.table_name like 'SC_%')".
        if (MRule.get("TABLE") != null) {
            String[] rows = MRule.get("TABLE").split(",");

            String row = null;
            for (int i = 0; i < rows.length; i++) {
                row = rows[i];
                Rule = Rule + " or t.table_name like " + row;
            }
        }
        if (!Rule.equals("")) {
            Rule = Rule.replaceAll("^ or", "(");
            Rule = Rule + ")";
            sql = sql + " and " + Rule;
        }
        // Ordering by column_id keeps each table's columns in their defined order in the result
        // list.
        sql = sql + " order by c.table_name, c.column_id";
        arrayref = (ArrayList) ExecuteSql(sql, "S");
        for (int i = 0; i < arrayref.size(); i++) {
            String key;
            arrayContents = (String[]) arrayref.get(i);
            String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
            String column_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
            String data_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
            String presca = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
            String nullable = OraDbiHelper.returnBlankIfNull(arrayContents, 4);
            String data_default = OraDbiHelper.returnBlankIfNull(arrayContents, 5);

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

            // Table and column are joined with a dot so that one flat map can hold the columns of
            // every table.
            key = table_name + "." + column_name;

            MTTabCols.put(key, entry);
        }
    }


    private void ExtIndexes() {
        String[] arrayContents = null;
        ArrayList arrayref = null;
        String sql = "";
        String Rule = "";

        log.info("\n--Extracting the Index information from the target database\n");

        sql = "select u.table_name,u.index_name,u.index_type,u.uniqueness from all_indexes u where index_type in ('NORMAL','BITMAP','IOT - TOP','FUNCTION-BASED NORMAL') and owner=sys_context( 'userenv', 'current_schema' )";

        // putAll lets MRule_m override MRule for this query only; MRule is cleared at the end of
        // this method.
        if (opt_m != null) {
            MRule.putAll(MRule_m);
        }

        if (MRule.get("OWNER") != null) {
            // A table of any OWNER value is taken. The subquery opens an "and (" group that the
            // TABLE and +TABLE terms fill and close; without them it is closed here.
            Rule = Rule + " rtrim(u.table_name) in (select rtrim(upper(w.tbl_name)) from ci_md_tbl w where rtrim(upper(w.tbl_name)) = rtrim(upper(u.table_name))  and w.owner_flg in (" + MRule.get("OWNER") + ")" + (MRule.get("TABLE") != null || MRule.get("+TABLE") != null ? " and (" : ") and (");
        }

        String inclusion = getUpperCaseInclusion("TABLE", "w.tbl_name", false);
        if (inclusion != null) {
            // Closes both the inclusion group and the ci_md_tbl subquery opened by the OWNER rule,
            // or, with +TABLE terms to follow, joins them by OR and leaves the closing to them.
            Rule = Rule + inclusion + (MRule.get("+TABLE") != null ? "OR" : " )) and (");
        }

        inclusion = getUpperCaseInclusion("+TABLE", "w.tbl_name", false);
        if (inclusion != null) {
            Rule = Rule + inclusion + " )) and (";
        }

        // Each INDEX term adds " rtrim(u.index_name) like upper(<term>) OR", and the substring
        // drops the final "OR" while keeping its leading space.
        if (MRule.get("INDEX") != null) {
            String[] indexes = MRule.get("INDEX").split(",");

            for (String index : indexes) {
                Rule = Rule + " rtrim(u.index_name) like upper(" + index + ") OR";
            }

            Rule = Rule.substring(0, Rule.length() - 2);
        }

        if (MRule.get("+INDEX") != null) {
            String[] indexes = MRule.get("+INDEX").split(",");
            // When INDEX terms already precede them, the +INDEX terms are joined to them with this
            // OR.
            if (MRule.get("INDEX") != null) {
                Rule = Rule + "OR";
            }
            for (String index : indexes) {
                Rule = Rule + " rtrim(u.index_name) like upper(" + index + ") OR";
            }
            Rule = Rule.substring(0, Rule.length() - 2);
        }

        if (!Rule.equals("")) {
            Rule = Rule.replaceAll("^ or", "(");
            // a group that no INDEX rule filled is left out
            Rule = (Rule + ")").replace(" and ()", "");
            // With no OWNER subquery there is no opening "(", so one is added; INDEX = 'XC%' alone
            // gives "( rtrim(u.index_name) like upper('XC%') )".
            if (MRule.get("OWNER") == null) {
                Rule = "(" + Rule;
            }
            sql = sql + " and " + Rule;
        }

        arrayref = (ArrayList) ExecuteSql(sql, "S");

        for (int i = 0; i < arrayref.size(); i++) {

            arrayContents = (String[]) arrayref.get(i);

            String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
            String index_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
            String index_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
            String uniqueness = OraDbiHelper.returnBlankIfNull(arrayContents, 3);

            HashMap<String, String> entry = new HashMap<>();
            entry.put("table_name", table_name);
            entry.put("index_type", index_type);
            entry.put("uniqueness", uniqueness);
            if (index_type.equals("FUNCTION-BASED NORMAL")) { // Query the index expression from all_ind_expressions table
                getFunctionExpression(index_name, entry);
            }
            // Function-based entries carry column_expression in addition to the three fields every
            // other entry has.
            MTIndexes.put(index_name, entry);
        }

        // clear() empties every rule, including the keys MRule held before the merge, not just
        // those copied in from MRule_m.
        if (opt_m != null) {
            MRule.clear();
        }

        log.debug("Indexes from DB \n");

        for (Map.Entry<String, HashMap> entry : MTIndexes.entrySet()) {
            log.debug("key is: " + entry.getKey() + "\n");
            log.debug("Value is: " + entry.getValue() + "\n");
        }
    }

    /**
     * Runs one query per function-based index and stores its expression in the given entry; each
     * row overwrites column_expression, so the last row wins, and zero rows leave the entry
     * without that key.
     */
    private void getFunctionExpression(String index_name, HashMap<String, String> entry) {

        // The index name is placed inside single quotes in the SQL text, and the query does not
        // filter on owner.
        String sql = "SELECT COLUMN_EXPRESSION FROM ALL_IND_EXPRESSIONS WHERE INDEX_NAME='" + index_name + "'";
        ArrayList<String[]> results = ((ArrayList) ExecuteSql(sql, "S"));
        for (String[] arrayContents : results) {
            String column_expression = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
            entry.put("column_expression", column_expression);
        }
    }

    // Query the database and read the Index definitions into hashtable MTIndexes
    private void ExtIndexesOUA() {
        String[] arrayContents = null;
        ArrayList arrayref = null;
        String sql = "";
        String Rule = "";

        log.info("\n--Extracting the Index information from the target database\n");

        // Unlike ExtIndexes, this list leaves out 'FUNCTION-BASED NORMAL', so no column_expression
        // is read here.
        sql = "select u.table_name,u.index_name,u.index_type,u.uniqueness from all_indexes u where index_type in ('NORMAL','BITMAP','IOT - TOP') and owner=sys_context( 'userenv', 'current_schema' )";

        if (MRule.get("INDEX") != null) {

            String[] rows = MRule.get("INDEX").split(",");
            String row = null;

            for (int i = 0; i < rows.length; i++) {
                row = rows[i];
                Rule = Rule + " rtrim(u.index_name) like upper(" + row + ") OR";
            }

            // Drops the trailing "OR"; INDEX = 'XC1%' ends as " and ( rtrim(u.index_name) like
            // upper('XC1%') )".
            Rule = Rule.substring(0, Rule.length() - 2);

        }

        if (!Rule.equals("")) {
            Rule = Rule.replaceAll("^ or", "(");
            Rule = Rule + ")";
            sql = sql + " and (" + Rule;
        }

        arrayref = (ArrayList) ExecuteSql(sql, "S");

        for (int i = 0; i < arrayref.size(); i++) {

            arrayContents = (String[]) arrayref.get(i);

            String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
            String index_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
            String index_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
            String uniqueness = OraDbiHelper.returnBlankIfNull(arrayContents, 3);

            HashMap<String, String> entry = new HashMap<>();
            entry.put("table_name", table_name);
            entry.put("index_type", index_type);
            entry.put("uniqueness", uniqueness);
            MTIndexes.put(index_name, entry);
        }

    } // end of ExtIndexesOUA

    // Query the database and read the Index definition into hashtable MTIndCols
    private void ExtIndCols() {
        String[] arrayContents = null;
        ArrayList arrayref = null;
        String sql = "";
        String prev_index = "";
        String col_list = "";
        String Rule = "";

        log.info("\n--Extracting the Index definition from the target database\n");

        // The join to ci_md_tbl keeps only indexes whose table is listed there, with both names
        // trimmed and upper-cased before they are compared.
        sql = "select i.index_name,ic.column_name from all_indexes i,all_ind_columns ic,ci_md_tbl w where i.index_type IN ('NORMAL','BITMAP','IOT - TOP','FUNCTION-BASED NORMAL') and ic.index_name=i.index_name and i.owner=sys_context( 'userenv', 'current_schema' ) and i.owner=ic.index_owner and rtrim(upper(w.tbl_name)) = rtrim(upper(i.table_name)) ";

        if (MRule.get("OWNER") != null) {
            // Opens an "and (" group for the TABLE and INDEX terms. With OWNER = 'F1' and no other
            // rule, appending ")" leaves " and ()", which is then removed, giving " w.owner_flg in
            // ('F1')".
            Rule = Rule + " w.owner_flg in (" + MRule.get("OWNER") + ") and (";
        }

        String inclusion = getUpperCaseInclusion("TABLE", "w.tbl_name", false);
        if (inclusion != null) {
            // With +TABLE terms to follow, the TABLE group is joined to them by OR and left open
            // for the +TABLE terms to close.
            Rule = Rule + inclusion + (MRule.get("+TABLE") != null ? "OR" : " ) and (");
        }

        inclusion = getUpperCaseInclusion("+TABLE", "w.tbl_name", false);
        if (inclusion != null) {
            Rule = Rule + inclusion + " ) and (";
        }

        if (MRule.get("INDEX") != null) {
            String[] indexes = MRule.get("INDEX").split(",");
            for (String index : indexes) {
                Rule = Rule + " rtrim(i.index_name) like upper(" + index + ") OR";
            }
            // removes the trailing OR
            Rule = Rule.substring(0, Rule.length() - 2);
        }

        if (MRule.get("+INDEX") != null) {
            String[] indexes = MRule.get("+INDEX").split(",");
            if (MRule.get("INDEX") != null) {
                Rule = Rule + "OR";
            }
            for (String index : indexes) {
                Rule = Rule + " rtrim(i.index_name) like upper(" + index + ") OR";
            }
            // removes the trailing OR
            Rule = Rule.substring(0, Rule.length() - 2);
        }

        if (!Rule.equals("")) {
            Rule = Rule.replaceAll("^ or", "(");
            // a group that no INDEX rule filled is left out
            Rule = (Rule + ")").replace(" and ()", "");
            if (MRule.get("OWNER") == null) {
                Rule = "(" + Rule;
            }
            sql = sql + " and " + Rule;
        }
        // Sorting by index name, then column_position, makes each index's rows contiguous and in
        // order, which the grouping loop below depends on.
        sql = sql + " order by i.index_name, ic.column_position";

        arrayref = (ArrayList) ExecuteSql(sql, "S");

        // Builds one list per index, e.g. rows (XC1,ACCT_ID), (XC1,BILL_ID), (XC2,PER_ID) give XC1
        // "ACCT_ID,BILL_ID" and XC2 "PER_ID". With no rows, the final put stores an empty key
        // mapped to an empty list.
        for (int i = 0; i < arrayref.size(); i++) {
            arrayContents = (String[]) arrayref.get(i);

            String index_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
            String column_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);

            if (prev_index.equals("")) {
                prev_index = index_name;
                col_list = column_name;
            } else {
                // A new index name means the previous index is complete, so its list is stored
                // before a new list is started from this row's column.
                if (!index_name.equals(prev_index)) {
                    MTIndCols.put(prev_index, col_list);
                    prev_index = index_name;
                    col_list = column_name;
                } else {
                    col_list = col_list + "," + column_name;
                    // Storing the growing list on every added column keeps the map current; the
                    // put after the loop still stores the last index.
                    if (!prev_index.equals("")) {
                        MTIndCols.put(prev_index, col_list);
                    }
                }
            }
        }

        // Load the last index read
        MTIndCols.put(prev_index, col_list);
        log.debug("Index Cols from DB \n");

        for (Map.Entry<String, String> entry : MTIndCols.entrySet()) {
            log.debug("key is: " + entry.getKey() + "\n");
            log.debug("Value is: " + entry.getValue() + "\n");
        }
    }

    // Query the database and read the Index definition into hashtable MTIndCols
    private void ExtIndColsOUA() {

        String[] arrayContents = null;
        ArrayList arrayref = null;
        String sql = "";
        String prev_index = "";
        String col_list = "";
        String Rule = "";

        log.info("\n--Extracting the Index definition from the target database\n");

        // With no ci_md_tbl join, only INDEX terms can narrow this query; OWNER and TABLE rules
        // are not read.
        sql = "select i.index_name,ic.column_name from all_indexes i,all_ind_columns ic where i.index_type IN ('NORMAL','BITMAP','IOT - TOP') and ic.index_name=i.index_name and i.owner=sys_context( 'userenv', 'current_schema' ) and i.owner=ic.index_owner";

        if (MRule.get("INDEX") != null) {
            String[] rows = MRule.get("INDEX").split(",");
            String row = null;
            for (int i = 0; i < rows.length; i++) {
                row = rows[i];
                Rule = Rule + " rtrim(i.index_name) like upper(" + row + ") OR";
            }
            // removes the trailing OR
            Rule = Rule.substring(0, Rule.length() - 2);
        }

        if (!Rule.equals("")) {
            Rule = Rule.replaceAll("^ or", "(");
            Rule = Rule + ")";
            sql = sql + " and (" + Rule;
        }

        sql = sql + " order by i.index_name, ic.column_position";

        arrayref = (ArrayList) ExecuteSql(sql, "S");

        // The put after this loop stores the last index's list, including a single-column last
        // index.
        for (int i = 0; i < arrayref.size(); i++) {
            arrayContents = (String[]) arrayref.get(i);
            String index_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
            String column_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);

            if (prev_index.equals("")) {
                prev_index = index_name;
                col_list = column_name;
            } else {
                if (!index_name.equals(prev_index)) {
                    MTIndCols.put(prev_index, col_list);
                    prev_index = index_name;
                    col_list = column_name;
                } else {
                    col_list = col_list + "," + column_name;
                    if (!prev_index.equals("")) {
                        MTIndCols.put(prev_index, col_list);
                    }
                }
            }
        }

        // The check stores nothing when the query returned no rows, so no empty key is added.
        if (!prev_index.equals("")) {
            MTIndCols.put(prev_index, col_list);
        }

    }

    // Query the database and read the constraints of type
    // primary,foreign and unique(PUK) into hashtable MTLoadKey
    private void ExtKeysOUA() {

        String[] arrayContents = null;
        ArrayList arrayref = null;
        String sql = "";
        String Rule = "";

        log.info("\n--Extracting the Constraints from the target database\n");

        // Every constraint type except 'C' is read. The decodes turn delete_rule into Y or N, and
        // status, validated and rely into the words DISABLE/ENABLE, VALIDATE/NOVALIDATE and RELY
        // or a single space.
        sql = "select a.table_name,a.constraint_name,a.constraint_type,a.r_constraint_name,b.table_name par_table_name," +
                "decode(a.delete_rule, 'CASCADE', 'Y', 'N') delete_rule," +
                "decode(a.status,'DISABLED','DISABLE','ENABLED','ENABLE') status," +
                "decode(a.validated,'VALIDATED','VALIDATE','NOT VALIDATED','NOVALIDATE') validated," +
                "decode(a.rely,'RELY','RELY',' ') rely from " + "all_constraints a,all_constraints b" +
                " where a.constraint_type != 'C' and a.r_constraint_name = " + "b.constraint_name(+) " +
                " and a.r_owner = b.owner(+) " +
                " and a.owner=sys_context( 'userenv', 'current_schema' )";

        // Both sides are upper-cased, so a term such as 'ci_acct%' still matches CI_ACCT.
        if (MRule.get("TABLE") != null) {
            String[] rows = MRule.get("TABLE").split(",");
            String row = null;
            for (int i = 0; i < rows.length; i++) {
                row = rows[i];
                Rule = Rule + " rtrim(upper(a.table_name)) like upper(" + row + ") OR";
            }
            // removes the trailing OR
            Rule = Rule.substring(0, Rule.length() - 2);
        }

        if (!Rule.equals("")) {
            Rule = Rule.replaceAll("^ or", "(");
            Rule = Rule + ")";
            sql = sql + " and (" + Rule;
        }
        arrayref = (ArrayList) ExecuteSql(sql, "S");

        for (int i = 0; i < arrayref.size(); i++) {
            arrayContents = (String[]) arrayref.get(i);

            // Values are taken straight from the array, not through OraDbiHelper.returnBlankIfNull
            // as in the other extractors, so each entry holds whatever ExecuteSql returned for
            // those columns.
            String table_name = arrayContents[0];
            String constraint_name = arrayContents[1];
            String constraint_type = arrayContents[2];
            String r_constraint_name = arrayContents[3];
            String par_table_name = arrayContents[4];
            String delete_rule = arrayContents[5];
            String status = arrayContents[6];
            String validated = arrayContents[7];
            String rely = arrayContents[8];

            HashMap<String, String> entry = new HashMap<>();
            entry.put("table_name", table_name);
            entry.put("constraint_name", constraint_name);
            entry.put("constraint_type", constraint_type);
            entry.put("r_constraint_name", r_constraint_name);
            entry.put("par_table_name", par_table_name);
            entry.put("delete_rule", delete_rule);
            entry.put("status", status);
            entry.put("validated", validated);
            entry.put("rely", rely);

            // Entries are keyed by constraint name alone, so a second row with the same name
            // replaces the first.
            MTLoadKey.put(constraint_name, entry);
        }

    } // end of ExtKeysOUA

}
