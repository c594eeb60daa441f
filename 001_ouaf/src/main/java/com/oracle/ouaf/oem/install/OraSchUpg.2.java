package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OraSchUpg {
	
	String           targetDbType="ORACLE";

    String TABLE_SPACE_m="";
    String ownerFlag_m="";
    
    
    String targetUser="";
    String targetPwd="";
    String targetDbName="";
    String targetSchema="";
    String DEF_RW_USER=null;
    String DEF_R_USER=null;
    String DEF_RW_PSWD=null;
    String DEF_R_PSWD=null;
    
    String opt_d=null;

	//Connections and Statement
	Connection 	conn		    = null;
	Connection 	RConn   	    = null;
    Connection  RWConn  	    = null;
	Statement  	statement 	    = null;

	HashMap<String, String> MRule_m  = new HashMap<String, String>();
	
	//create hashmap to contain table metadata
	HashMap<String,HashMap> MTables               = new HashMap<String,HashMap>();
	HashMap<String,HashMap> MMViewLogs            = new HashMap<String,HashMap>();
	ArrayList<HashMap>      LMVLogCols            = new ArrayList<HashMap>();
	HashMap<String,HashMap> MMVLogCols            = new HashMap<String,HashMap>();
	
	//create Arraylist to contain all of the tablenames (to be migrated) after parsing the blueprint
	ArrayList<String>  TableNames				  = new ArrayList<String>();

	//File and File Input options
	HashMap<String, String> 	IgError   		  = new HashMap<String, String>();
	Document			Storage_Ref;

	//For I/O
	BufferedReader ERRFILE              = null;
	RandomAccessFile BPFILE=null;
	
	
	/**
	 * Adds one node per owned table to the storage document, with its tablespace and a LOB node
	 * holding settings for each CLOB column. Any failure ends the run.
	 */
	private void addTablesToStorageRef(Element tableElement) {

		String       sql_stmt       = "";
		
		String[] arrayContents=null; 
		ArrayList arrayref = null;
		
		String Rule = "";
		 
		log.info("\n--Extracting the table information from the metadata, for Storage.xml\n");
		sql_stmt = new StringBuilder("select trim(t.tbl_name), trim(c.fld_name) from ci_md_tbl t left outer join (select a.tbl_name, a.fld_name, nvl(c.data_type_flg, b.data_type_flg) data_type_flg from ci_md_tbl_fld a  inner join ci_md_fld b on a.fld_name = b.fld_name left outer join ci_md_fld c on b.base_fld_name = c.fld_name) c on c.tbl_name = t.tbl_name and c.data_type_flg = 'CLOB'  where t.tbl_type_flg = 'TBL' and t.owner_flg = '").append(ownerFlag_m).append("'").toString();

		String inclusions = getInclusions("TABLE", "trim(t.tbl_name)", true);
		if (inclusions!=null)
			Rule = new StringBuilder(String.valueOf(Rule)).append(inclusions).toString();
		
		if (!Rule.equals(""))
		{
			//ltrim any " or" string in the Rule. And add brakets around the rule
			Rule = Rule.replaceAll("^ or", "(");
			// The opening bracket comes from replacing the leading " or" the inclusion text starts
			// with; this closes it.
			Rule = new StringBuilder(String.valueOf(Rule)).append(")").toString();
			sql_stmt = new StringBuilder(String.valueOf(sql_stmt)).append(" and ").append(Rule).toString();
		}
		
		// Rows must stay grouped by table. The loop below starts a new table node only when the
		// name changes from the previous row.
		sql_stmt = new StringBuilder(String.valueOf(sql_stmt)).append(" order by t.owner_flg, t.tbl_name, c.fld_name").toString();
		
		try {
			arrayref=(ArrayList)ExecuteSql(sql_stmt,"S");

			// create the Tablename Element, and attach to root node
			String curTbl = "";
			Element curTblElement = null;
			Element curLobElement = null;
			
			for(int i=0; i<arrayref.size(); i++)
			{
				arrayContents=(String[])arrayref.get(i);
				String table_name = OraDbiHelper.returnBlankIfNull(arrayContents,0);
				String column_name = OraDbiHelper.returnBlankIfNull(arrayContents,1);				
				// A table with no CLOB column still gets one row, with an empty column from the
				// outer join. It gets a TABLESPACE node but no LOB node.
				if (!table_name.equals(curTbl)) {
					// create table node
					curTblElement = Storage_Ref.createElement(table_name);
					tableElement.appendChild(curTblElement);

					// create our tablespace element
					Element  tsElement = Storage_Ref.createElement ("TABLESPACE");
					tsElement.setTextContent(TABLE_SPACE_m);
					curTblElement.appendChild(tsElement);

					// Cleared so that LOB columns of the next table go under its own LOB node.
					curLobElement = null;		// reset lob element container
				}
				
				// if we have a lob column
				if (!"".equals(column_name)) {
					// 		find <LOB> nodes for this table
					if (curLobElement == null) {
						// create <LOB> node and attach to the current table element
						curLobElement = Storage_Ref.createElement("LOB");
						curTblElement.appendChild(curLobElement);
					}
					
					// create <column_name> node with its storage settings
					Element  colElement = Storage_Ref.createElement(column_name);
					Element	 elt;
					elt = Storage_Ref.createElement ("TABLESPACE");
					elt.setTextContent(TABLE_SPACE_m);
					colElement.appendChild(elt);
					elt = Storage_Ref.createElement ("SECUREFILE");
					elt.setTextContent("Y");
					colElement.appendChild(elt);
					elt = Storage_Ref.createElement ("CHUNK");
					elt.setTextContent("8192");
					colElement.appendChild(elt);
					elt = Storage_Ref.createElement ("CACHE");
					elt.setTextContent("Y");
					colElement.appendChild(elt);
					elt = Storage_Ref.createElement ("LOGGING");
					elt.setTextContent("Y");
					colElement.appendChild(elt);
					elt = Storage_Ref.createElement ("INROW");
					elt.setTextContent("Y");
					colElement.appendChild(elt);
					elt = Storage_Ref.createElement ("COMPRESS");
					elt.setTextContent("N");
					colElement.appendChild(elt);

				}
			}	
			
		} catch (Exception e) {	 
			log.error(e.getMessage(), e);
			// Exit in case of error.
			GraceExit(1);
		}

	
	}

	/**
	 * Adds one node per index of an owned table, restricted by the table inclusions and the INDEX
	 * patterns. Each INDEX pattern is placed into the SQL as written.
	 */
	private void addIndexesToStorageRef(Element indexElement) {
		
		String       sql_stmt       = "";
		String[] arrayContents=null; 
		ArrayList arrayref = null;
		
		String Rule = "";

		
		log.info("\n--Extracting the index information from the metadata, for Storage.xml\n");
		sql_stmt = new StringBuilder("select trim(b.idx_cd) from ci_md_tbl a inner join ci_md_idx b on a.tbl_name = b.tbl_name where a.owner_flg = '").append(ownerFlag_m).append("' and b.owner_flg = '").append(ownerFlag_m).append("'").toString();

		String inclusion = getUpperCaseInclusion("TABLE", "b.tbl_name", true);
		if (inclusion!=null)
			Rule = new StringBuilder(String.valueOf(Rule)).append(inclusion).append(MRule_m.get("INDEX") != null ? ") and (" : "").toString();
	
		if (((String)MRule_m.get("INDEX")!=null)){
			String[] indexes = ((String)MRule_m.get("INDEX")).split(",");
			for (String index : indexes)
				Rule = new StringBuilder(String.valueOf(Rule)).append(" rtrim(b.idx_cd) like upper(").append(index).append(") OR").toString();			
			
			// Removes the trailing "OR" left by the last pattern in the loop.
			Rule = Rule.substring(0,Rule.length() - 2);			
		}
		
		if (!Rule.equals(""))
		{
			//ltrim any " or" string in the Rule. And add brakets around the rule
			Rule = Rule.replaceAll("^ or", "(");
			Rule = new StringBuilder(String.valueOf(Rule)).append(")").toString();
			
			sql_stmt = new StringBuilder(String.valueOf(sql_stmt)).append(" and (").append(Rule).toString();

		}		
		

		try {			
		     
			arrayref=(ArrayList)ExecuteSql(sql_stmt,"S");
			// create the Index node, and attach to root node
			for(int i=0; i<arrayref.size(); i++)
			{
				arrayContents=(String[])arrayref.get(i);
				String index_name = OraDbiHelper.returnBlankIfNull(arrayContents,0);
				
				// create node and append to Index
				Element curIndexElement = Storage_Ref.createElement(index_name);
				indexElement.appendChild(curIndexElement);

				// create our tablespace element
				Element  tsElement = Storage_Ref.createElement ("TABLESPACE");
				tsElement.setTextContent(TABLE_SPACE_m);
				curIndexElement.appendChild(tsElement);

			}
			
			
		} catch (Exception e) {	 
			log.error(e.getMessage(), e);
			// Exit in case of error.
			GraceExit(1);
		}		
	}

	/**
	 * Reads the ignorable-error file: one DBTYPE:ACTION:CODE:MESSAGE entry per line, with lines
	 * starting with "#" or "--" skipped. A read error is logged and the defaults are then not
	 * added.
	 */
	private void LoadIgError() {
		//Arrays that store First,Second, Third and Fourth elements of a String.
		String InString = null;
		String[] ErrArr =null;
		String ErrKey= "";
		String OraError= "";
		String LeadZeros="00000";
		
		try {
			//Read the input file One line at a time and load corresponding elements into hashmap.
			while (( InString=ERRFILE.readLine())!=null)
			{
				//Eliminate leading and trailing spaces.
				InString = InString.trim();
				
				//If it is Comment Line, then skip.
				if (InString.startsWith("#")||InString.startsWith("--"))
				{
					//If comment then skip the current line and read the file with next line.
					continue;
				}
				//Process only those lines which has 3 colons in it (Which is used to separate 4 data items)
				else
				{
					// Text after an inline '#' is dropped before the four-field check, so a
					// trailing remark cannot add a fifth field.
					int I = InString.indexOf('#');
					if (I!=-1)
					{
						InString = InString.substring(0,I);	
					}
				
					// The line needs at least four colon-separated parts; only the first four are
					// used after the split.
					Pattern p = Pattern.compile(".+:.+:.+:.+",Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(InString);
					
					//If the pattern matches only then segregate the line into ErrArr.
					if ( m.matches() )
					{
						//Inputs from the file is split and placed in the string array.
						ErrArr = InString.split(":");
						
						//Concatenate each input values with corresponding elements.
						ErrKey = ErrArr[0] + ":" + ErrArr[1] + ":" + ErrArr[2];
						
						//Clean current line of all extra spaces within the string.
						ErrKey = ErrKey.replaceAll("\\s","");
						ErrArr[2]=ErrArr[2].replaceAll("\\s","");
						
						
						//Changed to uppercase.
						ErrArr[2]=ErrArr[2].toUpperCase();
						ErrKey = ErrKey.toUpperCase();

						//Adding zeros before the Oracle Error Code
						OraError="ORA-"+LeadZeros.substring(0,5-ErrArr[2].length())+ErrArr[2];
						
						//For every unique 'key' create a Map object element with 'value'.
						IgError.put(ErrArr[2], ErrArr[3]);
						IgError.put(ErrKey,ErrArr[3]);
						IgError.put(OraError,ErrArr[3]);
					}
				}
			}		
			//The following are loaded by default with the error messages.
			IgError.put("ORA-02429","cannot drop index used for enforcement of unique/primary key");
			IgError.put("ORACLE:DR:2429","cannot drop index used for enforcement of unique/primary key");
			IgError.put("2429","cannot drop index used for enforcement of unique/primary key");
			IgError.put("ORA-00955","name is already used by an existing object");
			IgError.put("ORACLE:C:955","name is already used by an existing object");
			IgError.put("955","name is already used by an existing object");
			IgError.put("ORA-01452","cannot CREATE UNIQUE INDEX; duplicate keys found");
			IgError.put("ORACLE:C:1452","cannot CREATE UNIQUE INDEX; duplicate keys found");
			IgError.put("1452","cannot CREATE UNIQUE INDEX; duplicate keys found");			
		}catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}	

	
	Logger log = LoggerFactory.getLogger(this.getClass().getName());

	private Connection connectToDbsUsers(String targetUser, String targetPswd) {
		
		String ConnectType = "Oracle";
		
		Connection 	conn		    = null;
		
		//********** DB CONNECT ***********
		log.info("\n\nConnecting to the Target Database ...");
		log.info("\nUser Name      : " + targetUser);
		log.info("\nDatabase Name  : " + targetDbName);
		
		try {

			conn = OraDbiHelper.createJDBCConnection(targetUser, targetPswd, targetDbName, log);
			
			// A null connection is treated like a connection failure and ends the run.
			if(conn==null) {
				log.error("Unable to connect to target database. Please check the Classpath");
				
				//Terminate execution, because target database not available.
				GraceExit(1);
			}
		} catch (SQLException e) {
			
			log.error("\nCouldn't connect to database " + ConnectType + " " + targetDbName + " " +targetUser + ": ");
			
			log.error(e.getMessage(), e);
			//Terminate execution, because target database not available.
			GraceExit(1);
		}
		
		return conn;
	}
	private void connectToDbs() {
		
		//connection for Oracle Database
		if(targetDbType.equals("ORACLE"))
		{
			// opt_d holds user,password,database[,schema] separated by commas; the fourth field is
			// optional.
			String[] arOpt_d = opt_d.split(",");
			targetUser = arOpt_d[0];
			targetPwd = arOpt_d[1];
			targetDbName = arOpt_d[2];
			if (OraDbiHelper.returnBlankIfNull(arOpt_d,3).equalsIgnoreCase(""))
			{
				// With no fourth field, the schema defaults to the connecting user.
				targetSchema = targetUser;
			}
			else
			{
				targetSchema = arOpt_d[3];
				// Only the text after "1521:" is kept as the schema. If that text is absent,
				// the whole field is used.
				if (targetSchema.indexOf("1521:") != -1)
					targetSchema = targetSchema.substring(targetSchema.indexOf("1521:") + 5); 
			}
				
			
			//Connection for Target Database.
			try
			{
				conn = OraDbiHelper.createJDBCConnection(targetUser, targetPwd, targetDbName, log);

				
				//Create a statement object.
				statement = conn.createStatement();

			}catch(SQLException e)
			{
				log.error("Creating sql statement error"+e.getMessage(), e);
				//Terminate execution, because target database not available.
				GraceExit(1);
			}
		}		
	}

	/**
	 * Reads the blueprint as a sequence of records. Each starts with a two-character type code,
	 * and its loader consumes the rest of the record. An unknown type is skipped without reading a
	 * body, so the next two characters are taken as a new type.
	 */
	private void LoadBluePrint() {
		
		String    RecType;

		log.info("\nLoading Blueprint .... ");
		RecType=sysread(BPFILE,2);
		while(RecType!=null)
		{
			if(RecType.equals("01"))
			{
				LoadTables();
			}
			if(RecType.equals("02"))
			{
				LoadTabCols();
			}
			if(RecType.equals("03"))
			{
				LoadIndexes();
			}
			if(RecType.equals("04"))
			{
				LoadIndCols();
			}
			if(RecType.equals("06"))
			{
				LoadKeyCols();
			}
			if(RecType.equals("07"))
			{
				LoadTriggers();
			}
			if(RecType.equals("08"))
			{
				LoadViews();
			}
			if(RecType.equals("09"))
			{
				LoadSequences();
			}
			
			try {
				// Stops at end of file rather than reading a type past the last record.
				if(BPFILE.getFilePointer()<BPFILE.length())
				{
					RecType=sysread(BPFILE,2);
				}
				else
				   RecType=null;	
			}catch(IOException e1)
			{
				log.error(e1.getMessage(), e1);
			}
		}
	}

	/**
	 * Same as LoadBluePrint, but it also handles types 05, 10 and 11 and uses the OUA loaders for
	 * 01 and 07.
	 */
	private void LoadBluePrintOUA() {
		
		String    RecType="";

		log.info("\nLoading Blueprint .... ");
		RecType=sysread(BPFILE,2);
		while(RecType!=null)
		{
			if(RecType.equals("01"))
			{
				LoadTablesOUA();
			}
			if(RecType.equals("02"))
			{
				LoadTabCols();
			}
			if(RecType.equals("03"))
			{
				LoadIndexes();
			}
			if(RecType.equals("04"))
			{
				LoadIndCols();
			}
			if(RecType.equals("05"))
			{
				LoadKeysOUA();
			}
			if(RecType.equals("06"))
			{
				LoadKeyCols();
			}
			if(RecType.equals("07"))
			{
				LoadTriggersOUA();
			}
			if(RecType.equals("08"))
			{
				LoadViews();
			}
			if(RecType.equals("09"))
			{
				LoadSequences();
			}
			if(RecType.equals("10"))
			{
				LoadMVLogsOUA();
			}
			if(RecType.equals("11"))
			{
				LoadMVLogColsOUA();
			}			
			
			try {
				if(BPFILE.getFilePointer()<BPFILE.length())
				{
					RecType=sysread(BPFILE,2);
				}
				else
				   RecType=null;	
			}catch(IOException e1)
			{
				log.error(e1.getMessage(), e1);
			}
		}
	}
	
	private void LoadMVLogsOUA() {
		
		String       mv_log_name ="";
		String       mv_log_name_len="";
		String       mv_sequence_len ="";
		String       mv_sequence="";
		
		// Each field is a two-digit decimal length followed by that many characters, so "05ABCDE"
		// yields "ABCDE".
		mv_log_name_len=sysread(BPFILE,2);
		mv_log_name=sysread(BPFILE,Integer.parseInt(mv_log_name_len));
		
		mv_sequence_len=sysread(BPFILE,2);
		mv_sequence=sysread(BPFILE,Integer.parseInt(mv_sequence_len));

		HashMap<String,String> entry = new HashMap<String, String>();
        entry.put("TNAME", mv_log_name);		
        entry.put("MVSEQUENCE", mv_sequence);
        // A repeated log name replaces the earlier entry.
        MMViewLogs.put(mv_log_name, entry);
	}	
	
	private void LoadMVLogColsOUA() {
		
        String       mv_log_name ="";
        String       mv_log_col_name ="";

        String    mv_log_name_len="";
        String    mv_log_col_name_len="";
       
		
        
        
        mv_log_name_len=sysread(BPFILE,2);
        mv_log_name=sysread(BPFILE,Integer.parseInt(mv_log_name_len));
		
        mv_log_col_name_len=sysread(BPFILE,2);
        mv_log_col_name=sysread(BPFILE,Integer.parseInt(mv_log_col_name_len));

		HashMap<String,String> lmentry = new HashMap<String, String>();
		lmentry.put("mv_log_name", mv_log_name);     	
		lmentry.put("mv_log_col_name", mv_log_col_name);
		LMVLogCols.add(lmentry);
		
		HashMap<String,String> entry = new HashMap<String, String>();
        entry.put("CNAME", mv_log_col_name);        
        // Columns are keyed by log name plus column name joined with no separator.
        MMVLogCols.put(mv_log_name + mv_log_col_name, entry);
	}

	
	
	/**
	 * 
	 * Compare the precision of two data types and 
	 * returns -
	 * 		true  - if toString is not smaller than fromString 
	 * 		false - if toString is smaller than fromString 
	 * 
	 */
	private boolean comparePrecision(String fromString, String toString){
		
		// Parentheses are stripped so that "(10,2)" and "10,2" compare the same; the text is then
		// split into precision and optional scale.
		String myFromString = fromString.replace("(", "").replace(")", "").trim();
		String myToString = toString.replace("(", "").replace(")", "").trim();
		
		String[] fromTokens = myFromString.split(",");
		String[] toTokens = myToString.split(",");
		
		// A precision of "0" on the source side always gives false, and one on the target side
		// gives true; the source is checked first, so "0" against "0" gives false.
		if (fromTokens!=null && fromTokens[0].equals("0"))
			return false;
		else if (toTokens!=null && toTokens[0].equals("0"))
			return true;
		// Either ,p  or ,p,s
		else if (fromTokens!=null && fromTokens.length==1 && toTokens!=null && toTokens.length==1){
			if (Integer.parseInt(toTokens[0]) < Integer.parseInt(fromTokens[0]))
				return false;
			else 
				return true;
		}
		else if (fromTokens!=null && fromTokens.length>1 && toTokens!=null && toTokens.length>1){
			
			// p,s > p,s | p == p && s == s | s < s
			if (fromTokens[1].equals(toTokens[1])) { // scales are equal
				if (Integer.parseInt(toTokens[0]) < Integer.parseInt(fromTokens[0])) // p is less
				return false;
			}
			else if (Integer.parseInt(fromTokens[1]) > Integer.parseInt(toTokens[1]))
				return false;
			// there are 3 other combos, don't change, p != p && s != s where p > p&&p<p s < s && s < s and s <> s
			else if (Integer.parseInt(fromTokens[1]) < Integer.parseInt(toTokens[1]) && (Integer.parseInt(toTokens[0]) - Integer.parseInt(fromTokens[0]) < Integer.parseInt(toTokens[1]) - Integer.parseInt(fromTokens[1])))
				return false;
			
			
		}  
		// Mixed forms, such as one side with a scale and one without, fall through to true.
		return true;

	}



/**
 * Opens the read/write and read-only connections; either failing ends the run.
 */
private void ValidateUsers()
{
	//  Validating the users - connecting to them
	log.info("Trying connection with R/W and Read Only user");			

	String user = "";
	String pswd = "";
	
	
		user=DEF_RW_USER;
		pswd=DEF_RW_PSWD;
		RWConn = connectToDbsUsers(user, pswd);
		
		user=DEF_R_USER;
		pswd=DEF_R_PSWD;
		RConn = connectToDbsUsers(user, pswd);	
	
}


private void EditionableChange()
{
	String 		editSql = "";			
	ArrayList<?> AltarrayRef=null; 
	String[]    AltarrayContents=null;
	
	// The query runs on the shared statement for all three users; only the ALTERs use per-user
	// connections.
	for (String user: new String[]{targetUser, DEF_RW_USER, DEF_R_USER})
	{
		// The query itself builds one ALTER ... EDITIONABLE statement per non-editionable object.
		// Each row is then run as DDL.
		editSql = "SELECT 'ALTER '|| OBJECT_TYPE || ' "+user+".' || OBJECT_NAME ||' EDITIONABLE' FROM ALL_OBJECTS "+
				"where OBJECT_TYPE in ('VIEW','SYNONYM','TRIGGER','PACKAGE','PROCEDURE', 'FUNCTION','TYPE') "+
				"AND OWNER in (select user from dba_users where editions_enabled = 'N' and username = '"+user+"') AND editionable = 'N'";
	
		AltarrayRef=(ArrayList)ExecuteSql(editSql,"S");
		
		for(int i1=0; i1<AltarrayRef.size(); i1++)
		{
			AltarrayContents=(String[])AltarrayRef.get(i1);
			String alterSql = OraDbiHelper.returnBlankIfNull(AltarrayContents,0);
			
			if (user.equalsIgnoreCase(targetUser))
				ExecuteSql(alterSql,"A", conn);
			if (user.equalsIgnoreCase(DEF_RW_USER))
				ExecuteSql(alterSql,"A", RWConn);
			if (user.equalsIgnoreCase(DEF_R_USER))
				ExecuteSql(alterSql,"A", RConn);
	
		}
	}
}


	private void LoadTablesOUA(){
		
     String       table_name ="";
     String       table_name_len="";
     String       constraint_name ="";
     String       constraint_name_len="";
     String       iot_type_len ="";
     String       iot_type="";
     
     String    status_len ="";
     String    status="";
     String    validate_len="";
     String    validate="";
     String    rely_len ="";
     String    rely="";

	 table_name_len=sysread(BPFILE,2);
	 // The table record is read only when the length prefix is all digits; otherwise only those
	 // two characters are consumed.
	 if (table_name_len.matches("[0-9]+"))
     {
	     table_name=sysread(BPFILE,Integer.parseInt(table_name_len));
	
	     constraint_name_len=sysread(BPFILE,2);
	     constraint_name=sysread(BPFILE,Integer.parseInt(constraint_name_len));
	     
	     iot_type_len=sysread(BPFILE,2);
	     iot_type=sysread(BPFILE,Integer.parseInt(iot_type_len));
	     
	     status_len=sysread(BPFILE,2);
	     status=sysread(BPFILE,Integer.parseInt(status_len));
	        
	     validate_len=sysread(BPFILE,2);
	     validate=sysread(BPFILE,Integer.parseInt(validate_len));
		 
	     rely_len=sysread(BPFILE,2);
	     rely=sysread(BPFILE,Integer.parseInt(rely_len));
		 HashMap<String,String> entry = new HashMap<String, String>();
         entry.put("CONST", constraint_name);
         entry.put("IOT", iot_type);
         
         entry.put("status", status);
  	  	 entry.put("validated", validate);
  	  	 entry.put("rely", rely);
         MTables.put(table_name, entry);
         // Only table names starting with "cd", in either case, are listed for migration. All
         // tables still go into MTables.
         if (table_name.regionMatches(true,0,"cd",0,2))
        	 TableNames.add(table_name);
         
     }
	}
	
	 private void LoadTables()
	    {
	     String       table_name ="";
	     String       table_name_len="";
	     String       constraint_name ="";
	     String       constraint_name_len="";
	     String       iot_type_len ="";
	     String       iot_type="";
	     
	     String    temporary_len ="";
	     String    temporary="";
	     
	     String    duration_len="";
	     String    duration ="";

	     
		 table_name_len=sysread(BPFILE,2);
	     table_name=sysread(BPFILE,Integer.parseInt(table_name_len));
	
	     constraint_name_len=sysread(BPFILE,2);
	     constraint_name=sysread(BPFILE,Integer.parseInt(constraint_name_len));
	     
	     iot_type_len=sysread(BPFILE,2);
	     iot_type=sysread(BPFILE,Integer.parseInt(iot_type_len));
	     
	     temporary_len=sysread(BPFILE,2);
	     temporary=sysread(BPFILE,Integer.parseInt(temporary_len));
	        
	     duration_len=sysread(BPFILE,2);
	     duration=sysread(BPFILE,Integer.parseInt(duration_len));
	     
		 HashMap<String,String> entry = new HashMap<String, String>();
         entry.put("CONST", constraint_name);
         entry.put("IOT", iot_type);
  	  	 entry.put("TEMPORARY", temporary);
  	  	 entry.put("DURATION", duration);
         // A later record for the same table replaces the earlier entry.
         MTables.put(table_name, entry);
     }
	 
}
