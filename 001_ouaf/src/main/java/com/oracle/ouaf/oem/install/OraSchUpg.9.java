/*
 * Brings the indexes of a target database schema in line with an in-memory reference definition by
 * issuing DROP INDEX, ALTER TABLE and CREATE INDEX statements through ExecuteSql. Both methods
 * read the same paired maps, all keyed by index name. MIndexes and MIndCols hold the wanted
 * indexes, and MTIndexes and MTIndCols hold what the target already has. Each method makes two
 * passes: first over the target indexes, rebuilding those whose table, type, uniqueness or column
 * list differ, then over the reference indexes, creating any the target lacks. These maps must be
 * filled before either method runs, because their entries are dereferenced without null checks.
 */
package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps the compared metadata and the control flags as instance state, so a flag changed while
 * handling one index is still set for the next index and for later calls.
 */
public class OraSchUpg {
    /**
     * Maps an index name to a map of clause kind to SQL text. The creation passes read only its
     * "INDEX" entry, after AddStorageInfo has run for that name.
     */
    HashMap<String, HashMap> TableSQLExt = new HashMap<String, HashMap>();    /* Storage clause */

    /**
     * Each value map is read for table_name, index_type, uniqueness and column_expression. Every
     * entry needs the first three, because they are compared with equals on the reference side
     * without null checks.
     */
    HashMap<String, HashMap> MIndexes = new HashMap<String, HashMap>();        /* Index entry - from BP */

    /**
     * Holds one comma-separated column string per index. It is compared with MTIndCols as a whole
     * string, so any change in column order or spacing counts as a difference and forces a
     * rebuild.
     */
    HashMap<String, String> MIndCols = new HashMap<String, String>();        /* Index Columns entry - from BP */

    /**
     * Maps a table name to a map of table attributes. The index passes only write to it, after
     * dropping that table's primary key.
     */
    HashMap<String, HashMap> MTTables = new HashMap<String, HashMap>();        /* Table entry - from target database */

    /**
     * Uses the same key layout as MIndexes. The first pass of UpgIndexes overwrites
     * column_expression in these inner maps for function-based indexes.
     */
    HashMap<String, HashMap> MTIndexes = new HashMap<String, HashMap>();    /* Index entry -from target database */

    /**
     * Target column lists. For function-based indexes these may include names starting with SYS_,
     * which UpgIndexes filters out before comparing.
     */
    HashMap<String, String> MTIndCols = new HashMap<String, String>();        /* Index Columns entry - from target database */

    /**
     * Cleared before each target index and tested right after that index's DROP INDEX runs. When
     * it is true, the table's primary key is dropped with CASCADE and the index is dropped again.
     * The shown methods only ever set it to false.
     */
    boolean DropPrimKey = false;

    /**
     * Cleared before each new index in UpgIndexes and tested after its CREATE statement. When it
     * is true, the index is dropped and the same statement is run again.
     */
    boolean dropIndexFirst = false;

    /**
     * Starts true and is cleared on first use. Only the first new index that UpgIndexes creates on
     * an instance gets the extra UNUSABLE statement.
     */
    boolean makeIndexUnusable = true;

    Logger log = LoggerFactory.getLogger(getClass().getName());

    /**
     * Runs the full two-pass sync. Indexes or tables matched by isExcluded are left untouched, and
     * indexes present only in the target are dropped. Differing indexes are rebuilt with the
     * storage, tablespace and parallel settings read back from user_indexes. Missing indexes are
     * created with the clause AddStorageInfo supplies. Function-based indexes are also compared on
     * their expression and are recreated from that expression alone.
     */
    private void UpgIndexes() {
        String index_name = "";
        String sql = "";
        String table_name = "";
        String StorageClause = "";

        String[] arrayContents = null;

        ArrayList arrayref = null;

        log.info("\n--Upgrading indexes\n");

        Iterator<String> itr = MTIndexes.keySet().iterator();

        log.info("\n -- Upgrading existing indexes\n");

        while (itr.hasNext()) {

            index_name = itr.next();

            log.debug("index being upgraded: " + index_name + "\n");

            // Indexes of type IOT - TOP are never dropped or rebuilt by either pass.
            if (MTIndexes.get(index_name).get("index_type").equals("IOT - TOP")) {
                continue;
            }

            // Excluded names are only skipped here in the first pass; the creation pass below has
            // no exclusion check.
            if (isExcluded("-INDEX", index_name)) {

                log.info(" excluding index: "+index_name);

                continue;

            }

            // Cleared per index, so a true value left over from a previous index cannot trigger a
            // primary key drop on this one.
            DropPrimKey = false;

            // The table comes from the target entry, so a primary key drop hits the table the
            // index is on now, even if the reference puts it on another table.
            table_name = (String) MTIndexes.get(index_name).get("table_name");

            if (isExcluded("-TABLE", table_name)) {
                continue;
            }

            // Index exists on both sides: recreate it if its definition differs, otherwise drop it

            if ((MIndexes.get(index_name) != null) && (MTIndexes.get(index_name) != null)) {

                //if function based index then match the columns also

                if ("FUNCTION-BASED NORMAL".equals(MIndexes.get(index_name).get("index_type"))) {

                    String column_expression = "";

                    // Builds the target's comparable form. Each column that does not start with
                    // SYS_ is added with a trailing comma. For example, "ACCT_ID,SYS_NC00005$"
                    // gives "ACCT_ID,".
                    for (String index_column : MTIndCols.get(index_name).split(",")) {

                        if (!index_column.startsWith("SYS_")) {

                            column_expression = column_expression + index_column;

                            column_expression = column_expression + ",";
                        }

                    }

                    // This test only fails when the collected text begins with a comma. Otherwise
                    // the target's own expression is appended, so "ACCT_ID," plus UPPER(NAME)
                    // becomes "ACCT_ID,UPPER(NAME)". If every column starts with SYS_, only the
                    // expression remains.
                    if (!column_expression.startsWith(",")) {

                        column_expression = column_expression + MTIndexes.get(index_name).get("column_expression");

                    }

                    // Written back into the shared target map, so the comparison and debug lines
                    // below see this combined form rather than the raw expression.
                    MTIndexes.get(index_name).put("column_expression", column_expression);

                }

                // The index is kept only if all of these hold: same table, type and uniqueness,
                // same column string, and, when the reference type is function-based, the same
                // expression. Any single difference falls through to a drop and rebuild.
                if ((MIndexes.get(index_name).get("table_name").equals(MTIndexes.get(index_name).get("table_name"))) && (MIndexes.get(index_name).get("index_type").equals(MTIndexes.get(index_name).get("index_type"))) && (MIndexes.get(index_name).get("uniqueness").equals(MTIndexes.get(index_name).get("uniqueness")))

                        && (MIndCols.get(index_name).equals(MTIndCols.get(index_name))) && (!"FUNCTION-BASED NORMAL".equals(MIndexes.get(index_name).get("index_type")) || (MIndexes.get(index_name).get("column_expression").equals(MTIndexes.get(index_name).get("column_expression")))) // if function based index and if column expression is not same

                        ) {

                    continue; // no need doing an upgrade

                }



                // Extract the size clause of the existing index

                sql = "SELECT ini_trans,max_trans,pct_free,initial_extent,next_extent,pct_increase,max_extents,freelists,freelist_groups,"

                        + "tablespace_name,DECODE(DEGREE,NULL,'NOPARALLEL',0,'NOPARALLEL',1,'NOPARALLEL','DEFAULT','NOPARALLEL','PARALLEL ' || DEGREE) parallel "

                        + "FROM user_indexes WHERE index_name = '" + index_name + "'";

                // The target's size settings are fetched before the drop because user_indexes no
                // longer lists the index once it is gone.
                log.debug(MIndexes.get(index_name).get("table_name") + " : Tablename from BP ");

                log.debug(MTIndexes.get(index_name).get("table_name") + " : Tablename from Target db");

                log.debug(MIndexes.get(index_name).get("index_type") + " : index_type from BP ");

                log.debug(MTIndexes.get(index_name).get("index_type") + " : index_type from Target db");

                log.debug(MIndexes.get(index_name).get("uniqueness") + " : uniqueness from BP ");

                log.debug(MTIndexes.get(index_name).get("uniqueness") + " : uniqueness from Target db");

                if ("FUNCTION-BASED NORMAL".equals(MIndexes.get(index_name).get("index_type"))) {

                    log.debug(MIndexes.get(index_name).get("column_expression") + " : column expression from BP ");

                    log.debug(MTIndexes.get(index_name).get("column_expression") + " : column expression from Target db");

                }

                log.debug(MIndCols.get(index_name) + " : index_name from BP ");

                log.debug(MTIndCols.get(index_name) + " : index_name from Target db");

                //Process the result set

                arrayref = (ArrayList) ExecuteSql(sql, "S");

                // Each result row is a String array in SELECT order, from ini_trans at 0 to
                // parallel at 10. The DECODE turns a degree of NULL, 0, 1 or DEFAULT into
                // NOPARALLEL, and any other degree n into PARALLEL n.
                for (int i = 0; i < arrayref.size(); i++) {

                    arrayContents = (String[]) arrayref.get(i);

                    String ini_trans = arrayContents[0];

                    String max_trans = arrayContents[1];

                    String pct_free = arrayContents[2];

                    String initial_extent = arrayContents[3];

                    String next_extent = arrayContents[4];

                    String pct_increase = arrayContents[5];

                    String max_extents = arrayContents[6];

                    String freelists = arrayContents[7];

                    String freelist_groups = arrayContents[8];

                    String tablespace_name = arrayContents[9];

                    String parallel = arrayContents[10];

                    // An empty value stays empty, so its keyword is left out; a non-empty one gets
                    // its keyword prefix.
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

                    // Worked example: with ini_trans 2, max_trans 255, pct_free 10, initial_extent
                    // 65536, tablespace USERS, parallel NOPARALLEL and the other values empty, the
                    // result is "INITRANS 2 MAXTRANS 255 PCTFREE 10 STORAGE(INITIAL 65536)
                    // TABLESPACE USERS NOPARALLEL".
                    StorageClause = ini_trans + " " + max_trans + " " + pct_free;

                    StorageClause = StorageClause.trim();

                    String storage = initial_extent + " " + next_extent + " " + pct_increase + " " + max_extents + " " + freelists + " " + freelist_groups;

                    storage = storage.trim();

                    // STORAGE(...) is added only when at least one extent or freelist value
                    // exists, which avoids an empty STORAGE().
                    if (!storage.equals("")) {

                        StorageClause = StorageClause + " STORAGE(" + storage + ")";

                        StorageClause = StorageClause.trim();

                    }

                    //Tablespace and parallel clause

                    StorageClause = StorageClause + " " + tablespace_name + " " + parallel;

                    StorageClause = StorageClause.trim();

                }

                // Drop the index in the target db

                if ((index_name != null) && (!index_name.trim().equals(""))) {

                    // The guard skips only a blank name; keys taken from MTIndexes pass straight
                    // through.
                    sql = "DROP INDEX " + index_name;

                    ExecuteSql(sql, "DR");
                }

                // if the index is a part of primary key then drop the primary key

                if (DropPrimKey == true) {

                    // CASCADE also removes constraints that depend on the primary key, so the key
                    // can be dropped even when other tables reference it.
                    sql = "ALTER TABLE " + table_name + " DROP PRIMARY KEY CASCADE";

                    ExecuteSql(sql, "A");



                    HashMap<String,String> entry = new HashMap<String,String>();
                    entry.put("CONST", "");

                    // The whole entry for the table is replaced, not merged, so any other
                    // attributes stored for that table in MTTables are lost.
                    MTTables.put(table_name, entry);



                    // The index is dropped a second time once the constraint is gone.
                    sql = "DROP INDEX " + index_name;

                    ExecuteSql(sql, "DR");

                    DropPrimKey = false;

                }

                // Recreate the index

                sql = "CREATE";

                if (MIndexes.get(index_name).get("uniqueness").equals("UNIQUE")) {

                    sql = sql + " UNIQUE";

                }

                if (MIndexes.get(index_name).get("index_type").equals("BITMAP")) {

                    sql = sql + " BITMAP";

                }

                // Table and columns come from the reference, so a rebuilt index can end up on a
                // different table than the one it was dropped from.
                sql = sql + " INDEX " + index_name + " ON " + MIndexes.get(index_name).get("table_name") + "(" + MIndCols.get(index_name) + ")";

                // StorageClause holds the settings read from the old index, not the clause from
                // AddStorageInfo.
                sql = sql + " " + StorageClause; //parallel clause also gets added at the end

                // A function-based index replaces the whole statement. UNIQUE, BITMAP and the
                // storage clause are all dropped, and only the reference expression is indexed.
                if (MIndexes.get(index_name).get("index_type").equals("FUNCTION-BASED NORMAL")) {

                    sql = "CREATE INDEX " + index_name + " ON " + MIndexes.get(index_name).get("table_name") + "(" + MIndexes.get(index_name).get("column_expression") + ")";

                }

                // create the index

                ExecuteSql(sql, "C");

            } else {

                // Drop the index

                sql = "DROP INDEX " + index_name;

                // This branch runs when the reference has no such index, so the target index is
                // dropped without any comparison.
                ExecuteSql(sql, "DR");

                // if the index is a part of primary key then drop the primary key

                if (DropPrimKey == true) {

                    sql = "ALTER TABLE " + table_name + " DROP PRIMARY KEY CASCADE";

                    ExecuteSql(sql, "A");



                    HashMap<String,String> entry = new HashMap<String,String>();
                    entry.put("CONST", "");

                    MTTables.put(table_name, entry);



                    sql = "DROP INDEX " + index_name;

                    ExecuteSql(sql, "DR");

                    DropPrimKey = false;

                }

            }

        }

        //create new indexes

        Iterator<String> itr2 = MIndexes.keySet().iterator();

        log.info("\n -- Creating new indexes\n");

        while (itr2.hasNext()) {

            index_name = itr2.next();

            log.debug("index being iterated: " + index_name + "\n");

            // skip if item is an IOT TOP Index.

            if (MIndexes.get(index_name).get("index_type").equals("IOT - TOP")) {
                continue;
            }

            // Every index already in the target was handled by the first pass, including excluded
            // ones. This pass therefore creates only missing indexes.
            if (MTIndexes.get(index_name) != null) {
                continue;
            }

            dropIndexFirst = false;

            sql = "CREATE";

            if (MIndexes.get(index_name).get("uniqueness").equals("UNIQUE")) {
                sql = sql + " UNIQUE";
            }

            if (MIndexes.get(index_name).get("index_type").equals("BITMAP")) {
                sql = sql + " BITMAP";
            }

            sql = sql + " INDEX " + index_name + " ON " + MIndexes.get(index_name).get("table_name") + "(" + MIndCols.get(index_name) + ")";

            // Add the storage clause

            String StoKey = null;

            StoKey = index_name;

            // The next line dereferences TableSQLExt.get(StoKey) without a null check, so an entry
            // for this name must exist once this call returns.
            AddStorageInfo("INDEX", StoKey, "");

            if (TableSQLExt.get(StoKey).get("INDEX") != null) {
                // The stored clause is appended directly, with no space added in between.
                sql = sql + TableSQLExt.get(StoKey).get("INDEX");
            }

            // As in the first pass, a function-based index is created from its expression only,
            // without UNIQUE, BITMAP or the storage clause.
            if (MIndexes.get(index_name).get("index_type").equals("FUNCTION-BASED NORMAL")) {

                sql = "CREATE INDEX " + index_name + " ON " + MIndexes.get(index_name).get("table_name") + "(" + MIndexes.get(index_name).get("column_expression") + ")";

            }

            ExecuteSql(sql, "C");

            if (dropIndexFirst == true) {

                ExecuteSql("DROP INDEX " + index_name, "DR");

                // if the index is a part of primary key then drop the primary key

                if (DropPrimKey == true) {

                    // The table comes from the reference entry, because a new index has no target
                    // entry.
                    table_name = (String) MIndexes.get(index_name).get("table_name");

                    ExecuteSql("ALTER TABLE " + table_name + " DROP PRIMARY KEY CASCADE", "A");



                    HashMap<String,String> entry = new HashMap<String,String>();
                    entry.put("CONST", "");

                    MTTables.put(table_name, entry);



                    ExecuteSql("DROP INDEX " + index_name, "DR");

                    DropPrimKey = false;

                }

                // Reruns the same CREATE statement once the old index, and possibly the primary
                // key, has been dropped.
                ExecuteSql(sql, "C");

                dropIndexFirst = false;

            }

            // Runs the CREATE statement again with UNUSABLE appended.
            if (makeIndexUnusable) { // create the index once more as unusable

                ExecuteSql(sql + " UNUSABLE", "C");

                makeIndexUnusable = false;

            }

        }

    }

    /**
     * A reduced form of UpgIndexes with no exclusions, no function-based handling and no per-index
     * debug output. Indexes that exist only in the target are left in place. Only indexes present
     * on both sides with a different table, type, uniqueness or column list are rebuilt. New
     * indexes are created without the dropIndexFirst or UNUSABLE steps.
     */
    private void UpgIndexesOUA() {

        String index_name = "";
        String sql = "";
        String table_name = "";
        String StorageClause = "";

        String[] arrayContents = null;

        ArrayList arrayref = null;

        int parallelism = 0;
        String StorageInfo = "";

        log.info("\n--Upgrading indexesOUA\n");

        Iterator<String> itr = MTIndexes.keySet().iterator();

        while (itr.hasNext()) {
            index_name = itr.next();
            if (MTIndexes.get(index_name).get("index_type").equals("IOT - TOP")) {
                continue;
            }

            DropPrimKey = false;
            // The table comes from the target entry, so a primary key drop applies to the table
            // the index is on now.
            table_name = (String) MTIndexes.get(index_name).get("table_name");

            // Recreate the index if it exists on both sides and its definition differs
            if ((MIndexes.get(index_name) != null) && (MTIndexes.get(index_name) != null))

                if (!(MIndexes.get(index_name).get("table_name").equals(MTIndexes.get(index_name).get("table_name"))) || !(MIndexes.get(index_name).get("index_type").equals(MTIndexes.get(index_name).get("index_type"))) || !(MIndexes.get(index_name).get("uniqueness").equals(MTIndexes.get(index_name).get("uniqueness")))

                        || !(MIndCols.get(index_name).equals(MTIndCols.get(index_name)))

                        ) {

                    // Extract the size clause of the existing index

                    sql = "SELECT ini_trans,max_trans,pct_free,initial_extent,next_extent,pct_increase,max_extents,freelists,freelist_groups,"

                            + "tablespace_name,DECODE(DEGREE,NULL,'NOPARALLEL',0,'NOPARALLEL',1,'NOPARALLEL','PARALLEL ' || DEGREE) parallel "

                            + "FROM user_indexes WHERE index_name = '" + index_name + "'";

                    //Process the result set

                    arrayref = (ArrayList) ExecuteSql(sql, "S");

                    // Unlike the first method, this DECODE has no DEFAULT case, so a degree of
                    // DEFAULT produces "PARALLEL DEFAULT". NULL, 0 and 1 still become NOPARALLEL.
                    for (int i = 0; i < arrayref.size(); i++) {

                        arrayContents = (String[]) arrayref.get(i);

                        String ini_trans = arrayContents[0];

                        String max_trans = arrayContents[1];

                        String pct_free = arrayContents[2];

                        String initial_extent = arrayContents[3];

                        String next_extent = arrayContents[4];

                        String pct_increase = arrayContents[5];

                        String max_extents = arrayContents[6];

                        String freelists = arrayContents[7];

                        String freelist_groups = arrayContents[8];

                        String tablespace_name = arrayContents[9];

                        String parallel = arrayContents[10];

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

                        // The clause is built the same way as in UpgIndexes: INITRANS, MAXTRANS
                        // and PCTFREE first, then STORAGE(...) only if extent or freelist values
                        // exist, then tablespace and parallel.
                        StorageClause = ini_trans + " " + max_trans + " " + pct_free;

                        StorageClause = StorageClause.trim();

                        String storage = initial_extent + " " + next_extent + " " + pct_increase + " " + max_extents + " " + freelists + " " + freelist_groups;

                        storage = storage.trim();

                        if (!storage.equals("")) {

                            StorageClause = StorageClause + " STORAGE(" + storage + ")";

                            StorageClause = StorageClause.trim();

                        }

                        //Tablespace and parallel clause

                        StorageClause = StorageClause + " " + tablespace_name + " " + parallel;

                        StorageClause = StorageClause.trim();

                    }

                    // Drop the index in the target db

                    if ((index_name != null) && (!index_name.trim().equals(""))) {

                        // Same order as UpgIndexes: drop the index, then drop the primary key if
                        // flagged, then drop the index again before recreating it.
                        sql = "DROP INDEX " + index_name;

                        ExecuteSql(sql, "DR");

                    }

                    // if the index is a part of primary key then drop the primary key

                    if (DropPrimKey == true) {

                        sql = "ALTER TABLE " + table_name + " DROP PRIMARY KEY CASCADE";

                        ExecuteSql(sql, "A");



                        HashMap<String,String> entry = new HashMap<String,String>();
                        entry.put("CONST", "");

                        // The table's MTTables entry is replaced by a map holding only CONST, so
                        // any other attributes stored for it are lost.
                        MTTables.put(table_name, entry);



                        sql = "DROP INDEX " + index_name;

                        ExecuteSql(sql, "DR");

                        DropPrimKey = false;

                    }

                    // Recreate the index

                    sql = "CREATE";

                    // The expression is never compared here, and a function-based index is
                    // recreated from the column list in MIndCols rather than from its expression.
                    if (MIndexes.get(index_name).get("uniqueness").equals("UNIQUE")) {

                        sql = sql + " UNIQUE";

                    }

                    if (MIndexes.get(index_name).get("index_type").equals("BITMAP")) {

                        sql = sql + " BITMAP";

                    }

                    // Table and columns come from the reference; StorageClause carries the old
                    // index's settings.
                    sql = sql + " INDEX " + index_name + " ON " + MIndexes.get(index_name).get("table_name") + "(" + MIndCols.get(index_name) + ")";

                    sql = sql + " " + StorageClause; //parallel clause also gets added at the end

                    // create the index

                    ExecuteSql(sql, "C");

                }

        }

        //Create new indexes

        Iterator<String> itr2 = MIndexes.keySet().iterator();

        while (itr2.hasNext()) {
            index_name = itr2.next();
            if (MIndexes.get(index_name).get("index_type").equals("IOT - TOP")) {
                continue;
            }

            // Indexes already in the target were either kept or rebuilt by the first pass, so only
            // missing ones are created.
            if (MTIndexes.get(index_name) != null) {
                continue;
            }

            sql = "CREATE";

            if (MIndexes.get(index_name).get("uniqueness").equals("UNIQUE")) {
                sql = sql + " UNIQUE";
            }

            if (MIndexes.get(index_name).get("index_type").equals("BITMAP")) {
                sql = sql + " BITMAP";
            }

            sql = sql + " INDEX " + index_name + " ON " + MIndexes.get(index_name).get("table_name") + "(" + MIndCols.get(index_name) + ")";

            // Add the storage clause

            String StoKey = null;

            StoKey = index_name;

            // The entry for this name must exist afterwards, because the lookup below does not
            // check for null.
            AddStorageInfo("INDEX", StoKey, "");

            if (TableSQLExt.get(StoKey).get("INDEX") != null) {
                sql = sql + TableSQLExt.get(StoKey).get("INDEX");
            }

            // Each new index is created by a single statement, whatever its type, with the stored
            // clause appended without a separating space.
            ExecuteSql(sql, "C");

        }

    }


}
