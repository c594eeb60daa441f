/*
 * Compares a schema blueprint file with the live schema reached over JDBC and, with -u, issues SQL
 * to make the database match it. The constructor parses options and loads the blueprint,
 * ignore-error, rule and storage inputs. mymain then connects, reads blueprint records into the M*
 * maps and dictionary views into the MT* maps, and runs the Upg* routines that compare the two.
 * Owner flag "B1" switches every phase to the *OUA variants. All SQL goes through ExecuteSql,
 * which always runs "S" queries but makes changes only with -u, and which sets DropPrimKey or
 * dropIndexFirst on ignorable errors 2429 and 955 for the index routines to act on.
 */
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
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLRecoverableException;
import java.util.Iterator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OraSchUpg {
	/**
	 * Help text for -d. connectToDbs splits the value on commas into user, password, connect
	 * string and an optional fourth schema part, which defaults to the user.
	 */
	public static final String DB_FORMAT = "$DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA";
	
	/**
	 * Shown in the error messages about -z. The value must name a read-write user and a read-only
	 * user, in that order.
	 */
	private static final String USER_FORMAT = "write_user,read_user";
	/**
	 * Two runs of non-space characters around a comma. Since \S also matches commas, a value with
	 * more commas still matches. A mismatch is only logged, not fatal.
	 */
	private static final Pattern USER_PATTERN = Pattern.compile("(\\S*),(\\S*)");

	String SchOwner;
	String targetDbType = "ORACLE";
	/**
	 * Default rule file name, built by prefixing OraDBI.DBI_Type. It is replaced by the -p value
	 * before the file is opened.
	 */
	String DEF_RULE_FILE = OraDBI.DBI_Type + "SchUpg.inp";
	/**
	 * Relative path of the ignore-error file. The file is optional: a missing file is only logged,
	 * and LoadIgError then keeps just its built-in entries.
	 */
	String IgErrFile = "IgDbErr";
	/**
	 * Per-object storage values, looked up by AddStorageInfo under /STORAGE_DEFINITIONS.
	 */
	String StorageFile = "Storage.xml";
	/**
	 * Option catalogue (/STORAGE_OPTS/STORAGE_OPTIONS) and clause templates
	 * (/STORAGE_OPTS/STORAGE_SEMANTICS) that AddStorageInfo fills in with values from the storage
	 * definitions.
	 */
	String StorageOptsFile = "StorageOpts.xml";

	/**
	 * Set from the constructor's ownerflag argument. Only the value "B1" matters: it selects the
	 * *OUA loaders and upgraders and also skips SetCurrentSchema.
	 */
	String ownerFlag = "";
	/**
	 * Filled by connectToDbs from the -d value. targetSchema becomes the session's current schema
	 * in SetCurrentSchema.
	 */
	String targetUser = "";
	String targetPwd = "";
	String targetDbName = "";
	String targetSchema = "";
	/**
	 * Compared by checkdbopts against the comma-separated DBVER lists in the options XML.
	 */
	String dbversion;
	/**
	 * Counts SQL failures that are not in IgError; ignorable errors leave it unchanged. Read
	 * through getSqlErrorsCount.
	 */
	int sqlErrorsCount = 0;
	
	/**
	 * Read-write and read-only user names from -z, upper-cased. EditionableChange processes their
	 * objects as well as targetUser's.
	 */
	String DEF_RW_USER = null;
	String DEF_R_USER = null;

	/**
	 * Values of the single-letter options, copied from commandLine in the constructor. opt_d and
	 * opt_i may instead be filled by the IntMode prompts.
	 */
	String opt_d = null;
	String opt_i = null;
	String opt_p = null;
	/**
	 * -u flag. When false, ExecuteSql skips every statement except "S" queries and the commit, so
	 * the run only logs the statements it builds.
	 */
	boolean opt_u = false;
	String opt_l = null;
	boolean opt_q = false;
	/**
	 * -e flag. Lets UpgColumnsOUA leave a NUMBER or VARCHAR2 column alone when comparePrecision
	 * finds the blueprint size narrower than the database one.
	 */
	boolean opt_e = false;
	/**
	 * -t flag. Stops mymain after loading and EditionableChange, without prompting or upgrading,
	 * and lets the constructor run without -z.
	 */
	boolean opt_t = false;
	String opt_z = null;

	/**
	 * One connection and one Statement serve the whole run and are shared by ExecuteSql and
	 * SetCurrentSchema. prep is reused for each view's column query.
	 */
	Connection conn = null;
	PreparedStatement prep = null;
	Statement statement = null;

// Command line options
	private final Options options = new Options();
	CommandLine commandLine;

	/**
	 * Storage clauses built by AddStorageInfo, keyed by table or index name. The inner map holds
	 * the "TABLE" or "INDEX" clause string, or under "LOB" a further map from column name to
	 * clause. Each AddStorageInfo call replaces the whole inner map, so callers read the result
	 * right after the call.
	 */
	HashMap<String, HashMap> TableSQLExt = new HashMap<String, HashMap>();

// Blueprint maps
	// Rules
	HashMap<String, String> MRule = new HashMap<String, String>();
	// maps to store objects selected for upgrade
	/*
	 * Get information from model
	 */
	HashMap<String, HashMap> MTables = new HashMap<String, HashMap>();
	/**
	 * Blueprint column attributes keyed "TABLE.COLUMN", the same key form that ExtTabCols uses for
	 * MTTabCols.
	 */
	HashMap<String, HashMap> MTabCols = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MIndexes = new HashMap<String, HashMap>();
	/**
	 * Blueprint index name mapped to its column list as one string, compared as a whole string
	 * against MTIndCols.
	 */
	HashMap<String, String> MIndCols = new HashMap<String, String>();
	/**
	 * Blueprint constraint name mapped to its column list string. UpgPKeys and UpgExtKeysOUA
	 * splice it into ADD PRIMARY KEY and FOREIGN KEY clauses.
	 */
	HashMap<String, String> MKeyCols = new HashMap<String, String>();
	HashMap<String, HashMap> MSequences = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTriggers = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MViews = new HashMap<String, HashMap>();
	/**
	 * Blueprint constraints from record type 05, keyed by constraint name; only UpgExtKeysOUA
	 * reads them.
	 */
	HashMap<String, HashMap> MLoadKey = new HashMap<String, HashMap>();
	//Holds the source list of Materialized View Logs
	HashMap<String, HashMap> MMViewLogs = new HashMap<String, HashMap>();
	
	//Holds the source list of Materialized View Log Columns
	ArrayList<HashMap> LMVLogCols = new ArrayList<HashMap>();
	
	/**
	 * Keyed by log name and column name joined with no separator, which matches the key that
	 * ExtMVLogColsOUA builds for MTMVLogCols.
	 */
	HashMap<String, HashMap> MMVLogCols = new HashMap<String, HashMap>();

// Target database maps
	/*
	 * Get information from targeted DB
	 */
	HashMap<String, HashMap> MTTables = new HashMap<String, HashMap>();
	/**
	 * The target-side maps mirror the blueprint maps with the same keys and inner keys. Each Upg*
	 * method can therefore look up a blueprint name in both maps and compare the values as
	 * strings.
	 */
	HashMap<String, HashMap> MTTabCols = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTIndexes = new HashMap<String, HashMap>();
	HashMap<String, String> MTIndCols = new HashMap<String, String>();
	HashMap<String, String> MTKeyCols = new HashMap<String, String>();
	HashMap<String, HashMap> MTLoadKey = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTTriggers = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTViews = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTSequences = new HashMap<String, HashMap>();
	//Holds the target list of Materialized View Logs
	HashMap<String, HashMap> MTMViewLogs = new HashMap<String, HashMap>();
	//Holds the target list of Materialized View Log Columns
	HashMap<String, HashMap> MTMVLogCols = new HashMap<String, HashMap>();

	/**
	 * OUA tables whose names start with "cd" in any case, collected by LoadTablesOUA.
	 * InsertZeroRecordOUA walks this list.
	 */
	ArrayList<String> TableNames = new ArrayList<String>();
	/**
	 * Ignorable errors. Each ignore-file line is stored under its bare code, its
	 * VENDOR:DRIVER:CODE key and its ORA- form, each mapped to the reason text. ExecuteSql looks
	 * up only the bare number.
	 */
	HashMap<String, String> IgError = new HashMap<String, String>();
	HashMap<String, String> Storage = new HashMap<String, String>();
	/**
	 * Blueprint columns in file order, each with processed_ind. The create-table routines set it
	 * to "Y" for columns they put into CREATE TABLE, so the column upgraders skip those columns.
	 */
	ArrayList<HashMap<String, String>> LTabCols = new ArrayList<HashMap<String, String>>();
	/**
	 * A single map overwritten on every target column row, so after extraction it holds only the
	 * last row read.
	 */
	HashMap<String, String> LTTabCols = new HashMap<String, String>();
	Document Storage_Ref;
	Document StorageOpts_Ref;
	ArrayList<String> StorageSemantics = null;
	ArrayList<String> StorageOpts = null;
	/**
	 * Tables whose triggers disableTriggerIfEnabled switched off, handed out by
	 * getTablesWithDisabledTriggers.
	 */
	ArrayList<String> TABLES_WITH_TRIGGERS_DIABLED = new ArrayList<String>();

// Misc Paramaters
	boolean DropPrimKey = false;
	/**
	 * ExecuteSql sets this when a statement fails with ignorable error 955; the second loop of
	 * UpgIndexes then drops the existing index and re-runs its CREATE. DropPrimKey above is the
	 * counterpart for error 2429: the index routines drop the primary key with CASCADE, retry the
	 * DROP INDEX and reset the flag.
	 */
	boolean dropIndexFirst = false;
	String dirsep = System.getProperty("file.separator");
	String LOGDIR = null;
	String SCHDIR = null;
	String SchemaType = "";
	/**
	 * Console input shared with OraDbiHelper, used for the interactive prompts and the continue
	 * question.
	 */
	BufferedReader in = OraDbiHelper.STDIN;
	BufferedWriter LogFH = null;
	BufferedReader ERRFILE = null;
	/**
	 * Blueprint file, read strictly forward by sysread. Each record is a two-character type
	 * followed by fields, each field a fixed-width decimal length and then that many bytes.
	 */
	RandomAccessFile BPFILE = null;
	Console console = System.console();

	String[] RupFiles = null;

	Logger log = LoggerFactory.getLogger(this.getClass().getName());

	/**
	 * Runs the default (non-OUA) path, because a null owner flag leaves ownerFlag empty.
	 */
	public static void main(String[] args) {
		new OraSchUpg(args,null);
	}

	public int getSqlErrorsCount() {
		return sqlErrorsCount;
	}

	public void setSqlErrorsCount(int sqlErrorsCount) {
		this.sqlErrorsCount = sqlErrorsCount;
	}
	
	/**
	 * Returns the -l value; nothing else in this class reads it.
	 */
	public String getLogFileName() {
		
		return opt_l;
	}
	
	/**
	 * Runs the whole process: option parsing, prompts when -d or -i is missing, checks of -z and
	 * -d, opening and loading the input files, then mymain. Any fatal check ends the JVM through
	 * GraceExit(1) or System.exit.
	 */
	OraSchUpg(String[] args,String ownerflag) {
		CommandLineParser cmdLineGnuParser = new DefaultParser();

		setCommandLineOptions();
		try {
			commandLine = cmdLineGnuParser.parse(options, args);
			// -h prints usage and exits with status 0 before any file or connection is touched.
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
		// Only a non-empty argument replaces the default empty flag; callers pass "B1" to select
		// the OUA path.
		if(ownerflag!=null && !ownerflag.equals("")) {
			ownerFlag =ownerflag;
		}
		
		// Both the connection string and the blueprint are needed. Quiet mode cannot prompt, so it
		// exits; other runs ask for the missing values.
		if (opt_d == null || opt_i == null) {
			if (opt_q) {
				log.error("Quiet mode passed without all required parameters! Exiting...");
				OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
				// GraceExit(1) ends the JVM, so quiet mode never reaches IntMode.
				GraceExit(1);
			}
			IntMode();	// Put it in Interactive Mode.
		}
		
		// Read-write and read-only users
		if(opt_z != null)
		{ 
			// The pattern check only logs. The value is still trimmed, upper-cased and split; for
			// example "rw_user,r_user" gives DEF_RW_USER "RW_USER" and DEF_R_USER "R_USER".
			Matcher matcher = USER_PATTERN.matcher(opt_z);
			if(!matcher.matches()) {
				String errorMsg = "Provided users' format should be: " + USER_FORMAT;
				log.error(errorMsg);
			}	
			opt_z = opt_z.trim().toUpperCase();
			String[] Users = opt_z.split(",");
			DEF_RW_USER = Users[0].toUpperCase();
			DEF_R_USER = Users[1].toUpperCase();

			log.info(DEF_RW_USER + "," + DEF_R_USER + " are the Read-Write and Read-only users provided");
		}
		else if (!opt_t)
		{ 
			// With -t the blueprint is only loaded and compared, which needs no users.
			log.error("Read/Write users are not mentioned in PSQ file. Please make sure to provide users in the file as "+ USER_FORMAT);
			// Without -z the run stops with status 1, unless -t is set.
			GraceExit(1);
		}

		// Requires at least three non-empty comma-separated parts: "u,p,db" passes and "u,p"
		// fails. A fourth schema part also passes, because .+ can span commas.
		Pattern p = Pattern.compile(".+,.+,.+", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(opt_d);
		if (!m.matches()){
			log.error("Given parameter '-d'/input DB details is in invalid format");
			OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
			GraceExit(1);
		}

		try {
			// The blueprint path goes through OraDbiHelper.getRealFileName before it is opened; a
			// missing file ends the run.
			String optIFilename = OraDbiHelper.getRealFileName(opt_i);
			// Opened as a read-only RandomAccessFile so the record loops can compare
			// getFilePointer with length to detect the end.
			BPFILE = new RandomAccessFile(new File(optIFilename), "r");
		} catch (FileNotFoundException e) {
			log.error("Unable to find Blueprint file: " + opt_i);
			log.error(e.getMessage(), e);
			GraceExit(1);
		}

		// ERRFILE stays null when the ignore file is absent, and LoadIgError's loop tests for
		// that.
		try {
			ERRFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(IgErrFile))));
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
		}

		if (opt_p != null) DEF_RULE_FILE = opt_p;

		// This reader only makes the run stop early when the rule file is missing. LoadRuleFile
		// opens DEF_RULE_FILE again itself, and this reader is closed after mymain returns.
		BufferedReader INFILE = null;
		try {
			File objFile = new File(OraDbiHelper.getRealFileName(DEF_RULE_FILE));
			log.info("Def. Rule file is @ " + objFile.getAbsolutePath());
			INFILE = new BufferedReader(new InputStreamReader(new FileInputStream(objFile)));
		} catch (FileNotFoundException e) {
			log.error("Unable to find parameter/rule file: " + DEF_RULE_FILE);
			log.error(e.getMessage(), e);
			GraceExit(1);
		}
		// These loads must come before mymain: ExecuteSql consults IgError, the extractors splice
		// MRule into their queries, and AddStorageInfo reads the parsed XML documents.
		LoadIgError();
		LoadStorage();
		LoadRuleFile();

		InitializeLog();

		if (opt_u) { // Check is Modification Mode is set.
			log.info("\nRunning the Schema Upgrade process in the Modification Mode ");
		} else {
			log.info("\nRunning the Schema Upgrade process in the Verification Mode ");
		}

		// mymain returns normally after GraceExit(0) or GraceExit(2), and also under -t, so the
		// closes below run. GraceExit(1) never returns.
		mymain();
		try {
			statement.close();
			if(prep != null)
			prep.close();
			if(INFILE != null)
			INFILE.close();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}

	}

	/**
	 * Registers every option. The options that take a value are d, i, p, z and l; the rest are
	 * flags.
	 */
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

	/**
	 * Connects and sets the current schema (except for "B1"). Loads the blueprint and target maps
	 * with the variant matching ownerFlag and runs EditionableChange. Unless -t is set, it then
	 * asks whether to continue, runs the upgrade and issues one commit.
	 */
	private void mymain() {
		// Defaults to "Y" so quiet mode goes straight on without asking.
		String CONT = "Y";
		connectToDbs();
		// Only the non-OUA path changes the session schema. The OUA path keeps the login user's
		// schema, which its sys_context('userenv','current_schema') filters and user_* queries
		// then refer to.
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
		// Runs for both paths and under -t. Its ALTER statements go through type "A", so they take
		// effect only with -u.
		EditionableChange();
		if (!opt_t) {
			if(!opt_q) {
				try {
					// Asks again until the upper-cased answer is exactly Y or N, so "y" is
					// accepted.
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
				// One commit at the end of the upgrade; type "CT" commits even without -u.
				ExecuteSql("commit", "CT");

				// GraceExit(0) disconnects and returns; it does not end the JVM.
				GraceExit(0);
			}else{
				// Answer N disconnects with status 2 and returns without changing anything.
				GraceExit(2);
			}
		}
	}

	/**
	 * Prompts for the connection parts and the blueprint name. It builds opt_d in the same
	 * comma-separated user,password,database,schema form that -d uses.
	 */
	private void IntMode() {

		// Quiet mode never prompts.
		if(opt_q) return;
		String opt = "";

		try {
			if (opt_d == null) {
				log.info("\nEnter the application schema owner or the user with DBA role in the database: ");
				opt = in.readLine();
				opt_d=opt;

				log.info("\nEnter the password for the " + opt + " user: ");
				// The password comes from OraDbiHelper.askAndGetPassword rather than the plain
				// readLine used for the other answers.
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
	 * Stat 0 and 2 disconnect and return so the caller can go on. Any other value disconnects with
	 * failure flag 1 and ends the JVM with status 1.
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

	/**
	 * Reads NAME: value lines into MRule. Lines starting with # or --, and lines without text on
	 * both sides of a colon, are skipped. The key loses its whitespace and is upper-cased; only
	 * the text between the first and second colon is kept as the value, and a later line with the
	 * same key replaces an earlier one. Example: "table : 'CD%','CI%'" stores key TABLE with value
	 * " 'CD%','CI%'". Keys read elsewhere include TABLE, +TABLE, -TABLE, INDEX, OWNER, VIEW,
	 * TRIGGER and SEQUENCE.
	 */
	private void LoadRuleFile() {
		String[] RuleArr = null;
		String RuleKey = "";
		String input;
		BufferedReader RULEFILE = null;
		try {
			// The path is used as given here, without OraDbiHelper.getRealFileName.
			File objFile = new File(DEF_RULE_FILE);
			log.info("Def. Rule file is @ " + objFile.getAbsolutePath());
			RULEFILE = new BufferedReader(new InputStreamReader(new FileInputStream(objFile)));
			while ((input = RULEFILE.readLine()) != null) {
					input = input.trim();

					if (input.startsWith("#") || input.startsWith("--")) continue;
					Pattern p = Pattern.compile(".+:.+", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(input);
					if (!m.matches()) continue;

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

	/**
	 * Parses both storage XML files through DatabaseUtil.ParseXML; only AddStorageInfo reads the
	 * documents later.
	 */
	private void LoadStorage() {
		Storage_Ref=DatabaseUtil.ParseXML(StorageFile);
		StorageOpts_Ref=DatabaseUtil.ParseXML(StorageOptsFile);
	}

	/**
	 * Reads VENDOR:DRIVER:CODE:REASON lines into IgError, then adds the two built-in codes.
	 * Example: "oracle : dr : 1418 : reason" stores keys "1418", "ORACLE:DR:1418" and "ORA-01418",
	 * each mapped to " reason".
	 */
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

					// Text after a # in the middle of a line is cut off before the four-field
					// check.
					int endIndex = input.indexOf('#');
					if (endIndex != -1)
						input = input.substring(0, endIndex);

					Pattern p = Pattern.compile(".+:.+:.+:.+", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(input);
					if (!m.matches()) continue;

					// The key and the code lose all whitespace and are upper-cased; the reason in
					// the fourth field is kept as written.
					ErrArr = input.split(":");
					ErrKey = ErrArr[0] + ":" + ErrArr[1] + ":" + ErrArr[2];
					ErrKey = ErrKey.replaceAll("\\s", "");
					ErrArr[2] = ErrArr[2].replaceAll("\\s", "");
					ErrArr[2] = ErrArr[2].toUpperCase();
					ErrKey = ErrKey.toUpperCase();

					// Converting the error code to ORA form
					String oraError = "ORA-" + errorPrefix.substring(0, 5 - ErrArr[2].length()) + ErrArr[2];

					// The ORA- form left-pads the code with zeros to five digits: code 955 takes
					// "00000".substring(0, 2) and gives "ORA-00955".
					IgError.put(ErrArr[2], ErrArr[3]); //ERROR-ISA Code,REASON
					IgError.put(ErrKey, ErrArr[3]); //ERROR-VENDOR:DRIVER:ISA Code,REASON
					IgError.put(oraError, ErrArr[3]);
			}
			// Built in: 2429 is always ignorable. ExecuteSql turns it into DropPrimKey so the
			// index routines can drop the primary key and retry.
			IgError.put("ORA-02429","cannot drop index used for enforcement of unique/primary key");
			IgError.put("ORACLE:DR:2429","cannot drop index used for enforcement of unique/primary key");
			IgError.put("2429","cannot drop index used for enforcement of unique/primary key");

			// Do not fail on "object already exist" (955)
			IgError.put("ORA-00955","name is already used by an existing object");
			// ExecuteSql turns 955 into dropIndexFirst, which UpgIndexes uses to drop the existing
			// index and create it again.
			IgError.put("ORACLE:C:955","name is already used by an existing object");
			IgError.put("955","name is already used by an existing object");
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		}
	}

// JDBC connection to the target database
	private void connectToDbs() {
		// Only the "ORACLE" type is handled. targetDbType is never changed in this class, so this
		// branch always runs.
		if (targetDbType.equals("ORACLE")) {
			String[] targetInfo = opt_d.split(",");
			targetUser = targetInfo[0];
			targetPwd = targetInfo[1];
			targetDbName = targetInfo[2];
			// With no fourth part, the schema is the login user.
			if(OraDbiHelper.returnBlankIfNull(targetInfo, 3).equalsIgnoreCase("")){
				targetSchema=targetUser;
			}else{
				targetSchema = targetInfo[3];
				// Keeps only the text after "1521:" when that marker is there.
				if (targetSchema.indexOf("1521:") >= 0) {
					// Example: a fourth part "host:1521:APP" becomes "APP".
					targetSchema = targetSchema.substring(targetSchema.indexOf("1521:")+5);
				}
			}
			try {
				// OraDbiHelper.createJDBCConnection opens the connection. The single Statement
				// created here serves every later query and update.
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
		// The first type is read before the loop. Records are then read until the file pointer
		// reaches the end, dispatching on the two-character type. A type with no branch consumes
		// nothing more, so the next two bytes are read as the following type.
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
	 * Same loop for the OUA path. It adds types 05, 10 and 11 and reads 01 and 07 with the OUA
	 * layouts. Each loader must consume exactly its record's bytes, or every later record is
	 * misread.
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
	  * Record type 10: log name and sequence flag, each with a two-digit length. A later record
	  * for the same log replaces the earlier one.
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
			MMViewLogs.put(mv_log_name, entry);
		}
		

    // load the contents of the materialized view log column file

    private void LoadMVLogColsOUA()
    {
        String     mv_log_name = "";
        String     mv_log_col_name = "";
        String     mv_log_name_len = "";
        String     mv_log_col_name_len = "";

        // Record type 11. The list keeps file order for UpgMVLogColumnsOUA; the map mirrors
        // MTMVLogCols for lookups.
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

        // Example: log T1 and column C2 give key "T1C2".
        MMVLogCols.put(mv_log_name+mv_log_col_name,entry);
    }

    /**
     * Returns false when the "to" size is narrower than the "from" size, after stripping the
     * parentheses and splitting on the comma. Examples: "(10,2)" to "(12,2)" is true; "(20)" to
     * "(10)" is false; "(10,2)" to "(10,4)" is false because the precision gain 0 is smaller than
     * the scale gain 2; "(12,4)" to "(12,2)" is false. A first token "0" on the "from" side gives
     * false, and on the "to" side gives true.
     */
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

        // Both sides have precision and scale. Equal scales compare precision, a larger "from"
        // scale loses, and a larger "to" scale needs at least as much extra precision. Sides with
        // different token counts fall through to true.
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

    /**
     * For targetUser and both -z users, asks DBA_OBJECTS for ALTER ... EDITIONABLE statements
     * covering views, synonyms, triggers, packages, procedures, functions and types, then runs
     * each with type "A". Example row: "ALTER VIEW APPUSER.V1 EDITIONABLE". OWNER is matched
     * exactly; targetUser is used as typed, while the -z users are upper-cased.
     */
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
        // Record type 01, OUA layout: name, primary-key constraint, IOT type, status, validated
        // and rely. When the length field is not all digits, only those two bytes are consumed and
        // nothing is stored.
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
                // The match ignores case, so "CD_X" and "cd_x" both qualify.
                TableNames.add(table_name);
            }


        }
    }

    // load the contents of the table file

    private void LoadTables()
    {
        // Record type 01, default layout: name, primary-key constraint (empty when none), IOT
        // type, temporary flag and ON COMMIT duration, each with a two-digit length.
        // CreateNewTables reads TEMPORARY and DURATION.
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
        // Record type 02: one column, with a six-digit length for the default expression. It goes
        // into LTabCols, whose order CreateNewTables relies on to group a table's columns, and
        // into MTabCols under "TABLE.COLUMN".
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
        // presca is the size text in parentheses, such as "(10,2)" or "(30)", or empty. It is
        // spliced directly after the data type in DDL.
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
        // Record type 03: table name, index name, index type and uniqueness, each with a two-digit
        // length.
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
            // FUNCTION-BASED NORMAL indexes carry one more field, the column expression. It must
            // be read here, or the following record would start at the wrong byte.
            String     column_expression_len = sysread(BPFILE,2);
            String     column_expression = sysread(BPFILE,Integer.parseInt(column_expression_len));
            entry.put("column_expression",column_expression);
        }


        MIndexes.put(index_name,entry);
    }

    // load the contents of the index column file

    private void LoadIndCols()
    {
        // Record type 04: index name and its column list, the list with a four-digit length.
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
        // Record type 05, OUA only: a constraint with its referenced constraint, parent table,
        // delete rule and state keywords, stored whole in MLoadKey.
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
        // Record type 06: constraint name and column list with a four-digit length. It is used for
        // both primary and referenced keys.
        String constraint_name_len = sysread(BPFILE,2);
        String constraint_name = sysread(BPFILE,Integer.parseInt(constraint_name_len));

        String col_list_len = sysread(BPFILE,4);
        String col_list = sysread(BPFILE,Integer.parseInt(col_list_len));

        MKeyCols.put(constraint_name,col_list);

    }

    // load the contents of the trigger file

    private void LoadTriggersOUA()
    {
        // Record type 07, OUA layout: the same fields as LoadTriggers, but the description is
        // stored unchanged, matching ExtTriggersOUA, which does not trim it either.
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

    /**
     * Record type 07, default layout: the description and when clause have four-digit lengths and
     * the body a six-digit length.
     */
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

        // The description is trimmed by the same regular expression ExtTriggers uses, so the two
        // sides compare alike. Since . does not match line breaks, only text on the first line up
        // to its last dot is removed.
        HashMap<String,String> entry = new HashMap<String,String>();

        entry.put("description",description);
        entry.put("when_clause",when_clause);
        entry.put("trigger_body",trigger_body);

        MTriggers.put(trigger_name,entry);
    }

    // load the contents of the view file

    private void LoadViews()
    {
        // Record type 08: a column list with a four-digit length and view text with a six-digit
        // length. UpgViews rebuilds CREATE VIEW from both.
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
        // Record type 09: every field has a two-digit length and stays a string. UpgSequences
        // compares these values with the target as text.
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
        // Each extractor fills only its own MT* map. All of them must finish before the upgrade
        // starts, so the comparisons see the whole target schema.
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
        // OUA variants, plus constraints and materialized view logs, which only the OUA upgrade
        // reads.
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

    /**
     * Reads logs owned by upper(targetUser), optionally narrowed by TABLE rules. Example: TABLE "
     * 'CD%','CI%'" becomes "( a.master like  'CD%' or a.master like 'CI%')", because the leading "
     * or" is replaced by "(" and a ")" is appended.
     */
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


	
	/*
	 * Routines that read table, column, index and materialized view log metadata from the target database
	 * and fill the lookup maps.
	 */
	  private void ExtMVLogColsOUA() {
	     String sql=""; 
	     String Rule = "";
	     ArrayList arrayRef=null;
	     String[] arrayContents=null;
	     log.info("\n Extracting the materialized view log columns information from target database");
	     // Reads the filter columns of logs owned by upper(targetUser) into MTMVLogCols, keyed
	     // like MMVLogCols. The TABLE rule narrows by log name, and rows come ordered by log and
	     // column.
	     sql= "select a.name mv_log_name, a.column_name mv_log_col_name from dba_mview_log_filter_cols a" +
	          " where a.owner= upper('"+targetUser+"')";
	
	     if(MRule.get("TABLE")!=null){
	          String[] rows = ((String)MRule.get("TABLE")).split(",");
	          for(int i=0;i<rows.length;i++){
	               final String row = rows[i];
	               Rule+=" or a.name like "+row;
	          }
	     }
	
	     if(!Rule.equals("")){
	          Rule = Rule.replaceAll("^ or","(");
	          Rule +=")";
	          sql +=" and "+Rule;
	     }
	
	     sql +=" order by a.name, a.column_name"; 
	     arrayRef = (ArrayList)ExecuteSql(sql,"S"); 
	     for(int i=0; i<arrayRef.size(); i++){
	          arrayContents = (String[])arrayRef.get(i);
	          final String mv_log_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
	          final String mv_log_col_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
	          LTTabCols.put("mv_log_name", mv_log_name);
	          HashMap<String, String> entry = new HashMap<>();
	          entry.put("CNAME",mv_log_col_name);  
	          MTMVLogCols.put(mv_log_name+mv_log_col_name,entry);
	     } 
	}
	
	
	  /**
	   * Reads tables of the current schema with an outer join to their primary key, so a table
	   * without one still appears with an empty CONST. DURATION is decoded into the ON COMMIT
	   * clause text that CreateNewTables appends. TABLE and +TABLE terms are joined by OR.
	   */
	  private void ExtTables() {
		final String currentOwnerCheck = "and t.owner=sys_context( 'userenv','current_schema')"; 
	     String sql=""; 
	     String[] arrayContents=null;
	     ArrayList arrayref=null;
	     String Rule = "";     
	     String inclusions;
	     log.info("\n--Extracting the table information from the target database\n");   
	     sql= "select t.table_name, k.constraint_name, t.iot_type,t.temporary, DECODE(t.duration,'SYS$TRANSACTION','ON COMMIT DELETE ROWS','SYS$SESSION','ON COMMIT PRESERVE ROWS',NULL) from all_tables t, all_constraints k";
	     sql +=" where t.table_name = k.table_name(+) and k.constraint_type(+) = 'P' " + currentOwnerCheck+ " and k.owner(+)=t.owner";
	     inclusions = getInclusions("TABLE", "t.table_name");
		if (inclusions != null) {
	          Rule +=inclusions;	          
	     }	 
	    inclusions = getInclusions("+TABLE", "t.table_name");
		if (inclusions != null) {
	          Rule +=inclusions;	          
	     }	    
	     
	     if(!Rule.equals("")){
	          Rule = Rule.replaceAll("^ or","(");
	          Rule +=")";
	          sql +=" and "+Rule;
	     }
	
	     arrayref = (ArrayList)ExecuteSql(sql,"S"); 
	     for(int i=0; i<arrayref.size(); i++){
	          arrayContents = (String[])arrayref.get(i);
	          final String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
	          final String constraint_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
	          final String iot_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
	          final String temporary = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
	          final String duration = OraDbiHelper.returnBlankIfNull(arrayContents, 4);
	          HashMap<String, String> entry = new HashMap<>();
	          entry.put("CONST",constraint_name);  
	          entry.put("IOT",iot_type);  
	          entry.put("TEMPORARY",temporary);
	          entry.put("DURATION",duration);
	          MTTables.put(table_name,entry);
	     } 
	}
	
	  /**
	   * Reads the login user's own tables (user_tables). Primary-key status, validated and rely
	   * are mapped to DDL keywords so they can be compared with the blueprint and spliced into
	   * ALTER statements.
	   */
	  private void ExtTablesOUA() {
	     String sql=""; 
	     String[] arrayContents=null;
	     ArrayList arrayref=null;
	     String Rule = "";
	     log.info("\n--Extracting the table information from the target database\n");   
	     sql= "select t.table_name, k.constraint_name,DECODE(k.status,'DISABLED','DISABLE','ENABLED','ENABLE') status,decode(k.validated,'VALIDATED','VALIDATE','NOT VALIDATED','NOVALIDATE') validated, decode(k.rely,'RELY','RELY','NORELY') rely,t.iot_type from user_tables t,user_constraints k ";
	     sql +=" where t.table_name = k.table_name(+) and k.constraint_type(+)='P'";
	
	     if(MRule.get("TABLE")!=null){
	          String[] rows = ((String)MRule.get("TABLE")).split(",");
	          for(int i=0;i<rows.length;i++){
	               final String row = rows[i];
	               Rule+=" or t.table_name like "+row;
	          }
	     }
	     if(!Rule.equals("")){
	          Rule = Rule.replaceAll("^ or","(");
	          Rule +=")";
	          sql +=" and "+Rule;
	     }
	
	     arrayref = (ArrayList)ExecuteSql(sql,"S"); 
	     for(int i=0; i<arrayref.size(); i++){
	          arrayContents = (String[])arrayref.get(i);
	          final String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
	          final String constraint_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
	          final String status = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
	          final String validated = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
	          final String rely = OraDbiHelper.returnBlankIfNull(arrayContents, 4);
	          final String iot_type = OraDbiHelper.returnBlankIfNull(arrayContents, 5);
	          HashMap<String, String> entry = new HashMap<>();
	          entry.put("CONST",constraint_name);  
	          entry.put("status", status);
	          entry.put("IOT",iot_type);  
	          entry.put("validated",validated);
	          entry.put("rely",rely);
	          MTTables.put(table_name,entry);   
	     } 
	}
	
	
	  /**
	   * Reads current-schema columns in column order. presca becomes "(precision,scale)" when a
	   * precision exists; otherwise it is empty for the listed types, "(char_length)" for CHAR and
	   * VARCHAR2, and "(data_length)" for the rest. Examples: NUMBER(10,2) gives "(10,2)", plain
	   * NUMBER and DATE give "", and VARCHAR2 of 30 characters gives "(30)".
	   */
	  private void ExtTabCols() {
	     String sql=""; 
	     String[] arrayContents=null;
	     ArrayList arrayref=null;
	     String Rule = "";
	     log.info("\n--Extracting the table definitions from the target database\n");   
	     sql= "select c.table_name,c.column_name,c.data_type,decode(c.data_precision, null, "
	               + "decode(c.data_type,'DATE', null,'TIMESTAMP(6)',null,'LONG', null,'RAW', null,'LONG RAW', null,'BLOB', null,'CLOB', "
	               + "null,'NCLOB', null,'BFILE', null,'SDO_GEOMETRY',null,'NUMBER', null,'XMLTYPE', null,'CHAR','(' || C.CHAR_LENGTH ||')','VARCHAR2','(' || C.CHAR_LENGTH ||')','('"
	               + "||c.data_length||')')\t\t, '('||c.data_precision||','||c.data_scale||')') presca,nullable,data_default from all_tab_columns c,all_tables t where c.table_name = t.table_name "
	               + "and t.owner=c.owner and t.owner=sys_context( 'userenv', 'current_schema' )";
	
	     final String inclusions = getInclusions("TABLE", "t.table_name");
	     if (inclusions != null) {
	          Rule += inclusions;
	     }	 
	
	 	final String inclusionsPlus = getInclusions("+TABLE", "t.table_name");
	 	if (inclusionsPlus != null) {
	
	          Rule += inclusionsPlus;
	     }	 
	 	
	     if(!Rule.equals("")){
	          Rule = Rule.replaceAll("^ or","(");
	          Rule +=")";
	         sql +=" and "+Rule ;
	     }
	
	     sql+=" order by c.table_name, c.column_id";
	     arrayref = (ArrayList)ExecuteSql(sql,"S"); 
	     for(int i=0; i<arrayref.size(); i++){
	          arrayContents = (String[])arrayref.get(i);
	         
		     final String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
		     final String column_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
		     final String data_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
		     final String presca = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
		     final String nullable = OraDbiHelper.returnBlankIfNull(arrayContents, 4);
		     final String data_default = OraDbiHelper.returnBlankIfNull(arrayContents, 5);
		
		     LTTabCols.put("table_name", table_name);
		     LTTabCols.put("column_name",column_name);
		     LTTabCols.put("data_type",data_type);
		     LTTabCols.put("presca", presca);
		     LTTabCols.put("nullable",nullable);
		     LTTabCols.put("data_default",data_default);
		     LTTabCols.put("processed_ind", "N");
		        
		     HashMap<String, String> entry = new HashMap<>();
		     entry.put("data_type",data_type);
		     entry.put("presca", presca);
		     entry.put("nullable",nullable);
		     entry.put("data_default",data_default);
		     final String key = table_name+"."+column_name;
		     MTTabCols.put(key,entry);
		     
	     } 
	}
	
	
	  /**
	   * Like ExtTabCols with OUA differences: the type list has no SDO_GEOMETRY entry, data_length
	   * replaces char_length for CHAR and VARCHAR2, and INTERVAL types that have a precision get
	   * no size.
	   */
	  private void ExtTabColsOUA() {
	     String sql=""; 
	     String[] arrayContents=null;
	     ArrayList arrayref=null;
	     String Rule = "";
	     log.info("\n--Extracting the table definitions from the target database\n");   
	     sql= "select c.table_name,c.column_name,c.data_type,decode(c.data_precision, null, decode(c.data_type,'DATE', null,'TIMESTAMP(6)', null,'LONG', null,'RAW', null,'LONG RAW', null,'BLOB', null,'CLOB', null,'NCLOB', null,'BFILE', null,'NUMBER',   null,'XMLTYPE',null, '('||c.data_length||')'),decode(substr(c.data_type,1,8),'INTERVAL',null,'('||c.data_precision||','||c.data_scale||')')) presca,nullable,data_default from all_tab_columns c,all_tables t where c.table_name = t.table_name and t.owner=c.owner and t.owner=sys_context( 'userenv', 'current_schema' )";
	
	     if(MRule.get("TABLE")!=null){
	          String[] rows = ((String)MRule.get("TABLE")).split(","); 
	          for(int i=0;i<rows.length;i++){
	               final String row = rows[i];
	               Rule+=" or t.table_name like "+row;
	          }
	     }
	     if(!Rule.equals("")){
	          Rule = Rule.replaceAll("^ or","(");
	          Rule +=")";
	         sql +=" and "+Rule ;
	     }
	
	     sql+=" order by c.table_name, c.column_id";
	     arrayref = (ArrayList)ExecuteSql(sql,"S"); 
	     for(int i=0; i<arrayref.size(); i++){
	          arrayContents = (String[])arrayref.get(i);
		     final String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
		     final String column_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
		     final String data_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
		     final String presca = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
		     final String nullable = OraDbiHelper.returnBlankIfNull(arrayContents, 4);
		     final String data_default = OraDbiHelper.returnBlankIfNull(arrayContents, 5);
		
		     LTTabCols.put("table_name", table_name);
		     LTTabCols.put("column_name",column_name);
		     LTTabCols.put("data_type",data_type);
		     LTTabCols.put("presca", presca);
		     LTTabCols.put("nullable",nullable);
		     LTTabCols.put("data_default",data_default);
		     LTTabCols.put("processed_ind", "N");
		        
		     HashMap<String, String> entry = new HashMap<>();
		     entry.put("data_type",data_type);
		     entry.put("presca", presca);
		     entry.put("nullable",nullable);
		     entry.put("data_default",data_default);
		     final String key = table_name+"."+column_name;
		     MTTabCols.put(key,entry);
		     
	     } 
	}
	
	
	  /**
	   * Reads current-schema indexes of four types, with optional OWNER, TABLE, +TABLE, INDEX and
	   * +INDEX rules, and fetches the expression for function-based ones.
	   */
	  private void ExtIndexes() {
	     String sql=""; 
	     String[] arrayContents=null;
	     ArrayList arrayref=null;
	     String Rule = "";
	     log.info("\n--Extracting the Index information from the target database\n");   
	     sql= "select u.table_name,u.index_name,u.index_type,u.uniqueness from all_indexes u where index_type in ('NORMAL','BITMAP','IOT - TOP','FUNCTION-BASED NORMAL') and owner=sys_context( 'userenv', 'current_schema' )";
	
	     // The OWNER values are quoted literals, a table of any of them is taken; without TABLE rules
	     // the subquery closes here, else the TABLE rule closes it.
	     if(MRule.get("OWNER")!=null){
	          Rule+=" rtrim(u.table_name) in (select rtrim(upper(w.tbl_name)) from ci_md_tbl w where rtrim(upper(w.tbl_name)) = rtrim(upper(u.table_name)) " +
	               " and w.owner_flg in ("+MRule.get("OWNER")+")"+(MRule.get("TABLE")!=null || MRule.get("+TABLE")!=null ? " and (" : ") and (");
	     }
	     
	     // Example with OWNER and TABLE only: the text reads "rtrim(u.table_name) in (select ...
	     // and w.owner_flg in (X) and ( A OR B )) and (". The trailing " and (" is removed at the
	     // end, because no INDEX term follows it.
	     String inclusion = getUpperCaseInclusion("TABLE", "w.tbl_name");
		if (inclusion != null) {
	          Rule += inclusion+(MRule.get("+TABLE")!=null ? "OR" : " )) and (");	          
	     }
		
		inclusion = getUpperCaseInclusion("+TABLE", "w.tbl_name");
		if (inclusion != null) {
	          Rule += inclusion+" )) and (";	          
	     }
	     
	 if(MRule.get("INDEX")!=null){
	          for(final String index : ((String)MRule.get("INDEX")).split(",")){
	              
	                           Rule+= " rtrim(u.index_name) like upper("+index+") OR";
	                     }
	                     // Removes the trailing "OR" left by the loop.
	                     Rule = Rule.substring(0, Rule.length()-2);
	     }
	                
	         if(MRule.get("+INDEX")!=null){
	                // Joins the INDEX and +INDEX groups with OR.
	                if(MRule.get("INDEX")!=null)
	                	Rule+="OR";
	                for(final String index : ((String)MRule.get("+INDEX")).split(",")){
	                
	                                     Rule+=" rtrim(u.index_name) like upper("+index+") OR";
	                                }
	                                Rule = Rule.substring(0, Rule.length()-2);
	                }
	     if(!Rule.equals("")){
	          Rule = Rule.replaceAll("^ or","(");
	          // a group that no INDEX rule filled is left out
	          Rule = (Rule+")").replace(" and ()", "");
	          // Without OWNER, no "(" was opened before the INDEX terms, so one is added to pair
	          // with the ")" appended above. Example: INDEX " 'IX1%'" alone gives "(
	          // rtrim(u.index_name) like upper( 'IX1%') )".
	          if(MRule.get("OWNER")==null)
	               Rule = "("+Rule;
	          sql +=" and "+Rule;
	     }    
	     arrayref = (ArrayList)ExecuteSql(sql,"S"); 
	     for(int i=0; i<arrayref.size(); i++){
	          arrayContents = (String[])arrayref.get(i);
	          final String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
	          final String index_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
	          final String index_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
	          final String uniqueness = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
	          HashMap<String, String> entry = new HashMap<>();
	          entry.put("table_name",table_name);
	          entry.put("index_type", index_type);
	          entry.put("uniqueness",uniqueness);
	          // Only function-based indexes need the expression; UpgIndexes uses it when
	          // recreating them.
	          if(index_type.equals("FUNCTION-BASED NORMAL")) { 
	            getFunctionExpression(index_name, entry);
	          }         
	          MTIndexes.put(index_name,entry);
	     } 
	}
	
	/**
	 * Adds the index's COLUMN_EXPRESSION to entry. With several rows each one overwrites the
	 * previous, so the last row returned is kept.
	 */
	private void getFunctionExpression(String index_name, HashMap<String, String> entry) {
	     String sql = "SELECT COLUMN_EXPRESSION FROM ALL_IND_EXPRESSIONS WHERE INDEX_NAME='"+index_name+"'";
	     ArrayList<String[]> results = (ArrayList<String []>)ExecuteSql(sql,"S");
	     for (String[] row : results) {
	          final String column_expression = OraDbiHelper.returnBlankIfNull(row, 0);
	          entry.put("column_expression",column_expression);
	     }	
	}
	
	  /**
	   * OUA variant: INDEX rules only, and function-based indexes are not read.
	   */
	  private void ExtIndexesOUA() {
	     String sql=""; 
	     String[] arrayContents=null;
	     ArrayList arrayref=null;
	     String Rule = "";
	     log.info("\n--Extracting the Index information from the target database\n");   
	     sql= "select u.table_name,u.index_name,u.index_type,u.uniqueness from all_indexes u where index_type in ('NORMAL','BITMAP','IOT - TOP') and owner=sys_context( 'userenv', 'current_schema' )";
	     if(MRule.get("INDEX")!=null){
	          String[] rows = ((String)MRule.get("INDEX")).split(",");
	          for(int i=0;i<rows.length;i++){
	               final String arrvar = rows[i];
	               Rule+= " rtrim(u.index_name) like upper("+arrvar+") OR";
	          }
	          Rule = Rule.substring(0, Rule.length()-2);
	     }
	     if(!Rule.equals("")){
	          Rule = Rule.replaceAll("^ or","(");
	          Rule +=")";
	         // Rule carries one ")" for the "(" opened here, giving for example " and (
	         // rtrim(u.index_name) like upper( 'IX%') )".
	         sql +=" and ("+Rule;
	     }    
	     arrayref = (ArrayList)ExecuteSql(sql,"S"); 
	     for(int i=0; i<arrayref.size(); i++){
	          arrayContents = (String[])arrayref.get(i);
	          final String table_name = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
	          final String index_name = OraDbiHelper.returnBlankIfNull(arrayContents, 1);
	          final String index_type = OraDbiHelper.returnBlankIfNull(arrayContents, 2);
	          final String uniqueness = OraDbiHelper.returnBlankIfNull(arrayContents, 3);
	          HashMap<String, String> entry = new HashMap<>();
	          entry.put("table_name",table_name);
	          entry.put("index_type", index_type);
	          entry.put("uniqueness",uniqueness);
	          MTIndexes.put(index_name,entry);
	     } 
	}

	    /** method to extract index - INDEX_NAME and
	     * COLUMN_NAME
	     */
	    private void ExtIndCols()
	    {
	    	String sql  		= "";
	    	String[] arrayContents 	= null;
	    	ArrayList 	arrayref    = null;
	    	String prev_index  = "";
	    	String col_list    = "";
	    	String index_name  = "";
	    	String column_name = "";
	    	
	    	String inclusion				= null;
	    	String Rule =""; 
	    	String[] indexes; 

	    	log.info("\n--Extracting the Index definition from the target database\n");
	    	sql = "select i.index_name,ic.column_name "+
	    		  "from all_indexes i,all_ind_columns ic "+
	    		  "where i.index_type IN ('NORMAL','BITMAP','IOT - TOP','FUNCTION-BASED NORMAL') and ic.index_name=i.index_name and i.owner=sys_context( 'userenv', 'current_schema' ) and i.owner=ic.index_owner";
		    
			
	    	// as in ExtIndexes: a table of any OWNER value, the subquery closed here without TABLE rules
	    	if(null!=MRule.get("OWNER")){
	        	Rule +=" rtrim(i.table_name) in (select rtrim(upper(w.tbl_name)) from ci_md_tbl w where rtrim(upper(w.tbl_name)) = rtrim(upper(i.table_name))  and w.owner_flg in ("+MRule.get("OWNER")+")"+(null!=MRule.get("TABLE") || null!=MRule.get("+TABLE") ? " and (" : ") and (");
	        }
    		inclusion = getUpperCaseInclusion("TABLE","w.tbl_name");
    		if(inclusion !=  null)
    		       	Rule +=inclusion+(null!=MRule.get("+TABLE") ? "OR" : " )) and (");
    		
      		inclusion =getUpperCaseInclusion("+TABLE","w.tbl_name");
    		if(inclusion != null)
    			Rule +=inclusion+" )) and (";
    		
    		if (null!=MRule.get("INDEX")){
            	indexes= MRule.get("INDEX").split(",");            	
            	for (String index : indexes){
            		Rule +=  " rtrim(i.index_name) like upper("+index+") OR";
            	}
            	Rule=Rule.substring(0,Rule.length()-2);
            }
    		if (null!=MRule.get("+INDEX")){
            	indexes= MRule.get("+INDEX").split(",");            	
            	if (null!=MRule.get("INDEX"))
            		Rule += "OR";
            	for (String index : indexes){
            		Rule +=  " rtrim(i.index_name) like upper("+index+") OR";
            	}
            	Rule=Rule.substring(0,Rule.length()-2);
            }
            
            if(!Rule.equals("")){
            	Rule=Rule.replaceAll("^ or", "(");
            	Rule=(Rule+")").replace(" and ()", "");
            	if (null==MRule.get("OWNER"))
            		Rule = "("+Rule;
            	sql += " and "+Rule;
            }
	        sql += " order by i.index_name, ic.column_position" ;
	        
	        arrayref = (ArrayList)ExecuteSql(sql,"S");
	        // Rows arrive ordered by index and column position and are folded into comma lists.
	        // Example: (I1,A), (I1,B), (I2,C) store I1 as "A,B" and, after the loop, I2 as "C". A
	        // one-column index is stored only when the next index starts or after the loop.
	        for (int i = 0; i < arrayref.size(); i++){
	            arrayContents	= (String[])arrayref.get(i);
	            index_name		= OraDbiHelper.returnBlankIfNull(arrayContents,0);
	            column_name		= OraDbiHelper.returnBlankIfNull(arrayContents,1);
	            if (prev_index.equals("")){
	            	prev_index = index_name;
		            col_list   = column_name;
	            }else if (!index_name.equals(prev_index)){
		          MTIndCols.put(prev_index,col_list);
		          prev_index = index_name;
		          col_list   = column_name;
	            } else {
	            col_list += "," + column_name;
	            if (!prev_index.equals(""))
	            	MTIndCols.put(prev_index,col_list);
	            }
	        }
	        // store the last index read
	        if (!prev_index.equals(""))
	        	MTIndCols.put(prev_index,col_list);
	    }
	    
	    /** method to extract index for OUA apps - INDEX_NAME and
	     * COLUMN_NAME
	     */
	    private void ExtIndColsOUA()
	    {
	    	String sql  		= "";
	    	String[] arrayContents 	= null;
	    	ArrayList 	arrayref    = null;
	    	String prev_index  = "";
	    	String col_list    = "";
	    	String index_name  = "";
	    	String column_name = "";
	    	
	    	String Rule =""; 
	    	String[] indexes; 

	    	log.info("\n--Extracting the Index definition from the target database\n");
	    	sql = "select i.index_name,ic.column_name "+
	    		  "from all_indexes i,all_ind_columns ic "+
	    		  "where i.index_type IN ('NORMAL','BITMAP','IOT - TOP') and ic.index_name=i.index_name and i.owner=sys_context( 'userenv', 'current_schema' ) and i.owner=ic.index_owner";
    		
    		if (null!=MRule.get("INDEX")){
            	indexes= MRule.get("INDEX").split(",");            	
            	for (String index : indexes){
            		Rule +=  " rtrim(i.index_name) like upper("+index+") OR";
            	}
            	Rule=Rule.substring(0,Rule.length()-2);
            }
            
            if(!Rule.equals("")){
            	Rule=Rule.replaceAll("^ or", "(");
            	Rule=Rule+")";
            	sql += " and ("+Rule;
            }
	        sql += " order by i.index_name, ic.column_position" ;
	        
	        arrayref = (ArrayList)ExecuteSql(sql,"S");
	        // Same folding as in ExtIndCols.
	        for (int i = 0; i < arrayref.size(); i++){
	            arrayContents	= (String[])arrayref.get(i);
	            index_name		= OraDbiHelper.returnBlankIfNull(arrayContents,0);
	            column_name		= OraDbiHelper.returnBlankIfNull(arrayContents,1);
	            if (prev_index.equals("")){
	            	prev_index = index_name;
		            col_list   = column_name;
	            }else if (!index_name.equals(prev_index)){
		          MTIndCols.put(prev_index,col_list);
		          prev_index = index_name;
		          col_list   = column_name;
	            } else {
	            col_list += "," + column_name;
	            if (!prev_index.equals(""))
	            	MTIndCols.put(prev_index,col_list);
	            }
	        }
	        // store the last index read
	        if (!prev_index.equals(""))
	        	MTIndCols.put(prev_index,col_list);
	    }
	    
	    /** KEYs loader for OUA apps, reads all_constraints 
	      * to extract every constraint other than check constraints
	      */
	     private void ExtKeysOUA()
	     {
	    	 String sql  		= "";
	    	 String[] arrayContents 	= null;
	    	 String table_name  	= "";
	    	 String constraint_name  = "";
	    	 String r_constraint_name  = "";
	    	 String par_table_name = "";
	    	 String delete_rule = "";
	    	 String status = "";
	    	 String validated = "";
	    	 String rely = "";
	    	 String constraint_type  = "";
	    	 ArrayList	arrayref  	= null;
	    	 String Rule =""; 
	    	 String[] rows;
	    	    
	    	 log.info("\n--Extracting the Constraints from the target database\n");
	    	 // The outer self-join finds the parent table of a referential constraint. The delete
	    	 // rule becomes Y or N, status and validated become DDL keywords, and rely becomes
	    	 // RELY or a single space.
	    	 sql = "select a.table_name,a.constraint_name,a.constraint_type,a.r_constraint_name,b.table_name par_table_name,"+
	    	 		"decode(a.delete_rule, 'CASCADE', 'Y', 'N') delete_rule,decode(a.status,'DISABLED','DISABLE','ENABLED','ENABLE') status,"+
	    	 		"decode(a.validated,'VALIDATED','VALIDATE','NOT VALIDATED','NOVALIDATE') validated,"+
	    	 		"decode(a.rely,'RELY','RELY',' ') rely "+
	    	 		"from all_constraints a,all_constraints b "+ 
	    	 		"where a.constraint_type != 'C' and a.r_constraint_name = b.constraint_name(+) and a.r_owner = b.owner(+) and a.owner=sys_context( 'userenv', 'current_schema' )";
	    	 
	    	 if(null!=MRule.get("TABLE")){
	        	rows =MRule.get("TABLE").split(",");
	        	for(String arrvar : rows){
	  	          Rule +=" rtrim(upper(a.table_name)) like upper("+arrvar+") OR";	        	  	         			
	        	}
	        	Rule = Rule.substring(0,Rule.length()-2);
	         }
	         if(!Rule.equals("")){
	      	Rule=Rule.replaceAll("^ or", "(");
	      	Rule=Rule+")";
	      	sql +=" and ("+Rule;
	         }
	     
	     	 arrayref = (ArrayList)	ExecuteSql(sql,"S");
	     
	      // ExecuteSql has already turned null columns into "", so the values are used directly.
	      for (int i = 0; i < arrayref.size();i++){
	          arrayContents	= (String[])arrayref.get(i);
	          table_name 		= arrayContents[0];
	          constraint_name 	= arrayContents[1];
	          constraint_type 	= arrayContents[2];
	          r_constraint_name	= arrayContents[3];
	          par_table_name	= arrayContents[4];
	          delete_rule		= arrayContents[5];
	          status			= arrayContents[6];
	          validated			= arrayContents[7];
	          rely				= arrayContents[8];

	    	  HashMap<String,String> entry = new HashMap<String,String>();
	    	  entry.put("table_name", table_name);
	    	  entry.put("constraint_name", constraint_name);
	    	  
	    	  entry.put("constraint_type", constraint_type);
	    	  entry.put("r_constraint_name", r_constraint_name);
	    	  entry.put("par_table_name", par_table_name);
	    	  entry.put("delete_rule", delete_rule);
	    	  entry.put("status", status);
	    	  entry.put("validated", validated);
	    	  entry.put("rely", rely);
	    	  
	           
	    	  MTLoadKey.put(constraint_name, entry);

	      } 

	     }

	    /** method to extract key columns from the constraints and 
	     * store them in the hashmap MTKeyCols
	     */
	    private void ExtKeyCols()
	    {
	    	String sql  		= "";
	    	String[] arrayContents 	= null;
	    	ArrayList 	arrayref    = null;
	    	String prev_con    = "";
	    	String col_list    = "";
	    	String constraint_name  = "";
	    	String column_name = "";
	    	
	    	String inclusion				= null;
	    	String Rule =""; 
	    	String[] rows; 

	    	log.info("\n--Extracting the Constraint definitions from the target database\n");
	    	// Primary keys only.
	    	sql = "select a.constraint_name,a.column_name from all_cons_columns a,all_constraints b where a.constraint_name = b.constraint_name and b.constraint_type = 'P' "+ 
	    		  " and a.owner=sys_context( 'userenv', 'current_schema' ) "+   			 
	    		  "and a.owner=b.owner";
		    
			
	    	// a table of any OWNER value; a group that no TABLE rule filled is left out below
	    	if(null!=MRule.get("OWNER")){
	        	Rule +=" rtrim(a.table_name) in (select rtrim(upper(w.tbl_name)) from ci_md_tbl w where rtrim(upper(w.tbl_name)) = rtrim(upper(a.table_name))  and w.owner_flg in ("+MRule.get("OWNER")+") and (";
	        }
       		inclusion =getUpperCaseInclusion("TABLE","w.tbl_name");
    		if(inclusion != null)
    			Rule +=inclusion;
    		
    		
       		inclusion =getUpperCaseInclusion("+TABLE","w.tbl_name");
    		if(inclusion != null)
    			Rule +=(null!=MRule.get("TABLE") ? "OR" : "")+inclusion;
    		    		
            if(!Rule.equals("")){
            	Rule=Rule.replaceAll("^ or", "(");
            	Rule=(Rule+")").replace(" and ()", "");
            	// The extra ")" closes the OWNER subquery; with OWNER and TABLE the text ends "...
            	// in (X) and ( A OR B ))".
            	sql +=" and "+Rule+")";
            }
	        sql += " order by constraint_name,position" ;
            	

	        
	        arrayref = (ArrayList)ExecuteSql(sql,"S");
	        // Folded the same way as index columns; for example (PK1,A), (PK1,B) gives PK1 as
	        // "A,B".
	        for (int i = 0; i < arrayref.size(); i++){
	            arrayContents	= (String[])arrayref.get(i);
	            constraint_name	= OraDbiHelper.returnBlankIfNull(arrayContents,0);
	            column_name		= OraDbiHelper.returnBlankIfNull(arrayContents,1);
	            if (prev_con.equals("")){
	            	prev_con = constraint_name;
		            col_list   = column_name;
	            }else if (!constraint_name.equals(prev_con)){
		          MTKeyCols.put(prev_con,col_list);
		          prev_con = constraint_name;
		          col_list   = column_name;
	            } else {
	            col_list += "," + column_name;
	            if (!prev_con.equals(""))
	            	MTKeyCols.put(prev_con,col_list);
	            }
	        }
            // Unlike in the index version, this put is unconditional, so with no rows MTKeyCols
            // gets an entry under the empty key.
            MTKeyCols.put(prev_con,col_list);
	    }
	    
	    /** method to extract key columns for OUA apps from the constraints and 
	     * store them in the hashmap MTKeyCols
	     */
	    private void ExtKeyColsOUA()
	    {
	    	String sql  		= "";
	    	String[] arrayContents 	= null;
	    	ArrayList 	arrayref    = null;
	    	String prev_con    = "";
	    	String col_list    = "";
	    	String constraint_name  = "";
	    	String column_name = "";
	    	
	    	String Rule =""; 
	    	String[] rows; 

	    	log.info("\n--Extracting the Constraint definitions from the target database\n");
	    	// Primary and referential keys, so both sides of a foreign key have column lists.
	    	sql = "select a.constraint_name,a.column_name from all_cons_columns a,all_constraints b where a.constraint_name = b.constraint_name and b.constraint_type in ('P','R') "+ 
	    		  " and a.owner=sys_context( 'userenv', 'current_schema' ) "+   			 
	    		  "and a.owner=b.owner";
		    		
    		if(null!=MRule.get("TABLE")){
    			rows =MRule.get("TABLE").split(",");
    			for(String arrvar : rows){
    		    	
    		        Rule +=" rtrim(upper(b.table_name)) like upper("+arrvar+") OR";	        	  	         			
    			}
    			Rule = Rule.substring(0,Rule.length()-2);
    		}
    		if(!Rule.equals("")){
    			Rule=Rule.replaceAll("^ or", "(");
    			Rule=Rule+")";
    			sql +=" and ("+Rule;
    		}
	        sql += " order by constraint_name,position" ;
            	

	        
	        arrayref = (ArrayList)ExecuteSql(sql,"S");
	        for (int i = 0; i < arrayref.size(); i++){
	            arrayContents	= (String[])arrayref.get(i);
	            constraint_name	= OraDbiHelper.returnBlankIfNull(arrayContents,0);
	            column_name		= OraDbiHelper.returnBlankIfNull(arrayContents,1);
	            if (prev_con.equals("")){
	            	prev_con = constraint_name;
		            col_list   = column_name;
	            }else if (!constraint_name.equals(prev_con)){
		          MTKeyCols.put(prev_con,col_list);
		          prev_con = constraint_name;
		          col_list   = column_name;
	            } else {
	            col_list += "," + column_name;
	            if (!prev_con.equals(""))
	            	MTKeyCols.put(prev_con,col_list);
	            }
	        }
            MTKeyCols.put(prev_con,col_list);
	    }
	    
	    /** method to extract triggers and store them in the data
	     * structure MTTriggers
	     */
	    private void ExtTriggers()
	    {
	    	String sql  		= "";
	    	String[] arrayContents 	= null;
	    	ArrayList 	arrayref    = null;
	    	String trigger_name     = "";
	    	String description    	= "";
	    	String when_clause      = "";
	    	String trigger_body     = "";

	    	String inclusions				= null;
	    	String Rule =""; 

	    	log.info("\n--Extracting the Triggers from the target database\n");
	    	sql = "select trigger_name,description,when_clause,trigger_body "+ 
	    		  "from all_triggers where owner=sys_context( 'userenv', 'current_schema' )";
	     
            // TRIGGER and +TRIGGER terms are OR-ed into one parenthesized filter on trigger_name.
            inclusions=getInclusions("TRIGGER","trigger_name");
     		if(inclusions !=  null)
     			Rule += inclusions;
            	
     		inclusions=getInclusions("+TRIGGER","trigger_name");
     		if(inclusions !=  null)
     			Rule += inclusions;
     		
            if(!Rule.equals("")){
            	Rule=Rule.replaceAll("^ or", "(");
            	Rule=Rule+")";
            	sql +=" and "+Rule;
            }

	        
	        arrayref = (ArrayList)ExecuteSql(sql,"S");
	        for (int i = 0; i < arrayref.size(); i++){
	            arrayContents	= (String[])arrayref.get(i);
	            	trigger_name      = OraDbiHelper.returnBlankIfNull(arrayContents,0);
            		description       = OraDbiHelper.returnBlankIfNull(arrayContents,1);
            		when_clause       = OraDbiHelper.returnBlankIfNull(arrayContents,2);
            		trigger_body      = OraDbiHelper.returnBlankIfNull(arrayContents,3);
            		
            		// Trimmed the same way as in LoadTriggers, so descriptions compare on the same
            		// footing.
            		description = description.replaceAll("^.*\\.", "");
            		
            		HashMap<String,String> entry = new HashMap<String,String>();
        	    	entry.put("description", description);
        	    	entry.put("when_clause", when_clause);        	    	
        	    	entry.put("trigger_body", trigger_body);
        	    		           
        	    	MTTriggers.put(trigger_name, entry);
	        }
	    }
	    
	    /** method to extract triggers for OUA apps and store them in the data
	     * structure MTTriggers
	     */
	  
	    private void ExtTriggersOUA()
	    {
	    	String sql  		= "";
	    	String[] arrayContents 	= null;
	    	ArrayList 	arrayref    = null;
	    	String trigger_name     = "";
	    	String description    	= "";
	    	String when_clause      = "";
	    	String trigger_body     = "";
	    	String[] rows; 
	    	String Rule ="";

	    	log.info("\n--Extracting the Triggers from the target database\n");
	    	sql = "select trigger_name,description,when_clause,trigger_body "+ 
	    		  "from all_triggers where owner=sys_context( 'userenv', 'current_schema' )";

	    	
	    	// The terms keep the literals' case, unlike the upper() forms used by the index and
	    	// key extractors.
	    	if(null!=MRule.get("TRIGGER")){
	        	rows =MRule.get("TRIGGER").split(",");
	        	for(String row : rows){
	        	  Rule +=" or trigger_name like "+row;	        	  	         			
	        	}
	         }
	         if(!Rule.equals("")){
	        	 Rule=Rule.replaceAll("^ or", "(");
	        	 Rule=Rule+")";
	      	sql +=" and "+Rule;
	         }
	        
	        arrayref = (ArrayList)	ExecuteSql(sql,"S");
	        for (int i = 0; i < arrayref.size(); i++){
	            arrayContents	= (String[])arrayref.get(i);
	            	trigger_name      = OraDbiHelper.returnBlankIfNull(arrayContents,0);
            		description       = OraDbiHelper.returnBlankIfNull(arrayContents,1);
            		when_clause       = OraDbiHelper.returnBlankIfNull(arrayContents,2);
            		trigger_body      = OraDbiHelper.returnBlankIfNull(arrayContents,3);
            		
            		HashMap<String,String> entry = new HashMap<String,String>();
        	    	entry.put("description", description);
        	    	entry.put("when_clause", when_clause);        	    	
        	    	entry.put("trigger_body", trigger_body);
        	    		           
        	    	MTTriggers.put(trigger_name, entry);
	        }
	    }
	    
	    /** method to extract view definitions and store them in the data
	     * structure MTViews
	     */
	    private void ExtViews()
	    {
	    	String sql  			= "";
	    	String[] arrayContents 	= null;
	    	ArrayList 	arrayref    = null;
	    	String view_name     	= "";
	    	String text      		= "";
	    	String col_list    		= "";
	    	
	    	String inclusion = null;
	    	
	    	String Rule ="";

	    	log.info("\n--Extracting the View definitions from the target database\n");
	    	sql = "select v.view_name,v.text from all_views v where owner=sys_context( 'userenv', 'current_schema' )";

	    	// a view of any OWNER value; a group that no VIEW rule filled is left out below
	    	if(null!=MRule.get("OWNER")){
	        	// Example with OWNER and VIEW: the rule ends "... owner_flg in (X) and ( A ))"
	        	// once both closing parentheses below are added.
	        	Rule +="  rtrim(v.view_name) in (select rtrim(w.tbl_name) from ci_md_tbl w where rtrim(w.tbl_name) = rtrim(v.view_name)  and w.owner_flg in ("+MRule.get("OWNER")+") and (";
	         }
	        inclusion = getUpperCaseInclusion("VIEW","w.tbl_name");
	        if(inclusion != null)
	        	Rule +=inclusion;
	        
	    	inclusion = getUpperCaseInclusion("+VIEW","w.tbl_name");
	        if(inclusion != null)
	        	Rule +=(null!=MRule.get("VIEW") ? "OR" : "")+inclusion;
        	
            if(!Rule.equals("")){
            	Rule=Rule.replaceAll("^ or", "(");
            	Rule=(Rule+")").replace(" and ()", "")+")";
            	sql +=" and "+Rule;
            }

	        arrayref = (ArrayList)	ExecuteSql(sql,"S");
	        for (int i = 0; i < arrayref.size(); i++){
	            arrayContents	= (String[])arrayref.get(i);
	            view_name		= OraDbiHelper.returnBlankIfNull(arrayContents,0);
	            text			= OraDbiHelper.returnBlankIfNull(arrayContents,1);
	            
	            // Each view's column names come from all_tab_columns in column order and are
	            // joined with commas, matching the blueprint's col_list form.
	            sql ="select column_name from all_tab_columns where table_name = ?" +
	            		" and owner=sys_context( 'userenv', 'current_schema' ) order by column_id";

	            col_list = ""; 
	            
	           
	    		try{ 
	    		prep = conn.prepareStatement(sql);
	    		prep.setString(1, view_name);
	    		ResultSet rs = prep.executeQuery();
	    		while(rs.next()){
	    			String column_name = rs.getString(1);
	    			if(!col_list.equals("")){
	    				col_list += ",";
	    			}
	    			col_list += column_name;
	    		}
	    		rs.close();
	    		prep.close();
	    	}
	    	catch(SQLException e){	
	    		log.error("Error while executing SQL: " + sql);
	    		log.error(e.getMessage(), e);
	    		// Only a lost connection ends the run; other errors leave col_list as far as it
	    		// was read.
	    		if (e instanceof SQLRecoverableException) GraceExit(1);
	    	}
	            
	            HashMap<String,String> entry = new HashMap<String,String>();
    	    	entry.put("col_list", col_list);
    	    	entry.put("text", text);
    	    		           
    	    	MTViews.put(view_name, entry);
	        }
	    }
    
    // Upgrades an Oracle schema: reads view, sequence, foreign key and materialized view log
    // definitions from the target database and applies the differences needed to bring it up to date.
    private void ExtViewsOUA()
    {
    	/*
    	View_name	text 			column_list
    	BAS_VW_TST	select 1 as c	c1,c2
    	*/
    	String sql="",Rule="";
    	// OUA variant: VIEW rules only. Like ExtViews, it reads each view's columns through the
    	// shared prep statement.
    	log.info("\n--Extracting the View definitions from the target database\n");
    	sql="select v.view_name,v.text from all_views v where owner=sys_context( 'userenv', 'current_schema' )";

    	if(MRule.get("VIEW")!=null){
    		String [] rows = MRule.get("VIEW").split(",");
    		for(int i=0;i<rows.length;i++)
    		{
    		    String arruvar=rows[i];    		    
    		    Rule=Rule+" rtrim(upper(v.view_name)) like upper("+arruvar+") OR";
    		}
    		Rule=Rule.substring(0,Rule.length()-2);    		
    	}

    	if(!Rule.equals(""))
    	{
    		Rule=Rule.replaceAll("^ or", "(");
    		Rule=Rule+")";
    		sql+=" and ("+Rule;
    	}

    	ArrayList arrayref;
    	String[] arrayContents=null;

    	arrayref=(ArrayList) ExecuteSql(sql,"S");
    	for(int i=0;i<arrayref.size();i++)
    	{
    		arrayContents=(String[]) arrayref.get(i);
    		String view_name=OraDbiHelper.returnBlankIfNull(arrayContents, 0);
    		String text=OraDbiHelper.returnBlankIfNull(arrayContents, 1);
    		//Get the list of Column Names associated with this view.
    		
    		sql="select column_name from all_tab_columns where table_name = ? and owner=sys_context( 'userenv', 'current_schema' ) order by column_id";  		
    		String col_list="";
    		try {
				prep=conn.prepareStatement(sql);
				prep.setString(1, view_name);
				ResultSet rs=prep.executeQuery();
				while(rs.next()){
	    			String column_name=rs.getString(1);
	    			if(!col_list.equals("")){col_list+=",";}
	    			col_list+=column_name;
	    		}
	    		rs.close();
    		}
    		catch (SQLException e) {
    			log.error("Error while executing SQL: "+ sql);
    			log.error(e.getMessage(), e);
    			if(e instanceof SQLRecoverableException)
    			{
    				GraceExit(1);
    			}
    		}
    		
    		HashMap<String, String> entry=new HashMap<String, String>();
    		entry.put("col_list", col_list);
    		entry.put("text", text);
    		MTViews.put(view_name,entry);
    	}

    }

    /**
     * SEQUENCE and +SEQUENCE terms are OR-ed into one filter. Values stay strings so UpgSequences
     * can compare them with the blueprint text.
     */
    private void ExtSequences()
    {
		/*
		Sequence_name		min_value 	max_value 	increment_by 	cycle_flag 	order_flag 	cache_size 
		CD_CHG_ERR__PSEQ 			1 		999999 			1 			N 			N 			20
		CD_CHG_ERR__PSEQ_1 			1 		999999 			1 			N 			Y 			20
		 */
		String sql="",Rule="";
		log.info("\n--Extracting the Sequences from the target database\n");
		sql="select s.sequence_name,s.min_value,s.max_value,s.increment_by,s.cycle_flag,s.order_flag,s.cache_size from all_sequences s where sequence_owner=sys_context( 'userenv', 'current_schema' ) ";
		
		String inclusions = getInclusions("SEQUENCE", "s.sequence_name");
		//null check

		if (inclusions != null)
			Rule = Rule + inclusions;
		
		 inclusions = getInclusions("+SEQUENCE", "s.sequence_name");
		//null check
		if (inclusions != null)
			Rule = Rule + inclusions;

		if(!Rule.equals(""))
		{
			Rule=Rule.replaceAll("^ or", "(");
			Rule=Rule+")";
			sql+=" and "+Rule;
		}
		ArrayList arrayref;
		String[] arrayContents=null;
		arrayref=(ArrayList) ExecuteSql(sql,"S");
		for(int i=0;i<arrayref.size();i++)
		{
			arrayContents=(String[]) arrayref.get(i);
			String sequence_name=OraDbiHelper.returnBlankIfNull(arrayContents, 0);
			String min_value=OraDbiHelper.returnBlankIfNull(arrayContents, 1);
			String max_value=OraDbiHelper.returnBlankIfNull(arrayContents, 2);
			String increment_by=OraDbiHelper.returnBlankIfNull(arrayContents, 3);
			String cycle_flag=OraDbiHelper.returnBlankIfNull(arrayContents, 4);
			String order_flag=OraDbiHelper.returnBlankIfNull(arrayContents, 5);
			String cache_size=OraDbiHelper.returnBlankIfNull(arrayContents, 6);
		
			HashMap<String, String> entry=new HashMap<String, String>();
			entry.put("min_value", min_value);
			entry.put("max_value", max_value);
			entry.put("increment_by", increment_by);
			entry.put("cycle_flag", cycle_flag);
			entry.put("order_flag", order_flag);
			entry.put("cache_size", cache_size);
			MTSequences.put(sequence_name,entry);
		}
    }


    /**
     * OUA variant with only the SEQUENCE rule.
     */
    private void ExtSequencesOUA()
    {
		/*
		Sequence_name		min_value 	max_value 	increment_by 	cycle_flag 	order_flag 	cache_size 
		CD_CHG_ERR__PSEQ 			1 		999999 			1 			N 			N 			20
		CD_CHG_ERR__PSEQ_1 			1 		999999 			1 			N 			Y 			20
		 */
		String sql="",RecType="09",Rule="";
		log.info("\n--Extracting the Sequences from the target database\n");
		sql="select s.sequence_name,s.min_value,s.max_value,s.increment_by,s.cycle_flag,s.order_flag,s.cache_size from all_sequences s where sequence_owner=sys_context( 'userenv', 'current_schema' ) ";

		// Rule will contain filters created from Sequence keyword
		if(MRule.get("SEQUENCE")!=null){
			String [] rows = MRule.get("SEQUENCE").split(",");

			for(int i=0;i<rows.length;i++)
			{
				String row=rows[i];
				Rule=Rule+" or s.sequence_name like "+row;
			}
		}

		if(!Rule.equals(""))
		{
			Rule=Rule.replaceAll("^ or", "(");
			Rule=Rule+")";
			sql+=" and "+Rule;
		}
		ArrayList arrayref;
		String[] arrayContents=null;
		arrayref=(ArrayList) ExecuteSql(sql,"S");
		for(int i=0;i<arrayref.size();i++)
		{
			arrayContents=(String[]) arrayref.get(i);
			String sequence_name=OraDbiHelper.returnBlankIfNull(arrayContents, 0);
			String min_value=OraDbiHelper.returnBlankIfNull(arrayContents, 1);
			String max_value=OraDbiHelper.returnBlankIfNull(arrayContents, 2);
			String increment_by=OraDbiHelper.returnBlankIfNull(arrayContents, 3);
			String cycle_flag=OraDbiHelper.returnBlankIfNull(arrayContents, 4);
			String order_flag=OraDbiHelper.returnBlankIfNull(arrayContents, 5);
			String cache_size=OraDbiHelper.returnBlankIfNull(arrayContents, 6);
			HashMap<String, String> entry=new HashMap<String, String>();
			entry.put("min_value", min_value);
			entry.put("max_value", max_value);
			entry.put("increment_by", increment_by);
			entry.put("cycle_flag", cycle_flag);
			entry.put("order_flag", order_flag);
			entry.put("cache_size", cache_size);
			MTSequences.put(sequence_name,entry);
		}
    }
    ////////////////////////////////////////////
    //                                        //
    //        Upgrade Database                //
    //                                        //
    ////////////////////////////////////////////
    private void UpgSchema()
    {
    	// Order matters. New tables come first, so their columns get processed_ind "Y" and
    	// UpgColumns skips them. Indexes come before primary keys, because an index drop that
    	// forces DROP PRIMARY KEY CASCADE clears CONST in MTTables, and UpgPKeys then adds the key
    	// back. Views and triggers come last.
    	CreateNewTables();
    	UpgColumns();
    	UpgIndexes();
    	UpgPKeys();
    	UpgSequences();
    	
    	UpgViews();
    	UpgTriggers();
    }
    
    private void UpgSchemaOUA()
    {
    	CreateNewTablesOUA();
    	UpgColumnsOUA();
    	UpgIndexesOUA();
    	UpgPKeysOUA();
    	// Runs after UpgPKeysOUA because its generator query joins the primary-key constraint of
    	// each table.
    	InsertZeroRecordOUA();
    	UpgExtKeysOUA();
    	UpgSequences();
    	UpgViewsOUA();
    	UpgTriggers();
    	CreateNewMVLogsOUA();
    	UpgMVLogColumnsOUA();
    }
    
    /**
     * Handles each blueprint constraint that has a name. If the target has it, issues one MODIFY
     * CONSTRAINT per differing status, validated or rely keyword. Otherwise adds it as a foreign
     * key using the column lists of the constraint and of its referenced constraint, for example
     * "ALTER TABLE T1 ADD CONSTRAINT FK1 FOREIGN KEY (A) REFERENCES P1 (B) RELY ENABLE
     * NOVALIDATE".
     */
    private void UpgExtKeysOUA()
    {
    	/*
    	Key Name			Key Type		Table Name			Rule on Delete		Column Name		Referenced Table	Referenced Column	Rely	Status		Validated
    	FK_CI_M_RL_RESPR 	Foreign Key 	CI_MC_REL 			Cascade					SEC_EMPLOYEE_ID RESPR_ROLE 			OFN 				Rely 	Enable 		Novalidate
    	FK_CI_M_RL_RESROLE 	Foreign Key 	CI_MC_REL 			Cascade					SEC_ROLE_CD 	RESPR_ROLE 			SEC_ROLE_PK 		Rely 	Enable 		Novalidate
    	*/
    	String table_name="",constraint_name="",Tconstraint_name="",constraint_type="",r_constraint_name="",Tr_constraint_name="",par_table_name="",Tpar_table_name="",
    	delete_rule="",Tdelete_rule="",status="",Tstatus="",validated="",Tvalidated="",rely="",Trely="",column1="",column2="",column3="",column4="",sql="";

    	log.info("\n Upgrading foreign keys ");
    	Iterator<String> itr=MLoadKey.keySet().iterator();
    	while(itr.hasNext())
    	{
    		constraint_name=itr.next();
    		if(!MLoadKey.get(constraint_name).get("constraint_name").equals(""))
    		{
    			if((MTLoadKey!=null && MTLoadKey.get(constraint_name)!=null && MTLoadKey.get(constraint_name).get("constraint_name")!=null && !MTLoadKey.get(constraint_name).get("constraint_name").equals("")))
    			{//FK is present on target side, but is it same or changed, if changed take action
    				constraint_name=(String) MLoadKey.get(constraint_name).get("constraint_name");
    				r_constraint_name=(String) MLoadKey.get(constraint_name).get("r_constraint_name");
    				//Source values
    				table_name=(String) MLoadKey.get(constraint_name).get("table_name");
    				status=(String) MLoadKey.get(constraint_name).get("status");
    				validated=(String) MLoadKey.get(constraint_name).get("validated");
    				rely=(String)MLoadKey.get(constraint_name).get("rely");
    				column1=MKeyCols.get(constraint_name);
    				column2=MKeyCols.get(r_constraint_name);
    				par_table_name=(String)MLoadKey.get(constraint_name).get("par_table_name");
    				//Target side values  
    				Tconstraint_name=(String)MTLoadKey.get(constraint_name).get("constraint_name");
    				Tr_constraint_name=(String)MTLoadKey.get(constraint_name).get("r_constraint_name");
    				Tstatus=(String)MTLoadKey.get(constraint_name).get("status");                  
    				Tvalidated=(String)MTLoadKey.get(constraint_name).get("validated"); 
    				Trely=(String)MTLoadKey.get(constraint_name).get("rely");
    				Tpar_table_name=(String)MTLoadKey.get(constraint_name).get("par_table_name");
    				column3=MTKeyCols.get(constraint_name);
    				column4=MTKeyCols.get(r_constraint_name);

    				// Each keyword is issued on its own, so a constraint that differs in all three
    				// gets three ALTER statements.
    				if(!status.equals(Tstatus))
    				{
    					sql="ALTER TABLE "+table_name+" MODIFY CONSTRAINT "+Tconstraint_name+" "+status;
    					ExecuteSql(sql,"A");                    
    				}
    				if(!validated.equals(Tvalidated))
    				{
    					sql="ALTER TABLE "+table_name+" MODIFY CONSTRAINT "+Tconstraint_name+" "+validated;
    					ExecuteSql(sql,"A");
    				}
    				if(!rely.equals(Trely))
    				{
    					sql="ALTER TABLE "+table_name+" MODIFY CONSTRAINT "+Tconstraint_name+" "+rely;
    					ExecuteSql(sql,"A");
    				}
    			}
    			else
    			{
    				//FK is missing on target side, create it
    				constraint_name=(String)MLoadKey.get(constraint_name).get("constraint_name");
    				r_constraint_name=(String)MLoadKey.get(constraint_name).get("r_constraint_name");
    				table_name=(String) MLoadKey.get(constraint_name).get("table_name");
    				status=(String)MLoadKey.get(constraint_name).get("status");
    				validated=(String)MLoadKey.get(constraint_name).get("validated");
    				rely=(String)MLoadKey.get(constraint_name).get("rely");
    				column1=MKeyCols.get(constraint_name);
    				column2=MKeyCols.get(r_constraint_name);
    				par_table_name=(String)MLoadKey.get(constraint_name).get("par_table_name");
    				sql="ALTER TABLE "+table_name+" ADD CONSTRAINT "+constraint_name+" FOREIGN KEY ("+column1+") REFERENCES "+par_table_name+" ("+column2+") "+rely+" "+status+" "+validated;
    				ExecuteSql(sql,"A");
    			}
    		}
    		else
    		{
    			if(MTLoadKey.get(constraint_name)!=null && MTLoadKey.get(constraint_name).get("constraint_name").equals(""))
    			{}
    		}
    	}
    }
    
    private void InsertZeroRecordOUA()
    {
    	// For each listed dimension table, builds and runs an insert of the zero record
    	// (0 key, default values) unless a row with a 0 primary key already exists.
    	log.info("\nInserting the zero Record in Dimension Tables ");
		String sql="",tblname="",start_date="19000101",end_date ="40000101",insertstmt="";
		ArrayList arrayref;
		String[] arrayContents=null;
		if(!start_date.equalsIgnoreCase("")&&!end_date.equalsIgnoreCase(""))
		{
			for(int i=0;i<TableNames.size();i++)
			{
				tblname=TableNames.get(i);
				tblname=tblname.trim().toUpperCase();
				// These four tables are left out of the zero-record insert; the last of them gets
				// its own row below.
				if (!(tblname.equals("CD_SNAP_TYPE")||tblname.equals("CD_DATE")||tblname.equals("CD_TIME")||tblname.equals("CD_MAJ_EVT_SNAP_TYPE")))
				{
			    // The query generates one INSERT ... SELECT ... FROM dual WHERE NOT EXISTS
			    // statement per primary-key column, with that column first. Values follow the CASE
			    // order: the key column gets 0, other NUMBER 0, CHAR/VARCHAR2 shorter than 3
			    // characters '0', names like '%_DESCR' 'None', other text '***', EFF_END_DTTM the
			    // 40000101 date and other DATE the 19000101 date. Tables without a primary key, or
			    // matching 'CD%ERR', produce no statement.
			    sql="SELECT 'insert into ' ||TABLE_NAME ||'(' ||column_names ||') select ' ||data_string ||' from dual ' ||not_exists_clause  "+
			    		" FROM (SELECT TABLE_NAME ,  LISTAGG(COLUMN_NAME,',') within GROUP(ORDER BY PK_SEQ DESC,COLUMN_NAME) column_names ,"+
			    		" LISTAGG(DATA_STRING,',') within GROUP(ORDER BY PK_SEQ DESC,COLUMN_NAME) DATA_STRING , "+
			    		" ' where not exists (select 1 from ' ||table_name ||' where ' ||pk_column ||' = 0 )' not_exists_clause   FROM  "+
			    		" (SELECT a.TABLE_NAME , ( CASE WHEN c.column_NAME=a.column_name  "+
			    		" THEN '0'  WHEN a.DATA_TYPE = 'NUMBER' THEN '0' "+
			    		" WHEN a.DATA_TYPE IN ('CHAR','VARCHAR2') AND a.char_length < 3 THEN '''0'''   "+
			    		" WHEN a.DATA_TYPE IN ('CHAR','VARCHAR2') THEN  CASE WHEN a.COLUMN_NAME LIKE '%_DESCR'  THEN '''None''' ELSE '''***''' END  "+
			    		" WHEN a.COLUMN_NAME = 'EFF_END_DTTM' THEN 'to_date(''40000101'',''yyyymmdd'')'  "+
			    		" WHEN a.DATA_TYPE = 'DATE'  THEN 'to_date(''19000101'',''yyyymmdd'')'  END ) AS DATA_STRING , "+
			    		" a.COLUMN_NAME , a.DATA_TYPE ,  (  CASE WHEN C.COLUMN_NAME=a.COLUMN_NAME THEN 1 ELSE 0 END) pk_seq  , c.column_name AS pk_column  "+
			    		" FROM user_TAB_COLumns a , user_CONSTRAINTS b , user_CONS_columns c "+
			    		" WHERE b.CONSTRAINT_TYPE='P' AND b.CONSTRAINT_NAME  = c.CONSTRAINT_NAME AND b.TABLE_NAME = c.TABLE_NAME AND a.TABLE_NAME = B.TABLE_NAME "+
			    		" AND a.TABLE_NAME ='"+tblname.replace("'", "''")+"'  AND a.TABLE_NAME NOT LIKE 'CD%ERR' "+
			    		" AND a.TABLE_NAME NOT IN ( 'CD_SNAP_TYPE' , 'CD_DATE' , 'CD_TIME' , 'CD_MAJ_EVT_SNAP_TYPE' )  ) GROUP BY table_name,  pk_column "+
			    		" )";
			    arrayref=(ArrayList) ExecuteSql(sql,"S");
			    for(int j=0;j<arrayref.size();j++)
			    {
			    	arrayContents=(String[]) arrayref.get(j);
			    	insertstmt=arrayContents[0];
			    	// Generated statements run with type "A", so nothing is inserted without -u.
			    	// The NOT EXISTS clause leaves a table that already has a 0 key untouched.
			    	if(insertstmt!=null&&!insertstmt.isEmpty())
			    	{
				    	sql=insertstmt;
				    	ExecuteSql(sql,"A");
			    	}
			    }
				}
				//CD_MAJ_EVT_SNAP_TYPE gets an 'ALL' record instead of the zero record
			
				if(tblname.trim().toUpperCase().equalsIgnoreCase("CD_MAJ_EVT_SNAP_TYPE"))
				{
			    	log.info("\n--inserting 'All' record in CD_MAJ_EVT_SNAP_TYPE table");
			    	// The NOT EXISTS clause stops a second 'ALL' row from being added on repeated
			    	// runs.
			    	String insertsql = "INSERT INTO CD_MAJ_EVT_SNAP_TYPE  (SNAP_TYPE_CD,SNAP_TYPE_DESCR) "+
			    	"SELECT SNAP_TYPE_CD, SNAP_TYPE_DESCR  from( "+
			    	" SELECT 'ALL' as SNAP_TYPE_CD,'All' as SNAP_TYPE_DESCR FROM DUAL ) CME1 "+ 
			    	"WHERE NOT EXISTS (SELECT 1  FROM CD_MAJ_EVT_SNAP_TYPE CME2  "+
			    	"WHERE CME2.SNAP_TYPE_CD = CME1.SNAP_TYPE_CD "+ 
			    	"AND CME2.SNAP_TYPE_DESCR = CME1.SNAP_TYPE_DESCR ) ";
			    		ExecuteSql(insertsql,"A");
				}
			}//foreach
		}
    }

	
    /**
     * Adds each blueprint log column that is missing from the target log, in blueprint file order;
     * columns present only in the target are kept.
     */
    private void UpgMVLogColumnsOUA()
    {
    	HashMap href=null;	
    	String sql="";
    	log.info("\n--upgrading materialized log columns");
    	String mv_log_name="",mv_log_col_name="";



    	for(int i=0;i<LMVLogCols.size();i++)
    	{
    		href=LMVLogCols.get(i);
    		mv_log_name=(String)href.get("mv_log_name");
    		mv_log_col_name=(String)href.get("mv_log_col_name");

    		if(MTMVLogCols.get(mv_log_name+mv_log_col_name)==null)
    		{
    			sql="ALTER MATERIALIZED VIEW LOG ON "+mv_log_name+" ADD ("+mv_log_col_name+")";
    				ExecuteSql(sql,"A");

    		}

    	}
    }
    /**
     * Creates each missing log WITH ROWID,SEQUENCE INCLUDING NEW VALUES. For an existing log whose
     * sequence flag differs, only a blueprint value "YES" leads to ADD SEQUENCE; a blueprint "NO"
     * leaves the log as it is.
     */
    private void CreateNewMVLogsOUA()
    {
    	String mv_log_name="",href="",sql="",alt="";
    	int chk=0;
    	String StoKey="";
    	ArrayList lst = new ArrayList();
    	int parallelism=0;
    	log.info("\n-- Creating the missing materialized view logs ");
    	Iterator<String> itr=MMViewLogs.keySet().iterator();
    	while(itr.hasNext())
    	{
    		mv_log_name=itr.next();
    		if(MTMViewLogs.get(mv_log_name)==null)
    		{
    			sql="CREATE MATERIALIZED VIEW LOG ON "+mv_log_name+" WITH ROWID,SEQUENCE INCLUDING NEW VALUES";
    			ExecuteSql(sql,"C");

    		}
    		else
    		{
    			if(MTMViewLogs.get(mv_log_name).get("MVSEQUENCE").equals(MMViewLogs.get(mv_log_name).get("MVSEQUENCE")))
    			{
    			}
    			else
    			{
    				if(MMViewLogs.get(mv_log_name).get("MVSEQUENCE").equals("YES"))
    				{
    					sql="ALTER MATERIALIZED VIEW LOG ON "+mv_log_name+" ADD SEQUENCE";
    					ExecuteSql(sql,"C");
    				}
    			}
    		}

    	}
    }


	/**
	 * Handles each blueprint sequence not named in -SEQUENCE. An existing one gets one ALTER per
	 * differing max value, increment, cycle, order or cache setting; the min value is not
	 * compared. A missing one is created starting at its min value. Target-only sequences are
	 * kept.
	 */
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
					// Any flag other than "N" means CYCLE; the same holds for ORDER below.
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
					// Cache size "0" maps to NOCACHE, and any other value to CACHE n.
					if (((String)MSequences.get(sequence_name).get("cache_size")).equals("0")) {
						STatement=STatement+" NOCACHE";
					} else {
						STatement=STatement+" CACHE "+(String)MSequences.get(sequence_name).get("cache_size");
					}
					ExecuteSql(STatement,"A");
					}

			} else {
				// Example: min 1, max 999999, increment 1, flags N and N, cache 20 give "CREATE
				// SEQUENCE S MINVALUE 1 MAXVALUE 999999 START WITH 1 INCREMENT BY 1 NOCYCLE
				// NOORDER CACHE 20".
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
	/**
	 * Creates each blueprint table that is absent from the target, with its columns, then runs one
	 * ALTER TABLE ... MODIFY DEFAULT per column default. Index-organized tables get their primary
	 * key inline and ORGANIZATION INDEX; others get their ON COMMIT duration. Storage text comes
	 * from AddStorageInfo through TableSQLExt.
	 */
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

				// TEMPORARY "Y" makes a global temporary table.
				if (((String)MTables.get(table_name).get("TEMPORARY")).equals("Y")) sql="CREATE GLOBAL TEMPORARY TABLE "+ table_name +" (";
				else sql = "CREATE TABLE "+ table_name +" (";

				StoKey=table_name;


				// A table's columns must be contiguous in LTabCols, since scanning stops at the
				// first non-matching row after a match. Example: A NUMBER (10,2) not null and B
				// VARCHAR2 (30) give "CREATE TABLE T1 ( A NUMBER (10,2) NOT NULL, B VARCHAR2
				// (30))".
				for (int i=0; i<LTabCols.size(); i++) {

					href = (HashMap)LTabCols.get(i);
					if (((String)href.get("table_name")).equals(table_name)) {

						if (chk==1) {sql=sql+",";}
						sql=sql+" "+(String)href.get("column_name")+" "+(String)href.get("data_type")+" "+(String)href.get("presca");
						if (((String)href.get("nullable")).equals("N")) sql=sql+" NOT NULL";
						// Marks the column so UpgColumns does not try to add it again.
						href.put("processed_ind","Y");


						// AddStorageInfo replaces the table's LOB entry on each call, so the
						// clause for this column is read and appended to StorageInfo right away.
						AddStorageInfo("LOB", table_name, (String)href.get("column_name"));

						if (TableSQLExt!=null && TableSQLExt.get(table_name)!=null  && TableSQLExt.get(table_name).get("LOB")!=null && ((HashMap)TableSQLExt.get(table_name).get("LOB")).get((String)href.get("column_name"))!=null) {

							StorageInfo=StorageInfo+" "+((HashMap)TableSQLExt.get(table_name).get("LOB")).get((String)href.get("column_name"))+" ";

						}

						// Defaults are applied after creation, through separate ALTER statements
						// collected in DefVal.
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

				// The inline key takes its columns from MIndCols under the constraint name, so the
				// blueprint index must share that name. CONST is then cleared so UpgPKeys does not
				// add the key a second time.
				if (((String)MTables.get(table_name).get("IOT")).equals("IOT")){
					String constraint_name = (String)MTables.get(table_name).get("CONST");

					sql=sql+",CONSTRAINT "+constraint_name+" PRIMARY KEY ("+(String)MIndCols.get(constraint_name)+")) ORGANIZATION INDEX";

					StoKey=constraint_name;
					MTables.get(table_name).put("CONST","");



					AddStorageInfo("INDEX", StoKey, "");




					// AddStorageInfo always leaves an entry for a non-LOB object name, so this
					// lookup finds a map. The LOB clauses in StorageInfo follow the INDEX clause
					// only when that clause exists.
					if (TableSQLExt.get(StoKey).get("INDEX")!=null) sql=sql+(String)TableSQLExt.get(StoKey).get("INDEX")+" "+StorageInfo;


				} else {
					sql=sql+")";
					// duration holds ON COMMIT DELETE ROWS or ON COMMIT PRESERVE ROWS from the
					// blueprint, or is empty.
					if (!duration.equals("")) {
						sql=sql+ " "+ duration+" ";
					}

					AddStorageInfo("TABLE", StoKey, "");


					// The LOB clauses and the TABLE clause are added only when a TABLE clause
					// exists for this table.
					if (TableSQLExt.get(StoKey).get("TABLE")!=null)sql=sql+StorageInfo+" "+(String)TableSQLExt.get(StoKey).get("TABLE")+" ";
				}

				ExecuteSql(sql,"C");

				// Defaults are set only after CREATE, because the columns must exist first.
				for (int i=0; i<DefVal.size(); i++) {
					alt=(String)DefVal.get(i);
					ExecuteSql(alt,"A");
				}

				// A fresh list per table, so defaults are not reissued for the next table.
				DefVal=null;
				DefVal = new ArrayList<String>();

			}

		}
	}

	/**
	 * OUA variant: tables are never temporary, and OUA entries have no DURATION, hence the null
	 * checks.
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
					// Replaces the whole blueprint entry with one holding only an empty CONST.
					// UpgPKeysOUA therefore adds no key for this table, and later reads of other
					// keys get null.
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

	/**
	 * Compares each not-yet-processed blueprint column with the target. Type or size changes
	 * become MODIFY between DISABLE and ENABLE ALL TRIGGERS, then default and nullability
	 * differences are fixed. Missing columns are added with default and NOT NULL inline. The
	 * -TABLE exclusion is not checked here.
	 */
	private void UpgColumnsOUA()
	{
		HashMap<String,String> href = null;
		String htref = "";
		String sql	= "";

		log.info("\nUpgrading the columns ");
		for (int i=0; i<LTabCols.size(); i++) {

			href=(HashMap<String,String>)LTabCols.get(i);
			if (((String)href.get("processed_ind")).equals("Y")) continue;

			String table_name = (String)href.get("table_name");
			String column_name = (String)href.get("column_name");
			String key=table_name+"."+column_name;
			if (MTTabCols.get(key)!=null)   {
				if (!((String)href.get("data_type")).equals((String)MTTabCols.get(key).get("data_type")) || !((String)href.get("presca")).equals((String)MTTabCols.get(key).get("presca")))   {
					// With -e, a NUMBER or VARCHAR2 column whose blueprint size comparePrecision
					// finds narrower is skipped completely, default and nullability included.
					// Example: target "(10,2)" and blueprint "(8,2)" give false, so nothing is
					// issued for that column.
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

					if (((String)href.get("data_default")).equals("")) {
						sql = sql + " NULL";
					} else {
						sql=sql+" "+(String)href.get("data_default");
					}
					ExecuteSql(sql,"A");
				}

				if  (!((String)href.get("nullable")).equals((String)MTTabCols.get(key).get("nullable")))  {
					// Before NOT NULL is set on a nullable column, existing NULLs are set to the
					// blueprint default when one exists. Triggers are off during the update so it
					// fires none of them.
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
					// Sets the blueprint nullability whether or not the update above ran.
					sql="ALTER TABLE "+table_name+" MODIFY "+column_name+" ";
					if (((String)href.get("nullable")).equals("N"))
							sql = sql + " NOT NULL";
					else
							sql = sql + " NULL";
					ExecuteSql(sql,"A");
				}


			} else {


				// A new column is added with its default and NOT NULL in one statement, between
				// trigger disable and enable.
				sql="ALTER TABLE "+table_name+" DISABLE ALL TRIGGERS";
				ExecuteSql(sql,"A");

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

    /**
     * Same comparison as UpgColumnsOUA without the -e shortcut; columns of tables named in -TABLE
     * are skipped.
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
                        if (href.get("data_default").equals("")) {
                            sql += " NULL";}
                        else {
                            sql += " " + href.get("data_default");
                        }
                        ExecuteSql(sql,"A");
                    }

                    if(!href.get("nullable").equals( MTTabCols.get(key).get("nullable")))                    
                    {
                        // NULLs are filled only when the blueprint has a default; the NOT NULL
                        // change below is issued either way.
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

                    sql="ALTER TABLE "+href.get("table_name")+" ADD ("+ href.get("column_name") +" "+href.get("data_type")+" "+href.get("presca");
                    if(!href.get("data_default").equals("")){
                        sql+=" DEFAULT "+href.get("data_default");
                    }
                    if(href.get("nullable").equals("N"))
                        sql+=" NOT NULL";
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
  * The first loop walks target indexes. One that differs from the blueprint in table, type,
  * uniqueness or column list is dropped and recreated with its current storage; one absent from
  * the blueprint is dropped. The second loop creates blueprint indexes missing from the target.
  * DropPrimKey and dropIndexFirst, set by ExecuteSql, drive the retries.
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
            if (MTIndexes.get(index_name).get("index_type").equals("IOT - TOP"))
                //index-organized tables share their index with the table, so skip them
                continue;
            if (isExcluded("-INDEX", index_name)) {
                log.info(" excluding index: " + index_name);
                continue;
            }
            
            // Reset for each index, so only a 2429 on this index's DROP triggers the primary-key
            // drop.
            DropPrimKey = false;
            table_name=(String)MTIndexes.get(index_name).get("table_name");
	    // Indexes on excluded tables are neither changed nor dropped.
	    if (isExcluded("-TABLE", table_name)) {continue;}
		
            if(((MIndexes.get(index_name)!=null)&&(MTIndexes.get(index_name)!=null))) {
                if (!(MIndexes.get(index_name).get("table_name").equals(MTIndexes.get(index_name).get("table_name"))&&
                        MIndexes.get(index_name).get("index_type").equals(MTIndexes.get(index_name).get("index_type")) &&
                        MIndexes.get(index_name).get("uniqueness").equals(MTIndexes.get(index_name).get("uniqueness")) &&
                        MIndCols.get(index_name).equals(MTIndCols.get(index_name)))) {

                    // Reads the current physical attributes so the recreated index keeps them.
                    // DEGREE NULL, 0, 1 or DEFAULT becomes NOPARALLEL, and any other n becomes
                    // "PARALLEL n".
                    sql = "SELECT ini_trans,max_trans,pct_free,initial_extent,next_extent," +
                            "pct_increase,max_extents,freelists,freelist_groups,tablespace_name,DECODE(DEGREE,NULL,'NOPARALLEL',0,'NOPARALLEL',1,'NOPARALLEL','DEFAULT','NOPARALLEL','PARALLEL ' || DEGREE) parallel FROM all_indexes " +
                            "WHERE index_name = '" + index_name + "' and owner=sys_context( 'userenv', 'current_schema' )";

                    log.debug(MIndexes.get(index_name).get("table_name") + " : Tablename from BP ");
                    log.debug(MTIndexes.get(index_name).get("table_name") + " : Tablename from Target db");
                    log.debug(MIndexes.get(index_name).get("index_type") + " : index_type from BP ");
                    log.debug(MTIndexes.get(index_name).get("index_type") + " : index_type from Target db");
                    log.debug(MIndexes.get(index_name).get("uniqueness") + " : uniqueness from BP ");
                    log.debug(MTIndexes.get(index_name).get("uniqueness") + " : uniqueness from Target db");
                    log.debug(MIndCols.get(index_name) + " : index_name from BP ");
                    log.debug(MTIndCols.get(index_name) + " : index_name from Target db");

                    arrayref = (ArrayList) ExecuteSql(sql, "S");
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


                        // Empty attributes contribute nothing; each non-empty one is prefixed with
                        // its keyword.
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

                        // Example: INITRANS 2, PCTFREE 10, INITIAL 65536, tablespace TS1 and
                        // NOPARALLEL give "INITRANS 2  PCTFREE 10 STORAGE(INITIAL 65536)
                        // TABLESPACE TS1 NOPARALLEL".
                        StorageClause = ini_trans + " " + max_trans + " " + pct_free;
                        StorageClause = StorageClause.trim();
                        String storage = initial_extent + " " + next_extent + " " + pct_increase + " " + max_extents + " " + freelists + " " + freelist_groups;
                        storage = storage.trim();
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
                    // A DROP INDEX refused with 2429 means the index enforces the primary key. The
                    // key is dropped with CASCADE, MTTables records it as gone so UpgPKeys adds it
                    // back, and the index is dropped again.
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

                    sql = "CREATE";
                    if (MIndexes.get(index_name).get("uniqueness").equals("UNIQUE")) {
                        sql += " UNIQUE";
                    }
                    if (MIndexes.get(index_name).get("index_type").equals("BITMAP")) {
                        sql += " BITMAP";
                    }
                    sql += " INDEX " + index_name + " ON " + MIndexes.get(index_name).get("table_name") + "(" + MIndCols.get(index_name) + ")";
                    sql += " " + StorageClause;

                    // Function-based indexes are rebuilt from the column expression alone; the
                    // storage clause built above is not used for them.
                    if (MIndexes.get(index_name).get("index_type").equals("FUNCTION-BASED NORMAL")) {
                        sql = "CREATE INDEX " + index_name + " ON " + MIndexes.get(index_name).get("table_name") + "(" + MIndexes.get(index_name).get("column_expression") + ")";
                    }

                    ExecuteSql(sql, "C");
                }
            }else {
                        //exist in target db but not in base line
                        sql = "DROP INDEX " + index_name;
                        // Target-only index; the same 2429 handling applies when it enforces a
                        // primary key.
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

    itr=MIndexes.keySet().iterator();
    while(itr.hasNext()) {
            index_name=(String)itr.next();
            if(!MIndexes.get(index_name).get("index_type").equals( "IOT - TOP")){// index-organized tables share their index with the table
                if(MTIndexes.get(index_name)==null){
                    // Cleared before the CREATE so only a 955 on this statement counts.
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
                    // AddStorageInfo always leaves an INDEX entry for this name, possibly null, so
                    // the lookup below finds a map.
                    AddStorageInfo("INDEX",StoKey,"");

                    if(TableSQLExt.get(StoKey).get("INDEX")!=null){
                        sql+=TableSQLExt.get(StoKey).get("INDEX");
                    }

                    if (MIndexes.get(index_name).get("index_type").equals("FUNCTION-BASED NORMAL")) {
                        sql = "CREATE INDEX " + index_name + " ON " + MIndexes.get(index_name).get("table_name") + "(" + MIndexes.get(index_name).get("column_expression") + ")";
                    }

                    ExecuteSql(sql, "C");

                    // A 955 on the CREATE means an object with that name exists. It is dropped,
                    // together with the primary key if the drop hit 2429, and the CREATE runs
                    // again.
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

	/**
	 * OUA variant. It reads storage from user_indexes, checks no exclusions, keeps target-only
	 * indexes, has no function-based or 955 handling, and maps DEGREE DEFAULT to "PARALLEL
	 * DEFAULT".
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

			if (((String) ((HashMap) MTIndexes.get(index_name)).get("index_type")).equals("IOT - TOP")) {
				continue;
			}

			DropPrimKey = false;
			table_name = (String) ((HashMap) MTIndexes.get(index_name)).get("table_name");
			// Only indexes present on both sides and differing in table, type, uniqueness or
			// column list are rebuilt.
			if ((MIndexes.get(index_name) != null)
					&& (MTIndexes.get(index_name) != null)
					&& ((!((HashMap) MIndexes.get(index_name)).get("table_name").equals(
							(String) ((HashMap) MTIndexes.get(index_name)).get("table_name")))
							|| (!((HashMap) MIndexes.get(index_name)).get("index_type").equals(
									(String) ((HashMap) MTIndexes.get(index_name)).get("index_type")))
							|| (!((HashMap) MIndexes.get(index_name)).get("uniqueness").equals(
									(String) ((HashMap) MTIndexes.get(index_name)).get("uniqueness"))) || (!((String) MIndCols
							.get(index_name)).equals((String) MTIndCols.get(index_name))))) {
				sql = "SELECT ini_trans,max_trans,pct_free,initial_extent,next_extent,pct_increase,max_extents,"
						+ "freelists,freelist_groups,tablespace_name,DECODE(DEGREE,NULL,'NOPARALLEL',"
						+ "0,'NOPARALLEL',1,'NOPARALLEL','PARALLEL ' || DEGREE) parallel FROM user_indexes "
						+ "WHERE index_name = '" + index_name + "'";
				arrayref = (ArrayList) ExecuteSql(sql, "S");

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

					StorageClause = ini_trans + " " + max_trans + " " + pct_free;
					StorageClause = StorageClause.trim();
					String storage = initial_extent + " " + next_extent + " " + pct_increase + " " + max_extents + " "
							+ freelists + " " + freelist_groups;
					storage = storage.trim();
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

				sql += " " + StorageClause;

				ExecuteSql(sql, "C");
			}

		}// for loop

		// Create the new indexes
		for (Iterator<String> itr = MIndexes.keySet().iterator(); itr.hasNext();) {
			index_name = (String) itr.next();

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
				AddStorageInfo("INDEX", StoKey, "");
				if (TableSQLExt.get(StoKey).get("INDEX") != null) {
					sql += (String) TableSQLExt.get(StoKey).get("INDEX");
				}

				ExecuteSql(sql, "C");
			}

		}// for loop

	}

	/**
	 * Adds a primary key for each non-excluded blueprint table that has CONST while the target
	 * table has no key, has no entry, or had its key cleared by UpgIndexes. The key is added
	 * unnamed with the blueprint column list; existing keys with other columns are left as they
	 * are.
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
	 * For blueprint tables with a key: if the target has one, a different column list leads to
	 * drop with CASCADE, add and RELY setting, and a differing rely leads to MODIFY PRIMARY KEY.
	 * If the target has none, the key is added with its rely setting. A table without a blueprint
	 * key has any target key dropped.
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
					// Target columns come from MTKeyCols under the target's constraint name and
					// blueprint columns from MKeyCols under the blueprint name, so keys with
					// different names still compare by columns.
					col_list1 = (String) MTKeyCols.get(constraint_name);
					rely = (String) ((HashMap) MTables.get(table_name)).get("rely");
					Trely = (String) ((HashMap) MTTables.get(table_name)).get("rely");

					constraint_name = (String) ((HashMap) MTables.get(table_name)).get("CONST");
					col_list = (String) MKeyCols.get(constraint_name);

					if (!col_list.equals(col_list1)) {
						sql = "ALTER TABLE " + table_name + " DROP PRIMARY KEY CASCADE";
						ExecuteSql(sql, "A");

						sql = "ALTER TABLE " + table_name + " ADD PRIMARY KEY (" + col_list + ")";
						ExecuteSql(sql, "A");

						sql = "ALTER TABLE " + table_name + " MODIFY PRIMARY KEY " + rely;
						ExecuteSql(sql, "A");

					}
					// Example: blueprint "RELY" against target "NORELY" issues "ALTER TABLE T
					// MODIFY PRIMARY KEY RELY".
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
				// Tables created in this run have no MTTables entry, so nothing is dropped for
				// them.
				if (!(((HashMap) MTTables.get(table_name)) == null)) {
					if (!(((String) ((HashMap) MTTables.get(table_name)).get("CONST")).equals(""))) {
						sql = "ALTER TABLE " + table_name + " DROP PRIMARY KEY CASCADE";
						ExecuteSql(sql, "A");
					}
				}
			}
		}
	}

	/**
	 * Recreates, with CREATE OR REPLACE FORCE VIEW, each blueprint view that is missing or whose
	 * column list or text differs. Views that exist only in the target are kept.
	 */
	private void UpgViewsOUA() {
		String view_name = "", sql = "";

		log.info("\n--Upgrading the views OUA\n");
		for (Iterator<String> itr = MViews.keySet().iterator(); itr.hasNext();) {
			view_name = (String) itr.next();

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

	}

	/**
	 * Same as UpgViewsOUA with the -VIEW exclusion added; target views absent from the blueprint
	 * are dropped.
	 */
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

					// Example: col_list "A,B" and text "select 1 a, 2 b from dual" give "CREATE OR
					// REPLACE FORCE VIEW V1 (A,B) AS select 1 a, 2 b from dual".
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

			// Excluded names are protected from dropping as well.
			if (isExcluded("-VIEW", view_name) || ((view_name == null) || view_name.trim().equals(""))) {
				continue;
			}

			if (MViews.get(view_name) == null) {
				sql = "DROP VIEW " + view_name;
				ExecuteSql(sql, "DR");
			}

		}

	}

	/**
	 * For every blueprint trigger not named in -TRIGGER, runs CREATE OR REPLACE TRIGGER from the
	 * blueprint description, optional WHEN clause and body. It then disables the table's triggers
	 * if this trigger ended up enabled.
	 */
	private void UpgTriggers() {
		String trigger_name = "", sql = "";

		log.info("\n--Upgrading the triggers\n");
		for (Iterator<String> itr = MTriggers.keySet().iterator(); itr.hasNext();) {
			trigger_name = (String) itr.next();
            if (isExcluded("-TRIGGER", trigger_name)) {
                log.info(" excluding trigger: " + trigger_name);
                continue;
            }

			// build sql and send it to the database
			if (!isTriggerSame(trigger_name)) {
				// Both outcomes of isTriggerSame build the same statement, so each trigger is
				// recreated whether or not it differs; the branches differ only in their debug
				// text. No separator is added between the description and the body.
				if ((((HashMap) MTriggers.get(trigger_name)).get("when_clause")).equals("")) {
					sql = "CREATE OR REPLACE TRIGGER " + ((HashMap) MTriggers.get(trigger_name)).get("description")
							+ ((HashMap) MTriggers.get(trigger_name)).get("trigger_body");
					ExecuteSql(sql, "C");
					log.debug("\n" + sql + " 1st " + ((HashMap) MTriggers.get(trigger_name)).get("description"));

				} else {
					// A non-empty when clause is wrapped as WHEN (...) between the description and
					// the body.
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

			// Runs after the CREATE, so the status it reads is that of the trigger as just
			// created.
			disableTriggerIfEnabled(trigger_name);
		}

	}

	/**
	 * Looks up the trigger's status and table in the current schema. When ENABLED, it disables
	 * every trigger on that table (type "A", so only with -u) and records the table name. A
	 * trigger that is not found changes nothing.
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
	 * True only when both sides have the trigger and its description, when clause and body are
	 * equal strings.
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

    /**
     * stmttype "S" returns every row as a String array with nulls turned into "". "CT" commits.
     * "A" switches autocommit off and runs a query. Any other type runs only when opt_u is set; a
     * SELECT then keeps nulls, and other statements return the affected row count as a one-element
     * array. When opt_u is not set, or after an ignored error, the method returns a single empty
     * string.
     * "A" too runs only when opt_u is set.
     */
    private Object ExecuteSql(String stmt, String stmttype) {

        log.debug("\n" + stmt + ";\n");
        ResultSet rs = null;

        ArrayList aList = new ArrayList();

        String[] selectedRow = null;
        int noOfRows = 0;
        try {
            // Type "S" runs whether or not -u is set, which is why all extraction and lookup
            // queries use it.
            if (stmttype.equals("S")) {
                // Get the contents
                rs = statement.executeQuery(stmt);
                ResultSetMetaData rsmeta = rs.getMetaData();
                int colCount = rsmeta.getColumnCount();

                while (rs.next()) {
                    selectedRow = new String[colCount];
                    for (int i = 0; i < colCount; i++) {
                        selectedRow[i] = (rs.getString(i + 1));
                        if (selectedRow[i] == null)
                            selectedRow[i] = "";

                    }
                    aList.add(selectedRow);
                }
                rs.close();
                return aList;
            } else if (stmttype.equals("CT")) {
                conn.commit();
                log.debug("\n" + "--Transaction Committed\n");
                return null;
            } else if (stmttype.equals("A") && opt_u) {
                // Auto-commit is switched off before the statement; open work is committed by the
                // "CT" call at the end of mymain.
                conn.setAutoCommit(false);
                rs = statement.executeQuery(stmt);
                log.debug("\n" + "--Transaction Committed\n");
                return null;
            } else {
                // Types "C", "DR" and "U" land here. Without -u nothing runs, and the method
                // returns a one-element array holding "".
                if (opt_u) {
                    if (stmt.toUpperCase().trim().startsWith("SELECT")) {
                        rs = statement.executeQuery(stmt);
                        ResultSetMetaData rsmeta = rs.getMetaData();
                        int colCount = rsmeta.getColumnCount();

                        while (rs.next()) {
                            selectedRow = new String[colCount];

                            for (int i = 1; i <= colCount; i++) {
                                selectedRow[i - 1] = rs.getString(i);
                            }
                            aList.add(selectedRow);
                        }
                        rs.close();
                        return aList;
                    } else {
                        noOfRows = statement.executeUpdate(stmt);
                        return new String[]{"" + noOfRows};
                    }
                }

            }

        } catch (SQLException e) {
            // A lost connection ends the run at once through GraceExit(1).
            if (e instanceof SQLRecoverableException) {
                GraceExit(1);
            }
            // The driver's error number as text: ORA-00955 gives "955", which matches the bare
            // keys in IgError.
            String errorCode = Integer.toString(e.getErrorCode());

            if (this.IgError.containsKey(errorCode)) {

                // 2429 sets DropPrimKey and 955 sets dropIndexFirst; callers test those flags
                // right after the call that failed. Any other ignorable code only logs a warning.
                if (errorCode.contains("2429")) {
                    log.debug("Ignorable error occurred while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                    DropPrimKey = true;
                    log.debug("Ingoring: ORA-02429. Will try again after dropping primary key" + "\n");
                }
                else if (errorCode.contains("955")) {
                    log.debug("Ignorable error occurred while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                    dropIndexFirst = true;
                    log.debug("Ingoring: ORA-00955. Will try again after dropping existing index" + "\n");
                }
                else {
                    log.warn(
                            "Ignorable error occurred while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                    log.warn(
                            "WARNING: " + e.getErrorCode() + this.IgError.get(errorCode) + " occured - Ignoring it");
                }
            } else {
                // A non-ignorable error is counted and ends the run with status 1.
                sqlErrorsCount++;
                log.error("Error while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                log.error(e.getMessage(), e);
                GraceExit(1);
            }

        }
        return new String[]{""};
    }

    /**
     * Makes targetSchema the default for unqualified names and for
     * sys_context('userenv','current_schema') in the dictionary queries. A failure other than a
     * lost connection is only logged, and the session then stays on the login user's schema.
     */
    private void SetCurrentSchema() {
        log.info("\nSetting Current Schema to " + this.targetSchema);
        String sql = "Alter Session Set Current_Schema=" + this.targetSchema;
        try {
            conn.setAutoCommit(false);
            // This runs directly on the shared statement, so the schema is set in both
            // verification and modification mode.
            statement.execute(sql);
        } catch (SQLException e) {
            log.error("Error while executing SQL: " + sql);
            log.error(e.getMessage(), e);
            if (e instanceof SQLRecoverableException) {
                GraceExit(1);
            }
        }

    }

    // Populates the Storage info
    private void AddStorageInfo(String object_type, String pobjname, String cobjname) {
        NodeList nodeList;
        NodeList objTypeNodes;
        String opt;
        String eval = "";
        String value = "";
        String eval2;
        String eval3;
        String eval4;
        String eval5;
        String eval6;
        String value2;
        String value3;
        String value4;
        String value5;
        String value6;
        String value7;
        String value8;
        Object cached;
        String localVal;

        String storagestr = "";
        try {
            // Fills TableSQLExt[pobjname] for object_type TABLE, INDEX or LOB, where cobjname is
            // the column. For each option element under /STORAGE_OPTS/STORAGE_OPTIONS/<type>, the
            // STORAGE_SEMANTICS template has its [option] placeholder replaced with the option's
            // value from the storage definitions, or removed when there is none. Leftover
            // bracketed text is stripped at the end.
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type);
            objTypeNodes = (NodeList) expr.evaluate(this.StorageOpts_Ref, XPathConstants.NODESET);
            // With no options listed for this type, nothing is filled in and only the final
            // clean-up below runs.
            if (objTypeNodes.getLength() > 0) // Check to see if we have any storage db options specified for the object type
            {

                objTypeNodes = objTypeNodes.item(0).getChildNodes(); // Getting the name of the option for that object type
                for (int i = 0; i < objTypeNodes.getLength(); i++) { // For each of those return the name and the value of the option
                    if (objTypeNodes.item(i) instanceof Element) {
                        opt = objTypeNodes.item(i).getNodeName(); // Get the Name of the option

                        if (object_type.equals("LOB")) {

                            expr = xpath.compile("/STORAGE_DEFINITIONS/TABLE/" + pobjname + "/LOB/" + cobjname);

                            nodeList = (NodeList) expr.evaluate(this.Storage_Ref, XPathConstants.NODESET);

                            // The LOB template is copied in only the first time this column has a
                            // storage definition.
                            if (nodeList.getLength() > 0) {
                                cached = this.TableSQLExt.get(pobjname);
                                if (cached == null || this.TableSQLExt.get(pobjname).get("LOB") == null
                                        || ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname) == null) {

                                    HashMap<String, String> entry = new HashMap<String, String>();
                                    expr = xpath.compile("/STORAGE_OPTS/STORAGE_SEMANTICS/LOB");
                                    value = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);
                                    entry.put(cobjname, value);
                                    HashMap<String, HashMap> lobEntry = new HashMap<String, HashMap>();
                                    lobEntry.put("LOB", entry);

                                    this.TableSQLExt.put(pobjname, lobEntry);

                                }
                            }
                            expr = xpath.compile("/STORAGE_DEFINITIONS/TABLE/" + pobjname + "/LOB/" + cobjname + "/" + opt); // Get the value for that option
                            eval = (String) expr.evaluate(this.Storage_Ref, XPathConstants.STRING);

                            if ((eval != null) && !eval.trim().equals("")) {
                                // We have storage information passed in xml got the object and column
                                expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/TYPE"); // Getting the type of the option
                                eval2 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);

                                // A STRING option becomes " <RSTR text> <value> "; for example
                                // RSTR "TABLESPACE" and value "TS1" give " TABLESPACE TS1 ".
                                if (eval2.equals("STRING")) {
                                    expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/RSTR");
                                    eval3 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);
                                    storagestr = " " + eval3 + " " + eval + " ";

                                }
                                // Other options use the stored value as an element name under the
                                // option and take that element's text as the clause.
                                if (!eval2.equals("STRING")) // Handling options that are not specified as String Types
                                {
                                    expr = xpath.compile("/STORAGE_DEFINITIONS/TABLE/" + pobjname + "/LOB/" + cobjname + "/" + opt);
                                    eval4 = (String) expr.evaluate(this.Storage_Ref, XPathConstants.STRING);

                                    if ((eval4 != null) && !eval4.trim().equals("")) {
                                        expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/" + eval4);
                                        eval5 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);
                                        storagestr = " " + eval5 + "  ";
                                    }
                                }
                                expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/DBVER"); // Handling database version specific options
                                eval6 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);

                                // checkdbopts returns 0 when dbversion is not in the option's
                                // DBVER list, and then the placeholder is filled in; otherwise the
                                // placeholder is removed.
                                if (checkdbopts(eval6) == 0) {
                                    value7 = (String) ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
                                    if (value7 != null && !value7.trim().equals("")) {
                                        value7 = value7.replaceAll("\\[COLUMN\\]", cobjname);
                                        value7 = value7.replaceAll("\\[" + opt + "\\]", storagestr); // Replace the Options placeholder with the actual value
                                        HashMap<String, String> entry = new HashMap<String, String>();
                                        entry.put(cobjname, value7);
                                        HashMap<String, HashMap> lobEntry = new HashMap<String, HashMap>();
                                        lobEntry.put("LOB", entry);

                                        this.TableSQLExt.put(pobjname, lobEntry);

                                    }
                                } else
                                {
                                    if (((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname) != null) {
                                        value8 = (String) ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
                                        if (value8 != null && !value8.trim().equals("")) {
                                            value8 = value8.replaceAll("\\[" + opt + "\\]", "");
                                            HashMap<String, String> entry = new HashMap<String, String>();
                                            entry.put(cobjname, value8);
                                            HashMap<String, HashMap> lobEntry = new HashMap<String, HashMap>();
                                            lobEntry.put("LOB", entry);

                                            this.TableSQLExt.put(pobjname, lobEntry);

                                        }
                                    }

                                }
                            } else {
                                // With no value for this option, its placeholder is removed from
                                // the column's clause, if a clause exists.
                                cached = this.TableSQLExt.get(pobjname);
                                if (cached != null) {
                                    cached = this.TableSQLExt.get(pobjname).get("LOB");
                                }
                                if (cached != null) {
                                    cached = ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
                                }

                                if (cached != null
                                        && ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname) != null) {
                                    value7 = (String) ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
                                    if (value7 != null && !value7.trim().equals("")) {
                                        value7 = value7.replaceAll("\\[" + opt + "\\]", "");
                                        HashMap<String, String> entry = new HashMap<String, String>();
                                        entry.put(cobjname, value7);
                                        HashMap<String, HashMap> lobEntry = new HashMap<String, HashMap>();
                                        lobEntry.put("LOB", entry);

                                        this.TableSQLExt.put(pobjname, lobEntry);

                                    }
                                }

                            }
                        } else {
                            // For TABLE and INDEX, the template is copied in the first time this
                            // object has a storage definition and no clause yet.
                            expr = xpath.compile("/STORAGE_DEFINITIONS/" + object_type + "/" + pobjname);

                            nodeList = (NodeList) expr.evaluate(this.Storage_Ref, XPathConstants.NODESET);

                            cached = this.TableSQLExt.get(pobjname);
                            if (cached != null) {
                                cached = this.TableSQLExt.get(pobjname).get(object_type);
                            }
                            if ((nodeList.getLength() > 0) && (cached == null)) {
                                HashMap<String, String> entry = new HashMap<String, String>();
                                expr = xpath.compile("/STORAGE_OPTS/STORAGE_SEMANTICS/" + object_type);
                                value = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);
                                entry.put(object_type, value);
                                this.TableSQLExt.put(pobjname, entry);

                            }
                            expr = xpath.compile("/STORAGE_DEFINITIONS/" + object_type + "/" + pobjname + "/" + opt); // Get the value for that option
                            eval = (String) expr.evaluate(this.Storage_Ref, XPathConstants.STRING);
                            if ((eval != null) && !eval.equals("")) {
                                expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/TYPE"); // Getting the type of the option
                                value = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);

                                // A string option gives " <RSTR> <value> ", or a single space when
                                // the value is empty.
                                if (value.equals("STRING")) {
                                    expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/RSTR"); //Getting the Replacement String
                                    value2 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);

                                    expr = xpath.compile("/STORAGE_DEFINITIONS/" + object_type + "/" + pobjname + "/" + opt);
                                    value3 = (String) expr.evaluate(this.Storage_Ref, XPathConstants.STRING);

                                    if (!value3.equals("")) {
                                        storagestr = " " + value2 + " " + value3 + " ";
                                    } else {
                                        storagestr = " ";
                                    }

                                }
                                expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/TYPE"); // Getting the type of the option
                                value4 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);

                                if (!value4.equals("STRING")) // Handling options that are not specified as String Types
                                {

                                    expr = xpath.compile("/STORAGE_DEFINITIONS/" + object_type + "/" + pobjname + "/" + opt);
                                    eval3 = (String) expr.evaluate(this.Storage_Ref, XPathConstants.STRING);

                                    if ((eval3 != null) && !eval3.trim().equals("")) {
                                        expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/" + eval3);
                                        eval4 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);
                                        storagestr = " " + eval4 + "  ";
                                    }
                                }

                                expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/DBVER"); // Handling database version specific options
                                value5 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);

                                if (value5 != null) {
                                    localVal = (String) this.TableSQLExt.get(pobjname).get(object_type);
                                    localVal = localVal.replaceAll("\\[" + opt + "\\]", storagestr); // Replace the Options placeholder with the actual value

                                    HashMap<String, String> entry = new HashMap<String, String>();
                                    entry.put(object_type, localVal);
                                    this.TableSQLExt.put(pobjname, entry);

                                } else {
                                    if (this.TableSQLExt.get(pobjname).get(object_type) != null) {
                                        value6 = (String) this.TableSQLExt.get(pobjname).get(object_type);
                                        value6 = value6.replaceAll("\\[" + opt + "\\]", "");
                                        HashMap<String, String> entry = new HashMap<String, String>();
                                        entry.put(object_type, value6);
                                        this.TableSQLExt.put(pobjname, entry);

                                    }
                                }
                            } else {
                                if (this.TableSQLExt != null && this.TableSQLExt.size() != 0
                                        && this.TableSQLExt.get(pobjname) != null &&
                                        this.TableSQLExt.get(pobjname).get(object_type) != null) {
                                    value7 = (String) this.TableSQLExt.get(pobjname).get(object_type);
                                    value7 = value7.replaceAll("\\[" + opt + "\\]", "");
                                    HashMap<String, String> entry = new HashMap<String, String>();
                                    entry.put(object_type, value7);
                                    this.TableSQLExt.put(pobjname, entry);

                                }
                            }

                        }
                    }
                }
            }

        } catch (XPathExpressionException e) {
            log.error(e.getMessage(), e);
        }
        // Remove any placeholders that are still left
        if (object_type.equals("LOB")) {
            if (cobjname != null) {
                HashMap<String, String> entry = new HashMap<String, String>();

                String value10 = "";
                cached = this.TableSQLExt.get(pobjname);
                if (cached != null) {
                    cached = this.TableSQLExt.get(pobjname).get("LOB");
                }
                if (cached != null) {
                    cached = ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
                }

                if (cached != null) {
                    value10 = (String) ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
                }
                if (value10 != null && !value10.trim().equals("")) {
                    // The greedy pattern removes everything from the first [ to the last ]: "A [X]
                    // B [Y] C" becomes "A  C".
                    value10 = value10.replaceAll("\\[.*\\]", "");
                    entry.put(cobjname, value10);
                    HashMap<String, HashMap> lobEntry = new HashMap<String, HashMap>();
                    lobEntry.put("LOB", entry);

                    this.TableSQLExt.put(pobjname, lobEntry);

                }
            }

        } else {
            // A non-LOB entry for pobjname that lacks this object_type, or holds null, keeps
            // null.
            if (this.TableSQLExt != null && this.TableSQLExt.size() != 0 && this.TableSQLExt.get(pobjname) != null) {
                HashMap<String, String> entry = new HashMap<String, String>();

                String value10 = (String) this.TableSQLExt.get(pobjname).get(object_type);
                if (value10 != null) {
                    value10 = value10.replaceAll("\\[.*\\]", "");
                }
                entry.put(object_type, value10);
                this.TableSQLExt.put(pobjname, entry);

            } else {
                // An object with no entry gets one holding null, so callers'
                // TableSQLExt.get(name).get(type) lookups find a map.
                HashMap<String, String> entry = new HashMap<String, String>();

                entry.put(object_type, null);
                this.TableSQLExt.put(pobjname, entry);
            }
        }

    }

    /**
     * Returns 1 when the comma-separated version list contains dbversion exactly, else 0. Example:
     * "11,12" with dbversion "12" gives 1.
     */
    private int checkdbopts(String version) {
        String[] verarray;
        int version_ok = 0;
        verarray = version.split(",");
        if (verarray.length > 0) {
            for (int i = 0; i < verarray.length; i++) {
                if (verarray[i].equals(this.dbversion)) {
                    version_ok = 1;
                    break;
                }
            }
        } else {
            version_ok = 1;
            return version_ok;
        }

        return version_ok;
    }

    /**
     * Reads len bytes at the current file position and decodes them with the platform default
     * charset, so lengths in the blueprint count bytes. Returns null only on an IOException.
     */
    public String sysread(RandomAccessFile handle, int len) {
        try {
            byte[] rb = new byte[len];
            handle.read(rb, 0, len);
            return new String(rb);
        } catch (NumberFormatException nfex) {
            log.error(nfex.getMessage(), nfex);
        } catch (IOException ioex) {
            log.error(ioex.getMessage(), ioex);
        }
        return null;
    }


    /**
     * Builds " or <name> like <item>" for each comma-separated item of the rule, or returns null
     * when there is no rule. Example: TABLE " 'CD%','CI%'" with "t.table_name" gives " or
     * t.table_name like  'CD%' or t.table_name like 'CI%'"; callers turn the leading " or" into
     * "(" and append ")".
     */
    private String getInclusions(String inclusionKey, String name) {
        if (this.MRule.get(inclusionKey) != null) {
            String[] items = this.MRule.get(inclusionKey).split(",");

            String fullTxt = "";
            for (String item : items) {
                fullTxt += " or " + name + " like " + item;
            }

            return fullTxt;
        }
        return null;
    }

    /**
     * Like getInclusions, but upper-cases both sides, joins with OR and drops the last "OR".
     * Example: " 'CD%'" with "w.tbl_name" gives "  rtrim(upper(w.tbl_name)) like upper( 'CD%') ".
     */
    private String getUpperCaseInclusion(String inclusionKey, String name) {
        if (this.MRule.get(inclusionKey) != null) {
            String[] items = this.MRule.get(inclusionKey).split(",");

            String fullTxt = "";
            for (String item : items) {
                fullTxt += "  rtrim(upper(" + name + ")) like upper(" + item + ") OR";
            }
            fullTxt = fullTxt.substring(0, fullTxt.length() - 2);

            return fullTxt;
        }
        return null;
    }

    /**
     * An exact, case-sensitive match of the name wrapped in single quotes against each trimmed
     * item, with no wildcards. Example: -TABLE " 'CD_A','CD_B'" excludes "CD_B" but not "cd_b",
     * and an item 'CD%' excludes only a name that is literally CD%.
     */
    private boolean isExcluded(String exclusionKey, String name) {
        if (this.MRule.get(exclusionKey) != null) {
            for (String exc : this.MRule.get(exclusionKey).split(",")) {
                if (exc.trim().equals("'" + name.trim() + "'")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the field itself, not a copy, so later changes to the list are visible to the
     * caller.
     */
    public ArrayList<String> getTablesWithDisabledTriggers() {
        return TABLES_WITH_TRIGGERS_DIABLED;
    }

}
