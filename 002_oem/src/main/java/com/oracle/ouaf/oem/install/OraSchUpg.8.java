package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OraSchUpg {

	/**
	 * Extra SQL per object, filled by AddStorageInfo and keyed by object name; the "INDEX" entry
	 * is appended to CREATE INDEX for indexes that exist only in the model.
	 */
	HashMap<String, HashMap> TableSQLExt = new HashMap<String, HashMap>();

	/*
	 * Get information from model
	 */
	HashMap<String, HashMap> MTables = new HashMap<String, HashMap>();
	/**
	 * Model-side maps. Keys are object names, and each value map holds the attributes compared
	 * against the MT* maps of the same name.
	 */
	HashMap<String, HashMap> MIndexes = new HashMap<String, HashMap>();
	/**
	 * Column lists keyed by index name. They are compared as whole strings, so a different order
	 * or spacing counts as a change.
	 */
	HashMap<String, String> MIndCols = new HashMap<String, String>();
	/**
	 * Key column lists keyed by constraint name, not table name.
	 */
	HashMap<String, String> MKeyCols = new HashMap<String, String>();
	HashMap<String, HashMap> MTriggers = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MViews = new HashMap<String, HashMap>();

	/*
	 * Get information from targeted DB
	 */

	HashMap<String, HashMap> MTTables = new HashMap<String, HashMap>();
	/**
	 * Target-database maps that mirror the M* maps. An object found here but not in the model is
	 * treated as existing only in the database.
	 */
	HashMap<String, HashMap> MTIndexes = new HashMap<String, HashMap>();
	HashMap<String, String> MTIndCols = new HashMap<String, String>();
	HashMap<String, String> MTKeyCols = new HashMap<String, String>();
	HashMap<String, HashMap> MTTriggers = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTViews = new HashMap<String, HashMap>();

	/**
	 * Tables whose triggers were all disabled by disableTriggerIfEnabled, in the order they were
	 * disabled.
	 */
	ArrayList<String> TABLES_WITH_TRIGGERS_DIABLED = new ArrayList<String>();

	/**
	 * Reset for each index in UpgIndexesOUA. When it is set, the table's primary key is dropped
	 * before the index is rebuilt.
	 */
	boolean DropPrimKey = false;

	Logger log = LoggerFactory.getLogger(this.getClass().getName());

	/**
	 * Rebuilds indexes that exist on both sides but differ, keeping the database's current storage
	 * settings, then creates indexes found only in the model. Indexes that exist only in the
	 * database are left in place.
	 */
	private void UpgIndexesOUA() {
		String index_name = "", sql = "", table_name = "", StorageClause = "";
		String[] arrayContents = null;
		ArrayList arrayref = null;
		int parallelism = 0;
		String StorageInfo = "";

		log.info("\n--Upgrading indexesOUA\n");
		for (Iterator<String> itr = MTIndexes.keySet().iterator(); itr.hasNext();) {
			index_name = (String) itr.next();

			// Index-organized table segments are skipped because they belong to their table and
			// cannot be dropped or recreated as standalone indexes.
			if (((String) ((HashMap) MTIndexes.get(index_name)).get("index_type")).equals("IOT - TOP")) {
				continue;
			}

			DropPrimKey = false;
			table_name = (String) ((HashMap) MTIndexes.get(index_name)).get("table_name");
			// A rebuild happens only when the index exists on both sides and its table, type,
			// uniqueness or column list differs.
			if ((MIndexes.get(index_name) != null)
					&& (MTIndexes.get(index_name) != null)
					&& ((!((HashMap) MIndexes.get(index_name)).get("table_name").equals(
							(String) ((HashMap) MTIndexes.get(index_name)).get("table_name")))
							|| (!((HashMap) MIndexes.get(index_name)).get("index_type").equals(
									(String) ((HashMap) MTIndexes.get(index_name)).get("index_type")))
							|| (!((HashMap) MIndexes.get(index_name)).get("uniqueness").equals(
									(String) ((HashMap) MTIndexes.get(index_name)).get("uniqueness"))) || (!((String) MIndCols
							.get(index_name)).equals((String) MTIndCols.get(index_name))))) {
				// DEGREE NULL, 0 or 1 becomes NOPARALLEL, and any other value n becomes "PARALLEL
				// n", so the value can go straight into the CREATE clause.
				sql = "SELECT ini_trans,max_trans,pct_free,initial_extent,next_extent,pct_increase,max_extents,"
						+ "freelists,freelist_groups,tablespace_name,DECODE(DEGREE,NULL,'NOPARALLEL',"
						+ "0,'NOPARALLEL',1,'NOPARALLEL','PARALLEL ' || DEGREE) parallel FROM user_indexes "
						+ "WHERE index_name = '" + index_name + "'";
				arrayref = (ArrayList) ExecuteSql(sql, "S");

				// Only the last row's values survive in StorageClause. If no row comes back,
				// StorageClause still holds the value built for the previous index.
				for (int i = 0; i < arrayref.size(); i++) {
					arrayContents = ((String[]) arrayref.get(i));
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

					// Building Storage Statement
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

					// Example: INITRANS 2, PCTFREE 10, INITIAL 65536 and TABLESPACE X give
					// "INITRANS 2  PCTFREE 10 STORAGE(INITIAL 65536) X NOPARALLEL" with the
					// TABLESPACE prefix. Inner double spaces are kept; only the ends are trimmed.
					StorageClause = ini_trans + " " + max_trans + " " + pct_free;
					StorageClause = StorageClause.trim();
					String storage = initial_extent + " " + next_extent + " " + pct_increase + " " + max_extents + " "
							+ freelists + " " + freelist_groups;
					storage = storage.trim();
					// STORAGE(...) is added only when at least one extent or freelist value is
					// present, because an empty STORAGE() is not valid.
					if (!storage.equals("")) {
						StorageClause += " STORAGE(" + storage + ")";
						StorageClause = StorageClause.trim();
					}
					StorageClause += " " + tablespace_name + " " + parallel;

					StorageClause = StorageClause.trim();

				}

				// Drop the existing index
				if ((index_name != null) && !index_name.trim().equals("")) {
					sql = "DROP INDEX " + index_name;
					ExecuteSql(sql, "DR");
				}

				/*
				 * If DropPrimKey = true, Drop the primary key and Update collection MTTables
				 */
				if (DropPrimKey == true) {
					// CASCADE also drops the dependent foreign keys. An empty CONST is recorded
					// afterwards, so the primary-key pass sees the table as having no key and adds
					// it again.
					sql = "ALTER TABLE " + table_name + " DROP PRIMARY KEY CASCADE";
					ExecuteSql(sql, "A");

					/*
					 * Update collection MTTables
					 */
					HashMap<String, String> entry = new HashMap<String, String>();
					entry.put("CONST", "");
					MTTables.put(table_name, entry);
					sql = "DROP INDEX " + index_name;
					ExecuteSql(sql, "DR");
					DropPrimKey = false;
				}

				// Recreate the index
				sql = "CREATE";

				if (((String) ((HashMap) MIndexes.get(index_name)).get("uniqueness")).equals("UNIQUE")) {
					sql += " UNIQUE";
				}

				if (((String) ((HashMap) MIndexes.get(index_name)).get("index_type")).equals("BITMAP")) {
					sql += " BITMAP";
				}

				sql += (" INDEX " + index_name + " ON " + (String) ((HashMap) MIndexes.get(index_name))
						.get("table_name") + "(" + (String) MIndCols.get(index_name) + ")");

				// This uses the storage read from the old index before it was dropped, so the
				// rebuilt index keeps its settings.
				sql += " " + StorageClause;

				ExecuteSql(sql, "C");
			}

		}// for loop

		// Create the new indexes
		for (Iterator<String> itr = MIndexes.keySet().iterator(); itr.hasNext();) {
			index_name = (String) itr.next();

			// Index-organized table segments are skipped here too; they come into being with their
			// table.
			if (((String) ((HashMap) MIndexes.get(index_name)).get("index_type")).equals("IOT - TOP")) {
				continue;
			}

			if (MTIndexes.get(index_name) == null) {
				sql = "CREATE";

				if (((String) ((HashMap) MIndexes.get(index_name)).get("uniqueness")).equals("UNIQUE")) {
					sql += " UNIQUE";
				}

				if (((String) ((HashMap) MIndexes.get(index_name)).get("index_type")).equals("BITMAP")) {
					sql += " BITMAP";
				}

				sql += (" INDEX " + index_name + " ON " + (String) ((HashMap) MIndexes.get(index_name))
						.get("table_name") + "(" + (String) MIndCols.get(index_name) + ")");

				String StoKey = index_name;
				// Fills TableSQLExt for this index before the lookup; otherwise get(StoKey) could
				// return null.
				AddStorageInfo("INDEX", StoKey, "");
				if (TableSQLExt.get(StoKey).get("INDEX") != null) {
					sql += (String) TableSQLExt.get(StoKey).get("INDEX");
				}

				ExecuteSql(sql, "C");
			}

		}// for loop

	}

	/**
	 * Adds a primary key only where the model defines one and the target has none, whether the
	 * table is missing, the entry has no CONST or the CONST is empty. Keys that already exist are
	 * never changed.
	 */
	private void UpgPKeys() {
		String sql = "";
		String table_name = "";
		String constraint_name = "";

		/*
		 * Create primary keys
		 */
		log.info("\n--Upgrading Primary Keys\n");
		for (Iterator<String> itr = MTables.keySet().iterator(); itr.hasNext();) {
			table_name = itr.next();
			if (isExcluded("-TABLE", table_name)) {
				log.info(" excluding table: " + table_name);
				continue;
			}
			// A model CONST of "" means the table has no primary key.
			if (!(((HashMap) MTables.get(table_name)).get("CONST")).equals("")
					&& ((MTTables == null)
							|| (MTTables.get(table_name) == null)
							|| (((HashMap) MTTables.get(table_name)).get("CONST") == null) || (((String) (((HashMap) MTTables
							.get(table_name)).get("CONST"))).equals(""))
			)) {

				constraint_name = (String) ((HashMap) MTables.get(table_name)).get("CONST");
				sql = "ALTER TABLE " + table_name + " ADD PRIMARY KEY(" + ((String) MKeyCols.get(constraint_name)) + ")";

				ExecuteSql(sql, "A");

			}
		}

	}

	/**
	 * Full reconciliation of primary keys. It replaces a key whose column list differs, updates
	 * RELY/NORELY when only that differs, adds a missing key, and drops a key that the model does
	 * not define.
	 */
	private void UpgPKeysOUA() {

		String sql = "", table_name = "", constraint_name = "", col_list = "", col_list1 = "", rely = "", Trely = "";

		/*
		 * Create primary keys
		 */
		log.info("\n--Upgrading Primary Keys\n");
		for (Iterator<String> itr = MTables.keySet().iterator(); itr.hasNext();) {
			table_name = (String) itr.next();
			if (!(((HashMap) MTables.get(table_name)).get("CONST")).equals("")) {
				if ((MTTables != null)
						&& (MTTables.get(table_name) != null)
						&& (((HashMap) MTTables.get(table_name)).get("CONST") != null)
						&& (!(((String) ((HashMap) MTTables.get(table_name)).get("CONST")).equals("")))) {

					constraint_name = (String) ((HashMap) MTTables.get(table_name)).get("CONST");
					// The target columns are looked up under the target's constraint name, and the
					// model columns under the model's name, because the two names can differ.
					col_list1 = (String) MTKeyCols.get(constraint_name);
					rely = (String) ((HashMap) MTables.get(table_name)).get("rely");
					Trely = (String) ((HashMap) MTTables.get(table_name)).get("rely");

					constraint_name = (String) ((HashMap) MTables.get(table_name)).get("CONST");
					col_list = (String) MKeyCols.get(constraint_name);

					if (!col_list.equals(col_list1)) {
						// The key is dropped, added and then has its RELY setting reapplied,
						// because a newly added key does not take the model's RELY setting.
						sql = "ALTER TABLE " + table_name + " DROP PRIMARY KEY CASCADE";
						ExecuteSql(sql, "A");

						sql = "ALTER TABLE " + table_name + " ADD PRIMARY KEY (" + col_list + ")";
						ExecuteSql(sql, "A");

						sql = "ALTER TABLE " + table_name + " MODIFY PRIMARY KEY " + rely;
						ExecuteSql(sql, "A");

					}
					if (!rely.equals(Trely)) {
						constraint_name = (String) ((HashMap) MTTables.get(table_name)).get("CONST");

						sql = "ALTER TABLE " + table_name + " MODIFY PRIMARY KEY " + rely;
						ExecuteSql(sql, "A");
					}
				}

				else {
					constraint_name = (String) ((HashMap) MTables.get(table_name)).get("CONST");
					rely = (String) ((HashMap) MTables.get(table_name)).get("rely");
					sql = "ALTER TABLE " + table_name + " ADD PRIMARY KEY(" + ((String) MKeyCols.get(constraint_name))
							+ ")";
					ExecuteSql(sql, "A");

					sql = "ALTER TABLE " + table_name + " MODIFY PRIMARY KEY " + rely;
					ExecuteSql(sql, "A");
				}
			} else {
				// The model has no key here. A key on the target table is dropped, and CASCADE
				// removes the foreign keys that depend on it.
				if (!(((HashMap) MTTables.get(table_name)) == null)) {
					if (!(((String) ((HashMap) MTTables.get(table_name)).get("CONST")).equals(""))) {
						sql = "ALTER TABLE " + table_name + " DROP PRIMARY KEY CASCADE";
						ExecuteSql(sql, "A");
					}
				}
			}
		}
	}

	private void UpgViewsOUA() {
		String view_name = "", sql = "";

		log.info("\n--Upgrading the views OUA\n");
		for (Iterator<String> itr = MViews.keySet().iterator(); itr.hasNext();) {
			view_name = (String) itr.next();

			if (MTViews.get(view_name) != null) {
				// A view is left alone only when both its column list and its text match exactly.
				if ((((HashMap) MViews.get(view_name)).get("col_list")).equals(((HashMap) MTViews.get(view_name)).get("col_list"))
						&& (((HashMap) MViews.get(view_name)).get("text")).equals(((HashMap) MTViews.get(view_name))
								.get("text"))) {

					continue;
				} else {

					// FORCE creates the view even when objects it references are missing or
					// invalid, so the order in which views are created does not matter.
					sql = "CREATE OR REPLACE FORCE VIEW " + view_name + " (" + ((HashMap) MViews.get(view_name)).get("col_list")
							+ ") AS " + ((HashMap) MViews.get(view_name)).get("text");
					ExecuteSql(sql, "C");

				}
			} else {
				sql = "CREATE OR REPLACE FORCE VIEW " + view_name + " (" + ((HashMap) MViews.get(view_name)).get("col_list")
						+ ") AS " + ((HashMap) MViews.get(view_name)).get("text");
				ExecuteSql(sql, "C");
			}
		}

	}

	private void UpgViews() {
		String view_name = "", sql = "";

		log.info("\n--Upgrading the views\n");
		for (Iterator<String> itr = MViews.keySet().iterator(); itr.hasNext();) {
			view_name = (String) itr.next();
			if (isExcluded("-VIEW", view_name)) {
				log.info(" excluding view: " + view_name);
				continue;
			}

			if (MTViews.get(view_name) != null) {
				if ((((HashMap) MViews.get(view_name)).get("col_list")).equals(((HashMap) MTViews.get(view_name)).get("col_list"))
						&& (((HashMap) MViews.get(view_name)).get("text")).equals(((HashMap) MTViews.get(view_name))
								.get("text"))) {

					continue;
				} else {

					sql = "CREATE OR REPLACE FORCE VIEW " + view_name + " (" + ((HashMap) MViews.get(view_name)).get("col_list")
							+ ") AS " + ((HashMap) MViews.get(view_name)).get("text");
					ExecuteSql(sql, "C");

				}
			} else {
				sql = "CREATE OR REPLACE FORCE VIEW " + view_name + " (" + ((HashMap) MViews.get(view_name)).get("col_list")
						+ ") AS " + ((HashMap) MViews.get(view_name)).get("text");
				ExecuteSql(sql, "C");
			}
		}

		// Drop views
		for (Iterator<String> itr = MTViews.keySet().iterator(); itr.hasNext();) {
			view_name = (String) itr.next();

			if (isExcluded("-VIEW", view_name) || ((view_name == null) || view_name.trim().equals(""))) {
				continue;
			}

			if (MViews.get(view_name) == null) {
				sql = "DROP VIEW " + view_name;
				ExecuteSql(sql, "DR");
			}

		}

	}

	private void UpgTriggers() {
		String trigger_name = "", sql = "";

		log.info("\n--Upgrading the triggers\n");
		// Every model trigger is issued with CREATE OR REPLACE, whether or not it matches, and is
		// then disabled if enabled.
		for (Iterator<String> itr = MTriggers.keySet().iterator(); itr.hasNext();) {
			trigger_name = (String) itr.next();
            if (isExcluded("-TRIGGER", trigger_name)) {
                log.info(" excluding trigger: " + trigger_name);
                continue;
            }

			// build sql and send it to the database
			if (!isTriggerSame(trigger_name)) {
				// An empty when_clause means no WHEN part. The description is expected to run
				// straight into the body.
				if ((((HashMap) MTriggers.get(trigger_name)).get("when_clause")).equals("")) {
					sql = "CREATE OR REPLACE TRIGGER " + ((HashMap) MTriggers.get(trigger_name)).get("description")
							+ ((HashMap) MTriggers.get(trigger_name)).get("trigger_body");
					ExecuteSql(sql, "C");
					log.debug("\n" + sql + " 1st " + ((HashMap) MTriggers.get(trigger_name)).get("description"));

				} else {
					sql = "CREATE OR REPLACE TRIGGER " + ((HashMap) MTriggers.get(trigger_name)).get("description") + " WHEN ("
							+ ((HashMap) MTriggers.get(trigger_name)).get("when_clause") + ") "
							+ ((HashMap) MTriggers.get(trigger_name)).get("trigger_body");
					ExecuteSql(sql, "C");
					log.debug("\n" + sql + " 2nd " + ((HashMap) MTriggers.get(trigger_name)).get("description"));

				}
			} else {

				if ((((HashMap) MTriggers.get(trigger_name)).get("when_clause")).equals("")) {
					sql = "CREATE OR REPLACE TRIGGER " + ((HashMap) MTriggers.get(trigger_name)).get("description")
							+ ((HashMap) MTriggers.get(trigger_name)).get("trigger_body");
					ExecuteSql(sql, "C");
					log.debug("\n" + sql + " 3rd " + ((HashMap) MTriggers.get(trigger_name)).get("description"));

				} else {
					sql = "CREATE OR REPLACE TRIGGER " + ((HashMap) MTriggers.get(trigger_name)).get("description") + " WHEN ("
							+ ((HashMap) MTriggers.get(trigger_name)).get("when_clause") + ") "
							+ ((HashMap) MTriggers.get(trigger_name)).get("trigger_body");
					ExecuteSql(sql, "C");
					log.debug("\n" + sql + " 4th " + ((HashMap) MTTriggers.get(trigger_name)).get("description"));

				}
			}

			disableTriggerIfEnabled(trigger_name);
		}

	}

	/**
	 * Looks only in the current schema and uses the first matching row. It disables every trigger
	 * on the owning table, not just this one, and records the table in
	 * TABLES_WITH_TRIGGERS_DIABLED.
	 */
	private void disableTriggerIfEnabled(String trigger_name) {
		String sql = "select status,table_name from all_triggers"
				+ " where trigger_name='" + trigger_name + "' and owner=sys_context('userenv', 'current_schema')";
		ArrayList results = (ArrayList) ExecuteSql(sql, "S");
		if (results.isEmpty()) {
			return;
		}

		String[] result = (String[]) results.get(0);
		if (result[0].equalsIgnoreCase("ENABLED")) {
			String tableName = result[1];
			log.debug("Disabling triggers on table " + tableName);
			sql = "ALTER TABLE " + result[1] + " DISABLE ALL TRIGGERS";
			ExecuteSql(sql, "A");
			TABLES_WITH_TRIGGERS_DIABLED.add(tableName);
		}
	}

	/**
	 * Returns false when the trigger is missing on either side. Otherwise it requires the
	 * description, WHEN clause and body to be equal as exact strings.
	 */
	private boolean isTriggerSame(String trigger_name) {
		boolean isTriggerSame = true;
		HashMap bpTrigger = MTriggers.get(trigger_name);
		HashMap dbTrigger = MTTriggers.get(trigger_name);
		if (bpTrigger == null || dbTrigger == null) {
			isTriggerSame = false;
		}

		if (isTriggerSame) {
			isTriggerSame =
					((HashMap) MTriggers.get(trigger_name)).get("description").equals(
							((HashMap) MTTriggers.get(trigger_name)).get("description"))
							&& ((HashMap) MTriggers.get(trigger_name)).get("when_clause").equals(
									((HashMap) MTTriggers.get(trigger_name)).get("when_clause"))
							&& ((HashMap) MTriggers.get(trigger_name)).get("trigger_body").equals(
									((HashMap) MTTriggers.get(trigger_name)).get("trigger_body"));
		}

		return isTriggerSame;
	}
}
