/*
 * Applies a list of database patches to one schema over JDBC and records each run in the
 * CI_UT_INSTL and CI_UT_INSTL_DTL tables, so an interrupted run can resume. initialize reads
 * options or a properties file, the patch list and the ignorable-error list, then resolves the
 * schema owner and password. run reconnects, checks rollup versions, tablespaces, each patch's
 * sfix.ini and its prerequisites, orders the patches and executes the scripts each one lists. The
 * steps share mutable fields such as the connection, patch maps and error flags, so initialize
 * must precede run and an instance serves a single run.
 */
package com.oracle.ouaf.database.patch;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.OutputStreamAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Abstract because the hook methods declared below decide how commits, exits, file opening and
 * help output behave; every other step is implemented here and works through the fields that
 * follow.
 */
public abstract class AbstractPatch {

	/**
	 * Named after the concrete subclass, so each subclass logs under its own name.
	 */
	protected Logger log = LoggerFactory.getLogger(getClass().getName());
	/**
	 * Read-only role that GenerateSecurity grants to; replaced by the second -o value or by the
	 * prompted answer, and an empty value skips those grants.
	 */
	private String DEF_READ_ROLE = "CIS_READ";
	/**
	 * Read-write role that GenerateSecurity grants to; replaced by the first -o value or by the
	 * prompted answer, and an empty value skips those grants.
	 */
	private String DEF_USER_ROLE = "CIS_USER";
	/**
	 * Stays ORACLE unless -t is M (ODBC) or D (DB2); connection, date function, placeholder
	 * rewriting and schema selection all branch on this value.
	 */
	private String targetDbType = "ORACLE";
	/**
	 * Set once a password is known from the -d third element, the -f config file or IntMode, so
	 * initialize does not prompt for it again.
	 */
	private boolean have_password = false;
	private final Options options = new Options();
	/**
	 * Copied from SchOwner in run for the ORACLE target; CheckDBARole compares it with SchOwner.
	 */
	private String dbUser;
	/**
	 * Schema owner used for the second connection, log records, grants and synonyms; set from the
	 * config file, from CI_WFM_OPT by GetDbCredential, or from the command-line user when -k is
	 * given.
	 */
	private String SchOwner;
	/**
	 * Password paired with SchOwner; GetDbCredential replaces the typed password with the
	 * decrypted stored one unless -k is given.
	 */
	private String SchPwd;
	/**
	 * Connection target after the user name in -d, or the URL from the config file; reused by run
	 * to reconnect.
	 */
	private String Dbname;
	/**
	 * Holds PL/SQL text only while the -s client-info block is built in ApplyPatch and is emptied
	 * right after; ExecuteSql runs an extra query step whenever it is non-empty.
	 */
	private String splstmt = "";
	/**
	 * Switched to Y only around the client-info call made for -s, then back to N.
	 */
	private String dev = "N";
	/**
	 * SQL expression for the current time embedded in log-table inserts and updates: sysdate for
	 * ORACLE, GETDATE() for ODBC, current_timestamp for DB2.
	 */
	private String SysDateFunc = "sysdate";
	/**
	 * Ordered patch names built by SortPatches; ProcessSchemaFiles and ProcessPatches walk it from
	 * index 0.
	 */
	private String[] LPatch = null;
	/**
	 * Accumulates text of failed PL/SQL blocks and unreadable rollup files; printed when a script
	 * failure aborts the process.
	 */
	private String errMessage = "";
	/**
	 * Set by ExecuteSql, ExecuteTextSql and ExecutePLSQLBlock when a SQL error is not in IgError;
	 * applySQLFile and updateMPversion read it, and it is cleared after each completed or retried
	 * statement.
	 */
	private boolean error = false;
	/**
	 * Set by applySQLFile when a statement fails without -i; ApplyPatch then rolls back and asks
	 * whether to rerun the script.
	 */
	private boolean rollbackFlag = false;
	/**
	 * Becomes true once any applied statement creates a table, view, sequence or similar object;
	 * run then calls GenerateSecurity unless -n was given.
	 */
	private boolean ddl_chk = false;
	/**
	 * INSTL_LOG_ID of the CI_UT_INSTL row for the patch being applied; 0 means no unfinished run
	 * was found.
	 */
	private int LogId = 0;
	/**
	 * Next SEQ_NUM for CI_UT_INSTL_DTL; CreateScriptRecord uses then increments it, and
	 * UpdateScriptRecord targets SeqNum - 1.
	 */
	private int SeqNum = 0;
	// Command line option flags
	private boolean opt_n = false; //No Generate Security
	/**
	 * -r: ValidatePatches no longer marks already completed patches as done, so they are applied
	 * again.
	 */
	private boolean opt_r = false;
	/**
	 * -q: no prompts at all; a missing -t or -d ends the run, the continue question is answered Y
	 * and a failed script aborts instead of asking.
	 */
	private boolean opt_q = false;
	/**
	 * -i: applySQLFile clears the error flag after a failed statement and keeps reading the
	 * script.
	 */
	private boolean opt_i = false;
	/**
	 * -s: before each script ApplyPatch runs cdx_app_context_pkg.set_client_info with the patch
	 * name.
	 */
	private boolean opt_s = false;
	/**
	 * -c, also switched on when a file named CRollup exists in the working directory; stops run
	 * from updating RELEASE_ID_SFX after a rollup.
	 */
	private boolean opt_c = false;
	/**
	 * -k: the command-line user stays the schema owner and the CI_WFM_OPT credential lookup is
	 * skipped.
	 */
	private boolean opt_k = false;
	/**
	 * Raw -t value; only M and D change targetDbType, and only a prompted value is checked by
	 * checkDatabaseType.
	 */
	private String opt_t = null;
	/**
	 * Comma-separated connection details from -d, from loadPropsFromConfig as user,url, or built
	 * by IntMode.
	 */
	private String opt_d = null;
	/**
	 * Path of the patch list file from -p; when null loadPatchList opens CDXPatch.ini through the
	 * subclass hook.
	 */
	private String opt_p = null;
	/**
	 * Comma-separated users that GenerateSecurity creates synonyms for; prompted for when absent
	 * and a console exists.
	 */
	private String opt_u = null;
	/**
	 * Two comma-separated roles, read-write first and read-only second; any other count aborts
	 * GenerateSecurity.
	 */
	private String opt_o = null;
	/**
	 * Opened by connectToTargetDb with auto-commit off, so changes persist only through commit,
	 * connectionCommit or disconnectFromDb(0).
	 */
	protected Connection conn = null;
	/**
	 * Upper-case first keyword to statement type code, filled by initReservedWords; ExecuteSql and
	 * applySQLFile both classify statements with it.
	 */
	private HashMap<String, String> ResWord = new HashMap<>();
	/**
	 * Used as a set of owner flags found in rollup files; values are always "1".
	 */
	private HashMap<String, String> dbowners = new HashMap<>();
	/**
	 * Used as a set of upper-case tablespace names read from storage.par; VerifyTableSpaces checks
	 * each one.
	 */
	private HashMap<String, String> MTS = new HashMap<>();
	/**
	 * Patch name to status: "0" while pending, "1" once sorted or when ValidatePatches finds it
	 * already completed.
	 */
	private HashMap<String, String> MPatch = new HashMap<>();
	// Patch(Sfix.ini)-related Hash Map<PatchName, HashMap<ParName,ParValue>>
	protected HashMap<String, HashMap> MIni = new HashMap<>();
	/**
	 * Patch name to a set of prerequisite names split from PREREQSR; SortPatches and
	 * ValidatePatches read it.
	 */
	private HashMap<String, HashMap> MPreReq = new HashMap<>();
	/**
	 * Owner flag to database release text; rollup validation stores it with the suffix,
	 * loadParFile then overwrites it without the suffix.
	 */
	protected HashMap<String, String> DbVersions = new HashMap<>();
	/**
	 * Scratch map reused for every rollup file; keys from an earlier file stay until a later file
	 * overwrites them.
	 */
	private HashMap<String, String> MRup = new HashMap<>();
	/**
	 * Owner flag to the four trimmed rollup values; a later rollup file with the same OWNER
	 * replaces the earlier entry.
	 */
	private HashMap<String, HashMap> MRupAll = new HashMap<>();
	// Storage related
	private HashMap<String, String> Storage = new HashMap<>();
	// Ig Errors
	private HashMap<String, String> IgError = new HashMap<>();
	/**
	 * Directory into whose SqlPatch.lst ProcessSchemaFiles and ExtractFiles write server-side
	 * script names.
	 */
	private String SCHDIR = null;
	private String SchemaType = ""; // P--> Prod, C--> Conversion; The
									// production schema will have F1_INSTALLATION
									// as a table and Conversion schema wil have
									// F1_INSTALLATION as a view
	private BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	/**
	 * Reader over IgDbErr opened in initialize and consumed once by LoadIgError.
	 */
	private BufferedReader ERRFILE = null;
	/**
	 * Names of the *rollup.ini files found by IsRollup; LoadRupIni reads each one.
	 */
	private String[] RupFiles = null;
	/**
	 * Set only through junitTestHack; makes GraceExit return instead of exiting on errors and
	 * makes the patch version check always pass.
	 */
	private boolean bypassForJunit;
	/**
	 * Commit hook called after every log-record write and after each successful script.
	 */
	abstract void commit();
	/**
	 * Commit on the live connection, used by disconnectFromDb(0) and by COMMIT statements in
	 * ExecuteSql.
	 */
	abstract void connectionCommit() throws SQLException;
	abstract Writer createLogWriter(String fileName) throws IOException;
	/**
	 * Termination hook; GraceExit and every fatal check end through it or through System.exit.
	 */
	abstract void exitWithError(int status);
	/**
	 * Used for sfix.ini in check_tools_compatiblity and for the -f config file.
	 */
	abstract FileInputStream openFileInputStream(String fileName) throws FileNotFoundException;
	/**
	 * Used for CDXPatch.ini, IgDbErr, sfix.ini in loadParFile and script files in ApplyPatch;
	 * other files are opened directly or through PatchHelper.
	 */
	abstract BufferedReader openFileBufferedReader(String fileName) throws FileNotFoundException;
	abstract void printHelp(Options options, int w, String s1, String s2, int i1, int j, boolean b2, OutputStream o)
			;

	/*
	 * method : initialize() parameters : command line parameters purpose : this
	 * method will read command line parameters into variables
	 */
	void initialize(String[] args) {

		// Below is main reader object available, from where multiple
		// methods can be called
		CommandLineParser cmdLineGnuParser = new GnuParser();
		//Initializing command line options
		setCommandLineOptions();
		
		// Catching parse exception
		try {
			// Options must already be registered by setCommandLineOptions; a ParseException goes
			// to the catch below, which prints help and exits with 1.
			CommandLine commandLine = cmdLineGnuParser.parse(options, args);
			// -h is handled before any other option or file is read, and exits with status 0.
			if (commandLine.hasOption("h")) {
				//print help and exit
				printHelp(options, 80, "DB Patch Help", "End of DB Patch Help  ", 3, 5, true, System.out);
				System.exit(0);
			}
			// Remembered because -d is rejected later when combined with -f.
			boolean configFilePassed = commandLine.hasOption("f");
			// -v only logs the revision text and exits with 0, before the config file or patch
			// list is read.
			if (commandLine.hasOption("v")){
				log.info(OUAFPatch.class.getName()+"  "+"$LastChangedRevision: 48600 $");
				//print revision and exit
				System.exit(0);
			}
			if (configFilePassed){
				String fileName = commandLine.getOptionValue("f");
				// Sets SchOwner, SchPwd, Dbname, have_password and opt_d from the file, so the
				// ORACLE branch below splits opt_d exactly as it would a -d value.
				loadPropsFromConfig(fileName);
			}
			// Read before check_tools_compatiblity because that step loads the patch list, which
			// opens the -p file when given.
			opt_p = commandLine.getOptionValue("p");
			// Check the Database Tools Patching Utility revision is compatible with all
			// patches requested
			check_tools_compatiblity();

			// Must run before any SQL, since ExecuteSql looks up the first keyword here;
			// GetDbCredential below already executes queries.
			initReservedWords();

			opt_n = commandLine.hasOption("n"); //No Generate Security
			opt_r = commandLine.hasOption("r");
			opt_q = commandLine.hasOption("q");
			opt_k = commandLine.hasOption("k");
			opt_i = commandLine.hasOption("i");
			opt_s = commandLine.hasOption("s");
			log.debug("opt_s (dev mode): " + opt_s);
			opt_c = commandLine.hasOption("c");
			opt_t = commandLine.getOptionValue("t"); //Target Database Type O/M/D
			// Throwing ParseException here reuses the catch below, so the user sees the help text
			// and the process exits with 1.
			if (commandLine.hasOption("d")) {
				//-f and -d cannot be combined together
				if(configFilePassed){
					log.error("Invalid parameters passed!");
					throw new ParseException("'-d' and '-f' are not allowed together!");
				}
				opt_d = commandLine.getOptionValue("d");
			}
			opt_u = commandLine.getOptionValue("u"); //A comma-separated list of database users where synonyms need to be created
			opt_o = commandLine.getOptionValue("o"); //Names of database roles with read and read-write privs

		} catch (ParseException e) {
			// Any option error prints the help text, logs the message and exits with 1.
			printHelp(options, 80, "DB Patch Help", "End of DB Patch Help  ", 3, 5, true, System.out);
			// oops, something went wrong
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			System.exit(1);
		}

		// Check all the command line parameters and ask user for the missing
		// ones.

		if (opt_t == null) {
			// Quiet mode cannot prompt, so a missing -t ends the run.
			if (opt_q) {
				log.error("Quiet mode requested without all database details (-t). Exiting...");
				System.exit(1);
			}			
			log.info("Enter the target database type (O/M/D) [O]: ");
			try {
				opt_t = in.readLine();
			} catch (IOException e) {
				log.error("Unable to read user input: "+e.getMessage()+" Exiting...");
				log.debug(e.getMessage(), e);
				System.exit(1);
			}
			// Only a prompted type is checked; an empty answer becomes O, and a -t value given on
			// the command line is used without this check.
			checkDatabaseType();
		}
		// Any type other than M or D, compared case-insensitively, keeps the ORACLE defaults set
		// in the fields.
		if ("M".equalsIgnoreCase(opt_t)) {
			targetDbType = "ODBC";
			SysDateFunc = "GETDATE()";
		}
		if ("D".equalsIgnoreCase(opt_t)) {
			targetDbType = "DB2";
			SysDateFunc = "current_timestamp";
		}
		// A CRollup file in the working directory has the same effect as -c.
		if (!opt_c) {
			File f = new File("CRollup");
			boolean exists = f.exists();
			if (exists)
				opt_c = true;
		}

		// Without -d the details are requested interactively by IntMode, which quiet mode forbids.
		if (opt_d == null) {
			if (opt_q) {
				log.error("Quiet mode requested without all database details (-d). Exiting...");
				System.exit(1);
			}				
			IntMode();
		}

		String strDBConnect = opt_d;

		// Only the ORACLE target connects here and resolves credentials; other types go straight
		// to loading IgDbErr.
		if ("ORACLE".equalsIgnoreCase(targetDbType)) {
			validateParameter("-d", strDBConnect);
			// Call connect to a particular Target Oracle SQL Database
			String[] targetInfo = strDBConnect.split(",[ ]*");
			String User = targetInfo[0];
			Dbname = targetInfo[1];
			String Pswd = "";
			// A third element is taken as the password only when none is known yet, so IntMode and
			// config-file passwords take precedence.
			if (targetInfo.length == 3 && !have_password) {
				Pswd = targetInfo[2];
				SchPwd = Pswd;
				have_password = true;
			}
			// With a console the password is read masked and the char array is blanked after
			// copying.
			if(Constants.CONSOLE != null && !have_password){
				char passwordChars[] = Constants.CONSOLE.readPassword("\nEnter the password for the " + User + " user:  ");
				for (int i = 0; i < passwordChars.length; i++) {
					Pswd += passwordChars[i];
				}
				Arrays.fill(passwordChars,' ');
				SchPwd = Pswd;
			}
			// Without a console the password is read as a plain line from standard input.
			if (Constants.CONSOLE == null && !have_password)  {
				log.info("\nEnter the password for the " + User + " user:  ");
				try {
					Pswd = in.readLine();
					SchPwd = Pswd;
				} catch (Exception e) {
					log.error("Unable to read user input: "+e.getMessage()+" Exiting...");
					log.debug(e.getMessage(), e);
					System.exit(1);
				}
			}
			// This first connection uses the login user's own credentials.
			if (!connectToTargetDb(User, SchPwd, Dbname))
				exitWithError(1);
			// Without -k, GetDbCredential swaps in the owner and password stored in CI_WFM_OPT and
			// the connection is committed and closed, so run reconnects as that owner; with -k the
			// login user and the connection stay as they are.
			if (!opt_k) {
				GetDbCredential(User); // This is used to get the db
										// credential (username, password)
										// maintained within the F1
										// configuration
				disconnectFromDb(0);
			} else
				SchOwner = User;
		}

		//Loading error file
		try {
			// IgDbErr must exist in the working directory; LoadIgError fills IgError from it and a
			// missing file ends the run.
			ERRFILE = openFileBufferedReader("IgDbErr");
			LoadIgError();
		} catch (FileNotFoundException e) {
			// Writing to Error log File
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			exitWithError(1, "\nUnable to open the file IgDbErr\n");
		}

	}

	/**
	 * ExecuteSql treats S and SE as queries and CT as a commit; applySQLFile starts collecting a
	 * statement at any of these keywords except SELECT and SET. Keys must be upper case because
	 * both callers upper-case the first word before looking it up.
	 */
	private void initReservedWords() {
		ResWord.put("SELECT", "S");
		ResWord.put("INSERT", "I");
		ResWord.put("UPDATE", "U");
		ResWord.put("UPDATETEXT", "U");
		ResWord.put("UPDATECLOB", "U");
		ResWord.put("DELETE", "D");
		ResWord.put("ALTER", "A");
		ResWord.put("CREATE", "C");
		ResWord.put("DROP", "DR");
		ResWord.put("GRANT", "G");
		ResWord.put("REVOKE", "R");
		ResWord.put("TRUNCATE", "T");
		ResWord.put("ANALYZE", "AN");
		ResWord.put("LOCK", "L");
		ResWord.put("COMMENT", "CO");
		ResWord.put("RENAME", "RE");
		ResWord.put("SET", "SE");
		ResWord.put("COMMIT", "CT");
		ResWord.put("DECLARE", "DE");
	}

	/*
	 * method : check_tools_compatiblity parameters : n/a purpose : this method
	 * will check that the requested patches are compatible with the version of
	 * the framework patch utility
	 */
	private void check_tools_compatiblity() {
		// The stream and Properties object are reused for every patch in the loop below.
		InputStream input = null;
		Properties prop = new Properties();
		String sftoolsversion = null;
		
		//Loading patches, this method can be called twice, no issues there
		loadPatchList();
		
		/*Here we iterate over the keyset of MPatch, 
		 * for every patch it's going to get the FWtoolsVersion contained in its sfix.ini file
		 * and use it on the method isRevisionOK to check that the required version is the same as the OUAF Patch Utility being ran
		 */
		Iterator<String> itr = MPatch.keySet().iterator();
		// Each patch listed in MPatch must have a readable sfix.ini in its own folder, or the run
		// ends.
		while (itr.hasNext()) {
			String patch = itr.next();
			// Check the variable FWToolsVersion inside file sfix.ini for every
			// sfix in CDXPatch.ini
			String sfixfile = patch + Constants.DIR_SEPARATOR + "sfix.ini";
			try {
				input = openFileInputStream(sfixfile);
			} catch (FileNotFoundException e) {
				log.error(e.getMessage());
				log.debug(e.getMessage(), e);
				exitWithError(1, "Unable to load Sfix.ini file:  " + e.toString());
			}
			try {
				prop.load(input);
			} catch (IOException e) {
				log.error("Unable to load properties from Sfix.ini file:  " + e.getMessage());
				log.debug(e.getMessage(), e);
				exitWithError(1);
			}
			// FWToolsVersion is optional; without it the compatibility check is skipped with a
			// warning.
			sftoolsversion = prop.getProperty("FWToolsVersion");
			// split sftoolsversion by decimal point into an array and see if we
			// have a patch number
			if (sftoolsversion != null) {
				// Only a six-part value carries a revision: for "V4.4.0.2.1.50000" the last part
				// "50000" is the required revision and "V4.4.0.2.1" the version prefix; values
				// with other part counts are accepted unchecked.
				String[] versionArray = sftoolsversion.split("\\.");
				if (versionArray.length == 6) {
					String patchRev = versionArray[5];
					// The prefix is everything before the last dot, which for a six-part value
					// equals the first five parts.
					if (!isRevisionOK(sftoolsversion.substring(0, sftoolsversion.lastIndexOf(".")), patchRev)) {
						log.error("Patch " + patch
								+ " requires a Database Tools Patching Utility with revision " + patchRev
								+ " or greater");
						exitWithError(1);

					}
				}
			} else {
				log.warn(
						"Warning variable: FWToolsVersion in File Sfix.ini is not populated  - Skipping Version Check");
			}
		}
	}

	/*
	 * method : isRevisionOK parameters : sftoolsversion, patchRev purpose : this
	 * routine will return true if the sftoolsversion and utility version match and
	 * the utility has a equal or greater revision compared to patchRev
	 */
	private boolean isRevisionOK(String sftoolsversion, String patchRev) {
		// The version prefix must equal this literal exactly, including the leading V; any other
		// prefix ends the run.
		if(!"V4.4.0.2.1".equals(sftoolsversion)){
			log.error("Patch version" + sftoolsversion + " must match Database Tools Patching Utility version " + "V4.4.0.2.1" + " when a revision is specified in the patch");
			exitWithError(1);
		}			
	    // Splitting the keyword text on spaces leaves the revision number as the second token.
	    String[] revArray = "$LastChangedRevision: 48600 $".split(" ");
	    String toolsRev = revArray[1];
	    // And if the patch revision is less then it's okay
		try{
	    	// Equal revisions pass; only a tool revision lower than the patch's required one
	    	// fails.
	    	if ( Integer.parseInt(toolsRev)  <  Integer.parseInt(patchRev) ){
	    		return false;
	    	}
		} catch (NumberFormatException nfe) {
			log.error("Error comparing revision of utility and patch");
			log.debug(nfe.getMessage(), nfe);
			return false;
		}

	    return true;
	}

	/**
	 * Entry point; any exception thrown by initialize or run, including index errors from
	 * malformed input, is logged and ends the process with status 1.
	 */
	protected void run(String[] args) {
		try {
			initialize(args);
			run();
		} catch (Exception e) {
			log.error("Error occurred while executing "+getClass().getName());
			log.debug(e.getMessage(),e);
			System.exit(1);
		} 
	}
	
	/**
	 * Runs the whole patch sequence after initialize; every path ends in GraceExit or an exit
	 * hook.
	 */
	protected void run() {

		String CONT = "N";

		// Also fills RupFiles, which LoadRupIni needs.
		boolean isrollup = IsRollup();

		// Reloads the list and puts every listed patch back to status "0" before validation and
		// sorting.
		loadPatchList();

		if ("ORACLE".equalsIgnoreCase(targetDbType)) {
			try {
				// After GetDbCredential the connection is closed, so the stored owner reconnects
				// here; with -k the original connection is still open and reused.
				if (conn.isClosed()) {
					if (!connectToTargetDb(SchOwner, SchPwd, Dbname)) {
						log.error("Unable to connected to given DB "+Dbname);
						exitWithError(1);
					}						
				}
			} catch (SQLException sql) {
				log.error("Error occured while accessing DB connection : "+sql.getMessage());
				log.debug(sql.getMessage(),sql);
				System.exit(1);
			}
			// Makes dbUser equal to SchOwner, so CheckDBARole returns 1 without querying.
			dbUser = SchOwner;
		} else {
			// connectToTargetDb returns false for ODBC and DB2, so those targets always stop here.
			if (!connectToTargetDb("", "", "")) {
				exitWithError(1);
			}
		}

		// A result of 0 means the session lacks the DBA role.
		if (CheckDBARole() == 0) {
			log.error("\nUser " + dbUser + " does not have DBA role");
			GraceExit(1);
		}

		// Setting current schema
		setCurrentSchema();

		// Loads the upgrade path.. Validates DB version.
		if (isrollup) {
			// Order matters: owners come from the rollup files, then their versions are fetched
			// with suffix, then each is matched against FROMVERSION.
			LoadRupIni();
			getDbVerforALL();
			ValidateVer();
		}

		// Loads storage information and if invalid storage info found
		// displays error and exits.
		boolean storageFileExists = loadStorageInfo();
		// Tablespaces are checked only when storage.par exists and the target is not DB2.
		if (storageFileExists)
			VerifyTableSpaces();

		// P or C; ProcessPatches and ProcessSchemaFiles skip patches without scripts on C, and
		// UpdateDBVer runs only on P.
		SchemaType = getSchemaType();

		// Fills MIni and MPreReq and checks each patch's VERSION against the suffix-less release
		// id.
		loadParFile(); // Loading par file for all patches to be applied

		// May mark completed patches as "1" and aborts when a prerequisite or co-requisite is
		// neither applied nor listed.
		ValidatePatches(); // Validation for patches to be applied based on
							// precedence

		if (opt_q)
			CONT = "Y";
		else {
			// Empty start value makes the loop ask until the upper-cased answer is exactly Y or N.
			CONT = "";
			while (!"Y".equals(CONT) && !"N".equals(CONT)) {
				try {
					log.info("Ready to process patches, Do you want to continue? (Y/N): ");
					CONT = in.readLine().toUpperCase();
				} catch (IOException e) {
					log.error("Error getting user input");
					log.debug(e.getMessage(),e);
					System.exit(1);
				}
			}
		}

		// Patches are sorted only after confirmation, since SortPatches marks each sorted patch
		// "1".
		if ("Y".equalsIgnoreCase(CONT)) {
			SortPatches();
			if ("DB2".equalsIgnoreCase(targetDbType))
				ProcessSchemaFiles();
			// Patch Processing
			ProcessPatches();

			log.info("\nPatch applied successfully..\n");
			
			// The file is looked up in the working directory; without it the About-window product
			// row is left unchanged.
			String mpversionfile = "cloudversion.properties";
			if (Files.exists(Paths.get(mpversionfile))) {
				boolean isUpdated = updateMPversion(mpversionfile);
				if (isUpdated) {
					log.info("MP version details are updated for About window.\n");
				} else {
					log.error("Error while updating MP version details for About window.\n");
				}
			}

			// Generate security when new database objects were created
			if (ddl_chk) {
				// Security is generated by default once new objects were created; -n turns it off.
				String CONT_SEC = "Y";
				if (opt_n) {
					CONT_SEC = "N";
				}

				if (!"N".equalsIgnoreCase(CONT_SEC)) {
					GenerateSecurity();
				} else {
					log.info(
							"\nPatch applied successfully without generating security for new database objects..\n");
				}

			}

			// Release suffixes are written only after a rollup on a production schema and only
			// without -c.
			if (isrollup && "P".equalsIgnoreCase(SchemaType) && !opt_c) {
				UpdateDBVer();
			}

			// Commits, closes the connection and exits with 0.
			GraceExit(0);
		}

		// A "N" answer ends with status 2 after committing.
		if (!"Y".equalsIgnoreCase(CONT))
			GraceExit(2);

	} // Routine End

	/**
	 * Matches whole file names ending in rollup.ini, case-insensitive, for example "SP_Rollup.INI"
	 * or "rollup.ini".
	 */
	private boolean IsRollup() {
		Pattern p = Pattern.compile(".*rollup\\.ini", Pattern.CASE_INSENSITIVE);

		String path = ".";

		Vector<String> list = new Vector<>();
		File folder = new File(path);
		// Only regular files directly in the working directory are considered.
		File[] listOfFiles = folder.listFiles();
		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile()) {
				String fileName = listOfFiles[i].getName();

				Matcher m = p.matcher(fileName);
				if (m.matches())
					list.add(fileName);
			}
		}
		RupFiles = list.toArray(new String[list.size()]);
		// Returns true when at least one rollup file was found.
		if (RupFiles.length < 1)
			return false;
		else
			return true;
	}

	/**
	 * Reads the owner and password stored in CI_WFM_OPT under F1_DBCONINFO and makes them the
	 * schema credentials.
	 */
	private void GetDbCredential(String user) {
		String sql = "";
		String wfmUser;
		String tblOwner;
		String[] results;

		// The F1DU row holds the owner name; no row means the login user cannot see the table and
		// the run ends.
		sql = "select WFM_OPT_VAL from CI_WFM_OPT where EXT_OPT_TYPE='F1DU' and WFM_NAME='F1_DBCONINFO'";
		results = ExecuteSql(sql);

		if(results.length == 0){
			log.error("The user " + user + " does not have the proper access to apply the patch");
			exitWithError(1);
		}
		wfmUser = results[0];
		// A login user other than the stored owner must own a synonym CI_WFM_OPT that points to
		// the stored owner; otherwise the run ends.
		if (!wfmUser.equalsIgnoreCase(user)) {
			sql = "select table_owner from all_synonyms where synonym_name='CI_WFM_OPT' and owner='"
					+ user.toUpperCase() + "'";
			results = ExecuteSql(sql);
			if(results.length == 0){
				log.error("'Invalid user in WFM_OPT_VAL ("+wfmUser+"). Synonym "+user+".CI_WFM_OPT does not exist");
				exitWithError(1);
			}
			tblOwner = results[0];
			if (!wfmUser.equalsIgnoreCase(tblOwner)) {
				log.error("You are attempting to connect to a schema that is not related to the synonyms you own. "
						+ "Command line user=" + user + ", WFM_OPT_VAL=" + wfmUser + ", table owner=" + tblOwner);
				exitWithError(1);
			}
		}
		// From here on SchOwner is the stored owner, not the login user.
		SchOwner = wfmUser;
		sql = "select WFM_OPT_VAL from CI_WFM_OPT where EXT_OPT_TYPE='F1DP' and WFM_NAME='F1_DBCONINFO'";
		// The F1DP row is passed through PatchHelper.DecryptPswd; an empty result makes the index
		// throw, which run(String[]) turns into exit status 1.
		SchPwd = PatchHelper.DecryptPswd(ExecuteSql(sql)[0]);

	}

	/**
	 * Parses each rollup file into MRup, requires four keys, and copies the trimmed values into
	 * MRupAll keyed by OWNER.
	 */
	private void LoadRupIni() {
		String[] RupArr = null;
		String RupKey = "";
		String RupFH = "";

		for (int i = 0; i < RupFiles.length; i++) {
			RupFH = RupFiles[i];

			BufferedReader RUPFILE = null;
			try {
				RUPFILE = PatchHelper.openFileBufferedReader(RupFH);
			} catch (FileNotFoundException e) {
				log.error("\n: Unable to open the rollup parameter file: " + RupFH + "  " + e.getMessage());
				log.debug(e.getMessage(), e);
			}

			// ".+=*" matches any non-empty line, so only blank lines and comment lines are
			// skipped.
			Pattern p = Pattern.compile(".+=*", Pattern.CASE_INSENSITIVE);

			if (RUPFILE != null) {
				String input;

				try {
					while ((input = RUPFILE.readLine()) != null) {
						input = input.trim();
						if (input.startsWith("#") || input.startsWith("--"))
							continue;
						Matcher m = p.matcher(input);
						if (!m.matches())
							continue;

						// Proceed with the current token
						RupArr = input.split("=");
						// Keys are upper-cased; the value is the text between the first and second
						// '=', untrimmed until the required keys are trimmed below.
						RupKey = RupArr[0].trim().toUpperCase();
						try {
							// A line without '=' leaves no value part, so its key is stored with a
							// single space; "OWNER=C1" gives OWNER -> "C1", "NOTE" gives NOTE -> "
							// ".
							MRup.put(RupKey, RupArr[1]);
						} catch (ArrayIndexOutOfBoundsException x) {
							log.debug(x.getMessage(),x);
							MRup.put(RupKey, " ");
						}
					}
				} catch (IOException e) {
					errMessage += "Unable to read file: " + RupFH + e.getMessage();
					log.error("\n: Unable to read file: " + RupFH + e.getMessage());
					log.debug(e.getMessage(), e);

				}
			}

			// FROMVERSION, TOVERSION, SERVICEPACK and OWNER must all be present, counting any left
			// over from an earlier file in MRup.
			if (MRup.get("FROMVERSION") == null) {
				log.error("\nParameter File has invalid format\n");
				exitWithError(1);
			}

			if (MRup.get("TOVERSION") == null) {
				log.error("\nParameter File has invalid format\n");
				exitWithError(1);
			}

			if (MRup.get("SERVICEPACK") == null) {
				log.error("\nParameter File has invalid format\n");
				exitWithError(1);

			}

			if (MRup.get("OWNER") == null) {
				log.error("\nParameter File has invalid format\n");
				exitWithError(1);

			}

			// The four required values are trimmed in place before being copied, so " C1 " becomes
			// "C1".
			String strTrim = MRup.get("FROMVERSION").trim();
			MRup.put("FROMVERSION", strTrim);

			strTrim = MRup.get("TOVERSION").trim();
			MRup.put("TOVERSION", strTrim);

			strTrim = MRup.get("SERVICEPACK").trim();
			MRup.put("SERVICEPACK", strTrim);

			strTrim = MRup.get("OWNER").trim();
			MRup.put("OWNER", strTrim);

			// To capture the list of unique owner
			dbowners.put(MRup.get("OWNER"), "1");

			// Each file is keyed by its owner; FROMVERSION may hold several ';'-separated
			// versions.
			String owner = MRup.get("OWNER");
			HashMap<String, String> map = new HashMap<>();

			map.put("FROMVERSION", MRup.get("FROMVERSION"));
			map.put("TOVERSION", MRup.get("TOVERSION"));
			map.put("SERVICEPACK", MRup.get("SERVICEPACK"));
			map.put("OWNER", MRup.get("OWNER"));
			// A second file with the same owner replaces the first one's values.
			MRupAll.put(owner, map);

			try {
				if (RUPFILE != null)
					RUPFILE.close();
			} catch (IOException e) {
				log.error("\n: Unable to Close file:  " + RUPFILE + " " + e.toString());
				log.debug(e.getMessage(), e);

			}

		}

	}

	/**
	 * For each rollup owner, the current version with suffix must equal one of the ';'-separated
	 * FROMVERSION entries, compared case-insensitively.
	 */
	private void ValidateVer() {
		// Validates the DB version against what is mentioned in the rup file
		// AND validates the path

		String dbowner = "";
		// Stays 1 when no entry matches, which aborts; it is set to 0 on the first match.
		int Is_Upgradable = 0;
		String DbVer = "";

		Iterator<String> itr = dbowners.keySet().iterator();
		while (itr.hasNext()) {
			dbowner = itr.next();

			String strFromVersion = (String) MRupAll.get(dbowner).get("FROMVERSION");

			String LUpgPath[] = strFromVersion.split(";");

			/* get the version */
			DbVer = DbVersions.get(dbowner);
			Is_Upgradable = 1;
			for (int i = 0; i < LUpgPath.length; i++) {
				String UVersion = LUpgPath[i];

				if (UVersion.equalsIgnoreCase(DbVer)) {
					Is_Upgradable = 0;
					break;
				}
			}

			if (Is_Upgradable != 0) {
				log.error("\nThe target database is at version " + DbVer + "(" + dbowner
						+ ") which is not supported by this Service Pack process");
				GraceExit(1);
			}

		}

	}

	/**
	 * Writes SERVICEPACK into RELEASE_ID_SFX for each rollup owner, committing after each update.
	 */
	private void UpdateDBVer() {
		String dbowner = "";
		Iterator<String> itr = dbowners.keySet().iterator();
		while (itr.hasNext()) {
			dbowner = itr.next();
			// Get Release ID and SFX
			String update = (String) MRupAll.get(dbowner).get("SERVICEPACK");
			// An empty SERVICEPACK leaves that owner's suffix unchanged.
			if ((update == null) || (update.isEmpty()))
				continue;
			String sql = "UPDATE CI_INSTALL_PROD SET RELEASE_ID_SFX='" + MRupAll.get(dbowner).get("SERVICEPACK")
					+ "' where OWNER_FLG = '" + dbowner + "'";
			ExecuteSql(sql);
			commit();
		}
	}

	/**
	 * Reads storage.par lines such as "cisadm:ci_acct:cists_01": the first two fields form the
	 * Storage key "CISADM:CI_ACCT", the third is the value, and its upper-case form "CISTS_01"
	 * goes into MTS.
	 */
	private boolean loadStorageInfo() {

		// Returns false only when the file is absent or the target is DB2; a read error still
		// returns true.
		if (!new File("storage.par").exists()) {
			return false;
		}

		// Storage File is not supported for DB2 target
		if ("DB2".equalsIgnoreCase(targetDbType))
			return false;

		String[] TSArr = null;
		String TSKey = "";
		String StoKey = "";
		BufferedReader STORAGEFILE = null;
		try {
			STORAGEFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File("storage.par"))));
			String input;
			while ((input = STORAGEFILE.readLine()) != null) {
				input = input.trim();
				if (input.startsWith("#") || input.startsWith("--"))
					continue;

				// Allowing comments at the end of the line too
				int endIndex = input.indexOf('#');
				if (endIndex != -1)
					input = input.substring(0, endIndex);

				input = input.trim();

				// A blank line or a line with fewer than three fields throws here; the catch logs
				// it and the remaining lines are not read.
				TSArr = input.split(":");
				StoKey = TSArr[0] + ":" + TSArr[1];
				StoKey = StoKey.trim().toUpperCase();
				Storage.put(StoKey, TSArr[2]);

				TSKey = TSArr[2].trim().toUpperCase();
				if (MTS.get(TSKey) == null)
					MTS.put(TSKey, "1");
			}
			STORAGEFILE.close();

		} catch (Exception e) {
			log.error("Unable to open the storage parameter file storage.par" + e.getMessage());
			log.debug(e.getMessage(), e);
		}

		return true;

	}

	/**
	 * Each tablespace named in storage.par must exist in dba_tablespaces; the first missing one
	 * aborts the run.
	 */
	private void VerifyTableSpaces() {

		Iterator<String> itr = MTS.keySet().iterator();

		while (itr.hasNext()) {
			String TSKey = itr.next();

			int retval = 0;
			try {
				// A non-numeric count is treated as 0, which also aborts.
				retval = Integer.parseInt(
						ExecuteSql("select count(*) from " + "dba_tablespaces where tablespace_name = '" + TSKey + "'")[0]);
			} catch (NumberFormatException e) {
			}

			if (retval == 0) {
				log.error("\nTablespace " + TSKey + " in the storage file does not exist in the database");
				GraceExit(1);

			}

		}

		return;

	}

	/**
	 * Orders patches so that a pending prerequisite comes first, by repeated passes over MPatch
	 * until a pass finds nothing pending.
	 */
	private void SortPatches() {

		int chk = 0;
		int gonext = 0;
		String prereq = "";
		Vector<String> patchList = new Vector<>();

		do {
			chk = 0;
			Iterator<String> itr = MPatch.keySet().iterator();
			while (itr.hasNext()) {
				String patch = itr.next();

				log.debug("Sorting patch: " + patch);

				gonext = 0;
				// Skip patches that are already sorted or skipped
				if ("1".equals(MPatch.get(patch)))
					continue;
				// Set whenever a pending patch is seen, even if it is deferred, so another pass
				// follows.
				chk = 1;
				// A PREREQSR of "*" means no prerequisites.
				if (!"*".equals(MIni.get(patch).get("PREREQSR"))) {
					Iterator itr2 = MPreReq.get(patch).keySet().iterator();
					while (itr2.hasNext()) {
						prereq = (String) itr2.next();
						// Only a prerequisite listed in MPatch with status "0" defers the patch;
						// one that is unlisted or already "1" does not.
						if (MPatch.get(prereq) != null && "0".equals(MPatch.get(prereq))) {
							gonext = 1;
							break;
						}
					}
					if (gonext == 1)
						continue;
				}

				// Example: A needs B, both pending; if A comes first, pass one defers A and takes
				// B, pass two takes A, pass three finds nothing pending and stops.
				patchList.add(patch);
				MPatch.put(patch, "1");
			}

			log.debug("patchlist size: " + patchList.size());

		} while (chk != 0);

		// Patches already marked "1" before sorting, such as completed ones from ValidatePatches,
		// never enter LPatch.
		LPatch = patchList.toArray(new String[patchList.size()]);

		return;

	}

	/**
	 * Builds "servicename = release mpnumber" from the properties file and writes it as the
	 * product name of the CI_INSTALL_PROD row with INSTALL_OPT_ID 11111.
	 */
	private boolean updateMPversion(String filename) {

		log.debug("updateMPversion() : Reading data from input file : " + filename);
		List<String> lines = new ArrayList<>();
		try (BufferedReader br = Files.newBufferedReader(Paths.get(filename))) {
			lines = br.lines().collect(Collectors.toList());
		} catch (IOException e) {
			log.error("Exception while reading the file : " + e.getMessage());
			return false;
		}
		String release = null;
		String mpnumber = null;
		String servicename = null;
		String productName = null;
		for (String line : lines) {
			// Lines are matched by prefix and the value is the text after the first '=', trimmed;
			// servicename also loses its double quotes.
			if (line.startsWith("release")) {
				release = line.split("=")[1].trim();
			}
			if (line.startsWith("mpnumber")) {
				mpnumber = line.split("=")[1].trim();
			}
			if (line.startsWith("servicename")) {
				servicename = line.split("=")[1].trim();
				servicename = servicename.replace("\"", "");
			}
		}
		// For servicename="Cloud Svc", release=4.4 and mpnumber=MP2 this gives "Cloud Svc = 4.4
		// MP2"; an absent key appears as the text null.
		productName = servicename + " = " + release + " " + mpnumber;
		// Reject product names longer than 200 characters
		if (productName.length() > 200) {
			log.error("Error updating product name as : " + productName);
			log.error("The product name for About window exceeds 200 characters.");
			return false;
		}
		String select = "SELECT PRODUCT_NAME FROM CI_INSTALL_PROD WHERE OWNER_FLG = 'CL  ' and INSTALL_OPT_ID = '11111'";
		String[] dbEntry = ExecuteSql(select);
		String sql = null;
		// No existing row inserts a new one; exactly one row updates it in place.
		if (dbEntry.length == 0) {
			log.info("Insering the product name for About window : " + productName);
			sql = "INSERT INTO CI_INSTALL_PROD ( INSTALL_OPT_ID,OWNER_FLG,RELEASE_ID,COMP_STATUS_FLG,UPDATE_DTTM,VERSION,SORT_SEQ,BUILD_NBR,PATCH_NBR,DISPLAY_SW,PRODUCT_NAME,RELEASE_ID_SFX,PROD_TYPE_FLG  )  VALUES ('11111','CL  ','"
					+ release + "','COMP',sysdate,1,99,'000','000','Y','" + productName
					+ "','    ','    '  )";
		} else if (dbEntry.length == 1) {
			log.info("Updating the product name for About window from '" + dbEntry[0] + "' to '" + productName + "'");
			sql = "UPDATE CI_INSTALL_PROD SET INSTALL_OPT_ID = '11111',OWNER_FLG = 'CL  ',RELEASE_ID = '" + release
					+ "',COMP_STATUS_FLG = 'COMP',UPDATE_DTTM = sysdate,VERSION = 1,SORT_SEQ = 99,BUILD_NBR = '000',"
					+ "PATCH_NBR = '000',DISPLAY_SW = 'Y',PRODUCT_NAME = '" + productName + "',"
					+ "RELEASE_ID_SFX = '    ', PROD_TYPE_FLG = '    ' WHERE INSTALL_OPT_ID = '11111' AND OWNER_FLG = 'CL  '";
		}
		ExecuteSql(sql);
		// The error flag from ExecuteSql is the only failure signal here, since it returns an
		// array rather than throwing.
		if (error) {
			log.error("ExecuteSql ended in error.");
			return false;
		}

		// Every row whose OWNER_FLG differs from 'CL' is hidden, leaving the row written above as
		// the displayed product.
		sql = "UPDATE CI_INSTALL_PROD SET DISPLAY_SW ='N' where OWNER_FLG <> 'CL'";
		ExecuteSql(sql);

		if (error) {
			log.error("ExecuteSql for update ended in error.");
			return false;
		}

		// Commits both statements together.
		commit();
		return true;
	}

	/**
	 * Applies the sorted patches in LPatch order, skipping ones without conversion scripts or with
	 * an unsupported language.
	 */
	private void ProcessPatches() {

		String tmpvar;
		String CONT = "N";
		String sql;
		int chk;

		// Non-ORACLE targets ask about server-side scripts unless quiet mode is on, repeating the
		// question until the answer is Y or N.
		if (!"ORACLE".equalsIgnoreCase(targetDbType) && (!opt_q)) {
			log.warn("\n\nThere may be server side scripts in " + SCHDIR
					+ " for this fix, did you apply them? (Y/N) ");
			try {
				CONT = in.readLine();
				while (!"Y".equalsIgnoreCase(CONT) && !"N".equalsIgnoreCase(CONT)) {
					log.warn("\n\nThere may be server side scripts in " + SCHDIR
							+ " for this fix, did you apply them? (Y/N) ");
					CONT = in.readLine();
				}
			} catch (IOException e) {
				log.error("Unable to read user input " + e.getMessage());
				log.debug(e.getMessage(), e);
				System.exit(1);
			}
			if (!"N".equalsIgnoreCase(CONT)) {
				log.error(
						"\nServer-side scripts must be executed before the system data changes. Apply them before continuing with this process");
				GraceExit(1);

			}
		}

		tmpvar = "";
		sql = "";
		int i = 0;
		chk = 0;

		log.debug("Total patches: " + LPatch.length);

		while (i < LPatch.length) {
			String patch = LPatch[i];

			log.debug("Processing patch: " + patch);

			// On a conversion schema a patch without Scripts or SqlPatch.lst is skipped; on a
			// production schema either absence aborts.
			if ("C".equalsIgnoreCase(SchemaType)) {
				tmpvar = patch + Constants.DIR_SEPARATOR + "Scripts";
				if (!new File(tmpvar).exists()) {
					log.info("\n--SF " + patch + " does not have changes for Conversion schema\n");
					i++;
					continue;
				}
				tmpvar = patch + Constants.DIR_SEPARATOR + "Scripts" + Constants.DIR_SEPARATOR + "SqlPatch.lst";
				if (!new File(tmpvar).exists()) {
					log.info("\n--SF " + patch + " does not have changes for Conversion schema\n");
					i++;
					continue;
				}
			} else {
				tmpvar = patch + Constants.DIR_SEPARATOR + "Scripts";
				if (!new File(tmpvar).exists()) {
					log.error("\n--Folder " + tmpvar + " is missing\n");
					GraceExit(1);
				}
				tmpvar = patch + Constants.DIR_SEPARATOR + "Scripts" + Constants.DIR_SEPARATOR + "SqlPatch.lst";
				if (!new File(tmpvar).exists()) {
					log.error("\n--File " + tmpvar + " is missing\n");
					GraceExit(1);
				}
			}

			// A LANG other than "*" must exist in CI_LANGUAGE with SUPPORT_SW='Y'; otherwise the
			// patch is skipped with a warning.
			if (!"*".equals(MIni.get(patch).get("LANG"))) {
				chk = 0;
				sql = "SELECT 1 FROM CI_LANGUAGE WHERE LANGUAGE_CD = '" + MIni.get(patch).get("LANG")
						+ "' AND SUPPORT_SW='Y'";
				try {
					String[] chkarr = ExecuteSql(sql);
					// An empty result or non-numeric value leaves chk at 0, so the patch is
					// skipped.
					chk = Integer.parseInt(chkarr[0]);
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				}

				if (chk == 0) {
					log.warn("\n" + patch + " contains a non-English (" + MIni.get(patch).get("LANG")
							+ " language specific data changes. This language is not supported in your database\n");
					i++;
					continue;
				}
			}

			// Runs every listed script of the patch with restart tracking.
			ApplyPatch(patch);

			// A reports folder only produces a warning, and a pause unless quiet mode is on.
			tmpvar = patch + Constants.DIR_SEPARATOR + "reports";
			if (new File(tmpvar).exists()) {
				log.warn("\nSF " + patch
						+ " includes database changes for Reports module. Apply them if you have installed Reports module.");
				if (!opt_q) {
					log.info("\nPress <Enter> to continue ...");
					try {
						in.readLine();
					} catch (IOException e) {
						log.error("Unable to read user input: "+e.getMessage());
						log.debug(e.getMessage(), e);
						System.exit(1);
					}
				}
			}

			i++;

		}
	}

	/**
	 * Rebuilds SCHDIR/SqlPatch.lst from the '%' entries of every patch, in LPatch order.
	 */
	private void ProcessSchemaFiles() {
		log.info("\nExtracting Server-side script files\n");

		String tmpvar = SCHDIR + Constants.DIR_SEPARATOR + "SqlPatch.lst";
		// Runs through OSExec so the file is created or overwritten before entries are appended.
		if (!OSExec("echo # > " + tmpvar)) {
			log.error("\nError occured while initializing " + tmpvar + "\n");
			GraceExit(1);
		}

		for (int i = 0; i < LPatch.length; i++) {
			String patch = LPatch[i];

			// The same skip and abort rules as ProcessPatches apply to the Scripts folder and its
			// list file.
			if ("C".equalsIgnoreCase(SchemaType)) {
				tmpvar = patch + Constants.DIR_SEPARATOR + "Scripts";
				if (!new File(tmpvar).exists()) {
					log.info("\n--SF " + patch + " does not have changes for Conversion schema\n");
					continue;
				}
				tmpvar = patch + Constants.DIR_SEPARATOR + "Scripts" + Constants.DIR_SEPARATOR + "SqlPatch.lst";
				if (!new File(tmpvar).exists()) {
					log.info("\n--SF " + patch + " does not have changes for Conversion schema\n");
					continue;
				}
			} else {
				tmpvar = patch + Constants.DIR_SEPARATOR + "Scripts";
				if (!new File(tmpvar).exists()) {
					log.error("\nFolder " + tmpvar + " is missing\n");
					GraceExit(1);
				}
				tmpvar = patch + Constants.DIR_SEPARATOR + "Scripts" + Constants.DIR_SEPARATOR + "SqlPatch.lst";
				if (!new File(tmpvar).exists()) {
					log.error("\nFile " + tmpvar + " is missing\n");
					GraceExit(1);
				}
			}

			// Appends this patch's '%' entries to the shared list.
			this.ExtractFiles(patch);

		}
	}

	/**
	 * Collects '%'-prefixed entries from the patch's SqlPatch.lst and appends each, without the
	 * '%', to SCHDIR/SqlPatch.lst.
	 */
	private void ExtractFiles(String patch) {

		String input = null;
		String[] FileList = null;

		String tmpvar = patch + Constants.DIR_SEPARATOR + "Scripts" + Constants.DIR_SEPARATOR + "SqlPatch.lst";

		BufferedReader LSTFILE = null;
		try {
			LSTFILE = PatchHelper.openFileBufferedReader(tmpvar);

			Vector<String> fList = new Vector<>();

			while ((input = LSTFILE.readLine()) != null) {
				input = input.trim();

				// Allowing comments at the end of the line too
				int endIndex = input.indexOf('#');
				if (endIndex != -1)
					input = input.substring(0, endIndex);

				if (input != null) {
					int idx = input.indexOf(' ');
					if (idx != -1) {
						input = input.substring(0, idx);
					}
				}

				// Only '%' entries are kept here; ApplyPatch takes the others.
				if (input != null && !"".equals(input) && input.startsWith("%")) {
					input = input.substring(1);
					fList.add(input);
				}
			}
			FileList = fList.toArray(new String[fList.size()]);
			LSTFILE.close();

		} catch (Exception e) {
			log.error("\nUnable to open file " + tmpvar + " file, Cannot proceed further ...");
			log.debug(e.getMessage(), e);
			GraceExit(1);
		}

		if (FileList != null) {
			for (int i = 0; i < FileList.length; i++) {

				String script = "";

				script = FileList[i];

				tmpvar = SCHDIR + Constants.DIR_SEPARATOR + "SqlPatch.lst";
				// CREATE with APPEND adds lines without truncating the list started by
				// ProcessSchemaFiles.
				try {
					Files.write(Paths.get(tmpvar), (script + System.lineSeparator()).getBytes(),
							StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				} catch (Exception e) {
					log.debug(e.getMessage(), e);
					log.error("\n--Error occured setting " + tmpvar + " for " + patch + "\n");
					GraceExit(1);
				}

			}
		}
	}

	/**
	 * Asks for connection details when -d is absent and stores them in opt_d in the layout
	 * initialize expects.
	 */
	private void IntMode() {
		String opt="";
		try{
			if ("ORACLE".equalsIgnoreCase(targetDbType)){
					// Constants.CONSOLE is used directly, so this path needs a console.
					opt =  Constants.CONSOLE.readLine("\n\nEnter the username that owns the schema: ");
					opt_d = opt;
					// A blank user name prints help and exits with 1.
					if (!checkString(opt)) {
						printHelp(options, 80, "DB Patch Help", "End of DB Patch Help  ", 3, 5, true, System.out);
						System.exit(1);
					}
					char[] passwordChars = Constants.CONSOLE.readPassword("\nEnter the password for the " + opt + " user:  ");
					String Pswd = "";
					for (int i = 0; i < passwordChars.length; i++) {
						Pswd+=passwordChars[i];
					}
					Arrays.fill(passwordChars,' ');
					SchPwd = Pswd;
					// Marking the password as known keeps initialize from asking again; opt_d
					// therefore carries only user and connection string.
					have_password = true;
					log.info("Enter the name of the Oracle Database Connection String: ");
					String connectionString = in.readLine();
					if (!checkString(connectionString)){
						log.error(" You need to enter the name of the Oracle Database Connection String");
						exitWithError(1);
					}
					// isConnectionStringValid returns true on every path, so this exit is not
					// reached.
					if (!isConnectionStringValid(connectionString))
						System.exit(1);
					// Result for the ORACLE target: "user,connection string".
					opt_d += ","+connectionString;
					return;
			} else if ("DB2".equalsIgnoreCase(targetDbType)){
				log.info("Enter the name of a DB2 user with read-write privileges on the schema: ");
				// DB2 and ODBC answers are joined as four comma-separated values in the order
				// asked.
				opt_d = in.readLine();
				log.info("Enter the password for the "+opt_d+" user: ");
				opt_d += "," + in.readLine();
				log.info("Enter the location: ");
				opt_d += "," + in.readLine();
				log.info("Enter the schema name: ");
				opt_d += "," + in.readLine();
				return;
			} else if ("ODBC".equalsIgnoreCase(targetDbType)){
				log.info("Enter the name of the MS SQL Server administrator account:  ");
				opt_d = in.readLine();
				log.info("Enter the password for MS SQL Server administrator account:  ");
				opt_d += "," + in.readLine();
				log.info("Enter the name of the ODBC Connection: ");
				opt_d += "," + in.readLine();
				log.info("Enter the name of the Database: ");
				opt_d += "," + in.readLine();
				return;
			}
		}catch(IOException e){
			log.error("Error getting parameters");
			log.debug(e.getMessage(),e);
			System.exit(1);
		}

	}

	private String dbRegex(String stmt) {

		String retString = stmt;

		if ("ODBC".equalsIgnoreCase(targetDbType)) {
			retString = retString.replaceAll("\\@\\@TUGBU_CONCAT\\@\\@", "+");
			retString = retString.replaceAll("\\@\\@TUGBU_NULL\\(([^\\)]+)?\\)\\@\\@", "NULL");
			retString = retString.replaceAll("\\@\\@TUGBU_SYSDATE\\@\\@", "GETDATE()");

		} else if ("DB2".equalsIgnoreCase(targetDbType)) {
			retString = retString.replaceAll("\\@\\@TUGBU_CONCAT\\@\\@", "||");
			retString = retString.replaceAll("\\@\\@TUGBU_NULL\\(([^\\)]+)?\\)\\@\\@", "CAST\\(NULL AS \\1\\)");
			retString = retString.replaceAll("\\@\\@TUGBU_SYSDATE\\@\\@", "current date");

		} else { // Assumed the target is an Oracle database
			// ORACLE example: "A @@TUGBU_CONCAT@@ B" becomes "A || B", "@@TUGBU_NULL(CHAR)@@"
			// becomes "NULL", "@@TUGBU_TODATE(x,'fmt')@@" becomes "TO_DATE(x,'fmt')", and
			// "@@TUGBU_SYSDATE@@" becomes "SYSDATE".
			retString = retString.replaceAll("\\@\\@TUGBU_CONCAT\\@\\@", "||");
			retString = retString.replaceAll("\\@\\@TUGBU_NULL\\(([^\\)]+)?\\)\\@\\@", "NULL");
			// The group stops at the first ')', so the arguments inside TODATE cannot contain a
			// closing parenthesis.
			retString = retString.replaceAll("\\@\\@TUGBU_TODATE\\(([^\\)]+)?\\)\\@\\@", "TO_DATE\\($1\\)");
			retString = retString.replaceAll("\\@\\@TUGBU_SYSDATE\\@\\@", "SYSDATE");
		}

		return retString;
	}

	/**
	 * Runs each non-'%' script in the patch's SqlPatch.lst in order, recording every attempt in
	 * CI_UT_INSTL_DTL under one CI_UT_INSTL log row.
	 */
	private void ApplyPatch(String patch) {

		log.info("Inside Apply Patch() \n");
		String input = null;
		String[] FileList = null;
		String opt = "";
		int chk = 0;

		log.info("\nApplying " + patch + " ...\n");

		String tmpvar = patch + Constants.DIR_SEPARATOR + "CDXPatch.lang";

		// Check for restart
		LogId = 0;
		SeqNum = 0;
		// An unfinished log row for this patch means a restart: its id is reused and numbering
		// continues after its highest SEQ_NUM.
		CheckRestart(patch);
		if (LogId != 0)
			GetNextSeqNum(); // Create/Get Sequence Number in case of a Restart
		else {
			// A fresh run gets a new log row and starts script numbering at 1.
			CreateLogRecord(patch); // Create Log Table for the current run
			SeqNum = 1;
		}

		tmpvar = patch + Constants.DIR_SEPARATOR + "Scripts" + Constants.DIR_SEPARATOR + "SqlPatch.lst";

		BufferedReader LSTFILE = null;
		try {
			// A list file that cannot be opened aborts the run.
			LSTFILE = openFileBufferedReader(tmpvar);
		} catch (Exception e) {
			log.error("Unable to open file " + tmpvar + " file, Cannot proceed further ...");
			log.debug(e.getMessage(), e);
			GraceExit(1);
		}

		Vector<String> fList = new Vector<>();
		String script;
		input = null;
		if (LSTFILE != null) {
			try {
				while ((input = LSTFILE.readLine()) != null) {
					input = input.trim();

					// Allowing comments at the end of the line too
					int endIndex = input.indexOf('#');
					if (endIndex != -1)
						input = input.substring(0, endIndex);

					if (input != null) {
						int idx = input.indexOf(' ');
						if (idx != -1) {
							input = input.substring(0, idx);
						}
					}

					if (input != null && !"".equals(input)) {
						if (!input.startsWith("%")) {
							fList.add(input);
						}
					}
				}
				FileList = fList.toArray(new String[fList.size()]);
				LSTFILE.close();

			} catch (IOException e) {
				log.error("Unable to read file: " + e.getMessage());
				log.debug(e.getMessage(), e);
				GraceExit(1);
			}
		}

		String v_srno = "";
		String v_verid = "";
		log.info("Before file list check \n");
		if (FileList != null) {
			log.info("File List is not null");
			for (int i = 0; i < FileList.length; i++) {

				script = FileList[i];
				log.debug("Applying script: " + script);

				String stmt;
				// A '*' prefix marks a script that is skipped if any completed detail row, from
				// any patch, has the same file name.
				if (script.startsWith("*")) {
					log.info("In If part because script start with *");
					script = script.substring(1);
					// The detail row is created before the check; its END_DTTM is still null, so
					// it never matches itself, and a skipped script still gets a completed row.
					CreateScriptRecord(script.toUpperCase(), patch);

					stmt = "SELECT 1 FROM CI_UT_INSTL_DTL" + " WHERE UPPER(SCRIPT_FILE_NAME) = UPPER('" + script
							+ "') AND END_DTTM IS NOT NULL";
					try {
						String[] chkarr = ExecuteSql(stmt);
						chk = Integer.parseInt(chkarr[0]);
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
						chk = 0;
					}

					if (chk != 0) {
						log.debug("\n--Skipping " + script + " ..");
						UpdateScriptRecord(true);
						continue;
					}
				} else {
					log.info("In else part because script does not start with *");
					CreateScriptRecord(script.toUpperCase(), patch);
					// Other scripts are skipped only when the first completed row found for the
					// name belongs to this patch and to the patch's VERSION.
					stmt = "SELECT B.SR_NO" + " FROM CI_UT_INSTL_DTL A,CI_UT_INSTL B"
							+ " WHERE A.INSTL_LOG_ID = B.INSTL_LOG_ID AND UPPER(A.SCRIPT_FILE_NAME) = UPPER('" + script
							+ "') AND A.END_DTTM IS NOT NULL";
					try {
						v_srno = "";
						// No completed row leaves the value empty, so the script runs.
						v_srno = ExecuteSql(stmt)[0];
					} catch (ArrayIndexOutOfBoundsException e) {
					}

					stmt = "SELECT B.TARGET_VER_ID" + " FROM CI_UT_INSTL_DTL A,CI_UT_INSTL B"
							+ " WHERE A.INSTL_LOG_ID = B.INSTL_LOG_ID AND UPPER(A.SCRIPT_FILE_NAME) = UPPER('" + script
							+ "') AND A.END_DTTM IS NOT NULL";
					try {
						v_verid = "";
						v_verid = ExecuteSql(stmt)[0];
					} catch (ArrayIndexOutOfBoundsException e) {
					}

					String version = (String) MIni.get(patch).get("VERSION");
					log.info("Value of version is :" + version);

					// Example: a completed row for this patch at VERSION 4.4.0.2.0 with sfix.ini
					// VERSION 4.4.0.2.0 is skipped; the same script completed under another patch
					// runs again.
					if (((v_verid.equalsIgnoreCase(version)) && (v_srno.equalsIgnoreCase(patch)))) {
						String message = "\n--Script " + script + " already applied for " + v_srno + " at version "
								+ v_verid + ". Skipping ... \n";
						log.debug(message);
						UpdateScriptRecord(true);
						continue;
					}
				}

				tmpvar = patch + Constants.DIR_SEPARATOR + "Scripts" + Constants.DIR_SEPARATOR + script;
				// Each listed script must exist under Scripts, or the run ends.
				if (!new File(tmpvar).exists()) {
					log.error("\nFile " + tmpvar + " file missing, Cannot proceed further ...");
					GraceExit(1);
				}

				BufferedReader SQLFILE = null;
				try {
					log.debug("Opening file: " + tmpvar);
					SQLFILE = openFileBufferedReader(tmpvar);

				} catch (Exception e) {
					log.error("\nUnable to open " + tmpvar + " file, Cannot proceed further ...");
					log.debug(e.getMessage(), e);
					GraceExit(1);
				}

				// The client-info block runs through ExecutePLSQLBlock, so its failure sets the
				// error flag but not rollbackFlag.
				if (opt_s) {
					dev = "Y";
					log.debug("Calling cdx_app_context_pkg.set_client_info()...");
					splstmt = "BEGIN\n";
					splstmt += "cdx_app_context_pkg.set_client_info ('" + patch + "','" + "CDXPATCH" + "')" + ";\n";
					splstmt += "END;\n";
					ExecutePLSQLBlock(splstmt);
					splstmt = "";
					dev = "N";
				}

				try {
					// Sets rollbackFlag when a statement fails without -i.
					applySQLFile(SQLFILE);
					if (SQLFILE != null)
						SQLFILE.close();
				} catch (IOException e) {
					log.error(e.getMessage());
					log.debug(e.getMessage(),e);
					GraceExit(1);
				}

				// Error handling
				log.info("----------------------------");
				log.info("Value of rollback flag " + rollbackFlag);
				log.info("----------------------------");
				// Success commits the script's changes, then closes its detail row with status 02.
				if (!rollbackFlag) {
					log.info("No errors while applying patch. Proceeding to commit..");
					commit();
					UpdateScriptRecord(true);
				} else {
					log.info("Executing rollback");
					// Discards the uncommitted changes of the failed script.
					ExecuteSql("ROLLBACK");
					opt = "";

					log.info("Value of opt_q is " + opt_q);
					// Quiet mode always answers N, which aborts.
					if (opt_q) {
						opt = "N";
						log.info("opt is set :" + opt);
					} else {
						// At most three prompts per failure; after that the answer is used as
						// given.
						int count = 3;
						while (!("Y".equals(opt)) && !("N".equals(opt)) && count-- > 0) {
							log.error("\n\nError Occured, Do you want to start with the same SQL script again (Y/N)?: ");
							try {
								opt = in.readLine();
							} catch (IOException e) {
								log.error("Unable to read user input " + e.getMessage());
								log.debug(e.getMessage(), e);
								GraceExit(1);
							}
						}
					}

					if("Y".equalsIgnoreCase(opt))
					{
						log.info("Y equal to opt");
						opt = "";
						error = false;
						log.info("Executing rollback error flag is set to " +error);
						rollbackFlag = false;
						// Stepping i back makes the loop rerun the same script, which creates a
						// new detail row with the next SEQ_NUM.
						i--;
						continue;
					} else {
						// Failure marks the detail and log rows 01 and exits; the log row keeps a
						// null END_DTTM, so the next run's CheckRestart resumes it.
						UpdateScriptRecord(false);
						UpdateLogRecord(false);
						log.error("--Error Occured, Process being aborted ... ");
						log.error(errMessage);
						GraceExit(1);
					}
				}
			}
		}

		// Update Log record for successful completion of the patch
		UpdateLogRecord(true);
		// Reached only after every script succeeded or was skipped, just after the log row was
		// closed with status 02.
		CloseLogFile(patch);
		log.info("Exiting apply Patch()");
	}
	
	/**
	 * Executes the statements in one script file and returns how many were sent to the database.
	 */
	protected long applySQLFile(BufferedReader SQLFILE) throws IOException {
		long sqlCount = 0;
		boolean prosql = false;
		String stmt = "";
		String actstr;
		String trimstr;
		String[] allwords;
		String tmpstr;
		String[] tmparr;
		int idx;
		int idx2;
		String input;
		while ((input = SQLFILE.readLine()) != null) {
			log.debug("SQLFILE Line: " + input);
			log.debug("-----------------------------------------------");
			log.debug("SQLFILE statement: " + stmt);
			log.debug("-----------------------------------------------");

			actstr = input;
			trimstr = actstr.trim();
			// Outside a statement, blank and comment lines are skipped and any line whose first
			// word is not a statement start is ignored.
			if (!prosql) {
				if ("".equals(trimstr) || trimstr.startsWith("#") || trimstr.startsWith("--")) {
					continue;
				}

				allwords = trimstr.split(" ");
				// The trimmed line is non-empty here, so the first word has at least one
				// character; a trailing ';' is removed only for the lookup.
				idx = allwords[0].length() - 1;
				if (allwords[0].charAt(idx) == ';') {
					allwords[0] = allwords[0].substring(0, idx);
				}

				log.debug("allwords[0]: " + allwords[0]);
				log.debug("ResWord: " + ResWord.get(allwords[0].toUpperCase()));

				// SELECT and SET lines never start a statement, so standalone queries in a script
				// are not executed; any other ResWord key does.
				if (ResWord.get(allwords[0].toUpperCase()) != null && !"SELECT".equalsIgnoreCase(allwords[0].toUpperCase())
						&& !"SET".equalsIgnoreCase(allwords[0].toUpperCase()))
				{
					prosql = true;
					actstr = actstr.trim();
				}
			}

			if (prosql) {
				log.debug("Inside prosql loop...");
				// Lines are joined with newlines, and the terminator line "/" itself is not added.
				if (!"/".equals(trimstr)) {
					if (stmt.length() > 0) {
						stmt += "\n";
					}
					stmt += actstr;
				}

				// A statement runs only when a line of just "/" follows it; one still open at end
				// of file is never executed.
				if ("/".equals(trimstr)) {
					// For DB2 the last character, the statement's closing ';', is removed.
					if ("DB2".equalsIgnoreCase(targetDbType)) {
						stmt = stmt.trim();
						idx2 = stmt.length() - 1;
						stmt = stmt.substring(0, idx2);
					}

					// An upper-case single-spaced copy is used only to classify the statement:
					// "create  table\nX (...)" gives the words CREATE, TABLE, X.
					tmpstr = stmt.toUpperCase();
					tmpstr = tmpstr.replaceAll("\n", " ");
					tmpstr = tmpstr.replaceAll(" +", " ");
					tmpstr = tmpstr.replaceAll("^ +", "");

					tmparr = tmpstr.split(" ");

					if (tmparr.length > 1 && ("CREATE".equalsIgnoreCase(tmparr[0]) && "TABLE".equalsIgnoreCase(tmparr[1])
							|| "GLOBAL".equalsIgnoreCase(tmparr[1]) && "TEMPORARY".equalsIgnoreCase(tmparr[2])
							|| "MATERIALIZED".equals(tmparr[1]) && "VIEW".equalsIgnoreCase(tmparr[2])
							|| "OR".equalsIgnoreCase(tmparr[1]) && "REPLACE".equalsIgnoreCase(tmparr[2])
							|| "SEQUENCE".equalsIgnoreCase(tmparr[1])
							|| "VIEW".equalsIgnoreCase(tmparr[1]))) {
						// Any such object creation later triggers security generation in run.
						ddl_chk = true;
					}

					// ODBC species specific logic for UPDATECLOB and
					// UPDATETEXT
					if (("UPDATECLOB".equalsIgnoreCase(tmparr[0]) && "ODBC".equalsIgnoreCase(targetDbType))
							|| ("UPDATETEXT".equalsIgnoreCase(tmparr[0]) && "ODBC".equalsIgnoreCase(targetDbType))) {
						error = false;
						log.info("Inside applySQL Error flag is set to " + error);
						stmt = "";
						prosql = false;
						continue;
					}

					// Placeholders are rewritten on the original text, not on the upper-case copy.
					stmt = dbRegex(stmt);

					log.debug("Executing SQL:\n" + stmt);
					// UPDATECLOB runs as a plain UPDATE; UPDATETEXT becomes an UPDATE with a bound
					// text value via ExecuteTextSql.
					if ("UPDATECLOB".equalsIgnoreCase(tmparr[0])) {
						stmt = stmt.replace("UPDATECLOB", "UPDATE");
						ExecuteSql(stmt);
						sqlCount++;
					} else if ("UPDATETEXT".equalsIgnoreCase(tmparr[0])) {
						stmt = stmt.replace("UPDATETEXT", "UPDATE");
						ExecuteTextSql(stmt);
						sqlCount++;
					} else {
						ExecuteSql(stmt);
						sqlCount++;
					}

					// Without -i a failure stops reading the file, leaving the remaining lines
					// unexecuted for the caller's rollback.
					if (!opt_i && error) {
						rollbackFlag = true;
						break;
					}
					if (!opt_i && error) {
						break;
					} else {
						// With -i or after success the flag and buffer are reset so the next
						// statement starts clean.
						error = false;
						log.info("Inside applySQL Error flag is set to " +error);
						stmt = "";
						prosql = false;
					}
				}
			}

		}
		return sqlCount;
	}

	/**
	 * Logs the success banner with the current time once all scripts of a patch are done.
	 */
	private void CloseLogFile(String patch) {

		String CurrDTTM = GetCurrDTTM();
		log.info("\n\n\n-----------------------------------------------------------");
		log.info("\n--Patch " + patch + " applied successfully at " + CurrDTTM);
		log.info("\n---------------------------------------------------------------\n");

	}

	/**
	 * Logs the start banner with the current time and the revision keyword text.
	 */
	protected void InitializeLog(String patch) {

		String CurrDTTM = GetCurrDTTM();
		log.info("\n\n\n-----------------------------------------------------------");
		log.info("\n--Applying patch " + patch + " at " + CurrDTTM + " using "+"$LastChangedRevision: 48600 $");
		log.info("\n---------------------------------------------------------------\n");

	}

	// Grace Exit
	void GraceExit(int Stat) {
		try {
			// Status 0 commits, closes the connection and exits normally.
			if (Stat == 0) {
				log.debug("\nProcess Completed Successfully, Now Exiting ...\n");
				disconnectFromDb(0);
				System.exit(0);
			}
			// Status 2, used when the user declines, also commits before exiting.
			if (Stat == 2) {
				disconnectFromDb(0);
				exitWithError(2);
			}
			// Any other status rolls back and closes the connection before exiting with 1.
			log.error("\n\n--Error Occured, Process being aborted ...");
			disconnectFromDb(1);
			// In tests the method returns here, so the caller keeps running after the error.
			if(bypassForJunit)
				return;
			exitWithError(1);
		} catch (Exception e) {
			// Errors while closing still end with status 1.
			log.debug(e.getMessage(), e);
			exitWithError(1);
		}
	}

	// For getting Current Date and Time
	private String GetCurrDTTM() {

		Date date = new Date();

		// Month-day-year with a 24-hour clock, used in log banners.
		Format formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		String strDate = formatter.format(date);
		return strDate;
	}

	// Reading ini parameters
	private void loadParFile() {

		// Parses each listed patch's sfix.ini into MIni, requires five keys, checks the patch
		// version against the database and builds the prerequisite sets.
		String[] ParArr = null;
		String ParKey = "";
		String input;
		String tmpvar = "";
		String dbowner = "";

		Iterator<String> itr = MPatch.keySet().iterator();
		while (itr.hasNext()) {
			String patch = itr.next();
			tmpvar = patch + Constants.DIR_SEPARATOR + "sfix.ini";

			BufferedReader INIFILE = null;
			try {
				INIFILE = openFileBufferedReader(tmpvar);
				HashMap<String, String> parMap = new HashMap<>();
				while ((input = INIFILE.readLine()) != null) {
					input = input.trim();

					// Allowing comments at the end of the line too
					input = input.replaceAll("#.*", "");

					// Lines that were comment-only are already empty here and drop out at the
					// blank check below.
					if (input.startsWith("#") || input.startsWith("--"))
						continue;

					input = input.trim();

					if (input == null || "".equals(input))
						continue;

					// Requires text on both sides of '='.
					Pattern p = Pattern.compile(".+=.+", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(input);

					if (!m.matches())
						continue;

					// Proceed with the current token
					ParArr = input.split("=");
					// Keys are upper-cased but values are not trimmed, so "VERSION = 4.4" stores "
					// 4.4"; only the text between the first and second '=' is kept.
					ParKey = ParArr[0].trim().toUpperCase();

					parMap.put(ParKey, ParArr[1]);

					// The same map is stored for every accepted line, so MIni holds the complete
					// map once the file is read.
					MIni.put(patch, parMap);

				}
				INIFILE.close();

			} catch (IOException e) {
				log.error("\nUnable to open the file " + tmpvar + "\n");
				GraceExit(1);
			}

			// VERSION, PREREQSR, COREQSR, LANG and OWNER must all be present.
			if (MIni.get(patch).get("VERSION") == null || MIni.get(patch).get("PREREQSR") == null
					|| MIni.get(patch).get("COREQSR") == null || MIni.get(patch).get("LANG") == null
					|| MIni.get(patch).get("OWNER") == null) {
				log.error("\nParameter File " + tmpvar + " has invalid format\n");
				GraceExit(1);
			}
			// The suffix-less release id fetched here replaces any value with suffix stored by
			// rollup validation.
			dbowner = (String) MIni.get(patch).get("OWNER");
			// Getting the DB version of the schema using which the front end is getting executed
			DbVersions.put(dbowner, getDbVer(dbowner, 0));

			// Example: VERSION 4.4.0.2.0 passes only when the owner's RELEASE_ID is 4.4.0.2.0,
			// case-insensitively.
			if (!patchOwnerAndVersionMatchesDatabase(dbowner, patch)) {
				log.error("\nPatch in " + patch + " is meant for " + MIni.get(patch).get("VERSION") + "\n");
				GraceExit(1);
			}

			// Already checked non-null above; "*" is stored as a name too, but readers check
			// PREREQSR for "*" first.
			if ((String) MIni.get(patch).get("PREREQSR") != null) {
				HashMap<String, String> pre = new HashMap<>();
				// Names are split on commas without trimming, so "A, B" gives "A" and " B".
				String[] prereqsr = ((String) MIni.get(patch).get("PREREQSR"))
						.split(",");
				for (int i = 0; i < prereqsr.length; i++) {
					pre.put(prereqsr[i], "1");
				}
				MPreReq.put(patch, pre);
			}

		}

		return;
	}

	private boolean patchOwnerAndVersionMatchesDatabase(String dbowner, String patch)
	{
		// Tests skip the version comparison.
		if(bypassForJunit)
			return true;
		// Throws if the owner has no entry in DbVersions.
		return DbVersions.get(dbowner).equalsIgnoreCase((String) MIni.get(patch).get("VERSION"));
	}
	
	// Load Patch Level information
	private void loadPatchList() {

		// Reads one patch folder name per line into MPatch with status "0"; duplicates collapse
		// into one entry.
		BufferedReader lstFile = null;

		// A -p file is opened directly from the given path.
		if (opt_p != null) {
			try {
				lstFile = new BufferedReader(new InputStreamReader(new FileInputStream(new File(opt_p))));
			} catch (Exception e) {
				log.error("\nUnable to open the file " + opt_p + "\n");
				log.debug(e.getMessage(), e);
				exitWithError(1);
			}
		} else {
			try {

				log.debug("Opening file: CDXPatch.ini");
				// Without -p, CDXPatch.ini is opened through the subclass hook; failing to open it
				// exits with status 0.
				lstFile = openFileBufferedReader("CDXPatch.ini");

			} catch (Exception e) {
				log.error(e.getMessage());
				log.debug(e.getMessage(), e);
				exitWithError(0);
			}
		}

		int chk = 0;
		if (lstFile != null) {

			try {
				String input;

				while ((input = lstFile.readLine()) != null) {
					input = input.trim();

					log.debug("CDXPatch.ini: " + input);

					if (input.startsWith("#") || input.startsWith("--"))
						continue;

					// Trailing '#' comments are stripped before the name is trimmed.
					int endIndex = input.indexOf('#');
					if (endIndex != -1)
						input = input.substring(0, endIndex);
					if (input != null)
						input = input.trim();

					if (input != null && !"".equals(input)) {
						chk = 1;
						MPatch.put(input, "0");
					}
				}

				lstFile.close();
			} catch (IOException e) {
				log.error("Unable to read file: " + e.getMessage());
				log.debug(e.getMessage(), e);
				GraceExit(1);
			}
		}

		// An empty list ends the run through GraceExit(0).
		if (chk == 0) {
			log.info("\nNo patch for processing.\n");
			GraceExit(0);
		}

		// Missing folders and files only warn here; later steps fail when they need them.
		Iterator<String> itr = MPatch.keySet().iterator();
		while (itr.hasNext()) {
			String patch = itr.next();
			if (!new File(patch).exists()) {
				log.warn("\nFolder for " + patch + " is missing\n");
			}

			String tmpvar = patch + Constants.DIR_SEPARATOR + "sfix.ini";
			if (!new File(tmpvar).exists()) {
				log.warn("\nFile " + tmpvar + " is missing\n");
			}

			tmpvar = patch + Constants.DIR_SEPARATOR + "CDXPatch.lang";
			if (!new File(tmpvar).exists()) {
				log.warn("\nFile " + tmpvar + " is missing\n");
			}

		}
	}

	// Load the Ignorable error information
	private void LoadIgError() {

		// Loads IgDbErr lines of at least four ':'-separated fields into IgError under three keys
		// each.
		String[] ErrArr = null;
		String ErrKey = "";
		String errorPrefix = "00000";
		String input;
		try {
			while ((input = ERRFILE.readLine()) != null) {
				input = input.trim();

				if (input.startsWith("#") || input.startsWith("--"))
					continue;

				// Lines with fewer than four non-empty fields are skipped.
				Pattern p = Pattern.compile(".+:.+:.+:.+", Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(input);

				if (!m.matches())
					continue;

				// Proceed with the current token
				ErrArr = input.split(":");

				// Key built from the first three fields with all whitespace removed and
				// upper-cased.
				ErrKey = ErrArr[0] + ":" + ErrArr[1] + ":" + ErrArr[2];
				ErrKey = ErrKey.replaceAll("\\s", "");
				ErrArr[2] = ErrArr[2].replaceAll("\\s", "");
				ErrArr[2] = ErrArr[2].toUpperCase();
				ErrKey = ErrKey.toUpperCase();

				// The code is left-padded to five digits: "123" takes "00" and gives "ORA-00123";
				// a code longer than five characters throws.
				String oraError = "ORA-" + errorPrefix.substring(0, 5 - ErrArr[2].length()) + ErrArr[2];

				// ExecuteSql and ExecutePLSQLBlock look up Integer.toString of the error code, so
				// this bare third-field entry is the one that matches them.
				IgError.put(ErrArr[2], ErrArr[3]);
				IgError.put(ErrKey, ErrArr[3]);
				IgError.put(oraError, ErrArr[3]);

			}

		} catch (IOException e) {
			log.error("Unable to process: " + ERRFILE + e.getMessage());
			log.debug(e.getMessage(), e);
			GraceExit(1);
		}

	}

	/**
	 * Checks each listed patch against CI_UT_INSTL: completed ones are marked done, and unmet
	 * prerequisites or co-requisites abort.
	 */
	private void ValidatePatches() {

		int chk = 0;
		String sql = "";

		Iterator<String> itr = MPatch.keySet().iterator();
		while (itr.hasNext()) {
			String patch = itr.next();

			chk = 0;
			sql = "SELECT 1 FROM CI_UT_INSTL WHERE SR_NO = '" + patch + "' AND END_DTTM IS NOT NULL";
			try {
				// No row makes the index throw, which the empty catch turns into chk 0.
				String[] chkarr = ExecuteSql(sql);
				chk = Integer.parseInt(chkarr[0]);
			} catch (Exception e) {
			}

			// Completed patches get status "1", so SortPatches leaves them out unless -r was
			// given.
			if (chk != 0 && !opt_r) {

				log.info("\nFix for " + patch + " already applied. To be skipped...\n");
				MPatch.put(patch, "1");
			}

			if (!"*".equals(MIni.get(patch).get("PREREQSR"))) {
				Iterator itr2 = MPreReq.get(patch).keySet().iterator();
				while (itr2.hasNext()) {
					String prereq = (String) itr2.next();
					chk = 0;
					sql = "SELECT 1 FROM CI_UT_INSTL WHERE SR_NO = '" + prereq + "' AND END_DTTM IS NOT NULL";
					try {
						String[] chkarr = ExecuteSql(sql);
						chk = Integer.parseInt(chkarr[0]);
					} catch (Exception e) {
					}

					// A prerequisite passes if it completed in the database or is listed in this
					// package.
					if (chk != 1 && MPatch.get(prereq) == null) {
						log.error("\nFix for " + prereq + " is a pre-requisite for " + patch
								+ ". Apply it before this fix or include it in this package\n");
						GraceExit(1);
					}
				}
			}

			// COREQSR names a single patch, checked with the same rule as prerequisites.
			if (!"*".equals(MIni.get(patch).get("COREQSR"))) {
				chk = 0;
				sql = "SELECT 1 FROM CI_UT_INSTL WHERE SR_NO = '" + MIni.get(patch).get("COREQSR")
						+ "' AND END_DTTM " + "IS NOT NULL";
				try {
					String[] chkarr = ExecuteSql(sql);
					chk = Integer.parseInt(chkarr[0]);
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				}

				if (chk != 1 && MPatch.get(MIni.get(patch).get("COREQSR")) == null) {
					log.error("\nFix for " + MIni.get(patch).get("COREQSR") + " is a co-requisite for "
							+ patch + ". Apply it before this fix or include it in this" + " package\n");
					GraceExit(1);
				}
			}

		}

	}

	/**
	 * Looks for an unfinished log row for the patch; MAX returns NULL when there is none.
	 */
	private void CheckRestart(String patch) {

		String sql = "SELECT MAX(INSTL_LOG_ID) FROM CI_UT_INSTL WHERE SR_NO = '" + patch
				+ "' AND END_DTTM IS NULL";
		try {
			// Integer.parseInt(null) throws NumberFormatException, so no unfinished row gives
			// LogId 0.
			LogId = Integer.parseInt(ExecuteSql(sql)[0]);
		} catch (NumberFormatException e) {
			LogId = 0;
		}
	}

	/**
	 * Inserts a CI_UT_INSTL row with the next id and status 00 and commits it at once.
	 */
	private void CreateLogRecord(String patch) {
		String dbowner = "";

		String sql = "SELECT MAX(INSTL_LOG_ID) FROM CI_UT_INSTL";
		try {
			// An empty table gives NULL, which becomes 0, so the first id is 1.
			LogId = Integer.parseInt(ExecuteSql(sql)[0]);
		} catch (NumberFormatException e) {
			LogId = 0;
		}
		LogId++;

		dbowner = (String) MIni.get(patch).get("OWNER");

		// PREV_VER_ID is the suffix-less release id stored by loadParFile.
		sql = "insert into ci_ut_instl(instl_log_id,target_ver_id,upg_count,prev_ver_id,start_dttm,run_status_flg,sr_no,owner_flg) values ( "
				+ LogId + ", '" + MIni.get(patch).get("VERSION") + "', 1, '"
				+ DbVersions.get(dbowner) + "', " + SysDateFunc + ", '00', '" + patch + "', '"
				+ dbowner + "' )";
		ExecuteSql(sql);
		commit();
	}

	// Resetting Current Sequence Number (SeqNum)
	private void GetNextSeqNum() {
		// Continues numbering after the highest SEQ_NUM of the resumed log; with no detail rows
		// SeqNum stays at 0.
		String sql = "SELECT MAX(SEQ_NUM) FROM " + "CI_UT_INSTL_DTL WHERE INSTL_LOG_ID=" + LogId;
		try {
			SeqNum = Integer.parseInt(ExecuteSql(sql)[0]);
			SeqNum++;
		} catch (NumberFormatException e) {
			;
		}
	}

	// Insert into CI_UT_INSTL_DTL
	private int CreateScriptRecord(String ScriptFileName, String patch) {
		// Inserts the detail row at SeqNum with status 00, commits, then advances SeqNum; always
		// returns 0.
		String sql = "";

		sql = "INSERT INTO CI_UT_INSTL_DTL(INSTL_LOG_ID,SEQ_NUM,SCRIPT_FILE_NAME,START_DTTM,"
				+ "RUN_STATUS_FLG,OWNER_FLG)" + " VALUES ( " + LogId + ", " + SeqNum + ", '" + ScriptFileName
				+ "', " + SysDateFunc + ", '00', '" + MIni.get(patch).get("OWNER") + "' )";
		ExecuteSql(sql);
		commit();
		SeqNum++;
		return 0;
	}

	// Update CI_UT_INSTL_DTL
	private void UpdateScriptRecord(boolean SuccFail) {
		String sql = "";
		// Targets the row written by the latest CreateScriptRecord, so no other record may be
		// created between the two calls.
		int lastSeq = SeqNum - 1;
		String strSeqNum = new Integer(lastSeq).toString();

		// Failure sets status 01 and leaves END_DTTM null; success sets END_DTTM and status 02.
		if (!SuccFail) {
			sql = "UPDATE CI_UT_INSTL_DTL SET RUN_STATUS_FLG='01' WHERE INSTL_LOG_ID=" + LogId
					+ " AND SEQ_NUM = " + strSeqNum;
		} else {
			sql = "UPDATE CI_UT_INSTL_DTL SET END_DTTM=" + SysDateFunc
					+ ", RUN_STATUS_FLG='02' WHERE INSTL_LOG_ID=" + LogId + " AND SEQ_NUM = " + strSeqNum;
		}

		ExecuteSql(sql);
		commit();

	}

	// Updating CI_UT_INSTL
	private void UpdateLogRecord(boolean SuccFail) {
		String sql = "";

		// Same status codes as UpdateScriptRecord, applied to the patch's log row; the failure
		// case leaves END_DTTM null for restarts.
		if (!SuccFail) {
			sql = "UPDATE CI_UT_INSTL SET RUN_STATUS_FLG='01' WHERE INSTL_LOG_ID=" + LogId;
		} else {
			sql = "UPDATE CI_UT_INSTL SET END_DTTM=" + SysDateFunc + ", RUN_STATUS_FLG='02' WHERE "
					+ "INSTL_LOG_ID=" + LogId;
		}
		ExecuteSql(sql);
		commit();
	}

	// Connect to an Oracle SQL Database
	protected boolean connectToTargetDb(String targetUser, String targetPwd, String targetDbName) {
		// Only the ORACLE target opens a connection; ODBC and DB2 return false below.
		if ("ORACLE".equalsIgnoreCase(targetDbType)) {
			log.debug("\n\nConnecting to the Target Database ...");
			log.debug("\nUser Name      : " + targetUser);
			log.debug("\nDatabase Name  : " + targetDbName);

			// A full JDBC URL, as a config file provides, is cut to the text after the
			// 18-character prefix so both forms work.
			if (targetDbName.startsWith("jdbc:oracle:thin:@")) {
				log.debug("DB Connection string passed with JDBC Connection name");
				targetDbName = targetDbName.substring(18);
			}

			// Validate target database input according to default format and
			// issue warning
			Pattern urlPattern;
			// A leading "//" means a service name, otherwise a SID; a mismatch only warns.
			if (targetDbName.startsWith("//"))
				urlPattern = Constants.SERVICE_PATTERN;
			else
				urlPattern = Constants.SID_PATTERN;
			Matcher matcher = urlPattern.matcher(targetDbName);
			if (!matcher.matches())
				log.warn("Database input string " + targetDbName + " does not match default SID/Service name format");

			Properties connectionProps = new Properties();
			connectionProps.put("user", targetUser);
			connectionProps.put("password", targetPwd);

			try {
				// Loads the JDBC driver class; if the jar is absent the process exits with 1.
				Class.forName("oracle.jdbc.driver.OracleDriver");

			} catch (ClassNotFoundException e) {
				log.debug(e.getMessage(), e);
				log.error("Unable to find class " + e.toString());
				log.error("Please check classpath to contain ojdbc jar.");
				System.exit(1);

			}

			try {
				String url = "jdbc:oracle:thin:@" + targetDbName;
				conn = DriverManager.getConnection(url, connectionProps);
				log.debug("target db name : " + targetDbName);
				log.debug("connection : " + conn);

				// Auto-commit off, so each change persists only through an explicit commit.
				conn.setAutoCommit(false);

			} catch (SQLException e) {
				log.error("\nCouldn't connect to database " + targetDbType + " " + targetDbName
						+ " " + targetUser + " " + ": " + e.toString());
				log.debug("connection properties: user=" + targetUser);
				log.debug("target db name : " + targetDbName);
				log.debug("connection : " + conn);
				log.debug(e.getMessage(), e);
				// Connection errors are logged and reported as false, leaving the exit decision to
				// the caller.
				return false;
			}

		}

		if ("ODBC".equalsIgnoreCase(targetDbType)) {
			// ODBC connectivity is not supported
			return false;
		}

		if ("DB2".equalsIgnoreCase(targetDbType)) {
			// DB2 connectivity is not supported
			return false;
		}

		// Reached for the ORACLE target after a successful connect.
		return true;

	}

	// Disconnect from the Database
	void disconnectFromDb(int RollComm) {
		try {
			// 0 commits and 1 rolls back before closing; any other value only closes, and SQL
			// errors here are ignored.
			if (RollComm == 0)
				connectionCommit();
			if (RollComm == 1)
				conn.rollback();
			conn.close();
		} catch (SQLException e) {
		}
	}

	// Check for DBA Role
	private int CheckDBARole() {
		// Returns 1 without a query when the session user is the owner or the target is not
		// ORACLE; otherwise returns the DBA count from session_roles.
		int retVal = 1;
		if (dbUser.equalsIgnoreCase(SchOwner) || !"ORACLE".equals(targetDbType)) {
			return retVal;
		}

		String sql = "select count(*) from session_roles where role='DBA'";

		try {
			// A non-numeric count leaves 1.
			retVal = Integer.parseInt(ExecuteSql(sql)[0]);
		} catch (NumberFormatException e) {
			;
		}

		return retVal;

	}

	private void ExecuteTextSql(String sql) {
		String stmt = sql;
		// Text after "@@CLOBVALUE=" is bound to parameter 1 of the UPDATE before it, so "UPDATE T
		// SET C=? WHERE K='A' @@CLOBVALUE=long text" binds "long text"; without the marker the
		// index throws.
		String[] tmparr = stmt.split("\\@\\@CLOBVALUE\\=");
		String update = tmparr[0];
		String clob = tmparr[1];

		try {
			PreparedStatement statement = conn.prepareStatement(update);
			statement.setString(1, clob);
			statement.executeUpdate();
			statement.close();
		} catch (SQLException e) {
			// Every error here sets the flag; IgError is not consulted.
			error = true;
			log.info("Error flag is set to " +error);
			log.error("\n--ERROR:  "+e.toString());
			log.debug(e.getMessage(), e);
			log.error("occured while executing sql statement:  "+update+" bind " + "statement"+clob+ "\n"+"\n");

		}

	}

	/**
	 * Runs a PL/SQL block as a CallableStatement; codes listed in IgError are logged and ignored,
	 * others set the error flag and add to errMessage.
	 */
	protected void ExecutePLSQLBlock(String stmt) {
		log.debug("Running:\n"+stmt);
		try {
			CallableStatement cs = conn.prepareCall(stmt);
			cs.execute();
			cs.close();
		} catch (SQLException e) {
			String errorCode = Integer.toString(e.getErrorCode());
			if (IgError.containsKey(errorCode)) {
				log.debug(e.getMessage(), e);
				log.error("Error while executing SQL: " + "Stmt-" + stmt
						+ ". Ignoring it.");
			} else {
				error = true;
				log.info("Error flag is set to " +error);
				errMessage += ("Error while running:\n"+ stmt +"\nError: "+ e.getMessage());
				log.error("\n--ERROR:  "+e.toString());
				log.error("occured while executing sql statement:\n"+stmt+"\n"+"\n");
				log.debug(e.getMessage(), e);
			}
		}
	}

	/**
	 * @param sql
	 * @return the first row of the result, or an empty array
	 */
	protected String[] ExecuteSql(String sql) {
		// Logs the statement, then runs it without the extra debug echo.
		log.info("Inside ExecuteSql() with parameters : "+ sql);
		return ExecuteSql(sql, false);
	}
	
	/**
	 * @param sql
	 * @param logAction
	 * @return the first row of the result, or an empty array
	 */
	protected String[] ExecuteSql(String sql, boolean logAction) {
		// Runs one statement and returns its first row's columns as strings, or an empty array
		// when there is no row or a non-ignorable error.
		String stmt = sql;
		String stmttype = "";
		String firstword = "";
		String[] splitLine;
		// The first word ends at the first space, so a query needs "SELECT " followed by a space
		// to be read as a query; other first words get no type and take the non-query path.
		splitLine = stmt.split(" ");
		firstword = splitLine[0].toUpperCase();
		stmttype = ResWord.get(firstword);

		// Adding the check of Reserved words and executing them after validation
		ArrayList<String> aList = new ArrayList<>();
		PreparedStatement prep = null;
		try {

			// Queries return early; "select count(*) from t" returns one element such as "5", and
			// a NULL column gives a null element.
			if ("S".equalsIgnoreCase(stmttype) || "SE".equalsIgnoreCase(stmttype)) {
				Statement statement = conn.createStatement();
				ResultSet rs = statement.executeQuery(sql);
				ResultSetMetaData rsmeta = rs.getMetaData();
				int colCount = rsmeta.getColumnCount();
				if (rs.next()) {
					aList = new ArrayList<>();
					for (int i = 1; i <= colCount; i++)
						aList.add(rs.getString(i));
				}
				rs.close();
				statement.close();

				String[] chkarr = aList.toArray(new String[aList.size()]);
				return chkarr;
			}

			// Only while splstmt is non-empty is the statement also run as a query to capture a
			// first row.
			if (!"".equals(splstmt)) {
				Statement statement = conn.createStatement();
				ResultSet rs = statement.executeQuery(sql);
				ResultSetMetaData rsmeta = rs.getMetaData();
				int colCount = rsmeta.getColumnCount();
				if (rs.next()) {
					aList = new ArrayList<>();
					for (int i = 1; i <= colCount; i++) {
						aList.add(rs.getString(i));
					}
				}
				if(logAction)
					log.debug("\n" + stmt + ";");
				rs.close();
			}

			if (logAction)
				log.debug("\n" + stmt + ";");
			// A COMMIT statement commits through the hook and reports "1"; the statement is still
			// sent below.
			if ("CT".equalsIgnoreCase(stmttype)) {
				log.debug("Committing...");
				connectionCommit();
				aList = new ArrayList<>();
				aList.add("1");
			}
			if ("RB".equalsIgnoreCase(stmttype)) {
				conn.rollback();
				aList = new ArrayList<>();
				aList.add("1");
			}

			// Every non-query statement runs once through PreparedStatement.executeQuery.
			prep = conn.prepareStatement(sql);
			prep.executeQuery();
			prep.close();

		} catch (SQLException e) {
			String errorCode = Integer.toString(e.getErrorCode());
			// Codes not listed in IgError set the error flag and return whatever row was captured.
			if (!IgError.containsKey(errorCode)) {
				error = true;
				log.info("Error flag is set to "+ error);
				log.error("\n--ERROR:  " +e.toString());
				log.error("occured while executing sql statement:  "+sql+"\n"+"\n");
				log.debug(e.getMessage(), e);

				String[] chkarr = aList.toArray(new String[aList.size()]);
				return chkarr;

			} else {

				// Listed codes are logged and the method carries on as if the statement succeeded.
				log.debug(e.getMessage(), e);
				log.error("Error while executing SQL: " + "StmtType-" + stmttype + ", Stmt-" + stmt + ". Ignoring it.");
			}

		} finally {
			if (prep != null) {
				try {
					prep.close();
				} catch (SQLException e) {
				}
			}
			log.info("\n--Executed Successfully ...\n");
		}

		// Without an error this holds a captured row, "1" for COMMIT, or nothing.
		String[] chkarr = aList.toArray(new String[aList.size()]);
		return chkarr;
	}

	private boolean OSExec(String cmd) {
		return OSExec(cmd, 0);
	}

	/**
	 * Runs a shell command and reports success as exit status 0; IgErr 1 reports true whatever the
	 * status.
	 */
	private boolean OSExec(String cmd, int IgErr)
	{
		String[] cmdArgs;
		int exitvalue = 0;

		log.debug("OSExec: " + cmd);

		if (!PatchHelper.isWindows()) { // Unix/Linux command
			// command to be executed
			String[] tmpArgs = { "sh", "-c", cmd };
			cmdArgs = tmpArgs;
			log.debug("Unix Command: " + cmd);
		} else { // Windows command
			String tmpArgs = "cmd.exe /C " + cmd;
			// On Windows the line is split on spaces into cmd.exe arguments.
			cmdArgs = tmpArgs.split(" ");
			log.debug("Windows Command: " + cmd);
		}

		try {
			Process p = Runtime.getRuntime().exec(cmdArgs);
			BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String line;
			// Standard error is drained and logged before waiting, so the process can finish
			// writing it.
			while ((line = err.readLine()) != null) {
				log.error("ERROR: " + line);
			}

			exitvalue = p.waitFor();
		} catch (IOException e) {
			log.debug(e.getMessage(), e);
		} catch (InterruptedException e) {
			log.debug(e.getMessage(), e);
		}

		int status = exitvalue;
		log.info("exit value: " + exitvalue);

		if (IgErr == 1 || status == 0)
			return true;
		else
			return false;
	}

	/**
	 * Points the session at SchOwner so later unqualified object names resolve in that schema.
	 */
	private void setCurrentSchema() {
		log.debug("\nSetting Current Schema to " + SchOwner);
		if ("DB2".equalsIgnoreCase(targetDbType)) {
			String sql = "SET CURRENT SQLID='" + SchOwner + "'";
			ExecuteSql(sql);
		}
		if ("ORACLE".equalsIgnoreCase(targetDbType)) {
			String sql = "Alter Session Set Current_Schema=" + SchOwner;
			ExecuteSql(sql);
		}
		if ("ODBC".equalsIgnoreCase(targetDbType)) {
			String sql = "USE " + SchOwner;
			ExecuteSql(sql);
		}

	}

	/**
	 * Stores each rollup owner's version with suffix for ValidateVer.
	 */
	private void getDbVerforALL() {
		// Gets the DB Version

		String dbowner = "";
		Iterator<String> itr = dbowners.keySet().iterator();
		while (itr.hasNext()) {
			dbowner = itr.next();
			DbVersions.put(dbowner, getDbVer(dbowner, 1));
		}
	}

	/**
	 * Returns RELEASE_ID, right-trimmed, optionally with "." and RELEASE_ID_SFX; a missing row
	 * aborts.
	 */
	private String getDbVer(String dbowner, int spflg) {
		String sql = "";
		String DbVer = " ";

		String co = "||";
		if ("ODBC".equalsIgnoreCase(targetDbType)) {
			co = "+";
		}

		// With spflg == 1 the version includes the release suffix
		if (spflg == 1)
			sql = "select rtrim(RELEASE_ID)" + co + "(case when RELEASE_ID_SFX =' ' then '' else '.'" + co
					+ "RELEASE_ID_SFX end) from CI_INSTALL_PROD where OWNER_FLG = '" + dbowner + "'";
		else
			sql = "select rtrim(RELEASE_ID) from CI_INSTALL_PROD where OWNER_FLG = '" + dbowner + "'";

		try {
			DbVer = ExecuteSql(sql)[0];
		} catch (ArrayIndexOutOfBoundsException e) {
			log.error("\nCould not fetch the database version of the target db");
			log.error("\nMake sure that login information is for the application schema owner");
			GraceExit(1);
		}

		return DbVer;
	}

	/**
	 * Classifies the schema by whether F1_INSTALLATION is a table or a view.
	 */
	private String getSchemaType() {
		String sql = "";
		// return "P" for production and "C" for Conversion
		if ("DB2".equalsIgnoreCase(targetDbType)) {
			sql = "select type from sysibm.systables where creator = '" + SchOwner
					+ "' and name = 'F1_INSTALLATION'";
		}
		if ("ORACLE".equalsIgnoreCase(targetDbType))
			sql = "select DECODE(object_type,'TABLE','T','VIEW','V','A') from user_objects where object_name = 'F1_INSTALLATION'";
		if ("ODBC".equalsIgnoreCase(targetDbType)) {
			sql = "USE " + SchOwner;
			ExecuteSql(sql);

			sql = "SELECT CASE type " + "WHEN 'U' THEN 'T' WHEN 'V' THEN 'V' ELSE 'A'" + "END "
					+ "FROM sysobjects WHERE name = 'F1_INSTALLATION'";
		}

		String type = ExecuteSql(sql)[0];

		// T means production, returned as P; V means conversion, returned as C; anything else
		// aborts.
		if ("T".equalsIgnoreCase(type)) {
			log.info("\nTarget Schema is a Production Schema\n");
			return "P";
		}
		if ("V".equalsIgnoreCase(type)) {
			log.info("\nTarget Schema is a Staging Schema\n");
			return "C";
		}
		log.error("\nTarget schema has to be a Production or Staging schema");
		log.error("\nEnsure the login information for the schema owner is correct");
		GraceExit(1);
		return type;

	}

	/**
	 * Grants the configured roles access to every object of SchOwner and creates synonyms for it
	 * in each listed user schema.
	 */
	private void GenerateSecurity() {
		String sql = "";
		String users = "";

		String CurrDTTM = GetCurrDTTM();
		String message = "\n\n\n-----------------------------------------------------------\n--Security "
				+ "generation started at " + CurrDTTM + "\n---------------------------------------------------------------\n";
		log.info(message);

		String opt = "";
		// Without a console, -u and -o must both be given; otherwise the run ends with status 1
		// after the patches were applied.
		if (Constants.CONSOLE == null && opt_u == null) {
			log.info("The -u option is not specified - Running in non-interactive mode.\n ");
			log.info("Patch applied successfully without generating security for new database objects.\n");
			log.error("You will need to run security seperately.    ");
			GraceExit(1);
		}
		if (Constants.CONSOLE == null && opt_o == null) {
			log.info("The -o option is not specified - Running in non-interactive mode \n");
			log.info("Patch applied successfully without generating security for new database objects.\n");
			log.error("You will need to run security seperately.    ");
			GraceExit(1);
		}
		try {
			if (opt_u == null) {
				System.out.print("\n\nEnter a comma-separated list of Oracle users in which synonyms need to be "
						+ "created (e.g. CISUSER,CISREAD): ");
				opt_u = in.readLine();
			} 
			if (opt_o == null) {
				System.out.print("\n\nEnter a database role which has a read-write privilege (e.g. CIS_USER): ");
				opt = in.readLine();
				DEF_USER_ROLE = opt;
				System.out.print("\n\nEnter a database role which has a read only privilege (e.g. CIS_READ): ");
				opt = in.readLine();
				DEF_READ_ROLE = opt;
			} else {
				// Exactly two names are accepted, read-write role first: "-o RW_ROLE,R_ROLE".
				String[] roles = opt_o.split(",");
				if (roles.length == 2) {
					DEF_USER_ROLE = roles[0];
					DEF_READ_ROLE = roles[1];
				} else {
					log.error("Database roles should be comma delimited ex -o RW_ROLE,R_ROLE");
					GraceExit(1);
				}
			}
		} catch (IOException e) {
			log.info("Patch applied successfully without generating security for new database objects.\n");
			log.error("You will need to run security seperately");
			log.debug(e.getMessage(), e);
			GraceExit(1);
		}

		// User names are split on commas without trimming.
		String[] LUser = opt_u.split(",");

		opt = "";

		HashMap<String, HashMap> synonym = new HashMap<>();
		HashMap<String, HashMap> views = new HashMap<>();

		// Getting the database user list

		users = opt_u;
		// "CISUSER,CISREAD" becomes "'CISUSER','CISREAD'" for the IN list; the whole query is
		// upper-cased, so names match in upper case.
		users = "'" + users + "'";
		users = users.replaceAll(",", "','");

		sql = "select a.owner,a.synonym_name,a.table_owner from all_synonyms a where owner in " + "("
				+ users + ") ";
		sql = sql.toUpperCase();

		log.debug("SQL: " + sql);

		try {
			PreparedStatement prep = conn.prepareStatement(sql);
			ResultSet rs = prep.executeQuery();
			// Builds owner to (synonym name to table owner) for the listed users.
			while (rs.next()) {
				String owner = rs.getString(1);
				String syn = rs.getString(2);
				String table_owner = rs.getString(3);
				HashMap<String, String> entry = synonym.get(owner);
				if (entry == null) {
					entry = new HashMap<>();
					synonym.put(owner, entry);
				}
				entry.put(syn, table_owner);
			}
			rs.close();

			sql = "select a.owner,a.view_name from all_views a where owner in " + "(" + users + ") ";
			sql = sql.toUpperCase();

			log.debug("SQL: " + sql);

			PreparedStatement prep2 = conn.prepareStatement(sql);
			ResultSet rs2 = prep2.executeQuery();
			// Builds owner to set of view names, used to drop views that clash with new synonyms.
			while (rs2.next()) {
				String owner = rs2.getString(1);
				String view = rs2.getString(2);
				HashMap<String, String> entry2 = views.get(owner);
				if (entry2 == null) {
					entry2 = new HashMap<>();
					views.put(owner, entry2);
				}
				entry2.put(view, "1");
			}
			rs2.close();
			log.info("\n\nGenerating Security ...\n");

			// Doing all other operations

			sql = "select a.object_name,a.object_type from all_objects a where owner='" + SchOwner + "'";
			// Upper-casing happens before the type list and other conditions are appended, so the
			// owner name compares in upper case.
			sql = sql.toUpperCase();
			sql = sql + " and a.object_type in "
					+ "('TABLE','VIEW','MATERIALIZED VIEW','SEQUENCE','FUNCTION','PROCEDURE','PACKAGE')";
			// Excludes names matching these LIKE patterns and, below, tables that belong to an
			// index-organized table.
			sql = sql + " and a.object_name not like 'BIN\\$\\%'";
			sql = sql + " and a.object_name not like '%_PATH_TABLE'";
			sql = sql + " and not exists" + "(select 1 from all_tables b where b.owner='" + SchOwner
					+ "' and" + " b.table_name=a.object_name and b.iot_name is not null)";

			PreparedStatement prep3 = conn.prepareStatement(sql);
			ResultSet rs3 = prep3.executeQuery();

			while (rs3.next()) {
				String object_name = rs3.getString(1);
				String object_type = rs3.getString(2);
				// Tables and materialized views get SELECT, INSERT, UPDATE and DELETE for the
				// read-write role and READ for the read role.
				if ("TABLE".equalsIgnoreCase(object_type) || "MATERIALIZED VIEW".equalsIgnoreCase(object_type)) {
					if (!"".equals(DEF_USER_ROLE)) {
						sql = "GRANT SELECT,INSERT,UPDATE,DELETE ON " + SchOwner + "." + object_name + " to "
								+ DEF_USER_ROLE;
						sql = sql.toUpperCase();
						ExecuteSql(sql, true);
					}

					if (!"".equals(DEF_READ_ROLE)) {
						sql = "GRANT READ ON " + SchOwner + "." + object_name + " to "
								+ DEF_READ_ROLE;
						sql = sql.toUpperCase();
						ExecuteSql(sql, true);
					}
				} else if ("VIEW".equalsIgnoreCase(object_type)) {
					// Views get SELECT for the read-write role and READ for the read role.
					if (!"".equals(DEF_USER_ROLE)) {
						sql = "GRANT SELECT ON " + SchOwner + "." + object_name + " to " + DEF_USER_ROLE;
						sql = sql.toUpperCase();
						ExecuteSql(sql, true);
					}

					if (!"".equals(DEF_READ_ROLE)) {
						sql = "GRANT READ ON " + SchOwner + "." + object_name + " to "
								+ DEF_READ_ROLE;
						sql = sql.toUpperCase();
						ExecuteSql(sql, true);
					}
				} else if ("SEQUENCE".equalsIgnoreCase(object_type)) {
					// Sequences get SELECT for both roles.
					if (!"".equals(DEF_USER_ROLE)) {
						sql = "GRANT SELECT ON " + SchOwner + "." + object_name + " to " + DEF_USER_ROLE;
						sql = sql.toUpperCase();
						ExecuteSql(sql, true);
					}

					if (!"".equals(DEF_READ_ROLE)) {
						sql = "GRANT SELECT ON " + SchOwner + "." + object_name + " to "
								+ DEF_READ_ROLE;
						sql = sql.toUpperCase();
						ExecuteSql(sql, true);
					}
				} else {
					// Functions, procedures and packages get EXECUTE for both roles.
					if (!"".equals(DEF_USER_ROLE)) {
						sql = "GRANT EXECUTE ON " + SchOwner + "." + object_name + " to " + DEF_USER_ROLE;
						sql = sql.toUpperCase();
						ExecuteSql(sql, true);
					}

					if (!"".equals(DEF_READ_ROLE)) {
						sql = "GRANT EXECUTE ON " + SchOwner + "." + object_name + " to "
								+ DEF_READ_ROLE;
						sql = sql.toUpperCase();
						ExecuteSql(sql, true);
					}
				}

				for (int i = 0; i < LUser.length; i++) {
					String SchUser = LUser[i];

					// A view of the same name in the user's schema is dropped so the synonym can
					// take its place.
					if (views.get(SchUser) != null && views.get(SchUser).get(object_name) != null) {
						sql = "DROP VIEW " + SchUser + "." + object_name;
						ExecuteSql(sql, true);

					}

					if (synonym.get(SchUser) != null) {
						String strTmp = (String) synonym.get(SchUser).get(object_name);

						// A synonym already pointing at SchOwner is kept; any other synonym of
						// that name is replaced.
						if (SchOwner.equalsIgnoreCase(strTmp) && synonym.get(SchUser).get(object_name) != null) {
							continue;
						}

						sql = "CREATE or Replace SYNONYM " + SchUser + "." + object_name + " FOR " + SchOwner
								+ "." + object_name;
						ExecuteSql(sql, true);

					}

				}
			}
			rs3.close();

		} catch (SQLException e) {
			log.debug(e.getMessage(), e);
		}

		CurrDTTM = GetCurrDTTM();
		log.info("\n\n\n-----------------------------------------------------------");
		log.info("\n--Security is successfully applied at " + CurrDTTM);
		log.info("\n---------------------------------------------------------------\n");

	}

	/**
	 * Must run before parsing, since the parser only recognises registered options; the boolean
	 * marks whether an option takes a value.
	 */
	private void setCommandLineOptions() {
		this.options.addOption("f", true, "Configuration file in hibernate.properties format. '-f' and '-d' are mutually exclusive, should not be passed together.");
		this.options.addOption("t", true, "Target database type:  O - Oracle, D - DB2 and M - MSSQL.");
		this.options.addOption("d", true, "Target database connection string formatted as: db_user,//db_host:db_port/db_service  OR  db_user,db_host:db_port:db_sid");
		this.options.addOption("p", true, "Name of the file containing the list of patches. Default name is cdxpatch.ini.");
		this.options.addOption("u", true, "A comma-separated list of database users where synonyms need to be created");
		this.options.addOption("o", true, "Optional. Names of database roles with read and read-write privs. Default roles are CIS_READ,CIS_USER.");
		this.options.addOption("l", true, "Name of the output log file. Default name is logcdxpatch.txt [DEPRECATED]");
		this.options.addOption("h", false, "Print help information");
		this.options.addOption("n", false, "Do not Generate Security. Default always generate security (e.g synonyms and grants).");
		this.options.addOption("r", false, "Reapply the patch.");
		this.options.addOption("q", false, "Silent mode.");
		this.options.addOption("i", false, "Ignore all the error generated while executing upgrade scripts.");
		this.options.addOption("s", false, "Applying patch on Development database only.");
		this.options.addOption("v", false, "Print version information.");
		this.options.addOption("c", false, "Consolidated Rollup/Service Pack");
		this.options.addOption("k", false,"Skipping getting encrypted DB pwd from DB for creating DB conenction");
	}	

	private void checkDatabaseType() {
		// An empty answer defaults to O.
		if(opt_t.toString().isEmpty())
			opt_t="O";
		// Only M, O or D pass, case-insensitively; anything else aborts.
		if(!opt_t.equalsIgnoreCase("M") & !opt_t.equalsIgnoreCase("O") & !opt_t.equalsIgnoreCase("D")){
			log.error("Target database type:  O - Oracle, D - DB2, M - MSSQL.");
			GraceExit(1);
		}			
	}

	/**
	 * @param string
	 * @return true if the string contains non-blank text
	 */
	private boolean checkString(String string) {		
		// Null, empty and whitespace-only text count as absent.
		if(string == null  || string.isEmpty() || string.trim().isEmpty()){
			return false;
		}
		return true;
	}
	
	protected boolean isConnectionStringValid(String opt){
		// Connection strings starting with "//" are checked as service names, others as SIDs.
		if (!opt.startsWith("//")){
			if(Constants.SID_PATTERN.matcher(opt).matches())
				return true;
		} else if(Constants.SERVICE_PATTERN.matcher(opt).matches()){
				return true;
		}
		log.warn("Connection string is invalid format should be //dbhost:dbport/service or dbhost:dbport:dbsid");
		// Returns true on every path; a mismatch only produces the warning.
		return true;
	}
	
	/**
	 * Exposes the live connection.
	 */
	public Connection getConnection(){
		return conn;
	}
	
	/**
	 * Returns the full printed stack trace as one string.
	 */
	public String stackTraceAsString(Exception exception) {
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		exception.printStackTrace(printWriter);
		String s = writer.toString();
		return s;
	}
	
	private void validateParameter(String param, String param_value) {
		 switch (param){
	        case "-d" :
	        	break;
	        case "-c" :
	        	break;
		 }
		
	}
	
	/**
	 * Sends all root-logger output to the given file as well, reusing the STDOUT appender's layout
	 * when one exists; the file is overwritten, not appended to.
	 */
	private void createFileLogger(String logFileName){
		try {
			File file = new File(logFileName);
			FileOutputStream outputStream = new FileOutputStream(file);
			LoggerContext context = LoggerContext.getContext(false);
			Configuration config = context.getConfiguration();
			Appender consoleAppender = config.getAppender("STDOUT");
			PatternLayout layout;
			if(consoleAppender!=null){
				layout = (PatternLayout)consoleAppender.getLayout();
			} else {
				layout = PatternLayout.createDefaultLayout(config);
			}
			// The appender must be started before it is attached, or it would not write.
			Appender appender = OutputStreamAppender.createAppender(layout, null, outputStream, "LOGFILE", false, true);
			appender.start();
			config.addAppender(appender);
			LoggerConfig loggerConfig = context.getRootLogger().get();
			
			loggerConfig.addAppender(appender, null, null);
			config.getRootLogger().addAppender(appender, null, null);
			log.info("Logging to file " +file.getAbsolutePath());
			
		} catch (FileNotFoundException e) {
			log.error("Unable to create log file "+logFileName);
			log.debug(e.getMessage(),e);
			exitWithError(1);
		}		
	}

	/**
	 * Logs the message, then exits through the subclass hook.
	 */
	private void exitWithError(int i, String errorMsg) {
		log.error(errorMsg);
		exitWithError(i);		
	}
	
	/**
	 * Loads a properties file that must hold hibernate.connection.url, username and password, and
	 * turns them into connection settings.
	 */
	private void loadPropsFromConfig(String configFileLocation) {
		Properties paramProps = new Properties();
		try {
			paramProps.load(openFileInputStream(configFileLocation));
		} catch (IOException e) {
			log.error("Unable to find or load provided config file "+configFileLocation, e);
			log.error("Please check the input parameters.");
			System.exit(1);
		}
		// An unreadable, empty or incomplete file exits with status 1.
		if(paramProps.isEmpty()){
			log.error("Could not find any properties in the provided config file "+configFileLocation);
			log.error("Please check the input file");
			System.exit(1);
		}
		boolean hasRequiredKeys = paramProps.containsKey("hibernate.connection.password") && paramProps.containsKey("hibernate.connection.username") && paramProps.containsKey("hibernate.connection.url");
		if(!hasRequiredKeys){
			log.error("Provided file does not have all reaquired properties! "+configFileLocation);
			log.error("Reaquired properties are:");
			log.error("hibernate.connection.url");
			log.error("hibernate.connection.username");
			log.error("hibernate.connection.password");
			System.exit(1);
		}
		String encPassword = paramProps.getProperty("hibernate.connection.password");
		// The stored password is passed through PatchHelper.DecryptPswd, and the prompt for it is
		// suppressed.
		SchPwd = PatchHelper.DecryptPswd(encPassword);
		have_password = true;
		SchOwner = paramProps.getProperty("hibernate.connection.username");
		Dbname = paramProps.getProperty("hibernate.connection.url");
		// Built as "user,url" so initialize splits it the same way as a -d value; a jdbc URL
		// prefix is removed later by connectToTargetDb.
		opt_d = SchOwner + "," + Dbname;
	}
	
	/**
	 * Turns on test mode: GraceExit returns on errors and the patch version check is bypassed.
	 */
	public void junitTestHack(){
		bypassForJunit = true;
	}
}
