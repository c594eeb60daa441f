/*
 * Command-line tool that records single fixes as installed by writing rows into ci_ut_instl and
 * ci_ut_instl_dtl. The constructor parses the options, prompts for a missing connection string or
 * input file unless quiet mode is set, checks the connection string's shape and then calls mymain.
 * mymain runs the steps in a fixed order: it loads the input file, connects, checks the DBA role,
 * sets the current schema, reads the current release, asks for confirmation and logs each fix not
 * yet recorded. All SQL runs through ExecuteSql on the single shared Statement. GraceExit ends the
 * process, committing or rolling back according to the exit status.
 */
package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class OraSFLog {

	// Shown in the -d help text; the constructor's pattern needs at least three comma-separated
	// parts, and ConnectToDB uses the user as schema when the fourth is absent.
	public static final String	DB_FORMAT					= "$DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA";
	boolean DEBUG = false;
	CommandLine commandLine;
	private final Options options = new Options();
	
	String DEF_READ_ROLE = "CIS_READ";
	String DEF_USER_ROLE = "CIS_USER";
	String opt_usr = "";
	String targetDbType = "ORACLE";
	//  Current Database Type
	String DbType = "ORACLE";
	String DEF_LOG_FILE = "OraSFLog.log";
	// Filled by LoadInpFile with the kept input lines, trimmed and upper-cased, in file order.
	String[] LInput = null;
	String CurrVer = "";
	boolean OSWIN = true;
	boolean DB2MVS = false;
	String User;
	String SchOwner;
	String Pswd;
	String DbName = "";
	String IgErrFile = "IgDbErr";
	String CRFile = "CRollup";

	String target_dbh;
	String SysDateFunc = "sysdate";
	boolean storageFileExists = false;
	int LogId = 0;
	int SeqNum = 0;
	boolean opt_n = false;
	boolean opt_q = false;
	boolean opt_u = false;
	String opt_i = null;
	String opt_d = null;
	String opt_l = null;


	// for database related purposes
	Statement statement = null;
	// Opened with auto-commit off; work is committed by ExecuteSql's "CT" type or ended by
	// GraceExit.
	Connection conn = null;

	HashMap<String, String> ResWord = new HashMap<String, String>();
	HashMap<String, String> dbowners = new HashMap<String, String>();
	HashMap<String, String> MTS = new HashMap<String, String>();
	HashMap<String, String> MPatch = new HashMap<String, String>();
	HashMap<String, HashMap> MIni = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MPreReq = new HashMap<String, HashMap>();
	HashMap<String, String> DbVersions = new HashMap<String, String>();
	HashMap<String, String> MRup = new HashMap<String, String>();
	HashMap<String, HashMap> MRupAll = new HashMap<String, HashMap>();
	HashMap<String, String> Storage = new HashMap<String, String>();
	HashMap<String, String> IgError = new HashMap<String, String>();


	String dirsep = System.getProperty("file.separator");
	String LOGDIR = null;
	String SCHDIR = null;
	String SchemaType = "";

	// Uses the helper's shared reader, so answers typed here and password prompts without a
	// console read from one buffer.
	BufferedReader in = OraDbiHelper.STDIN;
	BufferedWriter LogFH = null;
	BufferedReader ERRFILE = null;
	Console console = System.console();

	String [] RupFiles = null;
	
    Logger log = LoggerFactory.getLogger( this.getClass().getName() );
    
	// All work runs inside the constructor: -h prints help and exits with 0, and an option parse
	// error prints help and exits with 1 before any connection is made.
	OraSFLog(String[] args) {
		//Default cmdline parser
		CommandLineParser cmdLineParser = new DefaultParser();
		//Setup the Commandline options
		setCommandLineOptions();
		//Now parse the commandline and check for mandatory arguments
		try {
			commandLine = cmdLineParser.parse(options, args);
			if (commandLine.hasOption("h")) {
				OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
				System.exit(0);
			}
		} catch (ParseException pe) {
			log.error(pe.getMessage(), pe);
			OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
			System.exit(1);
		}
		
		opt_d = commandLine.getOptionValue("d");
		opt_i = commandLine.getOptionValue("i");
		opt_l = commandLine.getOptionValue("l");
		opt_u = commandLine.hasOption("u");
        opt_q = commandLine.hasOption("q");

		// A missing -d or -i stops a quiet run; otherwise the user is prompted for what is
		// missing.
		if (opt_d == null || opt_i == null) {
			if (opt_q) {
				log.error("Quiet mode passed without all required parameters! Exiting...");
				OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
				GraceExit(1);
			}
			IntMode();
		}
		
		// Check here whether the DB details match pattern
        Pattern p = Pattern.compile(".+,.+,.+"
                                   , Pattern.CASE_INSENSITIVE);
        // Needs three non-empty comma-separated parts: "u,p,db" matches, "u,p" fails and ends the
        // run with status 1.
        Matcher m = p.matcher( opt_d );   // get a matcher object
        if (!m.matches()) {
            log.error("Given parameter '-d'/input DB details is in invalid format");
            OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
            GraceExit(1);
        }
		
		mymain();
	}

    private void setCommandLineOptions()
    {
    	options.addOption("d", true, "DB connection string as: "+DB_FORMAT);
        options.addOption("i", true, "Input file location");
        options.addOption("l", true, "Name of log file (optional)");
        options.addOption("u", false, "Give the option to run in Modification Mode");
        options.addOption("q", false, "Quiet Mode");
        options.addOption("h", false, "Print Help");
    }

	public static void main(String[] args) {

		new OraSFLog(args);

	}

	// The order matters: the connection comes before the role check, and the schema is set before
	// ci_install_prod and ci_ut_instl are queried, so their unqualified names resolve in the
	// target schema.
	private void mymain() {

		InitializeLog();
		LoadInpFile();
		ConnectToDB(opt_d);
		if (CheckDBARole() == false) {
			log.error("\nError : User " + User + " does not have DBA Role\n");
			GraceExit(1);
		}
		SetCurrentSchema();
		CurrVer = GetCurrVer();
		String cont = "Y";
		if (!opt_q) {
			// Repeats until the answer is Y or N; it is upper-cased first, so "y" is accepted. N
			// ends the run through GraceExit with status 2.
			do {
				log.info("\n\n**************************************************");
				log.info("\nReady to execute the Single-Fix logging process.");
				log.info("\n**************************************************\n");
				log.info("\nDo you want to continue (Y/N)? ");
				try {
					cont = in.readLine().toUpperCase();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			} while (!cont.equals("Y") && !cont.equals("N"));
		}
		if (cont.equals("Y")) {
			LogSingleFixes();
		} else {
			GraceExit(2);
		}

	}

	// Builds opt_d from the prompts as user,password,database,schema, the same shape -d takes.
	private void IntMode() {
		String opt = "";
		try {
			if (opt_d == null) {
				log.info("\n\nEnter the following information about the target database:");
				log.info("\n\n----------------------------------------------------------\n");
				log.info("\n\nEnter the application schema owner or the user with DBA role in the database: ");
				opt = in.readLine(); opt_d = opt;opt = new String (OraDbiHelper.askAndGetPassword("\nEnter the password for the " + opt + " user: "));opt_d = opt_d + "," + opt;
				log.info("\n\nEnter the name of the Oracle database: ");
				opt = in.readLine(); opt_d = opt_d + "," + opt;
				log.info("\nEnter the schema name: ");
				opt = in.readLine(); opt_d = opt_d + "," + opt;
			}
			if (opt_i == null) {
				log.info("\n\nEnter the name of input parameter file: ");
				opt = in.readLine(); opt_i = opt;
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	private void InitializeLog() {

		log.info("\n\n\n--------------------------------------------------------------------------------");
		log.info("\n--Executing the Single-fix logging process at " + OraDbiHelper.GetCurrDTTM());
		log.info("\n--------------------------------------------------------------------------------\n");

	}

	// Stat goes to disconnectFromDb, so 1 rolls back and other values commit; the last exit(1) is
	// reached only when a step before System.exit(Stat) throws.
	private void GraceExit(int Stat) {

		try {
			if (Stat == 0) log.info("Process Completed Sucessfully, Now Exiting ...");
			else log.error("--- Error Occured, Process being aborted ---");

			// Disconnect from Database
			OraDbiHelper.disconnectFromDb(conn, log, Stat);

			System.exit(Stat);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		System.exit(1);
	}

	// Splits the connection string on commas and upper-cases the user; "u,p,db" connects as U and
	// uses U as schema owner, while a fourth part names another schema.
	private void ConnectToDB(String ConnectStr) {

		if (DbType.equals("ORACLE")) {

			String[] TmpArr = ConnectStr.split(",");

			User = TmpArr[0].toUpperCase();
			Pswd = TmpArr[1];
			DbName = TmpArr[2];
			SchOwner = (TmpArr.length == 4) ? TmpArr[3] : User;

			try {
				conn = OraDbiHelper.createJDBCConnection(User, Pswd, DbName, log);
				if (conn == null) {
					log.error("Unable to connect to target database. Please check the Classpath");
					GraceExit(1);
				}
				// This one Statement is reused by every ExecuteSql call for the rest of the run.
				statement = conn.createStatement();
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
				GraceExit(1);
			}

		}

	}

	// Keeps lines with at least two colons, such as "SR1:REL:A.SQL,B.SQL:OWN", and skips lines
	// starting with "#" or "--".
	private void LoadInpFile() {
		String input;
		Vector list = new Vector();
		try {

			BufferedReader INPFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(opt_i))));

			String sem = ":";
			Pattern p = Pattern.compile(".+" + sem + ".+" + sem + ".*", Pattern.CASE_INSENSITIVE);
			Matcher m;

			while ((input = INPFILE.readLine()) != null) {
				input = input.trim();
				if (input.startsWith("#") || input.startsWith("--")) continue;
				m = p.matcher( input );   // get a matcher object
				if (!m.matches()) continue; // if not a valid line, ignore it
				// A trailing comment is cut from the character before the '#': "A:B:C:D #x" has
				// '#' at index 8, and substring(0, 7) leaves "A:B:C:D".
				int index = input.indexOf('#');
				if (index > 0)
					input = input.substring(0, index - 1);

				String inputLine = input.trim().toUpperCase();
				list.add(inputLine);
			}

			if (INPFILE != null) INPFILE.close();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			GraceExit(1);
		}

		LInput = (String[])list.toArray(new String[list.size()]);

	}

	// Takes the first column of the first non-blank release row; ExecuteSql gives "" when there
	// are no rows.
	private String GetCurrVer() {
		String sql;
		String[] aref;
		String retval = "";

		sql = "select release_id from ci_install_prod where release_id <> ' '";
		aref = ExecuteSql(sql, "S");
		retval = aref[0];

		return retval;

	}

	// True only when a completed row (end_dttm set) exists for this owner, release and SR; a
	// missing row comes back as "" and gives false.
	private boolean PatchApplied(String owner_flg, String sr_no, String rel, String fileinfo) {
		boolean retval = false;
		String aref;
		String sql;

		// Check if the service request is already applied. If yes, then ignore.
		sql = "select 1 from ci_ut_instl where owner_flg='" + escapeLiteral(owner_flg) + "' and target_ver_id='" + escapeLiteral(rel) + "' and sr_no='" + escapeLiteral(sr_no) + "' and end_dttm is not null";
		aref = ExecuteSql(sql, "S")[0];
		if (!(aref == null || aref.trim().equalsIgnoreCase("")))
			retval = true;
		return retval;
	}

	// The new log id is the current maximum plus one: 41 gives 42, and an empty table gives 0 + 1
	// = 1 through nvl. Header and detail rows share one timestamp as start and end, with status
	// '02'.
	private void CreateSFLogRecords(String owner_flg, String sr_no, String rel, String fileinfo) {
		String sql = "";
		int SeqNum = 0;
		int LogId = 0;
		String CurrDTTM = OraDbiHelper.GetCurrDTTM();

		// Insert into CI_UT_INSTL
		sql = "select nvl(max(nvl(instl_log_id,0)),0) + 1 from ci_ut_instl";
		LogId = Integer.parseInt(ExecuteSql(sql, "S")[0]);

		sql =  "insert into ci_ut_instl(instl_log_id,target_ver_id,upg_count,prev_ver_id,start_dttm,end_dttm,run_status_flg,sr_no,owner_flg) values ("
			   + LogId + ",'" + escapeLiteral(rel) + "',1,NVL('" + escapeLiteral(CurrVer) + "',' '),to_date('" + CurrDTTM + "','MM-DD-YYYY HH24:MI:SS'),to_date('" + CurrDTTM 
			   + "','MM-DD-YYYY HH24:MI:SS'),'02','" + escapeLiteral(sr_no) + "','" + escapeLiteral(owner_flg) + "')";
		ExecuteSql(sql, "I");

	   	// Insert into CI_UT_INSTL_DTL
		if (!"".equals(fileinfo)) {
			String filename;
			// Each comma-separated file gets its own detail row numbered from 1, so "A.SQL,B.SQL"
			// gives sequence numbers 1 and 2.
			String[] filenames = fileinfo.split(",");
			for (int i=0; i< filenames.length; i++) {
				filename = filenames[i];
				SeqNum = SeqNum + 1;
			
				sql =  "insert into ci_ut_instl_dtl(instl_log_id,seq_num,script_file_name,start_dttm,run_status_flg,end_dttm,owner_flg) values ("
					   + LogId + "," + SeqNum + ",'"+ escapeLiteral(filename) + "',to_date('" + CurrDTTM + "','MM-DD-YYYY HH24:MI:SS'),'02',to_date('" + CurrDTTM 
					   + "','MM-DD-YYYY HH24:MI:SS'),'" + escapeLiteral(owner_flg) + "')";
				ExecuteSql(sql,"I");
			}
		}

		// All records of this fix are committed together at the end.
		ExecuteSql("COMMIT", "CT");

	}

	// Each line splits on ':' into sr_no, release, files and owner. split drops trailing empty
	// parts, so "SR:REL::OWN" keeps an empty file list but "SR:REL::" has two parts and is
	// skipped.
	private void LogSingleFixes() {

		String owner_flg = "", sr_no = "", rel = "", fileinfo = "";

		for (int i=0; i<LInput.length; i++) {
			String row =  LInput[i];
			String[] InpArr = row.split(":");
			if (InpArr.length < 4) {
				log.error("Skipping input line without sr_no:release:files:owner parts: " + row);
				continue;
			}
			sr_no = InpArr[0];
			rel = InpArr[1];
			if (!"".equals(InpArr[2]))
				fileinfo = InpArr[2];
			else
				fileinfo = "";
			owner_flg = InpArr[3];	
			// Fixes already recorded as completed are skipped, so running the same file again adds
			// no duplicate rows for them.
			if (!PatchApplied(owner_flg, sr_no, rel, "")) {
				CreateSFLogRecords(owner_flg, sr_no, rel, fileinfo);
			}
		}

	}

	/**
	 * Executes a statement by type: "S" runs a query and returns the first row,
	 * "CT" commits, anything else is run as an update only in modification mode.
	 */
	private String[] ExecuteSql(String stmt, String stmttype) {

		ResultSet rs;
		ResultSetMetaData rsmeta;

		log.debug("\n" + stmt + ";\n");
		ArrayList aList = new ArrayList();
		try {

			// Only the first row is returned, each column read with getString, so a count(*) comes
			// back as text such as "0".
			if (stmttype.equals("S")) {						// SELECT STATEMENTS
				rs = statement.executeQuery(stmt);
				rsmeta = (ResultSetMetaData) rs.getMetaData();
				int colCount = (int) rsmeta.getColumnCount();
				if (rs.next()) {
					aList = new ArrayList();
					for (int i = 1; i <= colCount; i++) {
						aList.add(rs.getString(i));
					}
					rs.close();
					return (String[])aList.toArray(new String[aList.size()]);
				} else {
					rs.close();
					// A query with no rows gives {""}, so callers taking [0] get an empty string
					// rather than an index error.
					return(new String[] {""});
				}
			} else if (stmttype.equals("CT")) {				// COMMIT STATEMENT
				conn.commit();
				log.debug("\n--Transaction Committed\n");
				return null;
			} else if (opt_u) {								// Execute rest of the SQL types only in modification mode
				int i = statement.executeUpdate(stmt);
					return(new String[] {String.valueOf(i)});
			}
		} catch (SQLException e) {
			log.error("Error while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
			log.error(e.getMessage(), e);
			// Any SQL error ends the run with status 1, which rolls back the open transaction.
			GraceExit(1);
		}
		// Reached by any type other than "S" or "CT" when modification mode is off.
		return(new String[] {""});
	}

	// Sent with type "A", so like any type other than "S" or "CT" it runs only in modification
	// mode.
	private void SetCurrentSchema() {
		log.info("\nSetting Current Schema to " + SchOwner);
		if ("ORACLE".equals(DbType)) {
			String sql;
			sql = "Alter Session Set Current_Schema=" + SchOwner;
		    ExecuteSql(sql, "A");
		} 
	}

	// The check is skipped when user and schema owner are equal; User is upper-cased but SchOwner
	// keeps the case it was given, so "u,p,db,u" compares "U" with "u" and checks the role. A
	// count of "0" means the session lacks DBA.
	private boolean CheckDBARole() {
		boolean ret = true;
		String sql, retval = "1";

		if (User.equals(SchOwner)) { //No need to check role if user and schema owner are same
			return ret;
		}
		sql = "select count(*) from session_roles where role='DBA'";
		retval = ExecuteSql(sql, "S")[0];
		if ("0".equals(retval)) ret = false;
		return ret;
	}

	// Doubles single quotes so the value can be placed inside a SQL string literal
	private static String escapeLiteral(String value) {
		// With this, IT'S becomes IT''S; a null value stays null.
		return value == null ? null : value.replace("'", "''");
	}

}
