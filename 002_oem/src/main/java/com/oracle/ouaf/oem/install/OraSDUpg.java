package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

public class OraSDUpg {

	/**
	 * Format expected for -d and built by IntMode: comma-separated parts that connectToDbs splits
	 * on commas, so no part can itself contain a comma; the schema part may be left out.
	 */
	final public static String DB_FORMAT = "$DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA";

  boolean DEBUG = false;

  private final Options options = new Options();
  CommandLine commandLine;

  String DEF_READ_ROLE = "CIS_READ";
  String DEF_USER_ROLE = "CIS_USER";
  String opt_usr = "";
  String CharSet = "";
  boolean OSWIN = true;
  boolean DB2MVS = false;
  /**
   * Statements turned into SqlStmts by mymain and run by UpgradeSystemData in passes; CompareData
   * sends its own statements straight to OraDbiHelper.ExecutePrepSql instead.
   */
  ArrayList<String> sqlList = new ArrayList<String>();
  String[] ReleaseTables = null;

  String UT_INSTL = "CI_UT_INSTL";
  String UT_INSTL_DTL = "CI_UT_INSTL_DTL";
  String INSTALL_PROD = "CI_INSTALL_PROD";
  String WFM_OPT = "CI_WFM_OPT";
  String EXT_OPT_TYPE = "F1DU";
  String EXT_OPT_TYPE1 = "F1DP";
	String target_dbh;
	String targetDbType = "ORACLE";
	String DEF_LOG_PREF ="";
  String DEF_PAR_FILE = OraDBI.DBI_Type+"DBI.par";
  String DEF_PSQ_FILE = "";
  String DEF_STORAGE_FILE = "";
	String DEF_NLS_FILE = "";
  String DEF_OWNER = "";
  int DEF_JDBC_BATCH_SIZE = 100;
  String DEF_LOG_FILE = "LogSDUpg.txt";
  String targetUser = "";
  String targetPwd = "";
  String targetDbName = "";
  String targetSchema = "";

  /**
   * Column names of the current blueprint table in file order; row reading, the generated SQL
   * column lists and the comparison loops all index values through it.
   */
  String[] LColumns = null;
  /**
   * Comma-separated key column names of the current table as read from the blueprint; their
   * values, joined with commas, form the keys of MData and MTData.
   */
  String PColList = "0";
  /**
   * Comma-separated list of all columns of the current table, used as the column list of generated
   * inserts; ProcessSystemData resets it before each table because LoadTableFromBluePrint appends
   * to it.
   */
  String ColList = "";
  int ColCnt = 0;
  String[] SqlStmts = null;
  /**
   * Names of tables that had at least one rule, in blueprint order; UpgradeSystemData disables and
   * re-enables triggers on exactly these.
   */
  String[] TablesProcessed = null;
  String SysDateFunc = "sysdate";
  String[] LPatch = null;

  boolean error = false;
  boolean DoNotAbort = false;
  boolean ddl_chk = false;
  boolean storageFileExists = false;
  int LogId = 0;
  int SeqNum = 0;

  /**
   * Switches from the command line: -u lets ExecuteSql and ExecutePrepSql run their non-query
   * statements (without it they are only logged), -f enables rules marked for fresh install, -b
   * skips the character set check, -m skips the trigger check and trigger disabling, -q suppresses
   * prompts.
   */
  boolean opt_u = false;
  boolean opt_f = false;
  boolean opt_b = false;
  boolean opt_m = false;
  boolean opt_q = false;
  String opt_d = null;
  String opt_i = null;
  String opt_p = null;
  String opt_l = null;

  Connection conn = null;
  Statement statement = null;

  HashMap<String, Object> MPar = new HashMap<String, Object>();
  /**
   * Rules from the rule file keyed by "TABLE,SEQ" such as "CI_LOOKUP,1"; each value maps WClause,
   * InsertFlag, UpdateFlag, DeleteFlag, FreshInstallFlag and optionally ColNotForUpg to their
   * text.
   */
  HashMap<String, HashMap> MSysTab = new HashMap<String, HashMap>();
  /**
   * Column metadata keyed by column name alone, holding the one-letter DataType and the Nullable
   * flag; entries are not cleared, so a column name shared by two tables is overwritten by the
   * later table's header, which is read before that table's rows.
   */
  HashMap<String, HashMap> MTables = new HashMap<String, HashMap>();
  /**
   * Blueprint rows of the current table: key string to a map of column name to raw value.
   */
  HashMap<String, HashMap> MData = new HashMap<String, HashMap>();
  /**
   * Database rows of the current table and rule, keyed like MData, with values in the quoted form
   * built by LoadTableFromDataBase.
   */
  HashMap<String, HashMap> MTData = new HashMap<String, HashMap>();
  /**
   * Columns named in the current rule whose differences alone do not cause an update.
   */
  HashMap<String, String> ColNotForUpg = new HashMap<String, String>();
  HashMap<String, String> LongCols = new HashMap<String, String>();
  HashMap<String, String> Storage = new HashMap<String, String>();
  HashMap<String, String> IgError = new HashMap<String, String>();
  HashMap<String, String> DataTab = new HashMap<String, String>();
  String dirsep = System.getProperty("file.separator");
  String LOGDIR = null;
  String SCHDIR = null;
  String SchemaType= "";

  BufferedReader in = OraDbiHelper.STDIN;
  BufferedWriter LogFH = null;
  BufferedReader ERRFILE = null;
  /**
   * Blueprint stream, read strictly in sequence by sysread; it carries no delimiters, so every
   * length field must be consumed in order or all later reads go out of step.
   */
  Reader BPFILE = null;
  BufferedReader PARFILE = null;
  Console console = System.console();
  String[] RupFiles = null;
  Logger log =   LoggerFactory.getLogger(this.getClass().getName());


	/**
	 * Entry point; all work happens in the constructor.
	 */
	public static void main(String[] args) {
		new OraSDUpg(args);
	}

  /**
   * Parses options, fills missing required values interactively, opens the blueprint and rule
   * files and runs the whole process; failures end the JVM through System.exit or GraceExit rather
   * than being thrown.
   */
  OraSDUpg(String[] args){
	    CommandLineParser cmdLineParser = new DefaultParser();
	    setCommandLineOptions();
	    try {
		      commandLine = cmdLineParser.parse(options, args);

		      // -h prints help and exits with status 0 before any other option is looked at.
		      if ( commandLine.hasOption("h") ){
		    	  OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
		        System.exit(0);
		      }
	    } catch(Exception  pe) {
	      // An unparseable command line prints help and exits with status 1.
	      log.error(pe.getMessage(), pe);
	      OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
	      System.exit(1);
	    }

	    //parsing command-line args
	    opt_d = commandLine.getOptionValue("d");
	    opt_i = commandLine.getOptionValue("i");
	    opt_p = commandLine.getOptionValue("p");
	    opt_l = commandLine.getOptionValue("l");
	    opt_u = commandLine.hasOption("u");
	    opt_q = commandLine.hasOption("q");
	    opt_f = commandLine.hasOption("f");
	    opt_b = commandLine.hasOption("b");
	    opt_m = commandLine.hasOption("m");


	    //Check if minimal parameters are present
	    if (opt_d == null || opt_i == null || opt_p == null) {
	      // Quiet mode cannot prompt, so a missing -d, -i or -p ends the run; otherwise IntMode
	      // asks for whichever of them are missing.
	      if(opt_q){
	        log.error("Quiet mode passed without all required parameters! Exiting...");
	        OraDbiHelper.printHelp(options, System.out,this.getClass().toString());
	        GraceExit(1);
	      }
	      IntMode();
	    }
  	
	    // Requires at least three non-empty comma-separated parts (user, password, database), the
	    // schema being optional: "app,pw,db" passes, "app,pw" does not.
	    Pattern p = Pattern.compile(".+,.+,.+",Pattern.CASE_INSENSITIVE);
	    Matcher m = p.matcher(opt_d);
	    //If opt_d does not match DB_FORMAT
	    if (!m.matches()) {
	      log.error("Given parameter '-d'/input DB details is in invalid format");
	      OraDbiHelper.printHelp(options, System.out,this.getClass().toString());
	      GraceExit(1);
	    }

	    // Check if Blueprint and Param file exist (also exist or readable)
	    try{
	    	String realBPFilename = OraDbiHelper.getRealFileName(opt_i);
	    	 // The blueprint is decoded as UTF-8, so all its length fields count characters, not
	    	 // bytes; the rule file below uses the platform default encoding.
	    	 BPFILE = new InputStreamReader(new FileInputStream(new File(realBPFilename)),"UTF-8");
	    }catch(Exception e){
	      log.error("Unable to find Blueprint file: " + opt_i);
	      log.error(e.getMessage(), e);
	      GraceExit(1);
	    }

	    try{
	    	String realParFilename = OraDbiHelper.getRealFileName(opt_p);
	    	PARFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(realParFilename))));
	    }catch (FileNotFoundException e) {
	      log.error("Unable to find parameter/input file: " + opt_p);
	      log.error(e.getMessage(), e);
	      GraceExit(1);
	    }

	    // Loads Parameters from the par file
	    LoadParFile();
	    // LoadParFile has just filled MSysTab, which must happen before mymain, whose trigger
	    // check and ProcessSystemData both read it.
	    InitializeLog();
	    if (opt_u){
	      log.info("\nRunning System Data Upgrade process in Modification Mode ");
	    }else{
	      log.info("\nRunning System Data Upgrade process in Verification Mode ");
	    }
	    mymain();
  }
  
  /**
   * Registers the options read in the constructor; -d, -i, -p and -l take a value, the rest are
   * switches.
   */
  private void setCommandLineOptions(){
	    options.addOption("d",true, "DB connection string as: $DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA");
	    options.addOption("i",true, "Input blueprint file location");
	    options.addOption("p",true, "Input upgrade rule file location");
	    options.addOption("l",true, "Name of log file (optional)");
	    options.addOption("u",false,"Give the option to run in Modification Mode");
	    options.addOption("q",false,"Quiet Mode");
	    options.addOption("h",false,"Print Help");
	    options.addOption("f",false,"Fresh install flag");
	    options.addOption("b",false,"Provide if you want to verify DB characterset during installation to avoid potential data corruption issues");
    options.addOption("m",false,"Provide if you want to skip disabling triggers during installation");


	}
  
  /**
   * Runs the steps in a fixed order: the blueprint's character set header is read first, since it
   * sits before the first table and ProcessSystemData expects the stream to start at a table name;
   * the connection, DBA check and current schema come before the checks that query the schema.
   * CONT starts at "Y", so in quiet mode the upgrade proceeds without a prompt, while "N" exits
   * with status 2.
   */
  private void mymain() {
	    String CONT = "Y";
	    CharSet = GetCharSet();
	    connectToDbs();
	    // A login user that is not the target schema must have the DBA role active in its session;
	    // see CheckDBARole.
	    if (!CheckDBARole()){
	      log.error("\nUser " +targetUser+ " does not have DBA role");
	      GraceExit(1);
	    }
	    SetCurrentSchema();
	    // -b skips comparing the blueprint character set with the database's, and -m skips the
	    // check that the rule tables have no enabled triggers.
	    if(!opt_b){
	      VerifyCharSet(CharSet);
	    }
    if(!opt_m){
      VerifyTrgs("ENABLED");
    }
    try{
      if(!opt_q){
        do{
          log.info("\nReady to upgrade the target database, Do you want to continue? (Y/N) ");
          // Any answer other than Y or N, in either case, asks again.
          CONT = in.readLine().toUpperCase();
        }while(!CONT.equals("Y") && !CONT.equals("N"));
      }
    }catch(IOException e){
      log.error(e.getMessage(),e);
    }

    if(CONT.equals("Y")){
      ProcessSystemData();
      // Snapshot of sqlList taken after the comparison; UpgradeSystemData shrinks this array pass
      // by pass.
      SqlStmts = (String[]) sqlList.toArray(new String[sqlList.size()]);
      UpgradeSystemData();
    }
    if(CONT.equals("N")){
      GraceExit(2);

    }
  }
  
  /**
   * Prompts on standard input for whichever of -d, -i and -p were not given; for -d it asks four
   * questions and joins the answers with commas into the DB_FORMAT shape, taking the password
   * through OraDbiHelper.askAndGetPassword. A read error is only logged, leaving the remaining
   * values as they were.
   */
  private void IntMode() {

	    String opt = "";
	    try {
	      if (opt_d == null){
	        log.info("\n\nEnter the application schema owner or the user with DBA role in the database: ");
	        opt = in.readLine();
	        opt_d = opt;
	        opt = new String(OraDbiHelper.askAndGetPassword("\nEnter the password for the "+opt+" user: "));
	        opt_d = opt_d+","+opt;
	        log.info("\n\nEnter the name of the Oracle database: ");
	        opt = in.readLine();
	        opt_d = opt_d+","+opt;
	        log.info("\nEnter the schema name: ");
	        opt = in.readLine();
	        opt_d = opt_d+","+opt;
	      }

	      if (opt_i==null){
	        log.info("\n\nEnter the name of input Blueprint file: ");
	        opt = in.readLine();
	        opt_i = opt;
	      }
	      if (opt_p == null){
	        log.info("\n\nEnter the name of input upgrade rule file: ");
	        opt = in.readLine();
	        opt_p = opt;
	      }
	    }catch(IOException e){
	      log.error(e.getMessage(),e);
	    }
  }
  
  private void InitializeLog() {
	    log.info("--------------------------------------------------------------------------");
	    log.info("--Executing System Data Upgrade Process at "+OraDbiHelper.GetCurrDTTM());
	    log.info("--------------------------------------------------------------------------\n");
  }
  
  /**
   * Ends the JVM with the given status: 0 for success and 2 for a run the user declined, both
   * disconnecting with flag 0; any other value logs an abort message, disconnects with flag 1 and
   * exits with status 1 whatever the value, so 3 also exits with 1.
   */
  private void GraceExit(int Stat){
	  try{
		    if (Stat == 0 ) {
		      log.debug("\nProcess Completed Sucessfully, Now Exiting ...\n");
		      OraDbiHelper.disconnectFromDb(conn,log,0);
		      if (LogFH != null)
		        LogFH.close();
		      System.exit(0);
		    }
		    if (Stat == 2 ) {
		      OraDbiHelper.disconnectFromDb(conn,log,0);
		      if (LogFH != null)
		        LogFH.close();
		      System.exit(2);
		    }
		    log.error("\n\n--Error Occured, Process being aborted ...");
		    OraDbiHelper.disconnectFromDb(conn,log,1);
		    if (LogFH != null)
		      LogFH.close();
		    System.exit(1);
		    if (BPFILE != null)
		    	BPFILE.close();
		    if (PARFILE != null)
		        PARFILE.close();
	  }
	  catch (Exception e){
	    log.error(e.getMessage(),e);
	    System.exit(1);
	  }
  }
  
  /**
   * Reads the rule file line by line into MSysTab: text from '#' to the end of a line is dropped,
   * lines starting with "--" are ignored, and a line needs at least seven ';'-separated fields
   * (table, sequence, where clause, insert, update, delete and fresh-install flags) plus an
   * optional list of columns excluded from updates. For example "ci_lookup; 1; flg='Y'; T; F; T;
   * F; LAST_UPD" gives key "CI_LOOKUP,1". A later line with the same key replaces the earlier one.
   */
  private void LoadParFile() {
	    String[] LSysTab = null;
	    String TKey="";
	    String input = "";
	    try{
	      while((input = PARFILE.readLine()) != null) {
	    	input = input.trim();
	    	input = input.replaceAll("#.*","");
				LSysTab = input.split(";");
			  if (!(input.startsWith("#")) && !(input.startsWith("--")) && LSysTab.length >= 7) {
	    	    // The table name loses all whitespace and is uppercased, and the key is later
	    	    // looked up with the table name exactly as the blueprint spells it; the where
	    	    // clause is stored untrimmed.
	    	    LSysTab[0] = LSysTab[0].replaceAll("\\s","");
	    	    LSysTab[0] = LSysTab[0].toUpperCase();
	    	    LSysTab[1] = LSysTab[1].trim();
	            TKey = LSysTab[0]+","+LSysTab[1];
	            HashMap<String, String> entry = new HashMap<String, String>();
	            entry.put("WClause",LSysTab[2]);
	          
	            LSysTab[3] = LSysTab[3].trim();
	            // Flags are compared against "T" in CompareData, so any other value, such as "F"
	            // or "Y", counts as off.
	            entry.put("InsertFlag",LSysTab[3].toUpperCase());
	            
	            LSysTab[4] = LSysTab[4].trim();
	            entry.put("UpdateFlag",LSysTab[4].toUpperCase());
	            
	            LSysTab[5] = LSysTab[5].trim();
	            entry.put("DeleteFlag",LSysTab[5].toUpperCase());

	            LSysTab[6] = LSysTab[6].trim();
	            entry.put("FreshInstallFlag",LSysTab[6].toUpperCase());

	            // The eighth field is optional; fields after it are ignored.
	            if(LSysTab.length>7){
	            if(LSysTab[7]!=null){
	              LSysTab[7] = LSysTab[7].trim();
	              entry.put("ColNotForUpg",LSysTab[7].toUpperCase());
	            }
	            }
	            MSysTab.put(TKey, entry);
	      }
	    }
	    }catch(IOException e){
	      log.error(e.getMessage(),e);
	    }
  }

	/**
	 * Splits -d into user, password, database and optional schema; with no fourth part the schema
	 * defaults to the user name. Opens a JDBC connection through OraDbiHelper and one shared
	 * Statement used by ExecuteSql and LoadTableFromDataBase; an SQLException ends the run.
	 */
	private void connectToDbs() {
		if (targetDbType.equals("ORACLE")) {
			String[] targetInfo = opt_d.split(",");
			targetUser = targetInfo[0];
			targetPwd = targetInfo[1];
			targetDbName = targetInfo[2];
			if (OraDbiHelper.returnBlankIfNull(targetInfo, 3).equalsIgnoreCase("")) {
				targetSchema = targetUser;
			} else {
				targetSchema = targetInfo[3];
				// strip a leading connection prefix ending in "1521:" when present
				if (targetSchema.indexOf("1521:") >= 0) {
					// The offset skips the five characters of "1521:", so "host:1521:APP" gives
					// "APP".
					targetSchema = targetSchema.substring(targetSchema.indexOf("1521:") + 5);
				}
			}
			try {
				conn = OraDbiHelper.createJDBCConnection(targetUser, targetPwd, targetDbName, log);
				statement = conn.createStatement();
			} catch (SQLException e) {
				log.error("Creating sql statement error" + e.getMessage(), e);
				GraceExit(1);
			}
		}
	}
  
  /**
   * Compares the blueprint's character set name with the database's NLS_CHARACTERSET value by
   * exact string match; on a difference it asks whether to go on, and in quiet mode it always
   * stops with status 1.
   */
  private void VerifyCharSet(String CharSet) {
	    String DBCharSet = "";
	    String CONT = "";
	    String sql = "select value from v$nls_parameters where parameter = 'NLS_CHARACTERSET'";

	    String[] arrayref= ExecuteSql(sql,"S");
	    DBCharSet = arrayref[0];
	    try{
	      if (!(DBCharSet.equals(CharSet))){
	        log.info("\nSource Database characterset: "+CharSet);
	        log.info("\nTarget Database characterset: "+DBCharSet);
	        log.info("\nPossible characterset conversion can cause data corruption.");
	        if(!opt_q){
	          do{
	            log.info("\nDo you want to continue? (Y/N) ");
	            CONT = in.readLine().toUpperCase();
	          }while(!CONT.equals("Y") && !CONT.equals("N"));
	        }else{
	          log.info("Exiting...");
	          CONT = "N";
	        }
	        if (CONT.equals("N")){
	          GraceExit(1);
	        }
	      }
	    }catch(IOException e){
	      log.error(e.getMessage(),e);
	    }
  }
  
  /**
   * Reads the blueprint header: a two-character decimal length followed by that many characters of
   * character set name, for example "08" then eight characters. It must be the first read on
   * BPFILE.
   */
  private String GetCharSet() {
    String CharSetLen = "";
    String CharSet = "";
	    CharSetLen = sysread(BPFILE,CharSetLen,2);
	    CharSet = sysread(BPFILE,CharSet,Integer.parseInt(CharSetLen));
    log.info("BP File CharSet " + CharSet);
		return CharSet;
  }
  
  /**
   * Walks the blueprint one table at a time until sysread reports end of file at a table-name
   * length. Each table starts with a two-character name length and the name; a table without a
   * "NAME,1" rule is still read through by SkipTableInBluePrint to keep the stream aligned.
   * Otherwise its rows are loaded once and compared against the database for rule 1, 2, 3 and so
   * on, stopping at the first missing sequence number, so rules "T,1" and "T,3" only run the
   * first.
   */
  private void ProcessSystemData()  {
	    String TableName = "";
	    String TableNameLen = "0";
	    String TKey = "";
	    int ProInd = 0;
	    log.info("\n--Reading Blueprint\n");
		ArrayList<String> tableList = new ArrayList<String>();
	   while (TableNameLen != null ){
	     try{
	       TableNameLen = sysread(BPFILE,TableNameLen,2);
	       // End of file here is the normal end of the blueprint.
	       if (TableNameLen == null ) break;
	     }catch(Exception e){
	       log.error("EOF?");
			log.error(e.getMessage(), e);
	     }
	      TableName = sysread(BPFILE, TableName,Integer.parseInt(TableNameLen));
	      // Per-table fields are reset here because LoadTableFromBluePrint appends to ColList and
	      // overwrites the rest.
	      LColumns = null;
	      PColList = "";
	      ColList = "";
	      ProInd = 1;
	      TKey = TableName+","+ProInd;
	     if(MSysTab.get(TKey) == null){
		       log.info( "\n--Skipping "+TableName+" in the blueprint");
		       SkipTableInBluePrint(TableName);
		       }else{
	      log.info("\n--Loading "+TableName +" from the blueprint (BP)");
	      LoadTableFromBluePrint(TableName);
	      do{
	        log.info("\n--Loading "+TableName+" from the target database (DB)");
	        LoadTableFromDataBase(TableName,TKey);
	        log.info("\n--Comparing "+TableName);
	        CompareData(TableName,TKey);
	        ProInd = ProInd+1;
	        TKey = TableName+","+ProInd;
	      }while (MSysTab.get(TKey) != null);
		  // Add the tables to this tableList array. This array would be used in the upgrade System data method for disable/enable triggers
		  tableList.add(TableName);
	     }
	   }

	  this.TablesProcessed = (String [])tableList.toArray(new String[tableList.size()]);
  }
  
  /**
   * Consumes one table's section of the blueprint without keeping its rows, following the same
   * layout as LoadTableFromBluePrint. It still writes column headers into MTables and LColumns,
   * since the width of each value's length prefix depends on its column type.
   */
  private void SkipTableInBluePrint(String TableName) {
		String pcollist_len = "0";
		String rowcnt_len = "0";
		int rowcnt = 0;
		String colcnt_len = "0";
		String ColumnName = "";
		String DataType = "";
		String Nullable = "";
		String ColumnNameLen = "0";
		String DataLen = "0";
		String Data = "";
		String ReadLen = "0";
		pcollist_len = sysread(BPFILE, pcollist_len, 3);
		PColList = sysread(BPFILE, PColList, Integer.parseInt(pcollist_len));

		rowcnt_len = sysread(BPFILE, rowcnt_len, 2);
		rowcnt = Integer.parseInt(sysread(BPFILE, new Integer(rowcnt).toString(), Integer.parseInt(rowcnt_len)));
		colcnt_len = sysread(BPFILE, colcnt_len, 2);
		ColCnt = Integer.parseInt(sysread(BPFILE, new Integer(ColCnt).toString(), Integer.parseInt(colcnt_len)));
		Vector<String> colList = new Vector<String>();
		for (int col = 1; col <= ColCnt; col++) {
			ColumnNameLen = sysread(BPFILE, ColumnNameLen,2);
			ColumnName = sysread(BPFILE, ColumnName,     Integer.parseInt(ColumnNameLen));
			DataType = sysread(BPFILE, DataType,   1);
			Nullable = sysread(BPFILE, Nullable,   1);
			HashMap<String, String> entry = new HashMap<String, String>();
			entry.put("DataType",DataType);
			entry.put("Nullable",Nullable);
			MTables.put(ColumnName, entry);
			colList.add(ColumnName);
		}
		LColumns = (String[])colList.toArray(new String[colList.size()]);
		for (int idx = 1; idx <= rowcnt; idx++) {
			for (int col = 1; col <= ColCnt; col++) {
				DataType = (String) ((HashMap) MTables.get(LColumns[col-1])).get("DataType");
				ReadLen = "0";
				DataLen = "0";
				Data = "";
				// The length prefix is 2 characters for N and D, 4 for C and V, 8 for L and X; a V
				// column with prefix "0005" is followed by five characters of data.
				if (DataType.equals("N") || DataType.equals("D"))
					ReadLen = "2";
				if (DataType.equals("C") || DataType.equals("V"))
					ReadLen = "4";
				if (DataType.equals("L") || DataType.equals("X"))
					ReadLen = "8";
				DataLen = sysread(BPFILE, DataLen, Integer.parseInt(ReadLen));
				Data = sysread(BPFILE, Data,   Integer.parseInt(DataLen));
			}
		}
	}
  
  /**
   * Reads one table's section into MTables, LColumns, ColList and MData. Layout: a three-character
   * length and the comma-separated key column list (e.g. "009" then "LOOKUP_CD"), a two-character
   * length and the row count, a two-character length and the column count, then per column a
   * two-character name length, the name, a one-letter type and a one-letter nullable flag, then
   * every row's values with type-dependent length prefixes.
   */
  private void LoadTableFromBluePrint(String TableName) {
		String pcollist_len = "0";
		String rowcnt_len = "0";
		String rowcnt = "0";
		String colcnt_len = "0";
		String ColumnName = "";
		String DataType = "";
		String Nullable = "";
		String ColumnNameLen = "0";
		String DataLen = "0";
		String ReadLen = "0";
		String[] PColArr = null;
		DataTab = new HashMap<String, String>();
		MData = new HashMap();
		this.LongCols = new HashMap<String, String>();
		pcollist_len = sysread(BPFILE, pcollist_len, 3);
		this.PColList = sysread(BPFILE, this.PColList, Integer.parseInt(pcollist_len));
		rowcnt_len = sysread(BPFILE, rowcnt_len, 2);
		rowcnt = sysread(BPFILE, rowcnt, Integer.parseInt(rowcnt_len));
		colcnt_len = sysread(BPFILE, colcnt_len, 2);
		this.ColCnt = Integer.parseInt(sysread(BPFILE, new Integer(this.ColCnt).toString(),
				Integer.parseInt(colcnt_len)));
		PColArr = this.PColList.split(",");
		Vector<String> colList = new Vector<String>();
		for (int col =  1; col <= this.ColCnt; col++) {
			ColumnNameLen = sysread(BPFILE, ColumnNameLen, 2);
			ColumnName = sysread(BPFILE, ColumnName, Integer.parseInt(ColumnNameLen));
			DataType = sysread(BPFILE, DataType, 1);
			Nullable = sysread(BPFILE, Nullable, 1);
			HashMap<String, String> entry = new HashMap<String, String>();
			entry.put("DataType", DataType);
			 entry.put("Nullable", Nullable);
			this.MTables.put(ColumnName, entry);
			colList.add(ColumnName);
			// Each name is appended with a leading comma; the comma before the first name is
			// stripped after the loop.
			this.ColList = (new StringBuilder(String.valueOf(this.ColList))).append(",").append(ColumnName)
					.toString();
		}

		this.LColumns = (String[]) colList.toArray(new String[colList.size()]);
		this.ColList = this.ColList.replaceAll("^,", "");
		for (int idx = 1; idx <= Integer.parseInt(rowcnt); idx++) {
			// A fresh map per row, since MData keeps a reference to each row's map.
			this.DataTab = new HashMap<String, String>();
			for (int col = 1; col <= this.ColCnt; col++) {
				DataType = (String) ((HashMap) this.MTables.get(this.LColumns[col - 1])).get("DataType");
				ReadLen = "0";
				String LocalDataLen = "0";
				String LocalData = "";
				if (DataType.equals("N") || DataType.equals("D"))
					ReadLen = "2";
				if (DataType.equals("C") || DataType.equals("V"))
					ReadLen = "4";
				if (DataType.equals("L") || DataType.equals("X"))
					ReadLen = "8";
				LocalDataLen = sysread(BPFILE, DataLen, Integer.parseInt(ReadLen));
				LocalData = sysread(BPFILE, LocalData, Integer.parseInt(LocalDataLen));
				// A null from sysread means the stream ended inside a value; the value is then
				// recorded as the text NULL.
				if (LocalData == null)
					LocalData = "NULL";
				this.DataTab.put(this.LColumns[col - 1], LocalData);
			}

			String localPKey = "";
			// The row key is the key column values joined with commas in PColList order, so keys
			// LOOKUP_CD,LANG with values A and ENG give "A,ENG"; rows with equal keys overwrite
			// each other.
			for (int i = 0; i < PColArr.length; i++) {
				String row = PColArr[i];
				localPKey = (new StringBuilder(String.valueOf(localPKey))).append(",").append(this.DataTab.get(row))
						.toString();
			}

			localPKey = localPKey.replaceAll("^,", "");
			this.MData.put(localPKey, this.DataTab);
		}

	}
  
  /**
   * Selects every blueprint column of the table, restricted by the rule's where clause, and stores
   * each row in MTData under the same comma-joined key form as MData. Each column expression keeps
   * the column name as alias so values can be read back by name: nullable numbers are decoded so a
   * null arrives as the text NULL, dates become DDMMYYYYHH24MISS text and XML columns are read as
   * CLOB text. For example a nullable numeric AMT becomes "DECODE(AMT,null,'NULL',AMT) AMT".
   */
  private void LoadTableFromDataBase(String TableName,String TKey) {
	    String column = "";
	    String sql = "";
	    String column_name = "";
	    String data_type = "";
	    String nullable = "";
		String[] PColArr = PColList.split(",");
	    sql = "select";
	    for (int i=0; i < LColumns.length; i++){
	      column = LColumns[i];
	      column_name = column;
	      data_type = (String) ((HashMap) MTables.get(column_name)).get("DataType");
	      nullable = (String) ((HashMap) MTables.get(column_name)).get("Nullable");
	      if (data_type.equals("N") && nullable.equals("Y"))
	        column_name="DECODE("+column_name+",null,'NULL',"+column_name+") "+column_name;
	      if (data_type.equals("D"))
	        column_name="TO_CHAR("+column_name+",'DDMMYYYYHH24MISS') "+column_name;
	      if (data_type.equals("X"))
	        column_name="xmltype.getclobval("+column_name+") "+column_name;
	      sql = sql+" "+column_name+",";
	    }
	    sql = sql.replaceAll(",$","");
	    sql = sql+" from "+TableName;
	    // An absent or blank where clause selects the whole table.
	    if ((MSysTab.get(TKey)).get("WClause") != null && !(((String) ((HashMap) MSysTab.get(TKey)).get("WClause")).trim().equalsIgnoreCase("")))   {
	      sql = sql+" where "+ MSysTab.get(TKey).get("WClause");
	    }
	    try{
	    	 log.debug("Load Table from Base -"+sql);
	    	 ResultSet rs = statement.executeQuery(sql);
	    	 MTData = new HashMap<String, HashMap>();
	    	 while (rs.next()) {
	    		   DataTab = new HashMap<String, String>();
	    		   for (int chk=1; chk <= ColCnt; chk++) {
	    			     // Single quotes are doubled and non-numeric values are wrapped in quotes,
	    			     // so it's is stored as 'it''s'; numeric values and values that
	    			     // OraDbiHelper.isNull accepts stay unquoted. CompareData compares these
	    			     // strings with the blueprint values by exact equality.
	    			     String dataValue = (String) OraDbiHelper.returnNullStringIfNullObject(rs.getString(LColumns[chk-1]));
	    			     dataValue = dataValue.replaceAll("(')","''");
	    			     if ( MTables.get(LColumns[chk-1]).get("DataType").equals("N")) {
	    			           DataTab.put(LColumns[chk-1],dataValue);
	    			     } else if (OraDbiHelper.isNull(rs.getString(LColumns[chk-1]))) {
											DataTab.put(LColumns[chk-1],dataValue);
										} else {
										DataTab.put(LColumns[chk-1],"'"+dataValue+"'");
	    			     }
	    		   }

	    		   String localPKey = "";
								for (int j = 0; j < PColArr.length; j++){
	    			     String row2 = PColArr[j];
	    			     localPKey = localPKey+","+(String) ((HashMap) DataTab).get(row2);
	    		   }

	    		   localPKey = localPKey.replaceAll("^,","");
	    		   MTData.put(localPKey, DataTab);
	    	 }
	    	 rs.close();
	    }catch(SQLException e){
	        log.error("\n Error while executing SQL: Stmt "+sql+";\n");
					log.error(e.getMessage(), e);
	        // Only a lost connection aborts; other SQL errors are logged and the run continues.
	        if (e instanceof SQLRecoverableException){
	          GraceExit(1);
	        }
	    }

	  }
    
    /**
     * Reconciles the database rows of one rule (MTData) with the blueprint rows (MData) by key.
     * With DeleteFlag T, a database row whose key has no blueprint row is deleted; with UpdateFlag
     * T, a row present in both is updated when any column outside ColNotForUpg differs. With
     * InsertFlag T, or -f together with FreshInstallFlag T, each blueprint row missing from the
     * database is deleted by key and then inserted. All statements are parameterised and handed to
     * OraDbiHelper.ExecutePrepSql together with opt_u.
     */
    @SuppressWarnings("unchecked")
	private void CompareData(String TableName,String TKey) {
    	
    	ColNotForUpg = new HashMap<String, String>();
		 String sql = "";

		 String[] PColArr = PColList.split(",");
		 String ValList = "";
		 String data_type = "";
		 String data = "";
		 String[] rows = null;
		 String ques;
		 Object value =  MSysTab.get(TKey);
		 if (value != null){
			 value = MSysTab.get(TKey).get("ColNotForUpg");
		 }
		 
		 if (value != null){
			 // The exclusion list is split on commas and each name trimmed, so "LAST_UPD, VERSION"
			 // excludes LAST_UPD and VERSION.
			 rows =  ((String)value).split(",");
		 }
		 if (rows !=null){
			 for (int i = 0; i < rows.length; i++)	{ 
				 String row = rows[i];
					row =	row.replaceAll("^\\s+","");
					row = row.trim();
					ColNotForUpg.put(row, "1");
				}
		 }
		 
		 // delete or update target rows against the blueprint data
		 if ((((String) MSysTab.get(TKey).get("DeleteFlag")).equals("T")) || ((String) MSysTab.get(TKey).get("UpdateFlag")).equals("T")) {
		 	Iterator<String> itr = MTData.keySet().iterator(); 
		 	Set<ArrayList<String>> bindValuesForAllRows = new HashSet<ArrayList<String>>();
		 	Set<ArrayList<String>> bindValuesForAllRowsDelete = new HashSet<ArrayList<String>>();
		 	String prepSql = null;
		 	String prepSqlDelete = null;
		 	ArrayList<String> bindDataTypesDelete = new ArrayList<String>();
		 	String tkey = null;
		 	while(itr.hasNext()) {
		 		
				LongCols = new HashMap<String, String>();
				tkey = itr.next();
				if (MData.get( tkey) == null) {
					if (((String)MSysTab.get(TKey).get("DeleteFlag")).equals("T")){
					// The delete keys on the key columns with the database row's values; an X
					// column wraps its bind in xmltype(?).
					prepSqlDelete ="delete from " + TableName + " where ";
					ArrayList<String> bindValuesDelete = new ArrayList<String>();
					for (int i = 0; i < PColArr.length; i++) {
							String row = PColArr[i];
							ques = " = ? ";
							data_type = (String) MTables.get(row).get("DataType");
							data = (String) MTData.get(tkey).get(row);
							bindDataTypesDelete.add(data_type);
							bindValuesDelete.add(data);
							if (data_type.equalsIgnoreCase("X")){
							 	  ques = " = (xmltype(?)) ";
						 	}
							if (i == 0){
								prepSqlDelete = prepSqlDelete + row + ques;
							}else{
								prepSqlDelete = prepSqlDelete + " and " + row + ques;
							}
							}
					bindValuesForAllRowsDelete.add(bindValuesDelete);
					if (prepSqlDelete != null) {
						OraDbiHelper.ExecutePrepSql(conn, opt_u, log, prepSqlDelete, bindValuesForAllRowsDelete,bindDataTypesDelete);
					}
					}
				}else {
				if (((String)MSysTab.get(TKey).get("UpdateFlag")).equals("T")){
					ValList = "";
					sql = "";
					ArrayList<String> bindValues = new ArrayList<String>();
					ArrayList<String> bindDataTypes = new ArrayList<String>();	
					boolean updExists = false;
					// This loop only decides whether an update is needed, stopping at the first
					// non-excluded column whose database and blueprint values differ.
					for (int i = 0; i < LColumns.length; i++) {
						String row = LColumns[i];
						if (ColNotForUpg.get( row) == null){
							String LocalData = (String) MTData.get(tkey).get(row);
							String localSdata = (String) MData.get(tkey).get(row);
							data_type = (String) MTables.get(row).get("DataType");
							if (!(localSdata.equals(LocalData))){
								updExists = true;
								break;
							}
						}
					}
					
					// Once a difference is found, the SET list covers every column in LColumns,
					// excluded ones included, each bound to its blueprint value; columns A and B
					// with B excluded and A differing give "A = ? ,B = ? ".
					if(updExists){
						for (int i = 0; i < LColumns.length; i++) {
							String row = LColumns[i];
							String localSdata = (String) MData.get(tkey).get(row);
							data_type = (String) MTables.get(row).get("DataType");
							ques = " = ? ";
							if(data_type.equalsIgnoreCase("X")){
								ques = " = (xmltype(?)) ";
							}
							
							bindDataTypes.add(data_type);
							bindValues.add(localSdata);
								ValList = ValList + "," + row + ques;
							
						}
					}
					

					if (!(ValList.equals(""))){
						ValList = ValList.replaceAll("^,","");
						// The WHERE part keys on the database row's key values, and its binds
						// follow the SET binds in the same list, matching placeholder order.
						prepSql = "update " + TableName + " set " + ValList + " where ";
						for (int i = 0; i < PColArr.length; i++) {
							String row = PColArr[i];
							data_type = (String) MTables.get(row).get("DataType");
							data = (String) MTData.get(tkey).get(row);
							ques = " = ? ";
							if(data_type.equalsIgnoreCase("X")){
								ques = " = (xmltype(?)) ";
							}
							if (i == 0){
								prepSql = prepSql + row + ques;
							}else{
								prepSql = prepSql + " and " + row + ques;
							}
							bindDataTypes.add(data_type);
							bindValues.add(data);
						}
						
						
						bindValuesForAllRows.add(bindValues);
						if (prepSql != null) {
							OraDbiHelper.ExecutePrepSql(conn, opt_u, log,prepSql, bindValuesForAllRows, bindDataTypes);
						}
					}
				}
				}
			 }
		 }

		 // Inserts run when the rule allows inserts, or on a fresh install (-f) when the rule's
		 // fresh-install flag is set.
		 if (((opt_f ) && ((String)MSysTab.get(TKey).get("FreshInstallFlag")).equals("T")) || (((String) MSysTab.get(TKey).get("InsertFlag")).equals("T"))) {
		   // Iterates over a copy, so itr.remove() only empties the copy and MData stays whole for
		   // the table's next rule sequence.
		   Iterator<Map.Entry<String, HashMap>> itr = new HashMap<String, HashMap>(MData).entrySet().iterator();
		   String skey = null;
		   Set<ArrayList<String>> bindValuesForAllRows = new HashSet<ArrayList<String>>();
		 	Set<ArrayList<String>> bindValuesForAllRowsDelete = new HashSet<ArrayList<String>>();
		 	String prepSql = null;
		 	String prepSqlDelete = null;
		 	ArrayList<String> bindDataTypes = new ArrayList<String>();
		 	ArrayList<String> bindDataTypesDelete = new ArrayList<String>();

		   while(itr.hasNext()) {
		     
		     LongCols = new HashMap<String, String>();
		     Map.Entry pairs = itr.next();
		     skey = (String)pairs.getKey();
		     
		     if (MTData.get( skey) == null) {
		    	 	// Each missing row gets a delete by key ahead of its insert, both collected
		    	 	// here and sent after the loop, deletes first.
		    	 	prepSqlDelete ="delete from " + TableName + " where ";
		    	 	ArrayList<String> bindValuesDelete = new ArrayList<String>();
		    	 	for (int i = 0; i < PColArr.length; i++) {
						String row = PColArr[i];
						data_type = (String) MTables.get(row).get("DataType");
						data = (String) MData.get(skey).get(row);
						ques = " = ? ";
						if (data_type.equalsIgnoreCase("X")){
						 	  ques = " = (xmltype(?)) ";
					 	}
		    	 		if (i == 0){
		    	 			sql = sql + row + ques;
		    	 			prepSqlDelete = prepSqlDelete + row + ques;
		    	 		}else{
		    	 			sql = sql + " and " + row + ques;
		    	 			prepSqlDelete = prepSqlDelete + " and " + row + ques;
		    	 		}
		    	 		bindDataTypesDelete.add(data_type);
		    	 		bindValuesDelete.add(data);
		    	 	}
		    	 	bindValuesForAllRowsDelete.add(bindValuesDelete);
		     
		     
		       // insert statement
		         sql  = "insert into "+TableName+"("+ColList+") values";
		         prepSql = sql + "(";
		         	ArrayList<String> bindValues = new ArrayList<String>();
			 		for (int i = 0 ; i < LColumns.length; i++){
				       String row = LColumns[i];
				       data_type = (String) MTables.get(row).get("DataType");
				       String localData	=	(String) MData.get(skey).get(row);
				       ques = "?";
				           if(data_type.equalsIgnoreCase("X")){
				                 ques = "(xmltype(?))";
				             }
				          // A comma follows every placeholder except the one at index ColCnt-1, so
				          // three columns give "(?,?,?)"; an X column contributes (xmltype(?)).
				          if (i == ColCnt-1){
			         	prepSql = prepSql + ques;
			         	}else{
			         	prepSql = prepSql + ques + ",";
			         	}
			       bindDataTypes.add(data_type);
			       bindValues.add(localData);
		       		}
			   prepSql = prepSql + ")";
			   bindValuesForAllRows.add(bindValues);
		     }
		     
		     itr.remove();
		   }
		   
		   // Every missing row yields the same statement text, so one delete and one insert are
		   // sent with all collected bind rows; when no row is missing both strings stay null and
		   // nothing is sent.
		   if (prepSqlDelete != null) {
			   OraDbiHelper.ExecutePrepSql(conn, opt_u, log,prepSqlDelete, bindValuesForAllRowsDelete,bindDataTypesDelete);
			}
		   
		   if (prepSql != null) {
			   OraDbiHelper.ExecutePrepSql(conn, opt_u, log,prepSql, bindValuesForAllRows, bindDataTypes);
			}
		 }
	  }
  
  /**
   * Disables triggers on the processed tables unless -m is given, sets the client info when the
   * context package exists, runs SqlStmts in passes, rolls back if a pass fails completely,
   * re-enables the triggers and commits.
   */
  private void UpgradeSystemData() {
	    String TableName = "";
	    String sql = "";
	    String orastmt = "";
	    int Failures = 0;
	    int Successes = 0;
        String retval = "0";
	    String Retval1 = "";
	    int Pass = 0;
	    log.info("\n--Upgrading Database\n");
	    if(!opt_m){
          for (int i = 0; i < TablesProcessed.length; i++){
	      TableName = TablesProcessed[i];
	      sql = "ALTER TABLE "+TableName+" DISABLE ALL TRIGGERS";
	      ExecuteSql(sql,"A");
	    }
	    }
	    
		
		
		// Both the package spec and body must exist in the target schema, so the count must be
		// exactly 2; either one alone skips the call.
		sql = "select count(1) from all_objects where object_name in('CDX_APP_CONTEXT_PKG') and object_type in('PACKAGE','PACKAGE BODY')  and owner = ?";
			
				String[] arrayref = ExecutePrepSql(sql,new String[]{targetSchema}, "S");
	    Retval1 = arrayref[0];
	    if(Retval1.equals("2")){
	      orastmt = "BEGIN\n";
	      orastmt = orastmt+"cdx_app_context_pkg.set_client_info ('System Data Upgrade',?);\n";
	      orastmt = orastmt+"END;\n";
	      ExecutePrepSql(orastmt,new String[]{targetSchema},"");
	    }
	    
	    log.info(" Executing "+SqlStmts.length+" SQL statements, Please be patience ... ");
	    log.info("**************************************************************************");
	    log.info("Started Executing "+SqlStmts.length+" SQL statements @ OraSDUpg "+new Date().toString());
	    // Each pass reruns only the statements that failed in the previous one; Failures and
	    // Successes are flags, not counts. Passes continue while a pass has at least one failure
	    // and one success, and stop when all succeed, none succeed, or the list is empty. For
	    // example 5 statements with 2 failing lead to pass 2 with those 2; if both fail again the
	    // loop stops.
	    do{
	      Failures = 0;
	      Successes = 0;
	      retval = "0";
	      Pass = Pass+1;
	      log.info("\n\n--Pass:"+Pass+"\n");
	      ArrayList<String> list = new ArrayList<String>();
	      for (int i = 0; i < SqlStmts.length; i++){
	         sql = SqlStmts[i];
	         try {
	        	 // Without -u, ExecuteSql only logs type U statements and reports success.
	        	 retval= ExecuteSql(sql,"U")[0];
	        	}catch (Exception e){
	        		log.error(e.getMessage(),e);
	        		retval = "1";
	        	}
	        if (retval.equals("1")){
	           Failures = 1;
	           list.add(sql);
	        }else{
	           Successes = 1;
	        }
	      }
	      SqlStmts = (String[]) list.toArray(new String[list.size()]);
	    }while(Failures ==1 && Successes == 1);
	    log.info("**************************************************************************");
	    log.info("* "+SqlStmts.length+" SQL statements errored out. \nCompleted SQL Executions @ "+new Date().toString());
	    // A pass in which every remaining statement failed rolls back; this comes before
	    // re-enabling the triggers because ALTER TABLE, being DDL, commits the open transaction
	    // implicitly.
	    if ( Failures ==1 && Successes == 0){
	      sql = "ROLLBACK";
	      ExecuteSql(sql,"RB");
	    }
	    if(!opt_m){
		for (int i = 0; i < TablesProcessed.length; i++) {
	    		  TableName = TablesProcessed[i];
	    		  sql = "ALTER TABLE "+TableName+" ENABLE ALL TRIGGERS";
	    		  ExecuteSql(sql,"A");
	    	}
	    }
	    ExecuteSql("commit","CT");
	    // After a rollback the commit above has nothing left to save, and the run then ends with
	    // status 1.
	    if (Failures ==1 && Successes == 0){
	      GraceExit(1);
	    }
  }
  
  /**
   * Runs one statement on the shared Statement according to stmttype: S returns the first row's
   * columns as strings, or {"0"} when there is no row; CT commits; A turns autocommit off and runs
   * the statement; any other type is logged and runs only with -u, returning {"0"}. On
   * SQLException it counts the error, aborts on a lost connection or for any type but U, and for U
   * returns {"1"} so UpgradeSystemData can retry the statement in its next pass.
   */
  private String[] ExecuteSql(String stmt,String stmttype) {
    log.debug("\n"+stmt+";\n");
    ResultSet rs = null;
	  ArrayList<String> aList = new ArrayList<String>();
	    try{
	      if (stmttype.equals("S")){
	        rs = statement.executeQuery(stmt);
					ResultSetMetaData rsmeta = rs.getMetaData();
					int colCount = rsmeta.getColumnCount();
					if(rs.next()){
						aList = new ArrayList<String>();
						for (int i = 1; i <= colCount; i++) {
							aList.add(rs.getString(i));
						}
						rs.close();
	        return  (String[]) aList.toArray(new String[aList.size()]);
	      }else{
	          rs.close();
	        return (new String[]{"0"});
	      }
	      }else if (stmttype.equals("CT")){
	    	  conn.commit();

	        log.debug("\n--Transaction Committed\n");
	        return (new String[]{"0"});
	      }else if (stmttype.equals("A")){
	        conn.setAutoCommit(false);
	        rs = statement.executeQuery(stmt);
	        log.debug("\n--Transaction Committed\n");
	        return (new String[]{"0"});
	      }else {
					log.info(stmt);
	    	  if (opt_u){
	    		  if(stmt.toUpperCase().trim().startsWith("SELECT")){
	    			  rs=statement.executeQuery(stmt);
	                if(rs != null){
	              if (rs.next()){
                     aList.add(Integer.toString(rs.getInt(0)));
	                }
	                }
	              rs.close();
	            return  (String[]) aList.toArray(new String[aList.size()]);
	            }else{
	              statement.executeUpdate(stmt);
					return (new String[]{"0"});
	    	  }
	      }
	      }
	    }catch (SQLException e){
        sqlErrorsCount++;
        log.error("\n Error while executing SQL: StmtType "+stmttype+" , Stmt "+stmt+";\n");
			log.error(e.getMessage(), e);
	          if (e instanceof SQLRecoverableException){
	          GraceExit(1);
	        }
	      if (stmttype.equals("U")){
	         return (new String[]{"1"});
	      }else{
	        GraceExit(1);
         }//stmttype U
	    }//sql exception
      return (new String[]{"0"});
  }
  
  /**
   * Makes unqualified table names in later statements resolve to the target schema, which matters
   * when the login user differs from it.
   */
  private void SetCurrentSchema(){
	  String sql = "Alter Session Set Current_Schema=" + targetSchema;
	  log.info("\n--Setting Current Schema to "+targetSchema);
	  ExecuteSql(sql,"A");
  }
  
  /**
   * When the login user equals the schema name the query is skipped and true is returned;
   * otherwise a count of 0 active DBA roles returns false. The comparison is case-sensitive, so
   * user app with schema APP still runs the query.
   */
  private boolean CheckDBARole(){
	  String retval = "1";
	  if(!targetUser.equals(targetSchema)){
	      String sql = "select count(*) from session_roles where role='DBA'";
	      retval = ExecuteSql(sql, "S")[0];
	  }
	  if("0".equals(retval)){
		  return false;
	  }else{
		  return true;
	  }
	  
  }
  
  /**
   * Lists the rule tables that have triggers in the given status; for ENABLED it ends the run with
   * status 1, for any other status it only asks the user to enable them.
   */
  private void VerifyTrgs(String status){
	  HashMap<String, HashMap> TrgTables = null;
	  TrgTables = MSysTab;
	  String[] trgStatus = null;
	  trgStatus = VerifyTrgStatus(TrgTables,status);
					if (trgStatus != null){
						log.info("\nTriggers are " + status + " for the following table(s)\n");
    	for(int i=0; i < trgStatus.length;i++){
    		String tname = trgStatus[i];
						log.info(tname + "\n");
    	}
    	if(status.equals("ENABLED")){
    		log.error("Please disable them before continuing with the upgrade");
    		GraceExit(1);
    	}else{
    		log.info("Please enable them");
    	}
		}
  }
  

  /**
   * Queries all_triggers once per rule key and returns the distinct table names that have at least
   * one trigger in the given status in the current schema, or null when there are none. The
   * sequence suffix is cut by removing the comma and the one character after it, so "CI_LOOKUP,1"
   * becomes "CI_LOOKUP".
   */
  private String[] VerifyTrgStatus(HashMap<String,HashMap> tlist,String status){

	  HashMap<String, String> listw = new HashMap<String, String>(); 
	  String[] retval = null;
	  Iterator<String> itr = tlist.keySet().iterator();
	  String key = null;
	  while(itr.hasNext()){
		  key = (String)itr.next();
		  String tname = key;
		  tname = tname.replaceAll(",.","");
		  String sql = "select table_name from all_triggers where table_name='"+tname+"' and status='"+status+"' and OWNER=SYS_CONTEXT('USERENV','CURRENT_SCHEMA')";
		  String[] arrayref = ExecuteSql(sql, "S");
		  for(int i=0;i < arrayref.length; i++){
			  // ExecuteSql returns {"0"} when no trigger row exists, so "0" and blank values are
			  // ignored.
			  if(	(arrayref[i]!= null && !(arrayref[i].trim().equals("")) && !(arrayref[i].trim().equals("0")))){
				  listw.put(tname,arrayref[i]);
			  }
		  }
	  }
	  Iterator<String> itr2 = listw.keySet().iterator();
	  String key2 = null;
	  Vector<String> tableList = new Vector<String>();
	  while(itr2.hasNext()){
		  key2 = (String)itr2.next();
		  tableList.add(key2);
	  }
	  if(!(tableList.isEmpty())){
		  retval = (String[])tableList.toArray(new String[tableList.size()]);
	  }
	  return retval;
  }
  /**
   * Reads exactly len characters, looping because a single read may return fewer; returns a
   * shorter string if the stream ends partway, and null if it is already at its end or an I/O
   * error occurs. readString only appears in error messages and is replaced by the result. For
   * example len 4 served by reads of 3 and then 1 characters returns all 4.
   */
  public String sysread(Reader handle, String readString, int len)
	{
		try {

			char[] buffer = new char[len];
			int readState = handle.read(buffer, 0, len); //0 means starts from the beginning of the buffer, len means end at the location len.

			if (readState == -1) return null;
			int total = readState;
			while (total < len) {
				int n = handle.read(buffer, total, len - total);
				if (n == -1) break;
				total += n;
			}
			
			readString = new String(buffer, 0, total);
			return readString;
		} catch(NumberFormatException e){
			log.error("\n, Start location - "+readString+", Length - "+len+", Error - "+e.getMessage(), e);
			return null;
		} catch(IOException e) {
			log.error("\n, Start location - "+readString+", Length - "+len+", Error - "+e.getMessage(), e);
			return null;
		}
	}
  /**
   * Reads up to len bytes from the file's current position and decodes the whole len-byte buffer
   * with the platform default charset; startByte only appears in error messages and does not move
   * the position. Any exception is logged and gives null.
   */
  public String sysread(RandomAccessFile handle, String startByte, int len)
	{
		try {
			if (startByte.trim().equals(""))
				startByte = "0";

			byte[] readFromFile = new byte[len];
			handle.read(readFromFile, 0, len);
			String found = new String(readFromFile);
			return found;
		} catch(Exception e) {
				log.error("\n Start location - "+startByte+", Length - "+len+", Error - "+e.getMessage(), e);
				return null;
		}
	}

  /**
   * Counts the SQLExceptions caught by ExecuteSql and ExecutePrepSql, exposed through the
   * accessors below.
   */
  int sqlErrorsCount = 0;

  public int getSqlErrorsCount() {
    return sqlErrorsCount;
  }

  public void setSqlErrorsCount(int sqlErrorsCount) {
    this.sqlErrorsCount = sqlErrorsCount;
  }




  /**
   * Same dispatch as ExecuteSql but on a fresh PreparedStatement whose placeholders are bound in
   * order as strings from bindArray; here it serves the package check (type S) and the client info
   * call, whose empty type makes it run only with -u.
   */
  private  String[] ExecutePrepSql(String stmt, String[] bindArray,String stmttype) {
	  	log.debug("\n"+stmt+";\n");
	    ResultSet rs = null;
          ArrayList<String> aList = new ArrayList<String>();
	    try{

	    	PreparedStatement genericStmt = conn.prepareStatement(stmt);
			for (int i = 0; i < bindArray.length; i++) {
				genericStmt.setString(i+1, bindArray[i]);
			}

	    	if (stmttype.equals("S")){
	      	rs = genericStmt.executeQuery();
					ResultSetMetaData rsmeta = rs.getMetaData();
					int colCount = rsmeta.getColumnCount();
					if(rs.next()){
						aList = new ArrayList<String>();
						for (int i = 1; i <= colCount; i++){
							aList.add(rs.getString(i));
						}
          }else{
					rs.close();
						genericStmt.close();
        	    return (new String[]{"0"});
        	  }
        	  rs.close();
					genericStmt.close();
        	    return (String[]) aList.toArray(new String[aList.size()]);

	    	}else if (stmttype.equals("CT")){
					conn.commit();
          log.debug("\n--Transaction Committed\n");
          return (new String[]{"0"});
	    	}else if (stmttype.equals("A")){
					conn.setAutoCommit(false);
					rs = genericStmt.executeQuery();
          log.debug("\n--Transaction Committed\n");
          return (new String[]{"0"});
	    	}else {
	    	  if (opt_u){
	    		  if(stmt.toUpperCase().trim().startsWith("SELECT")){
						rs = genericStmt.executeQuery();
	                if(rs != null){
	                  if (rs.next()){
                     aList.add(Integer.toString(rs.getInt(0)));
	                    }
	                }
	                rs.close();
									genericStmt.close();
	    			  return  (String[]) aList.toArray(new String[aList.size()]);
	              }else{
									genericStmt.executeUpdate();
					return (new String[]{"0"});
	            }
	          }
	        }
	      }catch (SQLException e){
      sqlErrorsCount++;
      log.error("\n Error while executing SQL: StmtType "+stmttype+" , Stmt "+stmt+";\n");
			log.error(e.getMessage(), e);
        if (e instanceof SQLRecoverableException){
          GraceExit(1);
        }
        if (stmttype.equals("U")){
         return (new String[]{"1"});
        }else{
          GraceExit(1);
       }
 }
return (new String[]{"0"});
 }
 }
