/*
 * Grants privileges on a database schema's objects to a read-write role and a read-only role, then
 * prepares two application users to reach those objects. For each user it drops any view that has
 * the object's name and creates a synonym for the object in that user's own schema. The
 * constructor parses the command line with Apache Commons CLI and prompts for any missing values
 * unless quiet mode is on. It then checks value formats and calls mymain. mymain opens one admin
 * connection and one connection per application user, and GenerateSecurity runs against the
 * objects picked by -a, -o or -f. SQL failures set the shared error flag, which makes the process
 * exit with status 1, and GraceExit closes the three connections before it calls System.exit.
 */
package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

/**
 * 
 * Program : OraGenSec.java<br>
 * <br>
 * <b>Syntax</b> : OraGenSec &lt;-d $DB_USER,$DB_PWD,DB_CONNECTION_STRING,TARGET_SCHEMA&gt; &lt;-u role1,role2&gt; &lt;-p pas1,pas2&gt; &lt;-r role1,role2&gt; [-a a/A|-o mydbobj,mydbobj2|-f myobjlist.txt] [-q] [-h]<br> 
 * <br>
 * <b>Description</b> : This program generates security for the specified and related objects in the database. Refer to below for input specification.<br> 
 * <br>
 * -d      $DB_USER,$DB_PWD,DB_CONNECTION_STRING,TARGET_SCHEMA : User/Owner of the target database and the connection string <br>
 * -u      user1,user2 : Comma separated list of application read-write and read-only users to be added <br>
 * -p      pswd1,pswd1 : Comma separated list of passwords for corresponding users<br>
 * -r      role1,role2 : Comma separated list of corresponding application read-write and read-only roles to be added <br>
 * -a      A or a : Option to generate security for All objects in the Database. <br>
 * -o      mydbobj1,mydbobj2 : Option to generate security for Specific Objects.<br>
 * -f      objlist.txt : Option to specify file that contains the objects to generate security for, one per line
 * -q      Process will execute in quiet mode and won't prompt for any additional user-entry.	
 * -h      Print Help.<br>
 * 
 * <br>
 * Return Values<br>
 * <br>
 * 	<code>0</code> - Install ran successfully.
 * 	<code>1</code> - Install ran into error.
 */

public class OraGenSec {

   /**
    * Shown in the -d help text only; the value itself is split on commas in the constructor into
    * user, password, database name and an optional fourth target schema.
    */
   public static final String DB_FORMAT = "$DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA";
   /**
    * Describes a host:port/service string, for example "dbhost:1521/ORCL" giving groups "dbhost",
    * "1521" and "ORCL"; validateParameter builds a matcher from it but accepts -d whenever it is
    * not blank.
    */
   private final static Pattern DB_PATTERN = Pattern.compile("(\\S*)\\:(\\d*)/(\\S*)");
   
   private final static String USER_FORMAT = "write_user,read_user";
   /**
    * Must match the whole value, so at least one comma is needed and no whitespace is allowed;
    * "cisuser,cisread" passes and "cisuser" fails. \S* also matches commas, so "a,b,c" passes with
    * groups "a,b" and "c".
    */
   private final static Pattern USER_PATTERN = Pattern.compile("(\\S*),(\\S*)");
   
   private final static String PWD_FORMAT = "write_user_pwd,read_user_pwd";
   private final static Pattern PWD_PATTERN = Pattern.compile("(\\S*),(\\S*)");
   
   private final static String ROLE_FORMAT = "write_role,read_role";
   private final static Pattern ROLE_PATTERN = Pattern.compile("(\\S*),(\\S*)");

   private final Options options = new Options();
   
   /**
    * The constructor replaces both defaults with the uppercased -r values. An empty role name
    * makes GenerateSecurity skip every grant to that role.
    */
   String DEF_READ_ROLE = "CIS_READ";    //Read Only role
   String DEF_USER_ROLE = "CIS_USER";  //Read Write role
   String targetDbType = "ORACLE";
   boolean OSWIN = true;
   boolean DB2MVS = false;
   String User;
   /**
    * Schema whose objects receive the grants: the uppercased fourth part of -d, or the login user
    * when -d has only three parts, or when the login user owns CI_INSTALL_PROD.
    */
   String SchOwner;
   String Pwd;
   String DbName;
   String Read_dbh = "";
   String Cdx_dbh = "";
   String SchPwd = "";
   String DEF_SCR_FOLDER = "Scripts";
   String IgErrFile = "IgDbErr";
   String CRFile = "CRollup";
   String target_dbh;
   String SysDateFunc = "sysdate";
   String[] LPatch = null;
   /**
    * Set by any failed SQL statement; mymain exits with status 1 when it is true after
    * GenerateSecurity finishes.
    */
   boolean error = false;
   boolean opt_q = false;
   String opt_d = null;
   String opt_u = null;
   String opt_r = null;
   String opt_l = null;
   String opt_a = "";
   String opt_o = "";
   String opt_f = "";
   String opt_p = null;
   
   /**
    * AdmConn runs the catalog queries and the grants; RWConn and RConn belong to the first and
    * second -u users, so the views they drop and the synonyms they create land in those users'
    * schemas.
    */
   Connection AdmConn = null;
   Connection RConn = null;
   Connection RWConn = null;
   HashMap<String,String> ResWord = new HashMap<String,String>();      /*hash of SQL Reserved keyword*/
   HashMap<String,String> dbowners = new HashMap<String,String>();     /*hash of Db owner objects*/
	HashMap<String,String> MTS = new HashMap<String,String>();     /*hash of Tablespaces*/
	HashMap<String,String> MPatch = new HashMap<String,String>();  /*hash of patch details*/
   HashMap<String,HashMap> MIni = new HashMap<String,HashMap>();
   HashMap<String,HashMap> MPreReq = new HashMap<String,HashMap>();   /*hash of Prereq details*/
	HashMap<String,String> DbVersions = new HashMap<String,String>();
	HashMap<String,String> MRup = new HashMap<String,String>();     /*hash of Layered Rollup details*/
	HashMap<String,HashMap> MRupAll = new HashMap<String,HashMap>();     /*hash of Layered Rollup details*/
	HashMap<String,String> Storage = new HashMap<String,String>();
	HashMap<String,String> IgError = new HashMap<String,String>(); /*hash for errors that needs to be ignored*/
   String dirsep = System.getProperty("file.separator");
   String LOGDIR = null;
   String SCHDIR = null;
   String SchemaType = "";
   /**
    * Shared reader used for every interactive answer in IntMode and Choice.
    */
   BufferedReader in = OraDbiHelper.STDIN;
	Console console = System.console();
	String[] RupFiles=null;



	Logger log = LoggerFactory.getLogger(getClass().getName());
	/**
	 * Object-scope letter (A, O or F) chosen in Choice or forced to "A" in quiet mode. When -a, -o
	 * or -f came on the command line it stays empty, and connectToDbs then skips its connection
	 * banner.
	 */
	String opt_s = "";

    /**
     * The whole run happens inside the constructor, and every failure path ends in System.exit.
     */
    public static void main(String args[])
    {
        new OraGenSec(args);
    }

    /**
     * Parses and completes the options, splits -d and -r into fields, then calls mymain; any
     * Throwable, such as a too-short -d or -r list, is logged and ends the process with status 1.
     */
    OraGenSec(String[] args)
    {
			 CommandLineParser cmdLineGnuParser = new DefaultParser();
			 setCommandLineOptions();
			 try {
				  CommandLine commandLine = cmdLineGnuParser.parse(options, args);
				  // Help is printed and the process exits before any other option is read.
				  if (commandLine.hasOption("h")) {
						OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
						  System.exit(0);
				  }
				  log.info("Parsing Arguments passed to OraGenSec");
				  opt_q = commandLine.hasOption("q");
				  opt_d = commandLine.getOptionValue("d");
				  opt_u = commandLine.getOptionValue("u");
				  opt_p = commandLine.getOptionValue("p");
				  opt_r = commandLine.getOptionValue("r");
				  opt_a = commandLine.getOptionValue("a");
				  opt_o = commandLine.getOptionValue("o");
				  opt_f = commandLine.getOptionValue("f");

					 // All four of -d, -u, -p and -r are required. In quiet mode a missing one is
					 // fatal; otherwise IntMode prompts only for the values that are still null.
					 if(opt_d == null || opt_u == null || opt_p == null || opt_r == null) {
						if(opt_q) {
							log.error("Quiet mode passed without all required parameters! Exiting...");
							OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
							GraceExit(1);
						}
						else {
							IntMode();
						}
					 }

				  // Validation runs after IntMode, so answers typed at the prompts are checked the
				  // same way as command-line values.
				  if (opt_d != null) {
					validateParameter("-d", opt_d);
				  }
					if (opt_u != null) {
						validateParameter("-u", opt_u);
					}
					if (opt_p != null) {
						validateParameter("-p", opt_p);
					}
					if (opt_r != null) {
						validateParameter("-r", opt_r);
					}
				  
					// With no object scope, quiet mode falls back to every object; otherwise
					// Choice asks the user for A, O or F.
					if (opt_a == null && opt_o == null && opt_f == null ){
					  if(opt_q){
					  	log.warn("Quite mode parameter passed without specifying Objects to generate security for...");
					  	log.warn("Generating security for all objects.");
					  	opt_s="A";
					  	opt_a="A";
					  } else {
						  Choice();
						}
					}

					//assigning the user/pwd/dbname to the variables
					String[] Info = opt_d.split(",");
					// Example: -d "cisadm,pw,dbhost:1521/ORCL" gives User CISADM, Pwd "pw" and
					// DbName "dbhost:1521/ORCL", and since there is no fourth part SchOwner
					// becomes CISADM; fewer than three parts throws
					// ArrayIndexOutOfBoundsException.
					User=Info[0].toUpperCase();
					Pwd=Info[1];
					DbName=Info[2];
					SchOwner = (Info.length == 4) ? Info[3].toUpperCase() : User;
					//Updating the users and assigning them to users variable
					opt_u =opt_u.trim().toUpperCase();

					//assigning the roles to the variables
					String[] Roles = opt_r.split(",");
					// The first role is the read-write role and the second the read-only role. For
					// example -r ",CIS_READ" passes ROLE_PATTERN and leaves DEF_USER_ROLE empty,
					// so only read grants are issued.
					DEF_USER_ROLE = Roles[0].toUpperCase();
					DEF_READ_ROLE = Roles[1].toUpperCase();
									
					  log.info("Starting OraGenSec on "+DbName);

					// Reached only once opt_d, opt_u, opt_p and opt_r are all non-null, because
					// quiet mode exits earlier and IntMode fills the missing values.
					mymain();

				  }catch(Throwable e) {
					  log.error(e.getMessage(),e);
					  System.exit(1);
				}

     }

     private void mymain()
    {
        // The application users' connections are opened before the admin connection, so bad user
        // credentials stop the run before any admin work starts.
        InitializeLog();

        //validate read write and read only users.
        ValidateUsers();

        //1. Verify dbms connection
        AdmConn = connectToDbs(User,Pwd);
        //2. Validate that user is Schema owner
        //   if not, the objects are those of the target schema, the fourth part of -d
        if(!ObjExists(User,"CI_INSTALL_PROD","TABLE")){
        	// When the login user does not own CI_INSTALL_PROD, SchOwner keeps the schema from -d,
        	// and the admin connection is reopened as the same user with the same password.
        	SchPwd = Pwd;
        	OraDbiHelper.disconnectFromDb(AdmConn,log, 0);
        	AdmConn=  connectToDbs(User,SchPwd);
        }else{
        	// Owning CI_INSTALL_PROD marks the login user as the schema owner, and this replaces
        	// any fourth -d part.
        	SchOwner = User;
        }
        
        GenerateSecurity();


        //exiting the program
        if (error) {
        	// On success no exit call is made here, and the process ends when main returns.
        	GraceExit(1);
        }
    }
    
    
    
    /**
     * Index 0 of -u and -p is the read-write user and index 1 the read-only user. A list with only
     * one entry throws ArrayIndexOutOfBoundsException, which the constructor turns into exit
     * status 1.
     */
    private void ValidateUsers(){
    	log.info("Trying connection with R/W and Read Only user");
    	String user="";
    	String pswd="";
    	user = opt_u.split(",")[0];
    	pswd = opt_p.split(",")[0];
    	RWConn = connectToDbs(user,pswd);
    	user = opt_u.split(",")[1];
    	pswd = opt_p.split(",")[1];
    	RConn = connectToDbs(user,pswd);
    }
  
  /**
   * Called only when none of -a, -o or -f was given. It fills exactly one of them from the user's
   * answers and stores the chosen letter in opt_s.
   */
  private void Choice(){
  	String opt="";
		try {
        //get user's choice - option -a, -o or -f
        if (opt_a == null && opt_o == null && opt_f == null ){ 
        // Repeats until the answer is A, O or F in either case. A null from readLine at end of
        // input makes equalsIgnoreCase throw, which ends the process through the constructor's
        // catch.
        do{
        	log.info("\n\nSelect the following options: \n");
        	log.info("\n(A/a): Generate security for All objects in the Database (e.g. A or a for all objects)\n");
        	log.info("\n(O/o): Generate security for specific Objects inputted in this terminal (e.g. CI_ACCT,CI_ACCT_K)\n");
         	log.info("\nGenerate security for specific objects generated from an input File (e.g. Security_Objects.txt)\n");
        opt = in.readLine();
        opt_s = opt;
        }while(!opt_s.equalsIgnoreCase("A") && !opt_s.equalsIgnoreCase("O") && !opt_s.equalsIgnoreCase("F"));
        if (opt_s.equalsIgnoreCase("A")) {
        	log.info("\nYou have chosen to generate security for all objects in the database.\n");
        // The raw answer is stored, so "a" is possible; GenerateSecurity compares it without
        // regard to case.
        opt_a = opt;
        }
        else
     	if (opt_s.equalsIgnoreCase("O")) {
     	log.info("\nEnter a comma-separated list of database objects (e.g. table1,table2,view1):\n");
        opt = in.readLine();
        // Uppercased because catalog object names are compared exactly against all_objects.
        opt_o = opt.toUpperCase(); }
        else  	if (opt_s.equalsIgnoreCase("F")) {
       	log.info("\nEnter an input file name to read the database objects from (sample.txt):\n");
         opt = in.readLine();
         // The file name is kept as entered, so its case is preserved on case-sensitive file
         // systems.
         opt_f = opt;
        }
        else {
        	log.info("\nYou have selected an invalid option.\n");
           	log.info("\n"+opt_s+" is not a valid option. Please use A/O/F."+"\n");
        }
     }
		}catch(IOException e) {
		  log.error(e.getMessage(),e);
		  }
   }
    /**
     * Prompts only for the values still null. A -d built here has three parts, so SchOwner
     * defaults to the login user; an IOException is logged and leaves the remaining values null.
     */
    private void IntMode(){
  	String opt="";
		try {
	        // get dbinfo
	        if (opt_d == null) {
	        log.info("\n\nEnter the application read-only user or Schema Owner in the database (e.g CISADM or CISREAD): ");
	        opt = in.readLine();
	        opt_d = opt;
	        // Passwords are read through the helper's password prompt, not the shared reader used
	        // for the other answers.
	        opt = new String(OraDbiHelper.askAndGetPassword("\nEnter the password for the user: "));
	        opt_d +=","+opt;
	        log.info("\n\nEnter the name of the Oracle Database: ");
	        opt = in.readLine();
	        opt_d +=","+opt;
	        }
	        //get users
	        if (opt_u == null) {
	        log.info("\n\nEnter a comma-separated list of Oracle users in which synonyms need to be created (e.g. cisuser,cisread): ");
	        opt = in.readLine();
	        opt_u = opt;
	        }
	        //get passwords
	            if (opt_p == null) {
	            // A single prompt gathers every password, comma-separated and in the same order as
	            // the users.
	            opt=new String(OraDbiHelper.askAndGetPassword("\nEnter comma separated passwords for "+opt_u+" users in same order: "));
	            opt_p = opt;
	            }

	        //get roles
	            if (opt_r == null) {
	            log.info("\n\nEnter the database role with read write privileges and read only privileges, separated by a comma (eg. cis_user,cis_read):");
	            opt = in.readLine();
	            opt_r = opt;
	            }
    	}catch(IOException e) {
		  log.error(e.getMessage(),e);
		  }
   }


    /**
     * Method Name		: InitializeLog()
     * Method Decription	: Writes the start banner to the log.
     */

    private void InitializeLog()
    {
      log.info("\n\n\n--------------------------------------------------------------------------");
	  log.info("\n--Executing the Database Security Configuration Process v1.1 at "+ OraDbiHelper.GetCurrDTTM());
      log.info("\n---------------------------------------------------------------\n");
    }


    /**
     * Method Name		: GraceExit()
     * Method Decription	: Error Handler logic
     */
    private void GraceExit(int iStat)
     {
      // Exits with iStat after logging and closing the three connections. The second System.exit
      // is reached only if logging or disconnecting throws first.
      try
      {
      if (iStat == 0) {
        log.info("Process Completed Sucessfully, Now Exiting ...");
      }
      else {
        log.error("--- Error Occured, Process being aborted ---");
      }
      // The connections are closed in the order admin, read-write, read-only; any of them may
      // still be null if the run failed before opening it.
      OraDbiHelper.disconnectFromDb(AdmConn,log, iStat);
				OraDbiHelper.disconnectFromDb(RWConn,log, iStat);
				OraDbiHelper.disconnectFromDb(RConn,log, iStat);
	  System.exit(iStat);
      }
      catch( Exception e)
      {
    	  log.error(e.getMessage(),e);
      }
      System.exit(iStat);
     }



   /**
     * Method Name		: connectToDbs()
     * Method Decription	: connecting to the target database
     */
    private Connection connectToDbs(String targetUser,String targetPswd)
    {
				  // ConnectType is used only in the failure message.
				  String ConnectType="Oracle";
			      Connection conn = null;

      //connecting to the target database
      if(opt_s.equalsIgnoreCase("A") || opt_s.equalsIgnoreCase("O") || opt_s.equalsIgnoreCase("F"))
				  {
						log.info("\n\nConnecting to the Target Database ..." ) ;
						log.info("\nUser Name      : " + targetUser ) ;
						log.info("\nDatabase Name  : " + DbName ) ;
				  }
      try
      {

				          // Every connection here, admin or user, targets the same DbName parsed
				          // from -d.
				          conn = OraDbiHelper.createJDBCConnection(targetUser, targetPswd, DbName,log);

	      // A null connection or a SQLException ends the process, so the method returns only a
	      // connection it opened.
	      if(conn == null)
	      {
					log.error("Unable to connect to target database. Please check the Classpath");
	        GraceExit(1);
	      }

      }
      catch (SQLException e)
      {
				log.error("\nCouldn't connect to database "+ConnectType+" "+DbName+" "+targetUser+": ") ;
				log.error(e.getMessage(),e);
        GraceExit(1);
      }
      return conn;
    }
    
    
    /**
     * Method Name		: ObjExists()
     * Method Description	: Logic for checking if passed in object name 
     * 	  exists in the catalog					 
     */ 
    
    private boolean ObjExists(String user,String name,String type)
    {
   	String sql ="";
	String[] aref;
	sql = "select 1 from all_objects where owner= ? and object_name=? and object_type = ?";
    // ExecutePrepSql in "S" mode returns the first row's columns and an empty array when no row
    // matches, so any matching row means the object exists.
    aref = ExecutePrepSql(sql,new String[]{user,name,type},"S",
    AdmConn);
    if(aref.length>0)
      return true;
    else return false;
    }
    
    /**
     * Method Name		: ObjFound()
     * Method Description	: API for checking if passed object name exists 
     * 				or not
     */
    
    private boolean ObjFound(String user, String name){
    // Unlike ObjExists this ignores object type, so a name of any type owned by the given user
    // counts as found.
    boolean retval = false;
   	String sql ="";
	String aref[];
    sql = "select 1 from all_objects where owner=? and object_name=?";
    aref = ExecutePrepSql(sql,new String[]{user,name},"S",
    AdmConn);
    // The loop only tests for a non-empty result, setting retval once per column of the single
    // returned row.
    for(int i=0;i<aref.length;i++) {
    	retval = true;
    }
   return retval;
   }
    
    /**
     * Method Name		: GenerateSecurity()
     * Method Description	: Logic for generating security for objects.					 
     */ 
       
    private void GenerateSecurity(){
   	// Builds two maps, one of the users' synonyms and one of their views, then walks the chosen
   	// objects. Each object gets its grants and then has the per-user view and synonym steps
   	// applied. A SQLException from any direct statement here skips all remaining objects; failures
   	// inside ExecuteSql are logged and processing continues.
   	String sql ="";
   	String[] LUser = opt_u.split(",");
   	HashMap<String,HashMap<String,String>> synonym = new HashMap<String,HashMap<String,String>>();
   	HashMap<String,HashMap<String,String>> views = new HashMap<String,HashMap<String,String>>();
   	HashMap<String,String> results = new HashMap<String,String>();
   	String users = opt_u;
   	// Turns "CISUSER,CISREAD" into "'CISUSER','CISREAD'" for the IN lists below; opt_u was already
   	// uppercased in the constructor.
   	users = "'"+users+"'";
   	users = users.replaceAll(",", "','");
		try{
				//check and collect synonym and views for every user
        for(String s:LUser){
  	      	// Every user gets an entry up front, so synonym.get(user) is non-null later even when
  	      	// the user owns no synonyms.
  	      	synonym.put(s, new HashMap<String,String>());
        }
        // The user list is spliced into the SQL text, so this query is prepared without bind
        // values.
        sql = "select a.owner,a.synonym_name,a.table_owner from all_synonyms a where owner in ("+users+") ";
        
        sql = sql.toUpperCase();
       
            PreparedStatement prep = AdmConn.prepareStatement(sql);
            String[] bindArray = {""};
            ResultSet rs = prep.executeQuery();
            // Builds owner -> (synonym name -> owner of the referenced object); the later checks
            // compare that referenced owner with the user.
            while(rs.next()) {
            	String owner = rs.getString(1);
            	String syn = rs.getString(2);
            	String table_owner = rs.getString(3);
            	HashMap<String,String> entry = null;
            	   	  
         	    if(synonym.get(owner)==null){
         	    	  entry = new HashMap<String,String>();
         	    }else{
         		  	  entry = synonym.get(owner);
         		  	  
         	    }  
         	    entry.put(syn, table_owner);
         	    synonym.put(owner, entry);
            }
        rs.close();
        
        sql = "select a.owner,a.view_name from all_views a where owner in ("+users+") ";
        sql = sql.toUpperCase();
        
        PreparedStatement prep2 = AdmConn.prepareStatement(sql);
        ResultSet rs2 = prep2.executeQuery();
        // Builds owner -> set of view names, kept as map keys with a placeholder value; only users
        // who own views get an entry.
        while(rs2.next()) {
        	String owner = rs2.getString(1);
        	String view = rs2.getString(2);
        	
        	HashMap<String,String> entry2 = null;
     	   	  
     	    if(views.get(owner)==null){
     	    	  entry2 = new HashMap<String,String>();
     	    }else{
     		  	  entry2 = views.get(owner);
     		  	  
     	    }  
     	    entry2.put(view, "1");
     	    views.put(owner, entry2);
        }
        rs2.close();
        
        
		//if all the objects are selectead (-a)
			 if(opt_a!=null && opt_a.equalsIgnoreCase("A")){
			 // With -a, the -o and -f paths below are turned off, so only the all-objects path
			 // runs.
			 opt_o = ""; opt_f = "";
			 log.info("\n\nGenerating Security ...\n");
				  // The statement is uppercased before the type list is added; the quoted type
				  // names are already uppercase.
				  sql="select a.object_name,a.object_type from all_objects a where owner=?";
				  sql = sql.toUpperCase();
		          sql +=" and a.object_type in ('TABLE','VIEW','MATERIALIZED VIEW','SEQUENCE','FUNCTION','PROCEDURE','PACKAGE')";
		          // Leaves out names starting with BIN$, which Oracle uses for dropped objects
		          // kept in the recycle bin.
		          sql+=" and a.object_name not like 'BIN$%'";
		          //exclude tables that belong to an index-organized table
		          sql+=" and not exists(select 1 from all_tables b where b.owner=? and b.table_name=a.object_name and b.iot_name is not null)";
				  // The NOT EXISTS clause drops tables that have an IOT name, which are
				  // index-organized table overflow segments and not objects in their own right.
				  PreparedStatement prep3 = AdmConn.prepareStatement(sql);
			        // Two binds: the owner in the outer query and the owner in the NOT EXISTS
			        // subquery.
			        bindArray = new String[]{SchOwner.toUpperCase(),SchOwner};

			        for(int i=0;i<bindArray.length;i++){
			      	  prep3.setString(i+1, bindArray[i]);
			        }
			        ResultSet rs3 = prep3.executeQuery();
			        // Keyed by object name, so if one name comes back under two types only the
			        // last row read is kept.
			        results = new HashMap<String,String>();
			        
			        while(rs3.next()){
			        	results.put(rs3.getString(1), rs3.getString(2));
			        }
			        rs3.close();

        		 	// Grants go out on AdmConn, while view drops and synonym creation use the
        		 	// users' own connections.
        		 	for(String objectName: results.keySet()){
        		 		String object_type = results.get(objectName);
        		 		//grant permission on the object to default roles
        		 		if("TABLE".equalsIgnoreCase(object_type) || "MATERIALIZED VIEW".equalsIgnoreCase(object_type)){
         		 		// Tables and materialized views get full DML for the read-write role and
         		 		// READ for the read-only role.
         		 		if(!"".equals(DEF_USER_ROLE)){
        		    	    	sql = "GRANT SELECT,INSERT,UPDATE,DELETE ON "+SchOwner+"."+objectName+" to "+DEF_USER_ROLE;
        		    	sql=sql.toUpperCase();
                 		    ExecuteSql(sql,"G",AdmConn);
        			}
         		 		if(!"".equals(DEF_READ_ROLE)){
         		 	    	sql = "GRANT READ ON "+SchOwner+"."+objectName+" to "+DEF_READ_ROLE;
         		 	    	sql=sql.toUpperCase();
         		 	    	ExecuteSql(sql,"G",AdmConn); 
         		 		}
        		 		
        		 		} else if("VIEW".equalsIgnoreCase(object_type)){
         		 		if(!"".equals(DEF_USER_ROLE)){
         		 	    	sql = "GRANT SELECT ON "+SchOwner+"."+objectName+" to "+DEF_USER_ROLE;
         		 	    	sql=sql.toUpperCase();
         		 	    	ExecuteSql(sql,"G",AdmConn); 
         		 		}
         		 		if(!"".equals(DEF_READ_ROLE)){
         		 			sql = "GRANT READ ON "+SchOwner+"."+objectName+" to "+DEF_READ_ROLE;
                     	    sql=sql.toUpperCase();
                     		ExecuteSql(sql,"G",AdmConn); 
                 	}
        		 	    
        		 	} else if("SEQUENCE".equalsIgnoreCase(object_type)){
         		 		// Sequences get SELECT for both roles, so either role can draw sequence
         		 		// values.
         		 		if(!"".equals(DEF_USER_ROLE)){
         		 			sql = "GRANT SELECT ON "+SchOwner+"."+objectName+" to "+DEF_USER_ROLE;
                     	    sql=sql.toUpperCase();
                     	   	ExecuteSql(sql,"G",AdmConn); 
                 	}
        		 		if(!"".equals(DEF_READ_ROLE)){
         		 			sql = "GRANT SELECT ON "+SchOwner+"."+objectName+" to "+DEF_READ_ROLE;
                     	    sql=sql.toUpperCase();
                     		ExecuteSql(sql,"G",AdmConn); 
                 	}
         		 		
        		 	}else{
        		 		// Functions, procedures and packages end up here and get EXECUTE for both
        		 		// roles.
        		 		if(!"".equals(DEF_USER_ROLE)){
           		 	    	sql = "GRANT EXECUTE ON "+SchOwner+"."+objectName+" to "+DEF_USER_ROLE;
           	    	   	sql=sql.toUpperCase();
                   	   	ExecuteSql(sql,"G",AdmConn); 
           		 		}
           		 		if(!"".equals(DEF_READ_ROLE)){
         		 			sql = "GRANT EXECUTE ON "+SchOwner+"."+objectName+" to "+DEF_READ_ROLE;
                     	    sql=sql.toUpperCase();
                     		ExecuteSql(sql,"G",AdmConn); 
                 	}
        		 	}



//        		drop user views with the object's name and point user synonyms to the schema owner's object

     		 	   	 for(int i=0;i<LUser.length;i++){
    		        	// Index 0 of -u uses the read-write connection and every later index uses
    		        	// the read-only connection.
    		        	String currUser = LUser[i];
    		        	// A view that the user owns under the object's name is dropped, so that
    		        	// the synonym created next can take that name.
    		        	if(views.get(currUser)!=null && views.get(currUser).get(objectName)!=null){
    		        		sql = "DROP VIEW "+currUser+"."+objectName;
    		 	    	    ExecuteSql(sql,"G",i==0?RWConn:RConn);
    		        	}
    		        		// Always true here, because every user was added to the synonym map
    		        		// above.
    		        		if(synonym.containsKey(currUser)){
    		        			// Null when the user has no synonym of that name; null never
    		        			// equals the user, so a synonym is then created.
    		        			String objOwner = synonym.get(currUser).get(objectName);
    		        			// Example: if CISUSER's synonym CI_ACCT points at CISADM, it is
    		        			// replaced to point at SchOwner.CI_ACCT; if it points at CISUSER
    		        			// itself it is left as it is.
    		        			if(!currUser.equalsIgnoreCase(objOwner)){
			   		 	    	    // The synonym name is unqualified, so it is created in the
			   		 	    	    // schema of the connection that runs it.
			   		 	    	    sql = "CREATE or Replace SYNONYM "+objectName+" FOR "+SchOwner+"."+objectName;
			   		 	    	    ExecuteSql(sql,"G",i==0?RWConn:RConn);
    		        			}
			   		 			
    		        		}
    		        	 
    		 	   	 }

        		 	}
        }

      // Runs only without -a, since -a empties opt_o. Names that match no object are logged at
      // debug level and skipped.
      if(opt_o!=null && !opt_o.trim().equals("")){
	      // Each entry is trimmed and uppercased, so "ci_acct, ci_acct_k" looks up CI_ACCT and
	      // CI_ACCT_K.
	      String Inputs[] = opt_o.split(",");
        log.info("\n\nGenerating Security ...");
        for (int i = 0;i <= (Inputs.length-1); i++) {
        String object_nm = Inputs[i].toUpperCase();
		object_nm = object_nm.trim();
        // Same filters as the -a query but for a single name; MATERIALIZED VIEW is not in this
        // type list.
        sql="select object_name,object_type from all_objects a where a.owner=?";
        sql = sql.toUpperCase();
          sql +=" and a.object_type in ('TABLE','VIEW','SEQUENCE','FUNCTION','PROCEDURE','PACKAGE')";
          sql +=" and a.object_name = ?";
          sql+=" and not exists(select 1 from all_tables b where b.owner=? and b.table_name=a.object_name and b.iot_name is not null)";
          // This call's result is not used; the rows that drive the grants come from prep4 below.
          ExecutePrepSql(sql,new String[]{SchOwner.toUpperCase(),object_nm,SchOwner},"S", AdmConn);
          // Checks ownership of the name under any type, so a name of another type still counts as
          // found even though it gets no grants.
          if(!ObjFound(SchOwner,object_nm)) {
	 	    	      log.debug("\nObject "+object_nm+" not found..\n");
	 	        }  //end of if
            
	            // Three binds: owner, object name, and owner again for the NOT EXISTS subquery.
	            PreparedStatement prep4 = AdmConn.prepareStatement(sql);
		        bindArray = new String[]{SchOwner.toUpperCase(),object_nm,SchOwner};

		        for(int j=0;j<bindArray.length;j++){
		      	  prep4.setString(j+1, bindArray[j]);
		        }
		        ResultSet rs4 = prep4.executeQuery();
		        results = new HashMap<String,String>();
		        while(rs4.next()){
		        	results.put(rs4.getString(1), rs4.getString(2));
		        }
		        rs4.close();
        		 	// At most one row is expected for a given name, so this loop runs once or not
        		 	// at all.
        		 	for(String objectName: results.keySet()){
        		 		String object_type = results.get(objectName);
        		 		//grant permission on the object to default roles
        		 		if("TABLE".equalsIgnoreCase(object_type) || "MATERIALIZED VIEW".equalsIgnoreCase(object_type)){
         		 		if(!"".equals(DEF_USER_ROLE)){
        		    	    	sql = "GRANT SELECT,INSERT,UPDATE,DELETE ON "+SchOwner+"."+objectName+" to "+DEF_USER_ROLE;
        		    	sql=sql.toUpperCase();
                 		    ExecuteSql(sql,"G",AdmConn);
        			}
         		 		if(!"".equals(DEF_READ_ROLE)){
         		 	    	sql = "GRANT READ ON "+SchOwner+"."+objectName+" to "+DEF_READ_ROLE;
         		 	    	sql=sql.toUpperCase();
         		 	    	ExecuteSql(sql,"G",AdmConn); 
         		 		}
        		 		
        		 		} else if("VIEW".equalsIgnoreCase(object_type)){
         		 		if(!"".equals(DEF_USER_ROLE)){
         		 	    	sql = "GRANT SELECT ON "+SchOwner+"."+objectName+" to "+DEF_USER_ROLE;
         		 	    	sql=sql.toUpperCase();
         		 	    	ExecuteSql(sql,"G",AdmConn); 
         		 		}
         		 		if(!"".equals(DEF_READ_ROLE)){
         		 			sql = "GRANT READ ON "+SchOwner+"."+objectName+" to "+DEF_READ_ROLE;
                     	    sql=sql.toUpperCase();
                     		ExecuteSql(sql,"G",AdmConn); 
                 	}
        		 	    
        		 	} else if("SEQUENCE".equalsIgnoreCase(object_type)){
         		 		if(!"".equals(DEF_USER_ROLE)){
         		 			sql = "GRANT SELECT ON "+SchOwner+"."+objectName+" to "+DEF_USER_ROLE;
                     	    sql=sql.toUpperCase();
                     	   	ExecuteSql(sql,"G",AdmConn); 
                 	}
        		 		if(!"".equals(DEF_READ_ROLE)){
         		 			sql = "GRANT SELECT ON "+SchOwner+"."+objectName+" to "+DEF_READ_ROLE;
                     	    sql=sql.toUpperCase();
                     		ExecuteSql(sql,"G",AdmConn); 
                 	}
         		 		
        		 	}else{
        		 		if(!"".equals(DEF_USER_ROLE)){
           		 	    	sql = "GRANT EXECUTE ON "+SchOwner+"."+objectName+" to "+DEF_USER_ROLE;
           	    	   	sql=sql.toUpperCase();
                   	   	ExecuteSql(sql,"G",AdmConn); 
           		 		}
           		 		if(!"".equals(DEF_READ_ROLE)){
         		 			sql = "GRANT EXECUTE ON "+SchOwner+"."+objectName+" to "+DEF_READ_ROLE;
                     	    sql=sql.toUpperCase();
                     		ExecuteSql(sql,"G",AdmConn); 
                 	}
        		 	}



//        		drop user views with the object's name and point user synonyms to the schema owner's object

     		 	   	 for(int j=0;j<LUser.length;j++){
    		        	String currUser = LUser[j];
    		        	if(views.get(currUser)!=null && views.get(currUser).get(objectName)!=null){
    		        		sql = "DROP VIEW "+currUser+"."+objectName;
    		 	    	    ExecuteSql(sql,"G",j==0?RWConn:RConn);
    		        	}
    		        		// Checked with get instead of containsKey; the result is the same
    		        		// because every user was put into the map.
    		        		if(synonym.get(currUser)!=null){
    		        			String objOwner = synonym.get(currUser).get(objectName);
    		        			if(!currUser.equalsIgnoreCase(objOwner)){
			   		 	    	    sql = "CREATE or Replace SYNONYM "+objectName+" FOR "+SchOwner+"."+objectName;
			   		 	    	    ExecuteSql(sql,"G",j==0?RWConn:RConn);
    		        			}
			   		 			
    		        		}
    		        	 
    		 	   	 }

        		 	}
      } }// end of option O

       // Can run together with -o, since both are checked independently unless -a was chosen.
       if(opt_f !=null && !opt_f.trim().equals("")){
          log.info("\n\nGenerating Security ...\n");
          String InputFile = opt_f;
          BufferedReader INPFILE=null;
          String lines[]=null;
          try{
              // The path is used exactly as given, relative to the process's working directory.
              INPFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(InputFile))));
              Vector<String> list = new Vector<String>();
              String input = null;
			  while((input = INPFILE.readLine())!=null) {
				  // Trimmed lines are kept, blank ones included; a blank line matches no object
				  // and adds nothing.
				  input = input.trim();
				list.add(input);
              }

			  lines = (String[])list.toArray(new String[list.size()]);
			  INPFILE.close();
          }
			catch(IOException e) {
				// A missing or unreadable file ends the process, so lines is never null below.
				log.error(e.getMessage(),e);
	  			GraceExit(1);
			}
          // From here each file line is handled exactly like one -o entry.
          for (int i = 0;i < lines.length; i++){
          String object_nm = lines[i].toUpperCase();
          object_nm = object_nm.trim();
          // Unlike the -o query the owner column is not prefixed with the alias, but it still
          // refers to all_objects.
          sql="select object_name,object_type from all_objects a where owner=?";
          sql = sql.toUpperCase();
          sql +=" and a.object_type in ('TABLE','VIEW','SEQUENCE','FUNCTION','PROCEDURE','PACKAGE')";
          sql +=" and a.object_name = ?";
          sql+=" and not exists(select 1 from all_tables b where b.owner=? and b.table_name=a.object_name and b.iot_name is not null)";
          // This call's result is not used; the rows that drive the grants come from prep5 below.
          ExecutePrepSql(sql,new String[]{SchOwner.toUpperCase(),object_nm,SchOwner}, "S", AdmConn);
          if ( !ObjFound(SchOwner,object_nm) ){ 
	 	    	      log.debug("\nObject "+object_nm+" not found..\n");
	 	        } 
          

          // The same query is prepared again to read every matching row into results.
          PreparedStatement prep5 = AdmConn.prepareStatement(sql);
	        bindArray = new String[]{SchOwner.toUpperCase(),object_nm,SchOwner};

	        for(int j=0;j<bindArray.length;j++){
	      	  prep5.setString(j+1, bindArray[j]);
	        }
	        ResultSet rs5 = prep5.executeQuery();
	        results = new HashMap<String,String>();
	        while(rs5.next()){
	        	results.put(rs5.getString(1), rs5.getString(2));
      		 	}
	        rs5.close();
	        prep5.close();
    		 // Grant rules by type are the same as in the -a and -o paths.
    		 for(String objectName: results.keySet()){
    		 		String object_type = results.get(objectName);
    		 		//grant permission on the object to default roles
    		 		if("TABLE".equalsIgnoreCase(object_type) || "MATERIALIZED VIEW".equalsIgnoreCase(object_type)){
     		 		if(!"".equals(DEF_USER_ROLE)){
    		    	    	sql = "GRANT SELECT,INSERT,UPDATE,DELETE ON "+SchOwner+"."+objectName+" to "+DEF_USER_ROLE;
    		    	sql=sql.toUpperCase();
             		    ExecuteSql(sql,"G",AdmConn);
    			}
     		 		if(!"".equals(DEF_READ_ROLE)){
     		 	    	sql = "GRANT READ ON "+SchOwner+"."+objectName+" to "+DEF_READ_ROLE;
     		 	    	sql=sql.toUpperCase();
     		 	    	ExecuteSql(sql,"G",AdmConn); 
     		 		}
    		 		
    		 		} else if("VIEW".equalsIgnoreCase(object_type)){
     		 		if(!"".equals(DEF_USER_ROLE)){
     		 	    	sql = "GRANT SELECT ON "+SchOwner+"."+objectName+" to "+DEF_USER_ROLE;
     		 	    	sql=sql.toUpperCase();
     		 	    	ExecuteSql(sql,"G",AdmConn); 
     		 		}
     		 		if(!"".equals(DEF_READ_ROLE)){
     		 			sql = "GRANT READ ON "+SchOwner+"."+objectName+" to "+DEF_READ_ROLE;
                 	    sql=sql.toUpperCase();
                 		ExecuteSql(sql,"G",AdmConn); 
             	}
    		 	    
    		 	} else if("SEQUENCE".equalsIgnoreCase(object_type)){
     		 		if(!"".equals(DEF_USER_ROLE)){
     		 			sql = "GRANT SELECT ON "+SchOwner+"."+objectName+" to "+DEF_USER_ROLE;
                 	    sql=sql.toUpperCase();
                 	   	ExecuteSql(sql,"G",AdmConn); 
             	}
    		 		if(!"".equals(DEF_READ_ROLE)){
     		 			sql = "GRANT SELECT ON "+SchOwner+"."+objectName+" to "+DEF_READ_ROLE;
                 	    sql=sql.toUpperCase();
                 		ExecuteSql(sql,"G",AdmConn); 
             	}
     		 		
    		 	}else{
    		 		if(!"".equals(DEF_USER_ROLE)){
       		 	    	sql = "GRANT EXECUTE ON "+SchOwner+"."+objectName+" to "+DEF_USER_ROLE;
       	    	   	sql=sql.toUpperCase();
               	   	ExecuteSql(sql,"G",AdmConn); 
       		 		}
       		 		if(!"".equals(DEF_READ_ROLE)){
     		 			sql = "GRANT EXECUTE ON "+SchOwner+"."+objectName+" to "+DEF_READ_ROLE;
                 	    sql=sql.toUpperCase();
                 		ExecuteSql(sql,"G",AdmConn); 
             	}
    		 	}



//    		drop user views with the object's name and point user synonyms to the schema owner's object

 		 	   	 for(int j=0;j<LUser.length;j++){
		        	// Index 0 uses RWConn and every later user uses RConn, as in the other paths.
		        	String currUser = LUser[j];
		        	if(views.get(currUser)!=null && views.get(currUser).get(objectName)!=null){
		        		sql = "DROP VIEW "+currUser+"."+objectName;
		 	    	    ExecuteSql(sql,"G",j==0?RWConn:RConn);
		        	}
		        		if(synonym.get(currUser)!=null){
		        			String objOwner = synonym.get(currUser).get(objectName);
		        			if(!currUser.equalsIgnoreCase(objOwner)){
		   		 	    	    sql = "CREATE or Replace SYNONYM "+objectName+" FOR "+SchOwner+"."+objectName;
		   		 	    	    ExecuteSql(sql,"G",j==0?RWConn:RConn);
		        			}
		   		 			
		        		}
		        	 
		 	   	 }

    		 	}
      
        } //end of for read lines
       
       } //end of read lines

       }catch(SQLException se)
       {
			// sql holds the last statement built, which may not be the one that failed.
			log.debug("Error while executing SQL: "+sql);
			log.error(se.getMessage(),se);
			error=true;
		// A recoverable connection error ends the process; any other SQLException just ends this
		// method with the error flag set.
		if (se instanceof SQLRecoverableException) {
	        GraceExit(1);
		}
       }
 }
    
    
    /**
     * Method Name		: ExecuteSql()
     * Method Decription	: Wrapper function to execute and check
     *						  the return status of the sql statement
     * This function basically used for insert/delete/update/select statements.
     */
    private String[] ExecuteSql(String stmt,String stmttype,Connection conn)
    {
	      // Runs plain, unbound SQL text. "S" returns the first row as strings, "CT" commits, and
	      // any other type runs the statement and returns its update count. On SQLException it
	      // sets the error flag and returns null.
	      log.debug("\n"+stmt+";\n");
	      ResultSet rs=null;
	      ArrayList<String> aList = new ArrayList<String>();
	      
	
        try
        {
   		   
      Statement stmntObj = conn.createStatement();
      // Example: "select 1 from dual" returns {"1"}, and a query with no rows returns an empty
      // array.
      if(stmttype.equals("S"))
        {
      				rs = stmntObj.executeQuery(stmt);
				ResultSetMetaData rsmeta = rs.getMetaData();
				int colCount = rsmeta.getColumnCount();
      				
      				if(rs.next())
      				{
					// Only the first row is read and any later rows are ignored.
					aList = new ArrayList<String>();
					for(int i=1;i<=colCount;i++){
      					    aList.add(rs.getString(i));
					}
      				}
      				rs.close();
      				stmntObj.close();
				return aList.toArray(new String[aList.size()]);
		}
	else if(stmttype.equals("CT"))
			{
				// The commit applies to the whole connection, not only to this statement.
				conn.commit();
				log.debug("\n--Transaction Committed\n");
				stmntObj.close();
				return null;
			}
	    else if(opt_u==null && opt_u.trim().equals("")){
	    	   return null;
	      }	else {
			
					if(stmt.toUpperCase().trim().startsWith("SELECT")){
						rs = stmntObj.executeQuery(stmt);
						if(rs!=null){
								if(rs.next()){
									aList.add(Integer.toString(rs.getInt(0)));
						}
						rs.close();
						}
						stmntObj.close();
				         return aList.toArray(new String[aList.size()]);
					} else {
				
						// Used for GRANT, DROP VIEW and CREATE SYNONYM, which are all DDL, so the
						// single value returned is the driver's count for DDL, not a row count.
						int i=stmntObj.executeUpdate(stmt);
						stmntObj.close();
						return new String[]{i+""};
					}
			}
		}
		catch(SQLException se)
		{
			// The failing statement is logged in full, which helps locate grants that failed.
			log.error("Error while executing SQL: "+"StmtType-"+stmttype+", Stmt-"+stmt);
			log.error(se.getMessage(),se);
			error=true;
			if (se instanceof SQLRecoverableException) {
			GraceExit(1);
			}
			// A null return means failure; callers here ignore the return value of the "G" calls.
			return null;
		
		}
	}
    

    /**
     * Same modes as ExecuteSql, but the statement is prepared and each bindArray entry is bound as
     * a string to parameters 1 to n in order. On SQLException it sets the error flag and returns
     * null.
     */
    private String[] ExecutePrepSql(String stmt,String[] bindArray, String stmttype,Connection conn)
    {
	      log.debug("\n"+stmt+";\n");
	      ResultSet rs=null;
	      ArrayList<String> aList = new ArrayList<String>();
	      PreparedStatement genericStmt =null;

        try
            {
      genericStmt = conn.prepareStatement(stmt);

      // The array length must match the number of ? markers; passing too few or too many makes
      // execution fail.
      for(int i=0;i<bindArray.length;i++){
    	  genericStmt.setString(i+1, bindArray[i]);
      }
      // The catalog lookups in ObjExists, ObjFound and GenerateSecurity all use "S".
      if(stmttype.equals("S"))
        {
      				rs = genericStmt.executeQuery();
				ResultSetMetaData rsmeta = rs.getMetaData();
				int colCount = rsmeta.getColumnCount();
      				
      				if(rs.next())
      				{
					aList = new ArrayList<String>();
					for(int i=1;i<=colCount;i++){
      					    aList.add(rs.getString(i));
					}
      				}
      				rs.close();
      				genericStmt.close();
				return aList.toArray(new String[aList.size()]);
          				
		}
	else if(stmttype.equals("CT"))
			{
				conn.commit();
				log.debug("\n--Transaction Committed\n");
				return null;
			}
	    else if(opt_u==null && opt_u.trim().equals("")){
	    	   return null;
	      }	else {
			
				if(stmt.toUpperCase().trim().startsWith("SELECT")){
					rs = genericStmt.executeQuery();
					if(rs!=null){
							if(rs.next()){
								aList.add(Integer.toString(rs.getInt(0)));
	      				}
	      				rs.close();
	      				}
					genericStmt.close();
			         return aList.toArray(new String[aList.size()]);
				} else {
			
					// Returns the update count as a single string, for example {"3"}.
					int i=genericStmt.executeUpdate();
					return new String[]{i+""};
				}
		}
		}
		catch(SQLException se)
		{
			log.error("Error while executing SQL: "+"StmtType-"+stmttype+", Stmt-"+stmt);
			log.error(se.getMessage(),se);
			error=true;
			if (se instanceof SQLRecoverableException) {
			GraceExit(1);
			}
			return null;

		}
	}
    
    
    /**
     * Registers the options the constructor reads; -a, -o and -f each take a value, while -q and
     * -h are flags.
     */
    private void setCommandLineOptions() {
      this.options.addOption("d", true, "DB connection string as: " + DB_FORMAT);
      this.options.addOption("u", true, "Read Write user, Read Only user");
      this.options.addOption("l", true, "Name of log file (optional)");
      this.options.addOption("p", true, "corresponding passwords of users to create synonyms for");
      this.options.addOption("r", true, "roles corresponding to the users ");
        // -a needs a value and the code only acts when that value is "A" in either case.
        this.options.addOption("a", true, "generate security for All objects in the database");
                this.options.addOption("o",true, "generate security for comma separated list of objects");
       			this.options.addOption("f",true, "generate security for specific objects from an input File");
       			this.options.addOption("q", false, "Quiet mode");
       			this.options.addOption("h", false, "Print Help");
    }

  /**
   * Checks one option's format and ends the process through GraceExit(1) on a mismatch; a param
   * not listed in the switch passes unchecked.
   */
  private void validateParameter(String param, String param_value) {

    String errorMsg = "";
    boolean isParameterCorrect = true;

    switch(param) {
      case "-d": {
        // A leading jdbc:oracle:thin:@ prefix is removed before matching, so
        // "jdbc:oracle:thin:@h:1521/s" and "h:1521/s" give the same matcher input.
        String tempValue = param_value;
        if(tempValue.startsWith("jdbc:oracle:thin:@"))
          tempValue = tempValue.substring("jdbc:oracle:thin:@".length());

          Matcher matcher = DB_PATTERN.matcher(tempValue);
          // -d is rejected here only when it is empty or all whitespace.
          if(param_value == null || param_value.trim().isEmpty()){
              errorMsg = "Empty value passed for '-d'";
              isParameterCorrect = false;
          }
          break;
      }
      case "-u": {
        // The -u, -p and -r checks use the same whole-string comma pattern, so each value needs a
        // comma and no whitespace.
        Matcher matcher = USER_PATTERN.matcher( param_value );
        if( !matcher.matches() ) {
          errorMsg = "Provided users' format should be: " + USER_FORMAT;
          isParameterCorrect = false;
        }
        break;
      }
        case "-p": {
          Matcher matcher = PWD_PATTERN.matcher( param_value );
          if( !matcher.matches() ) {
            errorMsg = "Format should be: " + PWD_FORMAT;
            isParameterCorrect = false;
          }
          break;
        }
      case "-r": {
        Matcher matcher = ROLE_PATTERN.matcher( param_value );
        if( !matcher.matches() ) {
          errorMsg = "Provided user roles format should be: " + ROLE_FORMAT;
          isParameterCorrect = false;
        }
        break;
      }
    }

    // Both log lines are written before GraceExit ends the process.
    if(!isParameterCorrect) {
      log.error("Incorrect " + param + " parameter specified");
      log.error(errorMsg);
      GraceExit(1);
    }
  }

}

// end of program
