/*
 * Sets up a staging schema for data conversion, driven by table metadata read from a production
 * schema. It reads the tables and fields flagged for conversion, then writes a set of PL/SQL
 * scripts. With -a it also runs matching DDL on the staging schema; with -r it instead drops and
 * restores those objects. The constructor runs a fixed sequence (parse options, open JDBC
 * connections, load lists into shared ArrayList fields, then generate/apply or revert), and each
 * step reads fields set by earlier ones. All script writers share the PrintWriter fields:
 * StartFiles writes a DECLARE…BEGIN header into each and EndFiles closes each block. A run ends in
 * closeOpenHandles, which exits the JVM with status 1 if a step threw and 0 otherwise; failing to
 * open the output files exits earlier with status 1.
 */
package com.oracle.ouaf.oem.conversion;

import com.norritec.shared.common.StringUtilities;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Not reusable as an object: the constructor itself performs the whole run and terminates the JVM,
 * so an instance never reaches a caller.
 */
public class ConversionSetup {
  /**
   * Script names are resolved against outputDirectory; CreateRunSql lists them in the order a user
   * should run them.
   */
  final String MAIN_FILE_NAME = "mainFile.sql";
  final String CRE_CXVIEWS_NAME = "create_cxviews.sql";
  final String CRE_CTLVIEWS_NAME = "create_ctlviews.sql";
  final String REV_CTLVIEWS_NAME = "restore_ctltbls.sql";
  final String CK_TBLS_NAME = "createck_tbls.sql";
  final String CK_PKIX_NAME = "createck_pkix.sql";
  final String CK_SECIX_NAME = "createck_secix.sql";
  final String CR_TBLS_NAME = "createcr_tbls.sql";
  final String CRE_SCH_GRANTS_NAME = "create_schgrants.sql";
  final String CRE_STG_GRANTS_NAME = "create_stggrants.sql";
  final String DROP_CX_VIEWS_NAME = "drop_cxviews.sql";
  final String DROP_TBLS_NAME = "drop_tables.sql";
  final String CRE_Z_TBLS_GRANTS_NAME = "create_ztablesgrants.sql";
  /**
   * Error codes matched as substrings of SQLException messages, so rerunning create or drop steps
   * can tolerate objects that already exist or are already gone.
   */
  final String OBJECT_ALREADY_EXISTS_CODE = "ORA-00955";
  final String OBJECT_DOES_NOT_EXIST_CODE = "ORA-00942";
  /**
   * Rows from ExecuteSelect: CxViews holds [table, X view name], CtlViews [control table],
   * RCtlViews [Z-renamed staging table], CkTables [key table name], CrTables [table, field, type
   * flag, precision]. UniqueCrTables holds the distinct R table names derived from CrTables, in
   * first-seen order.
   */
  ArrayList<String[]> CxViews = new ArrayList<String[]>();
  ArrayList<String[]> CtlViews = new ArrayList<String[]>();
  ArrayList<String[]> RCtlViews = new ArrayList<String[]>();
  ArrayList<String[]> CkTables = new ArrayList<String[]>();
  ArrayList<String[]> CrTables = new ArrayList<String[]>();
  ArrayList<String> UniqueCrTables = new ArrayList<String>();
  Logger log = LoggerFactory.getLogger(this.getClass().getName());
  /**
   * These three strings are written verbatim into the generated scripts' DECLARE sections and
   * login notes; processParams overwrites them with real schema and user names when -s is given,
   * and the apply path uses CONV_USER_VAR as the grantee.
   */
  String CONV_ADMIN_VAR = "${secrets.ccs-conv-admin.username}";
  String CONV_USER_VAR = "${bind.grant-to-username}";
  String DB_ADMIN_VAR = "${secrets.ccs-db-admin.username}";
  /**
   * Kept ending in a separator so file names can be appended directly.
   */
  String outputDirectory = "." + File.separator;
  String AdminDBUserName = "";
  String AdminDBPassword = "";
  String StageDBUserName = "";
  String StageDBPassword = "";
  String DBName = "";
  String DBConnectionString = "";
  /**
   * Writers stay null until InstantiateFiles runs, which happens only on the generate path; the
   * revert path never opens them.
   */
  PrintWriter MAIN_FILE = null;
  PrintWriter CX_VIEWS_FILE = null;
  PrintWriter CTL_VIEWS_FILE = null;
  PrintWriter REV_CTLVIEWS_FILE = null;
  PrintWriter CK_TBLS_FILE = null;
  PrintWriter CK_PKIX_FILE = null;
  PrintWriter CK_SECIX_FILE = null;
  PrintWriter CR_TBLS_FILE = null;
  PrintWriter SCH_GRANTS_FILE = null;
  PrintWriter STG_GRANTS_FILE = null;
  PrintWriter DROP_CXVIEWS_FILE = null;
  PrintWriter DROP_TBLS_FILE = null;
  PrintWriter CRE_Z_TBLS_FILE = null;
  Connection AdminDBConn = null;
  Connection StageDBConn = null;
  /**
   * Unqualified object names in statements run on StageDBstmt resolve in the staging user's own
   * schema.
   */
  Statement AdminDBstmt;
  Statement StageDBstmt;
  /**
   * Set from -a and -r; processParams rejects both together, so at most one is true.
   */
  boolean applyOnStaging = false;
  boolean revertStaging = false;
  /**
   * Set when any step of the constructor's sequence throws; it decides the exit status in
   * closeOpenHandles.
   */
  boolean error = false;
  Options options = new Options();
  CommandLineParser parser = new DefaultParser();
  HelpFormatter formatter = new HelpFormatter();
  CommandLine cmd;

  /**
   * Construction does the whole job and ends the JVM, so main does nothing after it.
   */
  public static void main(String[] args) {
    new ConversionSetup(args);
  }

  ConversionSetup(String[] args) {
    log.info("Conversion setup started");
    // Options must be registered before processParams parses against them.
    setOptions();
    try {
      // Order matters: getDBConnection needs the values and flags set by processParams, loading
      // needs the open connections, and PerformConversion consumes the loaded lists.
      processParams(args);
      getDBConnection();
      loadObjects();
      PerformConversion();
    } catch (Exception ex) {
      // Only the message is logged at error level; the full stack trace goes to debug.
      log.error(ex.getMessage());
      log.debug(ex.getMessage(), ex);
      error = true;
    } finally {
      // Runs on success and failure alike and terminates the JVM from there.
      closeOpenHandles();
    }
  }

  void setOptions() {
    // Takes one value; a missing "jdbc:oracle:thin:@" prefix is added later in getDBConnection.
    options.addOption(Option.builder("d")
            .hasArg(true)
            .required(true)
            .longOpt("dbConnString")
            .required(true)
            .desc("DB connection string: Any \"jdbc:oracle:thin\" supported format [eg., HOST:PORT/SID | HOST:PORT:SERVICE | <TNSSTRING>]")
            .build());
    // With hasArgs and a comma separator, "-p OWNER,PW" arrives as two values; processParams
    // requires exactly two.
    options.addOption(Option.builder("p")
            .hasArgs()
            .valueSeparator(',')
            .longOpt("prodSchema")
            .required(true)
            .desc("Primary/Production Schema and credentials to connect: CIS_ADMIN,CIS_PSWD. [eg., CISADM,CISADM]")
            .build());
    // Split the same way as -p; when the option is present, exactly three values (staging owner,
    // password, grantee) are required.
    options.addOption(Option.builder("s")
            .hasArgs()
            .valueSeparator(',')
            .longOpt("stgSchema")
            .required(false)
            .desc("Staging Schema and Staging users: STG_ADMIN,STG_PSWD,STG_RW_USER [eg., STGADM,STGADM,STGUSER]")
            .build());
    // A relative path resolves against the working directory.
    options.addOption(Option.builder("o")
            .hasArg(true)
            .longOpt("output")
            .required(false)
            .desc("Output Directory for the generated files. Directory will be created if it doesn't already exist.")
            .build());
    // Flag without a value; mutual exclusion with -r and the need for -s are checked in
    // processParams, not by the parser.
    options.addOption(Option.builder("a")
            .hasArg(false)
            .longOpt("apply")
            .required(false)
            .desc("Apply Conversion setup on Staging Schema. '-s' is mandatory if '-a' is passed")
            .build());
    options.addOption(Option.builder("r")
            .hasArg(false)
            .longOpt("rollback")
            .required(false)
            .desc("Revert Conversion setup on Staging Schema. '-s' is mandatory if '-r' is passed")
            .build());
  }

  void processParams(String[] params) throws Exception {
    String[] opt;
    try {
      // A parse failure, including a missing required -d or -p, prints usage before rethrowing, so
      // the constructor logs it and the run exits with status 1.
      cmd = parser.parse(options, params);
    } catch (ParseException e) {
      formatter.printHelp(this.getClass().getName(), options);
      throw e;
    }
    DBConnectionString = cmd.getOptionValue("d");
    // A single value such as "-p OWNER" fails the length check below and stops the run.
    opt = cmd.getOptionValues("p");
    if (opt.length != 2) {
      log.error("Parameter '-p' not passed with all required values!");
      formatter.printHelp(this.getClass().getName(), options);
      throw new Exception("Parameter incorrectly passed: '-p'");
    }
    AdminDBUserName = opt[0];
    AdminDBPassword = opt[1];
    if (cmd.hasOption("s")) {
      opt = cmd.getOptionValues("s");
      if (opt.length != 3) {
        log.error("Parameter '-s' not passed with all required values!");
        formatter.printHelp(this.getClass().getName(), options);
        throw new Exception("Parameter incorrectly passed: '-s'");
      }
      // Once -s is known, the generated scripts get literal names: the staging owner as conversion
      // admin, the production user as object owner, and the third value as grantee.
      StageDBUserName = opt[0];
      StageDBPassword = opt[1];
      CONV_USER_VAR = opt[2];
      CONV_ADMIN_VAR = StageDBUserName;
      DB_ADMIN_VAR = AdminDBUserName;
    }
    if (cmd.hasOption("o")) {
      // A separator is appended so the script names can be concatenated onto the directory.
      outputDirectory = cmd.getOptionValue("o") + File.separator;
      if (!new File(outputDirectory).isDirectory()) {
        try {
          new File(outputDirectory).mkdirs();
        } catch (Exception e) {
          log.warn("Couldn't create directory at given location: " + outputDirectory + ". Using current directory to create files: ");
          outputDirectory = "." + File.separator;
          log.warn(new File(outputDirectory).getAbsolutePath());
        }
      }
    }
    // These checks run after the output directory is settled, so a rejected flag combination may
    // still have created the directory.
    applyOnStaging = cmd.hasOption("a");
    revertStaging = cmd.hasOption("r");
    if (applyOnStaging && revertStaging) {
      log.error("Invalid parameter combiation! '-a' and '-r' are not allowed together!");
      formatter.printHelp(this.getClass().getName(), options);
      throw new Exception("Invalid parameter combination! '-a' and '-r' are not allowed together!");
    }
    // Applying or reverting needs a staging connection, which getDBConnection can open only from
    // the -s credentials.
    if (
        (applyOnStaging || revertStaging) &&
        !cmd.hasOption("s")
    ) {
      log.error("Invalid parameters passed! '-s' is mandatory if either '-a' or '-r' is passed!");
      formatter.printHelp(this.getClass().getName(), options);
      throw new Exception("Parameter incorrectly passed! '-s' is mandatory if either '-a' or '-r' is passed!");
    }
  }

  void getDBConnection() throws Exception {
    /*
    * DB Connectivity
    * */
    try {
      // Loads the driver class explicitly; on failure the classpath entries are logged one per
      // line to show what was searched.
      Class.forName("oracle.jdbc.driver.OracleDriver");
    } catch (ClassNotFoundException e) {
      log.error("JDBC is not present in classpath: ");
      log.error(String.join("\n", System.getProperty("java.class.path").split(File.pathSeparator)));
      throw e;
    }
    // Example: "host:1521/svc" becomes "jdbc:oracle:thin:@host:1521/svc".
    if (!DBConnectionString.startsWith("jdbc:oracle:thin:@")) {
      log.warn("Connection string passed without \"jdbc:oracle:thin:@\": " + DBConnectionString);
      log.warn("Appending \"jdbc:oracle:thin:@\" to given string.");
      DBConnectionString = "jdbc:oracle:thin:@" + DBConnectionString;
    }
    // DBName is the text between the first and second '@' and is used only in log messages; for
    // the example above it is "host:1521/svc".
    DBName = DBConnectionString.split("@")[1];
    Properties connectionProps = new Properties();
    connectionProps.put("user", AdminDBUserName);
    connectionProps.put("password", AdminDBPassword);
    log.info("Connecting to the Target Database as user " + AdminDBUserName);
    log.info("DB Name     : " + DBName);
    try {
      AdminDBConn = DriverManager.getConnection(DBConnectionString, connectionProps);
      // Auto-commit is off; the apply path commits StageDBConn explicitly in PerformConversion
      // after all steps succeed.
      AdminDBConn.setAutoCommit(false);
    } catch (SQLException e) {
      e.printStackTrace();
      log.error("Couldn't connect to database " + DBName + " with given credentials for " + AdminDBUserName);
      throw e;
    }
    if (AdminDBConn == null) {
      log.error("Error occured while establishing Admin DB connection...");
      throw new Exception("Error occured while establishing Admin DB connection: Couldn't fetch connection object...");
    }
    AdminDBstmt = AdminDBConn.createStatement();
    /* Creating Stage DB Connection */
    if (applyOnStaging || revertStaging) {
      // The same Properties object is reused; overwriting user and password switches the
      // credentials for the second connection.
      connectionProps.put("user", StageDBUserName);
      connectionProps.put("password", StageDBPassword);
      log.info("\nConnecting to the Target Database as user " + StageDBUserName);
      log.info("DB Name     : " + DBName);
      try {
        StageDBConn = DriverManager.getConnection(DBConnectionString, connectionProps);
        StageDBConn.setAutoCommit(false);
      } catch (SQLException e) {
        e.printStackTrace();
        log.error("Couldn't connect to database " + DBName + " with given credentials for " + StageDBUserName);
        throw e;
      }
      if (StageDBConn != null) {
      StageDBstmt = StageDBConn.createStatement();
      } else {
        log.error("Error occured while establishing Staging DB connection...");
        throw new Exception("Error occured while establishing Staging DB connection: Couldn't fetch connection object...");
      }
    }
    log.info("Connection(s) Successful");
  }

  /**
   * FileWriter with append=false truncates any earlier output of the same name. Must run before
   * StartFiles, since every writer method dereferences these fields.
   */
  void InstantiateFiles() {
    /*
    * Cre Files to write queries
    * */
    log.info("\nCreating files at " + new File(outputDirectory).getAbsolutePath());
    try {
      MAIN_FILE = new PrintWriter(new FileWriter(outputDirectory + MAIN_FILE_NAME, false));
      CX_VIEWS_FILE = new PrintWriter(new FileWriter(outputDirectory + CRE_CXVIEWS_NAME, false));
      CTL_VIEWS_FILE = new PrintWriter(new FileWriter(outputDirectory + CRE_CTLVIEWS_NAME, false));
      REV_CTLVIEWS_FILE = new PrintWriter(new FileWriter(outputDirectory + REV_CTLVIEWS_NAME, false));
      CK_TBLS_FILE = new PrintWriter(new FileWriter(outputDirectory + CK_TBLS_NAME, false));
      CR_TBLS_FILE = new PrintWriter(new FileWriter(outputDirectory + CR_TBLS_NAME, false));
      CK_PKIX_FILE = new PrintWriter(new FileWriter(outputDirectory + CK_PKIX_NAME, false));
      CK_SECIX_FILE = new PrintWriter(new FileWriter(outputDirectory + CK_SECIX_NAME, false));
      SCH_GRANTS_FILE = new PrintWriter(new FileWriter(outputDirectory + CRE_SCH_GRANTS_NAME, false));
      STG_GRANTS_FILE = new PrintWriter(new FileWriter(outputDirectory + CRE_STG_GRANTS_NAME, false));
      DROP_CXVIEWS_FILE = new PrintWriter(new FileWriter(outputDirectory + DROP_CX_VIEWS_NAME, false));
      DROP_TBLS_FILE = new PrintWriter(new FileWriter(outputDirectory + DROP_TBLS_NAME, false));
      CRE_Z_TBLS_FILE = new PrintWriter(new FileWriter(outputDirectory + CRE_Z_TBLS_GRANTS_NAME, false));
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      // System.exit ends the JVM at once, so for this failure the constructor's finally block and
      // closeOpenHandles do not run.
      System.exit(1);
    }
  }

  void loadObjects() throws SQLException {
    log.info("\n----Loading objects for Staging Conversion Setup----\n");
    // All lists are loaded before any DDL runs, so they reflect the catalog as it was at start;
    // RevertCtlViews later works from this snapshot even after renames.
    LoadCxViews();
    LoadCtlViews();
    LoadCkTables();
    LoadCrTables();
  }

  void PerformConversion() throws SQLException {
    // Reverting only executes statements on staging and writes no files.
    if (revertStaging) {
      log.info("----Reverting conversion setup on " + DBName + " for Schema: " + StageDBUserName + "----\n");
      RevertCxViews();
      RevertCtlViews();
      RevertCkTables();
      RevertCrTables();
    } else {
      log.info("----Generating files for Staging Conversion----\n");
      if (applyOnStaging) log.info("----Performing conversion setup on " + DBName + " for Schema: " + StageDBUserName + "----\n");
      // Files are opened and headed before any writer runs. RestoreCtlViewsPreConv comes first so
      // that, when applying, control tables renamed by an earlier run are put back before
      // CreateCtlViews renames them again.
      InstantiateFiles();
      StartFiles();
      RestoreCtlViewsPreConv();
      CreateCxViews();
      CreateCtlViews();
      CreateCkTables();
      CreateCrTables();
      writeZTablesGrantFile();
      if (applyOnStaging) {
        log.info("Committing transactions...");
        // Reached only if every apply step succeeded; an exception earlier skips this commit.
        StageDBConn.commit();
        log.info("Done.");
      }
      // Must follow every writer, since it appends the closing END of each block.
      EndFiles();
      CreateRunSql();
    }
  }

  void LoadCxViews() throws SQLException {
    // The X view name is the first character of the table name, then 'X_', then everything from
    // the fourth character; for example AB_ITEM gives AX_ITEM. Only tables flagged CNVT or CNVK
    // are taken, with OWNER_FLG other than 'CM' and names not starting with Z, sorted by name.
    log.info("\nLoading Conversion Enabled X Views...");

    /* Fetch X Views */
    String sql = "SELECT RTRIM(TBL_NAME),SUBSTR(TBL_NAME,1,1)||'X_'||RTRIM(SUBSTR(TBL_NAME,4," +
        "30)) FROM CI_MD_TBL WHERE DATA_CNV_ROLE_FLG IN ('CNVT','CNVK') AND NOT OWNER_FLG='CM' AND TBL_NAME NOT LIKE 'Z%' ORDER BY 1";
    log.debug("Running SQL: " + sql);
    CxViews = ExecuteSelect(sql, AdminDBConn);
  }

  void LoadCtlViews() throws SQLException {
    log.info("\nLoading Views on Production Control Tables...");

    /* Fetch Existing ctl views */
    String sql = "SELECT RTRIM(object_name) FROM ALL_OBJECTS WHERE ( object_name like '__Z%' or object_name = " +
        "'SECZINVENTORY' ) and owner = '" + StageDBUserName + "' AND object_name not like 'Z%' AND " +
        "object_type = 'TABLE' order by 1";
    // RCtlViews lists staging tables whose third character is Z (each '_' in LIKE matches any one
    // character), plus SECZINVENTORY. The owner is concatenated from StageDBUserName. The list is
    // loaded only with a staging connection, that is with -a or -r, and stays empty otherwise.
    if (StageDBConn!=null) {
      log.debug("Running SQL: " + sql);
      RCtlViews = ExecuteSelect(sql, StageDBConn);
    }

    /* Fetch control table list */
    sql = "SELECT RTRIM(TBL_NAME) FROM CI_MD_TBL WHERE DATA_CNV_ROLE_FLG IN ('REFR') AND TBL_TYPE_FLG='TBL' AND " +
        "NOT OWNER_FLG='CM' AND TBL_NAME NOT LIKE 'Z%' ORDER BY 1";
    // Control tables are those flagged REFR with type TBL, using the same owner and Z filters as
    // the X views.
    log.debug("Running SQL: " + sql);
    CtlViews = ExecuteSelect(sql, AdminDBConn);
  }

  void LoadCkTables() throws SQLException {
    log.info("\nLoading Conversion Key Tables...");
    // The key table name is the first character, then 'K_', then the rest from the fourth
    // character; for example AB_ITEM gives AK_ITEM. Only CNVK tables qualify.
    String sql = "SELECT SUBSTR(TBL_NAME,1,1)||'K_'||RTRIM(SUBSTR(TBL_NAME,4,30)) FROM CI_MD_TBL WHERE DATA_CNV_ROLE_FLG" +
        " IN ('CNVK') AND NOT OWNER_FLG='CM' AND TBL_NAME NOT LIKE 'Z%' ORDER BY 1";
    log.debug("Running SQL: " + sql);
    CkTables = ExecuteSelect(sql, AdminDBConn);
  }

  void LoadCrTables() throws SQLException {
    log.info("\nLoading XML/CLOB Resolution Table data...");
    // For each CNVK or CNVT table with at least one CLOB or XML field, this selects the CLOB/XML
    // fields plus the fields of its PK constraint. A field's type comes from its base field when
    // base_fld_name is set. Rows are ordered by table and then field, and CreateCrTables relies on
    // that to group fields per table.
    String sql = "SELECT tbl.tbl_name, fld.fld_name, fldbase.DATA_TYPE_FLG,fldbase.fld_precision FROM "
        + AdminDBUserName + ".ci_md_tbl tbl, " + AdminDBUserName
        + ".ci_md_tbl_fld tblfld, " + AdminDBUserName + ".ci_md_fld fld, " + AdminDBUserName
        + ".ci_md_fld fldbase WHERE tbl.tbl_name = tblfld.tbl_name AND tblfld.fld_name = fld.fld_name "
        + "AND Nvl(Trim(fld.base_fld_name), Trim(fld.fld_name)) = Trim(fldbase.fld_name) "
        + "AND tbl.data_cnv_role_flg IN ( 'CNVK', 'CNVT' ) AND EXISTS (SELECT 'x' FROM "
        + AdminDBUserName + ".ci_md_tbl_fld z, " + AdminDBUserName + ".ci_md_fld q, "
        + AdminDBUserName + ".ci_md_fld qbase "
        + "WHERE z.tbl_name = tbl.tbl_name AND z.fld_name = q.fld_name "
        + "AND Nvl(Trim(q.base_fld_name), Trim(q.fld_name)) = Trim(qbase.fld_name) AND qbase.data_type_flg "
        + "IN ( 'CLOB', 'XML' )) AND ( fldbase.data_type_flg IN ( 'CLOB', 'XML' ) OR fld.fld_name "
        + "IN (SELECT constfld.fld_name FROM " + AdminDBUserName + ".ci_md_const const, "
        + AdminDBUserName + ".ci_md_const_fld constfld WHERE const.tbl_name = tbl.tbl_name AND const.const_type_flg "
        + "= 'PK' AND const.const_id = constfld.const_id)) AND tbl.tbl_name not like 'Z%' ORDER BY tbl.tbl_name, fld.fld_name";
    log.debug("Running SQL: " + sql);
    CrTables = ExecuteSelect(sql, AdminDBConn);
    // Derives the R table name by setting the second character to 'R', so AB_ITEM gives AR_ITEM. A
    // table appears once per selected field, so repeats are skipped while first-seen order is
    // kept.
    for (String[] tblLisr: CrTables) {
      char[] t = tblLisr[0].trim().toCharArray();
      t[1] = 'R';
      String rTblName = new String(t);
      if (!UniqueCrTables.contains(rTblName)) UniqueCrTables.add(rTblName);
    }
  }

  void StartFiles() {
    log.info("\nInitialising SQL files...\n");

    // Each script is one anonymous PL/SQL block: this writes its DECLARE section and BEGIN, and
    // EndFiles writes the END. Each header declares the variables its body references; the restore
    // script, for example, also needs tbl_name and view_name for its loop.
    String sql = "";

    sql = "DECLARE\n";
    sql += " l_count number;\n";
    sql += " l_objects_conv_admin VARCHAR2 (30) := '" + CONV_ADMIN_VAR + "';\n";
    sql += " l_objects_conv_user VARCHAR2 (30) := '" + CONV_USER_VAR + "';\n";
    sql += "BEGIN\n";
    STG_GRANTS_FILE.write(sql);

    sql = "DECLARE\n";
    sql += " l_count number;\n";
    sql += " l_objects_owner_schema VARCHAR2 (30) := '" + DB_ADMIN_VAR + "';\n";
    sql += " l_objects_conv_admin VARCHAR2 (30) := '" + CONV_ADMIN_VAR + "';\n";
    sql += "BEGIN\n";
    // The schema-grants and control-view scripts share one header, since both bodies use the owner
    // schema and the conversion admin.
    SCH_GRANTS_FILE.write(sql);
    CTL_VIEWS_FILE.write(sql);

    sql = "DECLARE\n";
    sql += " tbl_name varchar2(30);\n";
    sql += " view_name varchar2(30);\n";
    sql += " l_count number;\n";
    sql += " l_objects_owner_schema VARCHAR2 (30) := '" + DB_ADMIN_VAR + "';\n";
    sql += " l_objects_conv_admin VARCHAR2 (30) := '" + CONV_ADMIN_VAR + "';\n";
    sql += "BEGIN\n";
    REV_CTLVIEWS_FILE.write(sql);

    sql = "DECLARE\n";
    sql += " l_objects_owner_schema VARCHAR2 (30) := '" + DB_ADMIN_VAR + "';\n";
    sql += " l_objects_conv_admin VARCHAR2 (30) := '" + CONV_ADMIN_VAR + "';\n";
    sql += "BEGIN\n";
    CX_VIEWS_FILE.write(sql);

    // This block uses its own variable names, l_objects_conv_schema and l_grant_to_username, which
    // are the ones writeZTablesGrantFile references.
    sql = "DECLARE\n";
    sql += " l_objects_conv_schema VARCHAR2(50) := '" + CONV_ADMIN_VAR + "';\n";
    sql += " l_grant_to_username VARCHAR2(50) := '" + CONV_USER_VAR + "';\n";
    sql += " immediate_statement VARCHAR2(500);\n";
    sql += "BEGIN\n";
    CRE_Z_TBLS_FILE.write(sql);

    // One header serves the six scripts whose bodies use only l_count and the conversion admin
    // name.
    sql = "DECLARE\n";
    sql += " l_count number;\n";
    sql += " l_objects_conv_admin VARCHAR2 (30) := '" + CONV_ADMIN_VAR + "';\n";
    sql += "BEGIN\n";
    DROP_CXVIEWS_FILE.write(sql);
    CK_TBLS_FILE.write(sql);
    DROP_TBLS_FILE.write(sql);
    CK_PKIX_FILE.write(sql);
    CK_SECIX_FILE.write(sql);
    CR_TBLS_FILE.write(sql);
  }

  void RestoreCtlViewsPreConv() throws SQLException {

    /* Drop and recreate CTL views script */
    log.info("\n\nGenerating Control view revert SQL");
    // First settles SE_ZINVENTORY: if SECZINVENTORY also exists it is dropped, otherwise it is
    // renamed to SECZINVENTORY. Either way, at most the one name is left for the loop below.
    String sql = " SELECT count(1) into l_count FROM ALL_OBJECTS where object_name = 'SE_ZINVENTORY' and owner = l_objects_conv_admin  and object_type = 'TABLE';\n";
    sql += " if l_count > 0\n";
    sql += " then\n";
    sql += "   SELECT count(1) into l_count FROM ALL_OBJECTS where object_name = 'SECZINVENTORY' and owner = l_objects_conv_admin  and object_type = 'TABLE';\n";
    sql += "   if l_count > 0\n";
    sql += "   then\n";
    sql += "     execute immediate 'drop table '||l_objects_conv_admin||'.SE_ZINVENTORY';\n";
    sql += "   else\n";
    sql += "     execute immediate 'alter table '||l_objects_conv_admin||'.SE_ZINVENTORY rename to SECZINVENTORY';\n";
    sql += "   end if;\n";
    sql += " end if;\n\n";
    // For each Z-named table in the conversion admin schema, the original name is rebuilt.
    // SECZINVENTORY maps to SEC_INVENTORY, and any other name has its third character replaced by
    // '_', so ABZITEM gives AB_ITEM. The view of that name is dropped, the Z table is renamed
    // back, and if still no such table exists it is copied from the owner schema.
    sql += " for view_lst in (SELECT object_name FROM DBA_OBJECTS where ( object_name like '__Z%' or object_name = 'SECZINVENTORY')  and owner = l_objects_conv_admin  and object_type = 'TABLE' )\n";
    sql += " loop\n";
    sql += "  view_name := view_lst.object_name;\n";
    sql += "  if view_name = 'SECZINVENTORY' then\r\n";
    sql += "    tbl_name := 'SEC_INVENTORY';\r\n";
    sql += "  else\r\n";
    sql += "    tbl_name := SUBSTR (view_name,1,2) || '_' || SUBSTR (view_name,4);\r\n";
    sql += "  end if;\r\n";
    sql += "  select count(1) into l_count from all_objects where object_type = 'VIEW' and object_name = tbl_name and owner = l_objects_conv_admin ;\n";
    sql += "  if l_count > 0\n  then\n";
    sql += "   execute immediate 'drop view '||l_objects_conv_admin||'.'||tbl_name;\n";
    sql += "  end if;\n";

    sql += "  select count(1) into l_count from all_tables where table_name = view_name and owner = l_objects_conv_admin ;\n";
    sql += "  if l_count > 0\n  then\n";
    sql += "   execute immediate 'alter table '||l_objects_conv_admin||'.'||view_name||' rename to '||tbl_name;\n";
    sql += "  end if;\n";

    sql += "  select count(1) into l_count from all_tables where table_name = tbl_name and owner = l_objects_conv_admin;\n";
    sql += "  if l_count = 0\n  then\n";
    sql += "   select count(1) into l_count from all_tables where table_name = tbl_name and owner = l_objects_owner_schema;\n";
    sql += "   if l_count <> 0\n   then\n";
    sql += "    execute immediate 'create table '||l_objects_conv_admin||'.'||tbl_name||' as select * from '||l_objects_owner_schema||'.'||tbl_name;\n";
    sql += "   end if;\n";
    sql += "  end if;\n";
    sql += " end loop;\n";
    REV_CTLVIEWS_FILE.write(sql);
    // Flushed here because the writer stays open until EndFiles and closeOpenHandles.
    REV_CTLVIEWS_FILE.flush();

    /* Applying restore SQL */
    if (applyOnStaging) {
      log.debug("\n\nReverting CTL views before applying new Conversion build\n");
      RevertCtlViews();
    }

  }

  void CreateCxViews() throws SQLException {
    log.info("\n\nGenerating X Views in Staging for master/transaction tables in Production Database...");
    log.info("Granting X Views access on staging...");
    String STGGrants = "select,insert";
    String SCHGrants = "select,insert";
    String row[];
    String sql = "";
    log.info("Generating Drop SQLs for X Views for Staging...\n");
    // For each table, an X view in the conversion admin schema selects everything from the owner's
    // table. The owner grants select and insert on the table to the admin with grant option, which
    // lets the admin grant the same on its view to the conversion user.
    for (String[] strings : CxViews) {
      row = strings;
      String tbl_name = row[0];
      String xtbl_name = row[1];
      sql = " execute immediate 'create or replace view '||l_objects_conv_admin||'." + xtbl_name +
          " as select * from '||l_objects_owner_schema||'." + tbl_name + "';\n";

      CX_VIEWS_FILE.write(sql);
      CX_VIEWS_FILE.flush();
      writeSCHGrantFile(tbl_name,SCHGrants);
      writeSTGGrantFile(xtbl_name,STGGrants);
      // A matching guarded drop goes to the drop script, so that script can run when some views
      // are already gone.
      sql = " select count(1) into l_count from all_views where view_name = '" + xtbl_name + "' and owner = l_objects_conv_admin;\n";
      sql += " if l_count > 0\n  then\n";
      sql += "  execute immediate 'drop view '||l_objects_conv_admin||'." + xtbl_name + "';\n";
      sql += " end if;\n";
      DROP_CXVIEWS_FILE.write(sql);
      DROP_CXVIEWS_FILE.flush();

      // The apply path runs the same three steps: grant as the production user, create the view as
      // the staging user, then grant from staging. No error code is tolerated here, so any failure
      // propagates and stops the run.
      if (applyOnStaging) {
        log.debug("\nCreating: X View " + xtbl_name + " from " + tbl_name);
        String applySql = "GRANT " + SCHGrants + " ON " + tbl_name + " TO " + StageDBUserName + " WITH GRANT OPTION";
        log.debug(applySql);
        AdminDBstmt.executeUpdate(applySql);
        // The view name is unqualified, so the view is created in the staging user's own schema.
        applySql = "CREATE OR REPLACE VIEW " + xtbl_name + " AS SELECT * FROM " + AdminDBUserName + "." + tbl_name;
        log.debug(applySql);
        StageDBstmt.executeUpdate(applySql);
        applySql = "GRANT " + STGGrants + " ON " + xtbl_name + " TO " + CONV_USER_VAR;
        log.debug(applySql);
        StageDBstmt.executeUpdate(applySql);
      }

    }
  }

  void RevertCxViews() throws SQLException {
    log.info("\n\nDropping X Views in staging...\n");
    // Uses the X view names in column 1 of CxViews; a view that no longer exists (ORA-00942) is
    // skipped, so the revert can be repeated.
    for (String[] row: CxViews) {
      String xtbl_name = row[1];
      log.debug("\nReverting X View " + xtbl_name);
      try {
        String sql = "DROP VIEW " + xtbl_name;
        log.debug(sql);
        StageDBstmt.executeUpdate(sql);
      } catch (SQLException e) {
        if (!e.getMessage().contains(OBJECT_DOES_NOT_EXIST_CODE)) throw e;
      }
    }
  }

  void CreateCtlViews() throws SQLException {

    log.info("\n\nGenerating Views in Staging on Production Control Tables...");

    /*
    * Generate required control views
    * Generate grants on required ctl views
    * */
    String STGGrants = "select";
    String SCHGrants = "select";
    String sql = "";
    String tbl_name = "";
    log.info("Granting CTL Views access on staging...");
    log.info("Generating File to Revert CTL Views Staging...\n");
    // Example: for control table AB_ITEM, replaceFirst turns the first underscore into Z, giving
    // ABZITEM. The staging copy of AB_ITEM, if any, is renamed to ABZITEM, and a view named
    // AB_ITEM over the owner's table takes its place under the original name.
    for (String[] strings : CtlViews) {
      String row[] = strings;
      tbl_name = row[0];
      String new_tbl_name = tbl_name.replaceFirst("_", "Z");
      // The script checks all_tables before renaming, while the apply path below attempts the
      // rename and tolerates ORA-00942.
      sql = " select count(1) into l_count from all_tables where table_name = '" + tbl_name + "' and owner = l_objects_conv_admin;\n";
      sql += " if l_count > 0\n then\n";
      sql += " execute immediate 'alter table '||l_objects_conv_admin||'." + tbl_name + " rename to " + new_tbl_name + "';\n";
      sql += " end if;\n";
      sql += " execute immediate 'create or replace view '||l_objects_conv_admin||'." + tbl_name +
          " as select * from '||l_objects_owner_schema||'." + tbl_name + "';\n";

      CTL_VIEWS_FILE.write(sql);
      CTL_VIEWS_FILE.flush();
      // Control views get select only, both on the owner's table for the admin and on the view for
      // the conversion user.
      writeSTGGrantFile(tbl_name,STGGrants);
      writeSCHGrantFile(tbl_name,SCHGrants);

      if (applyOnStaging) {
        log.debug("\nCreating: Control View " + tbl_name);
        // Qualified with CONV_ADMIN_VAR, which equals the staging user name here because -a
        // requires -s.
        String applySql = "ALTER TABLE " + CONV_ADMIN_VAR + "." + tbl_name + " RENAME TO " + new_tbl_name;
        log.debug(applySql);
        try {
          StageDBstmt.executeUpdate(applySql);
        } catch (Exception e) {
          if (!e.getMessage().contains(OBJECT_DOES_NOT_EXIST_CODE)) throw e;
        }
        applySql = "GRANT " + SCHGrants + " ON " + tbl_name + " TO " + StageDBUserName + " WITH GRANT OPTION";
        log.debug(applySql);
        AdminDBstmt.executeUpdate(applySql);
        // If an object of the same name that is not a view holds the name, CREATE OR REPLACE VIEW
        // fails with ORA-00955, which is ignored; the grant that follows then targets whatever
        // object holds the name.
        applySql = "CREATE OR REPLACE VIEW " + tbl_name + " AS SELECT * FROM " + AdminDBUserName + "." + tbl_name;
        log.debug(applySql);
        try {
          StageDBstmt.executeUpdate(applySql);
        } catch (SQLException e) {
          if (!e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) throw e;
        }
        applySql = "GRANT " + STGGrants + " ON " + tbl_name + " TO " + CONV_USER_VAR;
        log.debug(applySql);
        StageDBstmt.executeUpdate(applySql);
      }

    }
  }

  void RevertCtlViews() throws SQLException {
    log.info("\n\nReverting CTL Views in staging...\n");
    // Example: ABZITEM becomes AB_ITEM, since replaceFirst takes the first Z as the marker. The
    // view is dropped first to free the name for the rename. A missing view is ignored, but a
    // failing rename is not.
    for (String[] row: RCtlViews) {
      String new_tbl_name = row[0];
      String tbl_name = new_tbl_name.replaceFirst("Z","_");
      log.debug("\nReverting: Control view to " + tbl_name + " from " + new_tbl_name);
      String sql;
      sql = "DROP VIEW " + tbl_name;
      log.debug(sql);
      try {
        StageDBstmt.executeUpdate(sql);
      } catch (SQLException e) {
        if (!e.getMessage().contains(OBJECT_DOES_NOT_EXIST_CODE)) throw e;
      }
      sql = "ALTER TABLE " + new_tbl_name + " RENAME TO " + tbl_name;
      log.debug(sql);
      StageDBstmt.executeUpdate(sql);
      // After a successful rename the table already exists, so ORA-00955 is ignored and the copy
      // from production takes effect only when the name is still free. ORA-00942 is ignored when
      // production has no such table.
      sql = "CREATE TABLE " + tbl_name + " AS SELECT * FROM " + AdminDBUserName + "." + tbl_name;
      log.debug(sql);
      try {
        StageDBstmt.executeUpdate(sql);
      } catch (SQLException e) {
        if (   !e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)
            && !e.getMessage().contains(OBJECT_DOES_NOT_EXIST_CODE)
        ) throw e;
      }
    }
  }

  void CreateCkTables() throws SQLException {

    log.info("\n\nGenerating Conversion Key Tables...");


    /*
       * Generate required tables
       * Generate file to revert same
       * Generate Indexes on above tables
       * Grant to required users
       * */
    String STGGrants = "select,insert,update,delete";
    String sql = "";
    String tbl_name = "";
    String ctbl_name = "";
    String pidx_name = "";
    String sidx_name = "";
    log.info("Generating Conversion Key Table Revert file...");
    log.info("Generating Primary and Secondary indexes for Conversion key tables...\n");
    // Example: AK_ITEM gets unique index AK_ITEMP0 on CX_ID and index AK_ITEMS1 on CI_ID. The
    // table, primary index and secondary index fragments go to three separate scripts, which
    // CreateRunSql lists tables first.
    for (String[] strings : CkTables) {
      String row[] = strings;
      tbl_name = row[0];
      ctbl_name = tbl_name;
      pidx_name = tbl_name + "P0";
      sidx_name = tbl_name + "S1";
      sql = " SELECT COUNT(1) INTO l_count FROM all_tables where TABLE_NAME = '" + tbl_name + "' AND OWNER = l_objects_conv_admin;\n";
      sql += " IF (l_count = 0) THEN\n ";
      sql += " execute immediate 'CREATE TABLE '||l_objects_conv_admin||'." + tbl_name;
      sql += "(CX_ID CHAR(30) NOT NULL,";
      // Inside the EXECUTE IMMEDIATE literal each quote is doubled, so DEFAULT '' '' reaches the
      // database as DEFAULT ' '.
      sql += "CI_ID CHAR(30) DEFAULT '' '' NOT NULL,";
      sql += "INIT_ID VARCHAR2(30) DEFAULT '' '' NOT NULL)';\n ";
      // An existing table keeps its rows and has its statistics deleted instead; in both branches
      // the statistics are then locked.
      sql += "ELSE \n";
      sql += " dbms_stats.delete_table_stats(l_objects_conv_admin,'" + tbl_name + "',force=>true); \n";
      sql += " END IF;\n";
      sql += " dbms_stats.lock_table_stats(l_objects_conv_admin,'" + tbl_name + "'); \n";
      CK_TBLS_FILE.write(sql);
      CK_TBLS_FILE.flush();
      // Only these per-table key tables get entries in the drop script; the two F1 tables created
      // below do not.
      writeDropTableFile(tbl_name);
      writeSTGGrantFile(tbl_name,STGGrants);
      sql = " SELECT COUNT(1) INTO l_count FROM all_indexes where INDEX_NAME = '" + pidx_name + "' AND OWNER = l_objects_conv_admin;\n";
      sql += " IF (l_count = 0) THEN\n ";
      sql += " EXECUTE IMMEDIATE 'CREATE UNIQUE INDEX '||l_objects_conv_admin||'." + pidx_name + " ON" +
          " '||l_objects_conv_admin||'." + ctbl_name + "(CX_ID ASC)';\n ";
      sql += " END IF;\n";
      CK_PKIX_FILE.write(sql);
      CK_PKIX_FILE.flush();
      sql = " SELECT COUNT(1) INTO l_count FROM all_indexes where INDEX_NAME = '" + sidx_name + "' AND OWNER = l_objects_conv_admin;\n";
      sql += " IF (l_count = 0)\n THEN\n ";
      sql += " EXECUTE IMMEDIATE 'CREATE INDEX '||l_objects_conv_admin||'." + sidx_name + " ON" +
          " '||l_objects_conv_admin||'." + ctbl_name + "(CI_ID ASC)';\n ";
      sql += " END IF;\n";
      CK_SECIX_FILE.write(sql);
      CK_SECIX_FILE.flush();
      if (applyOnStaging) {
        log.debug("\nCreating: " + tbl_name);
        String applySql = "CREATE TABLE " + tbl_name + " (CX_ID CHAR(30) NOT NULL, CI_ID CHAR(30) DEFAULT ' ' NOT NULL," +
            " INIT_ID VARCHAR2(30) DEFAULT ' ' NOT NULL)";
        log.debug(applySql);
        try {
          StageDBstmt.executeUpdate(applySql);
        } catch (SQLException e) {
          // When the table already exists, its statistics are deleted, matching the ELSE branch of
          // the script; any other error ends the run.
          if (!e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) throw e;
          dropTableStatistics(tbl_name, StageDBUserName, StageDBConn);
        }
        lockTableStatistics(tbl_name, StageDBUserName, StageDBConn);
        applySql = "GRANT " + STGGrants + " ON " + tbl_name + " TO " + CONV_USER_VAR;
        log.debug(applySql);
        StageDBstmt.executeUpdate("GRANT " + STGGrants + " ON " + tbl_name + " TO " + CONV_USER_VAR);
        log.debug("\nCreating PKIDX " + pidx_name + " and SECIDX " + sidx_name + " on " + ctbl_name);
        applySql = "CREATE UNIQUE INDEX " + pidx_name + " ON " + ctbl_name + "(CX_ID ASC)";
        log.debug(applySql);
        try {
          StageDBstmt.executeUpdate(applySql);
        } catch (SQLException e) {
          if (!e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) throw e;
        }
        applySql = "CREATE INDEX " + sidx_name + " ON " + ctbl_name + "(CI_ID ASC)";
        log.debug(applySql);
        try {
          StageDBstmt.executeUpdate(applySql);
        } catch (SQLException e) {
          if (!e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) throw e;
        }
      }
    }

    // Two shared tables are handled once, after the loop: F1_CNV_DUP_KEY and F1_CNV_KEY_TMP, each
    // with a unique index on (TBL_NAME, F1_CX_ID). F1_CNV_KEY_TMP also gets a secondary index on
    // (TBL_NAME, F1_CI_ID). Unlike the per-table key tables, their statistics are left alone.
    sql = " SELECT COUNT(1) INTO l_count FROM all_tables where TABLE_NAME = 'F1_CNV_DUP_KEY' AND OWNER = l_objects_conv_admin;\n";
    sql += " IF (l_count = 0) THEN\n ";
    sql += " execute immediate 'CREATE TABLE '||l_objects_conv_admin||'." + "F1_CNV_DUP_KEY";
    sql += "(F1_CX_ID CHAR(30) NOT NULL,";
    sql += "TBL_NAME CHAR(30) DEFAULT '' '' NOT NULL)';\n";
    sql += " END IF;\n";
    sql += " SELECT COUNT(1) INTO l_count FROM all_tables where TABLE_NAME = 'F1_CNV_KEY_TMP'" +
        "AND OWNER = l_objects_conv_admin;\n";
    sql += " IF (l_count = 0) THEN\n ";
    sql += " execute immediate 'CREATE TABLE '||l_objects_conv_admin||'." + "F1_CNV_KEY_TMP";
    sql += "(F1_CX_ID CHAR(30) NOT NULL,";
    sql += "F1_CI_ID CHAR(30) DEFAULT '' '' NOT NULL,";
    sql += "TBL_NAME CHAR(30) DEFAULT '' '' NOT NULL,";
    sql += "F1_INIT_ID CHAR(30) DEFAULT '' '' NOT NULL)';\n ";
    sql += " END IF;\n";
    CK_TBLS_FILE.write(sql);
    CK_TBLS_FILE.flush();
    sql = " SELECT COUNT(1) INTO l_count FROM all_indexes where INDEX_NAME =" +
        " 'F1_CNV_DUP_KEYP0' AND OWNER = l_objects_conv_admin;\n";
    sql += " IF (l_count = 0) THEN\n ";
    sql += " EXECUTE IMMEDIATE 'CREATE UNIQUE INDEX '||l_objects_conv_admin||'." + "F1_CNV_DUP_KEYP0" +
        " ON"
        + " '||l_objects_conv_admin||'." + "F1_CNV_DUP_KEY" + "(TBL_NAME ASC,F1_CX_ID ASC)';\n ";
    sql += " END IF;\n";
    sql += " SELECT COUNT(1) INTO l_count FROM all_indexes where INDEX_NAME =" +
        " 'F1_CNV_KEY_TMPP0' AND OWNER = l_objects_conv_admin;\n";
    sql += " IF (l_count = 0) THEN\n ";
    sql += " EXECUTE IMMEDIATE 'CREATE UNIQUE INDEX '||l_objects_conv_admin||'." + "F1_CNV_KEY_TMPP0" +
        " ON"
        + " '||l_objects_conv_admin||'." + "F1_CNV_KEY_TMP" + "(TBL_NAME ASC,F1_CX_ID ASC)';\n ";
    sql += " END IF;\n";
    CK_PKIX_FILE.write(sql);
    CK_PKIX_FILE.flush();
    sql = " SELECT COUNT(1) INTO l_count FROM all_indexes where INDEX_NAME =" +
        " 'F1_CNV_KEY_TMPS1' AND OWNER = l_objects_conv_admin;\n";
    sql += " IF (l_count = 0)\n THEN\n ";
    sql += " EXECUTE IMMEDIATE 'CREATE INDEX '||l_objects_conv_admin||'." + "F1_CNV_KEY_TMPS1" +
        " ON"
        + " '||l_objects_conv_admin||'." + "F1_CNV_KEY_TMP" + "(TBL_NAME ASC,F1_CI_ID ASC)';\n ";
    sql += " END IF;\n";
    CK_SECIX_FILE.write(sql);
    CK_SECIX_FILE.flush();
    writeSTGGrantFile("F1_CNV_DUP_KEY",STGGrants);
    writeSTGGrantFile("F1_CNV_KEY_TMP",STGGrants);

    // The apply path mirrors the script and ignores ORA-00955 for each table and index, so a rerun
    // over existing objects continues; the grants are not guarded.
    if (applyOnStaging) {
      log.debug("\nCreating: F1_CNV_DUP_KEY");
      String applySql = "CREATE TABLE F1_CNV_DUP_KEY (F1_CX_ID CHAR(30) NOT NULL, TBL_NAME CHAR(30) DEFAULT ' ' NOT NULL)";
      log.debug(applySql);
      try {
        StageDBstmt.executeUpdate(applySql);
      } catch (SQLException e) {
        if (!e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) throw e;
      }
      applySql = "GRANT " + STGGrants + " ON " + "F1_CNV_DUP_KEY" + " TO " + CONV_USER_VAR;
      log.debug(applySql);
      StageDBstmt.executeUpdate(applySql);
      log.debug("\nCreating: " + "F1_CNV_KEY_TMP");
      applySql = "CREATE TABLE F1_CNV_KEY_TMP(F1_CX_ID CHAR(30) NOT NULL," +
          " F1_CI_ID CHAR(30) DEFAULT ' ' NOT NULL,TBL_NAME CHAR(30) DEFAULT ' ' NOT NULL,F1_INIT_ID CHAR(30) DEFAULT ' ' NOT NULL)";
      log.debug(applySql);
      try {
        StageDBstmt.executeUpdate(applySql);
      } catch (SQLException e) {
        if (!e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) throw e;
      }
      applySql = "GRANT " + STGGrants + " ON " + "F1_CNV_KEY_TMP" + " TO " + CONV_USER_VAR;
      log.debug(applySql);
      StageDBstmt.executeUpdate(applySql);
      log.debug("\nCreating PKIDX F1_CNV_DUP_KEYP0 on F1_CNV_DUP_KEY");
      applySql = "CREATE UNIQUE INDEX F1_CNV_DUP_KEYP0" + " ON " + "F1_CNV_DUP_KEY" + "(TBL_NAME ASC,F1_CX_ID ASC)";
      log.debug(applySql);
      try {
        StageDBstmt.executeUpdate(applySql);
      } catch (SQLException e) {
        if (!e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) throw e;
      }

      log.debug("\nCreating PKIDX F1_CNV_KEY_TMPP0 and SECIDX F1_CNV_KEY_TMPS1 on F1_CNV_KEY_TMP");
      applySql = "CREATE UNIQUE INDEX F1_CNV_KEY_TMPP0" + " ON " + "F1_CNV_KEY_TMP" + "(TBL_NAME ASC,F1_CX_ID ASC)";
      log.debug(applySql);
      try {
        StageDBstmt.executeUpdate(applySql);
      } catch (SQLException e) {
        if (!e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) throw e;
      }
      applySql = "CREATE INDEX F1_CNV_KEY_TMPS1" + " ON " + "F1_CNV_KEY_TMP" + "(TBL_NAME ASC,F1_CI_ID ASC)";
      log.debug(applySql);
      try {
        StageDBstmt.executeUpdate(applySql);
      } catch (SQLException e) {
        if (!e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) throw e;
      }
    }
  }

  void RevertCkTables() throws SQLException {
    log.info("\n\nReverting Conversion Key Tables...\n");
    // Drops only the per-table key tables. CASCADE CONSTRAINTS also removes referencing
    // constraints in other tables, and a table already gone is skipped.
    for (String[] row: CkTables) {
      String tbl_name = row[0];
      log.debug("\nReverting " + tbl_name);
      String sql = "DROP TABLE " + tbl_name + " CASCADE CONSTRAINTS";
      log.debug(sql);
      try {
        StageDBstmt.executeUpdate(sql);
      } catch (SQLException e) {
        if (!e.getMessage().contains(OBJECT_DOES_NOT_EXIST_CODE)) throw e;
      }
    }
  }

  void CreateCrTables() throws SQLException {

    log.info("\n\nGenerating XML/CLOB Resolution Tables...\n");
    /*
     * Generate required tables
     * Generate file to revert same
     * Generate Indexes on above tables
     * Grant to required users
     * */
    String STGGrants = "select,insert,update,delete";
    String row[];
    // Maps the metadata type flag to the column type; DATE and DTTM both become DATE and XML
    // becomes XMLTYPE.
    HashMap<String, String> returnTypeMap = new HashMap<String, String>();
    returnTypeMap.put("CHAR","CHAR");
    returnTypeMap.put("XML","XMLTYPE");
    returnTypeMap.put("CLOB","CLOB");
    returnTypeMap.put("VARC","VARCHAR");
    returnTypeMap.put("NUMB","NUMBER");
    returnTypeMap.put("DATE","DATE");
    returnTypeMap.put("DTTM","DATE");
    String tableName = "";
    String rTblName = "";
    String pkVals = "";
    String pIdxName = "";
    String sql = "";
    String applySQL = "";
    // Rows arrive sorted by table, so a change of table name marks the end of the previous table's
    // column list. Each iteration writes out what it appended to sql, so one CREATE statement is
    // spread over several writes, while applySQL builds the same statement whole for direct
    // execution.
    for (String[] strings : CrTables) {
      sql = "";
      row = strings;
      String currentTableName = row[0].trim();
      String fieldName = row[1].trim();
      String dataType = row[2].trim();
      String fldPrec = row[3].trim();
      // On the first row tableName is still empty, so only the opening of the new table is
      // written.
      if (!tableName.equalsIgnoreCase(currentTableName)) {
        if (tableName != "") {
          // Closes the previous table. The primary key lists every non-CLOB, non-XML column, using
          // an explicitly named unique index. Example: columns ITEM_ID CHAR(10) and ITEM_XML give
          // pkVals "ITEM_ID" once the trailing comma is stripped, and ITEM_ID once the quotes are
          // removed, so the index is AR_ITEMP0 on AR_ITEM(ITEM_ID).
          pkVals = pkVals.replaceAll(",$","");
          pIdxName = rTblName + "P0";
          sql += " PRIMARY KEY(" + pkVals
              + ") USING INDEX (CREATE UNIQUE INDEX '||l_objects_conv_admin||'." + pIdxName +
              " ON '||l_objects_conv_admin||'." + rTblName +
              "(" + pkVals.replaceAll("\\\"","")
              + ")))';";
          sql += "\n ELSE \n";
          sql += " dbms_stats.delete_table_stats(l_objects_conv_admin,'" + rTblName + "',force=>true);";
          sql += "\n END IF; \n";
          sql += " dbms_stats.lock_table_stats(l_objects_conv_admin,'" + rTblName + "'); \n";
          writeSTGGrantFile(rTblName,STGGrants);
          if (applyOnStaging) {
            applySQL += " PRIMARY KEY(" + pkVals
                + ") USING INDEX (CREATE UNIQUE INDEX " + pIdxName +
                " ON " + rTblName +
                "(" + pkVals.replaceAll("\\\"","")
                + ")))";
            log.debug("\nCreating " + rTblName);
            log.debug(applySQL);
            try {
              StageDBstmt.executeUpdate(applySQL);
            } catch (SQLException e) {
              if (!e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) throw e;
              dropTableStatistics(rTblName, StageDBUserName, StageDBConn);
            }
            lockTableStatistics(rTblName, StageDBUserName, StageDBConn);
            applySQL = "GRANT " + STGGrants + " ON " + rTblName + " TO " + CONV_USER_VAR;
            log.debug(applySQL);
            StageDBstmt.executeUpdate(applySQL);
          }
        }
        pkVals = "";
        tableName = currentTableName;
        // Same rule as in LoadCrTables (second character becomes 'R'), so these names match the
        // entries of UniqueCrTables.
        char[] t = tableName.toCharArray();
        t[1] = 'R';
        rTblName = new String(t);
        sql += " SELECT COUNT(1) INTO l_count FROM all_tables where TABLE_NAME = '" + rTblName + "' AND OWNER = l_objects_conv_admin;\n";
        sql += " IF (l_count = 0) THEN\n ";
        sql += " execute immediate 'CREATE TABLE '||l_objects_conv_admin||'." + rTblName + "(";
        applySQL = "CREATE TABLE " + rTblName + "(";
      }
      sql += fieldName + " " + returnTypeMap.get(dataType);
      applySQL += fieldName + " " + returnTypeMap.get(dataType);
      // CLOB and XML columns stay nullable, get no length and are left out of the key. DATE and
      // DTTM columns join the key but get neither precision nor NOT NULL.
      if (!dataType.equalsIgnoreCase("CLOB")
          && !dataType.equalsIgnoreCase("XML")) {
        pkVals += "\"" + fieldName + "\",";
        if (!dataType.equalsIgnoreCase("DATE")
            && !dataType.equalsIgnoreCase("DTTM")
        ) {
          // Example: type CHAR with precision 10 for ITEM_ID gives "ITEM_ID CHAR(10) NOT NULL, ".
          sql += "(" + fldPrec + ") NOT NULL";
          applySQL += "(" + fldPrec + ") NOT NULL";
        }
      }
      // Every column ends with ", ", and the PRIMARY KEY clause then follows inside the same
      // parentheses.
      sql += ", ";
      applySQL += ", ";
      CR_TBLS_FILE.write(sql);
      CR_TBLS_FILE.flush();
    }
    // This closes the last table after the loop ends. If CrTables is empty, there is no table to
    // close and nothing more to write.
    if (CrTables.isEmpty()) return;
    // Example: with rows only for AB_ITEM, the loop writes the IF, the CREATE opening and the
    // columns, and everything from PRIMARY KEY through the lock_table_stats call is written here.
    pkVals = pkVals.replaceAll(",$","");
    pIdxName = rTblName + "P0";
    sql = " PRIMARY KEY(" + pkVals
        + ") USING INDEX (CREATE UNIQUE INDEX '||l_objects_conv_admin||'." + pIdxName +
        " ON '||l_objects_conv_admin||'." + rTblName +
        "(" + pkVals.replaceAll("\\\"","")
        + ")))';";
    sql += "\n ELSE \n";
    sql += " dbms_stats.delete_table_stats(l_objects_conv_admin,'" + rTblName + "',force=>true);";
    sql += "\n END IF; \n";
    sql += " dbms_stats.lock_table_stats(l_objects_conv_admin,'" + rTblName + "'); \n";
    CR_TBLS_FILE.write(sql);
    writeSTGGrantFile(rTblName,STGGrants);
    if (applyOnStaging) {
      applySQL += " PRIMARY KEY(" + pkVals
          + ") USING INDEX (CREATE UNIQUE INDEX " + pIdxName +
          " ON " + rTblName +
          "(" + pkVals.replaceAll("\\\"","")
          + ")))";
      log.debug("\nCreating " + rTblName);
      log.debug(applySQL);
      try {
        StageDBstmt.executeUpdate(applySQL);
      } catch (SQLException e) {
        if (!e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) throw e;
        dropTableStatistics(rTblName, StageDBUserName, StageDBConn);
      }
      lockTableStatistics(rTblName, StageDBUserName, StageDBConn);
      applySQL = "GRANT " + STGGrants + " ON " + rTblName + " TO " + CONV_USER_VAR;
      log.debug(applySQL);
      StageDBstmt.executeUpdate(applySQL);
    }

    // Drop entries are written once per distinct R table, after all create statements.
    for (String tbl_name: UniqueCrTables) {
      writeDropTableFile(tbl_name);
    }
  }

  void RevertCrTables() throws SQLException {
    log.info("\n\nReverting XML/CLOB Conversion Tables...\n");
    // Works from UniqueCrTables, so each R table is dropped once even though CrTables has a row
    // per field; a missing table is skipped.
    for (String tbl_name: UniqueCrTables) {
      log.debug("\nReverting " + tbl_name);
      String sql = "DROP TABLE " + tbl_name + " CASCADE CONSTRAINTS";
      log.debug(sql);
      try {
        StageDBstmt.executeUpdate(sql);
      } catch (SQLException e) {
        if (!e.getMessage().contains(OBJECT_DOES_NOT_EXIST_CODE)) throw e;
      }
    }
  }

  void writeDropTableFile(String tbl_name) {
    // The drop is guarded by an all_tables count, so the drop script can run again after some
    // tables are gone.
    String sql = " SELECT COUNT(1) INTO l_count FROM all_tables where TABLE_NAME = '" + tbl_name + "' AND OWNER = l_objects_conv_admin;\n";
    sql += " IF (l_count > 0) THEN\n ";
    sql += " execute immediate 'DROP TABLE '||l_objects_conv_admin||'." + tbl_name +
        " CASCADE CONSTRAINTS';\n";
    sql += " END IF;\n";
    DROP_TBLS_FILE.write(sql);
    DROP_TBLS_FILE.flush();
  }

  void writeSTGGrantFile(String objectName, String grants) {
    // Grants from the conversion admin schema to the conversion user; grants is a comma list such
    // as "select,insert", inserted as given.
    STG_GRANTS_FILE.write(" execute immediate 'grant " + grants + " on '||l_objects_conv_admin||'." + objectName +
        " to '||l_objects_conv_user;\n");
    STG_GRANTS_FILE.flush();
  }

  void writeSCHGrantFile(String objectName, String grants) {
    // The owner schema grants to the conversion admin with grant option, which is what lets the
    // grants written by writeSTGGrantFile pass access on through the admin's views.
    SCH_GRANTS_FILE.write(" execute immediate 'grant " + grants + " on '||l_objects_owner_schema||'." + objectName +
        " to '||l_objects_conv_admin||' with grant option';\n");
    SCH_GRANTS_FILE.flush();
  }

  void writeZTablesGrantFile() {
    // Generates a loop granting SELECT on each object in the conversion schema whose third
    // character is Z, which includes the control tables renamed by CreateCtlViews as they exist
    // when the script runs.
    String sql = " FOR cur_obj IN (\n";
    sql += "   SELECT obj.object_name FROM dba_objects obj\n";
    sql += "   WHERE obj.object_name LIKE '__Z%'AND obj.owner = l_objects_conv_schema) LOOP\n";
    sql += "\n";
    sql += "  immediate_statement := 'GRANT SELECT ON ' || l_objects_conv_schema || '.' || cur_obj.object_name || ' TO ' || l_grant_to_username;";
    sql += "\n";
    sql += "  EXECUTE IMMEDIATE immediate_statement;\n";
    sql += " END LOOP;\n";
    CRE_Z_TBLS_FILE.write(sql);
    CRE_Z_TBLS_FILE.flush();
  }

  void EndFiles() {
    // In a script, a "/" on its own line after END; is the usual terminator that runs the PL/SQL
    // block. MAIN_FILE is not handled here; CreateRunSql writes and closes it.
    String end = "END;\n/";
    CX_VIEWS_FILE.write(end);
    CTL_VIEWS_FILE.write(end);
    CK_TBLS_FILE.write(end);
    CR_TBLS_FILE.write(end);
    CK_PKIX_FILE.write(end);
    CK_SECIX_FILE.write(end);
    SCH_GRANTS_FILE.write(end);
    STG_GRANTS_FILE.write(end);
    REV_CTLVIEWS_FILE.write(end);
    DROP_CXVIEWS_FILE.write(end);
    DROP_TBLS_FILE.write(end);
    CRE_Z_TBLS_FILE.write(end);
  }

  void CreateRunSql() {
    log.info("Generating " + MAIN_FILE_NAME);

    // Writes only comments: the order to run the scripts and the user to log in as for each. With
    // -s the bracketed names are real user names; without it they are the default strings from the
    // fields.
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: " + REV_CTLVIEWS_NAME + "\n");
    MAIN_FILE.write("-- USE THE ABOVE SCRIPT TO RESTORE STAGING BEFORE RUNNING CONVERSION SETUP\n");
    MAIN_FILE.write("-- --------------------------------------------------------------------\n");
    // Only the schema grants script runs as the owner; each other create script listed runs as the
    // conversion admin.
    MAIN_FILE.write("-- LOGIN AS [" + DB_ADMIN_VAR + "]: " + CRE_SCH_GRANTS_NAME + "\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: " + CRE_CXVIEWS_NAME + "\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: " + CRE_CTLVIEWS_NAME + "\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: " + CK_TBLS_NAME + "\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: " + CR_TBLS_NAME + "\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: " + CK_PKIX_NAME + "\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: " + CK_SECIX_NAME + "\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: " + CRE_STG_GRANTS_NAME + "\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: " + CRE_Z_TBLS_GRANTS_NAME + "\n");
    MAIN_FILE.write("-- --------------------------------------------------------------------\n");
    MAIN_FILE.write("-- TO DROP STAGING SCHEMA VIEWS, USE " + DROP_CX_VIEWS_NAME + "\n" );
    MAIN_FILE.write("-- TO DROP STAGING SCHEMA TABLES, USE " + DROP_TBLS_NAME + "\n" );
    MAIN_FILE.close();

  }

  public static ArrayList<String[]> ExecuteSelect(String stmt, Connection conn) throws SQLException {
    // Reads every row into memory as strings, one array element per column. SQL NULL becomes an
    // empty string, so callers can trim values without a null check.
    Statement statement = conn.createStatement();
    ArrayList<String[]> aList = new ArrayList<>();
    String[] selectedRow = null;

    ResultSet rs = statement.executeQuery(stmt);
    ResultSetMetaData rsmeta = rs.getMetaData();
    int colCount = rsmeta.getColumnCount();
    while (rs.next()) {
      selectedRow = new String[colCount];
      for (int i = 0; i < colCount; i++) {
        selectedRow[i] = rs.getString(i + 1);
        if (selectedRow[i] == null) selectedRow[i] = "";
      }
      aList.add(selectedRow);
    }
    rs.close();
    statement.close();
    return aList;
  }

  void closeOpenHandles() {
    // Writers are closed first, then connections, then statements. The first null field or failing
    // close ends the sequence, and the exception is discarded.
    try {
      CX_VIEWS_FILE.close();
      CTL_VIEWS_FILE.close();
      CK_TBLS_FILE.close();
      CR_TBLS_FILE.close();
      CK_PKIX_FILE.close();
      CK_SECIX_FILE.close();
      SCH_GRANTS_FILE.close();
      STG_GRANTS_FILE.close();
      REV_CTLVIEWS_FILE.close();
      DROP_CXVIEWS_FILE.close();
      DROP_TBLS_FILE.close();
      CRE_Z_TBLS_FILE.close();
      AdminDBConn.close();
      StageDBConn.close();
      AdminDBstmt.close();
      StageDBstmt.close();
    } catch (NullPointerException | SQLException e) { }
    // Terminates the JVM from here, so the constructor never returns to main.
    if (error) {
      System.exit(1);
    } else {
      System.exit(0);
    }

  }

  boolean checkIfTableExists (String tableName, String tableOwner, Statement stmt) throws SQLException {
    ResultSet resultSet = null;
    log.debug("\n Check if table exists : " + tableName);

    // Counts matching rows in all_tables, with table and owner names concatenated into the text.
    String checkSQL = "SELECT COUNT(1) AS IS_TABLE_EXISTS FROM all_tables where TABLE_NAME = '" + tableName + "' AND OWNER = '" + tableOwner + "';";
    try{
      resultSet = stmt.executeQuery(checkSQL);
      String tblExists = "";
      if (resultSet == null)
      {
        return false;
      }

      while (resultSet.next()) {
        tblExists = resultSet.getString(1);
      }
      // Uses the first column of the last row read. Returns false only when that value is not
      // blank per StringUtilities.isBlankOrNull and parses to 0; when no row is read the value
      // stays empty and the result is true.
      if (!StringUtilities.isBlankOrNull(tblExists) && Integer.parseInt(tblExists) == 0) {
        return false;
      }
      else
        return true;
    }
    finally{
      if (resultSet!= null) resultSet.close();
    }

  }

  /*
   * Deletes the optimizer statistics of the given table through DBMS_STATS
   */
  void dropTableStatistics(String tableName, String dbUserName, Connection conn) throws SQLException {
    CallableStatement cStmt = null;
    String sql = "dbms_stats.delete_table_stats(?,?,force=>true)";
    log.debug("\n Dropping statistics for the table: " + tableName);
    log.debug(sql);
    // JDBC call escape syntax lets the driver run the DBMS_STATS procedure with owner and table
    // bound as parameters. force=>true lets the deletion go ahead even when the table's statistics
    // are already locked, as they are after an earlier run.
    String procSQL = "{ call " + sql + " }";
    try{
      cStmt = conn.prepareCall(procSQL);
      cStmt.setString(1, dbUserName);
      cStmt.setString(2, tableName);
      cStmt.execute();
    }
    finally{
      if (cStmt != null) cStmt.close();
    }
    log.debug("\n Dropped statistics for the table: " + tableName + " successfully.");
  }

  void lockTableStatistics(String tableName, String dbUserName, Connection conn) throws SQLException{
    CallableStatement cStmt = null;
    String sql = "dbms_stats.lock_table_stats(?,?)";
    log.debug("\n Locking statistics for the table: " + tableName);
    log.debug(sql);
    // Follows the same call pattern as dropTableStatistics. The apply path calls it after every
    // create attempt, matching the lock_table_stats line in the generated scripts.
    String procSQL = "{ call " + sql + " }";
    try{
      cStmt = conn.prepareCall(procSQL);
      cStmt.setString(1, dbUserName);
      cStmt.setString(2, tableName);
      cStmt.execute();
    }
    finally{
      if (cStmt != null) cStmt.close();
    }
    log.debug("\n Locked statistics for the table: " + tableName + " successfully.");

  }
}
