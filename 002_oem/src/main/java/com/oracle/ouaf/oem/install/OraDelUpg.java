/*
 * Removes system-data rows from an Oracle schema when a blueprint file no longer contains them,
 * limited to the tables named in a rule file. The constructor gathers options, prompting for any
 * that are missing, then opens both files and loads the rules. mymain then reads the character set
 * at the head of the blueprint, connects, checks the role, schema and character set, and asks for
 * confirmation. ProcessAndUpgradeSystemData walks the blueprint table by table, fills shared
 * per-table maps from the blueprint and from the database, and CompareData deletes the database
 * rows whose key is absent from the blueprint. Without -u, ExecuteSql and ExecutePrepSql skip
 * non-query statements and no commit is issued.
 */
package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

/**
 * Auto System Data Deletion for Oracle: rows of the tables listed in the upgrade
 * rule file that exist in the target database but not in the blueprint are deleted.
 *
 * Options: -d DB details, -i blueprint file, -p upgrade rule file, -l log file,
 * -u Modification Mode, -b skip characterset check, -m skip disabling triggers,
 * -q quiet mode, -h help.
 */
public class OraDelUpg {

    /**
     * Layout expected for -d; the fourth field may be omitted, in which case the connecting user
     * name is used as the schema.
     */
    public static final String DB_FORMAT = "$DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA" ;

    boolean DEBUG          =  false ;
    String DEF_READ_ROLE = "CIS_READ";
    String DEF_USER_ROLE = "CIS_USER";

    String[] ReleaseTables = null ;

    String UT_INSTL = "CI_UT_INSTL";
    String UT_INSTL_DTL = "CI_UT_INSTL_DTL";
    String INSTALL_PROD = "CI_INSTALL_PROD";
    String WFM_OPT = "CI_WFM_OPT";

    String EXT_OPT_TYPE = "F1DU" ;
    String EXT_OPT_TYPE1 = "F1DP" ;
	int DEF_JDBC_BATCH_SIZE = 100;

    String target_dbh ;
    String targetDbType = "ORACLE";
	

    String DEF_LOG_FILE    = "LogAutoDel.txt" ;
    String DEF_LOG_PREF    = "" ;
    String DEF_PAR_FILE    = OraDBI.DBI_Type + "DBI.par" ;
    String DEF_PSQ_FILE    = "" ;
    String DEF_STORAGE_FILE = "" ;
    String DEF_NLS_FILE    = "" ;
    String DEF_OWNER       = "" ;

    String targetUser      = "" ;
    String targetPwd      = "" ;
    String targetDbName   = "" ;
    String targetSchema   = "" ;

    String[] LColumns = null ;

    String PColList     = "" ;
    String ColList      = "" ;
    int ColCnt       = 0 ;

    String SchOwner     = "" ;

    String[] SqlStmts = null ;

    String[] TablesProcessed = null ;


    String SysDateFunc = "sysdate";

    String[] LPatch = null ;
    boolean error = false ;
    boolean DoNotAbort = false ;
    boolean ddl_chk = false ;


    private final Options options = new Options();

    boolean storageFileExists = false;

    int LogId = 0 ;
    int SeqNum = 0 ;


    String opt_d    = null ;
    String opt_i    = null ;
    String opt_p    = null ;
    boolean opt_u = false ;
    boolean opt_b = false ;
    boolean opt_h = false ;
    boolean opt_m = false ;
    boolean opt_q = false ;

    Statement statement = null;
    Connection conn = null;


    /**
     * Rule file contents: upper-cased table name mapped to a map holding its where clause under
     * "WClause".
     */
    HashMap<String,Object> MPar  = new HashMap<String,Object>();
    /**
     * Per-table column metadata from the blueprint: column name mapped to a map with a one-letter
     * "DataType" and a "Nullable" flag; rebuilt for each table.
     */
    HashMap<String,HashMap> MSysTab = new HashMap<String,HashMap>();
    HashMap<String,HashMap> MTables = new HashMap<String,HashMap>();
    /**
     * Blueprint rows keyed by their comma-joined primary-key values; CompareData only checks
     * whether a key is present here.
     */
    HashMap<String,HashMap> MData  = new HashMap<String,HashMap>();
    /**
     * Database rows keyed the same way as MData, each mapped to its full column-to-value map.
     */
    HashMap<String,HashMap> MTData  = new HashMap<String,HashMap>();
    HashMap<String,String> Storage = new HashMap<String,String>();
    HashMap<String,String> IgError = new HashMap<String,String>();


    String LOGDIR = null ;
    String SCHDIR = null ;


    String SchemaType = "" ;
    BufferedReader in = OraDbiHelper.STDIN;

    BufferedReader ERRFILE = null ;
    /**
     * The blueprint is read sequentially through its file pointer, and every sysread advances it,
     * so the reads in the methods below must follow the file layout exactly.
     */
    RandomAccessFile BPFILE = null ;
    BufferedReader PARFILE = null;
    CommandLine commandLine;

	String [] RupFiles = null;
	Logger log = LoggerFactory.getLogger(this.getClass().getName());


	public static void main(String[] args) {
		new OraDelUpg(args);
	}
 
	/**
	 * GraceExit ends the process through System.exit, so each failed check below stops the run. -h
	 * prints help and exits with 0, and a parse error prints help and exits with 1.
	 */
	OraDelUpg(String[] args) {
		
    	// Parse command line arguments
		CommandLineParser cmdLineParser = new DefaultParser();
		setCommandLineOptions();

    	try {
            commandLine = cmdLineParser.parse(options, args);
            if (commandLine.hasOption("h")) {
                OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
                System.exit(0);
            }
		} catch (Exception pe) {
			log.error(pe.getMessage(), pe);
			OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
			System.exit(1);
		}

        // Parse the command line options and assign values
        opt_d = commandLine.getOptionValue("d") ;
        opt_i = commandLine.getOptionValue("i") ;
        opt_p = commandLine.getOptionValue("p") ;
        opt_u = commandLine.hasOption("u") ;
        opt_b = commandLine.hasOption("b") ;
        opt_m = commandLine.hasOption("m") ;
        opt_q = commandLine.hasOption("q") ;

        // Error out if required arguments are missing.
        if ( opt_d==null || opt_i == null ||
        		opt_p == null ) {
			// Quiet mode cannot prompt, so missing required options end the run instead of
			// starting the interactive questions.
			if ( opt_q ) {
				log.error( "Quiet mode passed without all required parameters! Exiting..." );
				OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
				GraceExit( 1 );
			}
			else {
            // Missing arguments - run into the interactive mode
				IntMode() ;
			}
        }

        // Requires at least two commas with text on each side, so user, password and connection
        // string must all be present while the schema field stays optional. "SYS,pw" fails and
        // ends the run with status 1.
        Pattern p = Pattern.compile(".+,.+,.+",Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(opt_d);  // get a matcher object
        if(!m.matches()) {
	        log.error("Given parameter '-d'/input DB details is in invalid format");
        	OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
			GraceExit( 1 ) ;
        }

		// The blueprint is opened for random access because it is read field by field through a
		// moving file pointer; the rule file is read line by line.
		try {
            BPFILE   = new RandomAccessFile(new File(opt_i), "r");
        } catch (FileNotFoundException e) { 
			log.error("Unable to find Blueprint file: "+opt_i);
			log.error(e.getMessage(), e);
			GraceExit( 1 );
        }

        try {
            PARFILE   = new BufferedReader(new InputStreamReader(
                                      new FileInputStream(new File(opt_p))));
        } catch (FileNotFoundException e) {
			log.error( "Unable to find parameter/input file: "+opt_p);
			log.error(e.getMessage(), e);
			GraceExit( 1 );
        }

		// Rules must be loaded before processing, since ProcessAndUpgradeSystemData skips every
		// blueprint table that has no entry in MSysTab.
		LoadParFile() ;


		// Log File
		InitializeLog() ;

		if (opt_u) {
			log.info( "\nRunning Auto System Data Deletion process in Modification Mode " ) ;
		}
		else {
			log.info( "\nRunning Auto System Data Deletion process in Verification Mode " ) ;
		}


		mymain() ;

	}

	// Subroutine to set command line parameters.
    private void setCommandLineOptions() {
        this.options.addOption("d", true, "DB connection string as: $DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA");
		this.options.addOption("i", true, "Input blueprint file location");
		this.options.addOption("p", true, "Input upgrade rule file location");
		this.options.addOption("l", true, "Name of log file (optional)");
		this.options.addOption("u", false, "Give the option to run in Modification Mode");
		this.options.addOption("b", false, "Provide if you want to verify DB characterset during installation to avoid potential data corruption issues");
		this.options.addOption("m", false, "Provide if you want to skip disabling triggers during installation");
		this.options.addOption("q", false, "Quiet Mode");
    	this.options.addOption("h", false, "Print Help");
    }


    /**
     * The order matters. The character set is read first because it sits at the start of the
     * blueprint, ahead of the first table record. The connection must exist before the role check,
     * and the session schema is set before any table is touched.
     */
    private void mymain() {

        String CONT = "Y" ;

		String CharSet = GetCharSet();


		connectToDbs() ;

		if (!CheckDBARole()) {
			log.error("\nError: "+ targetUser+" should have DBA role when running as non-schema owner\n");
			GraceExit(1);
		}

		SetCurrentSchema() ;

		// -b skips the comparison between the blueprint and database character sets.
		if (!opt_b) { VerifyCharSet(CharSet); }

        try {
        // CONT starts as "Y", so quiet mode proceeds without asking; otherwise the prompt repeats
        // until Y or N, in either case, is entered.
        if (!opt_q) {
			do
			{
				log.info( "\nReady to upgrade the target database, Do you want to continue? (Y/N) " );
				CONT = in.readLine().toUpperCase() ;
			} while (!CONT.equals("Y") && !CONT.equals("N"));
        }
        } catch (IOException e) {
		    log.error(e.getMessage(), e);
        }

        if (CONT.equals("Y")) {
          ProcessAndUpgradeSystemData() ;
        }
        else {
            log.info( "Exiting OraDelUpg, Since the input is N" ) ;
        }
        

    }



    /**
     * Fills only the options that are still missing; the four answers for -d are joined with
     * commas into the same layout a command-line -d value would have.
     */
    private void IntMode() {
    	String opt = "" ;
        try {
	        if ( opt_d == null ) {
	        	log.info( "\n\nEnter the application schema owner or the user with DBA role in the database: " );
		        opt = in.readLine().trim();
		        opt_d = opt ;

				opt = new String( OraDbiHelper.askAndGetPassword("\nEnter the password for the " + opt + " user: ") ).trim() ;
	            opt_d = opt_d+","+opt ;

	        	log.info( "\n\nEnter the Database connection string: " );
		        opt = in.readLine().trim();
	            opt_d = opt_d+","+opt ;

	            log.info( "\n\nEnter the schema name: " );
		        opt = in.readLine().trim();
	            opt_d = opt_d+","+opt ;

	        }

	        if ( opt_i == null ) {
	        	log.info( "\n\nEnter the name of input Blueprint file: " ) ;
		        opt = in.readLine().trim();
	            opt_i = opt ;
	        }

	        if ( opt_p == null ) {
	        	log.info( "\n\nEnter the name of input upgrade rule file: " ) ;
		        opt = in.readLine().trim();
	            opt_p = opt ;
	        }

        } catch(IOException e) {
		    log.error(e.getMessage(), e);
        }
    }


    private void InitializeLog() {
        log.info( "\n\n\n--------------------------------------------------------------------------------" ) ;
        log.info( "\n--Executing the Auto System Data Deletion Process at "
        		+ OraDbiHelper.GetCurrDTTM() ) ;
        log.info( "\n--------------------------------------------------------------------------------\n" );
    }


	
	/**
	 * Status 0 logs success and any other value logs an abort; the helper gets the status when
	 * disconnecting, and if anything throws, the process still exits with status 1.
	 */
	private void GraceExit( int Stat ) {

    	try
		{
            if (Stat == 0) {
                log.info( "Process Completed Sucessfully, Now Exiting ..." );
            }
            else {
                log.error( "--- Error Occured, Process being aborted ---" );
            }

            OraDbiHelper.disconnectFromDb(conn, log, Stat);

			System.exit( Stat );
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
        System.exit( 1 );
	}  // End GraceExit

    /**
     * Each rule line has the form TABLE;where-clause, and lines starting with # or -- are skipped.
     * Example: "ci_lookup ; FIELD_NAME='X'" gives key CI_LOOKUP with clause " FIELD_NAME='X'". A
     * repeated table name replaces the earlier entry, and text after a second semicolon is not
     * kept.
     */
    private void LoadParFile() {

        String[]  LSysTab = null ;
        String    TableName = "" ;
        String    input = "";

		try
		{
			while ((input = PARFILE.readLine()) != null) {
				input=input.trim();
				if (input.startsWith("#") || input.startsWith ("--")) {
					continue;
				}
				LSysTab = input.split(";");
				// Whitespace is removed and the name is upper-cased because blueprint table names
				// are looked up in MSysTab by exact string.
				LSysTab[0] = LSysTab[0].replaceAll("\\s","");
				LSysTab[0] = LSysTab[0].toUpperCase();
				TableName = LSysTab[0];
				HashMap<String,String> entry= new HashMap<String,String>();
				entry.put("WClause", OraDbiHelper.returnBlankIfNull(LSysTab,1));
				MSysTab.put(TableName,entry);
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
    } // End of LoadParFile

    /**
     * Splits -d at commas into user, password, connection string and an optional schema; when the
     * schema field is blank, the connecting user is both the target schema and the owner. Any
     * SQLException while connecting or while creating the shared Statement ends the run.
     */
    private void connectToDbs() {
		if ( targetDbType.equals("ORACLE") ) {

			String[] targetInfo = opt_d.split(",");
			targetUser    = targetInfo[0] ;
			targetPwd    = targetInfo[1] ;
			targetDbName = targetInfo[2] ;
			if (OraDbiHelper.returnBlankIfNull(targetInfo,3).equalsIgnoreCase("")) {
				targetSchema = targetUser ;
				SchOwner = targetUser ;
			}
			else {
				targetSchema = targetInfo[3] ;
				// Only the text after "1521:" is kept as the schema name when that marker is there.
				if (targetSchema.indexOf("1521:") >= 0) {
					targetSchema = targetSchema.substring(targetSchema.indexOf("1521:")+5);
				}
				SchOwner = targetSchema ;
			}


			try {
				conn = OraDbiHelper.createJDBCConnection(targetUser, targetPwd, targetDbName, log );
				if ( conn == null ) {
					log.error( "Unable to connect to target database. Please check the Classpath" );
					GraceExit( 1 );
				}
				statement = conn.createStatement();
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
				GraceExit(1);
			}
		}
    } // End of connectTo

	/**
	 * Compares the character set named in the blueprint with the database's NLS_CHARACTERSET. On a
	 * mismatch the user decides interactively, while quiet mode stops with status 0 instead of
	 * continuing.
	 */
	private void VerifyCharSet(String CharSet) {
		String DBCharSet = "" ;
		String CONT = "" ;
		String sql = "select value from v$nls_parameters where parameter = 'NLS_CHARACTERSET'";
		String[] result = ExecuteSql(sql,"S");
		DBCharSet = result[0];

		try
		{
			if (!DBCharSet.equals(CharSet)) {
				log.info( "\nSource Database characterset: " + CharSet );
				log.info( "\nTarget Database characterset: " + DBCharSet );
				log.info( "\nPossible characterset conversion can cause data corruption" );
				if (!opt_q) {
					do
					{
						log.info( "\nDo you want to continue? (Y/N) " );
						CONT = in.readLine().toUpperCase() ;
					} while (!CONT.equals("Y") && !CONT.equals("N"));
				} else {
					log.info("\nExiting...");
					CONT = "N";
				}

				if ( CONT.equals("N") ) {
					GraceExit (0);
				}
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

	}

	/**
	 * The blueprint opens with a two-character decimal length followed by that many bytes of
	 * character set name, e.g. "08" then an eight-byte name; this must be the first read on
	 * BPFILE.
	 */
	private String GetCharSet() {
		String CharSetLen = "" ;
		String CharSet = "" ;
		CharSetLen = sysread(BPFILE, CharSetLen, 2) ;
		CharSet = sysread(BPFILE, CharSet, Integer.parseInt(CharSetLen)) ;
		return CharSet ;
	}

    /**
     * Works through the blueprint one table at a time. The load and compare methods share
     * per-table state through fields (MTables, MData, MTData, LColumns, PColList, ColList,
     * ColCnt), which is why that state is reset at the top of each pass.
     */
    private void ProcessAndUpgradeSystemData() {
        String TableName = "";
        String TableNameLen = "0";
        String sql = "";
		String orastmt      = "" ;
		String Retval1 = "" ;

        log.info( "\n--Upgrading Database: Running pre-upgrade steps...\n" );

        // STEP 1 - Disable triggers for the tables being processed
		if ( !opt_m && TablesProcessed != null ) {  
			for (int i=0; i < TablesProcessed.length; i++) {
				TableName = TablesProcessed[i];
				sql = "ALTER TABLE "+TableName+" DISABLE ALL TRIGGERS" ;
				 ExecuteSql(sql,"A") ;
			}
		}

		// STEP 2 - Set client info to System Data Upgrade
		sql = "select count(1) from all_objects where object_name in('CDX_APP_CONTEXT_PKG') and object_type in('PACKAGE','PACKAGE BODY')  and owner = ?" ;
		// A count of 2 means both the package spec and its body exist in the target schema, and
		// only then is client info set. Because ExecutePrepSql gets an empty statement type, the
		// block runs only with -u.
		String[] result = ExecutePrepSql(sql,new String[] {targetSchema},"S") ;
		Retval1 = result[0] ;
		if ( Retval1.equals("2") ) {
			orastmt  = "BEGIN\n" ;
			orastmt += "cdx_app_context_pkg.set_client_info ('System Data Upgrade',?);\n" ;
			orastmt += "END;\n" ;
			 ExecutePrepSql(orastmt,new String[] {targetSchema},"") ;
		}


		// STEP 3 - Load BluePrint and start Processing

		log.info ("\n--Reading Blueprint\n");
                Vector<String> tableList = new Vector<String>();
		// The loop ends through the break once the file pointer reaches the blueprint's length;
		// each table record begins with a two-character decimal length of its name.
		while (TableName != null) {
			MTables = new HashMap<String, HashMap>();
			MData	= new HashMap<String,HashMap>();
			MTData	= new HashMap<String,HashMap>();
			LColumns = null ;
			PColList = "" ;
			ColList = "";
			ColCnt = 0 ;

			try {
			    if (BPFILE.getFilePointer() >= BPFILE.length()) {
				TableNameLen = null ;
				break;
			    }
			    TableNameLen = sysread(BPFILE, TableNameLen, 2);
			} catch (IOException e) { log.error(e.getMessage(), e); }

			TableName  = sysread(BPFILE, TableName, Integer.parseInt(TableNameLen));
			// Tables in the blueprint without an upgrade rule are skipped
			if (MSysTab.get(TableName) == null) { 
				// A table without a rule must still be read through field by field; otherwise the
				// pointer would stay inside its record and the next name length would be read from
				// its data.
				SkipTableInBluePrint(TableName);
				continue ;
			}

			if ( !opt_m ) {
				// Triggers are disabled before this table is changed and are re-enabled after the
				// loop for every processed table; ExecuteSql runs these ALTER statements only with
				// -u.
				ExecuteSql("ALTER TABLE "+TableName+" DISABLE ALL TRIGGERS","A") ;
			}

			LoadTableFromBluePrint(TableName);
			log.info("\n--Loading "+ TableName+ " from the target database (DB)");
			LoadTableFromDataBase(TableName);

			log.info("\n--Comparing and Upgrading "+ TableName);
			CompareData(TableName);
			tableList.add(TableName);
		}

		// Only tables that had a rule are recorded, so triggers are re-enabled just for those.
		TablesProcessed = tableList.toArray(new String[tableList.size()]);
        // STEP 4 - Enable the triggers
		if ( !opt_m ) {
			for (int i=0; i < TablesProcessed.length; i++) {
				TableName = TablesProcessed[i];
				sql = "ALTER TABLE "+TableName+" ENABLE ALL TRIGGERS" ;
				 ExecuteSql(sql,"A") ;
			}
		}

        // STEP 5 - Commit the transactions
		
        if (opt_u) {
          // In Verification Mode no commit is issued here.
          log.info( "Commiting transactions..." ) ;
          ExecuteSql("commit","CT") ;
        } 


		log.info("**************************************************************************");
		log.info("Completed SQL Executions @ OraDelUpg "+OraDbiHelper.GetCurrDTTM());

    } //End of ProcessAndUpgrade

	/**
	 * Consumes the same record layout as LoadTableFromBluePrint (key-column list, row count,
	 * column definitions, then every value) but keeps no rows, so the file pointer ends at the
	 * start of the next table record.
	 */
	private void SkipTableInBluePrint(String TableName) {
		log.info("\n--Skipping "+TableName+" in the blueprint");

        int rowcnt =	0;
        String pcollist_len     =   "0";
        String rowcnt_len     =   "0";
        String colcnt_len     =   "0" ;
        String ColumnName     =   "" ;
        String DataType     =   "" ;
		String Nullable 		= 	"" ;
        String ColumnNameLen     =   "0" ;

        String DataLen 		= 	"0" ;
        String Data 		= 	"" ;
        String ReadLen 		= 	"0" ;

        pcollist_len  = sysread(BPFILE, pcollist_len, 3) ;
        PColList     = sysread(BPFILE, PColList, Integer.parseInt(pcollist_len));

        rowcnt_len  = sysread(BPFILE, rowcnt_len, 2) ;
		rowcnt = Integer.parseInt(sysread(BPFILE, new Integer(rowcnt).toString(), Integer.parseInt(rowcnt_len))) ;

        colcnt_len  = sysread(BPFILE, colcnt_len, 2) ;
		ColCnt = Integer.parseInt(sysread(BPFILE, new Integer(ColCnt).toString(), Integer.parseInt(colcnt_len))) ;

		Vector<String> colList = new Vector<String>();
		for (int col=1; col<=ColCnt; col++) {
			ColumnNameLen  = sysread(BPFILE, ColumnNameLen, 2) ;
			ColumnName     = sysread(BPFILE, ColumnName, Integer.parseInt(ColumnNameLen));

			DataType     = sysread(BPFILE, DataType, 1) ;
			Nullable     = sysread(BPFILE, Nullable, 1) ;

			HashMap<String,String> entry= new HashMap<String,String>();
			entry.put("DataType", DataType);
			entry.put("Nullable", Nullable);
			MTables.put(ColumnName ,entry);
			colList.add(ColumnName);
		}
		LColumns = colList.toArray(new String[colList.size()]);

		for (int idx=1; idx<=rowcnt; idx++) {
			for (int col=1; col<=ColCnt; col++) {
				DataType   = (String) MTables.get(LColumns[col-1]).get("DataType");
				ReadLen     = "0" ;
				DataLen     = "0" ;
				Data     = "" ;
				// The width of each value's length prefix depends on the column type: N and D use
				// 2 digits, C and V use 4, and L and X use 8. A C value "ABC" is therefore stored
				// as "0003ABC".
				if (DataType.equals("N") || DataType.equals("D")) {ReadLen =  "2";}
				if (DataType.equals("C") || DataType.equals("V")) {ReadLen =  "4";}
				if (DataType.equals("L") || DataType.equals("X")) {ReadLen =  "8";}

				DataLen   = sysread(BPFILE, DataLen, Integer.parseInt(ReadLen)) ;
				Data      = sysread(BPFILE, Data, Integer.parseInt(DataLen)) ;
			}
		}

	}

	/**
	 * After the table name, a record holds a 3-digit length and a comma-separated primary-key
	 * column list, a 2-digit length and the row count, and a 2-digit length and the column count.
	 * Next, each column gives a 2-digit name length, the name, a one-letter type and a one-letter
	 * nullable flag. The values of each row follow in column order.
	 */
	private void LoadTableFromBluePrint(String TableName) {
		log.info("\nLoading "+ TableName+ " from the blueprint (BP)");

        String pcollist_len     =   "0";
        String rowcnt_len     =   "0";
        String rowcnt     =   "0";
        String colcnt_len     =   "0";
        String ColumnName     =   "";
        String DataType     =   "";
		String Nullable 		= 	"";
        String ColumnNameLen     =   "0";

        String DataLen 		= 	"0";
        String Data 		= 	"";
        String ReadLen 		= 	"0";

		String[] PColArr 	= 	null;
        HashMap<String,String> DataTab    = new HashMap<String,String>();
        String PKey			=	"";

        pcollist_len  = sysread(BPFILE, pcollist_len, 3) ;
        PColList     = sysread(BPFILE, PColList, Integer.parseInt(pcollist_len));

        rowcnt_len  = sysread(BPFILE, rowcnt_len, 2) ;
        rowcnt     = sysread(BPFILE, rowcnt, Integer.parseInt(rowcnt_len));

        colcnt_len  = sysread(BPFILE, colcnt_len, 2) ;
		ColCnt = Integer.parseInt(sysread(BPFILE, new Integer(ColCnt).toString(), Integer.parseInt(colcnt_len))) ;

		// PColList is also read by LoadTableFromDataBase and CompareData, so the key columns read
		// here decide how rows from both sources are keyed.
		PColArr = PColList.split(",");

		Vector<String> colList = new Vector<String>();
		for (int col=1; col<=ColCnt; col++) {
			ColumnNameLen  = sysread(BPFILE, ColumnNameLen, 2) ;
			ColumnName     = sysread(BPFILE, ColumnName, Integer.parseInt(ColumnNameLen));

			DataType     = sysread(BPFILE, DataType, 1) ;
			Nullable     = sysread(BPFILE, Nullable, 1) ;
			HashMap<String,String> entry= new HashMap<String,String>();

			entry.put("DataType", DataType);
			entry.put("Nullable", Nullable);

			MTables.put(ColumnName ,entry);
			colList.add(ColumnName);
			ColList = ColList+","+ColumnName;
		}

		LColumns = colList.toArray(new String[colList.size()]); 
		// ColList was built with a leading comma in the loop above; it is stripped here.
		ColList = ColList.replaceAll("^,", "");

		for (int idx=1; idx<=Integer.parseInt(rowcnt); idx++) {
			for (int col=1; col<=ColCnt; col++) {
				DataType   = (String) MTables.get(LColumns[col-1]).get("DataType");
				ReadLen     = "0";
				DataLen     = "0";
				Data     = "";
				if (DataType.equals("N") || DataType.equals("D")) { ReadLen =  "2"; }
				if (DataType.equals("C") || DataType.equals("V")) { ReadLen =  "4"; }
				if (DataType.equals("L") || DataType.equals("X")) { ReadLen =  "8"; }

				DataLen   = sysread(BPFILE, DataLen, Integer.parseInt(ReadLen));
				Data      = sysread(BPFILE, Data, Integer.parseInt(DataLen));
				DataTab.put(LColumns[col-1],Data );
			}

			// The row key is the primary-key values joined by commas in PColList order; with key
			// columns A,B and values 10 and X, the key is "10,X".
			PKey = "";
			for (int i=0; i < PColArr.length; i++) {
				String row =PColArr[i];
				PKey = PKey+","+DataTab.get(row);
			}
			PKey = PKey.replaceAll("^,", "");
			for (int i=0; i < LColumns.length; i++) {
				String row =LColumns[i];
				HashMap<String,String> entry= new HashMap<String,String>();
				entry.put(row , DataTab.get(row));
				MData.put(PKey ,entry);
			}
		}
	} //End of LoadTableFromBluePrint

	/**
	 * Builds one SELECT over the blueprint's columns, restricted by the rule's where clause, and
	 * stores every returned row in MTData under the same comma-joined key form so CompareData can
	 * look it up in MData. Keys match only when the blueprint holds the key values in the same
	 * text form produced here.
	 */
	private void LoadTableFromDataBase(String TableName) {
			String colName ="" ;
			String sql ="" ;
			String column_name="" ;
			String data_type="" ;
			String nullable="" ;
			String PKey="" ;
			String[] PColArr = PColList.split(",");
            HashMap<String,Object> DataTab = new HashMap<String,Object>();

			sql = "select ";
			for (int i =0 ; i <LColumns.length;i++) {
				colName = LColumns[i];
				column_name = colName;
				data_type= (String) MTables.get(column_name).get("DataType");
				nullable= (String) MTables.get(column_name).get("Nullable");
				// Nullable numeric columns come back as the text NULL instead of a database null.
				// Each expression keeps the column name as its alias, so getString by column name
				// works below.
				if (data_type.equals("N") && nullable.equals("Y")) {
					column_name = "DECODE("+column_name+",null,'NULL',"+column_name +") "+column_name ;
				}
				// Dates are read as 14-character text, day first, in DDMMYYYYHH24MISS form.
				if (data_type.equals("D")) {
					column_name = "TO_CHAR("+column_name+",'DDMMYYYYHH24MISS') "+column_name;
				}
				// Handling xmltype
				if (data_type.equals("X")) {
					// XMLType values are read as their CLOB text.
					column_name = "xmltype.getclobval("+column_name+") "+column_name;
				}
				sql = sql + " "+column_name+",";
			}
			sql  = sql.replaceAll(",$", "");
			sql  = sql + " from "+TableName;

			if (MSysTab.get(TableName).get("WClause") != null  && ! MSysTab.get(TableName).get("WClause").equals("")) {
				sql = sql+" where "+MSysTab.get(TableName).get("WClause");
			}

			ResultSet rs = null;
			try {
				log.debug("\n" + sql + ";\n");
				rs = statement.executeQuery(sql);
				while (rs.next()) {
					for (int chk=1; chk <= ColCnt ; chk++) {
						String data = (String) OraDbiHelper.returnNullStringIfNullObject(rs.getString(LColumns[chk-1]));
						// Embedded single quotes are doubled, e.g. O'NEIL becomes O''NEIL.
						data = data.replaceAll("(')","''") ;
					
						// Numeric values and nulls are stored unchanged; every other value is
						// wrapped in single quotes, so 'ABC' rather than ABC becomes part of the
						// key.
						if (MTables.get(LColumns[chk-1]).get("DataType").equals("N") ) {
							DataTab.put(LColumns[chk-1], data);
						} else if (OraDbiHelper.isNull(rs.getString(LColumns[chk-1]))) {
							DataTab.put(LColumns[chk-1],  data);
						} else {
							DataTab.put(LColumns[chk-1],  "'"+data+"'");
						}
					}
					PKey = "";
					for (int j=0; j < PColArr.length; j++) {
						String pCol =PColArr[j];
						PKey = PKey+","+DataTab.get(pCol);
					}
					PKey = PKey.replaceAll("^,", "");
					// A new map per row so earlier rows are not overwritten
					HashMap<String,Object> entry= new HashMap<String,Object>();
					for (int k=0; k < LColumns.length; k++) {
						String col =LColumns[k];
						entry.put(col , DataTab.get(col));
					}
					// A row with a duplicate key replaces the earlier one.
					MTData.put(PKey , entry);
				}
				rs.close();
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
				// A recoverable connection error ends the run; any other SQL error is only logged,
				// and the table is then compared using whatever rows were loaded before it.
				if ( e instanceof SQLRecoverableException ) {
					GraceExit( 1 );
				}
			}
	} //End of LoadTableFromDataBase

   /**
    * Each database row whose key has no blueprint entry becomes one set of bind values for a
    * DELETE matched on the key columns. The statement text depends only on the table and its key
    * columns, so the text built for the last missing row serves all of them.
    * OraDbiHelper.ExecutePrepSql receives it together with the -u flag.
    */
   private void CompareData(String TableName) {

			String[]  PColArr = PColList.split(",");
			String data_type     = "";
			String data     = "";

			// Deletes use bind variables
			String prepSqlDelete = null;
		
			String  innerSql = "";
			Set<ArrayList<String>> bindValuesForAllRowsDelete = null;
			ArrayList<String> bindDataTypesDelete = new ArrayList<String>();
			Iterator <String> itr = MTData.keySet().iterator();   
			String tkey = null;
			
			while (itr.hasNext()){  
        	          innerSql="";
        	          tkey=itr.next();	
				if (MData.get(tkey) == null) {
					prepSqlDelete = "delete from "+TableName+" where ";
					ArrayList<String> bindValuesDelete = new ArrayList<String>();
					for (int i=0; i < PColArr.length; i++) {
						String row =PColArr[i];

						// Skip the LANGUAGE_CD column except for CI_LANGUAGE
						if ( TableName.equals("CI_LANGUAGE") || ! (row.equals("LANGUAGE_CD")) ) { 
							data_type     = (String) MTables.get(row).get("DataType");
							data     = (String) MTData.get(tkey).get(row);
							bindDataTypesDelete.add(data_type);	
							bindValuesDelete.add(data);
							String ques = " = ? ";
							// Supporting XMLType in Tables
							if(data_type.equalsIgnoreCase("X")){
							ques = " = xmltype(?)";
							}
							innerSql = innerSql+"and "+row+ques;
						}
					}
					// Drops the leading "and", so two key columns give " A = ? and B = ? ".
					innerSql =  innerSql.replaceFirst("and","");
					prepSqlDelete  = prepSqlDelete+innerSql;

					if (bindValuesForAllRowsDelete==null) {
						bindValuesForAllRowsDelete = new HashSet<ArrayList<String>>();
					}
					// Bind sets go into a HashSet, so two rows with identical key values produce a
					// single set.
					bindValuesForAllRowsDelete.add(bindValuesDelete);
				}
			}


			// When every database row is in the blueprint, prepSqlDelete stays null and nothing is
			// sent.
			if (prepSqlDelete != null) {
				OraDbiHelper.ExecutePrepSql(conn, opt_u, log, prepSqlDelete, bindValuesForAllRowsDelete, bindDataTypesDelete);
			}
	}    // End of CompareData

   /**
    * The statement type decides the handling. "S" returns the first row's columns as strings, or
    * an empty array if there is no row; "CT" commits and "RB" rolls back. Any other type is
    * executed as an update only with -u and returns the affected row count; without -u it returns
    * "0" without running. On an SQL error, type "U" returns "1" and every other type ends the run.
    */
   private String[] ExecuteSql(String stmt, String stmttype) {

		log.debug("\n" + stmt +";\n");

		ArrayList<String> aList = new ArrayList<String> () ;


		try {
			if (stmttype.equals("S")) {
				ResultSet rs = statement.executeQuery(stmt);
				int colCount = rs.getMetaData().getColumnCount() ;
				if (rs.next()) {
					aList = new ArrayList<String> () ;
					for (int i=1 ; i <= colCount ; i++)
					{
						aList.add(rs.getString(i));
					}
				}
				rs.close();
				return (String[] )aList.toArray(new String[aList.size()]);
			} else if (stmttype.equals("CT")) {
				conn.commit();
				log.debug("\n--Transaction Committed\n");
				return new String[] { "0" } ;
			} else if (stmttype.equals("RB")) {
				conn.rollback();
				log.debug("\n--Connection Rolled-back\n");
				return new String[] { "0" } ;
			}

			if (opt_u)  {
				int retVal = statement.executeUpdate(stmt);
				return new String[] { retVal+"" } ;
			}
		} catch (SQLException e) {
			log.error("Error while executing SQL: StmtType-"+stmttype+", Stmt-"+stmt);
			log.error(e.getMessage(), e);
			if (stmttype.equals("U")) {
				return new String[] { "1" } ;
			} else {
				GraceExit(1);	
			}
		}
		return new String[] { "0" } ;
	}

	/**
	 * Setting Current_Schema makes the unqualified table names in every later statement resolve to
	 * the schema owner.
	 */
	private void SetCurrentSchema() {
		log.info( "\nSetting Current Schema to " + SchOwner );
		String sql = "Alter Session Set Current_Schema="+SchOwner ;
		log.debug("\n" + sql +";\n");
		try {
			statement.execute(sql);
		} catch (SQLException e) {
			log.error("Error while executing SQL: Stmt-"+sql);
			log.error(e.getMessage(), e);
			GraceExit(1);
		}
	}


	/**
	 * The DBA role is required only when the connecting user differs, ignoring case, from the
	 * schema owner; for the owner itself the check passes without a query.
	 */
	private boolean CheckDBARole() {

		boolean ret = true ;
		int retval = 1 ;
		if (!targetUser.equalsIgnoreCase(SchOwner)) { 
			String sql = "select count(*) from session_roles where role='DBA'";
			retval = Integer.parseInt(ExecuteSql(sql,"S")[0]);
		}
		if (retval == 0) {return false ;}
		else {return ret ;}
	}



	// Reads len bytes from the current position of the given file
	public String sysread(RandomAccessFile handle, String startByte, int len) {
        	try {
            		if (startByte.trim().equals("")) {startByte = "0";}
            		byte[] readFromFile = new byte[len];	
            		// Reads up to len bytes at the current position, advancing the pointer, and
            		// decodes them with the platform default charset; on any exception it logs and
            		// returns null.
            		handle.read(readFromFile, 0, len);
            		String found = new String(readFromFile);
            		return found;
        	} catch(Exception e) {
			log.error(e.getMessage(), e);
        		return null;
        	}
    	}

   /**
    * Binds each bindArray entry as a string to the ? markers in order. Type "S" returns the first
    * row as strings and "CT" commits. Other statements run only with -u: a SELECT still returns
    * its first row, and anything else is executed as an update that returns "0". A recoverable SQL
    * error ends the run; for other errors, type "U" returns "1" and the remaining types end the
    * run.
    */
   private String[] ExecutePrepSql(String stmt, String[]bindArray, String stmttype) {

		log.debug("\n" + stmt +";\n");

		ArrayList<String>  aList = new ArrayList<String>() ;


		try {
			PreparedStatement genericStmt = conn.prepareStatement(stmt);
			for (int i=0; i<bindArray.length; i++){
				genericStmt.setString(i+1,bindArray[i]);
			}
			
			if (stmttype.equals("S")) {
				ResultSet rs = genericStmt.executeQuery();
				ResultSetMetaData rsmeta = rs.getMetaData();
				int colCount = rsmeta.getColumnCount() ;
				if (rs.next()) {
					aList = new ArrayList<String> () ;
					for (int i=1 ; i <= colCount ; i++)
					{
						aList.add(rs.getString(i));
					}
				}
				rs.close();
				genericStmt.close ();
				return (String[] )aList.toArray(new String[aList.size()]);
			} else if (stmttype.equals("CT")) {
				conn.commit();
				log.debug("\n--Transaction Committed\n");
				return new String[] { "0" } ;
			}

			if (opt_u)  {
				if (stmt.toUpperCase().trim().startsWith("SELECT")) {
					ResultSet rs = genericStmt.executeQuery();
					ResultSetMetaData rsmeta = rs.getMetaData();
					int colCount = rsmeta.getColumnCount();
					if (rs.next()) {
						aList = new ArrayList<String> () ;
						for (int i=1 ; i <= colCount ; i++)
						{
							aList.add(rs.getString(i));
						}
					}
					rs.close();
					genericStmt.close ();
					return (String[] )aList.toArray(new String[aList.size()]);
				}
				else {
					genericStmt.executeUpdate();
					return new String[] { "0" } ;
				}
			}
		} catch (SQLException e) {
			log.error("Error while executing SQL: StmtType-"+stmttype+", Stmt-"+stmt);
			log.error(e.getMessage(), e);
			if ( e instanceof SQLRecoverableException ) {
				GraceExit( 1 );
			}
			if (stmttype.equals("U")) {
				return new String[] { "1" } ;
			} else {
				GraceExit(1);	
			}
		}
		return new String[] { "0" } ;
	}

}//End of Class
