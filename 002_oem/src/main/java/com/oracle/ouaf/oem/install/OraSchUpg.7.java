package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OraSchUpg {

	HashMap<String, HashMap> TableSQLExt = new HashMap<String, HashMap>();

    ArrayList<HashMap<String, String>> LTabCols = new ArrayList<HashMap<String,String>>();

    HashMap<String, HashMap> MIndexes = new HashMap<String, HashMap>();
    HashMap<String, String> MIndCols = new HashMap<String, String>();

    HashMap<String, HashMap> MTTables = new HashMap<String, HashMap>();
    HashMap<String, HashMap> MTTabCols = new HashMap<String, HashMap>();

    HashMap<String, HashMap> MTIndexes = new HashMap<String, HashMap>();
    HashMap<String, String> MTIndCols = new HashMap<String, String>();

    boolean DropPrimKey=false;

    boolean dropIndexFirst=false;

    Logger log = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Brings each unprocessed baseline column in LTabCols in line with the target columns in
     * MTTabCols, keyed "table.column". Every row must carry processed_ind, table_name,
     * column_name, data_type, presca, data_default and nullable, because a missing value throws
     * here.
     */
    private void UpgColumns(){
        String table_name="", column_name="";
        HashMap<String, String> href=null;
        String key="";
        String sql="";

        log.info("\nUpgrading the columns ");
        for(int i=0;i<LTabCols.size();i++){
            href = (HashMap<String, String>)LTabCols.get(i);
            if(!href.get("processed_ind").equals("Y")){
	            table_name=href.get("table_name");
	            column_name=href.get("column_name");
		    if (isExcluded("-TABLE", table_name)) {
			log.info(" excluding column: " + column_name + " from table: " + table_name);
			continue;
		    }
                key=table_name+"."+column_name;
                if(MTTabCols.get(key)!=null){

                    // Triggers are disabled around the type change so they do not fire while the
                    // column is rewritten. If the MODIFY fails, whether they are re-enabled
                    // depends on how ExecuteSql handles the error.
                    if(!href.get("data_type").equals(MTTabCols.get(key).get("data_type"))|| !href.get("presca").equals(MTTabCols.get(key).get("presca")))   {
                        sql="ALTER TABLE "+table_name+" DISABLE ALL TRIGGERS";
                        ExecuteSql(sql,"A");

                        sql="ALTER TABLE "+table_name+" MODIFY "+column_name+" "+href.get("data_type")+" "+ href.get("presca");
                        ExecuteSql(sql,"A");

                        sql="ALTER TABLE "+table_name+" ENABLE ALL TRIGGERS";
                        ExecuteSql(sql,"A");
                    }

                    if(!href.get("data_default").equals( MTTabCols.get(key).get("data_default")))
                    {
                        sql="ALTER TABLE "+ table_name+" MODIFY "+column_name+" DEFAULT";
                        // An empty default in the baseline means "no default", so the column's
                        // default is reset to NULL.
                        if (href.get("data_default").equals("")) {
                            sql += " NULL";}
                        else {
                            sql += " " + href.get("data_default");
                        }
                        ExecuteSql(sql,"A");
                    }

                    if(!href.get("nullable").equals( MTTabCols.get(key).get("nullable")))                    
                    {
                        // Before a nullable column becomes NOT NULL, existing NULLs are filled
                        // with the baseline default, with triggers off, so that the constraint can
                        // be enabled. With no default, NOT NULL is attempted on the data as it
                        // stands.
                        if(href.get("nullable").equals("N" )&& MTTabCols.get(key).get("nullable").equals("Y")&& (!href.get("data_default").equals(""))){
	                        sql="ALTER TABLE "+table_name+" DISABLE ALL TRIGGERS";
	                        ExecuteSql(sql,"A");
	
	                        sql="UPDATE "+table_name+" SET " +column_name+"="+href.get("data_default")+" where "+column_name+" IS NULL";
	                        ExecuteSql(sql,"U");
	
	                        
	                        sql="ALTER TABLE "+table_name+" ENABLE ALL TRIGGERS";
	                        ExecuteSql(sql,"A");
                        }
                        sql="ALTER TABLE "+ table_name+" MODIFY "+column_name+" ";
                        if(href.get("nullable").equals("N"))
                            sql+= " NOT NULL";
                        else
                            sql+=" NULL";
                        ExecuteSql(sql,"A");
                    }

                }
                else{
                    sql="ALTER TABLE "+table_name+" DISABLE ALL TRIGGERS";
                    ExecuteSql(sql,"A");

                    // The ADD statement builds the full column definition, type and precision
                    // first, then DEFAULT, then NOT NULL. For example: ADD (COL NUMBER (10)
                    // DEFAULT 0 NOT NULL ).
                    sql="ALTER TABLE "+href.get("table_name")+" ADD ("+ href.get("column_name") +" "+href.get("data_type")+" "+href.get("presca");
                    if(!href.get("data_default").equals("")){
                        sql+=" DEFAULT "+href.get("data_default");
                    }
                    if(href.get("nullable").equals("N"))
                        sql+=" NOT NULL";
                    // Only newly added columns are marked processed. Columns that were modified
                    // keep their flag.
                    href.put("processed_ind", "Y");
                    sql+=" )";
                    ExecuteSql(sql,"A");

                    sql="ALTER TABLE "+ table_name+" ENABLE ALL TRIGGERS";
                    ExecuteSql(sql,"A");


                }
            }
         }

    }

 /**
  * Brings indexes in the target schema (MTIndexes/MTIndCols) in line with the baseline
  * (MIndexes/MIndCols). A first pass drops or rebuilds target indexes, and a second pass creates
  * the baseline indexes the target lacks.
  */
 private void UpgIndexes(){
		String index_name="";
		String sql="";
		String table_name="";

     ArrayList arrayref=null;
     String StorageClause="",  ini_trans, max_trans, pct_free, initial_extent,next_extent;
     String pct_increase,max_extents,freelists,freelist_groups,tablespace_name,parallel;
     String [] arrayContents = null;
    log.info("\n--Upgrading indexes\n");
    Iterator<String> itr=MTIndexes.keySet().iterator();
    while(itr.hasNext()) {
            index_name = (String) itr.next();
            // Entries with type IOT - TOP are skipped because they belong to index-organized
            // tables and cannot be dropped on their own.
            if (MTIndexes.get(index_name).get("index_type").equals("IOT - TOP"))
                //index-organized tables share their index with the table, so skip them
                continue;
            if (isExcluded("-INDEX", index_name)) {
                log.info(" excluding index: " + index_name);
                continue;
            }
            
            DropPrimKey = false;
            table_name=(String)MTIndexes.get(index_name).get("table_name");
	    // This check runs after DropPrimKey is reset, so an excluded table is left fully
	    // untouched.
	    if (isExcluded("-TABLE", table_name)) {continue;}
		
            if(((MIndexes.get(index_name)!=null)&&(MTIndexes.get(index_name)!=null))) {
                // The index is rebuilt when the table, type, uniqueness or ordered column list
                // differs from the baseline. MIndCols must hold an entry for every index in
                // MIndexes, or this comparison throws.
                if (!(MIndexes.get(index_name).get("table_name").equals(MTIndexes.get(index_name).get("table_name"))&&
                        MIndexes.get(index_name).get("index_type").equals(MTIndexes.get(index_name).get("index_type")) &&
                        MIndexes.get(index_name).get("uniqueness").equals(MTIndexes.get(index_name).get("uniqueness")) &&
                        MIndCols.get(index_name).equals(MTIndCols.get(index_name)))) {

                    // The DECODE turns a missing, 0, 1 or DEFAULT degree into NOPARALLEL, and any
                    // other degree n into "PARALLEL n". For example, a degree of 4 gives PARALLEL
                    // 4.
                    sql = "SELECT ini_trans,max_trans,pct_free,initial_extent,next_extent," +
                            "pct_increase,max_extents,freelists,freelist_groups,tablespace_name,DECODE(DEGREE,NULL,'NOPARALLEL',0,'NOPARALLEL',1,'NOPARALLEL','DEFAULT','NOPARALLEL','PARALLEL ' || DEGREE) parallel FROM user_indexes " +
                            "WHERE index_name = '" + index_name + "'";

                    log.debug(MIndexes.get(index_name).get("table_name") + " : Tablename from BP ");
                    log.debug(MTIndexes.get(index_name).get("table_name") + " : Tablename from Target db");
                    log.debug(MIndexes.get(index_name).get("index_type") + " : index_type from BP ");
                    log.debug(MTIndexes.get(index_name).get("index_type") + " : index_type from Target db");
                    log.debug(MIndexes.get(index_name).get("uniqueness") + " : uniqueness from BP ");
                    log.debug(MTIndexes.get(index_name).get("uniqueness") + " : uniqueness from Target db");
                    log.debug(MIndCols.get(index_name) + " : index_name from BP ");
                    log.debug(MTIndCols.get(index_name) + " : index_name from Target db");

                    arrayref = (ArrayList) ExecuteSql(sql, "S");
                    // Each row returned by the query overwrites StorageClause, so the last row
                    // wins. With no rows, StorageClause keeps its value from the previous rebuilt
                    // index, or "" for the first one.
                    for (int i = 0; i < arrayref.size(); i++) {
                        arrayContents = (String[]) arrayref.get(i);
                        ini_trans = arrayContents[0];
                        max_trans = arrayContents[1];
                        pct_free = arrayContents[2];
                        initial_extent = arrayContents[3];
                        next_extent = arrayContents[4];
                        pct_increase = arrayContents[5];
                        max_extents = arrayContents[6];
                        freelists = arrayContents[7];
                        freelist_groups = arrayContents[8];
                        tablespace_name = arrayContents[9];
                        parallel = arrayContents[10];


                        if (!ini_trans.equals("")) {
                            ini_trans = "INITRANS " + ini_trans;
                        }
                        if (!max_trans.equals("")) {
                            max_trans = "MAXTRANS " + max_trans;
                        }
                        if (!pct_free.equals("")) {
                            pct_free = "PCTFREE " + pct_free;
                        }
                        if (!initial_extent.equals("")) {
                            initial_extent = "INITIAL " + initial_extent;
                        }
                        if (!next_extent.equals("")) {
                            next_extent = "NEXT " + next_extent;
                        }
                        if (!pct_increase.equals("")) {
                            pct_increase = "PCTINCREASE " + pct_increase;
                        }
                        if (!max_extents.equals("")) {
                            max_extents = "MAXEXTENTS " + max_extents;
                        }
                        if (!freelists.equals("")) {
                            freelists = "FREELISTS " + freelists;
                        }
                        if (!freelist_groups.equals("")) {
                            freelist_groups = "FREELIST GROUPS " + freelist_groups;
                        }
                        if (!tablespace_name.equals("")) {
                            tablespace_name = "TABLESPACE " + tablespace_name;
                        }

                        // Empty attributes leave gaps between words, and trim only strips the
                        // ends. For example, "" + " " + "MAXTRANS 255" + " " + "PCTFREE 10"
                        // becomes "MAXTRANS 255 PCTFREE 10".
                        StorageClause = ini_trans + " " + max_trans + " " + pct_free;
                        StorageClause = StorageClause.trim();
                        String storage = initial_extent + " " + next_extent + " " + pct_increase + " " + max_extents + " " + freelists + " " + freelist_groups;
                        storage = storage.trim();
                        // STORAGE(...) is only emitted when at least one extent or freelist value
                        // is present, which avoids an empty STORAGE() clause.
                        if (!storage.equals("")) {
                            StorageClause += " STORAGE(" + storage + ")";
                            StorageClause = StorageClause.trim();
                        }
                        StorageClause += " " + tablespace_name + " " + parallel;
                        StorageClause = StorageClause.trim();
                    }

                    if ((index_name != null) && (!index_name.trim().equals(""))) {
                        sql = "DROP INDEX " + index_name;
                        ExecuteSql(sql, "DR");
                    }
                    // DropPrimKey is reset for each index before the DROP INDEX, so it can only be
                    // true here if the DROP INDEX call set it. The primary key is then dropped
                    // with CASCADE and the index is dropped a second time.
                    if (DropPrimKey)
                    {
                        sql = "ALTER TABLE " + table_name + " DROP PRIMARY KEY CASCADE";
                        ExecuteSql(sql, "A");
                        HashMap<String, String> entry = new HashMap();
                        entry.put("CONST", "");
                        // After the primary key is dropped, MTTables records the table with an
                        // empty CONST entry, replacing whatever constraint data was held for it.
                        MTTables.put(table_name, entry);

                        sql = "DROP INDEX " + index_name;
                        ExecuteSql(sql, "DR");
                        DropPrimKey = false;
                    }

                    sql = "CREATE";
                    if (MIndexes.get(index_name).get("uniqueness").equals("UNIQUE")) {
                        sql += " UNIQUE";
                    }
                    if (MIndexes.get(index_name).get("index_type").equals("BITMAP")) {
                        sql += " BITMAP";
                    }
                    sql += " INDEX " + index_name + " ON " + MIndexes.get(index_name).get("table_name") + "(" + MIndCols.get(index_name) + ")";
                    sql += " " + StorageClause;

                    // A function-based index replaces the whole statement and indexes
                    // column_expression instead of the column list. UNIQUE, BITMAP and the storage
                    // clause are not applied to it.
                    if (MIndexes.get(index_name).get("index_type").equals("FUNCTION-BASED NORMAL")) {
                        sql = "CREATE INDEX " + index_name + " ON " + MIndexes.get(index_name).get("table_name") + "(" + MIndexes.get(index_name).get("column_expression") + ")";
                    }

                    ExecuteSql(sql, "C");
                }
            }else {
                        //exist in target db but not in base line
                        sql = "DROP INDEX " + index_name;
                        ExecuteSql(sql, "DR");
                        if (DropPrimKey)
                        {
                            sql = "ALTER TABLE " + table_name + " DROP PRIMARY KEY CASCADE";
                            ExecuteSql(sql, "A");
                            HashMap<String, String> entry = new HashMap();
                            entry.put("CONST", "");
                            MTTables.put(table_name, entry);

                            sql = "DROP INDEX " + index_name;
                            ExecuteSql(sql, "DR");
                            DropPrimKey = false;
                        }
                    }

            }

    // Creates baseline indexes that are missing from the target. Indexes that exist in both were
    // already handled in the first loop.
    itr=MIndexes.keySet().iterator();
    while(itr.hasNext()) {
            index_name=(String)itr.next();
            if(!MIndexes.get(index_name).get("index_type").equals( "IOT - TOP")){// index-organized tables share their index with the table
                if(MTIndexes.get(index_name)==null){
                    dropIndexFirst=false;
                    //Does not exist in Target db
                    sql = "CREATE";
                    if (MIndexes.get(index_name).get("uniqueness").equals("UNIQUE")) {
                        sql += " UNIQUE";
                    }
                    if (MIndexes.get(index_name).get("index_type").equals("BITMAP")) {
                        sql += " BITMAP";
                    }
                    sql += " INDEX " + index_name + " ON " + MIndexes.get(index_name).get("table_name") + "(" + MIndCols.get(index_name) + ")";

                    String StoKey=index_name;
                    AddStorageInfo("INDEX",StoKey,"");

                    // AddStorageInfo must create a TableSQLExt entry under this key, or the get
                    // below throws a NullPointerException. The stored INDEX text is appended
                    // directly, so it has to begin with its own separator.
                    if(TableSQLExt.get(StoKey).get("INDEX")!=null){
                        sql+=TableSQLExt.get(StoKey).get("INDEX");
                    }

                    if (MIndexes.get(index_name).get("index_type").equals("FUNCTION-BASED NORMAL")) {
                        sql = "CREATE INDEX " + index_name + " ON " + MIndexes.get(index_name).get("table_name") + "(" + MIndexes.get(index_name).get("column_expression") + ")";
                    }

                    ExecuteSql(sql, "C");

                    // dropIndexFirst is cleared before the CREATE, so it is only true here if
                    // ExecuteSql or AddStorageInfo set it while handling that CREATE. The old
                    // index is then dropped, plus the primary key when DropPrimKey was raised, and
                    // the CREATE is sent again.
                    if(dropIndexFirst){
                        ExecuteSql("DROP INDEX "+index_name, "DR");
                        if(DropPrimKey){
                            table_name=(String)MIndexes.get(index_name).get("table_name");

                            ExecuteSql("ALTER TABLE "+table_name+" DROP PRIMARY KEY CASCADE", "A");

                            HashMap<String, String> entry =new HashMap();
                            entry.put("CONST","");
                            MTTables.put(table_name,entry);

                            ExecuteSql("DROP INDEX "+index_name, "DR");
                            DropPrimKey=false;
                        }

                        // re-run the CREATE statement after the old index is gone
                        ExecuteSql(sql, "C");
                        dropIndexFirst=false;
                    }
                }
            }
        }
    }

}
