/*
 * Runs a database install or upgrade from the command line. The constructor parses options, loads
 * the parameter, storage and NLS files, and fills in missing connection details from -d, -p or
 * console prompts, then calls mymain. mymain settles credentials, checks versions, sessions,
 * tablespaces and languages, and then runs each program sequence entry: either a .DRV file whose
 * listed SQL files are parsed into statements and conditional blocks, or a program class built
 * with the entry's arguments. Progress is written per run and per script into the install log
 * tables, so an unfinished run can be resumed. Nearly all SQL goes through ExecuteSql or
 * ExecutePrepSql on the shared conn and statement fields, and most failures end in GraceExit,
 * which stops the JVM.
 */
package com.oracle.ouaf.oem.install;

import com.oracle.ouaf.oem.util.DatabaseUtil;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OraDBI {

	/**
	 * Set by LoadParFile to "Ora" when OraDBI.par is found, or to "Cdx" when it falls back to
	 * CdxDBI.par.
	 */
	public static String DBI_Type = "Ora";
	public static final String JDBC_PREFIX = "jdbc:oracle:thin:@";
	private final Options options = new Options();
	boolean DEBUG = false;
	/**
	 * Used only in the -d help text; ProcessParms separately requires exactly eight
	 * comma-separated fields.
	 */
	private static final String DB_FORMAT = "$DB_HOST:$DB_PORT:$DB_SERVICE,$DB_USER,$DB_PWD,$RW_USER,$READ_USER,$RW_ROLE,$READ_ROLE,$TARGET_SCHEMA";
	/**
	 * Host, a colon, digits for the port, a slash and the service, followed by seven
	 * comma-separated fields; every group may be empty.
	 */
	private static final Pattern DB_PATTERN = Pattern
			.compile("(\\S*)\\:(\\d*)/(\\S*),(\\S*),(\\S*),(\\S*),(\\S*),(\\S*),(\\S*),(\\S*)");
	private static final String PWD_FORMAT = "$RW_USER_PWD,$READ_USER_PWD";
	/**
	 * Two comma-separated groups with no whitespace, either of which may be empty;
	 * validateParameter checks -p against it.
	 */
	private static final Pattern PWD_PATTERN = Pattern.compile("(\\S*),(\\S*)");

	// Static/Constants values
	String targetDbType = "ORACLE";
	String[] args = null;
	/**
	 * LoadParFile looks for this name relative to the working directory, and switches to
	 * CdxDBI.par when it is absent.
	 */
	String DEF_PAR_FILE = "OraDBI.par";
	/**
	 * These four are filled from the PROGRAMSEQUENCEFILE, STORAGEFILE, NLSFILE and OWNER
	 * parameters. An empty NLS file name turns off both the NLS load and the language selection in
	 * mymain.
	 */
	String DEF_PSQ_FILE = "";
	String DEF_STORAGE_FILE = "";
	String DEF_NLS_FILE = "";
	String DEF_OWNER = "";
	/**
	 * FROMVERSION and FROMBUILD are read from the database only when the install product table
	 * exists. An empty FROMVERSION is what marks an initial install throughout: the install
	 * prompt, the "-f" value for [NEWINSTALL], and skipping the version checks.
	 */
	String FROMVERSION = "";
	String TOVERSION = "";
	String FROMBUILD = "";
	String TOBUILD = "";
	/**
	 * LogId is the install log row of this run; it stays 0 until ExecUpgScripts finds or creates
	 * one. SeqNum is the next detail sequence number, and while it is 0 no per-script records are
	 * written.
	 */
	int LogId = 0;
	int SeqNum = 0;
	boolean opt_q = false;
	boolean opt_o = false;
	/**
	 * opt_t holds the optional -t date and can be null even when -t is given without a value;
	 * ILMFlag records only that -t was present.
	 */
	String opt_t = null;
	boolean ILMFlag = false;
	String opt_w = null;

	String opt_d = null;
	String opt_l = null;
	String opt_p = null;
	boolean opt_k = false;

	/**
	 * All work happens inside the constructor; a Throwable escaping it is printed to standard
	 * error.
	 */
	public static void main(String[] args) {
		OraDBI oradbi = null;
		try {
			oradbi = new OraDBI(args);
		} catch (final Throwable e) {
			e.printStackTrace();
			if (oradbi != null)
				oradbi.log.error(e.getMessage(), e);

		}
	}

	/**
	 * The order below matters. The parameter file must be loaded before -d is split, because
	 * DEF_OWNER chooses the -d layout. All prompts must finish before mymain opens the first
	 * connection.
	 */
	private OraDBI(String[] args) {
		this.args = args;
		CommandLineParser cmdLineParser = new DefaultParser();
		setCommandLineOptions();
		try {
			// -h prints help and exits with 0; a parse error prints help and exits with 1. Both
			// happen before any other option is read.
			commandLine = cmdLineParser.parse(options, args);
			if (commandLine.hasOption("h")) {
				OraDbiHelper.printHelp(options, System.out, getClass().toString());
				System.exit(0);
			}
		} catch (ParseException pe) {
			log.error(pe.getMessage(), pe);
			OraDbiHelper.printHelp(options, System.out, getClass().toString());
			System.exit(1);
		}

		opt_q = commandLine.hasOption("q");
		opt_k = commandLine.hasOption("k");
		opt_o = commandLine.hasOption("o");
		opt_t = commandLine.getOptionValue("t");
		// A bare -t sets ILMFlag while opt_t stays null, so OraILMUpg is later given no -t
		// argument.
		ILMFlag = commandLine.hasOption("t");
		opt_d = commandLine.getOptionValue("d");
		opt_p = commandLine.getOptionValue("p");
		opt_l = commandLine.getOptionValue("l");
		// Quiet mode cannot prompt, so it needs -d. Without quiet mode, missing values are asked
		// for later in GetDBPswd or GetDBPswdOUA.
		if (opt_d != null) {
			validateParameter("-d", opt_d);
		} else if (opt_q) {
			log.error("Quiet mode requested without parameter '-d'. Please check usage: ");
			OraDbiHelper.printHelp(options, System.out, getClass().toString());
			System.exit(1);
		}

		LoadParFile();

		// Owner B1 uses the looser ProcessParamsOUA layout; any other owner needs the eight-field
		// ProcessParms layout. -d is split only after LoadParFile has set DEF_OWNER.
		if (opt_d != null && DEF_OWNER != null) {
			if (DEF_OWNER.equals("B1"))
				ProcessParamsOUA();
			else
				ProcessParms();
		}

		// -p is only read when both the read-write and read-only user names are already known,
		// which means -d supplied them. When the names are still empty, the passwords are prompted
		// for together with the names.
		if (!(CDXUser == null || CDXUser.isEmpty()) && !(CDXRead == null || CDXRead.isEmpty())) {
			if (opt_p != null) {
				validateParameter("-p", opt_p);
				String[] TmpPwd = opt_p.split(",");
				// PWD_PATTERN accepts "pw,", but split drops the trailing empty field and gives a
				// length of 1, so this check still rejects such a value.
				if (TmpPwd.length < 2) {
					log.error("Parameter '-p' has invalid format...");
					OraDbiHelper.printHelp(options, System.out, getClass().toString());
					GraceExit(1);
				}
				CDXUserPWD = TmpPwd[0];
				CDXReadPWD = TmpPwd[1];
			} else {
				if (opt_q) {
					log.error("Quiet mode requested without parameter '-p'. Please check usage: ");
					OraDbiHelper.printHelp(options, System.out, getClass().toString());
					System.exit(1);
				}
			}
		}

		// The storage file is always parsed, and its tablespaces are checked later in
		// VerifyTablespaces. The NLS file is read only when the parameter file names one.
		LoadStorageFile();

		if (!DEF_NLS_FILE.equals(""))
			LoadNLSFile();

		// Interactive runs prompt for each value that is still empty, so anything already filled
		// by -d or -p is never asked for again.
		if (!opt_q) {
			if (DEF_OWNER != null && DEF_OWNER.equals("B1"))
				GetDBPswdOUA();
			else
				GetDBPswd();
		}

		// mymain performs the install or upgrade and finishes through GraceExit, which ends the
		// process.
		mymain();

		try {
			statement.close();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			System.exit(1);
		}
	} // Constructor ends

	/**
	 * Used when the connecting user is not the target schema. It connects as that user and reads
	 * the owner name and encrypted password from the option table of the target schema, in the
	 * rows keyed by EXT_OPT_TYPE and EXT_OPT_TYPE1. A missing table, a blank value, or a stored
	 * owner that differs from CDXTargetOwnerSchema ends the run with status 1. On success,
	 * targetUser and the decrypted targetPwd are set and both flags are "Y".
	 */
	private void GetDbCredential() {
		// Retrieves the schema owner credentials stored in the database
		ConnectTargetDB(CDXOwner, CDXOwnerPswd);

		String sql = "";
		// If no option table is visible for the target schema, a non-owner user cannot go on,
		// as in an initial install.
		sql = "select distinct count(owner) from all_tables where table_name=? and owner= ?";
		// The query returns a single count, so "0" means this user cannot see the option table in
		// the target schema, or the table does not exist yet.
		CheckTargetTable = (ExecutePrepSql(sql, new String[] { WFM_OPT, CDXTargetOwnerSchema }, "S", 1))[0];

		ContFlagInstall = "N";
		if (CheckTargetTable.equals("0")) {
			ContFlagInstall = "Y";
			log.error("\n You are either operating in initial install mode or you do not have the privileges to run as a non-schema user");
			log.error("\n Please connect as schema " + CDXTargetOwnerSchema + ". \n");
			GraceExit(1);
		}

		if (ContFlagInstall.equals("N")) {
			log.info("\nRetrieving Database Credential...\n");
			sql = "Select count(WFM_OPT_VAL) From " + CDXTargetOwnerSchema + "." + WFM_OPT + " WHERE EXT_OPT_TYPE=? and trim(WFM_OPT_VAL) is not null";
			// The non-blank count is checked before the value is read. ExecutePrepSql returns ""
			// both when no row matches and when the stored value is blank, and both cases must be
			// rejected.
			String[] arrayref1 = (ExecutePrepSql(sql, new String[] { EXT_OPT_TYPE }, "S", 1));
			targetUser = arrayref1[0];
			if (targetUser.equals("0")) {
				ContUserFlag = "N";
				log.error("\nFailed to retrieve the database credential information using " + CDXOwner + ". " + "Please check the privileges for the user " + CDXOwner + " and make sure " + CDXOwner + " has select on " + CDXTargetOwnerSchema + ".CI_WFM_OPT privilege . \n");
				log.error("\nOR Please connect as schema owner " + CDXTargetOwnerSchema + " to populate the security. \n");
				GraceExit(1);
			} else {
				sql = "Select WFM_OPT_VAL From " + CDXTargetOwnerSchema + "." + WFM_OPT + " WHERE EXT_OPT_TYPE=?";
				arrayref1 = ExecutePrepSql(sql, new String[] { EXT_OPT_TYPE }, "S", 1);
				targetUser = arrayref1[0];

				// The stored owner must equal the schema the operator named; any other value means
				// the stored credentials belong to a different owner.
				if (!targetUser.equals(CDXTargetOwnerSchema)) {
					log.error("Please check the name of the target schema owner and re-enter." + " If the schema owner you entered is correct, " + "then the database credentials in the system are obsolete so please connect as schema " + CDXTargetOwnerSchema + " to " + "update the latest credentials in the system. \n");
					GraceExit(1);
				}

				ContUserFlag = "Y";
			}

			sql = "Select count(WFM_OPT_VAL) From " + CDXTargetOwnerSchema + "." + WFM_OPT + " WHERE EXT_OPT_TYPE=? and trim(WFM_OPT_VAL) is not null";
			String[] arrayref2 = ExecutePrepSql(sql, new String[] { EXT_OPT_TYPE1 }, "S", 1);
			targetPwd = arrayref2[0];
			if (targetPwd.equals("0")) {
				ContPassFlag = "N";
				log.error("\nFailed to retrieve the database credential information using " + CDXOwner + ". " + "Please check the privileges for the user " + CDXOwner + ". \n");
				log.error("\n OR Please connect as schema " + CDXTargetOwnerSchema + ". \n");
				GraceExit(1);
			} else {
				sql = "Select WFM_OPT_VAL From " + CDXTargetOwnerSchema + "." + WFM_OPT + " WHERE EXT_OPT_TYPE=?";
				arrayref2 = ExecutePrepSql(sql, new String[] { EXT_OPT_TYPE1 }, "S", 1);
				targetPwd = arrayref2[0];

				// The encrypted form is kept in two fields: encrypted_password is written back by
				// StoreDbCredential, and encrypted_password_stored is compared in
				// CheckAndProcessCredentails.
				encrypted_password_stored = targetPwd;
				encrypted_password = targetPwd;
				targetPwd = DatabaseUtil.DecryptPswd(targetPwd);
				ContPassFlag = "Y";
			}

		} else {
			ContFlagInstall = "Y";
			log.error("\n You are either operating in initial install mode or you do not have the privileges to run as a non-schema user");
			log.error("\n Please connect as schema " + CDXTargetOwnerSchema + ". \n");
			GraceExit(1);
		}
	}

	/**
	 * Decides which account runs every later step. When the entered user is the target schema, its
	 * own password is encrypted for later storage and used directly. Otherwise the owner
	 * credentials stored in the database replace CDXOwner and CDXOwnerPswd. Either way, the method
	 * ends with a fresh connection as the chosen owner.
	 */
	private void CheckAndProcessCredentails() {
		if (CDXOwner.equals(CDXTargetOwnerSchema)) {
			try {
				encrypted_password = DatabaseUtil.EncryptPswd(CDXOwnerPswd);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			// An empty result means encryption produced nothing, including when EncryptPswd threw
			// and encrypted_password kept its initial "".
			if ("".equals(encrypted_password)) {
				log.error("Problem while processing the Password.");
				GraceExit(1);
			}
			ConnectTargetDB(CDXOwner, CDXOwnerPswd);
		} else {
			GetDbCredential();
			// The connection opened as the non-owner user is closed before any owner connection is
			// made.
			OraDbiHelper.disconnectFromDb(conn, log, 1);
			if (ContFlagInstall.equals("N")) {
				if (ContUserFlag.equals("N") || ContPassFlag.equals("N")) {
					log.error("\n ");
					log.error("\n You are either operating in initial install mode or you do not have the privileges to run as a non-schema user");
					log.error("\n Please connect as schema " + CDXTargetOwnerSchema + ". \n");
					log.error("\n ");
					GraceExit(1);
				}
				CDXOwner = targetUser;
				CDXOwnerPswd = targetPwd;
				ConnectTargetDB(CDXOwner, CDXOwnerPswd);
			} else {
				CDXOwner = CDXTargetOwnerSchema;
				encrypted_password = DatabaseUtil.EncryptPswd("Enter the password for " + CDXOwner + " schema");
				if (encrypted_password == null) {
					log.error("Problem while processing the Password.\n");
					GraceExit(1);
				}

				// The newly encrypted value is accepted only if it equals the encrypted password
				// read from the option table in GetDbCredential.
				encrypted_password_entered = encrypted_password;
				if (encrypted_password_entered.equals(encrypted_password_stored)) {
					CDXOwnerPswd = DatabaseUtil.DecryptPswd(encrypted_password);
					ConnectTargetDB(CDXOwner, CDXOwnerPswd);
				} else {
					log.error("Please check the name of the target schema owner and re-enter." + " If the schema owner you entered is correct, " + "then the database credentials in the system are obsolete so please connect as schema " + CDXTargetOwnerSchema + " to " + "update the latest credentials in the system. \n");
					GraceExit(1);

				}
			}
		}
		// Closes whichever connection is open and reconnects as CDXOwner, so the conn and
		// statement used by all later SQL belong to the owner account.
		OraDbiHelper.disconnectFromDb(conn, log, 0);
		ConnectTargetDB(CDXOwner, CDXOwnerPswd);
		log.info("Successfully connected with " + CDXRead + " & " + CDXOwner);
	}

	/*
	 * mymain() - handles the main install/upgrade processing
	 */
	private void mymain() {
		// my declarations
		String CONT = "N";
		int chk = 0;
		String langstr = "";
		String ret[];

		// Credentials are settled first, because every later query, the version checks included,
		// runs on the connection opened here.
		CheckAndProcessCredentails();

		// Set true unconditionally, so both install tables are always probed. The flag also gates
		// the install log handling in ExecUpgScripts.
		CDXOwnerExists = true;
		if (CDXOwnerExists) {
			InstallTabExists = CheckInstallTab();
			InstallLogExists = CheckInstallLog();
		}

		// Only an existing install product table yields a current version and build. Otherwise
		// both stay "" and the run is treated as an initial install.
		if (InstallTabExists) {
			FROMVERSION = GetCurrVer();
			FROMBUILD = GetCurrBld();
		}

		// For an upgrade, the run stops in either of two cases: the current version is not in any
		// FROMVERSION list, or the log table has SR_NO and a terminal release has single fixes
		// applied. VerifyBuildNumber may also end it with status 0 when the same build is already
		// installed.
		if (!FROMVERSION.equals("")) {
			chk = VerifyCurrVer();
			if (chk == 0)
				GraceExit(1);

			if (!FROMBUILD.equals(""))
				VerifyBuildNumber();

			if (InstallLogExists) {
				chk = VerifyPostTRelSFapplied();
				if (chk == 0)
					GraceExit(1);
			}
		}

		// check for users connected
		chk = 0;
		// Counts other sessions. In interactive mode the operator must enter a line before the run
		// continues; in quiet mode only the warning is logged.
		chk = GetUsersConnected();
		if (chk != 0) {
			log.warn("WARNING: " + chk + " session(s) are connected to the target " + "database. This might affect the OraDBI process.");
			if (!opt_q) {
				log.warn("Please close them and then press a key to continue...");
				try {
					in.readLine();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		VerifyTablespaces();

		chk = 0;

		// Repeats until ValidateLangCodes returns "1". A -l value is used once and then cleared,
		// so a rejected -l leads to a prompt in interactive mode, or to "0" (English only) in
		// quiet mode. For example, -l 2 for a language whose character set differs from NLSCS
		// fails once, then quiet mode passes with "0". Without an NLS file the loop ends at once.
		do {
			NLSCS = GetNLSCS();
			if (!DEF_NLS_FILE.equals("")) {
				if (opt_l != null && !opt_l.equals("")) {
					langstr = opt_l;
					opt_l = "";
				} else
					langstr = GetLangCodes();

				ret = ValidateLangCodes(langstr);
				chk = Integer.parseInt(ret[0]);
				langstr = ret[1];
			} else
				chk = 1;
		} while (!(chk == 1));

		if (!DEF_NLS_FILE.equals("")) {
			log.info("\nLanguages choosen for the System Data:");
			log.info("\n-------------------------------------");
			if (langstr.equals(""))
				log.info("\nENGLISH (Default)\n");
			else
				log.info("\nENGLISH (Default)" + langstr + "\n");
		}

		// Interactive runs repeat the question until the answer is Y or N in either case; quiet
		// runs go ahead as if Y had been answered.
		if (!opt_q) {
			do {
				if (!FROMVERSION.equals("")) {
					log.info("\nReady to upgrade the target database from " + FROMVERSION + " " + FROMBUILD + " to " + TOVERSION + " " + TOBUILD + ", do you want to continue (Y/N)? ");
				} else {
					log.info("\nReady to perform initial install of " + "Database Rel." + TOVERSION + " " + TOBUILD + ", do you want to continue (Y/N)? ");
				}
				try {
					CONT = in.readLine().toUpperCase();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			} while (!(CONT.equals("Y") || CONT.equals("N")));
		} else {
			if (!FROMVERSION.equals("")) {
				log.info("\nUpgrading the target database from " + FROMVERSION + " " + FROMBUILD + " to " + TOVERSION + " " + TOBUILD);
			} else {
				log.info("\nPerforming initial install of " + "Database Rel." + TOVERSION + " " + TOBUILD);
			}
			CONT = "Y";
		}

		// The steps run in this order: read the sequence file, run every entry, store the
		// credentials unless -k is given, write the new release, and report duplicates. Answering
		// N skips all of it and still exits with status 0.
		if (CONT.equals("Y")) {
			ReadPSQFile();

			ExecUpgScripts();

			if (!opt_k) {
				StoreDbCredential(CDXOwner, CDXOwnerPswd);
			}

			UpdateDBVer();

			if (DEF_OWNER != null && !DEF_OWNER.equals("B1")) {
				ReportDuplicates();
			}

			log.info("\nInstall/Upgrade of Database Rel." + TOVERSION + " Completed Sucessfully, Now Exiting ...\n");
		}
		GraceExit(0);
	}

	/*
	 * GetCurrBld - gets current blueprint build
	 */
	private String GetCurrBld() {
		// Reads build_nbr for each owner listed under FROMVERSION. When BLDNUMBER exists, it
		// records the value as CURRBLD in that owner's BLDNUMBER entry. It returns the DEF_OWNER
		// value, or "" when DEF_OWNER is not among those owners.
		String owner;
		String retval = "0";
		String bld = "";
		String sql = "";

		for (final Iterator<String> itr = ((HashMap) MPar.get("FROMVERSION")).keySet().iterator(); itr.hasNext();) {
			owner = itr.next();
			sql = "select build_nbr from " + INSTALL_PROD + " where " + "release_id <> ' ' and owner_flg = ? ";
			// The owner flag is bound with two spaces appended. GetCurrVer and UpdateDBVer pad it
			// the same way.
			retval = (ExecutePrepSql(sql, new String[] { owner + "  " }, "S", 1))[0];

			if (owner.equalsIgnoreCase(DEF_OWNER))
				bld = retval;

			// Assumes BLDNUMBER has an entry for every owner listed under FROMVERSION.
			if (MPar.containsKey("BLDNUMBER"))
				((HashMap) ((HashMap) MPar.get("BLDNUMBER")).get(owner)).put("CURRBLD", retval);
		}

		return bld;
	}

	/*
	 * VerifyBuildNumber - verifies the current build number on the database with parameter file
	 */
	private void VerifyBuildNumber() {
		int frmBld;
		int toBld;

		// The checks run in order, and each early return lets the install go on: a version change,
		// -o, no BLDNUMBER parameter, no target build, or a non-numeric build on either side.
		// Equal build strings end the run with status 0. A lower target build ends it with status
		// 1; for example, database build 12 with parameter file build 10 stops unless -o is given.
		if (!FROMVERSION.equalsIgnoreCase(TOVERSION)) {
			log.info("Upgrading from a different version. " + "Skipping BP build number check...");
			return;
		}

		if (opt_o) {
			log.info("-o is passed. Skipping BP build number check...");
			return;
		}

		if (!MPar.containsKey("BLDNUMBER")) {
			log.info("Properties file does not contain " + "Build number information. " + "Skipping build number check...");
			return;
		}

		if (TOBUILD == null || "" == TOBUILD) {
			log.warn("Could not fetch Blueprint build number from parameter file...");
			log.warn("Skipping BP build number check...");
			return;
		}

		if (FROMBUILD.equalsIgnoreCase(TOBUILD)) {
			log.info("Database has the same blueprint build as Install-Upgrade...");
			log.info("Hence skipping blueprint application...");
			GraceExit(0);
		}

		try {
			frmBld = Integer.parseInt(FROMBUILD);
		} catch (NumberFormatException e) {
			log.warn("Database has non-integer build number: " + FROMBUILD);
			log.info("Continuing Blueprint installation...");
			return;
		}

		try {
			toBld = Integer.parseInt(TOBUILD);
		} catch (NumberFormatException e) {
			log.warn("Parameter file has non-integer build number: " + TOBUILD);
			log.info("Continuing Blueprint installation...");
			return;
		}

		if (toBld < frmBld) {
			log.error("Installing a lower database build is " + "not allowed. Please specify '-o' " + "parameter to force apply");
			log.error("Exiting...");
			GraceExit(1);
		}
	}

	/**
	 * Each query selects the columns that identify a row in one configuration table.
	 * generateReport logs rows whose full column values repeat. The table names are unqualified,
	 * so they resolve in the schema of the owner connection.
	 */
	private void ReportDuplicates() {
		generateReport("CI_MD_MO_ALG",
				"select MAINT_OBJ_CD, MAINT_OBJ_SEVT_FLG, SEQ_NUM from CI_MD_MO_ALG");
		generateReport("CI_MD_MO_OPT",
				"select MAINT_OBJ_CD, MAINT_OBJ_OPT_FLG, SEQ_NUM from CI_MD_MO_OPT");
		generateReport("F1_BUS_OBJ_ALG",
				"select BUS_OBJ_CD, BO_SEVT_FLG, SEQ_NUM from F1_BUS_OBJ_ALG");
		generateReport("F1_BUS_OBJ_OPT",
				"select BUS_OBJ_CD, BUS_OBJ_OPT_FLG, SEQ_NUM from F1_BUS_OBJ_OPT");
		generateReport("F1_BUS_OBJ_STATUS_ALG",
				"select BUS_OBJ_CD, BO_STATUS_CD, BO_STATUS_SEVT_FLG, SEQ_NUM from F1_BUS_OBJ_STATUS_ALG");
		generateReport("F1_BUS_OBJ_STATUS_OPT",
				"select BUS_OBJ_CD, BO_STATUS_CD, BO_OPT_FLG, SEQ_NUM from F1_BUS_OBJ_STATUS_OPT");
	}

	/**
	 * Builds one key per row as "COLUMN=value, COLUMN=value" with trimmed values. A key seen
	 * before is added to reportList only once, so a row that appears three times is still listed
	 * once. Any exception is logged and the method returns without changing the outcome of the
	 * run.
	 */
	private void generateReport(String table, String sql) {
		try {
			ArrayList<String> results = new ArrayList<>();
			ArrayList<String> reportList = new ArrayList<>();
			ResultSet rs = statement.executeQuery(sql);
			ResultSetMetaData rsmeta = rs.getMetaData();
			int colCount = rsmeta.getColumnCount();
			while (rs.next()) {
				StringBuffer valueBuffer = new StringBuffer();
				for (int i = 1; i <= colCount; i++) {
					valueBuffer.append(rsmeta.getColumnName(i)+"="+rs.getString(i).trim());
					// A separator goes only between columns: with three columns it follows columns
					// 1 and 2, but not column 3.
					if (i+1 <= colCount) {
						valueBuffer.append(", ");
					}
				}
				String key = valueBuffer.toString();
				if (results.contains(key) && !reportList.contains(key)) {
					reportList.add(key);
				} else {
					results.add(key);
				}
			}
			rs.close();
			if (!reportList.isEmpty()) {
				log.info("\nThe following duplicates were found in table " + table + ": ");
				for (String line : reportList) {
					log.info("  " + line);
				}
			}
		} catch (Exception e) {
			log.error("Error generating duplicates report for table " + table, e);
		}
	}

	/**
	 * Shared console reader for every prompt, confirmation and ?(default) answer.
	 */
	BufferedReader in = OraDbiHelper.STDIN;
	BufferedReader PARFILE = null;
	Logger log = LoggerFactory.getLogger(getClass().getName());
	Connection conn = null;
	Statement statement = null;

	/**
	 * MNLS maps each code from the NLS file to its LANGUAGE and CHARACTERSET. MNLSEL holds the
	 * upper-cased names of the selected languages and is used as a set by ExecUpgScripts to skip
	 * entries for other languages.
	 */
	HashMap<String, HashMap> MNLS = new HashMap<>();
	HashMap<String, String> MNLSEL = new HashMap<>();
	/**
	 * A plain "KEY=value" line maps KEY to a String. An "OWNER.KEY=value" line maps KEY to a map
	 * from owner to a map holding VALUE; later steps add CURRVER, VALID, SF, CURRBLD, RELEASEID
	 * and RELEASEIDSFX to that inner map.
	 */
	HashMap<String, Object> MPar = new HashMap<>();
	/**
	 * Tablespace names from the storage file, used as a set; every value is "1".
	 */
	HashMap<String, String> MTS = new HashMap<>();

	/**
	 * Filled from the OraSchUpg run and read by enableTriggers after OraSDUpg has run.
	 */
	ArrayList<String> tableWithDisabledTriggers = new ArrayList<String>();

	/**
	 * The program sequence entries in file order, filled by ReadPSQFile.
	 */
	String LPSQ[] = null;
	String DbName = "";
	String CDXOwner = "";
	String CDXOwnerPswd = "";
	String CDXUser = "";
	String CDXRead = "";
	String CDXWRole = "";
	String CDXRRole = "";

	String CDXUserPWD = "";
	String CDXReadPWD = "";
	String encrypted_password = "";
	String CDXTargetOwnerSchema = "";
	String CheckTargetTable = "";
	String targetUser = "";
	String targetPwd = "";
	/**
	 * "Y" or "N" results set by GetDbCredential and read by CheckAndProcessCredentails.
	 */
	String ContUserFlag = "";
	String ContPassFlag = "";
	String ContFlagInstall = "";
	String encrypted_password_entered = "";
	String encrypted_password_stored = "";
	CommandLine commandLine;

	boolean CDXOwnerExists = false;
	boolean InstallTabExists = false;
	boolean InstallLogExists = false;

	String NLSCS = "";
	/**
	 * Error is set to 1 by any failed statement and is cleared only when the operator retries a
	 * step. While IgError is 1, a failure rolls back and returns to the caller instead of ending
	 * the run.
	 */
	int Error = 0;
	int IgError = 0;
	// This array holds the 6 release entries in sequence UT_INST, UT_INST_DTL, 
	// INS_PROD, WFM_OPT, EXT_OPT_TYPE, EXT_OPT_TYPE1
	String ReleaseTables[] = null;
	
	/**
	 * Default table names and option types; LoadParFile replaces all six when RELEASETABLES is
	 * present.
	 */
	String UT_INSTL = "CI_UT_INSTL";
	String UT_INSTL_DTL = "CI_UT_INSTL_DTL";
	String INSTALL_PROD = "CI_INSTALL_PROD";
	String WFM_OPT = "CI_WFM_OPT";
	String EXT_OPT_TYPE = "F1DU";
	String EXT_OPT_TYPE1 = "F1DP";
	
	OraSchUpg objOraSchUpg = null;

	/*
	 * LoadParFile - loads the parameter file and its parameters into MPar.
	 * Lines starting with # or -- are ignored. Keys of the form OWNER.KEY are
	 * stored per owner.
	 */
	private void LoadParFile() {
		String[] ParArr = null;
		String ParKey1 = "";
		String[] ParKey2 = null;

		try {
			File parFile = new File(DEF_PAR_FILE);
			// Check if OraDBI.par is present
			if (parFile.exists()) {
				DBI_Type = "Ora";
			} else {
				log.warn("Missing OraDBI.par file, Switching to CdxDBI.par...");
				// If OraDBI.par is missing, add fall back on CdxDBI.par
				DEF_PAR_FILE = "CdxDBI.par";

				parFile = new File(DEF_PAR_FILE);
				if (!parFile.exists()) {
					log.error("CdxDBI.par file is also missing. Exiting...");
					GraceExit(1);
				}

				DBI_Type = "Cdx";
			}
			log.info("Parameter file is @ " + parFile.getAbsolutePath());

			PARFILE = new BufferedReader(new InputStreamReader(new FileInputStream(parFile)));

			String input;
			while (((input = PARFILE.readLine()) != null)) {
				input = input.trim();

				if (input.startsWith("#") || input.startsWith("--"))
					continue;

				// ".+=*" matches any non-empty line, so only blank lines are dropped here. A
				// dotted key without "=" gets an empty VALUE.
				Pattern p = Pattern.compile(".+=*", Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(input);
				if (!m.matches())
					continue;

				// Splitting on every "=" keeps only the text between the first and second "=" as
				// the value, and the value is not trimmed. For example, "NLSFILE=nls.txt" gives
				// the key NLSFILE and the value "nls.txt".
				ParArr = input.split("=");
				ParKey1 = ParArr[0];

				// We have to remove all whitespace characters from parameter names to avoid duplicates
				ParKey1 = ParKey1.replaceAll("\\s", "");
				ParKey1 = ParKey1.toUpperCase();

				ParKey2 = ParKey1.split("\\.");

				if (ParKey2 != null) {
					if (ParKey2.length > 1) {
						HashMap<String, String> entry = new HashMap<>();
						if (ParArr.length <= 1)
							entry.put("VALUE", "");
						else
							entry.put("VALUE", ParArr[1]);

						HashMap<String, HashMap<String, String>> entry2 = new HashMap<>();
						entry2.put(ParKey2[0], entry);
						MPar.put(ParKey2[1], entry2);
					} else {
						MPar.put(ParKey2[0], OraDbiHelper.returnBlankIfNull (ParArr, 1));
					}
				}
			}

			PARFILE.close();
		} catch (IOException e) {
			log.error(" Parameter file or file format error, cannot load the parameter file");
			log.error(e.getMessage(), e);
			GraceExit(1);
		}

		// All nine keys must be present. FROMVERSION, TOVERSION and TERMRELEASES are later cast to
		// owner maps, so they are expected in OWNER.KEY form; the file names and OWNER are read as
		// plain strings.
		if (MPar.get("FROMVERSION") == null || MPar.get("TOVERSION") == null || MPar.get("TERMRELEASES") == null || MPar.get("CAPTION") == null || MPar.get("STORAGEFILE") == null || MPar.get("PROGRAMSEQUENCEFILE") == null || MPar.get("NLSFILE") == null || MPar.get("LICENSEKEY") == null || MPar.get("OWNER") == null) {
			log.error("\nParameter File has invalid format\n");
			GraceExit(1);
		}

		if (MPar.get("RELEASETABLES") != null) {
			
			// RELEASETABLES must list at least six semicolon-separated names, in the order
			// described above the ReleaseTables field. Each is trimmed, and none may be empty.
			ReleaseTables = ((String)MPar.get("RELEASETABLES")).split(";");
			// Trying to handle dirty user entered parameter
			ReleaseTables[0] = ReleaseTables[0].trim();
			ReleaseTables[1] = ReleaseTables[1].trim();
			ReleaseTables[2] = ReleaseTables[2].trim();
			ReleaseTables[3] = ReleaseTables[3].trim();
			ReleaseTables[4] = ReleaseTables[4].trim();
			ReleaseTables[5] = ReleaseTables[5].trim();
			
			for (String entry : ReleaseTables) {
				if (entry.equals("")) {
					log.error("\nParameter File has invalid format\n");
					GraceExit(1);
				}
			}
			
			// Just to match up the code to the parameter entries.
			UT_INSTL = ReleaseTables[0];
			UT_INSTL_DTL = ReleaseTables[1];
			INSTALL_PROD = ReleaseTables[2];
			WFM_OPT = ReleaseTables[3];
			EXT_OPT_TYPE = ReleaseTables[4];
			EXT_OPT_TYPE1 = ReleaseTables[5];
		}

		// validateToVersion must run before TOVERSION is read and before UpdateDBVer, because it
		// adds the RELEASEID and RELEASEIDSFX entries they use.
		if (!validateToVersion()) {
			log.error("\nTo version in the parameter file has invalid format\n");
			GraceExit(1);
		}

		DEF_PSQ_FILE = (String) MPar.get("PROGRAMSEQUENCEFILE");
		DEF_STORAGE_FILE = (String) MPar.get("STORAGEFILE");
		DEF_NLS_FILE = (String) MPar.get("NLSFILE");
		DEF_OWNER = (String) MPar.get("OWNER");

		// TOVERSION must have an entry for DEF_OWNER, and so must BLDNUMBER when present; the
		// target version and build are the VALUE of that entry.
		TOVERSION = (String) ((HashMap) ((HashMap) MPar.get("TOVERSION")).get(DEF_OWNER)).get("VALUE");
		if (MPar.containsKey("BLDNUMBER"))
			TOBUILD = (String) ((HashMap) ((HashMap) MPar.get("BLDNUMBER")).get(DEF_OWNER)).get("VALUE");

	}

	/*
	 * LoadStorageFile
	 */
	private void LoadStorageFile() {
		// Walks exactly three element levels below the root (object type, object name, child) and
		// collects the text of every child named TABLESPACE, in any case, into MTS. Tabs and line
		// breaks are removed before trimming, so a value of "\n\tDATA_TS\n" becomes "DATA_TS".
		Document Storage_Ref = DatabaseUtil.ParseXML(DEF_STORAGE_FILE);
		Element rootElement = Storage_Ref.getDocumentElement();
		NodeList objTypeNodes = rootElement.getChildNodes();

		for (int i = 0; i < objTypeNodes.getLength(); i++) {

			Node objTypeNode = objTypeNodes.item(i);
			if (objTypeNode instanceof Element) {
				Element objtype = (Element) objTypeNode;
				NodeList objNameNodes = objtype.getChildNodes();

				for (int j = 0; j < objNameNodes.getLength(); j++) {

					Node objNameNode = objNameNodes.item(j);
					if (objNameNode instanceof Element) {
						Element objName = (Element) objNameNode;
						NodeList tableSpaceNodeList = objName.getChildNodes();

						for (int k = 0; k < tableSpaceNodeList.getLength(); k++) {
							Node objTSNode = tableSpaceNodeList.item(k);
							if (objTSNode instanceof Element) {
								if (objTSNode.getNodeName().equalsIgnoreCase("TABLESPACE")) {
									String tableSpaceName = objTSNode.getTextContent();
									// Remove all unwanted formatting characters which includes \t, \r and \n
									// and trim any spaces left.
									tableSpaceName = tableSpaceName.replaceAll("(\t|\r|\n)", "").trim();
									MTS.put(tableSpaceName, "1");
								}
							}
						}
					}
				}
			}
		}
	}

	/*
	 * LoadNLSFile - loads NLS parameters from NLS parameter file
	 */
	private void LoadNLSFile() {
		// Each line reads "code, language, character set". Text after "#" is dropped, and the
		// language and character set are upper-cased, so "3, french, utf8" gives MNLS["3"] =
		// {LANGUAGE: FRENCH, CHARACTERSET: UTF8}. A repeated code ends the run. A missing file is
		// only logged and leaves MNLS empty, so every code except 0 is then rejected.
		HashMap<String, String> entry;
		String[] NLSArr = null;
		String NLSKey = "";
		BufferedReader NLSFILE = null;

		try {
			NLSFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(DEF_NLS_FILE))));
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
			return;
		}

		try {
			String input;
			while (((input = NLSFILE.readLine()) != null)) {
				input = input.trim();
				input = input.replaceAll("#.*", "");
				if (input.isEmpty() || input.startsWith("#") || input.startsWith("--"))
					continue;
				NLSArr = input.split(",");

				NLSKey = NLSArr[0].trim();

				if (MNLS.get(NLSKey) != null) {
					log.error("\nFile " + DEF_NLS_FILE + " has invalid format, Aborting ...\n");
					GraceExit(1);
				}

				NLSArr[1] = NLSArr[1].trim();
				entry = new HashMap<>();
				entry.put("LANGUAGE", NLSArr[1].toUpperCase());

				NLSArr[2] = NLSArr[2].trim();
				entry.put("CHARACTERSET", NLSArr[2].toUpperCase());

				MNLS.put(NLSKey, entry);
			} // while .. readline
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} finally {
			closeQuietly(NLSFILE);
		}
	}

	/*
	 * ValidateLangCodes - verifies user selected language codes are valid and supported
	 */
	private String[] ValidateLangCodes(String LangStr) {
		// Returns {"1" or "0", selected names}. Each code must exist in MNLS and have the database
		// character set NLSCS, and "0" (English only) may not be combined with other codes. With
		// NLSCS UTF8, "1,3" for two UTF8 languages returns {"1", "\nFRENCH\nGERMAN"}, while "0,1"
		// returns "0". Codes are not trimmed one by one, so "1, 3" fails on " 3", and empty input
		// fails as code "".
		int LangCnt = 0;
		int ZeroExists = 0;
		int retval = 1;
		String row;
		String[] LangArr = LangStr.trim().split(",");

		String myLangStr = "";

		// A failure stops at the first bad code, but languages accepted before it stay in MNLSEL.
		for (int i = 0; i < LangArr.length; i++) {
			row = LangArr[i];

			if (row.equals("0")) {
				ZeroExists = 1;
			} else {
				if (MNLS.get(row) == null) {
					log.info("\nAn invalid code entered, Try again ...\n");
					retval = 0;
					break;
				}

				if (!MNLS.get(row).get("CHARACTERSET").equals(NLSCS)) {
					log.info("\nLanguage " + MNLS.get(row).get("LANGUAGE") + " is not supported on " + NLSCS + ", Try again ...\n");
					retval = 0;
					break;
				}
				myLangStr += "\n" + MNLS.get(row).get("LANGUAGE");
				MNLSEL.put((String) MNLS.get(row).get("LANGUAGE"), "1");
				LangCnt++;
			} // else
		}

		if ((retval == 1) && (ZeroExists == 1) && (LangCnt > 0)) {
			log.info("\nSelected 0 with another language code. Try again ...\n");
			retval = 0;
		}

		String[] retArray = { new Integer(retval).toString(), myLangStr };
		return retArray;
	} // ValidateLangCodes

	/*
	 * VerifyTablespaces - Verify tablespace names given in the storage parameter file exists
	 */
	private void VerifyTablespaces() {
		String sql;
		String TSKey;
		int retval;

		// Every tablespace from the storage file must appear in user_tablespaces for the owner
		// connection; the first missing one ends the run with status 1.
		for (final Iterator<String> itr = MTS.keySet().iterator(); itr.hasNext();) {
			TSKey = itr.next();
			sql = "select count(*) from user_tablespaces where tablespace_name = ?";
			retval = Integer.parseInt((ExecutePrepSql(sql, new String[] { TSKey }, "S", 1))[0]);
			if (retval == 0) {
				log.error("\nTablespace " + TSKey + " in the storage file does not exist in the database");
				GraceExit(1);
			}
		}
	}

	/*
	 * InitializeLog - Prints Patch application log message, so the user can see when each patch
	 * was started.
	 */
	private void InitializeLog(String patch) {
		log.info("-----------------------------------------------------------");
		log.info("--Applying patch " + patch + " at " + OraDbiHelper.GetCurrDTTM());
		log.info("---------------------------------------------------------------\n");
	}

	/*
	 * GetDBPswdOUA - prompts for the connection details not passed on the command line
	 */
	private void GetDBPswdOUA() {

		try {
			// Differs from GetDBPswd in two ways: the database name is kept exactly as typed,
			// without building a JDBC URL, and the target schema prompt uses the username wording.
			// Passwords are read through askAndGetPassword. Every other answer except the database
			// name is upper-cased. A console IOException is logged and leaves the remaining fields
			// unchanged.
			if ("Oracle".equalsIgnoreCase(targetDbType)) {
				if (DbName == null || DbName.equals("")) {
					log.info("Enter the name of the target database: ");
					DbName = in.readLine();
				}
				if (CDXOwner == null || CDXOwner.equals("")) {
					log.info("Enter your database username: ");
					CDXOwner = in.readLine().toUpperCase();
				}
				if (CDXOwnerPswd == null || CDXOwnerPswd.equals("")) {
					CDXOwnerPswd = new String(OraDbiHelper.askAndGetPassword("Enter your password for username " + CDXOwner + ": "));
				}
				if (CDXUser == null || CDXUser.equals("")) {
					log.info("Enter the Oracle user with read-write privileges to Database Schema(e.g. CISUSER): ");
					CDXUser = in.readLine().toUpperCase();
				}
				if (CDXUserPWD == null || CDXUserPWD.equals("")) {
					CDXUserPWD = new String(OraDbiHelper.askAndGetPassword("Enter your password for username " + CDXUser + ": "));
				}
				if (CDXRead == null || CDXRead.equals("")) {
					log.info("\nEnter the Oracle user with read-only privileges to Database Schema(e.g. CISREAD): ");
					CDXRead = in.readLine().toUpperCase();
				}
				if (CDXReadPWD == null || CDXReadPWD.equals("")) {
					CDXReadPWD = new String(OraDbiHelper.askAndGetPassword("Enter your password for username " + CDXRead + ": "));
				}
				if (CDXWRole == null || CDXWRole.equals("")) {
					log.info("Enter the database role with read-write privileges to Database Schema(e.g. CIS_USER): ");
					CDXWRole = in.readLine().toUpperCase();
				}
				if (CDXRRole == null || CDXRRole.equals("")) {
					log.info("\nEnter the database role with read-only privileges to Database Schema(e.g. CIS_READ): ");
					CDXRRole = in.readLine().toUpperCase();
				}
				if (CDXTargetOwnerSchema == null || CDXTargetOwnerSchema.equals("")) {
					log.info("Enter your database username: ");
					CDXTargetOwnerSchema = in.readLine().toUpperCase();
				}
			}

		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	/*
	 * GetDBPswd
	 */
	private void GetDBPswd() {

		try {
			if ("Oracle".equalsIgnoreCase(targetDbType)) {
				// Only DbName is built from parts; the user names, role names and target schema
				// are upper-cased, and passwords come from askAndGetPassword.
				if (DbName == null || DbName.equals("")) {
					log.info("Enter the database server hostname: ");
					String host = in.readLine();
					log.info("Enter the database port number(e.g. 1521): ");
					String port = in.readLine();
					log.info("Enter the database name/SID: ");
					String name = in.readLine();
					DbName = JDBC_PREFIX + host + ":" + port + "/" + name;
				}
				if (CDXOwner == null || CDXOwner.equals("")) {
					log.info("Enter your database username: ");
					CDXOwner = in.readLine().toUpperCase();
				}
				if (CDXOwnerPswd == null || CDXOwnerPswd.equals("")) {
					CDXOwnerPswd = new String(OraDbiHelper.askAndGetPassword("Enter your password for username " + CDXOwner + ": "));
				}
				if (CDXUser == null || CDXUser.equals("")) {
					log.info("Enter the Oracle user with read-write privileges to Database Schema(e.g. CISUSER): ");
					CDXUser = in.readLine().toUpperCase();
				}
				if (CDXUserPWD == null || CDXUserPWD.equals("")) {
					CDXUserPWD = new String(OraDbiHelper.askAndGetPassword("Enter your password for username " + CDXUser + ": "));
				}
				if (CDXRead == null || CDXRead.equals("")) {
					log.info("\nEnter the Oracle user with read-only privileges to Database Schema(e.g. CISREAD): ");
					CDXRead = in.readLine().toUpperCase();
				}
				if (CDXReadPWD == null || CDXReadPWD.equals("")) {
					CDXReadPWD = new String(OraDbiHelper.askAndGetPassword("Enter your password for username " + CDXRead + ": "));
				}
				if (CDXWRole == null || CDXWRole.equals("")) {
					log.info("Enter the database role with read-write privileges to Database Schema(e.g. CIS_USER): ");
					CDXWRole = in.readLine().toUpperCase();
				}
				if (CDXRRole == null || CDXRRole.equals("")) {
					log.info("\nEnter the database role with read-only privileges to Database Schema(e.g. CIS_READ): ");
					CDXRRole = in.readLine().toUpperCase();
				}
				if (CDXTargetOwnerSchema == null || CDXTargetOwnerSchema.equals("")) {
					log.info("\nEnter the name of the target Schema where you want to install or upgrade: ");
					CDXTargetOwnerSchema = in.readLine().toUpperCase();
				}
			}

		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	private void ProcessParamsOUA() {
		// Needs at least four comma-separated parts. The first three (database name, owner,
		// password) are used as given, with no JDBC prefix added. When more than three parts are
		// present, parts four to eight are read as the two users, the two roles and the target
		// schema, so eight parts are then needed.
		Pattern p = Pattern.compile(".+,.+,.+,.+", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(opt_d);

		if (!m.matches()) {
			log.error("Parameter '-d' has invalid format...");
			OraDbiHelper.printHelp(options, System.out, getClass().toString());
			GraceExit(1);
		}

		String[] TmpArr = opt_d.split(",");
		DbName = TmpArr[0];
		CDXOwner = TmpArr[1].toUpperCase();
		CDXOwnerPswd = TmpArr[2];

		if (TmpArr.length > 3) {
			CDXUser = TmpArr[3].toUpperCase();
			CDXRead = TmpArr[4].toUpperCase();
			CDXWRole = TmpArr[5].toUpperCase();
			CDXRRole = TmpArr[6].toUpperCase();
			CDXTargetOwnerSchema = TmpArr[7].toUpperCase();
		}
	}

	/*
	 * ProcessParams
	 */
	private void ProcessParms() {
		// Needs exactly eight fields, such as "db1:1521/orcl,OWNER,pw,USR,RD,WROLE,RROLE,TARGET".
		// Names are upper-cased, passwords are kept as given, and the JDBC prefix is added only
		// when it is missing.
		String TmpArr[] = opt_d.split(",");

		if ((TmpArr.length) != 8) {
			log.error("Parameter '-d' has invalid format...");
			OraDbiHelper.printHelp(options, System.out, getClass().toString());
			GraceExit(1);
		}

		DbName = TmpArr[0];
		if (!DbName.startsWith(JDBC_PREFIX))
			DbName = JDBC_PREFIX + DbName;

		CDXOwner = TmpArr[1].toUpperCase();
		CDXOwnerPswd = TmpArr[2];
		CDXUser = TmpArr[3].toUpperCase();
		CDXRead = TmpArr[4].toUpperCase();
		CDXWRole = TmpArr[5].toUpperCase();
		CDXRRole = TmpArr[6].toUpperCase();
		CDXTargetOwnerSchema = TmpArr[7].toUpperCase();
	}

	/*
	 * GetLangCodes - Get Language codes from the user
	 */
	private String GetLangCodes() {
		// Quiet mode returns "0", which ValidateLangCodes accepts as English only. Otherwise the
		// codes are listed in HashMap iteration order and the trimmed answer is returned; it is ""
		// when no reader is available.
		if (opt_q) {
			log.info("Silent mode parameter passed, picking system data default: English");
			log.info("If there's a requirement to use a different language, please specify it in '-l' parameter ");
			log.info("or run the program without '-q' to run OraDBI in interactive mode for missing parameters.");
			return "0";
		}

		String opt = "";
		log.info("\nSelect the language codes for the system data: ");
		log.info("\nThe Characterset of the target database is " + NLSCS + "\\.");
		log.info("\nYou can choose more than one language by entering codes separated by a comma (e.g.1,3)\\.");
		log.info("\nEnter 0 if you do not want system data in language other than English\\.");

		String row;

		for (final Iterator<String> itr = MNLS.keySet().iterator(); itr.hasNext();) {
			row = itr.next();
			log.info("\n" + row + " - " + MNLS.get(row).get("LANGUAGE") + " (" + MNLS.get(row).get("CHARACTERSET") + ")");
		}

		log.info("\nEnter the codes: ");
		try {
			if (in != null) {
				opt = in.readLine();
				opt = opt.trim(); // To handle dirty user entered parameter
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		return opt;
	}

	/*
	 * ReadPSQFile - read program sequence file
	 */
	private void ReadPSQFile() {
		// Keeps every line after trimming and removing text from "#" on, drops blank and "--"
		// lines, and stores the rest in LPSQ in file order. A missing file ends the run; a read
		// failure is only logged.
		String realPSQFilename = OraDbiHelper.getRealFileName(DEF_PSQ_FILE);
		if (!new File(realPSQFilename).exists()) {
			log.error("\nUnable to locate " + realPSQFilename + " file, Cannot proceed further ...");
			GraceExit(1);
		}
		BufferedReader PSQFILE = null;
		try {
			PSQFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(realPSQFilename))));
			String input;
			ArrayList<String> list = new ArrayList<>();
			while ((input = PSQFILE.readLine()) != null) {
				input = input.trim().replaceAll("#.*", "").trim();
				if (input == null || input.isEmpty() || input.startsWith("#") || input.startsWith("--"))
					continue;
				list.add(input);
			}
			LPSQ = new String[list.size()];

			list.toArray(LPSQ);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			closeQuietly(PSQFILE);
		}
	}

	/**
	 * Failures on close are logged rather than thrown, so this can run in finally blocks without
	 * replacing the exception already in flight.
	 */
	private void closeQuietly(Reader input) {
		try {
			if (input != null) {
				input.close();
			}

		} catch (IOException ioe) {
			log.error(ioe.getMessage(), ioe);
		}
	}

	/*
	 * ExecUpgScripts - Execute upgrade scripts
	 */
	private void ExecUpgScripts() {
		String CONT = "N";
		String[] Script = null;
		String row = "";
		String NewInstall = "";
		int retval = 0;
		boolean LogExists = false;
		boolean repeat;
		String Caption = "";

		// [NEWINSTALL] becomes "-f" for an initial install and "" for an upgrade.
		if (FROMVERSION.equals(""))
			NewInstall = "-f";

		// Each entry reads "<program and arguments> CAPTION:<text> LANGUAGE:<code>", for example
		// "TABLES.DRV CAPTION:Creating tables LANGUAGE:ALL". An entry with a language other than
		// ALL runs only if that language was selected. A failing entry can be retried in
		// interactive mode. Declining the retry, or any failure in quiet mode, marks the latest
		// script and the run as failed and exits.
		for (int i = 0; i < LPSQ.length; i++) {
			repeat = true;

			while (repeat) {
				row = LPSQ[i];
				// " CAPTION:" and " LANGUAGE:", each with a leading space, must both appear in
				// every entry, because index 1 of each split is read without a check.
				String[] TmpArr = row.split(" CAPTION:");

				row = TmpArr[0];
				Caption = TmpArr[1];

				TmpArr = Caption.split(" LANGUAGE:");
				Caption = TmpArr[0];
				String Language = TmpArr[1].toUpperCase();

				// Verify if we need to execute this program based on language
				if (!Language.equals("ALL") && MNLSEL.get(Language) == null) {
					repeat = false;
					continue;
				}

				Script = row.split(" ");

				// Only names ending in upper-case .DRV are checked for existence here;
				// ProcessDRVFile resolves the file again before reading it.
				if ((Script[0] != null) && Script[0].endsWith(".DRV")) {
					if ("Not Found".equals(OraDbiHelper.getRealFileName(Script[0]))) {
						log.error("\nUnable to locate " + Script[0] + " file, Cannot proceed further ...");
						GraceExit(1);
					}
				}

				// Matcher.quoteReplacement keeps "$" and "\" in names and passwords literal in the
				// replacement text.
				row = row.replaceAll("\\[CDXOWNER\\]", Matcher.quoteReplacement(CDXOwner));
				row = row.replaceAll("\\[CDXOWNERPSWD\\]", Matcher.quoteReplacement(CDXOwnerPswd));
				row = row.replaceAll("\\[DBNAME\\]", Matcher.quoteReplacement(DbName));
				row = row.replaceAll("\\[CDXUSER\\]", Matcher.quoteReplacement(CDXUser));
				row = row.replaceAll("\\[CDXREAD\\]", Matcher.quoteReplacement(CDXRead));
				row = row.replaceAll("\\[CDXWROLE\\]", Matcher.quoteReplacement(CDXWRole));
				row = row.replaceAll("\\[CDXRROLE\\]", Matcher.quoteReplacement(CDXRRole));
				row = row.replaceAll("\\[CDXWPWD\\]", Matcher.quoteReplacement(CDXUserPWD));
				row = row.replaceAll("\\[CDXRPWD\\]", Matcher.quoteReplacement(CDXReadPWD));
				row = row.replaceAll("\\[NEWINSTALL\\]", NewInstall);

				retval = 0;
				// Log handling runs once per run. The first time the log table is found,
				// CheckRestart looks for an unfinished run for this version and owner. If one
				// exists, its LogId is reused and SeqNum continues past its last detail row;
				// otherwise a new log row is created and numbering starts at 1.
				if ((CDXOwnerExists)) {
					if (LogExists == false && (CheckLogTable())) {
						LogExists = true;
					}

					if ((LogExists) && (LogId == 0)) {
						CheckRestart();
						if (LogId > 0) {
							GetNextSeqNum();
						} else {
							CreateLogRecord();
							SeqNum = 1;
						}

					}
				}

				if (!Caption.equals("")) {
					log.info(Caption + " ...");
				}

				// Entries ending in .DRV, in any case, are SQL driver files; every other entry
				// names a program class.
				if (Script[0].toUpperCase().endsWith(".DRV"))
					retval = ProcessDRVFile(row, DEF_PSQ_FILE);
				else
					retval = ProcessEXEFile(row, Script[0]);

				// Only ProcessDRVFile can produce a non-zero result, because ProcessEXEFile
				// returns 0.
				if (retval != 0) {
					log.info("Error Occured!");
					if (!opt_q) {
						do {
							log.info("Do you want to continue from the current step again (Y/N)? ");
							try {
								CONT = in.readLine().toUpperCase();
							} catch (IOException e) {
								log.error(e.getMessage(), e);
							}
						} while (!(CONT.equals("Y")) && !(CONT.equals("N")));
					} else {
						log.info("Exiting...");
						CONT = "N";
					}

					// A retry clears Error and IgError and runs the same entry again, including
					// its log checks and a new script record.
					if (CONT.equals("Y")) {
						IgError = 0;
						Error = 0;
						repeat = true;
					} else {
						repeat = false;
						if ((LogExists)) {
							// On abort, the latest script record and the run record both get
							// run_status_flg '01' before the exit.
							UpdateScriptRecord("0");
							UpdateLogRecord("0");
						}
						GraceExit(1);
					}

				} else
					repeat = false;

			} // While loop
		} // For loop

		// Reached only when every entry succeeded or was skipped; the run record gets an end time
		// and '02'.
		if ((LogExists)) {
			UpdateLogRecord("1");
		}
	} // Function ends

	/*
	 * ProcessEXEFile - execute EXE file
	 */
	private int ProcessEXEFile(String ExecPrg, String Script) {

		// Appends -q when it is absent, so the called program does not prompt. The program name
		// plus a space is then removed and the rest is split on single spaces into the args field:
		// "OraGenSec -d x" becomes ["-d", "x", "-q"]. The class is chosen by the prefix of the
		// upper-cased name.
		String params = ExecPrg;
		if (params != null) {
			if (params.indexOf(" -q") == -1) {
				params += " -q";
			}
			params = params.replaceFirst(Script + " ", "");
			args = params.split(" ");
		}

		String programToRun = Script.toUpperCase();

		if (SeqNum != 0)
			CreateScriptRecord(programToRun);

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			log.debug(e.getMessage(), e);
		}

		// The OraSchUpg object is kept because its list of tables with disabled triggers is needed
		// after OraSDUpg, and its opt_u flag is passed on to OraILMUpg.
		if (programToRun.startsWith("ORASCHUPG")) {
			objOraSchUpg = new OraSchUpg(args,DEF_OWNER);
			tableWithDisabledTriggers = objOraSchUpg.getTablesWithDisabledTriggers();
		} else if (programToRun.startsWith("SETENVID")) {
			new SetEnvID(args);
		} else if (programToRun.startsWith("ORADELUPG")) {
			new OraDelUpg(args);
		} else if (programToRun.startsWith("ORASDUPG")) {
			new OraSDUpg(args);
			enableTriggers();
		} else if (programToRun.startsWith("ORASFLOG")) {
			new OraSFLog(args);
		} else if (programToRun.startsWith("ORAGENSEC")) {
			// The ILM arguments are joined with ";" and split again, giving an array such as "-t",
			// date, "-d", value, "-u", "-w", file. The -d value is the word after "-d" in this
			// entry's args. OraGenSec runs afterwards whether or not the ILM step ran.
			if (ILMFlag) {
				log.info("ILM Flag found, running OraILMUpg");
				ArrayList<String> argList = new ArrayList<String>(Arrays.asList(args));
				String ILMargs = "";

				if (opt_t != null) {
					try {
						// Any -t date that SimpleDateFormat cannot parse as dd/MM/yyyy ends the
						// run with status 1.
						new SimpleDateFormat("dd/MM/yyyy").parse(opt_t);
					} catch(java.text.ParseException e) {
						e.printStackTrace();
						log.error(opt_t + " : Date Format is not correctly given in the command... "
								+ "Please give date in correct format i.e DD/MM/YYYY  ...");
						GraceExit(1);
					}
					ILMargs += "-t;" + opt_t + ";";
				}

				if (argList.contains("-d")) {
					ILMargs += "-d;" + argList.get(argList.indexOf("-d") + 1) + ";";
				}

				if (objOraSchUpg != null && objOraSchUpg.opt_u) {
					ILMargs += "-u;";
				}

				if (commandLine.hasOption('w')) {
					opt_w = commandLine.getOptionValue("w");
					if(opt_w.isEmpty()){
						log.warn("Empty -w passed. Running ILMUpg without TAS file input");
					}
					else{
						ILMargs += "-w;" + opt_w;
					}
				}

				String[] ILMArgsArr = ILMargs.split(";");

				new OraILMUpg(objOraSchUpg,ILMArgsArr);
			}

			new OraGenSec(args);
		}

		if (SeqNum != 0)
			UpdateScriptRecord("1");

		// Always 0, so failures inside the called programs are not reported through this value.
		return 0;

	}

	/*
	 * ProcessDRVFile - process DRV file
	 */
	private int ProcessDRVFile(String Script, String psqFile) {
		String[] LSql = null;
		String row = "";
		String SQLFile = "";
		String SystemExec = "0";
		String Stmt = "";
		String Line = "";
		String[] LLine = null;
		int RetVal = 0;
		int ErrorInd = 0;

		int ExitInd = 0;
		int FinalizationInd = 0;
		int StmtInd = 0;
		String CurrDTTM = "";
		InitializeLog(Script);

		// When both the specification and the body of CDX_APP_CONTEXT_PKG exist in the target
		// schema (count 2), the session client info is set to "<owner>- <target version>" and the
		// connecting owner before any script runs.
		String sql = "select count(1) from all_objects where object_name in('CDX_APP_CONTEXT_PKG') and object_type in('PACKAGE','PACKAGE BODY') and owner = ? ";
		RetVal = Integer.parseInt((ExecutePrepSql(sql, new String[] { CDXTargetOwnerSchema }, "S", 1))[0]);

		if (RetVal == 2) {
			String orastmt = "BEGIN\n";
			orastmt = orastmt + "cdx_app_context_pkg.set_client_info ('" + DEF_OWNER + "- " + ((HashMap) ((HashMap) MPar.get("TOVERSION")).get(DEF_OWNER)).get("VALUE") + "','" + CDXOwner + "');\n";
			orastmt += "END;\n";
			ExecuteSql(orastmt, "", 1);
		}

		Script = Script.trim(); // To handle dirty input from user
		String realFileName = OraDbiHelper.getRealFileName(Script);
		if ("Not Found".equals(realFileName)) {
			log.error("\nUnable to locate " + Script + " file, Cannot proceed further ...");
			return 1;
		}

		BufferedReader DRVFILE = null;
		Vector<String> listLSql = new Vector<>();
		try {
			DRVFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(realFileName))));
			String input;
			while (((input = DRVFILE.readLine()) != null)) {
				// Text from "#" on is dropped, and each remaining non-blank line names one SQL
				// file, processed in order.
				input = input.replaceAll("#.*", " ");
				input = input.trim();
				if ((input.startsWith("#") || input.startsWith("--")))
					continue;
				input = input.trim();
				if ((input != null && !"".equals(input)))
					listLSql.add(input);

			} // while .. readline .. end
			DRVFILE.close();
		} catch (FileNotFoundException e) {
			log.info("\nUnable to open " + Script + " file, Cannot proceed further ...");
			log.error(e.getMessage(), e);
			return 1;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} finally {
			closeQuietly(DRVFILE);
		}

		LSql = listLSql.toArray(new String[listLSql.size()]);

		for (int i = 0; i < LSql.length; i++) {
			BufferedReader SQLFILE = null;
			try {
				row = LSql[i];
				SystemExec = "0";
				SQLFile = row;

				// A leading "*" sets SystemExec to "1", so ExecuteSql runs ProcessStmtVariables on
				// each statement of that file. That replaces placeholders and may wait for console
				// answers to ?(default) markers. Files without "*" run their statements exactly as
				// written.
				Pattern p = Pattern.compile("^\\*", Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(SQLFile);

				if (m.lookingAt()) {
					SystemExec = "1";
					SQLFile = SQLFile.replaceAll("^\\*", "");
				}

				CurrDTTM = OraDbiHelper.GetCurrDTTM();

				log.info("Processing file " + SQLFile + " at " + CurrDTTM + "\n");

				String realSQLFileName = OraDbiHelper.getRealFileName(SQLFile);
				if (!(new File(realSQLFileName).exists())) {
					log.info("\nUnable to locate " + realSQLFileName + " file, Cannot proceed further ...");
					return 1;
				}

				SQLFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(realSQLFileName))));
				Stmt = "";
				StmtInd = 0;
				ExitInd = 0;
				ErrorInd = 0;
				FinalizationInd = 0;

				// Create a log record in the install log detail table
				if (SeqNum > 0)
					CreateScriptRecord(SQLFile.toUpperCase());

				String input2 = "";
				// The rules for each SQL file: lines starting with "#" are skipped, and a "/" line
				// runs the statement collected so far. After an error or __EXIT__ from an
				// __IF_EXISTS__ block, lines are skipped until __FINALIZATION__, after which
				// statements run again. An __IF_EXISTS__ inside the finalization section is
				// rejected.
				while (((input2 = SQLFILE.readLine()) != null)) {
					if (input2.startsWith("#"))
						continue;

					Line = input2;
					Line = Line.trim();
					LLine = Line.split(" ");

					// Blank lines are skipped only between statements; inside a statement they are
					// kept.
					if (LLine[0].equals("") && StmtInd == 0)
						continue;

					else if (LLine[0].equals("__FINALIZATION__"))
						FinalizationInd = 1;

					else if (((ErrorInd == 1) || (ExitInd == 1)) && (FinalizationInd == 0))
						continue;

					else if (LLine[0].equals("__IF_EXISTS__")) {
						if (FinalizationInd == 1) {
							log.error("\nFile has invalid format");
							return 1;
						}

						RetVal = ProcessIFExists(SQLFILE, SystemExec);
						if (RetVal == 1)
							ErrorInd = 1;
						if (RetVal == 2)
							ErrorInd = 1; // set error_ind if an __ERROR__ block was reached
						if (RetVal == 3)
							ExitInd = 1; // set exit_ind if the script requested an exit
						Stmt = "";
						StmtInd = 0;
					}

					else if (LLine[0].equals("/")) {
						if (!Stmt.equals("")) {
							// With IgError at 1, a failed statement rolls back and sets Error
							// instead of exiting, so the file stops here with status 1 and the
							// caller decides whether to retry.
							IgError = 1;
							log.debug("Executing " + Script + "," + SQLFile + " @stmt = " + Stmt);
							ExecuteSql(Stmt, "U", Integer.parseInt(SystemExec));

							IgError = 0;
							if (Error != 0) {
								return 1;
							}
						}

						Stmt = "";
						StmtInd = 0;
					}

					else {
						Stmt += (input2 + "\n");
						StmtInd = 1;
					}
				}

			} catch (FileNotFoundException e) {
				log.info("\nUnable to open " + SQLFile + " file, Cannot proceed further ...");
				log.error(e.getMessage(), e);
				return 1;
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			} finally {
				closeQuietly(SQLFILE);
			}

			// Commit work on the completion of each .SQL file
			ExecuteSql("COMMIT", "CT", Integer.parseInt(SystemExec));

			if (SeqNum != 0) {
				if (ErrorInd == 0)
					UpdateScriptRecord("1");
			}

			// An error stops the remaining SQL files of this driver; __EXIT__ only stops the
			// current file.
			if (ErrorInd == 1) {
				return 1;
			}
		} // End For Loop

		return 0;
	}

	/*
	 * ProcessIFExists
	 */
	private int ProcessIFExists(BufferedReader SqlFH, String SystemExec) {

		// Return values are 0 at __ENDIF__ or end of file; 1 when the condition query is malformed
		// or any statement fails; 2 when an active __ERROR__ is followed by a message line; and 3
		// at an active __EXIT__.
		String stmt = GetSelectStmt(SqlFH);

		if (stmt.equals("@@ERROR@@"))
			return 1;

		int StartRead = 0;
		int ErrorInd = 0;
		int WarnInd = 0;
		String Line = "";
		String[] LLine = null;
		int StmtInd = 0;
		String retval = "";
		BufferedReader SQLFILE = SqlFH;

		// The condition query runs with errors tolerated, and its first column picks the branch.
		// Any row with non-empty text activates __THEN__; no row makes ExecuteSql return "", which
		// activates __ELSE__.
		IgError = 1;
		retval = (ExecuteSql(stmt, "S", Integer.parseInt(SystemExec)))[0];

		IgError = 0;
		if (Error != 0) {
			return 1;
		}

		stmt = "";
		try {
			String input = "";
			while (((input = SQLFILE.readLine()) != null)) {
				input = input.trim();
				log.debug(input);
				if (input.startsWith("#"))
					continue;

				Line = input;
				Line = Line.trim();
				LLine = Line.split(" ");

				// StartRead begins at 0, so lines before __THEN__ or __ELSE__ are inactive, and
				// markers and statements in the inactive branch are skipped. __ENDIF__ ends the
				// block from either branch.
				if (LLine[0].equals("") && StmtInd == 0)
					continue;

				else if (LLine[0].equals("__THEN__")) {
					if (!retval.equals(""))
						StartRead = 1;
					else
						StartRead = 0;
				}

				else if (LLine[0].equals("__ELSE__")) {
					if (retval.equals(""))
						StartRead = 1;
					else
						StartRead = 0;
				}

				else if (LLine[0].equals("__ENDIF__"))
					return 0;

				else if (StartRead == 0)
					continue;

				else if (LLine[0].equals("__ERROR__"))
					ErrorInd = 1;

				else if (LLine[0].equals("__WARN__"))
					WarnInd = 1;

				else if (LLine[0].equals("__EXIT__")) {
					log.info("EXITING THE SCRIPT");
					return 3;
				}

				else if (LLine[0].equals("/")) {
					if (!stmt.equals("")) {
						IgError = 1;
						ExecuteSql(stmt, "U", Integer.parseInt(SystemExec));
						IgError = 0;
						if (Error != 0)
							return 1;
					}
					stmt = "";
					StmtInd = 0;
				}

				else {
					// __ERROR__ and __WARN__ take the next plain line as their message. An error
					// message ends the block with 2. A warning is logged once, and that same line
					// is also added to the pending statement.
					if (ErrorInd == 1) {
						log.info("\nERROR: " + input);
						return 2;
					} else if (WarnInd == 1) {
						WarnInd = 0;
						log.warn("\nWARNING: " + input);
					}

					if (StartRead == 1) {
						stmt += (input + "\n");
						StmtInd = 1;
					}

				}
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

		return 0;
	}

	/*
	 * GetSelectStmt
	 */
	private String GetSelectStmt(BufferedReader SQLFILE) {
		// Reads the condition query that follows __IF_EXISTS__. The first non-blank, non-"#" line
		// must start with SELECT in any case. Lines are then collected, each after a newline, up
		// to a "/" line, which is consumed. Reaching end of file without "/" returns whatever was
		// collected.
		String stmt = "";
		String Line = "";
		String[] LLine = null;
		int firstline = 0;
		int StmtInd = 0;

		try {
			String input = "";
			while (((input = SQLFILE.readLine()) != null)) {
				input = input.trim();
				log.debug(input);
				if (input.startsWith("#"))
					continue;

				Line = input;
				Line = Line.trim();
				LLine = Line.split(" ");

				if ((LLine[0].equals("")) && (StmtInd == 0))
					continue;

				else if ((firstline == 0) && (!(LLine[0].toUpperCase().equals("SELECT")))) {
					log.error("\nThe script file has invalid file format");
					return "@@ERROR@@";
				}

				else {
					firstline = 1;
					if (LLine[0].equals("/"))
						return stmt;

					else {
						stmt += ("\n" + input);
						StmtInd = 1;
					}
				}
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

		return stmt;
	}

	/*
	 * VerifyCurrVer - verifies current version on database with the parameter file and provides an
	 * error if not match
	 */
	private int VerifyCurrVer() {
		int retval = 1;
		String owner;

		for (final Iterator<String> itr = ((HashMap) MPar.get("FROMVERSION")).keySet().iterator(); itr.hasNext();) {
			owner = itr.next();
			String LUpgPathStr = (String) ((HashMap) ((HashMap) MPar.get("FROMVERSION")).get(owner)).get("VALUE");
			if (LUpgPathStr != null) {
				String LUpgPath[] = LUpgPathStr.split(";");

				for (int i = 0; i < LUpgPath.length; i++) {
					String UpgVer = LUpgPath[i];
					// "*" accepts any current version. Otherwise the match is exact apart from
					// case: "4.4.0;4.5.0" accepts a current version of 4.5.0 but not 4.5.0.1.
					if (UpgVer.equalsIgnoreCase((String) ((HashMap) ((HashMap) MPar.get("FROMVERSION")).get(owner)).get("CURRVER")) || UpgVer.equalsIgnoreCase("*")) {
						HashMap<String, HashMap> entry = (HashMap) MPar.get("FROMVERSION");
						HashMap<String, String> entry2 = entry.get(owner);
						entry2.put("VALID", "1");
						entry.put(owner, entry2);
						MPar.put("FROMVERSION", entry);
					}
				}
			}
		}
		// GetCurrVer sets VALID to "0", so every owner whose current version matched no list entry
		// is reported and the result is 0; all failing owners are logged, not just the first.
		for (final Iterator<String> itr = ((HashMap) MPar.get("FROMVERSION")).keySet().iterator(); itr.hasNext();) {
			owner = itr.next();
			if (!((String) ((HashMap) ((HashMap) MPar.get("FROMVERSION")).get(owner)).get("VALID")).equals("1")) {
				log.error("\nThe target database is at version " + ((HashMap) ((HashMap) MPar.get("FROMVERSION")).get(owner)).get("CURRVER") + "(" + owner + "), which is not supported by the Upgrade process");
				retval = 0;
			}
		}
		return retval;
	}

	/*
	 * VerifyPostTRelSFapplied - verifies post terminal release is applied on the database with existing
	 * version
	 */
	private int VerifyPostTRelSFapplied() {
		int retval = 1;
		String owner;
		String owner2;

		// TERMRELEASES VALUE is a ";" list per owner. When the owner's current version is in it,
		// the SF count is stored, and any owner with SF other than "0" makes the result 0. For
		// example, list "4.3.0", current version 4.3.0 and two completed runs with an sr_no other
		// than "*" give SF "2" and block the upgrade.
		for (final Iterator<String> itr = ((HashMap) MPar.get("TERMRELEASES")).keySet().iterator(); itr.hasNext();) {
			owner = itr.next();
			String[] TermRels = ((String) ((HashMap) ((HashMap) MPar.get("TERMRELEASES")).get(owner)).get("VALUE")).split(";");
			for (int i = 0; i < TermRels.length; i++) {
				String TermRelease = TermRels[i];
				// The SF count is recorded only when the current version is listed as a terminal
				// release. A stored count above 0 then blocks the upgrade.
				if (TermRelease.equalsIgnoreCase((String) ((HashMap) ((HashMap) MPar.get("FROMVERSION")).get(owner)).get("CURRVER"))) {
					HashMap<String, HashMap> entry = (HashMap) MPar.get("TERMRELEASES");
					HashMap<String, String> entry2 = entry.get(owner);
					entry2.put("SF", new Integer(CheckSRSApplied(owner, TermRelease)).toString());
					entry.put(owner, entry2);
					MPar.put("TERMRELEASES", entry);
				}
			}
		}
		for (final Iterator<String> itr = ((HashMap) MPar.get("TERMRELEASES")).keySet().iterator(); itr.hasNext();) {
			owner2 = itr.next();
			if (((String) ((HashMap) ((HashMap) MPar.get("TERMRELEASES")).get(owner2)).get("SF")) != null && !"0".equals(((HashMap) ((HashMap) MPar.get("TERMRELEASES")).get(owner2)).get("SF"))) {
				log.error("\nThe target database (" + owner2 + ") is at a terminal release of a previous version and has " + ((String) ((HashMap) ((HashMap) MPar.get("TERMRELEASES")).get(owner2)).get("SF")) + " single-fix changes applied on it.");
				retval = 0;
			}
		}
		return retval;
	}

	/*
	 * ConnectTargetDB - connect to the target Oracle database
	 */
	private void ConnectTargetDB(String targetUser, String targetPswd) {
		// Overwrites the shared conn and statement fields, and any connection failure ends the run
		// with status 1. Only the Oracle type is handled, which is the value targetDbType holds.
		if (targetDbType.equalsIgnoreCase("Oracle")) {
			try {
				conn = OraDbiHelper.createJDBCConnection(targetUser, targetPswd, DbName, log);
				statement = conn.createStatement();
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
				GraceExit(1);
			}
		}
	}

	/*
	 * StoreDbCredential
	 */
	private void StoreDbCredential(String dbuser, String dbpswd) {
		// Writes the owner name and encrypted_password into the option table rows for EXT_OPT_TYPE
		// and EXT_OPT_TYPE1, the same rows GetDbCredential reads, so that a later run by a
		// non-owner user can connect as the owner. These are UPDATEs, so nothing is stored when
		// the rows do not exist.
		log.info("\nStoring Database Credential with ecncrypted password...\n");
		String sql = "";

		sql = "UPDATE " + CDXOwner + "." + WFM_OPT + " SET WFM_OPT_VAL=? WHERE EXT_OPT_TYPE=?";
		ExecutePrepSql(sql, new String[] { dbuser, EXT_OPT_TYPE }, "U", 1);

		sql = "UPDATE " + CDXOwner + "." + WFM_OPT + " SET WFM_OPT_VAL=? WHERE EXT_OPT_TYPE=?";
		ExecutePrepSql(sql, new String[] { encrypted_password, EXT_OPT_TYPE1 }, "U", 1);

		// Commit the above updates
		ExecuteSql("COMMIT", "CT", 1);
	}

	/*
	 * CheckInstallTab - check the install product table exists
	 */
	private boolean CheckInstallTab() {
		boolean retval = false;

		// user_tables covers only the connected schema, so this relies on the owner connection set
		// up in CheckAndProcessCredentails.
		String sql = "select count(*) from user_tables where table_name = ?";

		int ret = Integer.parseInt((ExecutePrepSql(sql, new String[] { INSTALL_PROD }, "S", 1))[0]);
		if (ret > 0)
			retval = true;

		return retval;
	}

	/*
	 * CheckInstallLog - check the install log table has the SR_NO column
	 */
	private boolean CheckInstallLog() {
		boolean retval = false;

		// Whether the log table has the SR_NO column decides if VerifyPostTRelSFapplied runs,
		// because CheckSRSApplied filters on that column.
		String sql = "select count(*) from user_tab_columns where table_name = ? and column_name = 'SR_NO'";
		int ret = Integer.parseInt((ExecutePrepSql(sql, new String[] { UT_INSTL }, "S", 1))[0]);
		if (ret > 0)
			retval = true;

		return retval;
	}

	/*
	 * GetcurrVer - get currently installed version of the database
	 */
	private String GetCurrVer() {
		String owner;
		String retval = "0";
		String sql = "";

		for (final Iterator<String> itr = ((HashMap) MPar.get("FROMVERSION")).keySet().iterator(); itr.hasNext();) {
			owner = itr.next();
			sql = "select release_id||decode(release_id_sfx,' ',null,'.'||release_id_sfx) from " + CDXOwner + "." + INSTALL_PROD + " where release_id <> ' ' and owner_flg = ?";

			retval = (ExecutePrepSql(sql, new String[] { owner + "  " }, "S", 1))[0];

			HashMap<String, String> entry = new HashMap<>();
			entry.put("CURRVER", retval);
			entry.put("VALID", "0");
			entry.put("VALUE", (String) ((HashMap) ((HashMap) MPar.get("FROMVERSION")).get(owner)).get("VALUE"));

			HashMap<String, HashMap> entry2 = new HashMap<>();
			entry2.put(owner, entry);

			// The FROMVERSION entry is rebuilt as a map holding this owner with CURRVER, VALID "0"
			// and the VALUE from the parameter file, which VerifyCurrVer then checks.
			MPar.put("FROMVERSION", entry2);
		}

		// DEF_OWNER must have a FROMVERSION entry here, or the lookup fails.
		retval = (String) ((HashMap) ((HashMap) MPar.get("FROMVERSION")).get(DEF_OWNER)).get("CURRVER");

		return retval;
	}

	/*
	 * CheckSRSApplied - check post termination releases applied into the install log table
	 */
	private int CheckSRSApplied(String owner, String TermRelease) {
		int retval = 0;

		// Counts completed runs (non-null end_dttm) to the given terminal release for that owner
		// whose sr_no is something other than "*".
		String sql = "select count(*) from " + CDXOwner + "." + UT_INSTL + " where target_ver_id = ? and owner_flg=? and end_dttm IS NOT NULL and sr_no <> '*'";

		retval = Integer.parseInt((ExecutePrepSql(sql, new String[] { TermRelease, owner }, "S", 1))[0]);

		return retval;
	}

	/*
	 * GetUsersConnected
	 */
	private int GetUsersConnected() {
		int retval = 0;

		// Counts sessions other than this one, leaving out audsid 0 and sessions marked KILLED.
		// Errors are not tolerated here, so the run stops if v$session cannot be read.
		String sql = "select count(*) from v$session where audsid > 0 and audsid <> userenv('sessionid') and status <> 'KILLED'";
		retval = Integer.parseInt((ExecuteSql(sql, "S", 1))[0]);

		return retval;
	}

	/*
	 * UpdateDBVer - update the database version in the install product table
	 */
	private void UpdateDBVer() {
		String sql = "";
		String owner;

		for (final Iterator<String> itr = ((HashMap) MPar.get("FROMVERSION")).keySet().iterator(); itr.hasNext();) {
			owner = itr.next();

			// Only owners whose TOVERSION entry has RELEASEID, added by validateToVersion, are
			// updated. Each gets the same TOBUILD, and one commit follows the loop.
			if (((HashMap) ((HashMap) MPar.get("TOVERSION")).get(owner)).get("RELEASEID") != null) {
				sql = "update " + CDXOwner + "." + INSTALL_PROD + " set release_id=?,release_id_sfx= ?,build_nbr=? where owner_flg=?";
				ExecutePrepSql(sql, new String[] { (String) ((HashMap) ((HashMap) MPar.get("TOVERSION")).get(owner)).get("RELEASEID"), (String) ((HashMap) ((HashMap) MPar.get("TOVERSION")).get(owner)).get("RELEASEIDSFX"), TOBUILD, owner + "  " }, "U", 1);
			}
		}

		ExecuteSql("COMMIT", "CT", 1);
	}

	/*
	 * CheckLogTable - check the install log table exists
	 */
	private boolean CheckLogTable() {
		// The query returns "1" when the table exists and "" otherwise, which gives false; an
		// exception also gives false.
		boolean retval = true;
		String sql;
		String val;
		try {
			sql = "select 1 from user_tables where table_name = ?";

			val = (ExecutePrepSql(sql, new String[] { UT_INSTL }, "S", 1))[0];

			if (val != null) {
				val = val.trim();
				if (val.equals("1"))
					retval = true;
				else
					retval = false;
			}
		} catch (Exception e) {
			retval = false;
		}

		return retval;
	}

	/*
	 * GetNLSCS - get name of the database character-set
	 */
	private String GetNLSCS() {
		String retval = "";
		// Upper-cased so it can be compared with the upper-cased CHARACTERSET values from the NLS
		// file; any exception leaves "".
		String sql = "select upper(value) from v$nls_parameters where parameter='NLS_CHARACTERSET'";
		try {
			retval = (ExecuteSql(sql, "S", 1))[0];
		} catch (Exception e) {

		}
		return retval;
	}

	/*
	 * CheckRestart
	 */
	private void CheckRestart() {
		// max() over no rows still returns one null row, so both null and blank are treated as "no
		// unfinished run" and LogId stays 0.
		String sql = "select max(instl_log_id) from " + CDXOwner + "." + UT_INSTL + " where target_ver_id= ? and end_dttm is null and OWNER_FLG= ?";
		String logIDFound = (ExecutePrepSql(sql, new String[] { TOVERSION, DEF_OWNER }, "S", 1))[0];
		if (logIDFound != null && !logIDFound.trim().equals("")) {
			LogId = Integer.parseInt(logIDFound);
		}
	}

	/*
	 * CreateLogRecord - create log record
	 */
	private void CreateLogRecord() {
		// LogId becomes the highest existing id plus one, or 1 for an empty table; with a highest
		// id of 41 this run gets 42. The row starts with status '00' and upg_count 1 and is
		// committed at once, so a later restart can find it.
		String sql = "select nvl(max(nvl(instl_log_id,0)),0) + 1 from " + CDXOwner + "." + UT_INSTL;
		LogId = Integer.parseInt((ExecuteSql(sql, "S", 1))[0]);

		String CurrDTTM = OraDbiHelper.GetCurrDTTM();
		// An initial install has no CURRVER, so prev_ver_id is stored as a single space.
		String prevVersionId = (String) ((HashMap) ((HashMap) MPar.get("FROMVERSION")).get(DEF_OWNER)).get("CURRVER");
		if (prevVersionId == null || prevVersionId.equals(""))
			prevVersionId = " ";

		sql = "insert into " + CDXOwner + "." + UT_INSTL + "(instl_log_id,target_ver_id,upg_count,prev_ver_id,start_dttm,run_status_flg,owner_flg) values (" + LogId + ",?,1,?,to_date(?,'MM-DD-YYYY HH24:MI:SS'),'00', ?)";
		ExecutePrepSql(sql, new String[] { (String) ((HashMap) ((HashMap) MPar.get("TOVERSION")).get(DEF_OWNER)).get("VALUE"), prevVersionId, CurrDTTM, DEF_OWNER }, "U", 1);

		ExecuteSql("COMMIT", "CT", 1);
	}

	/*
	 * GetNextSeqNum - get the next sequence number in the log
	 */
	private void GetNextSeqNum() {
		// The query already adds 1, and the increment adds another, so with a highest existing
		// seq_num of 5 the next record gets 7. A non-numeric result leaves SeqNum unchanged.
		String sql = "select nvl(max(nvl(seq_num,0)),0) + 1 from " + CDXOwner + "." + UT_INSTL_DTL + " where instl_log_id=" + LogId;
		try {
			SeqNum = Integer.parseInt((ExecuteSql(sql, "S", 1))[0]);
			SeqNum++;
		} catch (NumberFormatException e) {
			// no error handling
		}
	}

	/*
	 * CreateScriptRecord - create script record in the log table
	 */
	private void CreateScriptRecord(String ScriptFileName) {
		String CurrDTTM = OraDbiHelper.GetCurrDTTM();

		// Inserts the record with the current SeqNum and status '00', commits, then increments
		// SeqNum. UpdateScriptRecord targets SeqNum - 1, which is the record created last: SeqNum
		// 3 inserts row 3, moves to 4, and the update then matches 4 - 1 = 3.
		String sql = "insert into " + CDXOwner + "." + UT_INSTL_DTL + "(instl_log_id,seq_num,script_file_name,start_dttm,run_status_flg) values (" + LogId + "," + SeqNum + ",? ,to_date(?,'MM-DD-YYYY HH24:MI:SS'),'00')";
		ExecutePrepSql(sql, new String[] { ScriptFileName, CurrDTTM }, "U", 1);

		ExecuteSql("COMMIT", "CT", 1);
		SeqNum++;
	}

	/*
	 * UpdateScriptRecord - update script record
	 */
	private void UpdateScriptRecord(String SuccFail) {
		String CurrDTTM = OraDbiHelper.GetCurrDTTM();
		String sql = "";

		// if SuccFail is 0 then the status is "01"
		if ("0".equals(SuccFail)) {
			// "0" only sets run_status_flg to '01'; any other value also sets end_dttm and uses
			// '02'.
			sql = "update " + CDXOwner + "." + UT_INSTL_DTL + " set run_status_flg='01' where instl_log_id=" + LogId + " and seq_num = " + SeqNum + " - 1";
		} else {
			sql = "update " + CDXOwner + "." + UT_INSTL_DTL + " set end_dttm=to_date('" + CurrDTTM + "','MM-DD-YYYY HH24:MI:SS'), run_status_flg='02' where instl_log_id=" + LogId + " and seq_num = " + SeqNum + " - 1";
		}

		ExecuteSql(sql, "U", 1);

		ExecuteSql("COMMIT", "CT", 1);
	}

	/*
	 * UpdateLogRecord - update log record
	 */
	private void UpdateLogRecord(String SuccFail) {

		String CurrDTTM = OraDbiHelper.GetCurrDTTM();

		String sql = "";

		// if SuccFail is 0 then the status is "01"
		if ("0".equals(SuccFail)) {
			sql = "update " + CDXOwner + "." + UT_INSTL + " set run_status_flg='01' where instl_log_id=" + LogId;
		} else {
			sql = "update " + CDXOwner + "." + UT_INSTL + " set end_dttm=to_date('" + CurrDTTM + "','MM-DD-YYYY HH24:MI:SS'), run_status_flg='02' where instl_log_id=" + LogId;
		}

		ExecuteSql(sql, "U", 1);

		ExecuteSql("COMMIT", "CT", 1);
	}

	/*
	 * ProcessStmtVariables - process variables maintained inside the scripts
	 */
	private String ProcessStmtVariables(String stmt) {
		// Replaces the same user, role and password placeholders as ExecUpgScripts; [DBNAME] and
		// [NEWINSTALL] are not replaced here.
		String tempStmt = stmt;
		String defaultValue = "";
		String reply = "";
		tempStmt = tempStmt.replaceAll("\\[CDXOWNER\\]", Matcher.quoteReplacement(CDXOwner));
		tempStmt = tempStmt.replaceAll("\\[CDXOWNERPSWD\\]", Matcher.quoteReplacement(CDXOwnerPswd));
		tempStmt = tempStmt.replaceAll("\\[CDXUSER\\]", Matcher.quoteReplacement(CDXUser));
		tempStmt = tempStmt.replaceAll("\\[CDXREAD\\]", Matcher.quoteReplacement(CDXRead));
		tempStmt = tempStmt.replaceAll("\\[CDXWROLE\\]", Matcher.quoteReplacement(CDXWRole));
		tempStmt = tempStmt.replaceAll("\\[CDXRROLE\\]", Matcher.quoteReplacement(CDXRRole));
		tempStmt = tempStmt.replaceAll("\\[CDXWPWD\\]", Matcher.quoteReplacement(CDXUserPWD));
		tempStmt = tempStmt.replaceAll("\\[CDXRPWD\\]", Matcher.quoteReplacement(CDXReadPWD));

		// The lazy pattern finds the first ?(...) marker, and the matcher is rebuilt after each
		// replacement. One console answer replaces every marker with the same default: for "quota
		// ?(100M)", an empty answer gives "quota 100M". No prompt text is printed; the reader
		// simply waits for a line.
		Pattern p = Pattern.compile(".*?\\?\\((.*?)\\)", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(tempStmt);

		// Each ?(default) is replaced by a value read from the console, or by the default when empty
		while (m.find()) {
			int start = m.start(1);
			int end = m.end(1);
			String strMatch = tempStmt.substring(start, end);
			defaultValue = strMatch;
			try {
				reply = in.readLine().trim();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
			if (reply.equals(""))
				reply = defaultValue;
			String tmp = "\\?\\(" + defaultValue + "\\)";
			tempStmt = tempStmt.replaceAll(tmp, reply);
			m = p.matcher(tempStmt);
		}

		return tempStmt;
	}

	/*
	 * ExecuteSQL - executes SQL statement and returns the first result row
	 */
	private String[] ExecuteSql(String stmt, String stmttype, int SystemExec) {
		// For stmttype "S" it returns the first row's columns as strings, or {""} when there is no
		// row; "CT" commits and "RB" rolls back, both returning {"0"}. Any other type runs a
		// SELECT text as a query and returns {"0"}, and runs anything else through executeUpdate,
		// returning {""}. SystemExec 1 applies ProcessStmtVariables; 0 connects as the owner when
		// no connection exists.
		String myStmt = stmt;
		log.debug("\n" + myStmt + ";\n");
		if (SystemExec == 1) {
			myStmt = ProcessStmtVariables(myStmt);
		} else {
			if (conn == null) {
				ConnectTargetDB(CDXOwner, CDXOwnerPswd);
			}
			CDXOwnerExists = true;
		}

		ArrayList<String> aList = new ArrayList<>();
		try {
			if (stmttype.equals("S")) {
				ResultSet rs = statement.executeQuery(myStmt);
				ResultSetMetaData rsmeta = rs.getMetaData();
				int colCount = rsmeta.getColumnCount();
				if (rs.next()) {
					aList = new ArrayList<>();
					for (int i = 1; i <= colCount; i++) {
						aList.add(rs.getString(i));
					}
				}
				rs.close();
				if (aList.size() == 0)
					aList.add("");
				return aList.toArray(new String[aList.size()]);
			} else if (stmttype.equals("CT")) {
				conn.commit();
				return new String[] { "0" };
			} else if (stmttype.equals("RB")) {
				conn.rollback();
				return new String[] { "0" };
			} else if (myStmt.toUpperCase().trim().startsWith("SELECT")) {
				ResultSet rs = statement.executeQuery(myStmt);
				if (rs != null) {
					if (rs.next()) {
						aList.add(Integer.toString(rs.getInt(1)));
					}
				}
				rs.close();
				return new String[] { "0" };
			} else {
				statement.executeUpdate(myStmt);
			}
		} catch (SQLException e) {
			// The statement is logged before variable substitution so that no passwords are written
			log.error("Error while executing SQL: " + "StmtType-" + stmttype + ", " + "Stmt-" + stmt);
			log.error(e.getMessage(), e);
			// A lost connection always ends the run. Any other error rolls back, sets Error, and
			// ends the run unless IgError is 1; a failing rollback exits directly.
			if (e instanceof SQLRecoverableException) {
				GraceExit(1);
			}
			try {
				conn.rollback();
				Error = 1;
				if (IgError != 1) {
					GraceExit(1);
				}
			} catch (SQLException e1) {
				log.error(e.getMessage(), e);
				System.exit(1);
			}
		}
		return new String[] { "" };
	}

	/*
	 * ExecutePrepSQL - executes SQL statement and returns the first result row. In this function SQL
	 * statements are executed using a prepared statement
	 */
	private String[] ExecutePrepSql(String myStmt, String[] bindArray, String stmttype, int SystemExec) {
		// Same result rules as ExecuteSql, but the statement is prepared and bindArray fills the
		// placeholders in order as strings, starting at index 1.
		log.debug(myStmt + ";");

		if (SystemExec == 1) {
			myStmt = ProcessStmtVariables(myStmt);
		} else {
			if (conn == null) {
				ConnectTargetDB(CDXOwner, CDXOwnerPswd);
			}
			CDXOwnerExists = true;
		}
		ArrayList<String> aList = new ArrayList<>();
		try {
			PreparedStatement genericStmt = conn.prepareStatement(myStmt);

			for (int i = 0; i < bindArray.length; i++) {
				genericStmt.setString(i + 1, bindArray[i]);
			}

			if (stmttype.equals("S")) {
				ResultSet rs = genericStmt.executeQuery();
				ResultSetMetaData rsmeta = rs.getMetaData();
				int colCount = rsmeta.getColumnCount();
				if (rs.next()) {
					aList = new ArrayList<>();
					for (int i = 1; i <= colCount; i++) {
						aList.add(rs.getString(i));
					}
				}

				rs.close();
				genericStmt.close();

				if (aList.size() == 0)
					aList.add("");
				return aList.toArray(new String[aList.size()]);
			} else if (stmttype.equals("CT")) {
				conn.commit();
				return new String[] { "0" };
			} else if (stmttype.equals("RB")) {
				conn.rollback();
				return new String[] { "0" };
			} else if (myStmt.toUpperCase().trim().startsWith("SELECT")) {
				ResultSet rs = genericStmt.executeQuery();
				if (rs != null) {
					if (rs.next()) {
						aList.add(Integer.toString(rs.getInt(1)));
					}
				}
				rs.close();
				genericStmt.close();
				return new String[] { "0" };
			} else {
				genericStmt.executeUpdate();
			}
		} catch (SQLException e) {
			log.error("Error while executing SQL: " + "StmtType-" + stmttype + ", " + "Stmt-" + myStmt);
			log.error(e.getMessage(), e);
			if (e instanceof SQLRecoverableException) {
				GraceExit(1);
			}
			try {
				conn.rollback();
				Error = 1;
				if (IgError != 1) {
					GraceExit(1);
				}
			} catch (SQLException e1) {
				log.error(e.getMessage(), e);
				System.exit(1);
			}
		}
		return new String[] { "" };
	}

	/*
	 * GraceExit - exit the main program gracefully
	 */
	private void GraceExit(int Stat) {
		// Logs the outcome, hands the status to disconnectFromDb together with the connection, and
		// exits with that status. System.exit does not return, so the final exit(1) runs only if
		// logging or the disconnect throws.
		try {
			if (Stat == 0)
				log.info("Process Completed Sucessfully, Now Exiting ...");
			else
				log.error("--- Error Occured, Process being aborted ---");

			OraDbiHelper.disconnectFromDb(conn, log, Stat);
			System.exit(Stat);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		System.exit(1);
	}

	private boolean validateToVersion() {
		String release_info[];
		String release_id;
		String release_id_sfx;
		String owner;
		for (final Iterator<String> itr = ((HashMap) MPar.get("TOVERSION")).keySet().iterator(); itr.hasNext();) {
			owner = itr.next();
			release_info = ((String) ((HashMap) ((HashMap) MPar.get("TOVERSION")).get(owner)).get("VALUE")).split("\\.");

			// The version must have between 3 and 5 elements
			if ((release_info.length < 3) || (release_info.length > 5)) {
				return false;
			}

			// Setting release_id
			release_id = String.join(".", release_info);

			// Setting release_id_sfx
			release_id_sfx = " ";

			HashMap<String, String> asIs = (HashMap) ((HashMap) MPar.get("TOVERSION")).get(owner);
			asIs.put("RELEASEID", release_id);
			asIs.put("RELEASEIDSFX", release_id_sfx);
		}
		return true;
	}

	/**
	 * Re-enables every trigger on each table that OraSchUpg reported. It runs with IgError as it
	 * stands, which is normally 0, so a failure ends the run.
	 */
	private void enableTriggers() {
		for(String tableName:tableWithDisabledTriggers) {			
			log.debug("Enabling triggers on table " + tableName);
			String sql = "ALTER TABLE " + tableName + " ENABLE ALL TRIGGERS";
			ExecuteSql(sql, "U", 1);
		}
	}
	/*
	===================================================
	 = Command line options
	===================================================
	 */
	private void setCommandLineOptions() {
		// Each option takes at most one value. -d, -p and -l are read in the constructor, while -w
		// is read only when ORAGENSEC runs with -t.
		options.addOption("d", true,
				"DB connection string as: " + DB_FORMAT);
		options.addOption("p", true, "Passwords for users: " + PWD_FORMAT);
		options.addOption("l", true, "NLS Language Code");
		options.addOption("o", false, "Override blueprint irrespective of BP build number");
		// setOptionalArg lets -t appear with or without a date; the date is checked against
		// dd/MM/yyyy only when ORAGENSEC runs.
		Option t = new Option("t", true, "ILM Flag: Give just -t to run ILM Partitioning based on system time, or provide a date as argument in this format: DD/MM/YYYY");
		t.setOptionalArg(true);
		options.addOption(t);
		options.addOption("w", true, "TAS File for ILM process [Optional]");
		options.addOption("q", false,
				"Run OraDBI in quiet mode, with no user interactions. "
						+ "Expects all required parameters to be passed as arguments during OraDBI invocation.");
		options.addOption("k", false, "Skip storing encrypted password in database");
		options.addOption("h", false, "Print Help");
	}

	/*
	===================================================
	 = Command line parameter validation
	===================================================
	 */
	private void validateParameter(String param, String param_value) {
		String errorMsg = "";
		boolean isParameterCorrect = true;
		switch (param) {
		case "-d":
			String tempValue = param_value;
			if (tempValue.startsWith(JDBC_PREFIX)) {
				tempValue = tempValue.substring(JDBC_PREFIX.length());
			}
			Matcher matcher = DB_PATTERN.matcher(tempValue);
			break;
		case "-f":
			File file = new File(param_value);
			if (!file.exists()) {
				errorMsg = "Parameter file " + param_value + " does not exist";
				isParameterCorrect = false;
			}
			break;
		// -p must be two comma-separated groups with no whitespace, so "a,b" passes and "a b,c"
		// fails.
		case "-p":
			matcher = PWD_PATTERN.matcher(param_value);
			if (!matcher.matches()) {
				errorMsg = "Format should be: " + PWD_FORMAT;
				isParameterCorrect = false;
			}
			break;
		default:
		}
		// Any parameter that fails its check is logged with its message and ends the run with
		// status 1.
		if (!isParameterCorrect) {
			log.error("Incorrect "+param+" parameter specified");
			log.error(errorMsg);
			GraceExit(1);
		}
	}
}
