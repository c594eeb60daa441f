/*
 * Generates, and optionally applies or reverts, the Oracle staging-schema setup for data
 * conversion: views over production tables, key tables, XML/CLOB resolution tables, their indexes
 * and the grants between schemas. The constructor runs a fixed sequence: parse options, connect,
 * open the output writers, load four row lists from the production schema's metadata tables, then
 * either write PL/SQL scripts or, with -r, drop staging objects directly. With -a, the same Create
 * methods that write the scripts also run matching DDL on the staging connection. StartFiles
 * writes each script's DECLARE header, the Create methods append statement bodies, and EndFiles
 * closes the blocks, so that order must hold. The run ends through System.exit in
 * closeOpenHandles, with status 1 after a caught failure.
 */
package com.oracle.ouaf.oem.conversion;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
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
 * All state lives in instance fields set along the constructor's sequence, and most methods take
 * no arguments and pass data through those fields, so calling them out of order finds null writers
 * or empty lists.
 */
public class ConversionSetup {

  /**
   * Output file names joined to outputDirectory in instantiateFiles; CreateRunSql repeats several
   * of them as literal text, so renaming one here also needs the matching text there.
   */
  final String   MAIN_FILE_NAME                    = "mainFile.sql";
  final String   CRE_CXVIEWS_NAME                  = "create_cxviews.sql";
  final String   CRE_CTLVIEWS_NAME                 = "create_ctlviews.sql";
  final String   REV_CTLVIEWS_NAME                 = "restore_ctltbls.sql";
  final String   CK_TBLS_NAME                      = "createck_tbls.sql";
  final String   CK_PKIX_NAME                      = "createck_pkix.sql";
  final String   CK_SECIX_NAME                     = "createck_secix.sql";
  final String   CR_TBLS_NAME                      = "createcr_tbls.sql";
  final String   CRE_SCH_GRANTS_NAME               = "create_schgrants.sql";
  final String   CRE_STG_GRANTS_NAME               = "create_stggrants.sql";
  final String   DROP_CX_VIEWS_NAME                = "drop_cxviews.sql";
  final String   DROP_TBLS_NAME                    = "drop_tables.sql";
  /**
   * Oracle error codes searched for as substrings of SQLException messages, so that creating an
   * existing object or dropping a missing one is logged at debug level instead of ending the run.
   */
  final String   OBJECT_ALREADY_EXISTS_CODE        = "ORA-00955";
  final String   OBJECT_DOES_NOT_EXIST_CODE        = "ORA-00942";

  /**
   * Row lists filled by ExecuteSelect, one String array per result row in the column order of each
   * loader's SELECT; that order fixes which index every consumer reads.
   */
  ArrayList <String []> CxViews                    = new ArrayList <String []>();
  ArrayList <String []> CtlViews                   = new ArrayList <String []>();
  ArrayList <String []> CkTables                   = new ArrayList <String []>();
  ArrayList <String []> CrTables                   = new ArrayList <String []>();
  
  /**
   * Resolution table names derived from CrTables with duplicates removed, used for the drop script
   * and by RevertCrTables.
   */
  ArrayList <String> UniqueCrTables                = new ArrayList <String>();

  Logger        log;
  
  /**
   * Schema names written into the generated PL/SQL and used as grantees in apply mode; they keep
   * their initial ${...} text unless -s is passed, which replaces them with the staging admin, the
   * read-write user and the production admin login.
   */
  String        CONV_ADMIN_VAR                     = "${secrets.ccs-conv-admin.username}";
  String        CONV_USER_VAR                      = "${bind.grant-to-username}";
  String        DB_ADMIN_VAR                       = "${secrets.ccs-db-admin.username}";
  /**
   * Every assignment of this path ends with the separator, so file names can be appended directly.
   */
  String        outputDirectory                    = "." + File.separator;

  /**
   * Filled from -p and -s by processParams; DBConnectionString comes from -d and DBName is derived
   * from it in getDBConnection.
   */
  String        AdminDBUserName                    = "";
  String        AdminDBPassword                    = "";
  String        StageDBUserName                    = "";
  String        StageDBPassword                    = "";
  String        DBName                             = "";
  String        DBConnectionString                 = "";

  /**
   * Opened in instantiateFiles; the Create methods flush after each written block, so a failure
   * part way still leaves the blocks written so far on disk.
   */
  PrintWriter   MAIN_FILE                          = null;
  PrintWriter   CX_VIEWS_FILE                      = null;
  PrintWriter   CTL_VIEWS_FILE                     = null;
  PrintWriter   REV_CTLVIEWS_FILE                  = null;
  PrintWriter   CK_TBLS_FILE                       = null;
  PrintWriter   CK_PKIX_FILE                       = null;
  PrintWriter   CK_SECIX_FILE                      = null;
  PrintWriter   CR_TBLS_FILE                       = null;
  PrintWriter   SCH_GRANTS_FILE                    = null;
  PrintWriter   STG_GRANTS_FILE                    = null;
  PrintWriter   DROP_CXVIEWS_FILE                  = null; 
  PrintWriter   DROP_TBLS_FILE                     = null;

  /**
   * The admin connection is opened in every run; the staging connection and its statement only in
   * apply or revert runs, so they stay null in a plain generate run, and every use of them sits
   * behind applyOnStaging or in the revert path.
   */
  Connection    AdminDBConn                        = null;
  Connection    StageDBConn                        = null;

  Statement     AdminDBstmt;
  Statement     StageDBstmt;

  /**
   * Set from -a and -r; processParams rejects both together, so at most one is true.
   */
  boolean       applyOnStaging                     = false;
  boolean       revertStaging                      = false;
  /**
   * Set by the constructor's catch and read by closeOpenHandles to choose exit status 1.
   */
  boolean       error                              = false;

  Options            options                     = new Options();
  CommandLineParser  parser                      = new DefaultParser();
  HelpFormatter      formatter                   = new HelpFormatter();
  CommandLine        cmd;

  /**
   * All work happens in the constructor, and the object is not kept because closeOpenHandles ends
   * the JVM.
   */
  public static void main(String[] args) {
    new ConversionSetup(args);
  }


  /**
   * Each step needs the one before: getDBConnection reads the parsed credentials, loadObjects
   * queries over AdminDBConn, and PerformConversion writes through the writers instantiateFiles
   * opened.
   */
  ConversionSetup(String [] args) {
    log = LoggerFactory.getLogger(getClass().getName());
    setOptions();

    // Process all parameters
    try {

      processParams(args);
      getDBConnection();
      instantiateFiles();
      loadObjects();
      PerformConversion();

    } catch (Exception ex) {
      // Only the message reaches the error log; the full stack trace is logged at debug level.
      log.error(ex.getMessage());
      log.debug(ex.getMessage(), ex);
      error = true;
      return;

    } finally {
      // Runs after success and after a caught failure, closing handles and terminating the
      // process.
      closeOpenHandles();
    }
  }

  /**
   * valueSeparator(',') makes one argument such as CISADM,CISADM arrive as separate values, which
   * processParams then counts.
   */
  void setOptions() {

    options.addOption(
      Option.builder("d").hasArg(true).required(true).longOpt("dbConnString").required(true).desc("DB connection string: Any \"jdbc:oracle:thin\" supported format [eg., HOST:PORT/SID | HOST:PORT:SERVICE | <TNSSTRING>]").build());

    options.addOption(Option.builder("p").hasArgs().valueSeparator(',').longOpt("prodSchema").required(true).
      desc("Primary/Production Schema and credentials to connect: CIS_ADMIN,CIS_PSWD. [eg., CISADM,CISADM]"). build());

    options.addOption(Option.builder("s").hasArgs().valueSeparator(',').longOpt("stgSchema").required(false).
      desc("Staging Schema and Staging users: STG_ADMIN,STG_PSWD,STG_RW_USER [eg., STGADM,STGADM,STGUSER]"). build());

    options.addOption(Option.builder("o").hasArg(true).longOpt("output").required(false).
      desc("Output Directory for the generated files. Directory will be created if it doesn't already exist."). build());

    options.addOption(Option.builder("a").hasArg(false).longOpt("apply").required(false).
      desc("Apply Conversion setup on Staging Schema. '-s' is mandatory if '-a' is passed"). build());

    options.addOption(Option.builder("r").hasArg(false).longOpt("rollback").required(false).
      desc("Revert Conversion setup on Staging Schema. '-s' is mandatory if '-r' is passed"). build());
  }

  void processParams(String [] params) throws Exception {

    try {
      // Parsing enforces only the options marked required; the value counts and the -a/-r/-s rules
      // are checked by hand below.
      cmd = parser.parse(options, params);

    } catch (ParseException e) {
      // Usage text is printed before rethrowing, so the constructor's catch only logs the message.
      formatter.printHelp(this.getClass().getName(), options);
      throw e;
    }

    DBConnectionString = cmd.getOptionValue("d");

    String opt [] =  cmd.getOptionValues("p");

    // Exactly two values are accepted: CISADM,CISADM gives two entries, while a bare CISADM gives
    // one and is rejected.
    if (opt.length != 2) {
      log.error("Parameter '-p' not passed with all required values!");
      formatter.printHelp(this.getClass().getName(), options);
      throw new Exception("Parameter incorrectly passed: '-p'");
    }

    AdminDBUserName = opt[0];
    AdminDBPassword = opt[1];

    // -s must carry three values: staging login, its password and the read-write grantee. The
    // assignments below replace the initial ${...} texts, so scripts and apply-mode grants then
    // name the real schemas.
    if(cmd.hasOption("s")) {
      opt =  cmd.getOptionValues("s");
      
      if (opt.length != 3) {
        log.error("Parameter '-s' not passed with all required values!");
        formatter.printHelp(this.getClass().getName(), options);
        throw new Exception("Parameter incorrectly passed: '-s'");
      }

      StageDBUserName = opt[0];
      StageDBPassword = opt[1];
      CONV_USER_VAR = opt[2];
      CONV_ADMIN_VAR = StageDBUserName;
      DB_ADMIN_VAR = AdminDBUserName;
    }

    if (cmd.hasOption("o")) {
      // For example, -o out becomes out plus the separator, so mainFile.sql is written inside out.
      outputDirectory = cmd.getOptionValue("o") + File.separator;

      if(!new File(outputDirectory).isDirectory()) {
        try {
          new File(outputDirectory).mkdirs();

        } catch (Exception e) {
          log.warn("Couldn't create directory at given location: " + outputDirectory + ". Using current directory to create files: ");
          outputDirectory = "." + File.separator;
          log.warn(new File(outputDirectory).getAbsolutePath());
        }
      }
    }

    applyOnStaging = cmd.hasOption("a");
    revertStaging = cmd.hasOption("r");

    // Apply and revert act on the same staging objects in opposite directions, so they cannot be
    // combined.
    if (applyOnStaging && revertStaging) {
      log.error("Invalid parameter combiation! '-a' and '-r' are not allowed together!");
      formatter.printHelp(this.getClass().getName(), options);
      throw new Exception("Invalid parameter combination! '-a' and '-r' are not allowed together!");
    }

    // Both modes run statements through the staging connection, which needs the credentials only
    // -s supplies.
    if ((applyOnStaging || revertStaging) && !cmd.hasOption("s")) {
      log.error("Invalid parameters passed! '-s' is mandatory if either '-a' or '-r' is passed!");
      formatter.printHelp(this.getClass().getName(), options);
      throw new Exception("Parameter incorrectly passed! '-s' is mandatory if either '-a' or '-r' is passed!");
    }
  }

  void getDBConnection() throws Exception {

    // Step 1: Loading or registering Oracle JDBC driver class.
    try {
      // Loading the driver class by name makes it available to DriverManager; when it is missing,
      // the classpath is logged one entry per line to show what was searched.
      Class.forName("oracle.jdbc.driver.OracleDriver");

    } catch(ClassNotFoundException e) {
      log.error("JDBC is not present in classpath: ");
      log.error(String.join("\n", System.getProperty("java.class.path").split(File.pathSeparator)));
      throw e;
    } 

    // A bare HOST:PORT/SID such as dbhost:1521/ORCL becomes jdbc:oracle:thin:@dbhost:1521/ORCL.
    if (!DBConnectionString.startsWith("jdbc:oracle:thin:@")) {
      log.warn("Connection string passed without \"jdbc:oracle:thin:@\": " + DBConnectionString);
      log.warn("Appending \"jdbc:oracle:thin:@\" to given string.");
      DBConnectionString = "jdbc:oracle:thin:@" + DBConnectionString;
    }

    // The text after the @ is used only in log messages; for the example above DBName is
    // dbhost:1521/ORCL.
    DBName = DBConnectionString.split("@")[1];

    Properties connectionProps = new Properties();

    connectionProps.put("user", AdminDBUserName);
    connectionProps.put("password", AdminDBPassword);
    log.info(("Connecting to the Target Database as user " + AdminDBUserName));
    log.info("DB Name     : " + DBName);

    try {

      // Step 2: Opening DB Connection for Admin.
      AdminDBConn = DriverManager.getConnection(DBConnectionString, connectionProps);
      // The statements this program runs are DDL and GRANTs, which Oracle commits implicitly, and
      // the shown code issues no explicit commit.
      AdminDBConn.setAutoCommit(false);

    } catch(SQLException e) {
      e.printStackTrace();
      log.error("Couldn't connect to database " + DBName + " with given credentials for " + AdminDBUserName);
      throw e;
    }

    if (AdminDBConn == null) {
      log.error("Error occured while establishing Admin DB connection...");
      throw new Exception("Error occured while establishing Admin DB connection: Couldn't fetch connection object...");
    }

    // Step 3: Creating Statement Object.
    AdminDBstmt = AdminDBConn.createStatement();

    // The staging login reuses the same Properties object by overwriting user and password, so
    // both connections target the same database.
    if (applyOnStaging || revertStaging) {
      connectionProps.put("user", StageDBUserName);
      connectionProps.put("password", StageDBPassword);
      log.info(("Connecting to the Target Database as user " + StageDBUserName + "\n"));
      log.info("DB Name     : " + DBName);

      try {

        // Step 2.1: Opening DB Connection for Staging User.
        StageDBConn = DriverManager.getConnection(DBConnectionString, connectionProps);
        // Autocommit is switched off here too, matching the admin connection.
        StageDBConn.setAutoCommit(false);

      } catch(SQLException e) {
        e.printStackTrace();
        log.error("Couldn't connect to database " + DBName + " with given credentials for " + StageDBUserName);
        throw e;
      }

      if (StageDBConn == null) {
        log.error("Error occured while establishing Staging DB connection...");
        throw new Exception("Error occured while establishing Staging DB connection: Couldn't fetch connection object...");
      }

      // Step 3.1: Creating Statement Object.
      StageDBstmt = StageDBConn.createStatement();
    }

    log.info("Connection(s) Successful");
  }

  // Initialize the required files.
  void instantiateFiles() {
    // Passing false to FileWriter truncates existing files, so every run, a revert included,
    // empties the outputs of an earlier run; a revert run writes nothing further into them.
    log.info("Creating files at " + new File(outputDirectory).getAbsolutePath());

    try {
      MAIN_FILE         = new PrintWriter(new FileWriter(outputDirectory + MAIN_FILE_NAME, false));
      CX_VIEWS_FILE     = new PrintWriter(new FileWriter(outputDirectory + CRE_CXVIEWS_NAME, false));
      CTL_VIEWS_FILE    = new PrintWriter(new FileWriter(outputDirectory + CRE_CTLVIEWS_NAME, false));
      REV_CTLVIEWS_FILE = new PrintWriter(new FileWriter(outputDirectory + REV_CTLVIEWS_NAME, false));
      CK_TBLS_FILE      = new PrintWriter(new FileWriter(outputDirectory + CK_TBLS_NAME, false));
      CR_TBLS_FILE      = new PrintWriter(new FileWriter(outputDirectory + CR_TBLS_NAME, false));
      CK_PKIX_FILE      = new PrintWriter(new FileWriter(outputDirectory + CK_PKIX_NAME, false));
      CK_SECIX_FILE     = new PrintWriter(new FileWriter(outputDirectory + CK_SECIX_NAME, false));
      SCH_GRANTS_FILE   = new PrintWriter(new FileWriter(outputDirectory + CRE_SCH_GRANTS_NAME, false));
      STG_GRANTS_FILE   = new PrintWriter(new FileWriter(outputDirectory + CRE_STG_GRANTS_NAME, false));
      DROP_CXVIEWS_FILE = new PrintWriter(new FileWriter(outputDirectory + DROP_CX_VIEWS_NAME, false));      
      DROP_TBLS_FILE    = new PrintWriter(new FileWriter(outputDirectory + DROP_TBLS_NAME, false));

    } catch (IOException e) {
      log.error(e.getMessage(), e);
      // System.exit does not return, so the constructor's finally block and closeOpenHandles do
      // not run on this path.
      System.exit(1);
    }
  }

  // Load required objects list.
  void loadObjects() throws SQLException {
    // All four lists come from the admin connection's metadata, and they are loaded in revert runs
    // too, because the revert methods need the same object names.
    log.info("\n----Loading objects for Staging Conversion Setup----\n");
    LoadCxViews();
    LoadCtlViews();
    LoadCkTables();
    LoadCrTables();
  }

  // Main method to perform activity based on parameters.
  void PerformConversion() throws SQLException {
    // The revert branch issues DROP and RENAME statements directly and writes no script text; the
    // other branch always writes scripts, and each Create method additionally runs DDL when
    // applyOnStaging is set.
    if (revertStaging) {
      log.info("\n----Reverting conversion setup on " + DBName + " for Schema: " + StageDBUserName + "----\n");
      RevertCxViews();
      RevertCtlViews();
      RevertCkTables();
      RevertCrTables();

    } else {
      log.info("\n----Generating files for Staging Conversion----\n");

      if (applyOnStaging) {
        log.info("----Performing conversion setup on " + DBName + " for Schema: " + StageDBUserName + "----\n");
      }

      // Headers must come first because every Create method appends statement bodies that refer to
      // the variables these headers declare.
      StartFiles();
      CreateCxViews();
      CreateCtlViews();
      CreateCkTables();
      CreateCrTables();
      // Runs after all Create methods so each block is closed once with END; CreateCrTables has
      // already closed its own file.
      EndFiles();
      CreateRunSql();
    }
  }
 
  // Load CNVT and CNVK X Views.
  void LoadCxViews() throws SQLException {
    log.info("Loading Conversion Enabled X Views...");
    // Each row holds the trimmed source name and a derived view name: first character, then X_,
    // then the name from its fourth character on, so CI_ACCT gives CX_ACCT. Only tables flagged
    // CNVT or CNVK whose OWNER_FLG is not CM are selected, ordered by name.
    String sql = "SELECT RTRIM(TBL_NAME),SUBSTR(TBL_NAME,1,1)||'X_'||RTRIM(SUBSTR(TBL_NAME,4,30)) "
          + "FROM CI_MD_TBL WHERE DATA_CNV_ROLE_FLG IN ('CNVT','CNVK') AND NOT OWNER_FLG='CM' ORDER BY 1";

    CxViews = ExecuteSelect(sql, AdminDBConn);
  }

  // Get REFR Control Views
  void LoadCtlViews() throws SQLException {
    log.info("Loading Views on Production Control Tables...");
    // One column per row, the trimmed table name of each REFR-flagged real table; CreateCtlViews
    // and RevertCtlViews read it as row[0].
    String sql = "SELECT RTRIM(TBL_NAME) FROM CI_MD_TBL WHERE DATA_CNV_ROLE_FLG IN ('REFR') " 
        + "AND TBL_TYPE_FLG='TBL' AND NOT OWNER_FLG='CM' ORDER BY 1";

    CtlViews = ExecuteSelect(sql, AdminDBConn);
  }

  // Get list of CNVK Tables
  void LoadCkTables() throws SQLException {
    log.info("Loading Conversion Key Tables...");
    // Only the derived key table name is selected, built like the X view name but with K_, so
    // CI_ACCT gives CK_ACCT and row[0] is that name, not the source table.
    String sql = "SELECT SUBSTR(TBL_NAME,1,1)||'K_'||RTRIM(SUBSTR(TBL_NAME,4,30)) "
      + "FROM CI_MD_TBL WHERE DATA_CNV_ROLE_FLG IN ('CNVK') AND NOT OWNER_FLG='CM' ORDER BY 1";

    CkTables = ExecuteSelect(sql, AdminDBConn);
  }

  // Get the XML/CLOB and primary key fields of all CNVT or CNVK tables which have a field with datatype XML or CLOB.
  void LoadCrTables() throws SQLException {
    log.info("Loading XML/CLOB Resolution Table data...");
    // For each CNVK or CNVT table that has at least one CLOB or XML field, returns its CLOB/XML
    // fields plus its primary-key fields, as table, field, required switch, data type and
    // precision, sorted by table then field. The table names are qualified with the admin login
    // name.
    String sql = "select tbl.tbl_name, fld.fld_name, tblfld.Required_sw, fld.Data_type_flg, fld.fld_precision "
      + "from " + AdminDBUserName + ".ci_md_tbl tbl, " + AdminDBUserName + ".ci_md_tbl_fld tblfld, "
      + AdminDBUserName + ".ci_md_fld fld where tbl.tbl_name = tblfld.tbl_name and tblfld.fld_name = fld.fld_name "
      + "and tbl.DATA_CNV_ROLE_FLG in ('CNVK','CNVT') and exists (select 'x' from " + AdminDBUserName + ".ci_md_tbl_fld z, "
      + AdminDBUserName + ".ci_md_fld q  where z.tbl_name = tbl.tbl_name and z.fld_name = q.fld_name "
      + "and q.data_type_flg in ('CLOB','XML')) and (fld.data_type_flg in ('CLOB','XML') "
      + "or fld.fld_name in (select constfld.fld_name from " + AdminDBUserName + ".ci_md_const const, "
      + AdminDBUserName + ".ci_md_const_fld constfld where const.tbl_name = tbl.tbl_name and const.const_type_flg = 'PK' "
      + "and const.const_id = constfld.const_id)) order by tbl.tbl_name, fld.fld_name";

    CrTables = ExecuteSelect(sql, AdminDBConn);

    // Replacing the second character with R turns CI_ACCT into CR_ACCT, the same name
    // CreateCrTables derives, so drop and revert cover the tables it creates.
    for (String [] tblLisr : CrTables) {
      char [] t = tblLisr[0].trim().toCharArray();
      t[1] = 'R';

      String rTblName = String.valueOf(t);

      // A table contributes several rows, one per selected field, so the contains check keeps one
      // name per table.
      if (!UniqueCrTables.contains(rTblName)) {
        UniqueCrTables.add(rTblName);
      }
    }
  }

  // Start filling files.
  void StartFiles() {
    // Filling STG_GRANTS_FILE.
    log.info("Initialising SQL files...\n");
    // Every generated file except mainFile.sql is one anonymous PL/SQL block; each header declares
    // just the variables its body uses, with l_count for existence checks and l_objects_conv_user
    // only where staging grants are written.
    String sql = "";
    sql = "DECLARE\n";
    sql += " l_count number;\n";
    // Names are placed inside single-quoted PL/SQL literals as they stand, so they must not
    // contain a quote character.
    sql += " l_objects_conv_admin VARCHAR2 (30) := '" + CONV_ADMIN_VAR + "';\n";
    sql += " l_objects_conv_user VARCHAR2 (30) := '" + CONV_USER_VAR + "';\n";

    sql += "BEGIN\n";

    STG_GRANTS_FILE.write(sql);

    // Filling SCH_GRANTS_FILE, CTL_VIEWS_FILE and REV_CTLVIEWS_FILE.
    sql = "DECLARE\n";
    // The schema-grant, control-view and control-restore scripts read both the production owner
    // and the staging admin, so they share this header.
    sql += " l_count number;\n";
    sql += " l_objects_owner_schema VARCHAR2 (30) := '" + DB_ADMIN_VAR + "';\n";
    sql += " l_objects_conv_admin VARCHAR2 (30) := '" + CONV_ADMIN_VAR + "';\n";

    sql += "BEGIN\n";

    SCH_GRANTS_FILE.write(sql);
    CTL_VIEWS_FILE.write(sql);
    REV_CTLVIEWS_FILE.write(sql);

    // Filling CX_VIEWS_FILE.
    sql = "DECLARE\n";
    // The X view script only runs CREATE OR REPLACE statements with no existence check, so it
    // declares no l_count.
    sql += " l_objects_owner_schema VARCHAR2 (30) := '" + DB_ADMIN_VAR + "';\n";
    sql += " l_objects_conv_admin VARCHAR2 (30) := '" + CONV_ADMIN_VAR + "';\n";
    sql += "BEGIN\n";

    CX_VIEWS_FILE.write(sql);

    // Drop, key table, index and resolution table files share the same head.
    sql = "DECLARE\n";
    // These six scripts act only on objects in the staging admin's schema, so they need just
    // l_count and that one name.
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

  
  // Generate SQLs for CxViews.
  void CreateCxViews() throws SQLException {
    // For each CxViews row this writes the view creation, a production grant on the source table,
    // a staging grant on the view and a guarded drop; with -a it also runs the grant, the view and
    // the staging grant directly.
    String STGGrants = "select,insert";
    String SCHGrants = "select,insert";
    String sql = "";

    log.info("Generating X Views in Staging for master/transaction tables in Production Database...");
    log.info("Granting X Views access on staging...");
    log.info("Generating Drop SQLs for X Views for Staging...\n");

    for (String [] row : CxViews) {
      String tbl_name = row[0];
      String xtbl_name = row[1];

      // Produces, for CI_ACCT, execute immediate 'create or replace view
      // '||l_objects_conv_admin||'.CX_ACCT as select * from '||l_objects_owner_schema||'.CI_ACCT';
      // the PL/SQL concatenation inserts the schema names from the header when the script runs.
      sql = " execute immediate 'create or replace view '||l_objects_conv_admin||'.";
      sql += xtbl_name;
      sql += " as select * from '||l_objects_owner_schema||'.";
      sql += tbl_name + "';\n";
      CX_VIEWS_FILE.write(sql);
      CX_VIEWS_FILE.flush();

      writeSCHGrantFile(tbl_name, SCHGrants);
      writeSTGGrantFile(xtbl_name, STGGrants);

      // The drop runs only when all_views shows the view in the staging admin's schema, so the
      // drop script can be run twice without failing.
      sql = " select count(1) into l_count from all_views where view_name = '";
      sql += xtbl_name + "' and owner = l_objects_conv_admin;\n";
      sql += " if l_count > 0\n";
      sql += "  then\n";
      sql += "  execute immediate 'drop view '||l_objects_conv_admin||'.";
      sql += xtbl_name + "';\n end if;\n";
      DROP_CXVIEWS_FILE.write(sql);
      DROP_CXVIEWS_FILE.flush();

      if (applyOnStaging) {
        log.debug("Creating: X View " +  xtbl_name + " from " + tbl_name );

        // The admin grant comes first because the staging view selects from the production table,
        // and WITH GRANT OPTION is what lets the staging user grant its view on to CONV_USER_VAR.
        // Unqualified names resolve in each connection's own login schema.
        AdminDBstmt.executeUpdate("GRANT " + SCHGrants + " ON " + tbl_name + " TO " + StageDBUserName + " WITH GRANT OPTION");
        StageDBstmt.executeUpdate("CREATE OR REPLACE VIEW " + xtbl_name + " AS SELECT * FROM " + AdminDBUserName + "." + tbl_name);
        StageDBstmt.executeUpdate("GRANT " + STGGrants + " ON " + xtbl_name + " TO " + CONV_USER_VAR);
      }
    }
  }

  
  // Revert CxViews from Staging Schema.
  void RevertCxViews() throws SQLException {

    // A missing view is logged at debug level and skipped, so a partial or repeated revert keeps
    // going; any other error stops the run.
    log.info("Dropping X Views in staging...\n");

    for (String [] row : CxViews) {
      String xtbl_name = row[1];

      log.debug("Reverting X View " + xtbl_name);

      try {
        StageDBstmt.executeUpdate("DROP VIEW " + xtbl_name);

      } catch (SQLException e) {
        if (e.getMessage().contains(OBJECT_DOES_NOT_EXIST_CODE)) {
          log.debug(e.getMessage());

        } else {
          throw e;
        }
      }
    }
  }

  
  // Generate SQLs for CtlViews.
  void CreateCtlViews() throws SQLException {
    // Each production control table is exposed in staging under its own name: an existing staging
    // table of that name is first renamed aside, then a view over the production table takes the
    // name. A restore script reversing both steps is written alongside.
    String STGGrants = "select";
    String SCHGrants = "select";
    String sql = "";
    String revert_sql = "";
    String tbl_name = "";

    log.info("Generating Views in Staging on Production Control Tables...");
    log.info("Granting CTL Views access on staging...");
    log.info("Generating File to Revert CTL Views Staging...\n");

    for (String [] row : CtlViews) {
      tbl_name = row[0];
      // Only the first underscore changes, so CI_ROLE is renamed aside as CIZROLE.
      String new_tbl_name = tbl_name.replaceFirst("_", "Z");

      // The rename is guarded by all_tables, so the script still runs when staging has no such
      // table or it was already renamed.
      sql = " select count(1) into l_count from all_tables where table_name = '";
      sql += tbl_name + "' and owner = l_objects_conv_admin;\n";
      sql += " if l_count > 0\n then\n";
      sql += " execute immediate 'alter table '||l_objects_conv_admin||'.";
      sql += tbl_name + " rename to " + new_tbl_name + "';\n";
      sql += " end if;\n";
      sql += " execute immediate 'create or replace view '||l_objects_conv_admin||'.";
      sql += tbl_name + " as select * from '||l_objects_owner_schema||'.";
      sql += tbl_name + "';\n";
      CTL_VIEWS_FILE.write(sql);
      CTL_VIEWS_FILE.flush();

      // The restore script drops the view if present, renames the Z table back if present, and
      // only when no table of the original name remains, copies it from the production schema.
      revert_sql = " select count(1) into l_count from all_objects where object_type = 'VIEW' and object_name = '";
      revert_sql += tbl_name + "' and owner = l_objects_conv_admin ;\n";
      revert_sql += " if l_count > 0\n then\n";
      revert_sql += "  execute immediate 'drop view '||l_objects_conv_admin||'.";
      revert_sql += tbl_name + "';\n";
      revert_sql += " end if;\n";
      revert_sql += " select count(1) into l_count from all_tables where table_name = '";
      revert_sql += new_tbl_name + "' and owner = l_objects_conv_admin;\n";
      revert_sql += " if l_count > 0\n then\n";
      revert_sql += "  execute immediate 'alter table '||l_objects_conv_admin||'.";
      revert_sql += new_tbl_name + " rename to " + tbl_name + "';\n";
      revert_sql += " end if;\n";
      revert_sql += " select count(1) into l_count from all_tables where table_name = '";
      revert_sql += tbl_name + "' and owner = l_objects_conv_admin;\n";
      revert_sql += " if l_count = 0\n then\n";
      revert_sql += "  select count(1) into l_count from all_tables where table_name = '";
      revert_sql += tbl_name + "' and owner = l_objects_owner_schema;\n";
      revert_sql += "  if l_count <> 0\n   then\n";
      revert_sql += "    execute immediate 'create table '||l_objects_conv_admin||'.";
      revert_sql += tbl_name + " as select * from '||l_objects_owner_schema||'.";
      revert_sql += tbl_name + "';\n";
      revert_sql += "  end if;\n";
      revert_sql += " end if;\n";

      REV_CTLVIEWS_FILE.write(revert_sql);
      REV_CTLVIEWS_FILE.flush();


      writeSTGGrantFile(tbl_name, STGGrants);
      writeSCHGrantFile(tbl_name, SCHGrants);

      if (applyOnStaging) {
        log.debug("Creating: Control View " +  tbl_name);

        // Rename table to Z Table - if table exists.
        try {
          // In apply mode -s is mandatory and sets CONV_ADMIN_VAR to the staging login, so this
          // names the staging user's own table; a missing table is skipped at debug level.
          StageDBstmt.executeUpdate("ALTER TABLE " + CONV_ADMIN_VAR + "." + tbl_name + " RENAME TO " + new_tbl_name);

        } catch (Exception e) {
          if (e.getMessage().contains(OBJECT_DOES_NOT_EXIST_CODE)) {
            log.debug(e.getMessage());

          } else {
            throw e;
          }
        }

        // The grant must precede the view, since the view selects from the production table and is
        // granted on further below.
        AdminDBstmt.executeUpdate("GRANT " + SCHGrants + " ON " + tbl_name + " TO " + StageDBUserName + " WITH GRANT OPTION");

        try {
          // Oracle reports the already-exists code when the name is still held by a non-view
          // object, for example a table that was not renamed; that case is logged and the run
          // continues.
          StageDBstmt.executeUpdate("CREATE OR REPLACE VIEW "+ tbl_name + " AS SELECT * FROM " + AdminDBUserName + "." + tbl_name);

        } catch (SQLException e) {
          if (e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) {
            log.debug(e.getMessage());

          } else {
            throw e;
          }
        }

        StageDBstmt.executeUpdate("GRANT " + STGGrants + " ON " + tbl_name + " TO " + CONV_USER_VAR);
      }
    }
  }

  // Revert CtlViews from Staging Schema.
  void RevertCtlViews() throws SQLException {
    log.info("Reverting CTL Views in staging...\n");

    for (String [] row : CtlViews) {
      String tbl_name = row[0];
      String new_tbl_name = tbl_name.replaceFirst("_", "Z");

      log.debug("Reverting: Control view to " +  tbl_name + " from " + new_tbl_name);

      // Drop view of tbl_name.
      try {
        // Each of the three steps tolerates only its own expected error code, so a rerun after a
        // partial revert continues while other errors stop it.
        StageDBstmt.executeUpdate("DROP VIEW " + tbl_name);

      } catch (SQLException e) {
        if (e.getMessage().contains(OBJECT_DOES_NOT_EXIST_CODE)) {
          log.debug(e.getMessage());

        } else {
          throw e;
        }
      }

      // Rename Z table to its original table name.
      try {
        // Brings the table renamed aside by CreateCtlViews back under its original name; a missing
        // Z table is skipped.
        StageDBstmt.executeUpdate("ALTER TABLE " + new_tbl_name + " RENAME TO " + tbl_name);

      } catch (SQLException e) {
        if (e.getMessage().contains(OBJECT_DOES_NOT_EXIST_CODE)) {
          log.debug(e.getMessage());

        } else {
          throw e;
        }
      }

      // Create table of tbl_name - if not exists.
      try {
        // After a successful rename this fails with the already-exists code and is skipped; it
        // takes effect only when no Z table existed, copying production rows into a new staging
        // table.
        StageDBstmt.executeUpdate("CREATE TABLE " + tbl_name + " AS SELECT * FROM " + AdminDBUserName + "." + tbl_name);

      } catch (SQLException e) {
        if (e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) {
          log.debug(e.getMessage());

        } else {
          throw e;
        }
      }
    }
  }

  // Generate SQLs for CkTables.
  void CreateCkTables() throws SQLException {
    // For each key table name this writes a guarded CREATE TABLE with columns CX_ID, CI_ID and
    // INIT_ID, a drop entry, a staging grant, a unique index on CX_ID and a plain index on CI_ID,
    // each into its own script; with -a the same objects are created directly.
    String STGGrants = "select,insert,update,delete";
    String sql = "";
    String tbl_name = "";
    String ctbl_name = "";
    String pidx_name = "";
    String sidx_name = "";

    log.info("Generating Conversion Key Tables...");
    log.info("Generating Conversion Key Table Revert file...");
    log.info("Generating Primary and Secondary indexes for Conversion key tables...\n");

    for (String [] row : CkTables) {
      tbl_name = row[0];
      ctbl_name = tbl_name;
      // Index names append fixed suffixes, so CK_ACCT gets CK_ACCTP0 for the unique index and
      // CK_ACCTS1 for the secondary one.
      pidx_name = tbl_name + "P0";
      sidx_name = tbl_name + "S1";

      sql = " SELECT COUNT(1) INTO l_count FROM all_tables where TABLE_NAME = '";
      sql += tbl_name + "' AND OWNER = l_objects_conv_admin;\n";
      sql += " IF (l_count = 0) THEN\n ";
      sql += " execute immediate 'CREATE TABLE '||l_objects_conv_admin||'.";
      sql += tbl_name;

      // Inside the PL/SQL literal, '' '' becomes ' ' when EXECUTE IMMEDIATE runs, so the default
      // is one space; the apply statement below writes ' ' directly.
      sql += "(CX_ID CHAR(30) NOT NULL,";
      sql += "CI_ID CHAR(30) DEFAULT '' '' NOT NULL,";
      sql += "INIT_ID VARCHAR2(30) DEFAULT '' '' NOT NULL)';\n ";
      sql += " END IF;\n";
      CK_TBLS_FILE.write(sql);
      CK_TBLS_FILE.flush();

      // The drop entry and the grant go to files shared with other object kinds, so their order
      // follows the call order of the Create methods.
      writeDropTableFile(tbl_name);
      writeSTGGrantFile(tbl_name, STGGrants);

      sql = " SELECT COUNT(1) INTO l_count FROM all_indexes where INDEX_NAME = '";
      sql += pidx_name + "' AND OWNER = l_objects_conv_admin;\n";
      sql += " IF (l_count = 0) THEN\n ";
      sql += " EXECUTE IMMEDIATE 'CREATE UNIQUE INDEX '||l_objects_conv_admin||'.";
      sql += pidx_name + " ON";
      sql += " '||l_objects_conv_admin||'.";
      sql += ctbl_name + "(CX_ID ASC)';\n ";
      sql += " END IF;\n";
      // Indexes are written to separate scripts, which mainFile.sql lists after the table scripts,
      // so the tables exist before any index is built.
      CK_PKIX_FILE.write(sql);
      CK_PKIX_FILE.flush();

      sql = " SELECT COUNT(1) INTO l_count FROM all_indexes where INDEX_NAME = '";
      sql += sidx_name + "' AND OWNER = l_objects_conv_admin;\n";
      sql += " IF (l_count = 0)\n THEN\n ";
      sql += " EXECUTE IMMEDIATE 'CREATE INDEX '||l_objects_conv_admin||'.";
      sql += sidx_name + " ON";
      sql += " '||l_objects_conv_admin||'.";
      sql += ctbl_name + "(CI_ID ASC)';\n ";
      sql += " END IF;\n";
      CK_SECIX_FILE.write(sql);
      CK_SECIX_FILE.flush();

      if (applyOnStaging) {
        log.debug("Creating: " +  tbl_name);

        try {
          // Created unqualified, so the table lands in the staging login's schema; an existing
          // table is skipped so apply can be rerun.
          StageDBstmt.executeUpdate("CREATE TABLE " + tbl_name
            + " (CX_ID CHAR(30) NOT NULL, CI_ID CHAR(30) DEFAULT ' ' NOT NULL,"
            + " INIT_ID VARCHAR2(30) DEFAULT ' ' NOT NULL)");

        } catch (SQLException e) {
          if (e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) {
            log.debug(e.getMessage());

          } else {
            throw e;
          }
        }

        // This grant has no catch, so any failure here ends the run through the constructor's
        // catch.
        StageDBstmt.executeUpdate("GRANT " + STGGrants + " ON " + tbl_name + " TO " + CONV_USER_VAR);

        log.debug("Creating PKIDX " +  pidx_name + " and SECIDX " +  sidx_name + " on " + ctbl_name);

        try {
          StageDBstmt.executeUpdate("CREATE UNIQUE INDEX " + pidx_name + " ON " + ctbl_name + "(CX_ID ASC)");

        } catch (SQLException e) {
          if (e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) {
            log.debug(e.getMessage());

          } else {
            throw e;
          }
        }

        try {
          StageDBstmt.executeUpdate("CREATE INDEX " + sidx_name + " ON " + ctbl_name + "(CI_ID ASC)");

        } catch (SQLException e) {
          if (e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) {
            log.debug(e.getMessage());

          } else {
            throw e;
          }
        }
      }
    }

    // After the per-table loop, two fixed tables, F1_CNV_DUP_KEY and F1_CNV_KEY_TMP, are added
    // once with the same existence guard and one-space defaults.
    sql = " SELECT COUNT(1) INTO l_count FROM all_tables where TABLE_NAME = 'F1_CNV_DUP_KEY' AND OWNER = l_objects_conv_admin;\n";
    sql += " IF (l_count = 0) THEN\n ";
    sql += " execute immediate 'CREATE TABLE '||l_objects_conv_admin||'.F1_CNV_DUP_KEY";
    sql += "(F1_CX_ID CHAR(30) NOT NULL,";
    sql += "TBL_NAME CHAR(30) DEFAULT '' '' NOT NULL)';\n";
    sql += " END IF;\n";
    sql += " SELECT COUNT(1) INTO l_count FROM all_tables where TABLE_NAME = 'F1_CNV_KEY_TMP'";
    sql += "AND OWNER = l_objects_conv_admin;\n";
    sql += " IF (l_count = 0) THEN\n ";
    sql += " execute immediate 'CREATE TABLE '||l_objects_conv_admin||'.F1_CNV_KEY_TMP";
    sql += "(F1_CX_ID CHAR(30) NOT NULL,";
    sql += "F1_CI_ID CHAR(30) DEFAULT '' '' NOT NULL,";
    sql += "TBL_NAME CHAR(30) DEFAULT '' '' NOT NULL,";
    sql += "F1_INIT_ID CHAR(30) DEFAULT '' '' NOT NULL)';\n ";
    sql += " END IF;\n";

    CK_TBLS_FILE.write(sql);
    CK_TBLS_FILE.flush();

    // Both fixed tables get a unique index on (TBL_NAME, F1_CX_ID), written to the primary-index
    // script.
    sql = " SELECT COUNT(1) INTO l_count FROM all_indexes where INDEX_NAME = 'F1_CNV_DUP_KEYP0' AND OWNER = l_objects_conv_admin;\n";
    sql += " IF (l_count = 0) THEN\n ";
    sql += " EXECUTE IMMEDIATE 'CREATE UNIQUE INDEX '||l_objects_conv_admin||'.F1_CNV_DUP_KEYP0 ON";
    sql += " '||l_objects_conv_admin||'.F1_CNV_DUP_KEY(TBL_NAME ASC,F1_CX_ID ASC)';\n ";
    sql += " END IF;\n";

    sql += " SELECT COUNT(1) INTO l_count FROM all_indexes where INDEX_NAME = 'F1_CNV_KEY_TMPP0'";
    sql += " AND OWNER = l_objects_conv_admin;\n";
    sql += " IF (l_count = 0) THEN\n ";
    sql += " EXECUTE IMMEDIATE 'CREATE UNIQUE INDEX '||l_objects_conv_admin||'.F1_CNV_KEY_TMPP0 ON";
    sql += " '||l_objects_conv_admin||'.F1_CNV_KEY_TMP(TBL_NAME ASC,F1_CX_ID ASC)';\n ";
    sql += " END IF;\n";

    CK_PKIX_FILE.write(sql);
    CK_PKIX_FILE.flush();

    sql = " SELECT COUNT(1) INTO l_count FROM all_indexes where INDEX_NAME = 'F1_CNV_KEY_TMPS1'";
    sql += " AND OWNER = l_objects_conv_admin;\n";
    sql += " IF (l_count = 0)\n THEN\n ";
    sql += " EXECUTE IMMEDIATE 'CREATE INDEX '||l_objects_conv_admin||'.F1_CNV_KEY_TMPS1 ON";
    sql += " '||l_objects_conv_admin||'.F1_CNV_KEY_TMP(TBL_NAME ASC,F1_CI_ID ASC)';\n ";
    sql += " END IF;\n";

    CK_SECIX_FILE.write(sql);
    CK_SECIX_FILE.flush();

    writeSTGGrantFile("F1_CNV_DUP_KEY", STGGrants);
    writeSTGGrantFile("F1_CNV_KEY_TMP", STGGrants);

    // Mirrors the scripts above directly on staging, ignoring only already-exists errors on each
    // CREATE.
    if (applyOnStaging) {

        log.debug("Creating: F1_CNV_DUP_KEY");

        try {
          StageDBstmt.executeUpdate("CREATE TABLE F1_CNV_DUP_KEY(F1_CX_ID CHAR(30) NOT NULL, TBL_NAME CHAR(30) DEFAULT ' ' NOT NULL)");

        } catch (SQLException e) {
          if (e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) {
            log.debug(e.getMessage());

          } else {
            throw e;
          }
        }

        StageDBstmt.executeUpdate("GRANT " + STGGrants + " ON F1_CNV_DUP_KEY TO " + CONV_USER_VAR);

        log.debug("Creating: F1_CNV_KEY_TMP");

        try {
          StageDBstmt.executeUpdate("CREATE TABLE F1_CNV_KEY_TMP(F1_CX_ID CHAR(30) NOT NULL, F1_CI_ID CHAR(30) DEFAULT ' ' NOT NULL,"+
            "TBL_NAME CHAR(30) DEFAULT ' ' NOT NULL,F1_INIT_ID CHAR(30) DEFAULT ' ' NOT NULL)");

        } catch (SQLException e) {
          if (e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) {
            log.debug(e.getMessage());

          } else {
            throw e;
          }
        }

        StageDBstmt.executeUpdate("GRANT " + STGGrants + " ON F1_CNV_KEY_TMP TO " + CONV_USER_VAR);

        log.debug("Creating PKIDX F1_CNV_DUP_KEYP0 on F1_CNV_DUP_KEY");

        try {
          StageDBstmt.executeUpdate("CREATE UNIQUE INDEX F1_CNV_DUP_KEYP0 ON F1_CNV_DUP_KEY(TBL_NAME ASC,F1_CX_ID ASC)");

        } catch (SQLException e) {
          if (e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) {
            log.debug(e.getMessage());

          } else {
            throw e;
          }
        }

        log.debug("Creating PKIDX F1_CNV_KEY_TMPP0 and SECIDX F1_CNV_KEY_TMPS1 on F1_CNV_KEY_TMP");

        try {
          StageDBstmt.executeUpdate("CREATE UNIQUE INDEX F1_CNV_KEY_TMPP0 ON F1_CNV_KEY_TMP(TBL_NAME ASC,F1_CX_ID ASC)");

        } catch (SQLException e) {
          if (e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) {
            log.debug(e.getMessage());

          } else {
            throw e;
          }
        }

        try {
          StageDBstmt.executeUpdate("CREATE INDEX F1_CNV_KEY_TMPS1 ON F1_CNV_KEY_TMP(TBL_NAME ASC,F1_CI_ID ASC)");

        } catch (SQLException e) {
          if (e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) {
            log.debug(e.getMessage());

          } else {
            throw e;
          }
        }
    }
  }

  // Revert CkTables from Staging Schema.
  void RevertCkTables() throws SQLException {
    // CASCADE CONSTRAINTS also drops constraints in other tables that refer to the dropped one;
    // missing tables are skipped at debug level.
    log.info("Reverting Conversion Key Tables...\n");

    for (String [] row : CkTables) {
      String tbl_name = row[0];

      log.debug("Reverting " + tbl_name);

      try {

        StageDBstmt.executeUpdate("DROP TABLE " + tbl_name + " CASCADE CONSTRAINTS");

      } catch (SQLException e) {
        if (e.getMessage().contains(OBJECT_DOES_NOT_EXIST_CODE)) {
          log.debug(e.getMessage());

        } else {
          throw e;
        }
      }
    }
  }

  
  // Generate SQLs for CrTables.
  void CreateCrTables() throws SQLException {
    // Builds one CREATE TABLE per resolution table by walking the sorted CrTables rows and
    // starting a new statement whenever the table name changes.
    String STGGrants = "select,insert,update,delete";
    HashMap <String, String> returnTypeMap = new HashMap<String, String>();

    // Maps the four-character type flag to an Oracle column type; DATE and DTTM both become DATE.
    returnTypeMap.put("CHAR", "CHAR");
    returnTypeMap.put("XML", "XMLTYPE");
    returnTypeMap.put("CLOB", "CLOB");
    returnTypeMap.put("VARC", "VARCHAR");
    returnTypeMap.put("NUMB", "NUMBER");
    returnTypeMap.put("DATE", "DATE");
    returnTypeMap.put("DTTM", "DATE");

    // tableName starts as the empty literal, so the first row opens a statement without closing a
    // previous one.
    String tableName = "";
    String rTblName = "";
    String pkVals = "";
    String pIdxName = "";
    String sql = "";
    String applySQL = "";

    log.info("Generating XML/CLOB Resolution Tables...\n");

    // For rows (CI_X, ACCT_ID, CHAR, 10) and (CI_X, X_DATA, XML), the written statement reads
    // CREATE TABLE ...CR_X(ACCT_ID CHAR(10) NOT NULL, X_DATA XMLTYPE,  PRIMARY KEY("ACCT_ID")
    // USING INDEX (CREATE UNIQUE INDEX ...CR_XP0 ON ...CR_X(ACCT_ID)))'; with the staging admin
    // name in place of the dots.
    for (String [] row : CrTables) {
      sql = "";
      
      String currentTableName = row[0].trim();
      String fieldName = row[1].trim();
      String dataType = row[3].trim();
      String fldPrec = row[4].trim();

      if (!tableName.equalsIgnoreCase(currentTableName)) {

        // On the first change tableName still refers to the initial empty literal, so this
        // reference comparison is false and no close happens; afterwards it holds a trimmed value
        // from a row.
        if (tableName != "") {
          // Drops the trailing comma: "ACCT_ID","SEQ", becomes "ACCT_ID","SEQ".
          pkVals = pkVals.replaceAll(",$", "");

          pIdxName = rTblName + "P0";
          // The constraint keeps the quoted column list, while the index column list removes the
          // quotes, giving ACCT_ID,SEQ; the extra parentheses close the index, the USING INDEX
          // clause and the column list.
          sql += " PRIMARY KEY(" + pkVals + ") USING INDEX (CREATE UNIQUE INDEX '||l_objects_conv_admin||'.";
          sql += pIdxName + " ON '||l_objects_conv_admin||'." + rTblName + "(";
          sql += pkVals.replaceAll("\\\"", "") + ")))';";

          sql += "\n END IF;\n";

          writeSTGGrantFile(rTblName, STGGrants);

          // applySQL has gathered the whole statement for the finished table, so it runs only now,
          // before the new table's text replaces it.
          if (applyOnStaging) {
            applySQL += " PRIMARY KEY(" + pkVals + ") USING INDEX (CREATE UNIQUE INDEX " + pIdxName + " ON " + rTblName;
            applySQL += "(" + pkVals.replaceAll("\\\"", "");
            applySQL += ")))";

            log.debug("Creating " + rTblName);

            try {
              StageDBstmt.executeUpdate(applySQL);

            } catch (SQLException e) {
              if (e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) {
                log.debug(e.getMessage());

              } else {
                throw e;
              }
            }

            StageDBstmt.executeUpdate("GRANT " + STGGrants + " ON " + rTblName + " TO " + CONV_USER_VAR);
          }
        }
        pkVals = "";
        tableName = currentTableName;

        // Second character replaced by R, as in LoadCrTables, so CI_X becomes CR_X.
        char [] t = tableName.toCharArray();
        t[1] = 'R';

        rTblName = String.valueOf(t);

        // The closing text of the previous table, if any, is already in sql, so this header
        // follows it in the same write.
        sql += " SELECT COUNT(1) INTO l_count FROM all_tables where TABLE_NAME = '";
        sql += rTblName + "' AND OWNER = l_objects_conv_admin;\n";
        sql += " IF (l_count = 0) THEN\n ";
        sql += " execute immediate 'CREATE TABLE '||l_objects_conv_admin||'.";
        sql += rTblName + "(";

        applySQL = "CREATE TABLE " + rTblName + "(";
      }

      // The field joins the column list; per the LoadCrTables query, every field that is not CLOB
      // or XML is a primary-key field.
      sql += fieldName + " " + returnTypeMap.get(dataType);
      applySQL += fieldName + " " + returnTypeMap.get(dataType);
      
      // Key fields are collected for the PRIMARY KEY clause and, unless DATE or DTTM, get their
      // precision and NOT NULL: CHAR with precision 10 gives ACCT_ID CHAR(10) NOT NULL, while DTTM
      // gives a bare DATE column. CLOB and XML columns get neither.
      if (!dataType.equalsIgnoreCase("CLOB") && !dataType.equalsIgnoreCase("XML")) {
        pkVals += "\"" + fieldName + "\",";

        if (!dataType.equalsIgnoreCase("DATE") && !dataType.equalsIgnoreCase("DTTM")) {
          sql += "(" + fldPrec + ") NOT NULL";
          applySQL += "(" + fldPrec + ") NOT NULL";
        }
      }

      // Every column ends with a comma, which the PRIMARY KEY clause written at the close then
      // follows.
      sql += ", ";
      applySQL += ", ";

      // sql is reset per row, so each write holds this row's column plus any closing and header
      // text produced by a table change.
      CR_TBLS_FILE.write(sql);
      CR_TBLS_FILE.flush();
    }

    // The last table is closed after the loop; this write also ends the PL/SQL block, which is why
    // EndFiles leaves this file alone.
    pkVals = pkVals.replaceAll(",$", "");
    pIdxName = rTblName + "P0";

    sql = " PRIMARY KEY(" + pkVals + ") USING INDEX (CREATE UNIQUE INDEX '||l_objects_conv_admin||'.";
    sql += pIdxName + " ON '||l_objects_conv_admin||'." + rTblName + "(";
    sql += pkVals.replaceAll("\\\"", "") + ")))';";

    sql += "\n END IF;\nEND;\n/";
    CR_TBLS_FILE.write(sql);

    writeSTGGrantFile(rTblName, STGGrants);

    if (applyOnStaging) {
      applySQL += " PRIMARY KEY(" + pkVals + ") USING INDEX (CREATE UNIQUE INDEX " + pIdxName + " ON " +  rTblName;
      applySQL += "(" + pkVals.replaceAll("\\\"", "");
      applySQL += ")))";

      log.debug("Creating " + rTblName);

      try {
        StageDBstmt.executeUpdate(applySQL);

      } catch (SQLException e) {
        if (e.getMessage().contains(OBJECT_ALREADY_EXISTS_CODE)) {
          log.debug(e.getMessage());

        } else {
          throw e;
        }
      }

      StageDBstmt.executeUpdate("GRANT " + STGGrants + " ON " + rTblName + " TO " + CONV_USER_VAR);
    }

    // Drop entries for resolution tables go after the key tables' entries, since CreateCkTables
    // runs first.
    for (String tbl_name : UniqueCrTables) {
      writeDropTableFile(tbl_name);
    }
  }

  // Revert CrTables from Staging Schema.
  void RevertCrTables() throws SQLException {
    // Drops each derived resolution table; a missing table is skipped at debug level.
    log.info("Reverting XML/CLOB Conversion Tables...\n");

    for (String tbl_name : UniqueCrTables) {

      log.debug("Reverting " + tbl_name);

      try {
        StageDBstmt.executeUpdate("DROP TABLE " + tbl_name + " CASCADE CONSTRAINTS");

      } catch (SQLException e) {
        if (e.getMessage().contains(OBJECT_DOES_NOT_EXIST_CODE)) {
          log.debug(e.getMessage());

        } else {
          throw e;
        }
      }
    } 
  }

 
  //Writes the DROP statement for tbl_name to DROP_TBLS_FILE.
  void writeDropTableFile(String tbl_name) {
    // Shared by the key and resolution tables; the all_tables check lets the drop script run when
    // some tables are already gone. It must run between StartFiles and EndFiles so the text lands
    // inside the block.
    String sql = " SELECT COUNT(1) INTO l_count ";
    sql += "FROM all_tables where TABLE_NAME = '";
    sql += tbl_name + "' AND OWNER = l_objects_conv_admin;\n";
    sql += " IF (l_count > 0) THEN\n ";
    sql += " execute immediate 'DROP TABLE '||l_objects_conv_admin||'.";
    sql += tbl_name + " CASCADE CONSTRAINTS';\n";
    sql += " END IF;\n";

    DROP_TBLS_FILE.write(sql);
    DROP_TBLS_FILE.flush();
  }

  // Write grants on Staging schema to STG_GRANTS_FILE.
  void writeSTGGrantFile(String objectName, String grants) {
    // For CX_ACCT with select,insert this writes execute immediate 'grant select,insert on
    // '||l_objects_conv_admin||'.CX_ACCT to '||l_objects_conv_user;
    STG_GRANTS_FILE.write(" execute immediate 'grant " + grants + " on '||l_objects_conv_admin||'." + objectName + " to '||l_objects_conv_user;\n");
    STG_GRANTS_FILE.flush();
  }

  // Write grants on Production schema to SCH_GRANTS_FILE.
  void writeSCHGrantFile(String objectName, String grants) {
    // The grant carries WITH GRANT OPTION so the staging admin can grant its views over these
    // tables on to the read-write user.
    SCH_GRANTS_FILE.write(" execute immediate 'grant " + grants + " on '||l_objects_owner_schema||'." + objectName + " to '||l_objects_conv_admin||' with grant option';\n");
    SCH_GRANTS_FILE.flush();
  }

  // Complete all files.
  void EndFiles() {
    // CR_TBLS_FILE is missing from this list because CreateCrTables writes its own END, and
    // MAIN_FILE holds comments rather than a PL/SQL block.
    String end = "END;\n/";

    CX_VIEWS_FILE.write(end);
    CTL_VIEWS_FILE.write(end);
    CK_TBLS_FILE.write(end);
    CK_PKIX_FILE.write(end);
    CK_SECIX_FILE.write(end);
    SCH_GRANTS_FILE.write(end);
    STG_GRANTS_FILE.write(end);
    REV_CTLVIEWS_FILE.write(end);
    DROP_CXVIEWS_FILE.write(end);
    DROP_TBLS_FILE.write(end);
  }

  // Create the mainFile.sql file to refer other generated sql files.
  void CreateRunSql() {

    // Lists the scripts in run order with the login for each: production grants first so the
    // staging views can be created, tables before their indexes, and staging grants last, once
    // every granted object exists.
    log.info("Generating mainFile.sql");
    MAIN_FILE.write("-- LOGIN AS [" + DB_ADMIN_VAR + "]: create_schgrants.sql\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: create_cxviews.sql\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: create_ctlviews.sql\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: createck_tbls.sql\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: createcr_tbls.sql\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: createck_pkix.sql\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: createck_secix.sql\n");
    MAIN_FILE.write("-- LOGIN AS [" + CONV_ADMIN_VAR + "]: create_stggrants.sql\n");
    MAIN_FILE.write("-- --------------------------------------------------------------------\n");
    MAIN_FILE.write("-- TO RESTORE STAGING SCHEMA CONTROL TABLES, USE restore_ctltbls.sql\n");
    MAIN_FILE.write("-- TO DROP STAGING SCHEMA VIEWS, USE drop_cxviews.sql\n");
    MAIN_FILE.write("-- TO DROP STAGING SCHEMA TABLES, USE drop_tables.sql");
    // mainFile.sql is closed here because closeOpenHandles does not list it.
    MAIN_FILE.close();
  } 

  
  // Runs a query and returns all rows as strings, with nulls as empty strings.
  public static ArrayList<String[]> ExecuteSelect(String stmt, Connection conn) throws SQLException {
    // Columns are read by 1-based index, so each array follows the SELECT's column order; a fresh
    // array per row keeps the stored rows independent.
    Statement statement = conn.createStatement();
    ArrayList<String[]> aList = new ArrayList<String[]>();
    String[] selectedRow = null;

    ResultSet rs = statement.executeQuery(stmt);
    ResultSetMetaData rsmeta = rs.getMetaData();
    int colCount = rsmeta.getColumnCount();

    while (rs.next()) {
      selectedRow = new String[colCount];

      for (int i = 0; i < colCount; i++) {
        selectedRow[i] = rs.getString(i + 1);

        // Nulls become empty strings so callers can call trim on any field.
        if (selectedRow[i] == null) {
          selectedRow[i] = "";
        }
      }

      aList.add(selectedRow);
    }

    // The result set is fully read into memory before closing, so callers never hold a live
    // cursor.
    rs.close();
    statement.close();

    return aList;
  }

  // method to close all opened handles and streams.
  void closeOpenHandles() {

    // Closes run in order, writers first, then connections and statements; a null handle throws
    // NullPointerException, which ends the sequence at that point.
    try {
      CX_VIEWS_FILE .close();
      CTL_VIEWS_FILE.close();
      CK_TBLS_FILE  .close();
      CR_TBLS_FILE  .close();
      CK_PKIX_FILE  .close();
      CK_SECIX_FILE .close();
      SCH_GRANTS_FILE.close();
      STG_GRANTS_FILE.close();
      REV_CTLVIEWS_FILE.close();
      DROP_CXVIEWS_FILE.close();
      DROP_TBLS_FILE.close();
      AdminDBConn.close();
      StageDBConn.close();
      AdminDBstmt.close();
      StageDBstmt.close();
      
    } catch (NullPointerException | SQLException e) {
      // handles that were never opened are left alone
    }

    // Always ends the JVM, with status 1 when the constructor caught a failure and 0 otherwise.
    if (error) {
      System.exit(1);
    }
    System.exit(0);
  }
}
