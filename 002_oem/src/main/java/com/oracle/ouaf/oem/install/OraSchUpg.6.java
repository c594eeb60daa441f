package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OraSchUpg {
	boolean opt_e = false;
	/**
	 * Keyed by table or constraint name, each value maps a kind ("TABLE", "INDEX", "LOB") to the
	 * storage clause text; for "LOB" the value is itself a map from column name to clause.
	 */
	HashMap<String,HashMap> TableSQLExt	= new HashMap<String,HashMap>();
	Logger log = LoggerFactory.getLogger(getClass().getName());
	HashMap<String,HashMap> MTables		= new HashMap<String,HashMap>();
	HashMap<String,String> MIndCols		= new HashMap<String,String>();

	HashMap<String,HashMap> MSequences	= new HashMap<String,HashMap>(); // Model Database

	HashMap<String,HashMap> MTTables	= new HashMap<String,HashMap>(); // Target Database
	HashMap<String,HashMap> MTTabCols	= new HashMap<String,HashMap>();
	HashMap<String,HashMap> MTSequences	= new HashMap<String,HashMap>();

	ArrayList<HashMap<String,String>> LTabCols = new ArrayList<HashMap<String,String>>();


	private void UpgSequences()
	{
		String  sequence_name	= "";
		String	STatement		= "";

		

		log.info("\n--Upgrading the sequences\n");
		Iterator itr = MSequences.keySet().iterator();


		while (itr.hasNext()) {
			sequence_name = (String)itr.next();

			if (isExcluded("-SEQUENCE", sequence_name)) {
				log.info(" excluding sequence: "+sequence_name);
				continue;
			}
			// A sequence that exists in both databases gets one ALTER per differing attribute; one
			// that is missing is created with START WITH equal to its model MINVALUE.
			if (MTSequences.get(sequence_name)!=null) {
				if (!((String)MSequences.get(sequence_name).get("max_value")).equals(MTSequences.get(sequence_name).get("max_value")))
					{
					STatement="ALTER SEQUENCE "+sequence_name+" MAXVALUE "+(String)MSequences.get(sequence_name).get("max_value");
					ExecuteSql(STatement,"A");
					}
				if (!((String)MSequences.get(sequence_name).get("increment_by")).equals(MTSequences.get(sequence_name).get("increment_by")))
					{
					STatement="ALTER SEQUENCE "+sequence_name+" INCREMENT BY "+(String)MSequences.get(sequence_name).get("increment_by");
					ExecuteSql(STatement,"A");
					}
				if (!((String)MSequences.get(sequence_name).get("cycle_flag")).equals(MTSequences.get(sequence_name).get("cycle_flag")))
					{
					STatement="ALTER SEQUENCE "+sequence_name;
					// Flags are compared as strings: "N" gives NOCYCLE or NOORDER, and any other
					// value gives CYCLE or ORDER.
					if (((String)MSequences.get(sequence_name).get("cycle_flag")).equals("N")) STatement=STatement+" NOCYCLE";
					else STatement=STatement+" CYCLE";
					ExecuteSql(STatement,"A");
					}
				if (!((String)MSequences.get(sequence_name).get("order_flag")).equals(MTSequences.get(sequence_name).get("order_flag")))
					{
					STatement="ALTER SEQUENCE "+sequence_name;
					if (((String)MSequences.get(sequence_name).get("order_flag")).equals("N")) STatement=STatement+" NOORDER";
					else STatement=STatement+" ORDER";
					ExecuteSql(STatement,"A");
					}
				if (!((String)MSequences.get(sequence_name).get("cache_size")).equals(MTSequences.get(sequence_name).get("cache_size")))
					{
					STatement="ALTER SEQUENCE "+sequence_name;
					// A cache size of "0" maps to NOCACHE, because a CACHE clause with 0 is not
					// taken; for example "20" becomes CACHE 20.
					if (((String)MSequences.get(sequence_name).get("cache_size")).equals("0")) {
						STatement=STatement+" NOCACHE";
					} else {
						STatement=STatement+" CACHE "+(String)MSequences.get(sequence_name).get("cache_size");
					}
					ExecuteSql(STatement,"A");
					}

			} else {
				STatement="CREATE SEQUENCE "+ sequence_name +
				  " MINVALUE "+ (String)MSequences.get(sequence_name).get("min_value") +
				  " MAXVALUE "+ (String)MSequences.get(sequence_name).get("max_value") +
				  " START WITH " + (String)MSequences.get(sequence_name).get("min_value") +
				  " INCREMENT BY " + (String)MSequences.get(sequence_name).get("increment_by");
				if (((String)MSequences.get(sequence_name).get("cycle_flag")).equals("N")) {
					STatement=STatement+" NOCYCLE";
				} else {
					STatement=STatement+" CYCLE";
				}
				if (((String)MSequences.get(sequence_name).get("order_flag")).equals("N")) {
					STatement=STatement+" NOORDER";
				} else {
					STatement=STatement+" ORDER";
				}
				if (((String)MSequences.get(sequence_name).get("cache_size")).equals("0")) {
					STatement=STatement+" NOCACHE";
				} else {
					STatement=STatement+" CACHE "+(String)MSequences.get(sequence_name).get("cache_size");
				}
				ExecuteSql(STatement,"C");
			}
		}
	}
	private void CreateNewTables()
	{
		String table_name = "";
		HashMap href = null;
		String sql	="";
		String alt  ="";
		int chk = 0;
		String StoKey="";
		ArrayList<String> DefVal = new ArrayList<String>();

		String StorageInfo="";


		log.info("\n--Creating the missing tables\n");
		Iterator itr = MTables.keySet().iterator();


		while (itr.hasNext()) {
			StorageInfo="";

			table_name = (String)itr.next();

			if (MTTables.get(table_name)==null)    {
				chk = 0;

				// A TEMPORARY value of "Y" makes a global temporary table; this method expects
				// TEMPORARY, IOT and DURATION to be non-null for every model table.
				if (((String)MTables.get(table_name).get("TEMPORARY")).equals("Y")) sql="CREATE GLOBAL TEMPORARY TABLE "+ table_name +" (";
				else sql = "CREATE TABLE "+ table_name +" (";

				StoKey=table_name;


				for (int i=0; i<LTabCols.size(); i++) {

					href = (HashMap)LTabCols.get(i);
					if (((String)href.get("table_name")).equals(table_name)) {

						if (chk==1) {sql=sql+",";}
						sql=sql+" "+(String)href.get("column_name")+" "+(String)href.get("data_type")+" "+(String)href.get("presca");
						if (((String)href.get("nullable")).equals("N")) sql=sql+" NOT NULL";
						// Marking the column as processed makes UpgColumnsOUA skip it, so a
						// freshly created table is not altered a second time column by column.
						href.put("processed_ind","Y");


						AddStorageInfo("LOB", table_name, (String)href.get("column_name"));

						if (TableSQLExt!=null && TableSQLExt.get(table_name)!=null  && TableSQLExt.get(table_name).get("LOB")!=null && ((HashMap)TableSQLExt.get(table_name).get("LOB")).get((String)href.get("column_name"))!=null) {

							StorageInfo=StorageInfo+" "+((HashMap)TableSQLExt.get(table_name).get("LOB")).get((String)href.get("column_name"))+" ";

						}

						// Defaults are collected and applied only after the CREATE runs, as
						// separate ALTER ... MODIFY statements, one per column with a non-empty
						// data_default.
						if (!((String)href.get("data_default")).equals("")) {
							alt="ALTER TABLE "+table_name+" MODIFY ("+(String)href.get("column_name")+" DEFAULT "+(String)href.get("data_default")+")";
							DefVal.add(alt);
						}

						chk = 1;
					} else {
						// Stops at the first non-matching row after this table's columns were
						// found, so LTabCols must hold each table's columns as one contiguous run;
						// a column listed again later for the same table is never reached here.
						if (chk==1) break;
					}

				}


				String duration = (String)MTables.get(table_name).get("DURATION");

				if (((String)MTables.get(table_name).get("IOT")).equals("IOT")){
					String constraint_name = (String)MTables.get(table_name).get("CONST");

					// For an index-organized table the primary key goes inside the column list,
					// and its columns come from MIndCols under the constraint name, so StoKey
					// switches from the table name to the constraint name.
					sql=sql+",CONSTRAINT "+constraint_name+" PRIMARY KEY ("+(String)MIndCols.get(constraint_name)+")) ORGANIZATION INDEX";

					StoKey=constraint_name;
					// Clearing CONST on the model entry keeps later steps from creating this
					// primary key again for a table that already got it inline.
					MTables.get(table_name).put("CONST","");



					AddStorageInfo("INDEX", StoKey, "");




					// The INDEX clause goes before the LOB storage text here, but on the heap
					// branch the LOB text goes before the TABLE clause; the order differs between
					// the two branches.
					if (TableSQLExt.get(StoKey).get("INDEX")!=null) sql=sql+(String)TableSQLExt.get(StoKey).get("INDEX")+" "+StorageInfo;


				} else {
					sql=sql+")";
					if (!duration.equals("")) {
						sql=sql+ " "+ duration+" ";
					}

					AddStorageInfo("TABLE", StoKey, "");


					if (TableSQLExt.get(StoKey).get("TABLE")!=null)sql=sql+StorageInfo+" "+(String)TableSQLExt.get(StoKey).get("TABLE")+" ";
				}

				ExecuteSql(sql,"C");

				for (int i=0; i<DefVal.size(); i++) {
					alt=(String)DefVal.get(i);
					ExecuteSql(alt,"A");
				}

				// Resetting the list keeps one table's default ALTERs from being replayed for the
				// next table.
				DefVal=null;
				DefVal = new ArrayList<String>();

			}

		}
	}

	/**
	 * Same as CreateNewTables, but it never creates temporary tables, and it tolerates a null IOT
	 * or DURATION.
	 */
	private void CreateNewTablesOUA()
	{
		String table_name = "";
		HashMap href = null;
		String sql	="";
		String alt  ="";
		int chk = 0;
		String StoKey="";
		ArrayList<String> DefVal = new ArrayList<String>();

		int parallelism = 0;

		String StorageInfo="";



		log.info("\n--Creating the missing tables\n");
		Iterator itr = MTables.keySet().iterator();


		while (itr.hasNext()) {
			StorageInfo="";
			table_name = (String)itr.next();
			 if (MTTables.get(table_name)==null)    {
				chk = 0;

				sql	= "CREATE TABLE "+ table_name +" (";

				StoKey=table_name;


				for (int i=0; i<LTabCols.size(); i++) {

					href = (HashMap)LTabCols.get(i);
					if (((String)href.get("table_name")).equals(table_name)) {

						if (chk==1) {sql=sql+",";}
						sql=sql+" "+(String)href.get("column_name")+" "+(String)href.get("data_type")+" "+(String)href.get("presca");
						if (((String)href.get("nullable")).equals("N")) sql=sql+" NOT NULL";
						href.put("processed_ind","Y");


						AddStorageInfo("LOB", table_name, (String)href.get("column_name"));

						if (TableSQLExt!=null && TableSQLExt.get(table_name)!=null  && TableSQLExt.get(table_name).get("LOB")!=null && ((HashMap)TableSQLExt.get(table_name).get("LOB")).get((String)href.get("column_name"))!=null) {
							StorageInfo=StorageInfo+" "+((HashMap)TableSQLExt.get(table_name).get("LOB")).get((String)href.get("column_name"))+" ";
						}

						if (!((String)href.get("data_default")).equals("")) {
							alt="ALTER TABLE "+table_name+" MODIFY ("+(String)href.get("column_name")+" DEFAULT "+(String)href.get("data_default")+")";
							DefVal.add(alt);
						}

						chk = 1;
					} else {
						if (chk==1) break;
					}
				}


				String duration = (String)MTables.get(table_name).get("DURATION");



				if (MTables.get(table_name).get("IOT")!=null && ((String)MTables.get(table_name).get("IOT")).equals("IOT")){
					String constraint_name = (String)MTables.get(table_name).get("CONST");

					sql=sql+",CONSTRAINT "+constraint_name+" PRIMARY KEY ("+(String)MIndCols.get(constraint_name)+")) ORGANIZATION INDEX";

					StoKey=constraint_name;
					HashMap<String,String> tmp = new HashMap<String,String>();
					tmp.put("CONST", "");
					// This replaces the whole model entry with a map holding only CONST, so any
					// other attributes of this table are gone for later steps.
					MTables.put(table_name,tmp);

					AddStorageInfo("INDEX", StoKey, "");

					if (TableSQLExt.get(StoKey).get("INDEX")!=null) sql=sql+(String)TableSQLExt.get(StoKey).get("INDEX")+" "+StorageInfo;


				} else {
					sql=sql+")";
					if (duration!=null && !duration.equals("")) {
						sql=sql+ " "+ duration+" ";
					}

					AddStorageInfo("TABLE", StoKey, "");

					if (TableSQLExt.get(StoKey).get("TABLE")!=null)sql=sql+StorageInfo+" "+(String)TableSQLExt.get(StoKey).get("TABLE")+" ";
				}


				ExecuteSql(sql,"C");

				for (int i=0; i<DefVal.size(); i++) {
					alt=(String)DefVal.get(i);
					ExecuteSql(alt,"A");
				}

				DefVal=null;
				DefVal = new ArrayList<String>();
			 }

		}



	}

	private void UpgColumnsOUA()
	{
		HashMap<String,String> href = null;
		String htref = "";
		String sql	= "";

		log.info("\nUpgrading the columns ");
		for (int i=0; i<LTabCols.size(); i++) {

			href=(HashMap<String,String>)LTabCols.get(i);
			// Columns already created with their new table, or added earlier in this pass, are
			// skipped.
			if (((String)href.get("processed_ind")).equals("Y")) continue;

			String table_name = (String)href.get("table_name");
			String column_name = (String)href.get("column_name");
			String key=table_name+"."+column_name;
			if (MTTabCols.get(key)!=null)   {
				if (!((String)href.get("data_type")).equals((String)MTTabCols.get(key).get("data_type")) || !((String)href.get("presca")).equals((String)MTTabCols.get(key).get("presca")))   {
					// With opt_e, a NUMBER or VARCHAR2 column whose type is unchanged is left
					// alone when comparePrecision returns false for the target and model
					// precision.
					if (opt_e)
					{
						if ( ((String)href.get("data_type")).equals((String)MTTabCols.get(key).get("data_type")) &&
								( ((String)href.get("data_type")).equals("NUMBER") || ((String)href.get("data_type")).equals("VARCHAR2") ) &&
								!comparePrecision(MTTabCols.get(key).get("presca").toString(),(String)href.get("presca")))
							continue;
					}
					// Modify existing column
					sql="ALTER TABLE "+table_name+" DISABLE ALL TRIGGERS";
					ExecuteSql(sql,"A");
					sql="ALTER TABLE "+table_name+" MODIFY "+column_name+" "+(String)href.get("data_type")+" "+(String)href.get("presca");
					ExecuteSql(sql,"A");
					sql="ALTER TABLE "+table_name+" ENABLE ALL TRIGGERS";
					ExecuteSql(sql,"A");
				}

				if (!((String)href.get("data_default")).equals((String)MTTabCols.get(key).get("data_default"))   ) {
					sql="ALTER TABLE "+table_name+" MODIFY "+column_name+" DEFAULT";

					// An empty model default is written as DEFAULT NULL, which clears an existing
					// default on the target.
					if (((String)href.get("data_default")).equals("")) {
						sql = sql + " NULL";
					} else {
						sql=sql+" "+(String)href.get("data_default");
					}
					ExecuteSql(sql,"A");
				}

				if  (!((String)href.get("nullable")).equals((String)MTTabCols.get(key).get("nullable")))  {
					if (((String)href.get("nullable")).equals("N") && ((String)MTTabCols.get(key).get("nullable")).equals("Y")) {
						// If nullable = "N" then replace all the Nulls with default value
						if (!((String)href.get("data_default")).equals("")) {
							sql="ALTER TABLE "+table_name+" DISABLE ALL TRIGGERS";
							ExecuteSql(sql,"A");

							sql="UPDATE "+table_name+" SET "+ column_name+"="+(String)href.get("data_default")+" where "+column_name+" IS NULL";
							ExecuteSql(sql,"U");
							sql="ALTER TABLE "+table_name+" ENABLE ALL TRIGGERS";
							ExecuteSql(sql,"A");
						}

					}
					// Both directions of nullability change end up here; the UPDATE above only
					// runs for a Y to N change.
					sql="ALTER TABLE "+table_name+" MODIFY "+column_name+" ";
					if (((String)href.get("nullable")).equals("N"))
							sql = sql + " NOT NULL";
					else
							sql = sql + " NULL";
					ExecuteSql(sql,"A");
				}


			} else {


				sql="ALTER TABLE "+table_name+" DISABLE ALL TRIGGERS";
				ExecuteSql(sql,"A");

				// A column missing from the target is added with its default and NOT NULL in one
				// ADD, so on Oracle existing rows get the default value.
				sql="ALTER TABLE "+(String)href.get("table_name")+" ADD ("+(String)href.get("column_name")+" "+(String)href.get("data_type")+" "+(String)href.get("presca");

				if (!((String)href.get("data_default")).equals(""))
					sql=sql+" DEFAULT "+(String)href.get("data_default");

				if (((String)href.get("nullable")).equals("N"))
					sql=sql+" NOT NULL";

				href.put("processed_ind","Y");
				sql = sql+" )";
				ExecuteSql(sql,"A");
				sql="ALTER TABLE "+table_name+" ENABLE ALL TRIGGERS";
				ExecuteSql(sql,"A");
			}
		}
	}

}
