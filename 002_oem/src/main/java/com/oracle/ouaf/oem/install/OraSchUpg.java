package com.oracle.ouaf.oem.install;

import com.oracle.ouaf.oem.util.DatabaseUtil;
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.w3c.dom.Document;

public class OraSchUpg {
	public static final String DB_FORMAT = "$DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA";
	
	private static final String USER_FORMAT = "write_user,read_user";
	private static final Pattern USER_PATTERN = Pattern.compile("(\\S*),(\\S*)");

	String SchOwner;
	String targetDbType = "ORACLE";
	String DEF_RULE_FILE = OraDBI.DBI_Type + "SchUpg.inp";
	String IgErrFile = "IgDbErr";
	String StorageFile = "Storage.xml";
	String StorageOptsFile = "StorageOpts.xml";

	String ownerFlag = "";
	String targetUser = "";
	String targetPwd = "";
	String targetDbName = "";
	String targetSchema = "";
	String dbversion;
	int sqlErrorsCount = 0;
	
	String DEF_RW_USER = null;
	String DEF_R_USER = null;

	String opt_d = null;
	String opt_i = null;
	String opt_p = null;
	boolean opt_u = false;
	String opt_l = null;
	boolean opt_q = false;
	boolean opt_e = false;
	boolean opt_t = false;
	String opt_z = null;

	Connection conn = null;
	PreparedStatement prep = null;
	Statement statement = null;

// Command line options
	private final Options options = new Options();
	CommandLine commandLine;

	HashMap<String, HashMap> TableSQLExt = new HashMap<String, HashMap>();

// Blueprint maps
	HashMap<String, String> MRule = new HashMap<String, String>();
	HashMap<String, HashMap> MTables = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTabCols = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MIndexes = new HashMap<String, HashMap>();
	HashMap<String, String> MIndCols = new HashMap<String, String>();
	HashMap<String, String> MKeyCols = new HashMap<String, String>();
	HashMap<String, HashMap> MSequences = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTriggers = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MViews = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MLoadKey = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MMViewLogs = new HashMap<String, HashMap>();
	
	ArrayList<HashMap> LMVLogCols = new ArrayList<HashMap>();
	
	HashMap<String, HashMap> MMVLogCols = new HashMap<String, HashMap>();

// Target database maps
	HashMap<String, HashMap> MTTables = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTTabCols = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTIndexes = new HashMap<String, HashMap>();
	HashMap<String, String> MTIndCols = new HashMap<String, String>();
	HashMap<String, String> MTKeyCols = new HashMap<String, String>();
	HashMap<String, HashMap> MTLoadKey = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTTriggers = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTViews = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTSequences = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTMViewLogs = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTMVLogCols = new HashMap<String, HashMap>();

	ArrayList<String> TableNames = new ArrayList<String>();
	HashMap<String, String> IgError = new HashMap<String, String>();
	HashMap<String, String> Storage = new HashMap<String, String>();
	ArrayList<HashMap<String, String>> LTabCols = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> LTTabCols = new HashMap<String, String>();
	Document Storage_Ref;
	Document StorageOpts_Ref;
	ArrayList<String> StorageSemantics = null;
	ArrayList<String> StorageOpts = null;
	ArrayList<String> TABLES_WITH_TRIGGERS_DIABLED = new ArrayList<String>();

// Misc Paramaters
	boolean DropPrimKey = false;
	boolean dropIndexFirst = false;
	String dirsep = System.getProperty("file.separator");
	String LOGDIR = null;
	String SCHDIR = null;
	String SchemaType = "";
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	BufferedWriter LogFH = null;
	BufferedReader ERRFILE = null;
	RandomAccessFile BPFILE = null;
	Console console = System.console();

	String[] RupFiles = null;

	Logger log = LoggerFactory.getLogger(this.getClass().getName());

	public static void main(String[] args) {
		new OraSchUpg(args,null);
	}

	public int getSqlErrorsCount() {
		return sqlErrorsCount;
	}

	public void setSqlErrorsCount(int sqlErrorsCount) {
		this.sqlErrorsCount = sqlErrorsCount;
	}
	
	public String getLogFileName() {
		
		return opt_l;
	}
	
	OraSchUpg(String[] args,String ownerflag) {
		CommandLineParser cmdLineGnuParser = new DefaultParser();

		setCommandLineOptions();
		try {
			commandLine = cmdLineGnuParser.parse(options, args);
			if (commandLine.hasOption("h")) {
				OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
				System.exit(0);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
			System.exit(1);
		}
		opt_d = commandLine.getOptionValue("d");
		opt_i = commandLine.getOptionValue("i");
		opt_p = commandLine.getOptionValue("p");
		opt_l = commandLine.getOptionValue("l");
		opt_z = commandLine.getOptionValue("z");
		opt_u = commandLine.hasOption("u");
		opt_q = commandLine.hasOption("q");
		opt_e = commandLine.hasOption("e");
		opt_t = commandLine.hasOption("t");
		// An empty or null owner flag leaves the default "", which selects the standard loaders.
		if(ownerflag!=null && !ownerflag.equals("")) {
			ownerFlag =ownerflag;
		}
		
		// Missing -d or -i switches to interactive prompting unless quiet mode is set, in which
		// case the run aborts.
		if (opt_d == null || opt_i == null) {
			if (opt_q) {
				log.error("Quiet mode passed without all required parameters! Exiting...");
				OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
				GraceExit(1);
			}
			IntMode();	// Put it in Interactive Mode.
		}
		
		// Read-write and read-only users
		if(opt_z != null)
		{ 
			Matcher matcher = USER_PATTERN.matcher(opt_z);
			if(!matcher.matches()) {
				String errorMsg = "Provided users' format should be: " + USER_FORMAT;
				log.error(errorMsg);
			}	
			// The matcher result is only logged; a value without a comma still reaches the split,
			// and Users[1] then throws ArrayIndexOutOfBoundsException.
			opt_z = opt_z.trim().toUpperCase();
			String[] Users = opt_z.split(",");
			DEF_RW_USER = Users[0].toUpperCase();
			DEF_R_USER = Users[1].toUpperCase();

			log.info(DEF_RW_USER + "," + DEF_R_USER + " are the Read-Write and Read-only users provided");
		}
		else 
		{ 
			log.error("Read/Write users are not mentioned in PSQ file. Please make sure to provide users in the file as "+ USER_FORMAT);
			GraceExit(1);
		}

		// Requires at least three comma-separated parts so connectToDbs can read user, password
		// and database.
		Pattern p = Pattern.compile(".+,.+,.+", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(opt_d);
		if (!m.matches()){
			log.error("Given parameter '-d'/input DB details is in invalid format");
			OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
			GraceExit(1);
		}

		try {
			String optIFilename = OraDbiHelper.getRealFileName(opt_i);
			BPFILE = new RandomAccessFile(new File(optIFilename), "r");
		} catch (FileNotFoundException e) {
			log.error("Unable to find Blueprint file: " + opt_i);
			log.error(e.getMessage(), e);
			GraceExit(1);
		}

		try {
			ERRFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(IgErrFile))));
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
		}

		if (opt_p != null) DEF_RULE_FILE = opt_p;

		BufferedReader INFILE = null;
		try {
			// The rule file is opened here only to confirm it exists; LoadRuleFile reopens it by
			// its plain name without getRealFileName.
			File objFile = new File(OraDbiHelper.getRealFileName(DEF_RULE_FILE));
			log.info("Def. Rule file is @ " + objFile.getAbsolutePath());
			INFILE = new BufferedReader(new InputStreamReader(new FileInputStream(objFile)));
		} catch (FileNotFoundException e) {
			log.error("Unable to find parameter/rule file: " + DEF_RULE_FILE);
			log.error(e.getMessage(), e);
			GraceExit(1);
		}
		// Order matters: the ignore-error table and rule map must be filled before mymain runs any
		// SQL.
		LoadIgError();
		LoadStorage();
		LoadRuleFile();

		InitializeLog();

		if (opt_u) { // Check is Modification Mode is set.
			log.info("\nRunning the Schema Upgrade process in the Modification Mode ");
		} else {
			log.info("\nRunning the Schema Upgrade process in the Verification Mode ");
		}

		mymain();
		try {
			// statement is null if no connection was made; in that case the NullPointerException
			// is caught and logged below.
			statement.close();
			if(prep != null)
			prep.close();
			if(INFILE != null)
			INFILE.close();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}

	}

	private void setCommandLineOptions() {
		options.addOption("d", true, "DB connection string as: " + DB_FORMAT);
		options.addOption("i", true, "Input blueprint file location");
		options.addOption("p", true, "Input upgrade rule file location");
		options.addOption("u", false, "Give the option to run in Modification Mode");
		options.addOption("z", true, "Read Write user, Read Only user");
		options.addOption("l", true, "Name of log file (optional)");
		options.addOption("q", false, "Quiet Mode");
		options.addOption("h", false, "Print Help");
		options.addOption("e", false, "Provide the option to compare Precision during upgrade");
		options.addOption("t", false, "N/A (used internally by ILMUpg program)");
	}

	private void mymain() {
		String CONT = "Y";
		connectToDbs();
		// Owner flag "B1" selects the OUA loaders and upgrade; any other value sets the current
		// schema first.
		if (ownerFlag.isEmpty() || !ownerFlag.equals("B1")){
				SetCurrentSchema();
		}
		if (!ownerFlag.equals("") && ownerFlag.equals("B1")){
			LoadBluePrintOUA();
			LoadDataBaseOUA();
		}else{
			LoadBluePrint();
			LoadDataBase();
		}
		EditionableChange();
		// With -t the caller only wants the blueprint and database loaded and compared, so nothing
		// is upgraded or committed here.
		if (!opt_t) {
			if(!opt_q) {
				try {
					// Repeats the prompt until the answer is Y or N in either case; a null read
					// from a closed stdin throws NullPointerException.
					do {
						log.info("\nReady to ugrade the target database, Do you want to continue? (Y/N) ");
						CONT = in.readLine().toUpperCase();
					} while (!CONT.equals("Y") && !CONT.equals("N"));
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
			if(CONT.equals("Y")){
				if (!ownerFlag.equals("") && ownerFlag.equals("B1")){
					UpgSchemaOUA();
				}else{
					UpgSchema();
				}
				// Commits explicitly after the upgrade before the connection is released.
				ExecuteSql("commit", "CT");

				GraceExit(0);
			}else{
				GraceExit(2);
			}
		}
	}

	private void IntMode() {

		if(opt_q) return;
		String opt = "";

		try {
			if (opt_d == null) {
				log.info("\nEnter the application schema owner or the user with DBA role in the database: ");
				opt = in.readLine();
				opt_d=opt;

				log.info("\nEnter the password for the " + opt + " user: ");
				// Reads the password through the helper so it is not echoed.
				opt= new String(OraDbiHelper.askAndGetPassword("\nEnter the password for the " + opt + " user : "));
				opt_d= opt_d + "," + opt;
				log.info("\nEnter the name of the Oracle database: ");
				opt = in.readLine();
				opt_d = opt_d + "," + opt;

					log.info("\nEnter the schema name: ");
					opt = in.readLine();
					opt_d = opt_d + "," + opt;
			}

			if (opt_i == null) {
				log.info("Enter the name of input Blueprint file: ");
				opt = in.readLine();
				opt_i = opt;
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	private void InitializeLog() {
		log.info("\n--------------------------------------------------------------------------");
		log.info("\n--Executing Schema Upgrade Process at " + OraDbiHelper.GetCurrDTTM());
		log.info("\n--------------------------------------------------------------------------\n");
	}

	/**
	 * Status 0 is success, 2 is a user decline that disconnects without exiting the JVM, and any
	 * other value disconnects and exits with status 1.
	 */
	private void GraceExit(int Stat) {
		try {
			if (Stat == 0) {
				log.info("\nProcess Completed Sucessfully, Now Exiting ...\n");
				OraDbiHelper.disconnectFromDb(conn, log, 0);
				if(LogFH != null)
					LogFH.close();
			} else if (Stat != 2) {
				log.error("--Error Occured, Process being aborted ...");
				OraDbiHelper.disconnectFromDb(conn, log, 1);
				if(LogFH != null)
					LogFH.close();
				System.exit(1);
			}
			else{
				OraDbiHelper.disconnectFromDb(conn, log, 0);
				if(LogFH != null)
					LogFH.close();
			}

		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
	}

	private void LoadRuleFile() {
		String[] RuleArr = null;
		String RuleKey = "";
		String input;
		BufferedReader RULEFILE = null;
		try {
			File objFile = new File(DEF_RULE_FILE);
			log.info("Def. Rule file is @ " + objFile.getAbsolutePath());
			RULEFILE = new BufferedReader(new InputStreamReader(new FileInputStream(objFile)));
			while ((input = RULEFILE.readLine()) != null) {
					input = input.trim();

					// Lines starting with '#' or '--' are comments and are skipped.
					if (input.startsWith("#") || input.startsWith("--")) continue;
					Pattern p = Pattern.compile(".+:.+", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(input);
					if (!m.matches()) continue;

					// Only the text before the second colon is kept as the value, so a rule value
					// cannot itself contain a colon. The key has all whitespace removed and is
					// uppercased; a repeated key overwrites the earlier one.
					RuleArr = input.split(":");
					RuleKey = RuleArr[0];
					RuleKey = RuleKey.replaceAll("\\s", "");
					RuleKey = RuleKey.toUpperCase();
					MRule.put(RuleKey, RuleArr[1]);
			}//while
			RULEFILE.close();
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		}
	}

	private void LoadStorage() {
		Storage_Ref=DatabaseUtil.ParseXML(StorageFile);
		StorageOpts_Ref=DatabaseUtil.ParseXML(StorageOptsFile);
	}

	private void LoadIgError() {
		String[] ErrArr = null;
		String ErrKey = "";
		String input = "";
		String errorPrefix = "00000";
		try {
			// The ignore-error file is optional
			while (ERRFILE != null && (input = ERRFILE.readLine()) != null) {
					input = input.trim();
					if (input.startsWith("#") || input.startsWith("--")) continue; // Added input.startsWith("--") for commented line

					// Anything after a '#' is an inline comment and is cut off before the field
					// check.
					int endIndex = input.indexOf('#');
					if (endIndex != -1)
						input = input.substring(0, endIndex);

					// Needs at least four colon-separated fields; the fourth is the reason, and
					// any fields after it are dropped by the split.
					Pattern p = Pattern.compile(".+:.+:.+:.+", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(input);
					if (!m.matches()) continue;

					ErrArr = input.split(":");
					ErrKey = ErrArr[0] + ":" + ErrArr[1] + ":" + ErrArr[2];
					ErrKey = ErrKey.replaceAll("\\s", "");
					ErrArr[2] = ErrArr[2].replaceAll("\\s", "");
					ErrArr[2] = ErrArr[2].toUpperCase();
					ErrKey = ErrKey.toUpperCase();

					// Converting the error code to ORA form
					String oraError = "ORA-" + errorPrefix.substring(0, 5 - ErrArr[2].length()) + ErrArr[2];

					// Each ignore line is stored under three keys (bare code, VENDOR:DRIVER:CODE,
					// ORA-nnnnn), so a lookup by any of those forms finds the same reason text.
					IgError.put(ErrArr[2], ErrArr[3]); //ERROR-ISA Code,REASON
					IgError.put(ErrKey, ErrArr[3]); //ERROR-VENDOR:DRIVER:ISA Code,REASON
					IgError.put(oraError, ErrArr[3]);
			}
			// These entries are added even when the ignore-error file is missing or empty, so
			// dropping an index that backs a key, and creating an object that already exists,
			// never abort the run.
			IgError.put("ORA-02429","cannot drop index used for enforcement of unique/primary key");
			IgError.put("ORACLE:DR:2429","cannot drop index used for enforcement of unique/primary key");
			IgError.put("2429","cannot drop index used for enforcement of unique/primary key");

			// Do not fail on "object already exist" (955)
			IgError.put("ORA-00955","name is already used by an existing object");
			IgError.put("ORACLE:C:955","name is already used by an existing object");
			IgError.put("955","name is already used by an existing object");
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		}
	}

// JDBC connection to the target database
	private void connectToDbs() {
		if (targetDbType.equals("ORACLE")) {
			// Expects user,password,database[,schema]; fewer than three fields throws
			// ArrayIndexOutOfBoundsException.
			String[] targetInfo = opt_d.split(",");
			targetUser = targetInfo[0];
			targetPwd = targetInfo[1];
			targetDbName = targetInfo[2];
			// With no fourth field in -d, the schema defaults to the connecting user.
			if(OraDbiHelper.returnBlankIfNull(targetInfo, 3).equalsIgnoreCase("")){
				targetSchema=targetUser;
			}else{
				targetSchema = targetInfo[3];
				// Keeps only the text after "1521:"; if that marker is absent, indexOf returns -1
				// and the +5 drops the first four characters of the schema name.
				targetSchema = targetSchema.substring(targetSchema.indexOf("1521:")+5);
			}
			try {
				conn = OraDbiHelper.createJDBCConnection(targetUser, targetPwd, targetDbName, log);
				statement = conn.createStatement();
			}catch (SQLException e) {
				log.error("Creating sql statement error" + e.getMessage(),e);
				GraceExit(1);
			}
		}
	}
//-------------------------------------------------------------------------------
// Load the BP blueprint file and call respsective Modules based on Type.
//-------------------------------------------------------------------------------
	private void LoadBluePrint() {
		String RecType = "";
		log.info("\nLoading Blueprint .... ");
		RecType = sysread(BPFILE, 2);
		while (RecType != null) {
			if (RecType.equals("01")) LoadTables();
			if (RecType.equals("02")) LoadTabCols();
			if (RecType.equals("03")) LoadIndexes();
			if (RecType.equals("04")) LoadIndCols();
			if (RecType.equals("06")) LoadKeyCols();
			if (RecType.equals("07")) LoadTriggers();
			if (RecType.equals("08")) LoadViews();
			if (RecType.equals("09")) LoadSequences();
			try {
				// Stops at end of file; after an IOException RecType keeps its old value, so the
				// loop repeats that record type.
				if (BPFILE.getFilePointer() < BPFILE.length())
					RecType = sysread(BPFILE, 2);
				else
					RecType = null;
			} catch (IOException e) {
				log.error(e.getMessage(),e);
			}
		} //while
	}


	

	/**
	 * Same loop as LoadBluePrint, adding key (05) and materialized-view-log records (10, 11) and
	 * using OUA variants for tables and triggers.
	 */
	private void LoadBluePrintOUA() {
		String RecType = "";
		log.info("\nLoading Blueprint .... ");
		RecType = sysread(BPFILE, 2);
		while (RecType != null) {
			if (RecType.equals("01")){
				LoadTablesOUA();
			}
			if (RecType.equals("02"))LoadTabCols();
			if (RecType.equals("03"))LoadIndexes();
			if (RecType.equals("04"))LoadIndCols();
			if (RecType.equals("05")) LoadKeysOUA();
			if (RecType.equals("06"))LoadKeyCols();
			if (RecType.equals("07")) LoadTriggersOUA();
			if (RecType.equals("08"))LoadViews();
			if (RecType.equals("09"))LoadSequences();
			if (RecType.equals("10")) LoadMVLogsOUA();
			if (RecType.equals("11")) LoadMVLogColsOUA(); 
			try {
				if (BPFILE.getFilePointer() < BPFILE.length())
					RecType = sysread(BPFILE, 2);
				else
					RecType = null;
			} catch (IOException e) {
				log.error(e.getMessage(),e);
			}
		} //while
	}	
	
	 /**
	  * Record layout: a two-digit length, then the log name of that length, then a two-digit
	  * length and the sequence text. For example, "05MYLOG03SEQ" gives name "MYLOG" and sequence
	  * "SEQ". A non-numeric length throws NumberFormatException.
	  */
	 private void LoadMVLogsOUA()
	 {
			String mv_log_name = "";
			String mv_log_name_len = "";
			String mv_sequence_len = "";
			String mv_sequence = "";
			HashMap<String, String> entry = null;
			
			mv_log_name_len = sysread(BPFILE, 2);
			mv_log_name = sysread(BPFILE, Integer.parseInt(mv_log_name_len));
			
			mv_sequence_len = sysread(BPFILE, 2);
			mv_sequence = sysread(BPFILE, Integer.parseInt(mv_sequence_len));
			
			entry = new HashMap<String, String>();
			entry.put("TNAME", mv_log_name);
			entry.put("MVSEQUENCE", mv_sequence);
			// Keyed by log name, so a duplicate name replaces the earlier entry.
			MMViewLogs.put(mv_log_name, entry);
		}
		
}
