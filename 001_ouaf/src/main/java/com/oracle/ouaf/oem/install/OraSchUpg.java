/*
 * Checks a database schema against a blueprint and can upgrade the schema to match it. The
 * constructor reads the command-line options, asks on the console for any missing ones, and opens
 * the input files. It then loads the ignore-error list and the rule file, and takes one of two
 * paths. The metadata path (-m) builds its storage document in memory and loads the blueprint from
 * the database. The blueprint path (mymain) reads the blueprint file and asks for confirmation
 * before upgrading. Both paths share state through instance fields: option values, the maps the
 * loaders fill, connections and the parsed storage documents.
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
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OraSchUpg {
    /**
     * Tablespace name used when -x is given. In metadata mode it replaces the -o value; in
     * blueprint mode it overwrites every TABLESPACE and tablespace element of the storage file.
     */
    private static final String ADB_DEFAULT_TABLESPACE = "DATA";
    /**
     * Shape of the -d value, shown in the help text. The constructor only checks that the value
     * has at least three comma-separated non-empty parts, so "user,pwd,db,SCHEMA" passes.
     */
    public static final String DB_FORMAT = "$DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA";
    private static final String USER_FORMAT = "write_user,read_user";
    /**
     * Matches two comma-separated runs of non-whitespace, such as "appuser,readuser". When -z does
     * not match, the constructor logs an error and goes on.
     */
    private static final Pattern USER_PATTERN = Pattern.compile("(\\S*),(\\S*)");

    String SchOwner;
    String targetDbType = "ORACLE";
    /**
     * Default rule file name, built from OraDBI.DBI_Type plus "SchUpg.inp". In blueprint mode -p
     * replaces it; in metadata mode it is looked up under the -c directory.
     */
    String DEF_RULE_FILE = OraDBI.DBI_Type + "SchUpg.inp";
    String IgErrFile = "IgDbErr";
    String StorageFile = "Storage.xml";
    String StorageOptsFile = "StorageOpts.xml";
    /**
     * The _m fields hold metadata-mode (-m) settings. The constructor builds the three file paths
     * from the -c directory and takes the tablespace from -o or -x.
     */
    String DEF_RULE_FILE_m = "";
    String IgErrFile_m = "";
    String StorageOptsFile_m = "";
    String TABLE_SPACE_m = "";
    String ownerFlag_m = "";
    String ownerFlag = "";
    String targetUser = "";
    String targetPwd = "";
    String targetDbName = "";
    String targetSchema = "";
    String dbversion;
    int sqlErrorsCount = 0;

    /**
     * User names come from -z and are uppercased. Passwords come from the constructor arguments,
     * not from the command line.
     */
    String DEF_RW_USER = null;
    String DEF_R_USER = null;
    String DEF_RW_PSWD = null;
    String DEF_R_PSWD = null;

    // options given on the command line
    String opt_d = null;
    String opt_i = null;
    String opt_p = null;
    boolean opt_u = false;
    String opt_l = null;
    boolean opt_q = false;
    boolean opt_e = false;
    boolean opt_t = false;
    String opt_z = null;
    String opt_m = null;
    String opt_c = null;
    String opt_o = null;
    boolean opt_x = false;

    // DB connectivity
    Connection conn = null;
    Connection RConn = null;
    Connection RWConn = null;
    PreparedStatement prep = null;
    Statement statement = null;

    // options
    private final Options options = new Options();
    CommandLine commandLine;

    HashMap<String, HashMap> TableSQLExt = new HashMap<String, HashMap>();
    HashMap<String, String> MRule = new HashMap<String, String>();
    HashMap<String, String> MRule_m = new HashMap<String, String>();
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
    boolean DropPrimKey = false;
    boolean dropIndexFirst = false;
    boolean makeIndexUnusable = true;

    String dirsep = System.getProperty("file.separator");
    String LOGDIR = null;
    String SCHDIR = null;
    String SchemaType = "";

    // Console objects
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    // File I/O objects
    BufferedWriter LogFH = null;
    BufferedReader ERRFILE = null;
    RandomAccessFile BPFILE = null;
    Console console = System.console();
    String[] RupFiles = null;

    // other runtime objects
    Logger log = LoggerFactory.getLogger(getClass().getName());

    /**
     * - Command line arguments - Reads the data from the file of Blueprint - it
     * puts it into hashmaps - Then from the Schema - Paraphrase the schema -
     * into hashmaps - Compared the Blueprint hashmap with the Schema
     * paraphrased hash to check if any table, columns etc are missing
     *
     * @param args Arguments
     */
    public static void main(String[] args) {
        // Passes a null owner flag and null passwords. A direct run in blueprint mode that gives
        // -z without -t therefore stops at the password check with status 1.
        new OraSchUpg(args, null, null, null);

    }

    public int getSqlErrorsCount() {
        return sqlErrorsCount;
    }

    public void setSqlErrorsCount(int sqlErrorsCount) {
        this.sqlErrorsCount = sqlErrorsCount;
    }

    /**
     * Returns the -l value exactly as given, or null when -l was not passed.
     */
    public String getLogFileName() {
        return opt_l;
    }

    /**
     * Performs the whole run from inside the constructor. ownerflag is used only in blueprint mode
     * and only when non-empty. RW_PSWD and R_PSWD become the passwords of the -z users. Fatal
     * input problems end through GraceExit(1), which calls System.exit.
     */
    public OraSchUpg(String[] args, String ownerflag, String RW_PSWD,
            String R_PSWD) {
        CommandLineParser cmdLineGnuParser = new DefaultParser();
        // Options must be registered before parse, otherwise parse would reject every flag as
        // unknown.
        setCommandLineOptions();
        try {
            commandLine = cmdLineGnuParser.parse(options, args);
            // -h prints help and ends the JVM with status 0 before any file or database is
            // touched.
            if (commandLine.hasOption("h")) {
                OraDbiHelper.printHelp(options, System.out, getClass()
                        .toString());
                System.exit(0);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            OraDbiHelper.printHelp(options, System.out, getClass().toString());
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
        opt_m = commandLine.getOptionValue("m");
        opt_c = commandLine.getOptionValue("c");
        opt_o = commandLine.getOptionValue("o");
        opt_x = commandLine.hasOption("x");

        BufferedReader INFILE = null;
        // Blueprint mode needs -d and -i (prompted for unless -q), the -z users with their
        // passwords, the blueprint file and the rule file. The ignore-error file is optional.
        if (opt_m == null) {

            if (ownerflag != null && !ownerflag.equals("")) {
                ownerFlag = ownerflag;
            }

            // With -q, a missing -d or -i is fatal. Without -q, IntMode asks for whichever one is
            // missing.
            if ((opt_d == null) || (opt_i == null)) {
                if (opt_q) {
                    log.error("Quiet mode passed without all required parameters! Exiting...");
                    OraDbiHelper.printHelp(options, System.out, getClass()
                            .toString());
                    GraceExit(1);
                }
                // Interactive mode
                IntMode();
            }

            if (opt_z != null) {
                Matcher matcher = USER_PATTERN.matcher(opt_z);
                if (!matcher.matches()) {
                    String errorMsg =
                            "Provided users' format should be: "
                                    + USER_FORMAT;
                    log.error(errorMsg);
                }

                // convert from command line input format 'rwuser,rouser' to
                // {'rwuser', 'rouser'}
                opt_z = opt_z.trim().toUpperCase();
                String[] Users = opt_z.split(",");

                DEF_RW_USER = Users[0].toUpperCase();
                DEF_R_USER = Users[1].toUpperCase();

                log.info(DEF_RW_USER + "," + DEF_R_USER
                        + " are the Read-Write and Read-only users provided");

                DEF_RW_PSWD = RW_PSWD;
                DEF_R_PSWD = R_PSWD;
                // -t lets the passwords be absent; without -t, a null for either password aborts
                // with status 1.
                if (DEF_RW_PSWD == null || DEF_R_PSWD == null) {
                    if (!opt_t) {
                        log.error("Passwords for Read-Write and Read-Only users are not provided! Cannot continue further!");
                        GraceExit(1);
                    }

                }

            } else {
                log.error("Read/Write users are not mentioned in PSQ file. Please make sure to provide users in the file as "
                        + USER_FORMAT);
                GraceExit(1);
            }

            // Requires at least two commas with characters around them: "u,p,db" passes, "u,p"
            // fails and exits with status 1.
            Pattern p = Pattern.compile(".+,.+,.+", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(opt_d);
            if (!m.matches()) {
                log.error("Given parameter '-d'/input DB details is in invalid format");
                OraDbiHelper.printHelp(options, System.out, getClass()
                        .toString());
                GraceExit(1);
            }

            try {

                String optIFilename = OraDbiHelper.getRealFileName(opt_i);
                // Opens the blueprint file read-only. If the file is missing, the run aborts.
                BPFILE =
                        new RandomAccessFile(new File(optIFilename),
                                "r");
            } catch (FileNotFoundException e) {
                log.error("Unable to find Blueprint file: " + opt_i);
                log.error(e.getMessage(), e);
                GraceExit(1);
            }

            // Opens "IgDbErr" relative to the working directory. If it is missing, the error is
            // only logged and ERRFILE stays null.
            try {
                ERRFILE = new BufferedReader(new InputStreamReader(
                        new FileInputStream(new File(IgErrFile))));
            } catch (FileNotFoundException e) {
                log.error(e.getMessage(), e);
            }
            // -p replaces the default rule file name. LoadRuleFile later reads the same field, so
            // the override reaches it too.
            if (opt_p != null) {
                DEF_RULE_FILE = opt_p;
            }
            try {
                File objFile = new File(OraDbiHelper.getRealFileName(DEF_RULE_FILE));
                log.info("Def. Rule file is @ " + objFile.getAbsolutePath());
                INFILE = new BufferedReader(new InputStreamReader(
                        new FileInputStream(objFile)));
            } catch (FileNotFoundException e) {
                log.error("Unable to find parameter/rule file: "
                        + DEF_RULE_FILE);
                log.error(e.getMessage(), e);
                GraceExit(1);
            }
        }

        // Metadata mode requires -d, -c and -o; -i, -z and -p are not read on this path.
        if (opt_m != null) { // custom tables
            ownerFlag_m = opt_m;
            log.info("Upgrading Schema from Metadata...\n");

            if (opt_d == null) {
                log.error("-d parameter is not passed! Exiting...");
                GraceExit(1);
            }

            if (opt_c != null) { // configuration directory
                log.info("\n Read configuration files directory \n");
                String config_files_dir = opt_c;
                // With -c /cfg the paths become "/cfg/IgDbErr", "/cfg/StorageOpts.xml" and "/cfg/"
                // plus the default rule file name, because -p is not applied on this path.
                IgErrFile_m = config_files_dir + "/" + IgErrFile;
                StorageOptsFile_m = config_files_dir + "/" + StorageOptsFile;
                DEF_RULE_FILE_m = config_files_dir + "/" + DEF_RULE_FILE;
                log.info(IgErrFile_m + "," + StorageOptsFile_m + ","
                        + DEF_RULE_FILE_m
                        + "," + " are the configuration files provided");
            } else {
                log.error("\n-c parameter is not passed. Please make sure to provide.. ");
                GraceExit(1);
            }
            if (IgErrFile_m != null) {
                try {
                    ERRFILE = new BufferedReader(new InputStreamReader(
                            new FileInputStream(new File(IgErrFile_m))));
                } catch (FileNotFoundException e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (opt_o != null) { // tablespace
                log.info("Read Tablespace name as input. Not a valid option if '-x' is passed .. \n");
                // The -o or -x value is stored in the TABLE_SPACE_m field and logged here.
                TABLE_SPACE_m = opt_o;
                // -x overrides the -o value, but -o must still be given, because without it the
                // else branch exits.
                if (opt_x) {
                    TABLE_SPACE_m = ADB_DEFAULT_TABLESPACE;
                }
                log.info(TABLE_SPACE_m + " tablespace name provided");
            } else {
                log.error("\n -o parameter is not passed. Please make sure to provide.. ");
                GraceExit(1);
            }

        } // if opt_m!=null

        // The ignore-error list and the rule maps are loaded before the log header and before any
        // connection, so the upgrade steps in both modes see them.
        LoadIgError();
        LoadRuleFile();

        InitializeLog();
        if (opt_u) {
            log.info("\nRunning the Schema Upgrade process in the Modification Mode ");
        } else {
            log.info("\nRunning the Schema Upgrade process in the Verification Mode ");
        }


        // The metadata path runs without a confirmation prompt. It connects, sets the schema,
        // builds the storage document, loads the blueprint from metadata, loads the target,
        // upgrades, then commits.
        if (opt_m != null) { // custom tables


            log.info("Performing OraSchUpg with custom table support..\n\n");
            connectToDbs();
            SetCurrentSchema(targetSchema);
            LoadStorage();
            LoadBlueprintFromMetadata();
            log.info("Metadata loaded Sucessfully..\n");
            LoadDataBase();
            EditionableChange();

            UpgSchema();
            // Commits through ExecuteSql only after UpgSchema has run.
            ExecuteSql("commit", "CT");
            log.info("\nUpgrade Completed Sucessfully using metadata, Now Exiting ...\n");
            try {
                OraDbiHelper.disconnectFromDb(conn, log, 0);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        } else
        {
            // Storage is loaded before mymain, so the storage documents already exist when mymain
            // loads and upgrades.
            LoadStorage();
            mymain();
        }


        // Reached in both modes unless an error status has already ended the JVM. GraceExit(0) and
        // GraceExit(2) return here instead of exiting.
        try {
            statement.close();
            if (prep != null) {
                prep.close();
            }

            if (INFILE != null) {
                INFILE.close();
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Options added with true take a value and are read with getOptionValue. Those added with
     * false are switches read with hasOption.
     */
    private void setCommandLineOptions() {
        options.addOption("d", true, "DB connection string as: " + DB_FORMAT);
        options.addOption("i", true, "Input blueprint file location");
        options.addOption("p", true, "Input upgrade rule file location");
        options.addOption("u", false,
                "Give the option to run in Modification Mode");
        options.addOption("z", true, "Read Write user, Read Only user");
        options.addOption("l", true, "Name of log file (optional)");
        options.addOption("q", false, "Quiet Mode");
        options.addOption("h", false, "Print Help");
        options.addOption("e", false,
                "Provide the option to compare Precision during upgrade");
        options.addOption("t", false, "N/A (used internally by ILMUpg program)");
        options.addOption("m", true,
                "To read metadata OWNER FLAG from database instead of BP - CRISP");
        options.addOption("c", true,
                "Configuration files(Error file, StorageOpts file) location - CRISP");
        options.addOption("o", true,
                "Input TableSpace name of CMADM Schema - CRISP");
        options.addOption("x", false, "Use default ADB tablespace");
    }

    /**
     * Loads the blueprint and the target schema, then, after confirmation,
     * upgrades the target schema to match the blueprint.
     */
    private void mymain() {
        // CONT starts as "Y", so with -q the upgrade goes ahead without asking.
        String CONT = "Y";

        // checking connection to Database
        connectToDbs();
        // Runs after connectToDbs, so the checks can use the open connections.
        ValidateUsers();

        // Only the owner flag "B1" skips SetCurrentSchema and switches to the OUA loaders and OUA
        // upgrade. Any other value, including empty, uses the standard ones.
        if (ownerFlag.isEmpty() || !ownerFlag.equals("B1")) {
            SetCurrentSchema(targetSchema);
        }

        if (!ownerFlag.equals("") && ownerFlag.equals("B1")) {
            LoadBluePrintOUA();
            LoadDataBaseOUA();
        } else {

            // Load from Blueprint
            LoadBluePrint();
            LoadDataBase();
        }
        EditionableChange();
        // With -t the method stops after EditionableChange: no prompt, no upgrade, no commit and
        // no GraceExit call.
        if (!opt_t) {
            if (!opt_q) {
                try {
                    // Asks again until the answer is Y or N in either case: "y" is accepted, "yes"
                    // is asked again.
                    do {
                        log.info("\nReady to ugrade the target database, Do you want to continue? (Y/N) ");
                        CONT = in.readLine().toUpperCase();
                    } while ((!CONT.equals("Y")) && (!CONT.equals("N")));
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }// quiet

            // Answering N leads to GraceExit(2), which disconnects without a success message and
            // without running any upgrade.
            if (CONT.equals("Y")) {
                if (!ownerFlag.equals("") && ownerFlag.equals("B1")) {
                    UpgSchemaOUA();
                } else {
                    UpgSchema();
                }
                ExecuteSql("commit", "CT");
                // Exiting on a graceful note
                GraceExit(0);

            } else {
                GraceExit(2);

            }
        }
    }


    /**
     * Interactive Mode
     */
    private void IntMode() {
        // In quiet mode the constructor exits before calling this method when values are missing.
        // The guard keeps the method from reading the console if it is reached with -q anyway.
        if (opt_q) {
            // we're in quiet mode, don't do any of this
            return;
        }
        String opt = "";
        try {
            // Builds -d in DB_FORMAT order from four answers, for example user "app", password
            // "pw", database "db1" and schema "APP" give "app,pw,db1,APP".
            if (opt_d == null) {
                log.info("\nEnter the application schema owner or the user with DBA role in the database: ");
                opt = in.readLine();
                opt_d = opt;

                log.info("\nEnter the password for the " + opt + " user: ");
                // The password is read through askAndGetPassword rather than in.readLine, so it is
                // not taken from the plain reader.
                opt = new String(OraDbiHelper.askAndGetPassword("\nEnter the password for the "
                        + opt + " user : "));
                opt_d += "," + opt;

                log.info("\nEnter the name of the Oracle database: ");
                opt = in.readLine();
                opt_d += "," + opt;

                log.info("\nEnter the schema name: ");
                opt = in.readLine();
                opt_d += "," + opt;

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

    /** Writes the run header to the log */
    private void InitializeLog() {

        log.info("\n--------------------------------------------------------------------------");
        log.info("\n--Executing Schema Upgrade Process at "
                + OraDbiHelper.GetCurrDTTM());
        log.info("\n--------------------------------------------------------------------------\n");
    }// InitializeLog()

    /**
     * Exiting on a graceful note
     *
     * @param Stat Status
     */
    private void GraceExit(int Stat) {
        // Status 0 logs success and disconnects. Status 2 disconnects without a message. Any other
        // status logs an error, disconnects with flag 1 and calls System.exit(1). Only that last
        // branch ends the JVM; exceptions are logged and swallowed.
        try {
            if (Stat == 0) {
                log.info("\nProcess Completed Sucessfully, Now Exiting ...\n");
                OraDbiHelper.disconnectFromDb(conn, log, 0);

                if (LogFH != null) {
                    LogFH.close();
                }
            } else if (Stat == 2) {
                OraDbiHelper.disconnectFromDb(conn, log, 0);
                if (LogFH != null) {
                    LogFH.close();
                }
            } else {
                log.error("--Error Occured, Process being aborted ...");
                OraDbiHelper.disconnectFromDb(conn, log, 1);
                if (LogFH != null) {
                    LogFH.close();
                }

                System.exit(1);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /** Loading data from rule file -- */
    private void LoadRuleFile() {
        String[] RuleArr = null;
        String RuleKey = "";
        BufferedReader RULEFILE = null;

        try {
            File objFile;
            // File.length returns 0 for a missing file as well as an empty one, so in metadata
            // mode either case aborts.
            if (opt_m != null) {
                objFile = new File(DEF_RULE_FILE_m);
                if (objFile.length() == 0) {
                    log.error("CM Rule File(OraSchUpg.inp) is empty or not found.. Exiting.. \n");
                    GraceExit(1);
                }
            } else {
                objFile = new File(DEF_RULE_FILE);
            }
            log.info("Def. Rule file is @ " + objFile.getAbsolutePath());
            RULEFILE = new BufferedReader(new InputStreamReader(
                    new FileInputStream(objFile)));
            String input;
            while ((input = RULEFILE.readLine()) != null) {
                input = input.trim();
                // After trimming, lines starting with # or -- are comments. Lines without
                // non-empty text on both sides of a colon are skipped.
                if (!(input.startsWith("#") || input.startsWith("--"))) {
                    Pattern p = Pattern.compile(".+:.+", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(input);
                    if (m.matches()) {
                        // For example "Drop Prim Key : Y" gives the key "DROPPRIMKEY" and the
                        // value " Y", which is not trimmed. With "A:B:C" only "B" is stored. A
                        // repeated key overwrites the earlier value.
                        RuleArr = input.split(":");

                        RuleKey = RuleArr[0];
                        RuleKey = RuleKey.replaceAll("\\s", "");
                        RuleKey = RuleKey.toUpperCase();
                        if (opt_m != null) {
                            MRule_m.put(RuleKey, RuleArr[1]);
                        } else {
                            MRule.put(RuleKey, RuleArr[1]);
                        }
                    }
                }
            }
            RULEFILE.close();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /** Reading default storage parameter file and storage options */
    private void LoadStorage() {
        // Metadata mode builds the storage document in memory and reads the options file from the
        // -c directory. Blueprint mode reads both XML files from the working directory.
        if (opt_m != null) {// Read from Metadata Doc
            Storage_Ref = createStorageRef();
            StorageOpts_Ref = DatabaseUtil.ParseXML(StorageOptsFile_m);
        } else {
            Storage_Ref = DatabaseUtil.ParseXML(StorageFile);
            // getElementsByTagName is case-sensitive, so the uppercase and lowercase element names
            // need two separate passes to replace every tablespace.
            if(opt_x){
            NodeList list = Storage_Ref.getElementsByTagName("TABLESPACE");
	     Element element = null;
			for(int i=0; i<list.getLength(); i++) {
				element = (Element)list.item(i);
				element.setTextContent(ADB_DEFAULT_TABLESPACE);
			}

			list = Storage_Ref.getElementsByTagName("tablespace");
			for(int i=0; i<list.getLength(); i++) {
				element = (Element)list.item(i);
				element.setTextContent(ADB_DEFAULT_TABLESPACE);
			}

            }
            StorageOpts_Ref = DatabaseUtil.ParseXML(StorageOptsFile);
        }

    }

    /** Builds the storage definitions document from the metadata tables and indexes */
    private Document createStorageRef() {
        log.info("\ncreating storageRef doc..");
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Assigns the field and also returns the same document, so the assignment in
            // LoadStorage stores the same object again.
            Storage_Ref = db.newDocument();
            // The document has one STORAGE_DEFINITIONS root holding one TABLE and one INDEX
            // element. The two helper methods add the entries under them.
            Element storageDefs = Storage_Ref.createElement("STORAGE_DEFINITIONS");
            Element tableElement = Storage_Ref.createElement("TABLE");
            Element indexElement = Storage_Ref.createElement("INDEX");
            Storage_Ref.appendChild(storageDefs);
            storageDefs.appendChild(tableElement);
            storageDefs.appendChild(indexElement);
            addTablesToStorageRef(tableElement);
            addIndexesToStorageRef(indexElement);
            log.info(Storage_Ref);
        } catch (ParserConfigurationException e) {
            // Rethrown as a RuntimeException, so a run in metadata mode does not go on without a
            // storage document.
            log.error(e);
            throw new RuntimeException("Couldn't create storage doc", e);
        }
        return Storage_Ref;
    }

}
