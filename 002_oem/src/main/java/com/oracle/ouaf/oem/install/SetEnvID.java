package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

public class SetEnvID {
  public static final String DB_FORMAT = "$DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA";
  boolean DEBUG = false;
  private final Options options = new Options();
  CommandLine commandLine;
  
  String DEF_READ_ROLE = "CIS_READ";
  String DEF_USER_ROLE = "CIS_USER";
  String DEF_LOG_FILE = "SetEnvID.log";

  String opt_usr = "";
  String targetDbType = "ORACLE";

  boolean OSWIN = true;		
  boolean DB2MVS = false;

  String Owner = "";
  String DbType = "ORACLE";
  String User = "";
  String Pswd = "";
  String DbName = "";
  String SchOwner = "";


  String IgErrFile = "IgDbErr";

  String target_dbh;

  String SysDateFunc = "sysdate";

  boolean error = false;    		// Set when an error occurs.
  boolean DoNotAbort = false;


  // Used to set this variable if we are prepared for dependent applications to do DDL.
  boolean ddl_chk = false;

  boolean storageFileExists = false;


  int LogId = 0;

  int SeqNum = 0;
  //-------------------------------------------------------------------------
  //options (interactive mode)

  boolean opt_r = false;
  boolean opt_q = false;
  boolean opt_u = false;

  String opt_d = null;
  String opt_l = null;

  //-------------------------------------------------------------------------
  // Preset variable
  Connection conn = null;
  Statement statement = null;
  HashMap<String, String> ResWord = new HashMap<>(); //* Hash of Reserved Words
  HashMap<String, String> dbowners = new HashMap<>(); // dbowners  hash
  HashMap<String, String> MTS = new HashMap<>(); // Table Space address hash
  HashMap<String, String> MPatch = new HashMap<>(); // Patch Data hash
  HashMap<String, HashMap> MIni = new HashMap<>(); //* Tbl name to work on hash
  HashMap<String, HashMap> MPreReq = new HashMap<>();
  HashMap<String, String> DbVersions = new HashMap<>();
  HashMap<String, String> MRup = new HashMap<>();
  HashMap<String, HashMap> MRupAll = new HashMap<>();
  HashMap<String, String> Storage = new HashMap<>();

  HashMap<String, String> IgError = new HashMap<>(); // Table Namne and Ignorable error set*

  String dirsep = System.getProperty("file.separator");
  String LOGDIR = null;
  String SCHDIR = null;
  String SchemaType = "";


  // Open standard input.
  BufferedReader in = OraDbiHelper.STDIN;
  BufferedWriter LogFH = null;
  BufferedReader ERRFILE = null;

  Console console = System.console();

  String[] RupFiles = null;
  Logger log = LoggerFactory.getLogger(this.getClass().getName());
  public static void main(String[] args) {
    new SetEnvID(args);
  }

  SetEnvID (String[] args) {

    CommandLineParser cmdLineParser = new DefaultParser();
    setCommandLineOptions();

    try {
      commandLine = cmdLineParser.parse(options, args);
      if (commandLine.hasOption("h")) {
        // Help prints and exits with status 0 before any other option is looked at.
        OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
        System.exit(0);
      }
    }
    catch(Exception pe) {
      log.error(pe.getMessage(), pe);
      OraDbiHelper.printHelp(options, System.out,this.getClass().toString());
      System.exit(1);
    }

    opt_d = commandLine.getOptionValue("d");
    opt_r = commandLine.hasOption("r");
    opt_u = commandLine.hasOption("u");
    opt_l = commandLine.getOptionValue("l");
    opt_q = commandLine.hasOption("q");
    //If option -d/DB information is not provided, run in interactive mode.
    if (opt_d == null) {
      //Allowing to exit in quiet mode as no silent input of db password supported.
      if (opt_q) {
        log.error("Quiet mode passed without all required parameters! Exiting...");
        OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
        GraceExit(1);
      }
      IntMode();
    }

    // Needs at least three comma-separated non-empty parts (user, password, database). The schema
    // is optional. A password containing a comma shifts every later field.
    Pattern p = Pattern.compile(".+,.+,.+", Pattern.CASE_INSENSITIVE);
    Matcher m = p.matcher(opt_d);
    if (!m.matches()) {
      log.error("Given parameter '-d'/input DB details is in invalid format");
      OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
      GraceExit(1);
    }

    mymain();
  }

  private void setCommandLineOptions() {
    this.options.addOption("d", true, "DB connection string as: $DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA");
    this.options.addOption("l", true, "Name of log file (optional)");
    this.options.addOption("u", false, "Give the option to run in Modification Mode");
    this.options.addOption("r", false, "Quiet Mode");
    this.options.addOption("q", false, "Quiet Mode");
    this.options.addOption("h", false, "Print Help");
  }

  private void mymain() {
    // Connect to database.
    InitializeLog();
    ConnectToDB(opt_d);

    // Check if the user has dba role
    Owner = SchOwner;
    if (!CheckDBARole() ) {
      log.info(new StringBuilder("\nUser ").append(User).append(" does not have DBA role").toString());
      GraceExit(1);
    }

    // Set current schema "Alter Session set current_schema" for the target instance
    SetCurrentSchema();

    // Enviroment ID setup
    // By asking the person running upgrade if he/she wants to continue
    //before process starts
    String cont = "Y";
    if (!opt_q) {
      do {

        log.info("\n\n**************************************************");
        log.info("\nReady to execute the Environment ID Setup Process.");
        log.info("\n**************************************************\n");
        log.info("\nDo you want to continue (Y/N)? ");

        try {
          // readLine returns null at end of input, and toUpperCase would then throw. The loop
          // repeats until exactly Y or N is entered, after trimming.
          cont = in.readLine().toUpperCase();
        } catch (IOException e) {
          log.error(e.getMessage(), e);
        }
        cont = cont.trim();
      }
      while( !cont.equals("Y") && !cont.equals("N"));
    }
    if (cont.equals("Y")) {
      PerformEnvIDSetup();
    }
    else {
      // Status 2 means the user declined. It is logged as an error, like any nonzero status.
      GraceExit(2);
    }
  }


  private void IntMode() {
    String opt = "";

    //<editor-fold defaultstate="collapsed" desc="collect details from user">
    // Let the user enter the database information.
    try {
      // Collect the information if it's not yet set.
      if (opt_d == null){
        log.info("\n\nEnter the following information about the target database:");
        log.info("\n----------------------------------------------------------\n");

        // Ask for database user id.
        log.info("\n\nEnter the application schema owner or the user with DBA role in the database: ");
        opt = in.readLine();
        opt_d = opt;

        // Ask for database password.
        // Enter the password of the application schema owner or the user with DBA role in the database.
        opt = new String(OraDbiHelper.askAndGetPassword("\nEnter the password for the " + opt + " user: "));
        opt_d += "," + opt;

        // Ask for Oracle database name.
        log.info("\n\nEnter the name of the Oracle database: ");
        opt = in.readLine();
        opt_d += "," + opt;
        // Target Schema
        log.info("\nEnter the schema name: ");
        opt = in.readLine();
        opt_d += "," + opt;
      }
    }catch(IOException e){
      log.error(e.getMessage(), e);
    }
    //</editor-fold>
  }

  //<editor-fold defaultstate="collapsed" desc="Initialize Log">
  private void InitializeLog(){

    // Initialize Log File.
    log.info("\n\n\n--------------------------------------------------------------------------------");
    log.info("\n--Executing the Environment ID Setup Process at " + OraDbiHelper.GetCurrDTTM());
    log.info("\n--------------------------------------------------------------------------------\n");
  }
  //</editor-fold>


  // Exit the program
  //------------------------------------------******** Gracefully Exit *******------------------------------------------------------------
  private void GraceExit (int Stat) {

    try {

      if (Stat == 0) {
        log.info("Process Completed Sucessfully, Now Exiting ...");

      } else {
        log.error("--- Error Occured, Process being aborted ---");

      }
      // The connection is closed before exit, and the status is passed along.
      OraDbiHelper.disconnectFromDb(conn, log, Stat);

      System.exit(Stat);

    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
    }
    // Reached only if closing or exiting threw. It still terminates with failure.
    System.exit(1);
  }

  //------------------------------------------******** Connect to Data base *******------------------------------------------------------------
  private void ConnectToDB (String ConnectStr) {
    // Only ORACLE is handled. For any other DbType, conn stays null.
    if(DbType.equals("ORACLE")) {
      String[] TmpArr = ConnectStr.split(",");

      User = TmpArr[0].toUpperCase();
      Pswd = TmpArr[1];
      DbName = TmpArr[2].trim();

      // Oracle Case only  , for target schema other than the application schema


      if ( OraDbiHelper.returnBlankIfNull(TmpArr, 3).equalsIgnoreCase("")) {
        SchOwner = User;
      } else {
        SchOwner = TmpArr[3].trim().toUpperCase();
        // Keeps only the text after the first "1521:", which allows a full connection string as
        // the fourth field.
        if (SchOwner.indexOf("1521:") >= 0) {
          SchOwner = SchOwner.substring(SchOwner.indexOf("1521:") + 5);
        }
      }

      try {
        conn = OraDbiHelper.createJDBCConnection(User, Pswd, DbName, log);
        statement = conn.createStatement();
      }
      catch (SQLException e) {
        log.error(e.getMessage(), e);
        GraceExit(1);
      }
    }
  }

  //-------------------------------------------------- Check Table exists ---------------------------------------------------------------------------------
  private boolean TabExists(String user, String name) {

    boolean retval = false;

    String sql = "select 1 from all_tables where owner='" + user + "' and table_name='" + name + "'";

    String[] aref =  ExecuteSql(sql, "S");

    if (aref != null && aref.length > 0) {
      retval=true;
    }

    return retval;

  }

  //-------------------------------------------------- Check Column exists ---------------------------------------------------------------------------------
  private boolean ColExists(String user, String tname, String cname) {

    boolean retval = false;

    String sql = "select 1 from all_tab_columns where owner='" + user + "' and table_name='" + tname + "' and column_name='" + cname + "'"; //check col

    String[] aref = ExecuteSql(sql, "S");

    if (aref != null && aref.length > 0) {
      retval=true;
    }

    return retval;

  }


  //-------------------------------------------------- Environment ID Setup ---------------------------------------------------------------------------------
  private void PerformEnvIDSetup() {

    String sql = "";

    String[] aref = null;

    // Check "F1_INSTALLATION" table exists
    if (!TabExists(Owner, "F1_INSTALLATION")) {
      return;
    }


    // check ENV_ID column exists
    String currenvid = "0";

    if (ColExists(Owner, "F1_INSTALLATION", "ENV_ID")) {	// check col

      sql = "SELECT ENV_ID FROM F1_INSTALLATION";

      aref = ExecuteSql(sql, "S");

      // Only the last element survives the loop. A select returns at most the first row's columns,
      // so this is the single ENV_ID value of the first row.
      for (int i = 0; i < aref.length; i++) {

        currenvid = aref[i];

      }

      // A nonzero ID stops the run unless -r was given, which forces a new ID over the old one.
      if (!(opt_r) && !currenvid.equals("0") ) {
        log.info("\n--The Environment ID of the target database is already set to " + currenvid + ".\n");
        return;	// end
      }


    }
    else { 	// add  ENV_ID   to   F1_INSTALLATION (Step 1) and generture value for Env_Id (Step 2)
      // A new column starts at 0 on every row. That value is then overwritten by the generated ID
      // below.
      sql = "ALTER TABLE F1_INSTALLATION ADD ENV_ID NUMBER(6) DEFAULT 0 NOT NULL";
      ExecuteSql(sql, "A");
    }

    // Generate System-Generated Environment ID for the Application Environment

    Random rand = new Random();
    // nextInt(999999) yields 0..999998. Zero is possible and would read as "not set" on the next
    // run. The result is zero-padded to six digits to fit NUMBER(6), for example 4217 becomes
    // "004217".
    int num = rand.nextInt(999999);
    DecimalFormat myFormatter = new DecimalFormat("000000");
    currenvid = myFormatter.format(num);

    // Updates every row of F1_INSTALLATION, so all rows share one ID.
    sql = "UPDATE F1_INSTALLATION SET ENV_ID=" + currenvid;

    ExecuteSql(sql, "U");

    // The commit is explicit. It takes effect only if the connection is not in auto-commit mode.
    ExecuteSql("COMMIT", "CT");

    log.info(opt_u ? "\nEnvironment ID set to " + currenvid + "\n" : "\nEnvironment ID not set: modification mode (-u) was not given\n");

  }

  //------------------------------------------******** Execute Sql Statement *******------------------------------------------------------------

  /*
  Executes the statement according to its type. Selects return the values of the
  first row, commits return null, and other statements run only in modification
  mode and return the update count.
  */

  private String[] ExecuteSql (String stmt, String stmttype){

    log.debug("\n" + stmt + "\n");


    ResultSet rs = null;
    ArrayList<String> aList = new ArrayList<>();

    try{
      // Execute Select statement and return the values selected from the table.
      if (stmttype.equals("S")) {

        rs = statement.executeQuery(stmt);
        ResultSetMetaData rsmeta = rs.getMetaData();
        int colCount = rsmeta.getColumnCount();

        // Only the first row is read. Later rows are ignored.
        if (rs.next()) {

          aList = new ArrayList<>();

          for (int i = 1; i <= colCount; i++) {
            aList.add(rs.getString(i));
          }
        }
        rs.close();
        // Returns an empty array when no row matched. Callers test the length instead of null.
        return aList.toArray(new String[aList.size()]);
      }
      // Commit transaction
      else if (stmttype.equals("CT")) {
        conn.commit();
        log.debug("\n--Transaction Committed\n");
        return null;
      }
      // Execute any of the Insert, Update or Alter statement.
      else {
        // Only S and CT statements run when -u is not given. UPDATE and ALTER return null here.
        if ( !(opt_u) ) {
          return null;
        }

        String stmtCheck = stmt.toUpperCase();
        if (stmtCheck.startsWith("SELECT")) {
          rs = statement.executeQuery(stmt);

          if (rs.next()) {
            // JDBC columns are 1-based, so getInt(0) throws SQLException, which is logged before
            // the exit.
            aList.add(Integer.toString(rs.getInt(0)));
          }

          // The relevant exceptions will be caught by the calling try/catch block
          rs.close();
        } else {

          statement.execute(stmt);
          // The update count goes back as a string. For DDL it is typically 0.
          aList.add(Integer.toString(statement.getUpdateCount()));
        }

        return aList.toArray(new String[aList.size()]);
      }
    }
    catch (SQLException e){
      log.error("Error while executing SQL: "+"StmtType-"+stmttype+", Stmt-"+stmt);
      log.error(e.getMessage(), e);
      // Any SQL failure ends the process with status 1 through GraceExit. The null below is only
      // reached if that exit throws.
      GraceExit(1);	// end if errors
    }
    return null;
  }

  private void SetCurrentSchema() {
    // Set current schema "Alter Session set current_schema" for the target instance

    log.info("\nSetting Current Schema to " +  SchOwner);

    // The statement goes through ExecuteSql as type A, so the session schema changes only in
    // modification mode.
    String sql = "Alter Session Set Current_Schema=" + SchOwner;

    ExecuteSql(sql, "A");

  }


  //-------------------------------------------------- Check DBA Role ---------------------------------------------------------------------------------
  private boolean CheckDBARole(){

    boolean ret = true;

    int retval = 1;

    // The role check runs only when the login user differs from the target schema. The schema
    // owner itself is accepted without a DBA role.
    if (!User.equalsIgnoreCase(SchOwner)) {

      String sql = "select count(*) from session_roles where role='DBA'";
      // A select with no row gives an empty array and [0] would throw. count(*) always returns one
      // row, so this index is always present.
      retval = Integer.parseInt(ExecuteSql(sql, "S")[0]);

    }

    if (retval == 0) {
      ret = false;
    }

    return ret;

  }
}
