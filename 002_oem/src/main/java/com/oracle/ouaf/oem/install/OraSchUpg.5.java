package com.oracle.ouaf.oem.install;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

// Upgrades an Oracle schema: reads view, sequence, foreign key and materialized view log
// definitions from the target database and applies the differences needed to bring it up to date.
public class OraSchUpg
{
    Connection conn = null;
    PreparedStatement prep = null;
    
    HashMap<String,String>MRule = new HashMap<String,String>();
    HashMap<String,String> MKeyCols = new HashMap<String,String>();
    HashMap<String,HashMap> MLoadKey = new HashMap<String,HashMap>();
    //Holds the source list of Materialized View Logs
    HashMap<String,HashMap> MMViewLogs = new HashMap<String,HashMap>();
    //Holds the source list of Materialized View Log Columns
    ArrayList<HashMap>LMVLogCols = new ArrayList();
    HashMap<String,String> MTKeyCols  = new HashMap<String,String>();
    HashMap<String,HashMap> MTLoadKey = new HashMap<String,HashMap>();
    HashMap<String,HashMap> MTViews = new HashMap<String,HashMap>();
    HashMap<String,HashMap>MTSequences = new HashMap<String,HashMap>();
    //Holds the target list of Materialized View Logs
    HashMap<String,HashMap> MTMViewLogs = new HashMap<String,HashMap>();
    //Holds the target list of Materialized View Log Columns
    HashMap<String,HashMap> MTMVLogCols = new HashMap<String,HashMap>();
    ArrayList<String>TableNames=new ArrayList<String>();
    Logger log = LoggerFactory.getLogger(getClass().getName());
    
    /**
     * Fills MTViews with every target view, keyed by name, holding its query text and its
     * comma-separated column list in column_id order.
     */
    private void ExtViewsOUA()
    {
    	/*
    	View_name	text 			column_list
    	BAS_VW_TST	select 1 as c	c1,c2
    	*/
    	String sql="",Rule="";
    	log.info("\n--Extracting the View definitions from the target database\n");
    	sql="select v.view_name,v.text from all_views v where owner=sys_context( 'userenv', 'current_schema' )";

    	// Without a VIEW rule the query returns every view in the current schema.
    	if(MRule.get("VIEW")!=null){
    		String [] rows = MRule.get("VIEW").split(",");
    		for(int i=0;i<rows.length;i++)
    		{
    		    String arruvar=rows[i];    		    
    		    Rule=Rule+" rtrim(upper(v.view_name)) like upper("+arruvar+") OR";
    		}
    		// Drops the trailing "OR" left by the loop, e.g. " ... like upper('A%') OR" becomes "
    		// ... like upper('A%') ".
    		Rule=Rule.substring(0,Rule.length()-2);    		
    	}

    	if(!Rule.equals(""))
    	{
    		// Each clause here begins with " rtrim", not " or", so this replace never matches; the
    		// opening bracket comes from the "and (" added below instead.
    		Rule=Rule.replaceAll("^ or", "(");
    		Rule=Rule+")";
    		// Each VIEW rule entry is pasted into the SQL as it stands, so entries must already be
    		// quoted SQL literals or expressions, e.g. 'BAS%'.
    		sql+=" and ("+Rule;
    	}

    	ArrayList arrayref;
    	String[] arrayContents=null;

    	arrayref=(ArrayList) ExecuteSql(sql,"S");
    	for(int i=0;i<arrayref.size();i++)
    	{
    		arrayContents=(String[]) arrayref.get(i);
    		String view_name=OraDbiHelper.returnBlankIfNull(arrayContents, 0);
    		String text=OraDbiHelper.returnBlankIfNull(arrayContents, 1);
    		//Get the list of Column Names associated with this view.
    		
    		sql="select column_name from all_tab_columns where table_name = ? and owner=sys_context( 'userenv', 'current_schema' ) order by column_id";  		
    		String col_list="";
    		try {
				// The statement is prepared again for every view and the same prep field is
				// reused, so a later call replaces the earlier statement.
				prep=conn.prepareStatement(sql);
				prep.setString(1, view_name);
				ResultSet rs=prep.executeQuery();
				while(rs.next()){
	    			String column_name=rs.getString(1);
	    			if(!col_list.equals("")){col_list+=",";}
	    			col_list+=column_name;
	    		}
	    		rs.close();
    		}
    		catch (SQLException e) {
    			log.error("Error while executing SQL: "+ sql);
    			log.error(e.getMessage(), e);
    			// Only a lost connection ends the run; any other SQL error leaves col_list partly
    			// or wholly empty and the view is still recorded.
    			if(e instanceof SQLRecoverableException)
    			{
    				GraceExit(1);
    			}
    		}
    		
    		HashMap<String, String> entry=new HashMap<String, String>();
    		entry.put("col_list", col_list);
    		entry.put("text", text);
    		MTViews.put(view_name,entry);
    	}

    }

    /**
     * Fills MTSequences from all_sequences, filtered by the SEQUENCE and +SEQUENCE inclusion
     * rules; a later row with the same name replaces an earlier one.
     */
    private void ExtSequences()
    {
		/*
		Sequence_name		min_value 	max_value 	increment_by 	cycle_flag 	order_flag 	cache_size 
		CD_CHG_ERR__PSEQ 			1 		999999 			1 			N 			N 			20
		CD_CHG_ERR__PSEQ_1 			1 		999999 			1 			N 			Y 			20
		 */
		String sql="",Rule="";
		log.info("\n--Extracting the Sequences from the target database\n");
		sql="select s.sequence_name,s.min_value,s.max_value,s.increment_by,s.cycle_flag,s.order_flag,s.cache_size from all_sequences s where sequence_owner=sys_context( 'userenv', 'current_schema' ) ";
		
		String inclusions = getInclusions("SEQUENCE", "s.sequence_name");
		//null check

		if (inclusions != null)
			Rule = Rule + inclusions;
		
		 // Both rule sets are joined into one string, so each fragment from getInclusions must
		 // begin with " or" for the replace below to open the bracket.
		 inclusions = getInclusions("+SEQUENCE", "s.sequence_name");
		//null check
		if (inclusions != null)
			Rule = Rule + inclusions;

		if(!Rule.equals(""))
		{
			// Turns the leading " or" into "(", e.g. " or a or b" becomes "( a or b)" once the
			// closing bracket is added.
			Rule=Rule.replaceAll("^ or", "(");
			Rule=Rule+")";
			sql+=" and "+Rule;
		}
		ArrayList arrayref;
		String[] arrayContents=null;
		arrayref=(ArrayList) ExecuteSql(sql,"S");
		for(int i=0;i<arrayref.size();i++)
		{
			arrayContents=(String[]) arrayref.get(i);
			String sequence_name=OraDbiHelper.returnBlankIfNull(arrayContents, 0);
			String min_value=OraDbiHelper.returnBlankIfNull(arrayContents, 1);
			String max_value=OraDbiHelper.returnBlankIfNull(arrayContents, 2);
			String increment_by=OraDbiHelper.returnBlankIfNull(arrayContents, 3);
			String cycle_flag=OraDbiHelper.returnBlankIfNull(arrayContents, 4);
			String order_flag=OraDbiHelper.returnBlankIfNull(arrayContents, 5);
			String cache_size=OraDbiHelper.returnBlankIfNull(arrayContents, 6);
		
			HashMap<String, String> entry=new HashMap<String, String>();
			entry.put("min_value", min_value);
			entry.put("max_value", max_value);
			entry.put("increment_by", increment_by);
			entry.put("cycle_flag", cycle_flag);
			entry.put("order_flag", order_flag);
			entry.put("cache_size", cache_size);
			MTSequences.put(sequence_name,entry);
		}
    }


    /**
     * Does the same as ExtSequences, but builds its filter from the raw SEQUENCE rule entries, and
     * each entry is pasted into the LIKE as it stands.
     */
    private void ExtSequencesOUA()
    {
		/*
		Sequence_name		min_value 	max_value 	increment_by 	cycle_flag 	order_flag 	cache_size 
		CD_CHG_ERR__PSEQ 			1 		999999 			1 			N 			N 			20
		CD_CHG_ERR__PSEQ_1 			1 		999999 			1 			N 			Y 			20
		 */
		String sql="",RecType="09",Rule="";
		log.info("\n--Extracting the Sequences from the target database\n");
		sql="select s.sequence_name,s.min_value,s.max_value,s.increment_by,s.cycle_flag,s.order_flag,s.cache_size from all_sequences s where sequence_owner=sys_context( 'userenv', 'current_schema' ) ";

		// Rule will contain filters created from Sequence keyword
		if(MRule.get("SEQUENCE")!=null){
			String [] rows = MRule.get("SEQUENCE").split(",");

			for(int i=0;i<rows.length;i++)
			{
				String row=rows[i];
				// Starting every clause with " or" lets the replace below swap only the first one
				// for an opening bracket.
				Rule=Rule+" or s.sequence_name like "+row;
			}
		}

		if(!Rule.equals(""))
		{
			Rule=Rule.replaceAll("^ or", "(");
			Rule=Rule+")";
			sql+=" and "+Rule;
		}
		ArrayList arrayref;
		String[] arrayContents=null;
		arrayref=(ArrayList) ExecuteSql(sql,"S");
		for(int i=0;i<arrayref.size();i++)
		{
			arrayContents=(String[]) arrayref.get(i);
			String sequence_name=OraDbiHelper.returnBlankIfNull(arrayContents, 0);
			String min_value=OraDbiHelper.returnBlankIfNull(arrayContents, 1);
			String max_value=OraDbiHelper.returnBlankIfNull(arrayContents, 2);
			String increment_by=OraDbiHelper.returnBlankIfNull(arrayContents, 3);
			String cycle_flag=OraDbiHelper.returnBlankIfNull(arrayContents, 4);
			String order_flag=OraDbiHelper.returnBlankIfNull(arrayContents, 5);
			String cache_size=OraDbiHelper.returnBlankIfNull(arrayContents, 6);
			HashMap<String, String> entry=new HashMap<String, String>();
			entry.put("min_value", min_value);
			entry.put("max_value", max_value);
			entry.put("increment_by", increment_by);
			entry.put("cycle_flag", cycle_flag);
			entry.put("order_flag", order_flag);
			entry.put("cache_size", cache_size);
			MTSequences.put(sequence_name,entry);
		}
    }
    ////////////////////////////////////////////
    //                                        //
    //        Upgrade Database                //
    //                                        //
    ////////////////////////////////////////////
    private void UpgSchema()
    {
    	CreateNewTables();
    	UpgColumns();
    	UpgIndexes();
    	UpgPKeys();
    	UpgSequences();
    	
    	UpgViews();
    	UpgTriggers();
    }
    
    /**
     * The zero records are inserted after the primary keys and before the foreign keys, so that
     * key-0 parents exist before the FKs are added or validated. MV logs come last, once their
     * base tables exist.
     */
    private void UpgSchemaOUA()
    {
    	CreateNewTablesOUA();
    	UpgColumnsOUA();
    	UpgIndexesOUA();
    	UpgPKeysOUA();
    	InsertZeroRecordOUA();
    	UpgExtKeysOUA();
    	UpgSequences();
    	UpgViewsOUA();
    	UpgTriggers();
    	CreateNewMVLogsOUA();
    	UpgMVLogColumnsOUA();
    }
    
    /**
     * For each source foreign key, creates it when the target lacks it; otherwise it aligns only
     * the status, validation and rely settings. A changed column list or parent table is not acted
     * on.
     */
    private void UpgExtKeysOUA()
    {
    	/*
    	Key Name			Key Type		Table Name			Rule on Delete		Column Name		Referenced Table	Referenced Column	Rely	Status		Validated
    	FK_CI_M_RL_RESPR 	Foreign Key 	CI_MC_REL 			Cascade					SEC_EMPLOYEE_ID RESPR_ROLE 			OFN 				Rely 	Enable 		Novalidate
    	FK_CI_M_RL_RESROLE 	Foreign Key 	CI_MC_REL 			Cascade					SEC_ROLE_CD 	RESPR_ROLE 			SEC_ROLE_PK 		Rely 	Enable 		Novalidate
    	*/
    	String table_name="",constraint_name="",Tconstraint_name="",constraint_type="",r_constraint_name="",Tr_constraint_name="",par_table_name="",Tpar_table_name="",
    	delete_rule="",Tdelete_rule="",status="",Tstatus="",validated="",Tvalidated="",rely="",Trely="",column1="",column2="",column3="",column4="",sql="";

    	log.info("\n Upgrading foreign keys ");
    	Iterator<String> itr=MLoadKey.keySet().iterator();
    	while(itr.hasNext())
    	{
    		constraint_name=itr.next();
    		// Source entries with an empty constraint_name are skipped.
    		if(!MLoadKey.get(constraint_name).get("constraint_name").equals(""))
    		{
    			if((MTLoadKey!=null && MTLoadKey.get(constraint_name)!=null && MTLoadKey.get(constraint_name).get("constraint_name")!=null && !MTLoadKey.get(constraint_name).get("constraint_name").equals("")))
    			{//FK is present on target side, but is it same or changed, if changed take action
    				// Reassigns constraint_name from the entry itself, so the map key and the
    				// stored name must match for the lookups after it to succeed.
    				constraint_name=(String) MLoadKey.get(constraint_name).get("constraint_name");
    				r_constraint_name=(String) MLoadKey.get(constraint_name).get("r_constraint_name");
    				//Source values
    				table_name=(String) MLoadKey.get(constraint_name).get("table_name");
    				status=(String) MLoadKey.get(constraint_name).get("status");
    				validated=(String) MLoadKey.get(constraint_name).get("validated");
    				rely=(String)MLoadKey.get(constraint_name).get("rely");
    				column1=MKeyCols.get(constraint_name);
    				// The referenced columns are found through the parent key's name
    				// (r_constraint_name) in MKeyCols.
    				column2=MKeyCols.get(r_constraint_name);
    				par_table_name=(String)MLoadKey.get(constraint_name).get("par_table_name");
    				//Target side values  
    				Tconstraint_name=(String)MTLoadKey.get(constraint_name).get("constraint_name");
    				Tr_constraint_name=(String)MTLoadKey.get(constraint_name).get("r_constraint_name");
    				Tstatus=(String)MTLoadKey.get(constraint_name).get("status");                  
    				Tvalidated=(String)MTLoadKey.get(constraint_name).get("validated"); 
    				Trely=(String)MTLoadKey.get(constraint_name).get("rely");
    				Tpar_table_name=(String)MTLoadKey.get(constraint_name).get("par_table_name");
    				column3=MTKeyCols.get(constraint_name);
    				column4=MTKeyCols.get(r_constraint_name);

    				if(!status.equals(Tstatus))
    				{
    					sql="ALTER TABLE "+table_name+" MODIFY CONSTRAINT "+Tconstraint_name+" "+status;
    					ExecuteSql(sql,"A");                    
    				}
    				if(!validated.equals(Tvalidated))
    				{
    					sql="ALTER TABLE "+table_name+" MODIFY CONSTRAINT "+Tconstraint_name+" "+validated;
    					ExecuteSql(sql,"A");
    				}
    				if(!rely.equals(Trely))
    				{
    					sql="ALTER TABLE "+table_name+" MODIFY CONSTRAINT "+Tconstraint_name+" "+rely;
    					ExecuteSql(sql,"A");
    				}
    			}
    			else
    			{
    				//FK is missing on target side, create it
    				constraint_name=(String)MLoadKey.get(constraint_name).get("constraint_name");
    				r_constraint_name=(String)MLoadKey.get(constraint_name).get("r_constraint_name");
    				table_name=(String) MLoadKey.get(constraint_name).get("table_name");
    				status=(String)MLoadKey.get(constraint_name).get("status");
    				validated=(String)MLoadKey.get(constraint_name).get("validated");
    				rely=(String)MLoadKey.get(constraint_name).get("rely");
    				column1=MKeyCols.get(constraint_name);
    				column2=MKeyCols.get(r_constraint_name);
    				par_table_name=(String)MLoadKey.get(constraint_name).get("par_table_name");
    				// The clause order is rely, then status, then validated, e.g. "... REFERENCES
    				// P (ID) RELY ENABLE NOVALIDATE".
    				sql="ALTER TABLE "+table_name+" ADD CONSTRAINT "+constraint_name+" FOREIGN KEY ("+column1+") REFERENCES "+par_table_name+" ("+column2+") "+rely+" "+status+" "+validated;
    				ExecuteSql(sql,"A");
    			}
    		}
    		else
    		{
    			// This branch has no effect.
    			if(MTLoadKey.get(constraint_name)!=null && MTLoadKey.get(constraint_name).get("constraint_name").equals(""))
    			{}
    		}
    	}
    }
    
    /**
     * Each table's insert is generated by a query over user_tab_columns. Primary key columns sort
     * first and get 0, other NUMBER columns 0, short text '0', *_DESCR 'None', other text '***',
     * EFF_END_DTTM 40000101 and other dates 19000101.
     */
    private void InsertZeroRecordOUA()
    {
    	// For each listed dimension table, builds and runs an insert of the zero record
    	// (0 key, default values) unless a row with a 0 primary key already exists.
    	log.info("\nInserting the zero Record in Dimension Tables ");
		String sql="",tblname="",start_date="19000101",end_date ="40000101",insertstmt="";
		ArrayList arrayref;
		String[] arrayContents=null;
		// Both dates are fixed non-empty literals, so this check always passes.
		if(!start_date.equalsIgnoreCase("")&&!end_date.equalsIgnoreCase(""))
		{
			for(int i=0;i<TableNames.size();i++)
			{
				tblname=TableNames.get(i);
				tblname=tblname.trim().toUpperCase();
				// The date, time and snapshot-type tables get no zero record; the query below also
				// excludes them, along with tables like CD%ERR.
				if (!(tblname.equals("CD_SNAP_TYPE")||tblname.equals("CD_DATE")||tblname.equals("CD_TIME")||tblname.equals("CD_MAJ_EVT_SNAP_TYPE")))
				{
			    sql="SELECT 'insert into ' ||TABLE_NAME ||'(' ||column_names ||') select ' ||data_string ||' from dual ' ||not_exists_clause  "+
			    		" FROM (SELECT TABLE_NAME ,  LISTAGG(COLUMN_NAME,',') within GROUP(ORDER BY PK_SEQ DESC,COLUMN_NAME) column_names ,"+
			    		" LISTAGG(DATA_STRING,',') within GROUP(ORDER BY PK_SEQ DESC,COLUMN_NAME) DATA_STRING , "+
			    		" ' where not exists (select 1 from ' ||table_name ||' where ' ||pk_column ||' = 0 )' not_exists_clause   FROM  "+
			    		" (SELECT a.TABLE_NAME , ( CASE WHEN c.column_NAME=a.column_name  "+
			    		" THEN '0'  WHEN a.DATA_TYPE = 'NUMBER' THEN '0' "+
			    		" WHEN a.DATA_TYPE IN ('CHAR','VARCHAR2') AND a.char_length < 3 THEN '''0'''   "+
			    		" WHEN a.DATA_TYPE IN ('CHAR','VARCHAR2') THEN  CASE WHEN a.COLUMN_NAME LIKE '%_DESCR'  THEN '''None''' ELSE '''***''' END  "+
			    		" WHEN a.COLUMN_NAME = 'EFF_END_DTTM' THEN 'to_date(''40000101'',''yyyymmdd'')'  "+
			    		" WHEN a.DATA_TYPE = 'DATE'  THEN 'to_date(''19000101'',''yyyymmdd'')'  END ) AS DATA_STRING , "+
			    		" a.COLUMN_NAME , a.DATA_TYPE ,  (  CASE WHEN C.COLUMN_NAME=a.COLUMN_NAME THEN 1 ELSE 0 END) pk_seq  , c.column_name AS pk_column  "+
			    		" FROM user_TAB_COLumns a , user_CONSTRAINTS b , user_CONS_columns c "+
			    		" WHERE b.CONSTRAINT_TYPE='P' AND b.CONSTRAINT_NAME  = c.CONSTRAINT_NAME AND b.TABLE_NAME = c.TABLE_NAME AND a.TABLE_NAME = B.TABLE_NAME "+
			    		" AND a.TABLE_NAME ='"+tblname.replace("'", "''")+"'  AND a.TABLE_NAME NOT LIKE 'CD%ERR' "+
			    		" AND a.TABLE_NAME NOT IN ( 'CD_SNAP_TYPE' , 'CD_DATE' , 'CD_TIME' , 'CD_MAJ_EVT_SNAP_TYPE' )  ) GROUP BY table_name,  pk_column "+
			    		" )";
			    arrayref=(ArrayList) ExecuteSql(sql,"S");
			    for(int j=0;j<arrayref.size();j++)
			    {
			    	arrayContents=(String[]) arrayref.get(j);
			    	insertstmt=arrayContents[0];
			    	// A table with no primary key gives no row, and a null insert is skipped.
			    	if(insertstmt!=null&&!insertstmt.isEmpty())
			    	{
				    	sql=insertstmt;
				    	ExecuteSql(sql,"A");
			    	}
			    }
				}
				//CD_MAJ_EVT_SNAP_TYPE gets an 'ALL' record instead of the zero record
			
				if(tblname.trim().toUpperCase().equalsIgnoreCase("CD_MAJ_EVT_SNAP_TYPE"))
				{
			    	log.info("\n--inserting 'All' record in CD_MAJ_EVT_SNAP_TYPE table");
			    	// The NOT EXISTS check makes this insert run at most once, so repeated
			    	// upgrades add no second 'ALL' row.
			    	String insertsql = "INSERT INTO CD_MAJ_EVT_SNAP_TYPE  (SNAP_TYPE_CD,SNAP_TYPE_DESCR) "+
			    	"SELECT SNAP_TYPE_CD, SNAP_TYPE_DESCR  from( "+
			    	" SELECT 'ALL' as SNAP_TYPE_CD,'All' as SNAP_TYPE_DESCR FROM DUAL ) CME1 "+ 
			    	"WHERE NOT EXISTS (SELECT 1  FROM CD_MAJ_EVT_SNAP_TYPE CME2  "+
			    	"WHERE CME2.SNAP_TYPE_CD = CME1.SNAP_TYPE_CD "+ 
			    	"AND CME2.SNAP_TYPE_DESCR = CME1.SNAP_TYPE_DESCR ) ";
			    		ExecuteSql(insertsql,"A");
				}
			}//foreach
		}
    }	

	
    /**
     * Adds each source MV log column that the target lacks. Target entries are keyed by log name
     * and column name joined with no separator, so "AB"+"C" and "A"+"BC" produce the same key.
     */
    private void UpgMVLogColumnsOUA()
    {
    	HashMap href=null;	
    	String sql="";
    	log.info("\n--upgrading materialized log columns");
    	String mv_log_name="",mv_log_col_name="";



    	for(int i=0;i<LMVLogCols.size();i++)
    	{
    		href=LMVLogCols.get(i);
    		mv_log_name=(String)href.get("mv_log_name");
    		mv_log_col_name=(String)href.get("mv_log_col_name");

    		if(MTMVLogCols.get(mv_log_name+mv_log_col_name)==null)
    		{
    			sql="ALTER MATERIALIZED VIEW LOG ON "+mv_log_name+" ADD ("+mv_log_col_name+")";
    				ExecuteSql(sql,"A");

    		}

    	}
    }
    /**
     * Creates missing MV logs with ROWID and SEQUENCE. For an existing log, it adds SEQUENCE only
     * when the source has it and the target does not; it never removes it.
     */
    private void CreateNewMVLogsOUA()
    {
    	String mv_log_name="",href="",sql="",alt="";
    	int chk=0;
    	String StoKey="";
    	ArrayList lst = new ArrayList();
    	int parallelism=0;
    	log.info("\n-- Creating the missing materialized view logs ");
    	Iterator<String> itr=MMViewLogs.keySet().iterator();
    	while(itr.hasNext())
    	{
    		mv_log_name=itr.next();
    		if(MTMViewLogs.get(mv_log_name)==null)
    		{
    			sql="CREATE MATERIALIZED VIEW LOG ON "+mv_log_name+" WITH ROWID,SEQUENCE INCLUDING NEW VALUES";
    			ExecuteSql(sql,"C");

    		}
    		else
    		{
    			// Both maps must hold an MVSEQUENCE value for every log, or this comparison fails.
    			if(MTMViewLogs.get(mv_log_name).get("MVSEQUENCE").equals(MMViewLogs.get(mv_log_name).get("MVSEQUENCE")))
    			{
    			}
    			else
    			{
    				if(MMViewLogs.get(mv_log_name).get("MVSEQUENCE").equals("YES"))
    				{
    					sql="ALTER MATERIALIZED VIEW LOG ON "+mv_log_name+" ADD SEQUENCE";
    					ExecuteSql(sql,"C");
    				}
    			}
    		}

    	}
    }
    
}
