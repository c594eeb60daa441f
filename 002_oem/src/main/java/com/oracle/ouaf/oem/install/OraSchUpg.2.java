package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

public class OraSchUpg {

    String targetUser = "";

    String DEF_RW_USER = null;

    String DEF_R_USER = null;

    // Rules

    HashMap<String,String> MRule = new HashMap<String,String>();

    // maps to store objects selected for upgrade

    HashMap<String,HashMap> MTables = new HashMap<String,HashMap>();

    HashMap<String,HashMap> MTabCols = new HashMap<String,HashMap>();

    HashMap<String,HashMap> MIndexes = new HashMap<String,HashMap>();

    HashMap<String,String> MIndCols = new HashMap<String,String>();

    HashMap<String,String> MKeyCols = new HashMap<String,String>();

    HashMap<String,HashMap> MSequences = new HashMap<String,HashMap>();

    HashMap<String,HashMap> MTriggers = new HashMap<String,HashMap>();

    HashMap<String,HashMap> MViews = new HashMap<String,HashMap>();

    HashMap<String,HashMap> MLoadKey = new HashMap<String,HashMap>();

    ArrayList<HashMap> LMVLogCols = new ArrayList<HashMap>();

    HashMap<String,HashMap> MMVLogCols = new HashMap<String,HashMap>();

    HashMap<String,HashMap> MTMViewLogs = new HashMap<String,HashMap>();

    ArrayList<String> TableNames = new ArrayList<String>();

    ArrayList<HashMap<String,String>> LTabCols = new ArrayList<HashMap<String, String>>();

    RandomAccessFile BPFILE = null;

    Logger log = LoggerFactory.getLogger(getClass().getName());

    // load the contents of the materialized view log column file

    private void LoadMVLogColsOUA()
    {
        String     mv_log_name = "";
        String     mv_log_col_name = "";
        String     mv_log_name_len = "";
        String     mv_log_col_name_len = "";

        mv_log_name_len = sysread(BPFILE,2);
        mv_log_name = sysread(BPFILE,Integer.parseInt(mv_log_name_len));
        mv_log_col_name_len = sysread(BPFILE,2);
        mv_log_col_name = sysread(BPFILE,Integer.parseInt(mv_log_col_name_len));

        HashMap<String,String> lmentry = new HashMap<String,String>();

        lmentry.put("mv_log_name",mv_log_name);
        lmentry.put("mv_log_col_name",mv_log_col_name);
        LMVLogCols.add(lmentry);

        HashMap<String,String> entry = new HashMap<String,String>();
        entry.put("CNAME",mv_log_col_name);

        MMVLogCols.put(mv_log_name+mv_log_col_name,entry);
    }

    private boolean comparePrecision(String fromString , String toString) {
        String myFromString = fromString.replace("(", "").replace(")", "").trim();
        String myToString = toString.replace("(", "").replace(")", "").trim();
        String[] fromTokens = myFromString.split(",");
        String[] toTokens = myToString.split(",");

        if (fromTokens != null && fromTokens[0].equals("0") )  {
            return false;
        }

        if (toTokens != null && toTokens[0].equals("0")) {
            return true;
        }

        if (fromTokens != null && fromTokens.length == 1 && toTokens != null && toTokens.length==1) {
            // only one precision value on each side: direct comparison is fine
            if (Integer.parseInt(toTokens[0]) < Integer.parseInt(fromTokens[0])) return false;
            else return true;
        }

        if (fromTokens != null && fromTokens.length > 1 && toTokens != null && toTokens.length>1) {
            if (fromTokens[1].equals(toTokens[1])) {
                if (Integer.parseInt(toTokens[0]) < Integer.parseInt(fromTokens[0])) return false;
                else return true;
            }
            if (Integer.parseInt(fromTokens[1]) > Integer.parseInt(toTokens[1])) {
                return false;
            }

            if (Integer.parseInt(fromTokens[1]) < Integer.parseInt(toTokens[1])) {
                if ((Integer.parseInt(toTokens[0]) - Integer.parseInt(fromTokens[0])) < (Integer.parseInt(toTokens[1]) -
                Integer.parseInt(fromTokens[1]))) return false;
            }
        }
        return true;
    }

    private void EditionableChange()
    {
        String editSql = "";
        ArrayList<?> AltarrayRef = null;
        String  [] AltarrayContents = null;

        for(String user : new String[]{targetUser, DEF_RW_USER, DEF_R_USER}) {
            editSql = "SELECT 'ALTER '|| OBJECT_TYPE || ' "+user+".' || OBJECT_NAME "+
            "||' EDITIONABLE' FROM DBA_OBJECTS where OBJECT_TYPE in ('VIEW','SYNONYM','TRIGGER','PACKAGE','PROCEDURE', "+
            "'FUNCTION','TYPE') AND OWNER='"+user+"'";
            AltarrayRef = (ArrayList<?>) ExecuteSql(editSql,"S");
            for(int i=0;i<AltarrayRef.size();i++)
            {
                AltarrayContents    = (String[])AltarrayRef.get(i);
                String alterSql = OraDbiHelper.returnBlankIfNull(AltarrayContents,0);
                ExecuteSql(alterSql,"A");
            }
        }
    }

    // load the contents of the table file

    private void LoadTablesOUA()
    {
        String     table_name = "";
        String     table_name_len = "";
        String     constraint_name = "";
        String     constraint_name_len = "";
        String     iot_type = "";
        String     iot_type_len = "";
        String     status = "";
        String     status_len = "";
        String     validate = "";
        String     validate_len = "";
        String     rely = "";
        String     rely_len = "";

        // get table name

        table_name_len = sysread(BPFILE,2);
        if(table_name_len.matches("[0-9]+")){ 
            table_name = sysread(BPFILE,Integer.parseInt(table_name_len));

            // get constraint name

            constraint_name_len = sysread(BPFILE,2);
            constraint_name = sysread(BPFILE,Integer.parseInt(constraint_name_len));

            // get internal organisation type

            iot_type_len = sysread(BPFILE,2);
            iot_type = sysread(BPFILE,Integer.parseInt(iot_type_len));

            // get status

            status_len = sysread(BPFILE,2);
            status = sysread(BPFILE,Integer.parseInt(status_len));

            // get validated

            validate_len = sysread(BPFILE,2);
            validate = sysread(BPFILE,Integer.parseInt(validate_len));

            // get rely

            rely_len = sysread(BPFILE,2);
            rely = sysread(BPFILE,Integer.parseInt(rely_len));

            HashMap<String,String> entry = new HashMap<String,String>();

            entry.put("CONST",constraint_name);
            entry.put("IOT",iot_type);
            entry.put("status",status);
            entry.put("validated",validate);
            entry.put("rely",rely);

            MTables.put(table_name,entry);


            // collect the tables whose names start with "cd" for later processing

            if (table_name.regionMatches(true,0,"cd",0,2))
            {
                TableNames.add(table_name);
            }


        }
    }

    // load the contents of the table file

    private void LoadTables()
    {
        String     table_name_len = sysread(BPFILE,2);
        String     table_name = sysread(BPFILE,Integer.parseInt(table_name_len));

        // get constraint name

        String     constraint_name_len = sysread(BPFILE,2);
        String     constraint_name = sysread(BPFILE,Integer.parseInt(constraint_name_len));

        // get internal organisation type

        String     iot_type_len = sysread(BPFILE,2);
        String     iot_type = sysread(BPFILE,Integer.parseInt(iot_type_len));

        // get temporary

        String     temporary_len = sysread(BPFILE,2);
        String     temporary = sysread(BPFILE,Integer.parseInt(temporary_len));

        // get duration

        String     duration_len = sysread(BPFILE,2);
        String     duration = sysread(BPFILE,Integer.parseInt(duration_len));

        HashMap<String,String> entry = new HashMap<String,String>();

        entry.put("CONST",constraint_name);
        entry.put("IOT",iot_type);
        entry.put("TEMPORARY",temporary);
        entry.put("DURATION",duration);

        MTables.put(table_name,entry);
    }

    // load the contents of the table column file

    private void LoadTabCols()
    {
        String     table_name_len = sysread(BPFILE,2);
        String     table_name = sysread(BPFILE,Integer.parseInt(table_name_len));

        // get column name

        String     column_name_len = sysread(BPFILE,2);
        String     column_name = sysread(BPFILE,Integer.parseInt(column_name_len));

        // get data type

        String     data_type_len = sysread(BPFILE,2);
        String     data_type = sysread(BPFILE,Integer.parseInt(data_type_len));

        // get data length and data precision

        String     presca_len = sysread(BPFILE,2);
        String     presca = sysread(BPFILE,Integer.parseInt(presca_len));

        // get nullable

        String     nullable_len = sysread(BPFILE,2);
        String     nullable = sysread(BPFILE,Integer.parseInt(nullable_len));

        // get DATA DEFAULT

        String     data_default_len = sysread(BPFILE,6);
        String     data_default = sysread(BPFILE,Integer.parseInt(data_default_len));

        HashMap<String,String> ltabentry = new HashMap<String,String>();

        ltabentry.put("table_name",table_name);
        ltabentry.put("column_name",column_name);
        ltabentry.put("data_type",data_type);
        ltabentry.put("presca",presca);
        ltabentry.put("nullable",nullable);
        ltabentry.put("data_default",data_default);

        ltabentry.put("processed_ind","N");

        LTabCols.add(ltabentry);

        HashMap<String,String> entry = new HashMap<String,String>();
        entry.put("data_type",data_type);

        entry.put("presca",presca);
        entry.put("nullable",nullable);

        entry.put("data_default",data_default);

        String key = table_name+"."+column_name;
        MTabCols.put(key,entry);
    }

    // load the contents of the index file

    private void LoadIndexes()
    {
        String     table_name_len = sysread(BPFILE,2);
        String     table_name = sysread(BPFILE,Integer.parseInt(table_name_len));

        // get index name

        String     index_name_len = sysread(BPFILE,2);
        String     index_name = sysread(BPFILE,Integer.parseInt(index_name_len));

        // get index type

        String     index_type_len = sysread(BPFILE,2);
        String     index_type = sysread(BPFILE,Integer.parseInt(index_type_len));

        // get uniqueness

        String     uniqueness_len = sysread(BPFILE,2);
        String     uniqueness = sysread(BPFILE,Integer.parseInt(uniqueness_len));

        HashMap<String,String>  entry = new HashMap<String,String>();
        entry.put("table_name",table_name);
        entry.put("index_type",index_type);
        entry.put("uniqueness",uniqueness);

        // get column expression if index type is FUNCTION-BASED NORMAL

        if (index_type.equals("FUNCTION-BASED NORMAL"))
        {
            String     column_expression_len = sysread(BPFILE,2);
            String     column_expression = sysread(BPFILE,Integer.parseInt(column_expression_len));
            entry.put("column_expression",column_expression);
        }


        MIndexes.put(index_name,entry);
    }

    // load the contents of the index column file

    private void LoadIndCols()
    {
        String index_name_len = sysread(BPFILE,2);
        String index_name = sysread(BPFILE,Integer.parseInt(index_name_len));

        String col_list_len = sysread(BPFILE,4);
        String col_list = sysread(BPFILE,Integer.parseInt(col_list_len));

        MIndCols.put(index_name,col_list);
    }

    // load the contents of the keys file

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
        String table_name_len= "";
        String constraint_name_len = "";
        String constraint_type_len = "";
        String r_constraint_name_len = "";
        String par_table_name_len = "";
        String delete_rule_len = "";
        String status_len = "";
        String validated_len = "";
        String rely_len = "";

        // get table name length

        table_name_len = sysread(BPFILE,2);
        table_name = sysread(BPFILE,Integer.parseInt(table_name_len));

        // get constraint name

        constraint_name_len = sysread(BPFILE,2);
        constraint_name = sysread(BPFILE,Integer.parseInt(constraint_name_len));

        // get constraint type

        constraint_type_len = sysread(BPFILE,2);
        constraint_type = sysread(BPFILE,Integer.parseInt(constraint_type_len));

        // get reference constraint name

        r_constraint_name_len = sysread(BPFILE,2);
        r_constraint_name = sysread(BPFILE,Integer.parseInt(r_constraint_name_len));

        // get parent table name

        par_table_name_len = sysread(BPFILE,2);
        par_table_name = sysread(BPFILE,Integer.parseInt(par_table_name_len));

        // get delete rule

        delete_rule_len = sysread(BPFILE,2);
        delete_rule = sysread(BPFILE,Integer.parseInt(delete_rule_len));

        // get status

        status_len = sysread(BPFILE,2);
        status = sysread(BPFILE,Integer.parseInt(status_len));

        // get validated

        validated_len = sysread(BPFILE,2);
        validated = sysread(BPFILE,Integer.parseInt(validated_len));

        // get rely

        rely_len = sysread(BPFILE,2);
        rely = sysread(BPFILE,Integer.parseInt(rely_len));

        HashMap<String,String> entry = new HashMap<String,String>();

        entry.put("table_name",table_name);
        entry.put("constraint_name",constraint_name);
        entry.put("constraint_type",constraint_type);
        entry.put("r_constraint_name",r_constraint_name);
        entry.put("par_table_name",par_table_name);
        entry.put("delete_rule",delete_rule);
        entry.put("status",status);
        entry.put("validated",validated);
        entry.put("rely",rely);

        MLoadKey.put(constraint_name,entry);
    }

    // load the contents of the key column file

    private void LoadKeyCols()
    {
        String constraint_name_len = sysread(BPFILE,2);
        String constraint_name = sysread(BPFILE,Integer.parseInt(constraint_name_len));

        String col_list_len = sysread(BPFILE,4);
        String col_list = sysread(BPFILE,Integer.parseInt(col_list_len));

        MKeyCols.put(constraint_name,col_list);

    }

    // load the contents of the trigger file

    private void LoadTriggersOUA()
    {
        String trigger_name = "";
        String description = "";
        String when_clause = "";
        String trigger_body = "";

        String trigger_name_len="";
        String description_len="";
        String when_clause_len="";
        String trigger_body_len="";

        // get trigger name

        trigger_name_len = sysread(BPFILE,2);
        trigger_name = sysread(BPFILE,Integer.parseInt(trigger_name_len));

        // get description

        description_len = sysread(BPFILE,4);
        description = sysread(BPFILE,Integer.parseInt(description_len));

        // get when clause

        when_clause_len = sysread(BPFILE,4);
        when_clause = sysread(BPFILE,Integer.parseInt(when_clause_len));

        // get trigger body

        trigger_body_len = sysread(BPFILE,6);
        trigger_body = sysread(BPFILE,Integer.parseInt(trigger_body_len));

        HashMap<String,String> entry = new HashMap<String,String>();

        entry.put("description",description);
        entry.put("when_clause",when_clause);
        entry.put("trigger_body",trigger_body);

        MTriggers.put(trigger_name,entry);
    }

    private void LoadTriggers()
    {
        // get trigger name

        String     trigger_name_len = sysread(BPFILE,2);
        String     trigger_name = sysread(BPFILE,Integer.parseInt(trigger_name_len));

        // get description

        String     description_len = sysread(BPFILE,4);
        String     description = sysread(BPFILE,Integer.parseInt(description_len));

        // get when clause

        String     when_clause_len = sysread(BPFILE,4);
        String     when_clause = sysread(BPFILE,Integer.parseInt(when_clause_len));

        // get trigger body

        String     trigger_body_len = sysread(BPFILE,6);
        String     trigger_body = sysread(BPFILE,Integer.parseInt(trigger_body_len));

        // remove everything up to the last dot from the description

        description = description.replaceAll("^.*\\.","");

        HashMap<String,String> entry = new HashMap<String,String>();

        entry.put("description",description);
        entry.put("when_clause",when_clause);
        entry.put("trigger_body",trigger_body);

        MTriggers.put(trigger_name,entry);
    }

    // load the contents of the view file

    private void LoadViews()
    {
        String     view_name_len = sysread(BPFILE,2);
        String     view_name = sysread(BPFILE,Integer.parseInt(view_name_len));

        // get col_list

        String     col_list_len = sysread(BPFILE,4);
        String     col_list = sysread(BPFILE,Integer.parseInt(col_list_len));

        // get text

        String     text_len = sysread(BPFILE,6);
        String     text = sysread(BPFILE,Integer.parseInt(text_len));

        HashMap<String,String> entry = new HashMap<String,String>();
        entry.put("col_list",col_list);
        entry.put("text",text);

        MViews.put(view_name,entry);

    }

    // load the contents of the sequence file

    private void LoadSequences()
    {
        String     sequence_name_len = sysread(BPFILE,2);
        String     sequence_name = sysread(BPFILE,Integer.parseInt(sequence_name_len));

        // get min_value

        String     min_value_len = sysread(BPFILE,2);
        String     min_value = sysread(BPFILE,Integer.parseInt(min_value_len));

        // get max_value

        String     max_value_len = sysread(BPFILE,2);
        String     max_value = sysread(BPFILE,Integer.parseInt(max_value_len));

        // get increment_by

        String     increment_by_len = sysread(BPFILE,2);
        String     increment_by = sysread(BPFILE,Integer.parseInt(increment_by_len));

        // get cycle_flag

        String     cycle_flag_len = sysread(BPFILE,2);
        String     cycle_flag = sysread(BPFILE,Integer.parseInt(cycle_flag_len));

        // get order_flag

        String     order_flag_len = sysread(BPFILE,2);
        String     order_flag = sysread(BPFILE,Integer.parseInt(order_flag_len));

        // get cache_size

        String     cache_size_len = sysread(BPFILE,2);
        String     cache_size = sysread(BPFILE,Integer.parseInt(cache_size_len));

        HashMap<String,String> entry = new HashMap<String,String>();

        entry.put("min_value",min_value);
        entry.put("max_value",max_value);
        entry.put("increment_by",increment_by);
        entry.put("cycle_flag",cycle_flag);
        entry.put("order_flag",order_flag);
        entry.put("cache_size",cache_size);

        MSequences.put(sequence_name,entry);
    }

    // load the schema information from the target database

    private void LoadDataBase()
    {
        log.info("\nLoading the schema information from the target database ");
        ExtTables();
        ExtTabCols();
        ExtIndexes();
        ExtIndCols();
        ExtKeyCols();
        ExtTriggers();
        ExtViews();
        ExtSequences();
    }

    // load the schema information from the target database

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

    private void ExtMVLogsOUA()
    {
        /* local variables */

        String sql = "";
        String Rule = "";
        ArrayList arrayRef = null;
        String  [] arrayContents = null;

        /* extract the material view log information */

        log.info("\n--Extracting the Materialized view information from the target database ");

        sql = "select a.master mv_log_name,a.SEQUENCE from dba_mview_logs a where a.log_owner = upper('"+targetUser+"')";

        if(MRule.get("TABLE") != null)
        {
            String tableArr [] = MRule.get("TABLE").split(",");
            for (int i=0;i<tableArr.length;i++)
            {
                Rule = Rule+" or a.master like "+tableArr[i];
            }
        }

        if(!Rule.equals(""))
        {
            Rule = Rule.replaceAll("^ or","(");
            Rule = Rule+")";
            sql = sql+" and "+Rule;
        }

        arrayRef = (ArrayList) ExecuteSql(sql,"S");

        for(int i=0;i<arrayRef.size();i++)
        {
            arrayContents	= (String[])arrayRef.get(i);
            String mv_log_name = OraDbiHelper.returnBlankIfNull(arrayContents,0);
            String mv_sequence = OraDbiHelper.returnBlankIfNull(arrayContents,1);

            HashMap<String,String> entry = new HashMap<String,String>();
            entry.put("TNAME",mv_log_name);
            entry.put("MVSEQUENCE",mv_sequence);

            MTMViewLogs.put(mv_log_name,entry);
        }

    }

}
