package com.oracle.ouaf.oem.patch;

import com.oracle.ouaf.oem.clone.OUAFCryptography;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class OUAFPatch
{
  /**
   * When true, SortPatches logs every MPatch entry before each sorting pass.
   */
  boolean DEBUG = false;
  /**
   * Roles that receive grants in GenerateSecurity; the -o option replaces them, read role first.
   */
  String DEF_READ_ROLE = "CIS_READ";
  String DEF_USER_ROLE = "CIS_USER";
  String opt_usr = "";
  String targetDbType = "ORACLE";
  boolean OSWIN = true;
  boolean DB2MVS = false;
  
  /**
   * Set by IntMode once it has read the Oracle password, so the constructor does not prompt for it
   * a second time.
   */
  boolean have_password = false;
  
  private static String revision = "$LastChangedRevision$";
  /**
   * Compared with the FWToolsVersion value in each patch's sfix.ini; a mismatch only logs a
   * warning and the run goes on.
   */
  private final static String fwtoolsversion = "V4.3.0.1.0"; 
  /**
   * Shared by getCommandLineOptions, which adds every option to this same instance again on each
   * call.
   */
  final Options options = new Options();
  
  /**
   * Default file names, resolved against the working directory or a patch folder: CDXPatch.ini is
   * the patch list used without -p, sfix.ini and CDXPatch.lang sit in each patch folder,
   * SqlPatch.lst sits in each patch's script folder, and storage.par maps storage keys to
   * tablespaces.
   */
  String DEF_RUP_FILE = "Rollup.ini";
  String DEF_LIST_FILE = "CDXPatch.ini";
  String DEF_INI_FILE = "sfix.ini";
  String DEF_LOG_FILE = "logcdxpatch.txt";
  String DEF_SLIST_FILE = "SqlPatch.lst";
  String DEF_LANG_FILE = "CDXPatch.lang";
  String DEF_SCH_FILE = "SqlPatch.lst";
  String DEF_STORAGE_FILE = "storage.par";

  /**
   * targetUser is copied from SchOwner after connecting; SchOwner and SchPwd come from the -d
   * string or the prompts, and Dbname is the JDBC connect text after the comma.
   */
  String targetUser = null;
  String SchOwner = null;
  String SchPwd = null;
  String Dbname = null;

  /**
   * Chosen per OS in init; MDCMD creates the DB2 server-script folder.
   */
  String MDCMD = "md";
  String CATCMD = "type";
  /**
   * Holds the client-info PL/SQL block only while ApplyPatch executes it; ExecuteSql takes an
   * extra query branch while it is non-empty.
   */
  String splstmt = "";
  /**
   * dev and chginfo are set for each script under -s; usr is passed as the second client-info
   * argument.
   */
  String dev = "N";
  String usr = "CDXPATCH";
  String chginfo = "";
  /**
   * Script folder inside each patch; getSchemaType switches it to "conversion" for a staging
   * schema, so it must run before any script path is built.
   */
  String DEF_SCR_FOLDER = "Scripts";
  /**
   * IgDbErr must exist in the working directory, or the constructor exits with status 1.
   */
  String IgErrFile = "IgDbErr";
  /**
   * A file with this name in the working directory acts like -c and keeps UpdateDBVer from
   * running.
   */
  String CRFile = "CRollup";
  String target_dbh;
  /**
   * Date expression embedded in the bookkeeping inserts and updates; the constructor sets it from
   * the database type.
   */
  String SysDateFunc = "sysdate";
  /**
   * Patch names in apply order; SortPatches fills it, and ProcessPatches and ProcessSchemaFiles
   * read it.
   */
  String[] LPatch = null;
  /**
   * Set by ExecuteSql or ExecuteTextSql on any SQLException, bookkeeping statements included;
   * ApplyPatch reads it and clears it after each script statement.
   */
  boolean error = false;
  boolean DoNotAbort = false;
  /**
   * Raised by ApplyPatch when a statement creates a table, view, sequence or similar object; after
   * all patches it triggers GenerateSecurity.
   */
  boolean ddl_chk = false; 
  boolean storageFileExists = false;
  /**
   * LogId identifies the CI_UT_INSTL row of the patch in progress; SeqNum is the next
   * CI_UT_INSTL_DTL sequence number and is advanced by CreateScriptRecord.
   */
  int LogId = 0;
  int SeqNum = 0;
  
  //to parse command options
  boolean opt_h = false;
  boolean opt_n = false;
  boolean opt_r = false;
  boolean opt_q = false;
  boolean opt_i = false;
  boolean opt_s = false;
  boolean opt_v = false;
  boolean opt_c = false;
  
  String opt_t = null;
  String opt_d = null;
  String opt_p = null;
  String opt_u = null;
  String opt_o = null;
  String opt_l = null;
  
  /**
   * Opened by connectToTargetDb with auto-commit off, so script changes persist only on an
   * explicit COMMIT or on GraceExit with status 0 or 2.
   */
  Connection conn = null;
  /**
   * Maps a statement's leading keyword to a type code. ExecuteSql routes each statement on this
   * code, and ApplyPatch starts collecting a statement only at a keyword found here.
   */
  HashMap<String, String> ResWord = new HashMap<String, String>();
  HashMap<String, String> dbowners = new HashMap<String, String>();
  /**
   * Set of upper-cased tablespace names from storage.par, checked by VerifyTableSpaces; Storage
   * keeps the full key-to-tablespace mapping.
   */
  HashMap<String, String> MTS = new HashMap<String, String>();
  /**
   * Patch name to status: "0" means still to apply; "1" means already placed in LPatch or skipped
   * as applied. loadPatchList fills it, and ValidatePatches and SortPatches update it.
   */
  HashMap<String, String> MPatch = new HashMap<String, String>();
  /**
   * For each patch, the key/value pairs of its sfix.ini, with keys upper-cased and values
   * untrimmed.
   */
  HashMap<String, HashMap> MIni = new HashMap<String, HashMap>();
  /**
   * For each patch, the set of names in its comma-separated PREREQSR value.
   */
  HashMap<String, HashMap> MPreReq = new HashMap<String, HashMap>();
  /**
   * Owner to installed version; for owners that also appear in a patch, loadParFile replaces the
   * suffixed rollup value with the version without its suffix.
   */
  HashMap<String, String> DbVersions = new HashMap<String, String>();
  /**
   * MRup holds the key/value pairs of the rollup file being read; MRupAll keeps a copy of its four
   * required keys for each OWNER.
   */
  HashMap<String, String> MRup = new HashMap<String, String>();
  HashMap<String, HashMap> MRupAll = new HashMap<String, HashMap>();
  HashMap<String, String> Storage = new HashMap<String, String>();
  /**
   * Key "A:B:C", upper-cased, built from the first three colon fields of an IgDbErr line; the
   * value is the fourth field.
   */
  HashMap<String, String> IgError = new HashMap<String, String>();
  
  String dirsep = System.getProperty("file.separator");

  /**
   * Starts as the connecting user's name and becomes that name plus a three-digit suffix in
   * CreateLogDir.
   */
  String LOGDIR = null;
  String SCHDIR = null;
  /**
   * "P" when F1_INSTALLATION is a table (production) and "C" when it is a view (staging).
   */
  String SchemaType = "";

  /**
   * Standard-input reader shared by every Y/N prompt; with -q the patch prompts do not read from
   * it.
   */
  BufferedReader in = new BufferedReader(new InputStreamReader( System.in ));
  /**
   * Writer for the current log file. ApplyPatch opens a new one for each patch and
   * GenerateSecurity opens its own; many methods append to whichever one is current.
   */
  BufferedWriter LogFH = null;
  BufferedReader ERRFILE = null;
  Console console = System.console();
  String[] RupFiles = null;

  Logger log = LoggerFactory.getLogger(this.getClass().getName());

    public static void main(String[] args)
    {
      // All the work, including the choice of exit status, happens inside the constructor.
      new OUAFPatch(args);
    }

   /**
    * Runs the whole tool: parse options, resolve the type and credentials, call mymain, then
    * System.exit(0) unless an earlier step has already exited. -p must be read before
    * check_tools_compatiblity because that method loads the patch list, and init must run before
    * mymain so ResWord is filled before ExecuteSql is called.
    */
   private OUAFPatch(String[] args) {
        CommandLineParser cmdLineGnuParser = new GnuParser();
        
        Options gnuOptions = getCommandLineOptions();

        // check for help option
        try {
            CommandLine commandLine = cmdLineGnuParser.parse(gnuOptions, args);
            // printHelp itself calls System.exit(0), so -h ends the process here.
            if (commandLine.hasOption("h")) {
            	opt_h = true;
            	 printHelp(getCommandLineOptions(), 80, "DB Patch Help", "End of DB Patch Help  ", 3, 5, true, System.out);
            	 System.exit(0);
            }
            if (commandLine.hasOption("v")) {
                log.info(OUAFPatch.class.getName() + "  " +  getRevision());
                opt_v = true;
                System.exit(0);
            }

            if (commandLine.hasOption("p")) {
            	opt_p = commandLine.getOptionValue("p");
            }
            // Loads the patch list and reads every patch's sfix.ini; a missing sfix.ini exits with
            // status 1 before any prompt appears.
            check_tools_compatiblity();
            
            init();  
            
            
            if (commandLine.hasOption("n")) {
            	opt_n = true;
            }
            if (commandLine.hasOption("r")) {
            	opt_r = true;
            }
            if (commandLine.hasOption("q")) {
            	opt_q = true;
            }
            if (commandLine.hasOption("i")) {
            	opt_i = true;
            }
            if (commandLine.hasOption("s")) {
            	opt_s = true;
            	log.debug("opt_s: " + opt_s );
            }
           
            if (commandLine.hasOption("c")) {
            	opt_c = true;
            }

            
            if (commandLine.hasOption("t")) {
            	opt_t = commandLine.getOptionValue("t");
            }
            if (commandLine.hasOption("d")) {
            	opt_d = commandLine.getOptionValue("d");
            }
            if (commandLine.hasOption("u")) {
            	opt_u = commandLine.getOptionValue("u");
            }
            if (commandLine.hasOption("o")) {
            	opt_o = commandLine.getOptionValue("o");
            }
            if (commandLine.hasOption("l")) {
            	opt_l = commandLine.getOptionValue("l");
            }

            
        } catch (ParseException e) {
            // Any parse error, such as an unknown option or -t without a value, shows the help
            // text, which exits.
            printHelp(getCommandLineOptions(), 80, "DB Patch Help", "End of DB Patch Help  ", 3, 5, true, System.out);
            System.exit(0);
        }

        
        Console console = System.console();
        
        // Without -t and with a console, the type is prompted for and empty input means Oracle;
        // without a console the help text is printed, which exits.
        if (opt_t == null) {
        	
        	if (console != null) {
        		opt_t = console.readLine("\n\nEnter the target database type (O/M/D) [O]: ");
        		checkDatabaseType();
        	} else {
        		printHelp(getCommandLineOptions(), 80, "DB Patch Help", "End of DB Patch Help  ", 3, 5, true, System.out);
        	}
        }

        // M and D switch to the SQL Server or DB2 names and date functions; any other letter
        // leaves the Oracle defaults.
        if ("M".equalsIgnoreCase(opt_t))
        {
          targetDbType = "ODBC";
          SysDateFunc = "GETDATE()";
        }
        if ("D".equalsIgnoreCase(opt_t))
        {
          targetDbType = "DB2";
          SysDateFunc = "current_timestamp";
        }

        if (!opt_c && (new File(CRFile)).exists())
        {
          opt_c = true;
        }

        
        // Without -d, IntMode builds opt_d from prompts in the same comma-separated form.
        if (opt_d == null)
        {
          IntMode();
        }
        String strDBConnect = opt_d;

        if ("ORACLE".equalsIgnoreCase(targetDbType))
        {
        	// -d has the form "user,connect", with optional spaces after the comma. For example,
        	// "CISADM, dbhost:1521:CIS" gives user CISADM and Dbname dbhost:1521:CIS; a value
        	// without a comma makes the [1] index throw.
        	String[] targetInfo = strDBConnect.split(",[ ]*");
          String User = targetInfo[0];
          Dbname = targetInfo[1];
          String Pswd = "";
          // With a console, the password is read without echo unless IntMode has already set it;
          // the char array is blanked once it has been copied.
          if ((console != null) && (!have_password)) {
        	  char[] passwordChars = console.readPassword("\nEnter the password for the " + User + " user:  ");
        	  int i;
                for (i = 0; i < passwordChars.length; i++) {
                  Pswd = Pswd + passwordChars[i];
                }
                Arrays.fill(passwordChars, ' ');
                SchPwd = Pswd;
            }
          // Without a console, the password is the next line of standard input, so it can be piped
          // in.
          if (console == null) {
          try {
              Pswd = in.readLine();
              SchPwd = Pswd;
          }
          catch (Exception e) {
              log.error("Problem reading password: " + e.toString());
          }
          }
          SchOwner = User;
        }

        //initialize
      
        try {
            // The ignore-error file is required; LoadIgError reads it immediately after it is
            // opened.
            ERRFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(IgErrFile))));
        } catch (Exception e) {
            log.error("\nUnable to open the file " + IgErrFile + "\n");
            System.exit(1);
        }
        LoadIgError();

        
        mymain();
        System.exit(0);
    }
    
   /**
    * Fills ResWord and picks Unix shell commands. It must run before any ExecuteSql call, because
    * ExecuteSql classifies statements through ResWord: SELECT and SET take the query path, COMMIT
    * the commit path, and everything else the prepared-statement path.
    */
   private void init() {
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


       if (!isWindows()) {
         MDCMD = "mkdir -p";
         CATCMD = "cat";
       }
   }

   /**
    * Blocks until a line arrives on standard input.
    */
   private void pause()
   {
       log.info("\nPress Enter to Continue ...\n");
       try {
		in.readLine();
		} catch (IOException e) {
			e.printStackTrace();
			log.error("Pause: " + e.toString());
		}
   }
   
   /**
    * Warns, but continues, when a patch's sfix.ini names a different FWToolsVersion than this
    * tool; an sfix.ini that cannot be opened or read exits with status 1.
    */
   private void check_tools_compatiblity() {
		Properties prop = new Properties();
		InputStream input = null;
        String sftoolsversion = null;
        

		loadPatchList();

        Iterator itr = MPatch.keySet().iterator();
        while (itr.hasNext())
        {
        	String patch = (String)itr.next();
    		String sfixfile = patch + dirsep + DEF_INI_FILE;
    		try {
    			input = new FileInputStream(sfixfile);
    		} catch(FileNotFoundException e) {
    			log.error("Unable to load Sfix.ini file:  " + e.toString());
    			System.exit(1);
    		}
    	 
    		try {
    			prop.load(input);
    		} catch (IOException e) {
    			log.error("Unable to load properties from Sfix.ini file:  " + e.toString());
    			System.exit(1);
    		}
    	 
    		sftoolsversion = prop.getProperty("FWToolsVersion");
    		if (sftoolsversion != null) {
    			if (!sftoolsversion.equals(fwtoolsversion))
    					log.info("Warning:  Incompatible Database Tools Patching Utility \nPatch Version for Single Fix " + patch + ": " + sftoolsversion +
    							" \nDatabase Tools Patching Utility: " + fwtoolsversion);
    		} else {
    					log.info("Warning variable: FWToolsVersion in File Sfix.ini is not populated  - Skipping Version Check");
    		}
    		sftoolsversion = null;
        }
   }
   
   /**
    * Prints only the short usage line and exits with status 1.
    */
   private void usage() {
    	System.out.println( "-- USAGE --" );
    	
    	String applicationName = "OUAFPatch";
    	printUsage(applicationName, options, System.out);
		System.exit(1);
    }

	public static void printUsage(String applicationName, Options options,
			OutputStream out) {
		PrintWriter writer = new PrintWriter(out);
		HelpFormatter usageFormatter = new HelpFormatter();
		usageFormatter.printUsage(writer, 80, applicationName, options);
		writer.close();
	}
	
	/**
	 * Each call ends the process with status 0, so no code after a printHelp call runs.
	 */
	public static void printHelp(Options options, int printedRowWidth, String header, String footer, int spacesBeforeOption,
			int spacesBeforeOptionDescription, boolean displayUsage, OutputStream out) {
		final String commandLineSyntax = "java -cp OUAFPatch.jar";
		PrintWriter writer = new PrintWriter(out);
		HelpFormatter helpFormatter = new HelpFormatter();

		helpFormatter.printHelp(writer, printedRowWidth, commandLineSyntax, header, options, spacesBeforeOption,
				spacesBeforeOptionDescription, footer, displayUsage);
		writer.close();
		System.exit(0);
	}

   /**
    * Writes to the open log file when there is one, otherwise to the logger.
    */
   private void LogAction(String stmt)
   {
	   try {
		if (LogFH != null) {
			   LogFH.write(stmt);
			   LogFH.flush();
		   } else {
			   log.info(stmt);
		   }
	} catch (IOException e) {
			log.error("Error while writing " + e.toString());
			e.printStackTrace();
	}
   }

   /**
    * Runs the steps in a fixed order, because each step fills fields that later ones read:
    * connection, schema, rollup versions, storage, schema type, patch parameters, validation, then
    * confirmation. The log folder, language file and patch order are set up only after the user
    * confirms.
    */
   private void mymain()
   {
     String CONT = "N";

     int chk = 0;
     // IsRollup records the rollup files found in the working directory; the flag gates the
     // version checks here and UpdateDBVer at the end.
     boolean isrollup = IsRollup();

     
     // Reloading puts every listed patch back in MPatch with status "0".
     loadPatchList();
     
     if ("ORACLE".equalsIgnoreCase(targetDbType))
     {
       connectToTargetDb(SchOwner, SchPwd, Dbname);
       targetUser = SchOwner;
     }
     else
     {
       connectToTargetDb("", "", "");
     }
     // On this path CheckDBARole returns 1 without querying, because targetUser was just set to
     // SchOwner.
     if (CheckDBARole() == 0)
     {
       log.error("\nUser " + targetUser + " does not have DBA role");
       GraceExit(1);
     } 
     
     // Must run before getSchemaType and the script runs, so that unqualified names resolve in
     // SchOwner's schema.
     setCurrentSchema();
     
     if (isrollup)
     {
       LoadRupIni();
       getDbVerforALL();
       ValidateVer();
     }

     // Tablespaces are checked only when storage.par exists and the type is not DB2.
     boolean storageFileExists = loadStorageInfo();
     if (storageFileExists) VerifyTableSpaces();

     // getSchemaType may change DEF_SCR_FOLDER, so it has to run before ProcessPatches builds any
     // script path.
     SchemaType = getSchemaType();
     
     // loadParFile fills MIni and MPreReq, which ValidatePatches and later SortPatches both read.
     loadParFile();
     ValidatePatches();
     
     try
     {
       // -q answers yes; otherwise the prompt repeats until it gets Y or N in either case.
       if (opt_q)
         CONT = "Y";
       else {
         log.info("\n\nReady to process patches, Do you want to continue? (Y/N) ");
         CONT = in.readLine();
         while ((!"Y".equalsIgnoreCase(CONT)) && (!"N".equalsIgnoreCase(CONT)))
         {
           log.info("\n\nReady to process patches, Do you want to continue? (Y/N) ");
           CONT = in.readLine();
         }
       }
     } catch (IOException e) {
    	 e.printStackTrace();
    	 log.error(" Patch Confirm - read error" + e.toString());
     }

     if ("Y".equalsIgnoreCase(CONT))
     {
       CreateLogDir();
       SetUpLangFile();
       SortPatches();
       
       if ("DB2".equalsIgnoreCase(targetDbType))
       {
         ProcessSchemaFiles();
       }

       ProcessPatches();
       log.info("\nPatch applied successfully..\n");
       if (LogFH != null) {
    	   try {
			LogFH.append("\nPatch applied successfully..\n\n");
			LogFH.close();
		} catch (IOException e) {
		}
       }

       // Security runs only if some script created a table, view, sequence or similar object, and
       // -n turns it off.
       if (ddl_chk)
       {
         String CONT_SEC = "Y";
         if (opt_n)
           CONT_SEC = "N";
         if (!"N".equalsIgnoreCase(CONT_SEC))
         {
           GenerateSecurity();
         }
         else {
           log.info("\nPatch applied successfully without generating security for new database objects..\n");
         }

       }

       // The service pack suffix is written only for a rollup applied to a production schema,
       // without -c or a CRollup file.
       if ((isrollup) && ("P".equalsIgnoreCase(SchemaType)) && (!opt_c))
       {
         UpdateDBVer();
       }

       // GraceExit(0) commits and closes, then returns; the constructor's System.exit(0) ends the
       // process.
       GraceExit(0);
     }
     
     // A declined confirmation also leaves through GraceExit, after which the constructor exits
     // with status 0.
     if (!"Y".equalsIgnoreCase(CONT)) {
       GraceExit(2);
     }
   }

   /**
    * Collects the names of plain files in the working directory whose names end in rollup.ini in
    * any case, such as SP2_Rollup.INI; subfolders are not searched.
    */
   private boolean IsRollup()
   {
     Pattern p = Pattern.compile(".*rollup\\.ini", 2);

     String path = ".";


     Vector list = new Vector();
    
     File folder = new File(path);
     File[] listOfFiles = folder.listFiles();

     for (int i = 0; i < listOfFiles.length; ++i) {
       if (listOfFiles[i].isFile()) {
         String fileName = listOfFiles[i].getName();
         Matcher m = p.matcher(fileName);
         if (m.matches()) {
           list.add(fileName);
         }
       }
     }
     this.RupFiles = ((String[])list.toArray(new String[list.size()]));

     if (this.RupFiles.length < 1) {
       return false;
     }
     
     return true;
   }

   /**
    * Reads the schema owner and the stored password from CI_WFM_OPT option types F1DU and F1DP and
    * passes the password through DecryptPswd; a missing row makes the [0] index throw.
    */
   private void GetDbCredential()
   {
     String sql = "";
     String encryptPwd = "";

     sql = "select WFM_OPT_VAL from CI_WFM_OPT where EXT_OPT_TYPE='F1DU'";
     SchOwner = ExecuteSql(sql)[0];

     sql = "select WFM_OPT_VAL from CI_WFM_OPT where EXT_OPT_TYPE='F1DP'";
     encryptPwd = ExecuteSql(sql)[0];
     SchPwd = DecryptPswd(encryptPwd);
   }

   /**
    * Reads every rollup file found by IsRollup into MRup and keeps one four-key map per OWNER in
    * MRupAll, so an owner named in two files keeps the later file's values. Missing FROMVERSION,
    * TOVERSION, SERVICEPACK or OWNER ends the process with status 1.
    */
   private void LoadRupIni()

   {
     String[] RupArr = (String[])null;
     String RupKey = "";
     String RupFH = "";
     String dbowner = "";

     for (int i = 0; i < this.RupFiles.length; ++i) {
       RupFH = this.RupFiles[i];
       BufferedReader RUPFILE = null;
       try
       {
         RUPFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(RupFH))));
       }
       catch (FileNotFoundException e) {
         log.error("\n: Unable to open the rollup parameter file " + RupFH + "\n");
       }

       // With the case-insensitive flag, this pattern accepts any non-empty line, so only comment
       // lines and blank lines are dropped.
       Pattern p = Pattern.compile(".+=*", 2);

       String input = null;
       try {
         while ((input = RUPFILE.readLine()) != null) {
           input = input.trim();
           if ((input.startsWith("#")) || (input.startsWith("--"))) {
             continue;
           }
           Matcher m = p.matcher(input);
           if (!m.matches()) {
             continue;
           }
           // Only the text between the first and second "=" is kept: "OWNER = C1 " gives key OWNER
           // and value " C1 ", which is trimmed below, while "SERVICEPACK=" yields no second part
           // and stores a single space that later trims to "".
           RupArr = input.split("=");
           String value = null;
           RupKey = RupArr[0].trim().toUpperCase();
           try
           {
             this.MRup.put(RupKey, RupArr[1]);
           } catch (ArrayIndexOutOfBoundsException x) {
             this.MRup.put(RupKey, " ");
           }
         }
       }
       catch (IOException e)
       {
         log.error("\n: Unable to read file: " + RupFH + 
           e.toString());
       }

       if (this.MRup.get("FROMVERSION") == null) {
         log.warn("\nParameter File has invalid format\n");
         System.exit(1);
       }

       if (this.MRup.get("TOVERSION") == null) {
         log.warn("\nParameter File has invalid format\n");
         System.exit(1);
       }

       if (this.MRup.get("SERVICEPACK") == null) {
         log.warn("\nParameter File has invalid format\n");
         System.exit(1); 
       }
       if (this.MRup.get("OWNER") == null) {
         log.warn("\nParameter File has invalid format\n");
         System.exit(1);
       }

       String strTrim = this.MRup.get("FROMVERSION").trim();
       this.MRup.put("FROMVERSION", strTrim);
       
       strTrim = this.MRup.get("TOVERSION").trim();
       this.MRup.put("TOVERSION", strTrim);
       
       strTrim = this.MRup.get("SERVICEPACK").trim();
       this.MRup.put("SERVICEPACK", strTrim);
       
       strTrim = this.MRup.get("OWNER").trim();
       this.MRup.put("OWNER", strTrim);
       
       this.dbowners.put(this.MRup.get("OWNER"), "1");

       String owner = this.MRup.get("OWNER");
       HashMap map = new HashMap();
       map.put("FROMVERSION", this.MRup.get("FROMVERSION"));
       map.put("TOVERSION", this.MRup.get("TOVERSION"));
       map.put("SERVICEPACK", this.MRup.get("SERVICEPACK"));
       map.put("OWNER", this.MRup.get("OWNER"));

       this.MRupAll.put(owner, map);
       try {
         RUPFILE.close();
       }
       catch (IOException e) {
         log.error("\n: Unable to Close file:  " + RUPFILE + " " + 
           e.toString());
       }
     }
   }

   /**
    * FROMVERSION may list several versions separated by ";". Each owner's installed version must
    * equal one of them, ignoring case: "4.3.0.0.0;4.3.0.1.0" accepts 4.3.0.1.0, and any other
    * version exits with status 1.
    */
   private void ValidateVer()
   {
     String dbowner = "";
     int Is_Upgradable = 0;
     String DbVer = "";

    Iterator itr = this.dbowners.keySet().iterator();
	String key = null;
    while (itr.hasNext()) {
       dbowner = (String)itr.next();
         String strFromVersion = (String)((HashMap)this.MRupAll.get(dbowner)).get("FROMVERSION");
          String[] LUpgPath = strFromVersion.split(";");
       DbVer = (String)this.DbVersions.get(dbowner);
       Is_Upgradable = 1;
       for (int i = 0; i < LUpgPath.length; ++i) {
         String UVersion = LUpgPath[i];
         if (UVersion.equalsIgnoreCase(DbVer)) {
           Is_Upgradable = 0;
           break;
         }
       }
       if (Is_Upgradable != 0) {
         log.error("\nThe target database is at version " + DbVer + "(" + dbowner + ") which is not supported by this Service Pack process");
         GraceExit(1);
       }
      
     }
   }

   /**
    * Writes each owner's SERVICEPACK into CI_INSTALL_PROD.RELEASE_ID_SFX and commits once per
    * owner; an empty SERVICEPACK leaves that row as it is.
    */
   private void UpdateDBVer()
   {
     String dbowner = "";
    Iterator itr = this.dbowners.keySet().iterator();
    String key = null;
    while (itr.hasNext()) {
       dbowner = (String)itr.next();
       String retval = "0";
       String update = (String)((HashMap)this.MRupAll.get(dbowner)).get("SERVICEPACK");
       if ("".equals(update) || update == null)
         continue;
       String sql = "UPDATE CI_INSTALL_PROD SET RELEASE_ID_SFX='" + (String)((HashMap)this.MRupAll.get(dbowner)).get("SERVICEPACK") + "' where OWNER_FLG = '" + dbowner + "'";
       ExecuteSql(sql);
       ExecuteSql("COMMIT");
     }
   }

   /**
    * Reads storage.par lines of the form "part1:part2:tablespace", dropping any text after "#".
    * The key "PART1:PART2", upper-cased, maps to the raw tablespace, and MTS gains the trimmed,
    * upper-cased name; the return value tells mymain whether to verify tablespaces.
    */
   private boolean loadStorageInfo()
   {
     if (!(new File(DEF_STORAGE_FILE)).exists()) {
       return false;
     }
     if ("DB2".equalsIgnoreCase(targetDbType))
     {
       return false;
     }

     String[] TSArr = (String[])null;
     String TSKey = "";
     String StoKey = "";
     BufferedReader STORAGEFILE = null;

     try
     {
       STORAGEFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(DEF_STORAGE_FILE))));

       String input = null;
       while ((input = STORAGEFILE.readLine()) != null) {
         input = input.trim();
         if ((input.startsWith("#")) || (input.startsWith("--"))) {
           continue;
         }
         int endIndex = input.indexOf(35);
         if (endIndex != -1) {
           input = input.substring(0, endIndex);
         }
         input = input.trim();

         TSArr = input.split(":");
         StoKey = TSArr[0] + ":" + TSArr[1];
         StoKey = StoKey.trim().toUpperCase();
         this.Storage.put(StoKey, TSArr[2]);

         TSKey = TSArr[2].trim().toUpperCase();
         if (this.MTS.get(TSKey) == null)
           this.MTS.put(TSKey, "1");
       }
       STORAGEFILE.close();
       return true;
     }
     catch (Exception e)
     {
       // Any exception, including a line with fewer than three ":" fields, stops reading here, and
       // the method still returns true, so the names gathered so far are checked.
       log.error("\n: Unable to open the storage parameter file " + DEF_STORAGE_FILE + 
         "\n");
     }return true;
   }

   /**
    * Each tablespace must exist in dba_tablespaces, so the login must be able to read that view; a
    * count of 0 or an unparsable result exits with status 1.
    */
   private void VerifyTableSpaces()
   {
    Iterator itr = this.MTS.keySet().iterator();
    
    while (itr.hasNext()) {
       String TSKey = (String)itr.next();
       int retval = 0;
       try {
         retval = Integer.parseInt(ExecuteSql("select count(*) from dba_tablespaces where tablespace_name = '" + TSKey + "'")[0]);
       }
       catch (NumberFormatException e) {
         retval = 0;
       }
       if (retval > 0) continue;
       log.error("\nTablespace " + TSKey + " in the storage file does not exist in the database");
       GraceExit(1);
     }
   }

   /**
    * Picks the first unused name among LOGDIR plus 001, 002 and so on; if CISADM001 exists,
    * CISADM002 is created. LOGDIR is replaced, so the method must run only once per process.
    */
   private void CreateLogDir()
   {
     int chk = 0;
     String tmp = "";
     do
     {
       DecimalFormat myFormatter = new DecimalFormat("000");
       tmp = this.LOGDIR + myFormatter.format(++chk);
     }while (new File(tmp).exists());
     this.LOGDIR = tmp;

       boolean success = false;
       File directory = new File(this.LOGDIR);
       success = directory.mkdirs();

       if (success) {
       log.debug("Successfully created new directory:" + this.LOGDIR);
       } else {
          log.error("\nUnable to create folder " + this.LOGDIR + " in the current directory\n");  
          GraceExit(1);
        }

     log.info("\nWorking Directory: " + this.LOGDIR);
     log.info("\n***********************************\n");
   }

   /**
    * Prepares the language file in the log folder by running an echo with redirection through
    * OSExec, and treats only a non-zero exit status as failure; ApplyPatch later appends each
    * patch's CDXPatch.lang to it.
    */
   private void SetUpLangFile()
   {
     String tmpvar = this.LOGDIR + this.dirsep + this.DEF_LANG_FILE;
     new File(tmpvar);
    
     log.info("Setting up language file: " + tmpvar);
     boolean status = OSExec("echo # > " + tmpvar);
     if (!status) {
       log.error("\nError occured while setting up language file\n");
       GraceExit(1);
     }
   }
   /**
    * Orders the pending patches by repeated passes over MPatch. A patch whose PREREQSR is "*", or
    * whose listed prerequisites are no longer pending, is appended and marked "1"; the others wait
    * for a later pass. Example: A needs B and B has "*": if A is visited first it waits, B is
    * added, and the next pass adds A, giving LPatch [B, A].
    */
   private void SortPatches()
   {
     int chk = 0;
     int gonext = 0;
     String prereq = "";

     Vector<String> patchList = new Vector<String>();
     do
     {
       chk = 0;

      Iterator itr = this.MPatch.keySet().iterator();
      
      if (DEBUG) {
      	log.debug("MPatch size: " + MPatch.size());
      	for(String k : this.MPatch.keySet()) {
      		log.debug("key/value: " + k + "/" + this.MPatch.get(k));
      	}
      }
       while (itr.hasNext()) {
         String patch = (String)itr.next();
         log.debug("Sorting patch: " + patch);
         gonext = 0;

         if ("1".equals((String)this.MPatch.get(patch)) ) {
           continue;
         }

         // A pass that still sees any pending patch, even one it defers, triggers another pass, so
         // prerequisites inside the list must not form a cycle or the loop never ends.
         chk = 1;

         if ("*".equals(this.MIni.get(patch).get("PREREQSR"))) {
           patchList.add(patch);
           this.MPatch.put(patch, "1");
         }
         else {
            Iterator itr2 = this.MPreReq.get(patch).keySet().iterator();
           
           while (itr2.hasNext()) {
             prereq = (String)itr2.next();
             // A prerequisite blocks only if it is in the list and still pending; ValidatePatches
             // has already vetted those that are applied or unlisted.
             if ((this.MPatch.get(prereq) != null) && ("0".equals(this.MPatch.get(prereq)))) {
               gonext = 1;
               break;
             }
           }
           if (gonext == 1) {
             continue;
           }
           patchList.add(patch);
           this.MPatch.put(patch, "1");
         }
       }
       

       log.debug("patchlist size: " + patchList.size());
       
     }
     while (chk != 0);
     this.LPatch = ((String[])patchList.toArray(new String[patchList.size()]));
     
   }

  /**
   * Applies LPatch in order after checking each patch's script folder, list file and language
   * support; ApplyPatch does the per-script work.
   */
  private void ProcessPatches()
  {
    String CONT = "N";
    if ((!"ORACLE".equalsIgnoreCase(targetDbType)) && (!opt_q)) {
      log.info("\n\nThere may be server side scripts in " + SCHDIR + " for this fix, did you apply them? (Y/N) ");
      try {
        CONT = in.readLine();
        while ((!"Y".equalsIgnoreCase(CONT)) && (!"N".equalsIgnoreCase(CONT))) {
          log.info("\n\nThere may be server side scripts in " + SCHDIR + " for this fix, did you apply them? (Y/N) ");
          CONT = in.readLine();
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      if (!"Y".equalsIgnoreCase(CONT))
      {
        log.error("\nServer-side scripts must be executed before the system data changes. Apply them before continuing with this process");
        GraceExit(1);
      }
    }

    String tmpvar = "";
    String sql = "";
    int chk = 0;
    log.debug("Total patches: " + LPatch.length);
    for (int i = 0; i < LPatch.length; ++i) {
      String patch = LPatch[i];
      log.debug("Processing patch: " + patch);

      // For a staging schema, a patch without conversion scripts is skipped; for production, the
      // script folder and the list file are both required.
      if ("C".equalsIgnoreCase(SchemaType)) {
        tmpvar = patch + this.dirsep + this.DEF_SCR_FOLDER;
        if (!(new File(tmpvar)).exists()) {
          log.info("\n--SF " + patch + " does not have changes for Conversion schema\n");
          continue;
        }

        tmpvar = patch + this.dirsep + this.DEF_SCR_FOLDER + this.dirsep + this.DEF_SLIST_FILE;
        if (!(new File(tmpvar)).exists()) {
          log.info("\n--SF " + patch + " does not have changes for Conversion schema\n");

          continue;
        }

      }
      else
      {
        tmpvar = patch + this.dirsep + this.DEF_SCR_FOLDER;
        if (!(new File(tmpvar)).exists()) {
          log.info("\nFolder " + tmpvar + " is missing\n");
          log.error("\n--Folder " + tmpvar + " is missing\n");

          GraceExit(1);
        }

        tmpvar = patch + this.dirsep + this.DEF_SCR_FOLDER + this.dirsep + this.DEF_SLIST_FILE;
        if (!(new File(tmpvar)).exists()) {
          log.info("\nFile " + tmpvar + " is missing\n");
          log.error("\n--File " + tmpvar + " is missing\n");

          GraceExit(1);
        }

      }

      // LANG "*" means the patch is language-neutral. Otherwise the patch runs only when
      // CI_LANGUAGE marks that language as supported, and an unsupported or missing language skips
      // the patch with a warning.
      if (!"*".equals(this.MIni.get(patch).get("LANG")))
      {
        chk = 0;
        sql = "SELECT 1 FROM CI_LANGUAGE WHERE LANGUAGE_CD = '" + this.MIni.get(patch).get("LANG") + "' AND SUPPORT_SW='Y'"; try {
          chk = Integer.parseInt(ExecuteSql(sql)[0]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
          chk = 0;
        }
        if (chk == 0) {
          log.warn("\n" + patch + " contains a non-English (" + this.MIni.get(patch).get("LANG") + 
            " language specific data changes. This language is not supported in your database\n");

          continue;
        }
      }

      ApplyPatch(patch);

      // A reports folder only prompts the operator, and its contents are not applied here; the
      // prompt waits for Enter even with -q.
      tmpvar = patch + this.dirsep + "reports";
      if ((new File(tmpvar)).exists()) {
        log.info("\nSF " + patch + " includes database changes for Reports module. Apply them if you have installed Reports module.");

        log.info("\nPress <Enter> to continue ...");
        try {
          in.readLine();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Creates LOGDIR/server, using md on Windows and mkdir -p elsewhere.
   */
  private void CreateSchemaDir()
  {
    this.SCHDIR = this.LOGDIR + this.dirsep + "server";
    if (!OSExec(this.MDCMD + " " + this.SCHDIR)) {
      log.error("\nUnable to create folder " + this.SCHDIR + " in the current directory\n");

      GraceExit(1);
    }
  }

  /**
   * For DB2 only: starts the server script list, then calls ExtractFiles for each ordered patch,
   * using the same folder rules as ProcessPatches.
   */
  private void ProcessSchemaFiles()
 {
    log.info("\nExtracting Server-side script files\n");
    CreateSchemaDir();
    String tmpvar = this.SCHDIR + this.dirsep + this.DEF_SCH_FILE;
    if (!OSExec("echo # > " + tmpvar)) {
      log.error("\nError occured while initializing " + tmpvar + "\n");
      GraceExit(1);
    }

    for (int i = 0; i < this.LPatch.length; ++i) {
      String patch = this.LPatch[i];

      if ("C".equalsIgnoreCase(this.SchemaType)) {
        tmpvar = patch + this.dirsep + this.DEF_SCR_FOLDER;
        if (!(new File(tmpvar)).exists()) {
          log.info("\n--SF " + patch + " does not have changes for Conversion schema\n");
          continue;
        }

        tmpvar = patch + this.dirsep + this.DEF_SCR_FOLDER + this.dirsep + this.DEF_SLIST_FILE;
        if (!(new File(tmpvar)).exists()) {
          log.info("\n--SF " + patch + " does not have changes for Conversion schema\n");
          continue;
        }

      }
      else
      {
        tmpvar = patch + this.dirsep + this.DEF_SCR_FOLDER;
        if (!(new File(tmpvar)).exists()) {
          log.error("\nFolder " + tmpvar + " is missing\n");
          GraceExit(1);
        }

        tmpvar = patch + this.dirsep + this.DEF_SCR_FOLDER + this.dirsep + this.DEF_SLIST_FILE;
        if (!(new File(tmpvar)).exists()) {
          log.error("\nFile " + tmpvar + " is missing\n");
          GraceExit(1);
        }

      }

      ExtractFiles(patch);
    }
  }

  /**
   * Picks the "%"-prefixed entries of SqlPatch.lst, which ApplyPatch skips. For each one it calls
   * copy and appends the name to the server list; a non-zero result from either step ends the
   * process with status 1.
   */
  private void ExtractFiles(String patch)
  {
    String[] FileList = (String[])null;
    String tmpvar = patch + this.dirsep + this.DEF_SCR_FOLDER + this.dirsep + this.DEF_SLIST_FILE;

    BufferedReader LSTFILE = null;
    try {
      LSTFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(tmpvar))));
      Vector<String> fList = new Vector<String>();
      
      String input = null;
      while ((input = LSTFILE.readLine()) != null) {
        input = input.trim();
        // Text from "#" on is a comment and only the first space-separated token counts, so
        // "%srv1.sql  # note" yields srv1.sql.
        int endIndex = input.indexOf(35);
        if (endIndex != -1) {
          input = input.substring(0, endIndex);
        }
        int idx = input.indexOf(32);
        if (idx != -1) {
          input = input.substring(0, idx);
        }
        if ((input == null) || ("".equals(input)) || (!input.startsWith("%")))
          continue;
        input = input.substring(1);
        fList.add(input);
      }

      FileList = fList.toArray(new String[fList.size()]);

      LSTFILE.close();
    }
    catch (Exception e) {
      log.error("\nUnable to open file " + tmpvar + " file, Cannot proceed further ...");
      GraceExit(1);
    }
    if (FileList != null)
    {
      for (int i = 0; i < FileList.length; ++i) {
        String script = "";
        script = FileList[i];

        tmpvar = patch + this.dirsep + this.DEF_SCR_FOLDER + this.dirsep + script;

        if (copy("$tmpvar", "$SCHDIR") != 0) {
          log.error("\nError occured while extracting " + tmpvar + "\n");
          GraceExit(1);
        }
        tmpvar = this.SCHDIR + this.dirsep + this.DEF_SCH_FILE;

        if (!OSExec("echo " + script + " >> " + tmpvar)) {
          log.error("\n--Error occured setting " + 
            tmpvar + " for " + patch + "\n");
          GraceExit(1);
        }
      }
    }
  }

  /**
   * Prompts for connection details when -d is missing and stores them in opt_d, in the
   * comma-separated form the constructor splits. The Oracle path needs a console to read the
   * hidden password, and it sets have_password.
   */
  private void IntMode() {
	  String opt = "";
	  
      try {
       	if ("ORACLE".equalsIgnoreCase(targetDbType)) {
          log.info("\n\nEnter the username that owns the schema: ");
          opt = in.readLine();
          opt_d = opt;
        if (!checkString(opt)) {
        	printHelp(getCommandLineOptions(), 80, "DB Patch Help", "End of DB Patch Help  ", 3, 5, true, System.out);
        	System.exit(1);
        }
          char[] passwordChars = console.readPassword("\nEnter the password for the " + opt + " user:  ");	 
          String Pswd = "";
          int i;
          for (i = 0; i < passwordChars.length; i++) {
            Pswd = Pswd + passwordChars[i];
          }
          Arrays.fill(passwordChars, ' ');
          SchPwd = Pswd;
          have_password = true;
          opt = console.readLine("\n\nEnter the name of the Oracle Database Connection String: ");
          log.info("\n\nEnter the name of the Oracle database: ");
          opt = in.readLine();
          // opt_d becomes "user,connect", where connect is the line just read from standard input;
          // checkConnectionString then requires at least three ":" parts, for example
          // dbhost:1521:CIS.
          opt_d = opt_d + "," + opt;
          if (!checkString(opt)) {
              log.error(" You need to enter the name of the Oracle Database Connection String");
              System.exit(1);
          } else {
        	  checkConnectionString(opt);  
          }
          } else if ("DB2".equalsIgnoreCase(targetDbType)) {
       	 // The DB2 and SQL Server paths build four comma-separated fields: user, password,
       	 // location or ODBC name, and schema or database.
       	 log.info("\n\nEnter the name of a DB2 user with read-write privileges on the schema: ");
        opt = in.readLine();
        opt_d = opt;

        opt = new String(console.readPassword("\nEnter the password for the " + opt + " user: "));
        opt_d = opt_d + "," + opt;

        log.info("\n\nEnter the location: ");
        opt = in.readLine();
        opt_d = opt_d + "," + opt;

        log.info("\n\nEnter the schema name: ");
        opt = in.readLine();
        opt_d = opt_d + "," + opt;
       	} else if ("ODBC".equalsIgnoreCase(targetDbType)) {
       	 log.info("\n\nEnter the name of the MS SQL Server administrator account:  ");
        opt = in.readLine();
        opt_d = opt;

        opt = new String(console.readPassword("\n\nEnter the password for MS SQL Server administrator account:  "));
        opt_d = opt_d + "," + opt;

        log.info("\n\nEnter the name of the ODBC Connection: ");
        opt = in.readLine();
        opt_d = opt_d + "," + opt;

        log.info("\n\nEnter the name of the Database: ");
        opt = in.readLine();
        opt_d = opt_d + "," + opt;
       	}
      }
      catch (IOException e) {
        e.printStackTrace();
      }
   }

   private String dbRegex(String stmt)
   {
     String retString = stmt;
    if ("ODBC".equalsIgnoreCase(targetDbType)) {
       retString = retString.replaceAll("\\@\\@TUGBU_CONCAT\\@\\@", "+");
       retString = retString.replaceAll("\\@\\@TUGBU_NULL\\(([^\\)]+)?\\)\\@\\@", "NULL");
       retString = retString.replaceAll("\\@\\@TUGBU_SYSDATE\\@\\@", "GETDATE()");

     } else     if ("DB2".equalsIgnoreCase(targetDbType)) {
       retString = retString.replaceAll("\\@\\@TUGBU_CONCAT\\@\\@", "||");
       retString = retString.replaceAll("\\@\\@TUGBU_NULL\\(([^\\)]+)?\\)\\@\\@", "CAST\\(NULL AS \\1\\)");
       retString = retString.replaceAll("\\@\\@TUGBU_SYSDATE\\@\\@", "current date");

     } else {
       retString = retString.replaceAll("\\@\\@TUGBU_CONCAT\\@\\@", "||");
       retString = retString.replaceAll("\\@\\@TUGBU_NULL\\(([^\\)]+)?\\)\\@\\@", "NULL");
       retString = retString.replaceAll("\\@\\@TUGBU_TODATE\\(([^\\)]+)?\\)\\@\\@", "TO_DATE\\($1\\)");
       retString = retString.replaceAll("\\@\\@TUGBU_SYSDATE\\@\\@", "SYSDATE");
     }
     return retString;
   }

   /**
    * Applies one patch: opens its log, copies its language lines, reuses or creates its
    * CI_UT_INSTL row, then runs each script in SqlPatch.lst. A detail row is inserted for each
    * script and closed as done or failed. Statements of one script share a transaction that
    * commits at the end of the script, or rolls back if the script fails.
    */
   private void ApplyPatch(String patch)
   {
     String script = "";
     String[] FileList = (String[])null;
     boolean prosql = false;
     String stmt = "";
     String tmpstr = "";
     String opt = "";
     int chk = 0;

     log.info("\nApplying " + patch + " ...\n");
     CreateLogFile(patch);

     // The patch's language lines are appended to the shared file in the log folder, which is
     // reopened in append mode for each line; a missing patch file is logged, and the patch still
     // proceeds.
     String tmpvar = patch + this.dirsep + this.DEF_LANG_FILE;
     String tmpvar1 = this.LOGDIR + this.dirsep + this.DEF_LANG_FILE;
     log.info("\n--Copying language information");
     try {
       LogFH.append(" ");
       LogFH.append("\n--Copying language information \n");
     }
     catch (IOException f) {
       f.printStackTrace();
     }
     File patchApplyLangFile = new File(tmpvar1);
     File patchLangFile = new File(tmpvar);
     DataInputStream in = null;
     BufferedReader br = null;
     BufferedWriter out = null;
     FileWriter filestream = null;
     try {
       FileInputStream fstream = new FileInputStream(patchLangFile);

       in = new DataInputStream(fstream);
       br = new BufferedReader(new InputStreamReader(in));
       String strLine;
 
       while ((strLine = br.readLine()) != null) {
         filestream = new FileWriter(patchApplyLangFile, true);
         out = new BufferedWriter(filestream);
         out.write(strLine);
         out.write("\n");
         out.close();
       }
       in.close();
     }
     catch (Exception e)
     {
       log.error("\nError occured while setting up language file\n");
     }

     // A CI_UT_INSTL row for this patch without END_DTTM means an earlier run was interrupted: its
     // id is reused and numbering continues after its last detail row. Otherwise a new row is
     // created, starting at sequence 1.
     this.LogId = 0;
     this.SeqNum = 0;

     CheckRestart(patch);
     if (this.LogId != 0)
       GetNextSeqNum();
     else
     {
       CreateLogRecord(patch);
       this.SeqNum = 1;
     }

     tmpvar = patch + this.dirsep + this.DEF_SCR_FOLDER + this.dirsep + this.DEF_SLIST_FILE;

     BufferedReader LSTFILE = null;
     try {
       LSTFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(tmpvar))));
     }
     catch (Exception e) {
       log.error("\nUnable to open file " + tmpvar + " file, Cannot proceed further ...");
       GraceExit(1);
     }
     Vector<String> fList = new Vector<String>();

     String input = null;
     try {
       while ((input = LSTFILE.readLine()) != null) {
         input = input.trim();
         // Each list line keeps the text before "#" and only its first token. Blank entries and
         // "%" server-side entries are left out, and a leading "*" marks a script that is skipped
         // once any completed run of that name exists.
         int endIndex = input.indexOf(35);
         if (endIndex != -1) {
           input = input.substring(0, endIndex);
         }
         int idx = input.indexOf(32);
         if (idx != -1) {
           input = input.substring(0, idx);
         }
         if ((input == null) || ("".equals(input))) {
           continue;
         }
         if (input.startsWith("%")) {
           continue;
         }
         fList.add(input);
       }

       FileList = (String[])fList.toArray(new String[fList.size()]);

       LSTFILE.close();
     } catch (IOException e) {
       e.printStackTrace();
     }

     String v_srno = "";
     String v_verid = "";
     String aref = "";

     for (int i = 0; i < FileList.length; ++i) {
       script = FileList[i];

       log.debug("Applying script: " + script);

       if (script.startsWith("*")) {
         script = script.substring(1);

         // The detail row is inserted before the skip test, so a skipped script still leaves a
         // completed row for this run.
         CreateScriptRecord(script.toUpperCase(), patch);
         stmt = "SELECT 1 FROM CI_UT_INSTL_DTL WHERE UPPER(SCRIPT_FILE_NAME) = UPPER('" + script + "') AND END_DTTM IS NOT NULL";
         try {
           chk = Integer.parseInt(ExecuteSql(stmt)[0]);
         } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
          chk = 0;
         }
         stmt = "";
         if (chk != 0) {
           log.debug("\n--Skipping " + script + " ..");
           UpdateScriptRecord(true);
          continue;
         }
       }
       else {
         CreateScriptRecord(script.toUpperCase(), patch);
         // Without "*", the script is skipped only when its first completed record came from this
         // same patch name at this patch's VERSION. A record made under another patch name or at
         // another version lets the script run again.
         stmt = "SELECT B.SR_NO FROM CI_UT_INSTL_DTL A,CI_UT_INSTL B WHERE A.INSTL_LOG_ID = B.INSTL_LOG_ID AND UPPER(A.SCRIPT_FILE_NAME) = UPPER('" + script + "') AND A.END_DTTM IS NOT NULL";
         try {
           v_srno = "";
           v_srno = ExecuteSql(stmt)[0];
         } catch (ArrayIndexOutOfBoundsException e) {
         }
         stmt = "SELECT B.TARGET_VER_ID FROM CI_UT_INSTL_DTL A,CI_UT_INSTL B WHERE A.INSTL_LOG_ID = B.INSTL_LOG_ID AND UPPER(A.SCRIPT_FILE_NAME) = UPPER('" + script + "') AND A.END_DTTM IS NOT NULL";
         try {
           v_verid = "";
           v_verid = ExecuteSql(stmt)[0];
         } catch (ArrayIndexOutOfBoundsException e) {
         }
         stmt = "";

         // StripVer and StripSR return their argument unchanged, so these are plain
         // case-insensitive string comparisons.
         String stripVerid = StripVer(v_verid);
         String stripVersion = StripVer((String)this.MIni.get(patch).get("VERSION"));
         String stripSrno = StripSR(v_srno);
         String stripPatch = StripSR(patch);

         if ((stripVerid.equalsIgnoreCase(stripVersion)) && (stripSrno.equalsIgnoreCase(stripPatch)))
         {
           log.info("\n--Script " + script + " already applied for " + v_srno + " at version " + v_verid + ". Skipping ...");
           UpdateScriptRecord(true);
           continue;
         }
       }

       tmpvar = patch + this.dirsep + this.DEF_SCR_FOLDER + this.dirsep + script;

       if (!(new File(tmpvar)).exists()) {
         log.error("\nFile " + tmpvar + " file missing, Cannot proceed further ...");

         GraceExit(1);
       }

       BufferedReader SQLFILE = null;
       try {
         log.debug("Opening file: " + tmpvar);

         SQLFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(tmpvar))));
       }
       catch (Exception e) {
         log.error("\nUnable to open " + tmpvar + " file, Cannot proceed further ...");

         GraceExit(1);
       }
       String actstr = "";
       String trimstr = "";

       // With -s, each script first sets the client information to the patch name and usr through
       // cdx_app_context_pkg; dev is reset afterwards, so only -s repeats this for the next
       // script.
       if (opt_s) {
       	this.dev = "Y";
       	this.chginfo = patch;
       }

       if ("Y".equalsIgnoreCase(this.dev)) {
         log.debug("Calling cdx_app_context_pkg.set_client_info()...");
         this.splstmt = "BEGIN\n";
         this.splstmt += "cdx_app_context_pkg.set_client_info ('" + this.chginfo + "','" + this.usr + "');\n";
         this.splstmt += "END;\n";
         ExecuteSql(this.splstmt);
         this.splstmt = "";
         this.dev = "N";
       }

       try {
         while ((input = SQLFILE.readLine()) != null) {
           log.debug("SQLFILE input Line: " + input);
           log.debug("-----------------------------------------------");
           log.debug("SQLFILE statement: " + stmt);
           log.debug("-----------------------------------------------");
           actstr = input;          
           trimstr = actstr.trim();

          // Outside a statement, blank and comment lines are skipped, and a statement starts only
          // at a ResWord keyword other than SELECT or SET. "insert into t values (1);" starts one,
          // while a top-level SELECT line is ignored.
          if (!prosql) {
             if (("".equals(trimstr)) || (trimstr.startsWith("#")) || (trimstr.startsWith("--")))
             {
               continue;
             }

             String[] allwords = trimstr.split(" ");
             
             // A trailing ";" on the first word is removed so that "COMMIT;" still matches its
             // keyword.
             int idx = allwords[0].length() - 1;
             if (allwords[0].charAt(idx) == ';') {
               allwords[0] = allwords[0].substring(0, idx);
             }

             log.debug("allwords[0]: " +allwords[0]);
             log.debug("ResWord: " +this.ResWord.get(allwords[0].toUpperCase()));
             if ((this.ResWord.get(allwords[0].toUpperCase()) != null) && (!"SELECT".equalsIgnoreCase(allwords[0].toUpperCase())) && (!"SET".equalsIgnoreCase(allwords[0].toUpperCase())))
             {
               prosql = true;
               actstr = actstr.trim();
             }
           }

           if (!prosql) {
             continue;
           }

           log.debug("Inside prosql loop...");

           // Lines are collected, each followed by a space and a newline, until a line that is
           // only "/"; that line ends and runs the statement and is not kept itself.
           if (!"/".equals(trimstr)) {
             stmt = stmt + actstr + " " +"\n";
           }
           if (!"/".equals(trimstr))
           {
             continue;
           }
           // On DB2 the last character of the trimmed statement is removed before it runs.
           if ("DB2".equalsIgnoreCase(targetDbType)) {
             stmt = stmt.trim();
             int idx = stmt.length() - 1;
             stmt = stmt.substring(0, idx);
           }

           // tmpstr is an upper-cased, single-spaced copy used only for classification; copyOf
           // pads it with nulls to at least three words, so the index checks below do not throw.
           tmpstr = stmt.toUpperCase();
           tmpstr = tmpstr.replaceAll("\n", " ");
           tmpstr = tmpstr.replaceAll(" +", " ");
           tmpstr = tmpstr.replaceAll("^ +", "");

           String[] tmparr = tmpstr.split(" ");
           tmparr = Arrays.copyOf(tmparr, Math.max(tmparr.length, 3));

           // Only the first test requires CREATE; the others look at the second and third words
           // alone. "CREATE OR REPLACE VIEW v" matches through OR REPLACE, and "CREATE SEQUENCE s"
           // matches through SEQUENCE.
           if ((("CREATE".equalsIgnoreCase(tmparr[0])) && ("TABLE".equalsIgnoreCase(tmparr[1]))) || ((("GLOBAL".equalsIgnoreCase(tmparr[1])) && ("TEMPORARY".equalsIgnoreCase(tmparr[2])))) || (("MATERIALIZED".equals(tmparr[1])) && ("VIEW".equalsIgnoreCase(tmparr[2]))) || (("OR".equalsIgnoreCase(tmparr[1])) && ("REPLACE".equalsIgnoreCase(tmparr[2]))) || ("SEQUENCE".equalsIgnoreCase(tmparr[1])) || ("VIEW".equalsIgnoreCase(tmparr[1])))
           {
             this.ddl_chk = true;
           }

           this.DoNotAbort = true;
           // On SQL Server, UPDATECLOB and UPDATETEXT statements are discarded without being run.
           if ((("UPDATECLOB".equalsIgnoreCase(tmparr[0])) && ("ODBC".equalsIgnoreCase(targetDbType))) || (("UPDATETEXT".equalsIgnoreCase(tmparr[0])) && ("ODBC".equalsIgnoreCase(targetDbType))))
           {
             this.DoNotAbort = false;
             this.error = false;
             stmt = "";
             prosql = false;

           }
           else
           {
            // UPDATECLOB runs as a plain UPDATE. UPDATETEXT goes to ExecuteTextSql, which binds
            // the text after @@CLOBVALUE= to the statement's single placeholder.
            stmt = dbRegex(stmt);
            log.debug("Executing SQL:\n" + stmt);

             if ("UPDATECLOB".equalsIgnoreCase(tmparr[0])) {
               stmt = stmt.replace("UPDATECLOB", "UPDATE");
               ExecuteSql(stmt); } else {
               if ("UPDATETEXT".equalsIgnoreCase(tmparr[0])) {
                 stmt = stmt.replace("UPDATETEXT", "UPDATE");

                 ExecuteTextSql(stmt);
               }
               else {
                 ExecuteSql(stmt);
               }

             }

             this.DoNotAbort = false;

             // With -i, or after success, the collector resets and parsing continues; otherwise
             // the rest of the file is not read.
             if ((opt_i) || (!this.error)) {
               this.error = false;
               stmt = "";
               prosql = false;
               continue;
             }

             break;
           }
         }
        SQLFILE.close();
         // All statements of a script commit together because auto-commit is off; -i clears errors
         // after each statement, so under -i the script always reaches this COMMIT.
         if (!this.error) {
           ExecuteSql("COMMIT");

           UpdateScriptRecord(true);
         }
         else {
           // After a failure the script's uncommitted work is rolled back and the operator
           // chooses. Y decrements i to rerun the same script from its first line, with a new
           // detail row; N marks the detail and log rows failed and exits with status 1. With -q
           // the answer is N.
           ExecuteSql("ROLLBACK");

           log.info("\n\nError Occured, Do you want to start with the same SQL script again (Y/N)? ");
           for (opt = opt_q ? "N" : this.in.readLine(); (!"Y".equalsIgnoreCase(opt)) && (!"N".equalsIgnoreCase(opt)); opt = this.in.readLine()) {
             log.info("\n\nError Occured, Do you want to start with the same SQL script again (Y/N)? ");
           }

           if ("Y".equalsIgnoreCase(opt)) {
             opt = "";
             this.error = false;
             stmt = "";
             prosql = false;
             --i;
             continue;
           }

           if (!"Y".equalsIgnoreCase(opt)) {
             UpdateScriptRecord(false);
             UpdateLogRecord(false);
             LogFH.append("--Error Occured, Process being aborted ... \n");
             LogFH.append(" ");

             GraceExit(1);
           }

         }

       } catch (IOException e) {
         e.printStackTrace();
       }
     }

     // Marks the CI_UT_INSTL row complete and closes this patch's log file.
     UpdateLogRecord(true);
     CloseLogFile(patch);
   }

   /**
    * Opens LOGDIR/log<patch>.log for appending (patch SF100 gives logSF100.log) and writes the
    * start banner; if opening fails, LogFH keeps its previous value.
    */
   private void CreateLogFile(String patch)
   {
     String tmpvar = this.LOGDIR + this.dirsep + "log" + patch + ".log";
    
     log.info("Writing to log file: " + tmpvar);
     try
     {
       log.info("");
       this.LogFH = new BufferedWriter(new FileWriter(tmpvar, true));
     }
     catch (IOException e) {
       log.error("\n: Unable to open the log file " + tmpvar + "\n");
     }

     InitializeLog(patch);
   }

   /**
    * Opens the named log in LOGDIR for appending and makes it the current LogFH, without writing a
    * banner.
    */
   private void CreateLogFileSecurity(String logname)
   {
     String tmpvar = this.LOGDIR + this.dirsep + logname;
    

     try
     {
       this.LogFH = new BufferedWriter(new FileWriter(tmpvar, true));
     }
     catch (IOException e) {
       log.error("\n: Unable to open the log file " + tmpvar + "\n");
     }
   }
   /**
    * Writes the completion banner with the local time to both the logger and the file, then closes
    * the file; write errors are ignored.
    */
   private void CloseLogFile(String patch) {
	String CurrDTTM = GetCurrDTTM();
	log.info("\n\n\n-----------------------------------------------------------");
	log.info("\n--Patch " + patch + " applied successfully at " + CurrDTTM);
	log.info("\n---------------------------------------------------------------\n");
	if (LogFH != null) {
	try {
		LogFH.append("\n\n\n-----------------------------------------------------------");
		LogFH.append("\n--Patch " + patch + " applied successfully at " + CurrDTTM);
		LogFH.append("\n---------------------------------------------------------------\n");
		LogFH.close();
	} catch(IOException e) {
	}
	}
   }

   private void InitializeLog(String patch) {
	String CurrDTTM = GetCurrDTTM();
	log.info("\n\n\n-----------------------------------------------------------");
	log.info("\n--Applying patch " + patch + " at " + CurrDTTM);
	log.info("\n---------------------------------------------------------------\n");
	try {
		LogFH.append("\n\n\n-----------------------------------------------------------");
		LogFH.append("\n--Applying patch " + patch + " at " + CurrDTTM);
		LogFH.append("\n---------------------------------------------------------------\n");
	} catch (IOException e) {
		e.printStackTrace();
	}
   }

   /**
    * Status 0 and 2 commit, close the connection and the log file, and return to the caller. Any
    * other status rolls back, closes, and calls System.exit(1); exceptions raised while closing
    * are swallowed.
    */
   private void GraceExit(int Stat)
   {
   try {
	   if (Stat == 0) {
	       log.debug("\nProcess Completed Sucessfully, Now Exiting ...\n");
	       disconnectFromDb(0);
	       if (LogFH != null) {
	      	 LogFH.close();
	       }
	   } else if (Stat == 2) {
	       disconnectFromDb(0);
	       if (LogFH != null) {
	   	 LogFH.close();
			}
	   
	   } else { 
	       log.error("\n\n--Error Occured, Process being aborted ...");
	       disconnectFromDb(1);
	       if (LogFH != null) {
	      	 LogFH.close();
	       }
	       
	       System.exit(1);
	   }
   } 
   	catch (Exception f) {
}
   }
   /**
    * Local time as month-day-year with a 24-hour clock, used in the banners.
    */
   private String GetCurrDTTM() {
		Date date = new Date();
		Format formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		String strDate = formatter.format(date);

		return strDate;
  }

   /**
    * For each listed patch, reads its sfix.ini into MIni and its prerequisites into MPreReq. It
    * also records the owner's installed version and checks it against the patch's VERSION; a
    * missing file, a missing required key or a version mismatch exits with status 1.
    */
   private void loadParFile()
   {
     String[] ParArr = (String[])null;
     String ParKey = "";
     String tmpvar = "";

     String dbowner = "";

     Iterator itr = this.MPatch.keySet().iterator();

     while (itr.hasNext()) {
       String patch = (String)itr.next();
       tmpvar = patch + this.dirsep + this.DEF_INI_FILE;
       BufferedReader INIFILE = null;
       try
       {
         INIFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(tmpvar))));
         HashMap parMap = new HashMap();

         String input = null;
        while ((input = INIFILE.readLine()) != null) {
           input = input.trim();
           // Text from "#" on is removed before parsing, and only lines with text on both sides of
           // "=" are kept. The value is the text between the first and second "=" and keeps its
           // surrounding spaces.
           input = input.replaceAll("#.*", "");

           if ((input.startsWith("#")) || (input.startsWith("--"))) {
             continue;
           }

           input = input.trim();
           if ((input == null) || ("".equals(input))) {
             continue;
           }

          Pattern p = Pattern.compile(".+=.+", 2);
           Matcher m = p.matcher(input);

           if (!m.matches()) {
             continue;
           }

           ParArr = input.split("=");
           ParKey = ParArr[0].trim().toUpperCase();
          
           parMap.put(ParKey, ParArr[1]);
      
           this.MIni.put(patch, parMap);
         }
         INIFILE.close();
       }
       catch (IOException e) {
         log.error("\nUnable to open the file " + tmpvar + "\n");
         GraceExit(1);
       }

       // VERSION, PREREQSR, COREQSR, LANG and OWNER are all required; "*" in PREREQSR, COREQSR or
       // LANG means there is none.
       if ((this.MIni.get(patch).get("VERSION") == null) || (this.MIni.get(patch).get("PREREQSR") == null) || (this.MIni.get(patch).get("COREQSR") == null) || (this.MIni.get(patch).get("LANG") == null) || (this.MIni.get(patch).get("OWNER") == null))
       {
         log.error("\nParameter File " + tmpvar + " has invalid format\n");

         GraceExit(1);
       }

       dbowner = (String)this.MIni.get(patch).get("OWNER");
       // The owner's installed RELEASE_ID, without suffix, must equal the patch's VERSION ignoring
       // case; otherwise the run exits with status 1.
       this.DbVersions.put(dbowner, getDbVer(dbowner, 0));

       if (!StripVer(this.DbVersions.get(dbowner)).equalsIgnoreCase(StripVer((String)this.MIni.get(patch).get("VERSION"))))
       {
         log.error("\nPatch in " + patch + " is meant for " + this.MIni.get(patch).get("VERSION") + "\n");

         GraceExit(1);
       }

       String prereq = "";

       if (this.MIni.get(patch).get("PREREQSR") != null) {
         // PREREQSR=SF1,SF2 gives MPreReq entries SF1 and SF2; "*" becomes a single "*" entry,
         // which sorting and validation bypass by testing for "*" first.
         String[] prereqsr = ((String)this.MIni.get(patch).get("PREREQSR")).split(",");

         HashMap pre = new HashMap();
         for (int i = 0; i < prereqsr.length; ++i) {
           prereq = prereqsr[i];

           pre.put(prereq, "1");
           this.MPreReq.put(patch, pre);
         }
       }
     }
   }

   /**
    * Returns its argument unchanged; callers compare versions through it.
    */
   private String StripVer(String ver) {
     return ver;
   }

   private String StripSR(String SR) {
     return SR;
   }

   /**
    * Reads the patch list from -p or CDXPatch.ini: one patch folder name per line, with "#" and
    * "--" comment lines and any trailing "#" text ignored. Each name enters MPatch with status
    * "0", and duplicate names collapse into one entry. An empty list ends the process with status
    * 0; a missing folder, sfix.ini or CDXPatch.lang only produces a warning here.
    */
   private void loadPatchList()
   {
     BufferedReader LSTFILE = null;
     if (opt_p != null)
     {
     	try {
         LSTFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(opt_p))));
       } catch (Exception e) {
         log.error("\nUnable to open the file " + opt_p + "\n");
         System.exit(1);
       }

     } else {
       try {
    	   log.debug("Opening file: " + DEF_LIST_FILE);
         LSTFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(DEF_LIST_FILE))));
       }
       catch (Exception e) {
         log.error("\nUnable to open the file " + DEF_LIST_FILE + "\n");
         printHelp(getCommandLineOptions(), 80, "DB Patch Help", "End of DB Patch Help  ", 3, 5, true, System.out);
       }
     }
     int chk = 0;

     String input = null;
     try {
       while ((input = LSTFILE.readLine()) != null) {
         input = input.trim();
         log.debug(DEF_LIST_FILE + ": " + input);

         if ((input.startsWith("#")) || (input.startsWith("--"))) {

           continue;
         }

         int endIndex = input.indexOf(35);
         if (endIndex != -1) {
           input = input.substring(0, endIndex);
         }

         input = input.trim();
         if ((input == null) || ("".equals(input))) {

           continue;
         }

         chk = 1;
         this.MPatch.put(input, "0");
        
       }

       LSTFILE.close();
     } catch (IOException e) {
       e.printStackTrace();
     }

     if (chk == 0) {
       log.info("\nNo patch for processing ...\n");
       System.exit(0);
     }
     Iterator itr = this.MPatch.keySet().iterator();
    
     while (itr.hasNext()) {
       String patch = (String)itr.next();
   
       if (!(new File(patch)).exists()) {
         log.warn("\nFolder for " + patch + " is missing\n");
       }

       String tmpvar = patch + this.dirsep + this.DEF_INI_FILE;
       if (!(new File(tmpvar)).exists()) {
         log.warn("\nFile " + tmpvar + " is missing\n");
       }

       tmpvar = patch + this.dirsep + this.DEF_LANG_FILE;
       if (!(new File(tmpvar)).exists())
         log.warn("\nFile " + tmpvar + " is missing\n");
     }
   }

   /**
    * Keeps only lines with at least four ":"-separated fields: "a:b:c:d" stores key "A:B:C" with
    * value "d", and any fields after the fourth are dropped.
    */
   private void LoadIgError()
   {
     String[] ErrArr = (String[])null;
     String ErrKey = "";
     String input = null;

     try {
       while ((input = ERRFILE.readLine()) != null) {
         input = input.trim();

         if ((input.startsWith("#")) || (input.startsWith("--")))
         {
           continue;
         }

         Pattern p = Pattern.compile(".+:.+:.+:.+", 2);
         Matcher m = p.matcher(input);

         if (!m.matches()) {
           continue;
         }

         ErrArr = input.split(":");

         ErrKey = ErrArr[0] + ":" + ErrArr[1] + ":" + ErrArr[2];

         ErrKey = ErrKey.trim().toUpperCase();

         this.IgError.put(ErrKey, ErrArr[3]);
       }
       
     }
     catch (IOException e)
     {
       e.printStackTrace();
       log.error("Unable to process: " + ERRFILE + e.toString());
     }
   }

   /**
    * For each listed patch, checks whether it has already been applied and whether its
    * prerequisites and co-requisite are satisfied; any requisite that is neither applied nor
    * listed ends the run with status 1.
    */
   private void ValidatePatches() {
     int chk = 0;
     String sql = "";

    Iterator itr = this.MPatch.keySet().iterator();
   
    while (itr.hasNext()) {
       String patch = (String)itr.next();
       chk = 0;

       sql = "SELECT 1 FROM CI_UT_INSTL WHERE SR_NO = '" + patch + "' AND END_DTTM IS NOT NULL";
       
       try
       {
         chk = Integer.parseInt(ExecuteSql(sql)[0]);
       }
       catch (Exception e) {
         chk = 0;
       }

       // Without -r, a patch already completed in CI_UT_INSTL is marked "1", which keeps it out of
       // LPatch.
       if ((chk != 0) && (!opt_r)) {
        log.info("\nFix for " + patch + " already applied. To be skipped...\n");
  
         this.MPatch.put(patch, "1");
       }

       if (!"*".equals(this.MIni.get(patch).get("PREREQSR")))
       {
        Iterator itr2 = this.MPreReq.get(patch).keySet().iterator();
              while (itr2.hasNext()) {
           String prereq = (String)itr2.next();

           chk = 0;

           sql = "SELECT 1 FROM CI_UT_INSTL WHERE SR_NO = '" + 
             prereq + "' AND END_DTTM IS NOT NULL";
           
           try
           {
             chk = Integer.parseInt(ExecuteSql(sql)[0]);
           } catch (Exception e) {
             chk = 0;
           }
           // A prerequisite passes when it has a completed CI_UT_INSTL row or is named in the
           // list, whatever its status there; any other prerequisite exits with status 1.
           if ((chk == 1) || (this.MPatch.get(prereq) != null)) continue;
           log.warn("\nFix for " + prereq + " is a pre-requisite for " + patch + ". Apply it before this fix or include it in this package\n");

           GraceExit(1);
         }
       }

       // COREQSR is a single name and is not split on commas; it passes on a completed row or a
       // listing, and "*" skips the check.
       if ("*".equals(this.MIni.get(patch).get("COREQSR"))) continue;
       {
       chk = 0;
        sql = "SELECT 1 FROM CI_UT_INSTL WHERE SR_NO = '" + 
           this.MIni.get(patch).get("COREQSR") + "' AND END_DTTM IS NOT NULL";
	
         try
         {
           chk = Integer.parseInt(ExecuteSql(sql)[0]);
         } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
           chk = 0;
         }
         if ((chk == 1) || (this.MPatch.get(this.MIni.get(patch).get("COREQSR")) != null)) continue;
         log.warn("\nFix for " + this.MIni.get(patch).get("COREQSR") + " is a co-requisite for " + 
           patch + ". Apply it before this fix or include it in this package\n");

         GraceExit(1);
       }
     }
   }

   /**
    * MAX over no rows yields NULL, which parseInt rejects, so LogId is 0 when no unfinished run
    * exists.
    */
   private void CheckRestart(String patch)
   {
     String sql = "SELECT MAX(INSTL_LOG_ID) FROM CI_UT_INSTL WHERE SR_NO = '" + patch + "' AND END_DTTM IS NULL";
     
     try {
       this.LogId = Integer.parseInt(ExecuteSql(sql)[0]);
     } catch (NumberFormatException e) {
       this.LogId = 0;
     }
   }

   /**
    * Allocates the next id as the table's MAX plus one (1 for an empty table) and inserts a row
    * with status "00", the patch's target VERSION, and the owner's current version as the previous
    * version.
    */
   private void CreateLogRecord(String patch)
   {
     String dbowner = "";
     String retVal = ""; 
     String sql = "SELECT MAX(INSTL_LOG_ID) FROM CI_UT_INSTL";

     try
     {
       this.LogId = Integer.parseInt(ExecuteSql(sql)[0]);
     }
     catch (NumberFormatException e) {
       this.LogId = 0;
     }
     
     this.LogId += 1;
     dbowner = (String)this.MIni.get(patch).get("OWNER");

     sql = "insert into ci_ut_instl(instl_log_id,target_ver_id,upg_count,prev_ver_id,start_dttm,run_status_flg,sr_no,owner_flg) values ( " + this.LogId + ", '" + this.MIni.get(patch).get("VERSION") + "', 1, '" + (String)this.DbVersions.get(dbowner) + "', " + this.SysDateFunc + ", '00', '" + patch + "', '" + dbowner + "' )";
     ExecuteSql(sql);
     ExecuteSql("COMMIT");
   }

   /**
    * Continues after the last detail row of the reused log id; if that id has no detail rows,
    * SeqNum stays at the 0 set by ApplyPatch.
    */
   private void GetNextSeqNum()
   {
     String sql = "SELECT MAX(SEQ_NUM) FROM CI_UT_INSTL_DTL WHERE INSTL_LOG_ID=" + this.LogId;
     
     try
     {
       this.SeqNum = Integer.parseInt(ExecuteSql(sql)[0]);
       this.SeqNum += 1;
     }
     catch (NumberFormatException e)
     {
     }
   }

   /**
    * Inserts a detail row with status "00" at the current SeqNum, commits, then advances SeqNum;
    * UpdateScriptRecord relies on this by updating row SeqNum-1. Always returns 0.
    */
   private int CreateScriptRecord(String ScriptFileName, String patch)
   {
     String sql = "";
     int retval = 0;

     sql = "INSERT INTO CI_UT_INSTL_DTL(INSTL_LOG_ID,SEQ_NUM,SCRIPT_FILE_NAME,START_DTTM,RUN_STATUS_FLG,OWNER_FLG) VALUES ( " + this.LogId + ", " + this.SeqNum + ", '" + ScriptFileName + "', " + this.SysDateFunc + ", '00', '" + (String)this.MIni.get(patch).get("OWNER") + "' )";
     ExecuteSql(sql);
     ExecuteSql("COMMIT");

     ++this.SeqNum;

     return 0;
   }

   /**
    * Must follow CreateScriptRecord. false sets status "01", and true sets "02" plus END_DTTM, on
    * the row numbered SeqNum-1: after row 5 is inserted, SeqNum is 6 and row 5 is updated.
    */
   private void UpdateScriptRecord(boolean SuccFail)
   {
     String sql = "";
     int lastSeq = this.SeqNum - 1;
     String strSeqNum = new Integer(lastSeq).toString();
     if (!SuccFail)
     {
       sql = "UPDATE CI_UT_INSTL_DTL SET RUN_STATUS_FLG='01' WHERE INSTL_LOG_ID=" + 
         this.LogId + " AND SEQ_NUM = " + strSeqNum;
     }
     else sql = "UPDATE CI_UT_INSTL_DTL SET END_DTTM=" + this.SysDateFunc + ", RUN_STATUS_FLG='02' WHERE INSTL_LOG_ID=" + this.LogId + " AND SEQ_NUM = " + strSeqNum;

     ExecuteSql(sql);
     ExecuteSql("COMMIT");
   }

  /**
   * Uses the same status codes on the CI_UT_INSTL row for LogId; END_DTTM is set only on success,
   * which is what CheckRestart and ValidatePatches test.
   */
  private void UpdateLogRecord(boolean SuccFail)
   {
     String sql = "";
     int retval = 0;

     if (!SuccFail)
     {
       sql = "UPDATE CI_UT_INSTL SET RUN_STATUS_FLG='01' WHERE INSTL_LOG_ID=" + this.LogId;
     }
     else sql = "UPDATE CI_UT_INSTL SET END_DTTM=" + this.SysDateFunc + ", RUN_STATUS_FLG='02' WHERE INSTL_LOG_ID=" + this.LogId;

     ExecuteSql(sql);
     ExecuteSql("COMMIT");
   }

   /**
    * Trims, removes every ".", and cuts at the first space, so " 4.3.0 build" gives "430".
    */
   private String strip(String StripMe) {
     String strStrip = StripMe.trim();  
     strStrip = strStrip.replaceAll("\\.", "");
     strStrip = strStrip.replace("^[vV]", "");
     int idx = strStrip.indexOf(32);
     if (idx != -1) {
       return strStrip.substring(0, idx);
     }
    return strStrip;
  }

  /**
   * Opens an Oracle thin JDBC connection to "jdbc:oracle:thin:@" plus the connect string (for
   * example dbhost:1521:CIS) with auto-commit off. A connection failure exits with status 1, and
   * every other database type exits with status 1 here.
   */
  private void connectToTargetDb(String targetUser, String targetPwd, String targetDbName)
  {
    if ("ORACLE".equalsIgnoreCase(targetDbType))
    {
      log.debug("\n\nConnecting to the Target Database ...");
      log.debug("\nUser Name      : " + targetUser);
      log.debug("\nDatabase Name  : " + targetDbName);

      // LOGDIR starts as the user name so that CreateLogDir can add its numeric suffix.
      this.LOGDIR = targetUser;
      Properties connectionProps = new Properties();
      connectionProps.put("user", targetUser);
      connectionProps.put("password", targetPwd);

      try {
        Class.forName("oracle.jdbc.driver.OracleDriver");
      }
      catch (ClassNotFoundException e) {
        e.printStackTrace();
        log.error("Unable able to find class " + e.toString());
      }

      String url = "jdbc:oracle:thin:@" + targetDbName;
      try
      {
        log.debug("connection properties: user=" + connectionProps.getProperty("user"));
        log.debug("target db name : " + targetDbName);
        log.debug("url : " + url);
        conn = DriverManager.getConnection(url, connectionProps);
      	log.debug("connection : " + conn);
        conn.setAutoCommit(false);
      } catch (SQLException e) {
        log.error("\nCouldn't connect to database " + targetDbType + " " + targetDbName + " " + targetUser + ": ");
        e.printStackTrace();
	log.debug("connection properties: user=" + connectionProps.getProperty("user"));
        log.debug("target db name : " + targetDbName);
	log.debug("connection : " + conn);
        System.exit(1);
      }
    }
    else
    {
      // DB2 and MSSQL connectivity is not supported
      log.error("\nCouldn't connect to database " + targetDbType + ": only Oracle is supported");
      System.exit(1);
    }
  }

  /**
   * 0 commits and 1 rolls back, then the connection is closed; SQL errors are ignored.
   */
  private void disconnectFromDb(int RollComm) {
	  try {
    if (RollComm == 0) {
			conn.commit();
		}
    if (RollComm == 1) {
			conn.rollback();
		}
	conn.close();
	  } catch(SQLException e) {
		  
	  }
  }

   /**
    * Returns 1 without querying when the login is the schema owner or the type is not Oracle.
    * Otherwise it returns the number of DBA entries among the session roles, counting a null or
    * non-numeric result as 1.
    */
   private int CheckDBARole()
   {
     int retVal = 1;

     if ((!this.targetUser.equalsIgnoreCase(this.SchOwner)) && ("ORACLE".equals(this.targetDbType)))
     {
       String sql = "select count(*) from session_roles where role='DBA'";
     
       try { retVal = Integer.parseInt(ExecuteSql(sql)[0]);
       } catch (NumberFormatException e) {
         retVal = 1;
       }
     }
     return retVal;
   }

   private void ExecuteTextSql(String sql)
   {
     String stmt = sql;
     String[] tmparr = stmt.split("\\@\\@CLOBVALUE\\=");
     String update = tmparr[0];
     String clob = tmparr[1];
     try {
        PreparedStatement statement = conn.prepareStatement(update);
  	    statement.setString(1, clob);
        statement.executeUpdate();
        if (statement != null) {
          statement.close();
        }
     }
     catch (SQLException e) {
       this.error = true;
       log.error("\n--ERROR:  " + e.toString());
       log.error("occured while executing sql statement:  " + update + " bind statement" + clob + "\n" + "\n");
       try
       {
         LogFH.append(" ");
         LogFH.append("--ERROR: " + e.toString() + "\n");
         LogFH.append("    occured while executing " + update + " bind statement" + clob + "\n" + "\n");
       }
       catch (IOException f) {
         f.printStackTrace();
       }
     }
   }

   /**
    * Runs with logAction false, so the statement is not echoed into the log file.
    */
   private String[] ExecuteSql(String sql) {
     return ExecuteSql(sql, false);
   }

   /**
    * Routes on the type code of the first space-separated word. SELECT and SET run as queries and
    * return the first row's columns as strings: an empty array for no row, and null entries for
    * NULL columns ("SELECT MAX(ID) FROM T" on an empty table gives [null]). Other statements run
    * through a prepared statement and return an empty array, or ["1"] after COMMIT. On
    * SQLException the method sets error, writes the message to LogFH and returns what it has
    * collected.
    */
   private String[] ExecuteSql(String sql, boolean logAction)
   {
     String stmt = sql;
     String stmttype = "";
     String firstword = "";
     String[] splitLine = stmt.split(" ");
     firstword = splitLine[0].toUpperCase();
     stmttype = (String)this.ResWord.get(firstword);
     ArrayList aList = new ArrayList();
     log.debug("Executing sql: " + stmt);
     try
     {
       // Callers index [0] and catch ArrayIndexOutOfBoundsException for a missing row, or
       // NumberFormatException for a NULL value.
       if (("S".equalsIgnoreCase(stmttype)) || ("SE".equalsIgnoreCase(stmttype))) {
       Statement statement = conn.createStatement();
       if (!validateSql(sql)) return null;
         ResultSet rs = statement.executeQuery(sql);
         ResultSetMetaData rsmeta = rs.getMetaData();
         int colCount = rsmeta.getColumnCount();
         if (rs.next()) {
           aList = new ArrayList();
           for (int i = 1; i <= colCount; ++i) {
             aList.add(rs.getString(i));
           }
         }

        rs.close();
        statement.close();

         return (String[])aList.toArray(new String[aList.size()]);
       }

       // This branch is taken only while ApplyPatch holds the client-info block in splstmt.
       if (!"".equals(this.splstmt)) {
         Statement statement = conn.createStatement();
         ResultSet rs = statement.executeQuery(sql);
         ResultSetMetaData rsmeta = rs.getMetaData();
         int colCount = rsmeta.getColumnCount();
         if (rs.next()) {
           aList = new ArrayList();
           for (int i = 1; i <= colCount; ++i) {
             aList.add(rs.getString(i));
           }

         }

         if (logAction) {
        	 log.debug("\n" + stmt + ";");

         }

         rs.close();
       }

       // logAction echoes the statement, followed by ";", into the current log file;
       // GenerateSecurity uses this.
       if (logAction) {
    	 	log.debug("\n" + stmt + ";");
         if (LogFH != null) {
           try {
             LogFH.append(stmt + "\n" + ";" + "\n");
           } catch (IOException f) {
        	   f.printStackTrace();
           }
         }
       }
       // COMMIT ends the transaction on the connection itself.
       if ("CT".equalsIgnoreCase(stmttype))
       {
    	   log.debug("Committing...");
         conn.commit();
         aList = new ArrayList();
         aList.add("1");
       }
       if ("RB".equalsIgnoreCase(stmttype)) {
         conn.rollback();
         aList = new ArrayList();
         aList.add("1");
       }
       
       PreparedStatement prep = conn.prepareStatement(sql);
       ResultSet rs = prep.executeQuery();                
       prep.close();
     } catch (SQLException e) {
       this.error = true;
       log.error("Error while executing SQL: " + sql);
       e.printStackTrace();
       try
       {
         LogFH.append(" ");
         LogFH.append("--ERROR: " + e.toString() + "\n");
         LogFH.append("    occured while executing " + sql + "\n" + "\n");
       }
       catch (IOException f) {
           f.printStackTrace();
       }
       return (String[])aList.toArray(new String[aList.size()]);
     }

     // Each successful call, bookkeeping calls included, appends a success line to the open log.
     if (this.LogFH != null) {
       try {
         this.LogFH.append("\n--Executed Successfully ...\n");
       }
       catch (IOException f) {
         f.printStackTrace();
       }
     }

     return (String[])aList.toArray(new String[aList.size()]);
   }

   private boolean OSExec(String cmd) {
     return OSExec(cmd, 0);
   }
   /**
    * Runs the command through "sh -c" or "cmd.exe /C" so that redirection works, logs each line of
    * the process's error stream, and waits for it to exit. Returns true on exit status 0, or
    * whenever IgErr is 1; an IOException counts as status 1, and standard output is not read.
    */
   private boolean OSExec(String cmd, int IgErr) {
     int exitvalue = 0;
     log.debug("OSExec: " + cmd);
     String[] cmdArgs;
     
    if (!isWindows()) {
    	  String[] tmpArgs = { "sh", "-c", cmd };
    	  cmdArgs = tmpArgs;;
    	  log.debug("Unix Command: " + cmd);
    } else {
    	  String[] tmpArgs = { "cmd.exe", "/C", cmd };
		  cmdArgs = tmpArgs;
		  log.debug("Windows Command: " + cmd);
    }
	try {
		if (!validateCmd(cmdArgs)) {
			log.error("Invalid command");
			return false;
		}
       
		Process p = Runtime.getRuntime().exec(cmdArgs);

		// retrieve any error message
		BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		String line;

		while ((line = err.readLine()) != null) {
			log.error("ERROR: " + line);
		}

		exitvalue = p.waitFor();
    } catch (IOException e) {
             exitvalue = 1;
             e.printStackTrace();
    } catch (InterruptedException e) {
    	e.printStackTrace();
    }
    int status = exitvalue;
    log.debug("exitvalue: " + exitvalue);

     if ((IgErr == 1) || (status == 0)) {
       return true;
     }

     return false;
  }

   /**
    * Points unqualified names at SchOwner using each target's own syntax: SET CURRENT SQLID on
    * DB2, ALTER SESSION SET CURRENT_SCHEMA on Oracle, and USE on SQL Server.
    */
   private void setCurrentSchema() {
     log.debug("\nSetting Current Schema to " + this.SchOwner);
     String sql = "";
     if ("DB2".equalsIgnoreCase(targetDbType))
     {
       sql = "SET CURRENT SQLID='" + this.SchOwner + "'";
       ExecuteSql(sql);
     }

     if ("ORACLE".equalsIgnoreCase(targetDbType))
     {
       sql = "Alter Session Set Current_Schema=" + this.SchOwner;
       ExecuteSql(sql);
     }

     if ("ODBC".equalsIgnoreCase(targetDbType))
     {
       sql = "USE " + this.SchOwner;
       ExecuteSql(sql);
     }
   }

   /**
    * Fills DbVersions with the suffixed version of every rollup owner.
    */
   private void getDbVerforALL() {
     String sql = "";

    String dbowner = "";
    Iterator itr = this.dbowners.keySet().iterator();
   
    while (itr.hasNext()) {
       dbowner = (String)itr.next();
       
       this.DbVersions.put(dbowner, getDbVer(dbowner, 1));
     }
   }

   /**
    * With spflg 1 the result is RELEASE_ID right-trimmed, plus "." and RELEASE_ID_SFX unless the
    * suffix is a single space: "4.3.0.1.0" with suffix "2" gives "4.3.0.1.0.2". With 0 it is only
    * the trimmed RELEASE_ID. No row for the owner exits with status 1.
    */
   private String getDbVer(String dbowner, int spflg) {
     String sql = "";
     String DbVer = null;
     String co = "||";

     if ("ODBC".equalsIgnoreCase(targetDbType)) {
       co = "+";
     }

     if (spflg == 1) {
       sql = "select rtrim(RELEASE_ID)" + co + 
         "(case when RELEASE_ID_SFX =' ' then '' else '.'" + co + 
         "RELEASE_ID_SFX end) from CI_INSTALL_PROD where OWNER_FLG = '" + 
         dbowner + "'";
       
     }
     else
     {
       sql = "select rtrim(RELEASE_ID) from CI_INSTALL_PROD where OWNER_FLG = '" + 
         dbowner + "'";
     }

     try
     {
       DbVer = ExecuteSql(sql)[0];
     }
     catch (ArrayIndexOutOfBoundsException e) {
       log.error("\nCould not fetch the database version of the target db");
       log.error("\nMake sure that login information is for the application schema owner");
       GraceExit(1);
     }

     return DbVer;
   }

   /**
    * Classifies the schema by the object type of F1_INSTALLATION: a table means production ("P");
    * a view means staging ("C", with scripts taken from the conversion folder). Anything else
    * exits with status 1.
    */
   private String getSchemaType()
   {
     String sql = "";

     if ("DB2".equalsIgnoreCase(targetDbType)) {
       sql = "select type from sysibm.systables where creator = '" + this.SchOwner + "' and name = 'F1_INSTALLATION'";
     }

     if ("ORACLE".equalsIgnoreCase(targetDbType)) {
       // user_objects lists the login user's objects, and on the Oracle path the login user is
       // SchOwner.
       sql = "select DECODE(object_type,'TABLE','T','VIEW','V','A') from user_objects where object_name = 'F1_INSTALLATION'";
     }

     if ("ODBC".equalsIgnoreCase(targetDbType)) {
       sql = "USE " + this.SchOwner; ExecuteSql(sql);
       sql = "SELECT CASE type WHEN 'U' THEN 'T' WHEN 'V' THEN 'V' ELSE 'A'END FROM sysobjects WHERE name = 'F1_INSTALLATION'";
     }

     String type = ExecuteSql(sql)[0];
     if ("T".equalsIgnoreCase(type)) {
       log.info("\nTarget Schema is a Production Schema\n");
       return "P";
     }if ("V".equalsIgnoreCase(type)) {
       log.info("\nTarget Schema is a Staging Schema\n");
       this.DEF_SCR_FOLDER = "conversion";
       return "C";
     }

     log.error("\nTarget schema has to be a Production or Staging schema");
     log.error("\nEnsure the login information for the schema owner is correct");
     GraceExit(1);

     return type;
   }

   /**
    * Grants the configured roles access to SchOwner's objects and replaces same-named views in
    * each listed user with synonyms pointing at SchOwner. Every statement is echoed to
    * Security_Generation.log in the log folder.
    */
   private void GenerateSecurity()
   {
     String sql = "";
     String aref = "";
     CreateLogFileSecurity("Security_Generation.log");

     String CurrDTTM = GetCurrDTTM();
     log.info("\n\n\n-----------------------------------------------------------");
     log.info("\n--Security generation started at " + CurrDTTM);
     log.info("\n---------------------------------------------------------------\n");

     String opt = "";
     
     // Both -u and -o are required: if either is missing, the log records that security was not
     // generated and the process exits with status 1, after the patches have already been
     // committed.
     if (opt_u == null) {
    	 log.info("The -u option is not specified - Running in non-interactive mode.\n ");
    	 log.info("Patch applied successfully without generating security for new database objects.\n");
	 	 log.error("You will need to run security seperately.    ");	 
	 	try {
	 		LogFH.append("The -u option is not specified - Running in non-interactive mode \n ");
			LogFH.append("Patch applied successfully without generating security for new database objects.\n");
			LogFH.append("You will need to run security seperately.    ");
		} catch (IOException e) {
		}
	 GraceExit(1);
    } 
 	if (opt_o == null) {
 		log.info("The -o option is not specified - Running in non-interactive mode \n");
 		log.info("Patch applied successfully without generating security for new database objects.\n");
        log.error("You will need to run security seperately.    ");
        try {
        	LogFH.append("The -o option is not specified - Running in non-interactive mode \n  ");
        	LogFH.append("Patch applied successfully without generating security for new database objects.\n");
        	LogFH.append("You will need to run security seperately.    ");
        } catch(IOException e) {
        }
     	GraceExit(1);
     }
		
	try {
		if (opt_u == null) {
			log.info("\n\nEnter a comma-separated list of Oracle users in which synonyms need to be created (e.g. CISUSER,CISREAD): ");
			opt = in.readLine();
			this.opt_usr = opt;
		} else {
			this.opt_usr = opt_u;
		}
		
		if (opt_o == null) {
			log.info("\n\nEnter a database role which has a read-write privilege (e.g. CIS_USER): ");
			opt = in.readLine();
			this.DEF_USER_ROLE = opt;

			log.info("\n\nEnter a database role which has a read only privilege (e.g. CIS_READ): ");
			opt = in.readLine();
			this.DEF_READ_ROLE = opt;
		} else {
			// -o lists the read role first, then the read-write role, as in "-o
			// CIS_READ,CIS_USER"; a single name leaves DEF_USER_ROLE at its default.
			String[] roles = opt_o.split(",");
			this.DEF_READ_ROLE = roles[0].trim();
			if (roles.length > 1) {
				this.DEF_USER_ROLE = roles[1].trim();
			}
		}
   } catch (IOException e) {
	e.printStackTrace();
	log.info("Patch applied successfully without generating security for new database objects.\n");
	log.error("You will need to run security seperately");
	GraceExit(1);
   }

   String[] LUser = this.opt_usr.split(",");
   opt = "";

   HashMap<String, HashMap> synonym = new HashMap<String, HashMap>();
   HashMap<String, HashMap> views = new HashMap<String, HashMap>();
   

       String users = this.opt_usr;
       String[] userArray = users.split(",");
       String placeholders;
        placeholders = "";

       // One "?" per user, so "CISUSER,CISREAD" gives "?,?" and the names are bound rather than
       // inserted into the SQL text.
       for (int i = 0; i < userArray.length - 1; ++i) {
         placeholders = placeholders + "?,";
       }
       if (userArray.length > 0) {
         placeholders = placeholders + "?";
       }
       sql = "select a.owner,a.synonym_name,a.table_owner from all_synonyms a where owner in (" + placeholders + ") ";
       sql = sql.toUpperCase();
       log.debug("SQL: " + sql);

      PreparedStatement prep = null;
      ResultSet rs = null;
  
       try {
         prep = conn.prepareStatement(sql);
         for (int i = 0; i < userArray.length; ++i) {
           prep.setString(i + 1, userArray[i].toUpperCase());
         }

         rs = prep.executeQuery();

         // synonym maps each user to synonym name and the owner it points at; views maps each user
         // to its view names.
         while (rs.next()) {
           String owner = rs.getString(1);
           String syn = rs.getString(2);
           String table_owner = rs.getString(3);
  
           HashMap entry = synonym.get(owner);
           if (entry == null) {
             entry = new HashMap();
             synonym.put(owner, entry);
           }
           entry.put(syn, table_owner);
         }
         rs.close();

         sql = "select a.owner,a.view_name from all_views a where owner in (" + placeholders + ") ";
         sql = sql.toUpperCase();
         log.debug("SQL: " + sql);

        PreparedStatement prep2 = null;
       ResultSet rs2 = null;
         String owner;
         
         prep2 = conn.prepareStatement(sql);
         for (int i = 0; i < userArray.length; ++i) {
           prep2.setString(i + 1, userArray[i].toUpperCase());
         }

         rs2 = prep2.executeQuery();

         while (rs2.next()) {
           owner = rs2.getString(1);
           String view = rs2.getString(2);
           HashMap entry2 = views.get(owner);
           if (entry2 == null) {
             entry2 = new HashMap();
             views.put(owner, entry2);
           }
           entry2.put(view, "1");
         }
       	 rs2.close();
         log.info("\n\nGenerating Security ...\n");

         // Selects SchOwner's tables, views, materialized views, sequences, functions, procedures
         // and packages, leaving out recycle-bin names and tables that carry an IOT_NAME.
         sql = "select a.object_name,a.object_type from all_objects a where owner=?";
         sql = sql.toUpperCase();
         sql = sql + " and a.object_type in ('TABLE','VIEW','MATERIALIZED VIEW','SEQUENCE','FUNCTION','PROCEDURE','PACKAGE')";
         sql = sql + " and a.object_name not like 'BIN\\$\\%'";
         sql = sql + " and not exists(select 1 from all_tables b where b.owner=? and b.table_name=a.object_name and b.iot_name is not null)";
         PreparedStatement prep3;
         ResultSet rs3;
        prep3 = conn.prepareStatement(sql);
         prep3.setString(1, this.SchOwner);
         prep3.setString(2, this.SchOwner);
        rs3 = prep3.executeQuery();
       
         while (rs3.next()) {
           String object_name = rs3.getString(1);
           String object_type = rs3.getString(2);           

           // Tables and materialized views get full DML for the read-write role and SELECT for the
           // read role; views and sequences get SELECT for both roles; code objects get EXECUTE
           // for both. An empty role name skips that role's grant.
           if (("TABLE".equalsIgnoreCase(object_type)) || ("MATERIALIZED VIEW".equalsIgnoreCase(object_type))) {
             if (!"".equals(this.DEF_USER_ROLE)) {
               sql = "GRANT SELECT,INSERT,UPDATE,DELETE ON " + this.SchOwner + "." + object_name + " to " + this.DEF_USER_ROLE;
               sql = sql.toUpperCase();
               ExecuteSql(sql, true);
             }
             if (!"".equals(this.DEF_READ_ROLE)) {
               sql = "GRANT SELECT ON " + this.SchOwner + "." + object_name + " to " + this.DEF_READ_ROLE;
               sql = sql.toUpperCase();
               ExecuteSql(sql, true);
             }
           }
           else if (("VIEW".equalsIgnoreCase(object_type)) || ("SEQUENCE".equalsIgnoreCase(object_type))) {
             if (!"".equals(this.DEF_USER_ROLE)) {
               sql = "GRANT SELECT ON " + this.SchOwner + "." + object_name + " to " + this.DEF_USER_ROLE;
               sql = sql.toUpperCase();
               ExecuteSql(sql, true);
             }
             if (!"".equals(this.DEF_READ_ROLE)) {
               sql = "GRANT SELECT ON " + this.SchOwner + "." + object_name + " to " + this.DEF_READ_ROLE;
               sql = sql.toUpperCase();
               ExecuteSql(sql, true);
             }
           }
           else {
             if (!"".equals(this.DEF_USER_ROLE)) {
               sql = "GRANT EXECUTE ON " + this.SchOwner + "." + object_name + " to " + this.DEF_USER_ROLE;
               sql = sql.toUpperCase();
               ExecuteSql(sql, true);
             }
             if (!"".equals(this.DEF_READ_ROLE)) {
               sql = "GRANT EXECUTE ON " + this.SchOwner + "." + object_name + " to " + this.DEF_READ_ROLE;
               sql = sql.toUpperCase();
               ExecuteSql(sql, true);
             }
           }

           // For each listed user, a view with the object's name is dropped so that a synonym can
           // take its place, and the synonym is created or replaced unless it already points to
           // SchOwner.
           for (int i = 0; i < LUser.length; ++i) {
             String SchUser = LUser[i];
             if ((views.get(SchUser) != null) && (views.get(SchUser).get(object_name) != null)) {
               sql = "DROP VIEW " + SchUser + "." + object_name;
               ExecuteSql(sql, true);
             }

             if (synonym.get(SchUser) != null) {
              String strTmp = (String)synonym.get(SchUser).get(object_name);

               if ((this.SchOwner.equalsIgnoreCase(strTmp)) && (synonym.get(SchUser).get(object_name) != null)) {
                 continue;
               }

               sql = "CREATE or Replace SYNONYM " + SchUser + "." + object_name + " FOR " + this.SchOwner + "." + object_name;
               ExecuteSql(sql, true);
             }
           }
         }
         rs3.close();
       } catch (SQLException e) {
         e.printStackTrace();
       }
    
   CurrDTTM = GetCurrDTTM();
   log.info("\n\n\n-----------------------------------------------------------");
   log.info("\n--Security is successfully applied at " + CurrDTTM);
   log.info("\n---------------------------------------------------------------\n");

   try
   {
     LogFH.append("\n\n\n-----------------------------------------------------------");
     LogFH.append("\n--Security is successfully applied at " + CurrDTTM);
     LogFH.append("\n---------------------------------------------------------------\n");
   }
   catch (IOException e)
   {
     e.printStackTrace();
   }
 }

  private int copy (String file, String directory) {
	  // Copying is not implemented; always reports failure.
	  return 1;

  }
   
    public static boolean isWindows() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf( "win" ) >= 0) return(true); else return(false);
    }
    
	
	/**
	 * Accepts any non-null, non-empty array; OSExec always passes three elements.
	 */
	private boolean validateCmd(String[] cmdArgs) {
		if (cmdArgs != null && cmdArgs.length > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Accepts any non-null string.
	 */
	private boolean validateSql(String sql) {
		if (sql != null) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Defines value options t, d, p, u, o and l and flags h, n, r, q, i, s, v and c; adding a key
	 * again replaces its earlier definition in the shared Options.
	 */
	private Options getCommandLineOptions() {
		options.addOption("t", true, "Target database type:  O - Oracle, D - DB2 and M - MSSQL.");
		options.addOption("d", true, "Database connect information for the target database.");
		options.addOption("p", true, "Name of the file containing the list of patches. Default name is cdxpatch.ini.");
		options.addOption("u", true, "A comma-separated list of database users where synonyms need to be created");
		options.addOption("o",true, "Optional. Names of database roles with read and read-write privs. Default roles are CIS_READ,CIS_USER." );
		options.addOption("l",true, "Name of the output log file. Default name is logcdxpatch.txt");

		options.addOption("h", false, "help");
		options.addOption("n", false, "Do not Generate Security. Default always generate security (e.g synonyms and grants).");
		options.addOption("r", false, "Reapply the patch.");
		options.addOption("q", false, "Silent mode.");
		options.addOption("i", false, "Ignore all the error generated while executing upgrade scripts.");
		options.addOption("s", false, "Applying patch on Development database only.");
		options.addOption("v", false, "Print version information.");
		options.addOption("c", false, "Consolidated Rollup/Service Pack");
		return options;
	}
 
    public static String getRevision ()
    {
		return revision;
    }  
    
    /**
     * Empty input becomes "O". Each comparison yields 0 on a match and 1 otherwise, and the
     * bitwise AND is non-zero only when none match: "d" gives 1&1&0 = 0 and is accepted, while "X"
     * gives 1&1&1 = 1 and shows help, which exits.
     */
    private void checkDatabaseType() {
    	 if ((opt_t.toString()).isEmpty()) {
			 opt_t = "O";
		 }
    	if ((( opt_t.equalsIgnoreCase("M") ? 0 : 1 )
				& ( opt_t.equalsIgnoreCase("O") ? 0 : 1 )
				& ( opt_t.equalsIgnoreCase("D") ? 0 : 1 )) != 0)
    	 {
    		 log.error("Target database type:  O - Oracle, D - DB2, M - MSSQL.");
			 printHelp(getCommandLineOptions(), 80, "DB Patch Help", "End of DB Patch Help  ", 3, 5, true, System.out);
    	 }
    }

    /**
     * True only for a non-null string that contains a non-whitespace character.
     */
    private boolean checkString(String string) {
	    if ((string != null) && (!string.isEmpty()) && (!string.trim().isEmpty())) {
	    	return true;
	    } else {
	    	return false;
	    }
    }

    /**
     * Requires at least three ":"-separated parts, such as "dbhost:1521:CIS"; fewer prints help,
     * which exits.
     */
    private void checkConnectionString(String opt) {
		final String delimiter = "\\:";
	    String[] temp;

	    temp = opt.split(delimiter);
		if (temp.length < 3) {
			log.error("Connection string is invalid format should be dbhost:dbport:dbsid");
			printHelp(getCommandLineOptions(), 80, "DB Patch Help", "End of DB Patch Help  ", 3, 5, true, System.out);
		}
		return;
	}
    
	/**
	 * Trims a non-blank value and returns null for null; otherwise it returns the trimmed result
	 * of OUAFCryptography.decryptIfNeeded.
	 */
	public static String DecryptPswd( String pswd )
	{
	  if ( ( pswd != null ) && ( !pswd.trim().equals ("")))
	   {
	     pswd = pswd.trim();
	   }
	
	   String password = null;
	   if ( pswd != null ) 
	   {
	    password = OUAFCryptography.decryptIfNeeded( pswd );
	    password = password.trim();
	   }
	
	   return password;
	}

 
}
