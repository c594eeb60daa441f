/*
 * Rebuilds empty, unpartitioned tables of an Oracle schema as partitioned tables with one
 * partition per retained month, placed in compressed and optionally encrypted tablespaces, as
 * described by PartitionConfig.json and an optional retention JSON given with -w. The constructor
 * parses the command line, loads the PAR properties, borrows table, column and index metadata maps
 * from an OraSchUpg instance, and reads both JSON files into MaintenanceObject, Table, Index and
 * IOT objects. It then calls mymain, which connects, records the existing tablespaces and runs
 * performILM. performILM validates each maintenance object, builds CREATE statements with
 * prepareCreateILMTable and prepareCreateILMIndex, drops the old tables and recreates them parent
 * first. After connecting, every statement goes through ExecuteSql on one shared Statement, and
 * any validation or SQL failure ends in GraceExit(1).
 */
package com.oracle.ouaf.oem.install;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.ouaf.oem.ilm.IOT;
import com.oracle.ouaf.oem.ilm.Index;
import com.oracle.ouaf.oem.ilm.MaintenanceObject;
import com.oracle.ouaf.oem.ilm.ProductData;
import com.oracle.ouaf.oem.ilm.TASData;
import com.oracle.ouaf.oem.ilm.Table;
import com.oracle.ouaf.oem.ilm.TableData;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.BufferedReader;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

/**
 * All run state lives in instance fields that the constructor and the loaders fill, and the
 * constructor itself starts the run, so each instance carries out exactly one run.
 */
public class OraILMUpg {

	/**
	 * This is the shape expected for -d. The constructor only checks for text, a comma, text, a
	 * comma and text, and connectToDbs treats the fourth field as optional.
	 */
	public static final String DB_FORMAT = "$DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA";
	CommandLine commandLine;
	private final Options options = new Options();

	Logger log = LoggerFactory.getLogger(this.getClass().getName());
	String targetDbType = "ORACLE";

	/**
	 * These hold the raw command-line values. opt_d is the -d connection string, built by IntMode
	 * when it is absent. opt_w is the -w retention file path, opt_u the -u switch that lets
	 * ExecuteSql send DDL, opt_q quiet mode and opt_t the -t date text.
	 */
	String opt_d = null;
	String opt_w = null;
	String IgErrFile = "IgDbErr";
	boolean opt_u = false;
	boolean opt_q = false;
	String opt_t = null;
	/**
	 * Later code only checks whether the parsed -t date is null. The SQL builders embed the raw
	 * opt_t text in to_date(...,'dd/mm/yyyy') and fall back to sysdate when it is null.
	 */
	Date    partitionDate = null;
	
	/**
	 * createDefinedTablespaces creates these fixed tablespaces. Names containing ADC get row-store
	 * advanced compression, names containing HCC get the historical compression, and CM_IDX_IOT
	 * holds global indexes and IOTs. The CM_D1T304 pair serves tables whose parent is
	 * D1_INIT_MSRMT_DATA, and the CM_PART pair serves the other partitioned tables outside the
	 * D1_MSRMT family.
	 */
	static final String IMD_ADC_TS_NAME   = "CM_D1T304_ADC";
	static final String IMD_HCC_TS_NAME   = "CM_D1T304_HCC";
	static final String GLOBAL_ADC_TS_NAME   = "CM_PART_ADC";
	static final String GLOBAL_HCC_TS_NAME   = "CM_PART_HCC";
	static final String GLOBAL_IDX_IOT_TS_NAME = "CM_IDX_IOT";

	// Target DB Details
	String targetUser = "";
	/**
	 * connectToDbs fills these from the comma-separated -d value. targetUser is the owner filter
	 * in most dictionary queries here and the schema prefix in isTableEmpty's row count.
	 */
	String targetPwd = "";
	String targetDbName = "";
	String targetSchema = "";
	/**
	 * This is the Owner property from OraDBI.par. It is passed to OraSchUpg and matched against
	 * productOwnerFlag in determineRetention.
	 */
	String ownerFlag="";

	/**
	 * OraDBI.par is loaded in full, but only the Owner key is read in this class.
	 */
	Properties PARProps = new Properties();
	
	// Required for Modification mode JSON Scripts
	boolean DropPrimKey = false;
	/**
	 * ExecuteSql sets these flags when an ignorable error code contains 2429 or 955.
	 * sqlErrorsCount counts errors that were not ignorable, and each of those is followed at once
	 * by GraceExit.
	 */
	boolean dropIndexFirst = false;
	int sqlErrorsCount = 0;
	/**
	 * connectToDbs creates one connection and one Statement that serve every ExecuteSql call.
	 * ExecuteSql reads each result set fully into a list before returning, so reusing the
	 * Statement for the next query loses nothing.
	 */
	Connection conn = null;
	PreparedStatement prep = null;
	Statement statement = null;
	/**
	 * IntMode reads the connection details from this standard-input reader.
	 */
	BufferedReader in = OraDbiHelper.STDIN;
	/**
	 * These lists are filled from PartitionConfig.json. MOs keep their table order from the JSON,
	 * and the first table of each MO is treated as its parent. extraTables and extraIOTs come from
	 * the top-level tables and IOTs arrays, and performILM handles them after all MOs.
	 */
	List<MaintenanceObject> moList = new ArrayList<MaintenanceObject>();
	List<Table> extraTables = new ArrayList<Table>();
	List<IOT> extraIOTs = new ArrayList<IOT>();
	/**
	 * This stays null unless -w names an existing file, and determineRetention chooses its whole
	 * lookup path on whether it is null.
	 */
	TASData tasData = null;
	
	/**
	 * Passing null makes the constructor build its own OraSchUpg, and the whole run happens inside
	 * the constructor.
	 */
	public static void main(String args[]) {
		new OraILMUpg(null, args);
	}

	/**
	 * _oraSchUpg supplies the metadata maps and, when non-null, overrides opt_u. Each failing step
	 * exits the process, so later steps only run after the earlier ones succeeded.
	 */
	OraILMUpg(OraSchUpg _oraSchUpg, String args[]) {

		CommandLineParser cmdLineParser = new DefaultParser();

		setCommandLineOptions();

		/* ---------- Start: Command Line Argument Parsing ----------- */
		try {
			commandLine = cmdLineParser.parse(options, args);
			// -h prints help and exits with status 0 before any other option is read. An
			// unparsable command line prints help and exits with status 1.
			if (commandLine.hasOption("h")) {
				OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
				System.exit(0);
			}

		} catch (Exception pe) {
			log.error(pe.getMessage(), pe);
			OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
			System.exit(1);
		}
		opt_d = commandLine.getOptionValue("d");
		opt_w = commandLine.getOptionValue("w");
		opt_u = commandLine.hasOption("u");
		opt_q = commandLine.hasOption("q");
		opt_t = commandLine.getOptionValue("t");
		
		// Parsing only checks that the text fits dd/MM/yyyy. The raw string, not partitionDate, is
		// what later reaches the SQL, and a value that fails to parse exits.
		if (opt_t != null) {
			log.info("Proceeding ILM Partitioning with Given Date : "+opt_t);
			try {
				partitionDate=new SimpleDateFormat("dd/MM/yyyy").parse(opt_t);
			} catch (ParseException e) {
				e.printStackTrace();
				log.error(opt_t+" : Date Format is not correctly given in the command... Please give date in correct format i.e DD/MM/YYYY  ...");
				GraceExit(1);
			}
		}
		
		// Without -d, quiet mode cannot prompt, so it exits. Otherwise IntMode asks for the user,
		// password, database and schema and joins them into opt_d in DB_FORMAT order.
		if (opt_d == null) {
			if (opt_q) {
				log.error("Quiet mode passed without all required parameters! Exiting...");
				OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
				GraceExit(1);
			}
			IntMode();
		}

		// Validate DB input
		Pattern p = Pattern.compile(".+,.+,.+", Pattern.CASE_INSENSITIVE);
		// The pattern needs at least two commas with text around them. For example U,P,DB passes,
		// while U,P fails and exits.
		Matcher m = p.matcher(opt_d);

		if (!m.matches()) {
			log.error("Given parameter '-d'/input DB details is in invalid format");
			OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
			GraceExit(1);
		}

		// get owner flag from PAR file
		loadPARFile();
		
		// OK lets take for granted that DB inputs are ok and parse them now - all the logging and stuff will be in the
		// called constructors
		ownerFlag=PARProps.getProperty("Owner");
		log.info("Owner Flag: "+ownerFlag);
		
		// A standalone run builds an OraSchUpg from the same -d value and owner flag, and opt_u
		// stays as parsed from this class's own -u. When OraSchUpg is the caller, its -u decides
		// whether DDL is sent.
		if (_oraSchUpg == null) {
			// We are called directly, so have to trigger OraSchUpg class
			String[] arg = { "-d", opt_d, "-i", "OraSchBp", "-t" };
			_oraSchUpg = new OraSchUpg(arg, ownerFlag);
		} else {
			// If we are called from OraSchUpg, then we let it decide everything if
			// modification mode is enabled or not
			opt_u = _oraSchUpg.opt_u;
		}

		// These lines rebind the metadata fields declared at the end of the class to the OraSchUpg
		// maps. Every lookup below reads that instance's data, and getPrimarykey's CONST cache
		// writes back into it.
		TableSQLExt = _oraSchUpg.TableSQLExt;
		MTables = _oraSchUpg.MTables;
		MTabCols = _oraSchUpg.MTabCols;
		MIndCols = _oraSchUpg.MIndCols;
		MIndexes = _oraSchUpg.MIndexes;
		LTabCols = _oraSchUpg.LTabCols;

		// OraDbiHelper.getRealFileName signals a missing file with the text Not Found.
		// PartitionConfig.json is mandatory, so its absence exits.
		String MOJsonFilename = OraDbiHelper.getRealFileName("PartitionConfig.json");
		if(MOJsonFilename.equalsIgnoreCase("Not Found")) {
			log.error("Partition Config JSON file not Found");
			GraceExit(1);
		}
		
		// -w is optional, and a path that does not exist is skipped without a message, leaving
		// tasData null. The retention file is loaded before the MO file, but only performILM makes
		// use of it.
		if(!isBlank(opt_w)) {
			String TASJsonFilename = opt_w; // Optional
			if(new File(TASJsonFilename).exists()) {
				LoadTASFile(TASJsonFilename);
			}
		}
		
		// mymain is reached only when both files loaded without an error, because each loader
		// exits on failure.
		LoadMOFile(MOJsonFilename); // MANDATORY
		
		mymain();
	}
	
	/**
	 * Only -d, -w and -t take values. -u, -h and -q are plain switches.
	 */
	private void setCommandLineOptions() {
		// Oauf Schema Name and Password
		this.options.addOption("d", true, "DB connection string as: " + DB_FORMAT);
		this.options.addOption("w", true, "TAS file location");
		this.options.addOption("t", true, "Partition Date");
		this.options.addOption("u", false, "Give the option to run in Modification Mode");
		this.options.addOption("h", false, "Print help");
		this.options.addOption("q", false, "Quiet mode");
	}
	
	/**
	 * The PAR file is resolved like the JSON file. A missing file or any failure while loading it
	 * exits before a connection exists.
	 */
	private void loadPARFile() {
		try{
			String PARFileName = OraDbiHelper.getRealFileName("OraDBI.par");
			if(PARFileName.equalsIgnoreCase("Not Found")) {
				log.error("Couldn't get PAR file");
				GraceExit(1);
			}
			PARProps.load(new FileInputStream(PARFileName));

		}catch(Exception e) {
			log.error("Error occurred while loading PAR File: "+e.getMessage());
			e.printStackTrace();
			GraceExit(1);
		}
		
	}
	
	/**
	 * The file must hold a top-level object with optional MOs, tables and IOTs arrays. A repeated
	 * table name within one MO, or a repeated MO name, exits; both checks ignore case. Any parse
	 * or cast failure is caught below and exits, including a JSON number where the code reads a
	 * string.
	 */
	private void LoadMOFile(String moJsonFileName) {
		log.info("Loading MO json file "+moJsonFileName);
		
		File mojsonInputFile = new File(moJsonFileName);
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> mo_json = null;
		ArrayList<Map<String, Object>> mos = null;
		ArrayList<Map<String, Object>> tbls = null; // extra tables not part of a mo
		ArrayList<Map<String, Object>> iots = null; // extra IOTs not part of a table
		try {
			mo_json = mapper.readValue(mojsonInputFile, new TypeReference<Map<String, Object>>() {});
			mos = (ArrayList<Map<String, Object>>)mo_json.get("MOs"); // can be null
			tbls = (ArrayList<Map<String, Object>>)mo_json.get("tables");
			iots = (ArrayList<Map<String, Object>>)mo_json.get("IOTs");
			
			// An absent or empty MOs array only warns, so a file with only extra tables or IOTs is
			// accepted.
			if(mos != null && mos.size() > 0) {
			
				mos.forEach((Map<String, Object> mo)-> {
					String mo_name = (String) mo.get("MOName");
					MaintenanceObject maintenanceObject = new MaintenanceObject(mo_name);
					// check if MO has table data
					ArrayList<Map<String, Object>> motables = (ArrayList<Map<String, Object>>) mo.get("tables");
					if(motables != null && motables.size() > 0) {
						for(Map<String, Object> tbl: motables) {
							Table tableToAdd = loadTable(tbl);
							// Each new table is compared with those already added to this MO
							// before it is appended, so the first duplicate found ends the run.
							maintenanceObject.getTables().forEach(existingTable -> {
								if(tableToAdd	.getName().equalsIgnoreCase(existingTable.getName())) {
									log.error("JSON file invalid! Found duplicate entry for MO table "+existingTable.getName());
									GraceExit(1);
								}
							});
							
							maintenanceObject.getTables().add(tableToAdd);
						}
					} else {
						log.info("There are no tables found in json file for MO : "+mo_name);
					}
					// The MO-name check runs after the MO's tables are read, so duplicate tables
					// inside a repeated MO are reported before the repeated MO itself.
					for(MaintenanceObject existingMO: moList) {
						if(existingMO.getName().equalsIgnoreCase(maintenanceObject.getName())) {
							log.error("JSON file invalid! Found duplicate entry for MO "+ maintenanceObject.getName());
							GraceExit(1);
						}
					}
					moList.add(maintenanceObject); // add the mo to the list of MOs
					
				});
			
			}else {
				log.warn("No MOs found in the input JSON file.");	
			}

			// Extra tables and IOTs are appended in file order with no duplicate check.
			if(tbls != null && tbls.size() > 0) {
				log.info("Extra Tables found. Loading data...");
				tbls.forEach((Map<String, Object> table) -> {
					extraTables.add(loadTable(table));
				});	
			}
			
			if(iots != null && iots.size() > 0) {
				log.info("Extra IOTs found. Loading data...");
				iots.forEach((Map<String, Object> iot) -> {
					extraIOTs.add(loadIOT(iot));
				});
			}
			
		} catch (Exception e) {
			log.error("Error occurred while reading MO file "+moJsonFileName+"\nJSON file format is incorrect");
			e.printStackTrace();
			GraceExit(1);
		}		
	}

	/**
	 * Each field is copied by key and cast to String, so values such as partitionCount must be
	 * quoted in the JSON. Missing keys become null.
	 */
	private IOT loadIOT(Map<String, Object> iot) {
		String iot_name = (String) iot.get("IOTName");
		IOT currIot = new IOT(iot_name);
		currIot.setPartitionKey((String)iot.get("partitionKey"));
		currIot.setPartitionType((String)iot.get("partitionType"));
		currIot.setPartitionCount((String)iot.get("partitionCount"));
		currIot.setEncryptionAlgorithm((String)iot.get("encryptionAlgorithm"));
		currIot.setTablespaceInitSizeMB((String)iot.get("tablespaceInitSizeMB"));
		return currIot;
	}

	/**
	 * When present, indexKey overrides the column list from the BP file in prepareCreateILMIndex.
	 * A non-null partitionType is what switches on the index's PARTITION BY clause.
	 */
	private Index loadIndex(Map<String, Object> index) {
		String index_name = (String) index.get("indexName");
		Index currIndex = new Index(index_name);
		currIndex.setIndexKey((String)index.get("indexKey"));
		currIndex.setPartitionKey((String)index.get("partitionKey"));
		currIndex.setPartitionType((String)index.get("partitionType"));
		currIndex.setPartitionCount((String)index.get("partitionCount"));
		currIndex.setEncryptionAlgorithm((String)index.get("encryptionAlgorithm"));
		currIndex.setIndexCompression((String)index.get("indexCompression"));
		currIndex.setIndexLocality((String)index.get("indexLocality"));
		currIndex.setTablespaceInitSizeMB((String)index.get("tablespaceInitSizeMB"));
		currIndex.setTablespaceCompression((String)index.get("tablespaceCompression"));
		return currIndex;
	}

	/**
	 * This builds a Table with its nested indexes and IOTs, and a repeated index or IOT name
	 * within one table exits. Index order matters, because getPrimarykey reads the name of the
	 * first index. performILM only processes the first nested IOT.
	 */
	private Table loadTable(Map<String, Object> table) {
		
		String table_name = (String) table.get("tableName");
		Table currTable = new Table(table_name);
	
		currTable.setSubpartitionCount((String)table.get("subpartitionCount"));
		currTable.setPartitionKey((String)table.get("partitionKey"));
		currTable.setSubpartitionKey((String)table.get("subpartitionKey"));
		currTable.setEncryptionAlgorithm((String)table.get("encryptionAlgorithm"));
		currTable.setTablespaceCompressionHistorical((String)table.get("tablespaceCompressionHistorical"));
		currTable.setTablespaceCompressionCurrentMax((String)table.get("tablespaceCompressionCurrentMax"));
		currTable.setTablespaceInitSizeMB((String)table.get("tablespaceInitSizeMB"));
		currTable.setTablespaceLevel((String)table.get("tablespaceLevel"));
		currTable.setPartitionType((String)table.get("partitionType"));
		currTable.setRetentionPeriod((String)table.get("retentionPeriod"));
		currTable.setSubPartitionPeriods((String)table.get("subPartitionPeriods"));
		currTable.setSubpartitionType((String)table.get("subpartitionType"));
		currTable.setPartitionCount((String)table.get("partitionCount"));
		currTable.setReferenceTable((String)table.get("referenceTable"));
		currTable.setReferenceColumn((String)table.get("referenceColumn"));
		ArrayList<Map<String, Object>> currTableIndexes = (ArrayList<Map<String, Object>>)table.get("Indexes");
		ArrayList<Map<String, Object>> currTableIots = (ArrayList<Map<String, Object>>)table.get("IOTs");
		
		if(currTableIndexes != null && currTableIndexes.size() > 0 ) {
			for(Map<String, Object> ind:currTableIndexes) {
				Index indexToAdd = loadIndex(ind);
				currTable.getIndexes().forEach(existingIndex ->{
					if(indexToAdd.getName().equalsIgnoreCase(existingIndex.getName())) {
						log.error("JSON file invalid! Found duplicate entry for index "+indexToAdd.getName());
						GraceExit(1);
					}
				});
				currTable.getIndexes().add(indexToAdd);
			}
		}else {
			log.info("No indexes found for table "+table_name);
		}

		if(currTableIots != null && currTableIots.size() > 0) {
			for(Map<String, Object> iot:currTableIots) {
				IOT iotToAdd = loadIOT(iot);
				currTable.getIots().forEach(existingIOT -> {
					if(existingIOT.getName().equalsIgnoreCase(iotToAdd.getName())) {
						log.error("JSON file invalid! Found duplicate entry for IOT "+ existingIOT.getName());
						GraceExit(1);
					}
				});
				currTable.getIots().add(iotToAdd);
			}
		}else {
			log.info("No IOTS found for table "+table_name);
		}

		return currTable;
	}
	
	/**
	 * The file must hold a data object with defaultRetentionInMonths and the lists productData
	 * (productOwnerFlag, retentionInMonths) and tableData (tableName, retentionInMonths), all
	 * values as strings. A missing data object exits, while empty lists only log.
	 */
	private void LoadTASFile(String tasJsonFileName) {
		log.info("Loading TAS json file "+tasJsonFileName);
		
		File tasjsonInputFile = new File(tasJsonFileName);
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> tas_json = null;
		Map<String, Object> tas_json_data = null;
		try {
			tas_json = mapper.readValue(tasjsonInputFile, new TypeReference<Map<String, Object>>() {});
			tas_json_data = (Map<String, Object>) tas_json.get("data");
			if( tas_json_data != null) {
				ArrayList<Map<String, Object>> tas_json_prod_data = (ArrayList<Map<String, Object>>) tas_json_data.get("productData");
				ArrayList<Map<String, Object>> tas_json_table_data = (ArrayList<Map<String, Object>>) tas_json_data.get("tableData");
				String defaultRetentionInMonths = (String) tas_json_data.get("defaultRetentionInMonths");
				// tasData exists from here on, so determineRetention follows the retention-file
				// rules even when both lists are empty.
				tasData = new TASData(defaultRetentionInMonths);
				
				if(tas_json_prod_data != null && tas_json_prod_data.size() > 0) {
					tas_json_prod_data.forEach((Map<String, Object> prodData) -> {
						String productOwnerFlag = (String)prodData.get("productOwnerFlag");
						String retentionInMonths = (String)prodData.get("retentionInMonths");
						ProductData productData = new ProductData(productOwnerFlag, retentionInMonths);
						tasData.getProductData().add(productData);
					});
				}else {
					log.info("TAS json file does not have product data...");
				}
			
				if(tas_json_table_data != null && tas_json_table_data.size() > 0) {
					tas_json_table_data.forEach((Map<String, Object> tableData) -> {
						String tableName = (String)tableData.get("tableName");
						String retentionInMonths = (String)tableData.get("retentionInMonths");
						TableData tabData = new TableData(tableName, retentionInMonths);
						tasData.getTableData().add(tabData);
					});
				}else {
					log.info("TAS json file does not have table data...");
				}
				
			}else {
				log.error("TAS josn file is not in valid format ... ");
				GraceExit(1);
			}
		}catch(Exception e) {
			log.error("TAS File read error! JSON file not in correct format: "+tasJsonFileName);
			e.printStackTrace();
			GraceExit(1);
		}
		
	}

	/**
	 * The connection must exist before loadExistingTablespaces, and existingTS must be filled
	 * before performILM so that tablespaces already present are skipped rather than created again.
	 */
	private void mymain() {
		
		connectToDbs();
		loadExistingTablespaces();
		performILM();

	}
	
	/**
	 * This creates whichever of the five fixed tablespaces are missing, each a 50 MB bigfile that
	 * autoextends. AES256 encryption is added only when the database already has an encrypted
	 * tablespace. The historical compression is HCC when gv$cell_state has rows and ADVANCED
	 * otherwise.
	 */
	private void createDefinedTablespaces() {
		
		int tsSize = 50;
		String tsSql="";
		String encryptionAlgorithm ="";
		String tsCompressionCurrentMax = "ADVANCED";
		String tsCompressionHistorical = "";
		
		String tDESql = "";
		String[] tDEarrayContents = null;
		ArrayList<?> tDEarrayref = null;
		tDESql = "select count(1) from dba_tablespaces where encrypted = 'YES'";

		// count(1) always returns one row, so get(0) holds the count as text.
		tDEarrayref = (ArrayList<?>) ExecuteSql(tDESql, "S");
		tDEarrayContents = (String[]) tDEarrayref.get(0);
		String tDEcount = OraDbiHelper.returnBlankIfNull(tDEarrayContents, 0);

		int tDEcnt = Integer.parseInt(tDEcount);
		if(tDEcount != null && tDEcnt > 0) {
			encryptionAlgorithm ="AES256" ;
		}else {
			encryptionAlgorithm="";
		}
		
		String overRideSql = "";
		String[] oRidearrayContents = null;
		ArrayList<?> oRidearrayref = null;
		overRideSql = "select count(1) from gv$cell_state";

		oRidearrayref = (ArrayList<?>) ExecuteSql(overRideSql, "S");
		oRidearrayContents = (String[]) oRidearrayref.get(0);
		String count = OraDbiHelper.returnBlankIfNull(oRidearrayContents, 0);

		int cnt = Integer.parseInt(count);
		if(count != null && cnt > 0) {
			tsCompressionHistorical = "HCC";
		}else {
			tsCompressionHistorical = "ADVANCED" ;
		}
		
		String tsNames[] = {IMD_ADC_TS_NAME, IMD_HCC_TS_NAME, GLOBAL_ADC_TS_NAME, GLOBAL_HCC_TS_NAME, GLOBAL_IDX_IOT_TS_NAME};
		// For example, CM_PART_HCC with no encrypted tablespaces and rows in gv$cell_state yields
		// CREATE BIGFILE TABLESPACE CM_PART_HCC DATAFILE SIZE 50M AUTOEXTEND ON MAXSIZE UNLIMITED
		// DEFAULT COLUMN STORE COMPRESS FOR QUERY HIGH.
		for(String tsName: tsNames) {
			if (existingTS.contains(tsName)) {
				log.info("TABLESPACE "+tsName+" already exists, hence skipping.");
				continue;
			}
			
			tsSql = "CREATE BIGFILE TABLESPACE "+tsName+" DATAFILE SIZE "+ tsSize +"M AUTOEXTEND ON MAXSIZE UNLIMITED";
			
			if(!isBlank(encryptionAlgorithm)) {
				tsSql += " ENCRYPTION USING '"+encryptionAlgorithm+"'";
			}
			
			// tsCompressionCurrentMax is fixed to ADVANCED and the historical value is always set
			// above, so DEFAULT is always appended before the compression clause.
			if(!isBlank(encryptionAlgorithm) || (!isBlank(tsCompressionCurrentMax) && !isBlank(tsCompressionHistorical))) {
				tsSql += " DEFAULT";
			}
		
			// Apply compression
			if(!isBlank(tsCompressionCurrentMax) && (tsName.contains("ADC") || tsName.contains("IDX_IOT"))){
				tsSql += " ROW STORE COMPRESS ADVANCED"; 
			}
		
			if(!isBlank(tsCompressionHistorical) && tsName.contains("HCC")){
				if(tsCompressionHistorical.trim().equalsIgnoreCase("HCC")) {
					tsSql += " COLUMN STORE COMPRESS FOR QUERY HIGH";
				}else if(tsCompressionHistorical.trim().equalsIgnoreCase("ADVANCED")) {
					tsSql += " ROW STORE COMPRESS ADVANCED";
				}
			}

			if(!isBlank(encryptionAlgorithm)) {
				tsSql += " STORAGE (ENCRYPT)";
			}

			ExecuteSql(tsSql, "C");
			// The name is recorded even when -u is off and the statement was only logged, so the
			// tablespace checks in prepareCreateILMTable also pass during a dry run.
			existingTS.add(tsName);
		}
	}
	
	/**
	 * MOs are processed first, then extra tables, then extra IOTs, and finally every object left
	 * unpartitioned is logged. Within an MO, every table is checked and its CREATE text built
	 * before any MO table is dropped, so a validation failure exits before those tables are
	 * touched. IOTs, D1_MSRMT tablespaces and unpartitioned indexes are however dropped or created
	 * during the checking loop itself.
	 */
	private void performILM() {
		log.info("Intiating ILM processing ");
		StringBuffer nonPartitionedTables = new StringBuffer();
		
		log.info("Creating Pre Defined Tablespaces\n");
		createDefinedTablespaces();
		
		for(MaintenanceObject mo:moList) {
			
			List<Table> mo_tables = mo.getTables();
			
			if(mo_tables == null || mo_tables.isEmpty()) {
				log.warn("There are no tables defined for this MO: "+mo.getName());
				continue;
			}
			
			// The first listed table is taken as the parent. isParent must confirm that it has
			// role PRIM in CI_MD_MO_TBL, or the run exits.
			Table parent_table = mo_tables.get(0);
			
			// A list of list of hashMap of Strings
			// List contains all data for a given table associated with the parent table. 
			// It is initialized for the parent table.
			// HashMaps contains table creation queries and index creation queries for the table.
			// List of those queries can be retrived using "TABLES" and "INDEXES" keys
			ArrayList<HashMap<String, ArrayList<String>>> createQueries = new ArrayList<>();
			ArrayList<String> childDropQueue = new ArrayList<>();
			
			String parent_table_name = mo_tables.get(0).getName();
			String indextablespace = "";
			String parentTablePK = getPrimarykey(parent_table);
			// The loop clears this flag when the parent is already partitioned or holds rows.
			boolean dropParent = true; // parent table should always be dropped unless
										// it has data or is already partitioned
			
			// Make sure parent is indeed parent table
			boolean isParentPartitioned = isPartitioned(parent_table_name, "table");
			if(isParent(parent_table_name) == false) {
				log.error("JSON format is invalid. Parent table should be the first entry");
				GraceExit(1);
			}
			
			// Some validation for parent table
			if(isBlank(parent_table.getPartitionKey()) || isBlank(parent_table.getPartitionType())) {
				log.error("Partition parameters are not defined in input file for "+parent_table_name);
				GraceExit(1);
			}
			
			// An unpartitioned parent that holds rows skips the whole MO. An already partitioned
			// parent passes this check and enters the loop, where it takes the skip branch and
			// leaves only its children eligible.
			if(isParentPartitioned == false && isTableEmpty(parent_table_name) == false) {
				log.warn(parent_table_name+ " is either not empty or already partitioned. Hence skipping the MO.");
				nonPartitionedTables.append(parent_table_name+"\n");
				continue;
			}
			if(isBlank(parentTablePK)) {
				log.error("PK VALUE not found for: "+parent_table_name);
				GraceExit(1);
			}
			
			// The parent comes first in this loop, so it is validated and queued before any child.
			for(Table mo_table:mo_tables) {
				
				log.info("Running for "+mo.getName()+" : "+mo_table.getName());
				// Some validation for current table
				String mo_table_name = mo_table.getName();
				String tsLevel = mo_table.getTablespaceLevel();
				String pk_value = getPrimarykey(mo_table);
				// Each table entry will be validated before queueing.
				// Therefore for a given MO no create queries will be added into list,
				// if there is any error in table creation
				
				HashMap<String, ArrayList<String>> tableQ = new HashMap<>(); // key "TABLES" contains list of tables, "INDEXES" contains list of indexes
				ArrayList<String> tQ = new ArrayList<>();
				
				if(isBlank(pk_value)) {
					log.error("PK VALUE not found for: "+mo_table_name);
					GraceExit(1);
				}
				
				// Fixing index tablespace. Each table needs to reference parent table
				// in case of parent it's same as child
				if(mo_table_name.equalsIgnoreCase(parent_table_name)) {
					indextablespace = GLOBAL_IDX_IOT_TS_NAME;
				}
				
				// Table not partitioned and table is empty
				if(isPartitioned(mo_table_name, "table") == false && isTableEmpty(mo_table_name) == true) {
					
					// For example, a retention-file entry of 12 months becomes 13 after the
					// increment below, giving 13 monthly partitions plus PMAX. Zero is fatal only
					// for the parent; a child with zero becomes 1, giving a single monthly
					// partition plus PMAX.
					int retention = determineRetention(mo_table, ownerFlag);
					if(retention == 0 && parent_table.equals(mo_table)){
						log.error("Cannot partition for parent table: "+mo_table_name+". Could not retrieve retention period.");
						GraceExit(1);
					}
					
					retention++; // Specifys we need one more extra partition apart from retention
				
					// Per-month tablespaces are created only for D1_MSRMT when it has a tablespace
					// level set. They are created right away, before the table statement is built.
					if(!isBlank(tsLevel) && mo_table_name.equalsIgnoreCase("D1_MSRMT")) {
						 createTablespacesForTable(mo_table, pk_value, retention);
					}
					// The table statement is built now but runs only after the drops below.
					// Building the index list in the same pass already drops any existing
					// unpartitioned index of this table.
					tQ.add( prepareCreateILMTable(mo_table, pk_value, retention, parent_table) ); // always add table first
					tableQ.put("TABLES", tQ);
					tableQ.put("INDEXES",prepareCreateILMIndex(mo_table, indextablespace) ); // add indexes (if they exist)
					createQueries.add(tableQ);
					// queue current table for drop after all tables of the MO are validated
					if(mo_table_name.equals(parent_table_name) == false) { //parent is already dropped below
						childDropQueue.add(mo_table_name);
					}
					
				}else {
					// A parent that stays as it is means children are later created with foreign
					// keys to the existing parent table.
					if(mo_table_name.equalsIgnoreCase(parent_table_name)) {
						dropParent = false;
					}
					log.info("Table is either partitioned or consists data in it, hence skipping ILM process for "+mo_table_name);
					nonPartitionedTables.append(mo_table_name+" \n ");
				}
				
				// Check for IOT
				if(mo_table.getIots().isEmpty() == false) {
					
					IOT iot = mo_table.getIots().get(0);
					String iotName = mo_table.getIots().get(0).getName();
					// Some validation for IOT
					if(isBlank(iotName) || isBlank(iot.getPartitionKey()) || isBlank(iot.getPartitionType())) {
						log.error("Partition parameters are not defined in input file for IOT "+iotName);
						GraceExit(1);
					}
					
					// IOT not partitioned and it's empty
					if(isPartitioned(iotName, "table") == false && isTableEmpty(iotName) == true) {
						String IOTCreateSql = "";
						String iotPK = getPrimarykey(iot);
						if(!isBlank(iotPK)) {
							// With retention 0 and no parent, the IOT gets the PRIMARY KEY and
							// ORGANIZATION INDEX form in CM_IDX_IOT, with numbered partitions only
							// when partitionCount is set.
							IOTCreateSql = prepareCreateILMTable(iot, iotPK, 0,null);
							dropILMTable(iotName);
							ExecuteSql(IOTCreateSql, "C");
						}
						
					}else {
						log.info("IOT is either partitioned or consists data in it, hence skipping ILM process for "+iotName);
						nonPartitionedTables.append(iotName+" \n ");
					}
				}
				
			} // for table in ArrayList<Table>
			
			// Post beating each and every table for a given MO, create queries for tables and indexes can be added
			
			// Drop queued child tables now
			for(String childName: childDropQueue) {
				// Children are dropped first and the parent last. The create loop then runs in
				// list order, which puts the parent, the first table, ahead of any child whose
				// foreign key references it.
				dropILMTable(childName);
			}
			
			// Drop parent table now
			if(dropParent) { // drop parent - it has no data and is not partitioned
				dropILMTable(parent_table_name);
			}
			
			// Create tables first
			for(HashMap<String, ArrayList<String>> table_name: createQueries) {
				
				// Table queries will be added as first entry hence no child creation will be missed
				// each element contains key value, tables are mapped to "TABLES" and indexes are mapped to "INDEXES"
				if(table_name.containsKey("TABLES")) {
					for(String tbSql:table_name.get("TABLES")) {
						ExecuteSql(tbSql, "C");
					}
				}
				// Now create indexes
				// Each table will be mapped to "INDEXES" key, but it may not be associated with any index
				if(table_name.containsKey("INDEXES")) {
					for(String inSql:table_name.get("INDEXES")) {
						ExecuteSql(inSql, "C");
					}
				}
				
			}
			
		}
		
		// check for extra tables, Non MO tables
		if(extraTables != null && extraTables.isEmpty() == false) {
			
			// Extra tables get the same checks as MO tables, with three differences. A zero
			// retention exits for every one of them. No parent is passed, so no foreign key or
			// reference partitioning is generated. Each table is dropped and recreated
			// immediately.
			log.info("-- Extra tables found");
			
			for(Table table:extraTables) {
				String tableName = table.getName();
				String tableSql = "";
				String pk_value = getPrimarykey(table);
				
				// Some validation for table
				if(isBlank(tableName) || isBlank(table.getPartitionKey()) || isBlank(table.getPartitionType())) {
					log.error("Partition parameters are not defined in input file for "+tableName);
					GraceExit(1);
				}
				if(isBlank(pk_value)) {
					log.error("PK VALUE not found for: "+tableName);
					GraceExit(1);
				}
				
				ArrayList<String> indexQueries = new ArrayList<String>();
				if(isPartitioned(tableName, "table") == false && isTableEmpty(tableName) == true) {
					// partition this extra table
					int retention = determineRetention(table, ownerFlag);
					if(retention == 0) {
						log.error("Cannot partition for table: "+tableName+". Got retention 0");
						GraceExit(1);
					}
					
					retention++; // Specifys we need one more extra partition apart from retention
					
					if(!isBlank(table.getTablespaceLevel()) && tableName.equalsIgnoreCase("D1_MSRMT")) {
						createTablespacesForTable(table, pk_value, retention);
					}
					
					tableSql = prepareCreateILMTable(table, pk_value, retention, null); // always first
					
					// Create indexes for table
					if(table.getIndexes().isEmpty() == false) {
						String indextablespace = GLOBAL_IDX_IOT_TS_NAME;
						indexQueries.addAll(prepareCreateILMIndex(table, indextablespace));
					}
					// The indexes were prepared before this drop, which also dropped any existing
					// unpartitioned ones. Blank index entries are skipped below.
					dropILMTable(tableName);
					ExecuteSql(tableSql, "C");
					// Now execute the indexes
					if(indexQueries.isEmpty() == false) {
						for(String sql:indexQueries) {
							if(isBlank(sql) == false) {
								ExecuteSql(sql, "C");
							}
						}
					}
				}else {
					log.info("Table is either partitioned or consists data in it, hence skipping ILM process for "+tableName);
					nonPartitionedTables.append(tableName+" \n ");
				}
				
				
				// Check for IOT
				if(table.getIots().isEmpty() == false) {
					
					IOT iot = table.getIots().get(0);
					String IOT_name = table.getIots().get(0).getName();
					
					// Some validation for IOT
					if(isBlank(IOT_name) || isBlank(iot.getPartitionKey()) || isBlank(iot.getPartitionType())) {
						log.error("Partition parameters are not defined in input file for IOT "+IOT_name);
						GraceExit(1);
					}
					
					if(isPartitioned(IOT_name, "table") == false && isTableEmpty(IOT_name) == true) {
						String iotPK = getPrimarykey(iot);
						String iotSql = prepareCreateILMTable(iot, iotPK, 0,null);
						dropILMTable(IOT_name);
						ExecuteSql(iotSql, "C");
					}else {
						log.info("IOT is either partitioned or consists data in it, hence skipping ILM process for "+IOT_name);
						nonPartitionedTables.append(IOT_name+" \n ");
					}
				}
			}
			
		}
		
		// check for extra IOTs
		if(extraIOTs != null && extraIOTs.isEmpty() == false) {
			// A standalone IOT is rebuilt with no retention and no parent, so it gets only the
			// primary-key form and the optional numbered partitions.
			log.info("Extra IOTs found");
			for(IOT iot:extraIOTs) {
				
				String iotName = iot.getName();
				
				// Some validation for IOT
				if(isBlank(iotName) || isBlank(iot.getPartitionKey()) || isBlank(iot.getPartitionType())) {
					log.error("Partition parameters are not defined in input file for IOT "+iotName);
					GraceExit(1);
				}
				
				if(isPartitioned(iotName, "table") == false && isTableEmpty(iotName) == true) {
					String iotPK = getPrimarykey(iot);
					String sql = prepareCreateILMTable(iot, iotPK, 0, null);
					dropILMTable(iotName);
					ExecuteSql(sql, "C");
				}else {
					log.info("IOT is either partitioned or consists data in it, hence skipping ILM process for "+iotName);
					nonPartitionedTables.append(iotName+"\n");
				}
				
			}
		}
		
		// Everything skipped because it held rows or was already partitioned is reported in one
		// final message.
		if(nonPartitionedTables.length() > 0) {
			log.info("The tables that are not partitioned are as follows: \n"+nonPartitionedTables.toString()+"\n");
		}
	}
	
	/**
	 * This reads the names in user_tablespaces into existingTS and skips repeats. Every later
	 * create method checks and extends this list rather than querying the database again.
	 */
	private void loadExistingTablespaces() {
		ArrayList<String[]> arrayRef = (ArrayList<String[]>)ExecuteSql("select tablespace_name from user_tablespaces", "S");
		if(arrayRef.isEmpty() == true) {
			log.info("No tablespaces found on the DB.");
			return;
		}
		arrayRef.forEach((String[] ts)->{
			if(existingTS.contains(OraDbiHelper.returnBlankIfNull(ts, 0))==false ) {
				existingTS.add(OraDbiHelper.returnBlankIfNull(ts, 0));
			}
		});
	}
	
	/*
	 * This functions can be made generic
	 * All tables should be radio button or list 
	 * based on it generate the tablespace name and govern compression for it
	 */
	private void createTablespacesForTable(Table table, String pk_value, int retention) {
		// check if table can remain uncompressed or shall be compressed
		log.info("Creating Tablespace for "+table.getName());
		String tsSql = "";
		
		// Tablespace names are CM_, the key prefix from getPrimarykey, _P and a YYYYMON month,
		// plus one CM_ prefix _PMAX tablespace. The size comes straight from tablespaceInitSizeMB,
		// read as megabytes.
		String tslevel = table.getTablespaceLevel() != null ? table.getTablespaceLevel().toUpperCase() : "";
		String tsSize = table.getTablespaceInitSizeMB();
		String encryptionAlgorithm = table.getEncryptionAlgorithm();
		String tsCompressionCurrentMax = table.getTablespaceCompressionCurrentMax();
		String tsCompressionHistorical = table.getTablespaceCompressionHistorical();
		
		String partitionDateInSql = null;
		// The month names are computed by the database from the -t date or from sysdate.
		if( partitionDate != null)
		{
			partitionDateInSql="to_date('"+opt_t+"','dd/mm/yyyy')";
		}else {
			partitionDateInSql="sysdate";
		}
		String tDESql = "";
		String[] tDEarrayContents = null;
		ArrayList<?> tDEarrayref = null;
		tDESql = "select count(1) from dba_tablespaces where encrypted = 'YES'";

		tDEarrayref = (ArrayList<?>) ExecuteSql(tDESql, "S");
		tDEarrayContents = (String[]) tDEarrayref.get(0);
		String tDEcount = OraDbiHelper.returnBlankIfNull(tDEarrayContents, 0);

		int tDEcnt = Integer.parseInt(tDEcount);
		// The table's encryptionAlgorithm from the JSON is used only when the database already has
		// an encrypted tablespace; otherwise it is cleared.
		if(tDEcount != null && tDEcnt > 0) {
			encryptionAlgorithm = table.getEncryptionAlgorithm();
		}else {
			encryptionAlgorithm="";
		}
		
		String overRideSql = "";
		String[] oRidearrayContents = null;
		ArrayList<?> oRidearrayref = null;
		overRideSql = "select count(1) from gv$cell_state";

		oRidearrayref = (ArrayList<?>) ExecuteSql(overRideSql, "S");
		oRidearrayContents = (String[]) oRidearrayref.get(0);
		String count = OraDbiHelper.returnBlankIfNull(oRidearrayContents, 0);

		int cnt = Integer.parseInt(count);
		if(count != null && cnt > 0) {
			tsCompressionHistorical = "HCC";
		}else {
			tsCompressionHistorical = "ADVANCED" ;
		}
		
		// Only the PARTITION tablespace level is supported, and any other value exits.
		if(tslevel.equalsIgnoreCase("PARTITION")) {
			
			// i runs from -1 to retention-1, and each month is the date shifted by -i months. With
			// retention 3 (a stored 2 plus the caller's increment), i=-1, 0 and 1 create
			// tablespaces for next month, this month and last month, and i=2 creates the PMAX
			// tablespace instead of a monthly one.
			for(int i=-1; i < retention; i++) {
				String sql="";
				String[] arrayContents=null;
				ArrayList<?> arrayref=null;
				sql="select to_char(add_months("+partitionDateInSql+",-("+i+")),'YYYYMON') from dual";
				arrayref=(ArrayList<?>) ExecuteSql(sql, "S");
				arrayContents=(String[])arrayref.get(0);
			
				String yearMon=OraDbiHelper.returnBlankIfNull(arrayContents,0);
				String tsName = "CM_"+pk_value+"_P"+yearMon;
				String tsName_max = "CM_"+pk_value+"_PMAX";
				String ts="";
				// i-1 specifys we need one more extra partition apart from retention specified for table (n)+1
				if(i==(retention-1)) {
					if (existingTS.contains(tsName_max)) {
						log.info("TABLESPACE "+tsName_max+" already exists, hence skipping.");
						continue;
					}
					tsSql = "CREATE BIGFILE TABLESPACE "+tsName_max+" DATAFILE SIZE "+ tsSize +"M AUTOEXTEND ON MAXSIZE UNLIMITED";
					ts=tsName_max;
				}
				else {
					if (existingTS.contains(tsName)) {
						log.info("TABLESPACE "+tsName+" already exists, hence skipping.");
						continue;
					}
					tsSql = "CREATE BIGFILE TABLESPACE "+tsName+" DATAFILE SIZE "+ tsSize +"M AUTOEXTEND ON MAXSIZE UNLIMITED";
					ts=tsName;
				}
				if(!isBlank(encryptionAlgorithm)) {
						tsSql += " ENCRYPTION USING '"+encryptionAlgorithm+"'";
				}
				
				if(!isBlank(encryptionAlgorithm) || (!isBlank(tsCompressionCurrentMax)&&!isBlank(tsCompressionHistorical))) {
					tsSql += " DEFAULT";
				}
			
				// Apply compression
				if( i<=2 && !isBlank(tsCompressionCurrentMax))
				{
				tsSql += " ROW STORE COMPRESS ADVANCED"; 
					
				} 
				else if(!isBlank(tsCompressionHistorical)){
					if(tsCompressionHistorical.trim().equalsIgnoreCase("HCC")) {
						tsSql += " COLUMN STORE COMPRESS FOR QUERY HIGH";
					}else if(tsCompressionHistorical.trim().equalsIgnoreCase("ADVANCED")) {
						tsSql += " ROW STORE COMPRESS ADVANCED";
					}
					
				}

				if(!isBlank(encryptionAlgorithm)) {
					tsSql += " STORAGE (ENCRYPT)";
				}

				ExecuteSql(tsSql, "C");
				// The name is recorded after the statement runs or is logged, so a later request
				// in this process skips it.
				existingTS.add(ts);
			}
			
		}
		else {
			log.info("Tablespace Level inputs are wrongly defined for "+table.getName());
			GraceExit(1);			
		}
	}

	/**
	 * This returns CREATE TABLE text for a Table or IOT, built from the BP-file metadata maps
	 * rather than from the live table, so the table must be in MTables or the run exits. It
	 * executes only dictionary lookups and month-name queries; the caller runs the statement.
	 * parentTable is null for IOTs and extra tables, which turns off the foreign key, reference
	 * partitioning and the D1_INIT_MSRMT_DATA tablespace choice.
	 */
	private String prepareCreateILMTable(Object obj, String pk_value, int retention, Table parentTable) {
		
		if(obj == null) {
			log.error("NULL object passed to create ILM Table with : "+pk_value);
			GraceExit(1);
		}
		
		// DETERMINE OBJECT TYPE
		// GET ALL DATA
		String table_name=null;
		String tsLevel=null;
		String tsInit=null;
		String partitionKey=null;
		String partitionCount=null;
		String subpartitionKey=null;
		String subpartitionCount=null;
		String subPartitionPeriods = null; // List of periods for sub partitions
		String partitionType=null;
		String subpartitionType=null;
		String subPartitionperiods=null;
		String refTable=null;
		String refCol=null;
		boolean isIOT=false;
		String partitionDateInSql = null;
		if( partitionDate != null) {
			partitionDateInSql="to_date('"+opt_t+"','dd/mm/yyyy')";
		}else {
			partitionDateInSql="sysdate";
		}
		// Classes are compared exactly, so only Table and IOT themselves are accepted.
		// partitionCount is read only for IOTs, so only IOT statements get the numbered P0n
		// partitions. For IOTs a null tsInit becomes empty, so the partition section is entered
		// whenever a key is set.
		if(obj.getClass().equals(Table.class)) {
			Table table = (Table)obj;
			tsInit = table.getTablespaceInitSizeMB();
			table_name = table.getName();
			tsLevel = table.getTablespaceLevel();
			partitionKey = table.getPartitionKey();
			subpartitionKey = table.getSubpartitionKey();
			subpartitionCount = table.getSubpartitionCount();
			subPartitionPeriods = table.getSubPartitionPeriods();
			partitionType = table.getPartitionType();
			subpartitionType = table.getSubpartitionType();
			subPartitionperiods = table.getSubPartitionPeriods();
			// A child references parentTable unless referenceTable is given. The referencing
			// column falls back to the columns of the parent's first index, so a parent with no
			// indexes and no referenceColumn leaves refCol null and no foreign key is written.
			if(parentTable != null) {
				refTable = table.getReferenceTable()!= null ? table.getReferenceTable(): parentTable.getName();
				if(parentTable.getIndexes().isEmpty() == false) {
					refCol = table.getReferenceColumn() != null ? table.getReferenceColumn() : MIndCols.get(parentTable.getIndexes().get(0).getName());
				}
			}
		}else if(obj.getClass().equals(IOT.class)){
			isIOT = true;
			IOT iot = (IOT)obj;
			table_name = iot.getName();
			partitionKey = iot.getPartitionKey();
			partitionCount = iot.getPartitionCount(); // no partition count for table
			partitionType = iot.getPartitionType();
			tsInit = iot.getTablespaceInitSizeMB() != null ? iot.getTablespaceInitSizeMB() : "";
		}else {
			log.error("Invalid object passed! Please pass IOT or Table...\nExiting...");
			GraceExit(1);
		}
		
		HashMap<String, String> href = null;
		String sql = "";
		int chk = 0;
		
		// MAKE SURE THE TABLE IS PRESENT IN BPFILE, ei table-IOT is present in bpfile nd all columns are perfect
		if(table_name != null && MTables.containsKey(table_name)) {	
			chk=0;
			
			// TEMPORARY Y in the BP metadata produces a global temporary table.
			if(((String)MTables.get(table_name).get("TEMPORARY")).equalsIgnoreCase("Y")) {
				sql = "CREATE GLOBAL TEMPORARY TABLE " + table_name + "\n(\n";
			}else {
				sql = "CREATE TABLE "+table_name+"\n(\n";
			}
			
			// LOOP OVER ALL COLUMNS FOR THIS TABLE
			for(int i=0; i<LTabCols.size(); i++) {
				href = LTabCols.get(i);
				if(href.get("table_name").equalsIgnoreCase(table_name)) {
					if(chk == 1) {
						sql += ",\n";
					}
					
					sql += " "+href.get("column_name")+" "+href.get("data_type")+href.get("presca");
					if(!((String)href.get("data_default")).trim().equals("")) {
						sql += " "+ " DEFAULT " + href.get("data_default");
					}
					
					if(((String)href.get("nullable")).equalsIgnoreCase("N")) {
						sql += " NOT NULL";
					}
					
					chk=1;
				}
				else if(chk == 1) {		// Only for Checking
					break;
				}
			} // for LTabCols elements
			
			// DURATION is appended only on the branch that closes a table without a foreign key.
			String duration = (String)MTables.get(table_name).get("DURATION");
			// Close Table create statement, Add PRIMARY KEY, query ends here for IOT
			if(isIOT) {
				// close column definitions and add primary key
				String constraint_name = (String)MTables.get(table_name).get("CONST");
				sql += ",\nCONSTRAINT "+constraint_name+" PRIMARY KEY ("+ MIndCols.get(constraint_name) +")) ORGANIZATION INDEX";
			}else {
				// A child gets a foreign key named after the table plus _FK, with ON DELETE
				// CASCADE. The name check keeps the parent from referencing itself.
				if(refTable!=null && refCol!=null && !table_name.equalsIgnoreCase(parentTable.getName())) {
					// close column definition and add foreign key
					sql +=  ",\nCONSTRAINT "+table_name+"_FK FOREIGN KEY("+refCol+") REFERENCES "+refTable+"\nON DELETE CASCADE)"; 
					
				}else {
					sql += ")"; // close column definition for normal table
					if(!isBlank(duration)) {
						sql += " "+duration+" ";
					}
				}
			}
			
			// Row movement is switched on for non-IOT tables when the table or its parent has a
			// tablespace level.
			if(isIOT == false && (!isBlank(tsLevel) || (parentTable != null && !isBlank(parentTable.getTablespaceLevel())))) {
				sql += "\nENABLE ROW MOVEMENT";
			}
		
			String arrayContents[] = null;
			String xmlcontents[] = null;
			ArrayList arrayref = null;
			ArrayList xmlarrayref = null;
			List<String> lobList = new ArrayList<String>();

			// We want to know the LOB COLUMNS in a Given Table Name Scheme
			String lobsql = "";
			String xmlsql = "";
			// LOB and XMLTYPE columns come from the live dictionary for targetUser, so a table
			// that does not exist yet gets none of these clauses. LOB names are kept for the
			// per-partition storage clauses below.
			lobsql="select column_name from all_tab_columns where owner='"+targetUser+"' and DATA_TYPE LIKE '%LOB' and table_name='"+table_name+"'";
			xmlsql="select column_name from all_tab_columns where owner='"+targetUser+"' and DATA_TYPE LIKE 'XMLTYPE' and table_name='"+table_name+"'";
			arrayref=(ArrayList)ExecuteSql(lobsql, "S");
			xmlarrayref=(ArrayList)ExecuteSql(xmlsql, "S");
			if(arrayref.size()>0)
			{
				for(int i=0;i<arrayref.size();i++) {
					arrayContents=(String[])arrayref.get(i);
					String lobName=OraDbiHelper.returnBlankIfNull(arrayContents, 0);
					sql += "\nLOB("+lobName+") STORE AS SECUREFILE (ENABLE STORAGE IN ROW COMPRESS MEDIUM CACHE)";
					// store columns for partition table
					lobList.add(lobName);
				}
			}
			if(xmlarrayref.size()>0)
			{
				for(int i=0;i<xmlarrayref.size();i++) {
					xmlcontents=(String[])xmlarrayref.get(i);
					String XMLColumn=OraDbiHelper.returnBlankIfNull(xmlcontents, 0);
					sql += "\nXMLTYPE COLUMN \""+XMLColumn+"\" STORE AS SECUREFILE BINARY XML (ENABLE STORAGE IN ROW COMPRESS MEDIUM CACHE) ";
				}
			}
			// Reference partitioning names the foreign key written above, so the child's
			// partitions follow the parent's.
			if(refTable!=null && refCol!=null && !table_name.equalsIgnoreCase(parentTable.getName())) 
			{
				sql += "\nPARTITION BY REFERENCE ("+table_name+"_FK)";
			}
			
			// PARTITION ELEMENTS
			if(tsInit != null && !isBlank(partitionKey)) {
				sql += "\nPARTITION BY " + partitionType +" ("+partitionKey+")";
				if(MTabCols.get(table_name+"."+partitionKey) == null) {
					log.error("Given table doesn't contain column "+ table_name+"."+partitionKey);
					GraceExit(1);
				}
				String dataType = (String) MTabCols.get(table_name+"."+partitionKey).get("data_type");
				if (isBlank(dataType)) {
					String dtSql = "";
					String[] dtContents = null;
					ArrayList dtarrayref = null;
					dtSql = "select DATA_TYPE from all_tab_columns where owner='"+targetUser+"' and table_name='"+table_name+"' and column_name='"+partitionKey+"'";
					dtarrayref = (ArrayList)ExecuteSql(dtSql, "S");
					dtContents = (String[])dtarrayref.get(0);
					dataType = OraDbiHelper.returnBlankIfNull(dtContents, 0);
				}
				
				// check if sub-partition elements exits
				if(!isBlank(subpartitionKey)) {
					sql += "\nSUBPARTITION  BY  "+subpartitionType+" ("+subpartitionKey+")";
					// Logic for sub-partition goes here
					if(subpartitionCount != null && subpartitionCount != "") {
						int spCount = Integer.parseInt(subpartitionCount);
						if(spCount > 0) {
							sql+="\nSUBPARTITION TEMPLATE  (\n";
							int cntdataLength = getDataLength(table_name,subpartitionKey);

							long Nines = Long.parseLong(new String(new char[cntdataLength]).replace("\0", "9"));

							chk=0;
							int i = 0;
							for(i=1;i<=spCount;i++)
							{
								long Value=(Nines*i)/spCount;
								if(chk==1)
								{
									sql+= ",\n";
								}
								if(i<spCount) 
								{
									sql+="SUBPARTITION S0"+(i);
									// handle range condition for sub-partition
									if(subpartitionType.equalsIgnoreCase("RANGE")) {
										sql += " VALUES LESS THAN ('"+Value+"') ";
									}
								}
								if(i==spCount) { 
									sql+="SUBPARTITION SMAX";
									// handle range condition for final sub-partition
									if(subpartitionType.equalsIgnoreCase("RANGE")) {
										sql += " VALUES LESS THAN (MAXVALUE)\n";
									}
								}
								chk=1;
							}
							sql+= ")\n";
							
						}
					}
				}
					
				
				// partitionCount, set only for IOTs, uses the same split. For length 2 and count 3
				// the partitions are P01 below '33', P02 below '66' and P03 below MAXVALUE.
				if(!isBlank(partitionCount)) {		
					int pCount = Integer.parseInt(partitionCount);
					if(pCount > 0) {
						sql += "\n(\n";
						int cntdataLength = getDataLength(table_name,partitionKey);
					

						long Nines = Long.parseLong(new String(new char[cntdataLength]).replace("\0", "9"));

						chk=0;
						int i = 0;
						for(i=1;i<=pCount;i++)
						{
							long Value=(Nines*i)/pCount;
							if(chk==1)
							{
								sql+= ",\n";
							}
							if(i<pCount) 
							{
								sql+="PARTITION P0"+(i);
								// handle range condition on first table partition
								if(partitionType.equalsIgnoreCase("RANGE")){
									sql += " VALUES LESS THAN ('"+Value+"') ";
								}
							}
							if(i==pCount) { 
								sql+="PARTITION P0"+(i);
								// handle range condition on final partition
								if(partitionType.equalsIgnoreCase("RANGE")){
									sql += " VALUES LESS THAN (MAXVALUE) \n";
								}
							}
							chk=1;
						}
						sql+= ")";
					}
				}

				
				// IOTs always go to CM_IDX_IOT. If that tablespace is not known, an empty string
				// is returned, which ExecuteSql treats as nothing to run.
				if(isIOT) {
					String tsName_IOT = GLOBAL_IDX_IOT_TS_NAME;
					if(existingTS.contains(tsName_IOT) == false) {
						log.info("Tablespace doesnt exists"+tsName_IOT);
						return "";
					}
					sql += "\nTABLESPACE "+tsName_IOT;
				}else {
					// One partition per retained month, followed by a MAXVALUE partition
					// that holds the data of upcoming months
					if(retention > 0 && isBlank(subPartitionPeriods) && !isBlank(partitionType)) {
						chk=0;
						sql +="(";
						String tsName_max = "";
						String tsName = "";
						// i runs from retention-1 down to 0. Each partition is named for the date
						// shifted by 1-i months and bounded below the first day, plus one second,
						// of the following month. With retention 13, i=12 names the month 11 back
						// and i=0 names next month, so the newest bound is two months ahead.
						for(int i=retention-1; i > -1; i--) {
							
							String yrSql = "";
							String[] yrContents = null;
							ArrayList yrarrayref = null;
							
							String ymSql = "";
							String[] ymContents = null;
							ArrayList ymarrayref = null;
							
							yrSql="select to_char(add_months("+partitionDateInSql+",-("+(i-1)+")),'YYYYMON') from dual";
							ymSql="select to_char(add_months("+partitionDateInSql+",+("+(2-i)+")),'YYYY-MM') from dual";
							
							yrarrayref = (ArrayList)ExecuteSql(yrSql, "S");
							yrContents = (String[])yrarrayref.get(0);
							String yearMon = OraDbiHelper.returnBlankIfNull(yrContents, 0);
							
							ymarrayref = (ArrayList)ExecuteSql(ymSql, "S");
							ymContents = (String[])ymarrayref.get(0);
							String yearMM = OraDbiHelper.returnBlankIfNull(ymContents, 0);
							
							// D1_MSRMT and its two log tables use the per-month CM_D1T298
							// tablespaces. Tables under D1_INIT_MSRMT_DATA use the CM_D1T304 pair
							// and all others the CM_PART pair, with i up to 2 on the ADC
							// tablespace and older months on HCC. Only the ADC branch sets
							// tsName_max, and the loop always ends at i=0, so PMAX lands on ADC.
							if(table_name.equalsIgnoreCase("D1_MSRMT") || table_name.equalsIgnoreCase("D1_MSRMT_LOG") || table_name.equalsIgnoreCase("D1_MSRMT_LOG_PARM")) {
								tsName = "CM_D1T298_P"+yearMon;
								tsName_max = "CM_D1T298_PMAX";
							}else {
								if(parentTable != null && parentTable.getName().equalsIgnoreCase("D1_INIT_MSRMT_DATA")) {  	
									if(i<=2 )
									{
										tsName = IMD_ADC_TS_NAME;
										tsName_max = IMD_ADC_TS_NAME;
									}
									else
									{
										tsName = IMD_HCC_TS_NAME;
									}
								}
								else 
								{
									if(i<=2)
									{
										tsName = GLOBAL_ADC_TS_NAME;
										tsName_max = GLOBAL_ADC_TS_NAME;
									}
									else
										{
										tsName = GLOBAL_HCC_TS_NAME;				
										}
									
								}
							}
							
							
							if(chk==1) {sql+= ",\n";} // add "," if previous chk is true
							if(i >= retention && existingTS.contains(tsName) == false) {// apart from retention
								if (existingTS.contains(tsName) == false) {
									log.error("TableSpace "+tsName+" doesn't exist for "+table_name+". Hence table creation failed.");
									GraceExit(1);
								}
							}else {
								// For RANGE partitioning only a DATE key is supported, and any
								// other data type exits. Each LOB column gets a storage clause in
								// the partition's tablespace.
								sql += "PARTITION \"P"+yearMon+"\"";
								if(partitionType.equalsIgnoreCase("RANGE")){
									sql += " VALUES LESS THAN ";
									if(dataType.equalsIgnoreCase("DATE")) {
										sql += "(TO_DATE('"+yearMM+"-01 00:00:01', 'SYYYY-MM-DD HH24:MI:SS', 'NLS_CALENDAR=GREGORIAN'))\n";
									}else {
										log.error("Data type "+dataType+" is not supported.");
										GraceExit(1);
									}
								}
								
								if(lobList.size() > 0) {
									for(int j=0; j<lobList.size(); j++) {
										sql += "LOB ("+lobList.get(j)+") STORE AS SECUREFILE (ENABLE STORAGE IN ROW COMPRESS MEDIUM CACHE TABLESPACE "+tsName+")\n";
									}
								}

								sql += "TABLESPACE "+tsName;
								
							}
							chk=1;
						}
						
						// add the last partition now, its nothing but BP file partition holding
						// all future months
						if(existingTS.contains(tsName_max) == false){
							log.error("TableSpace "+tsName_max+" doesn't exist for "+table_name+". Hence table creation failed.");
							GraceExit(1);
						}
						sql+= ",\nPARTITION \"PMAX\"";
						if(partitionType.equalsIgnoreCase("RANGE")){
							sql += " VALUES LESS THAN ";
							if(dataType.equalsIgnoreCase("DATE")) {
								sql += "(MAXVALUE)\n";
							}else {
								log.error("Datatype "+dataType+" is not supported.");
								GraceExit(1);
							}
						}
						
						if(lobList.size() > 0) {
							for(int j=0; j<lobList.size(); j++) {
								sql += "LOB ("+lobList.get(j)+") STORE AS SECUREFILE (ENABLE STORAGE IN ROW COMPRESS MEDIUM CACHE TABLESPACE "+tsName_max+")\n";
							}
						}
					
						sql += "TABLESPACE "+tsName_max;
						
						sql+= ")";
					}
				}
				
				// Logic for DateTime Retention Periods
				if(retention > 0 && !isBlank(subPartitionPeriods) && !isBlank(partitionType)) {
					chk=0;
					
					String tsName = "";
					String tsName_max = "";
					
					sql+="(";
					
					String[] arrayOfSubPartitions = subPartitionperiods.split(",");
					for(int i=retention-1; i > -1; i--) {
						
						String yrSql = "";
						String[] yrContents = null;
						ArrayList yrarrayref = null;
						
						String ymSql = "";
						String[] ymContents = null;
						ArrayList ymarrayref = null;
						
						yrSql="select to_char(add_months("+partitionDateInSql+",-("+(i-1)+")),'YYYYMON') from dual";
						ymSql="select to_char(add_months("+partitionDateInSql+",+("+(2-i)+")),'YYYY-MM') from dual";
						
						yrarrayref = (ArrayList)ExecuteSql(yrSql, "S");
						yrContents = (String[])yrarrayref.get(0);
						String yearMon = OraDbiHelper.returnBlankIfNull(yrContents, 0);
						
						ymarrayref = (ArrayList)ExecuteSql(ymSql, "S");
						ymContents = (String[])ymarrayref.get(0);
						String yearMM = OraDbiHelper.returnBlankIfNull(ymContents, 0);
						
						if(table_name.equalsIgnoreCase("D1_MSRMT") || table_name.equalsIgnoreCase("D1_MSRMT_LOG") || table_name.equalsIgnoreCase("D1_MSRMT_LOG_PARM")) {
							tsName = "CM_D1T298_P"+yearMon;
							tsName_max = "CM_D1T298_PMAX";
						}else {
							if(parentTable != null && parentTable.getName().equalsIgnoreCase("D1_INIT_MSRMT_DATA")) {  	
								if(i<=2 )
								{
									tsName = IMD_ADC_TS_NAME;
									tsName_max = IMD_ADC_TS_NAME;
								}
								else
								{
									tsName = IMD_HCC_TS_NAME;
									tsName_max = IMD_HCC_TS_NAME;
								}
							}
							else 
							{
								if(i<=2)
								{
									tsName = GLOBAL_ADC_TS_NAME;
									tsName_max = GLOBAL_ADC_TS_NAME;
								}
								else
									{
									tsName = GLOBAL_HCC_TS_NAME;				
									tsName_max = GLOBAL_HCC_TS_NAME;
									}
								
							}
						}
						
						if(chk==1) {sql+= ",\n";} // add "," if previous chk is true
						if(i < retention ) {
							sql += "PARTITION \"P"+yearMon+"\"";
							if(partitionType.equalsIgnoreCase("RANGE")) {
								sql += " VALUES LESS THAN ";
								if(dataType.equalsIgnoreCase("DATE")) {
									sql += "(TO_DATE('"+yearMM+"-01 00:00:01', 'SYYYY-MM-DD HH24:MI:SS', 'NLS_CALENDAR=GREGORIAN'))\n";
								}else {
									log.warn("Datatype "+dataType+" is not supported.");
									GraceExit(1);
								}
							}
							sql += "(";
							// k runs one past the last period, so the final pass writes the
							// MAXVALUE subpartition. When neither tablespace is known, the run
							// exits.
							for(int k=0; k <= arrayOfSubPartitions.length; k++) {
								
								int z = 0;
								if(k < arrayOfSubPartitions.length) {
									z = Integer.parseInt(arrayOfSubPartitions[k]);
								}
								
								String tsSubName = tsName;
								String tsSubNameMax = tsName_max;
								
								if(existingTS.contains(tsSubName) && k < arrayOfSubPartitions.length) {
									sql += "SUBPARTITION P"+yearMon+"_S"+(z+1)+" VALUES LESS THAN ("+(z+1)+") TABLESPACE "+tsSubName+"\n";
									if(lobList.size() > 0) {
										for(int j=0; j<lobList.size(); j++) {
											sql += "LOB ("+lobList.get(j)+") STORE AS SECUREFILE ( TABLESPACE "+tsSubName+")\n";
										}
									}
									sql += ",\n";
								}else if(existingTS.contains(tsSubNameMax) && k == arrayOfSubPartitions.length) {
									sql += "SUBPARTITION P"+yearMon+"_SMAX VALUES LESS THAN (MAXVALUE) TABLESPACE "+tsSubNameMax+"\n";
									if(lobList.size() > 0) {
										for(int j=0; j<lobList.size(); j++) {
											sql += "LOB ("+lobList.get(j)+") STORE AS SECUREFILE ( TABLESPACE "+tsSubNameMax+")\n";
										}
									}
								} else if(existingTS.contains(tsSubName)==false && existingTS.contains(tsSubNameMax)==false ) 
								{	
									String tsNam=k==arrayOfSubPartitions.length ? tsSubNameMax : tsSubName; // determine tsName being used
									log.error("TableSpace "+tsNam+" doesn't exist for "+table_name+". Hence table creation failed.");
									GraceExit(1);
								}
							}
							// Close last subpartition
							sql+= ")";
						}
						
						chk=1;
					}
					
					// last partition holds all future data
					sql+= ",\nPARTITION \"PMAX\"";
					if(partitionType.equalsIgnoreCase("RANGE")) {
						sql += " VALUES LESS THAN ";
						if(dataType.equalsIgnoreCase("DATE")) {
							sql += "(MAXVALUE) ";
						}else {
							log.error("Datatype "+dataType+" is not supported.");
							GraceExit(1);
						}
					}
					sql += "\n(";
					for(int k=0; k <= arrayOfSubPartitions.length; k++) {
						
						int z = 0;
						if(k < arrayOfSubPartitions.length) {
							z = Integer.parseInt(arrayOfSubPartitions[k]);
						}
						
						String tsSubName = tsName;
						String tsSubNameMax = tsName_max;
						
						if(existingTS.contains(tsSubName) && k < arrayOfSubPartitions.length) {
							sql += "SUBPARTITION PMAX_S"+(z+1)+" VALUES LESS THAN ("+(z+1)+") TABLESPACE "+tsSubName+"\n";
							if(lobList.size() > 0) {
								for(int j=0; j<lobList.size(); j++) {
									sql += "LOB ("+lobList.get(j)+") STORE AS SECUREFILE (TABLESPACE "+tsSubName+")\n";
								}
							}
							sql += ",\n";
						}else if(existingTS.contains(tsSubNameMax) && k == arrayOfSubPartitions.length) {
							sql += "SUBPARTITION PMAX_SMAX VALUES LESS THAN (MAXVALUE) TABLESPACE "+tsSubNameMax+"\n";
							if(lobList.size() > 0) {
								for(int j=0; j<lobList.size(); j++) {
									sql += "LOB ("+lobList.get(j)+") STORE AS SECUREFILE (TABLESPACE "+tsSubNameMax+")\n";
								}
							}
						} else if(existingTS.contains(tsSubName)==false || existingTS.contains(tsSubNameMax)==false ) 
						{	
							log.error("TableSpace "+tsSubName+" or "+tsSubNameMax+" for "+table_name+" creation failed.");
							GraceExit(1);
						}
					}
					
					// close the last sub-partition
					sql += ")\n";
					
					// close the last partition
					sql+= ")";
					
				} // close subpartition by condition
				
			}
			
			return sql;
		} // if BPFILE contains table/index name passed
		else {
			// A table missing from the BP metadata exits. The empty string below is only reached
			// if GraceExit were to return.
			log.error("Passed table does not exist in BPFILE. Please check input file");
			GraceExit(1);
		}
		
		return "";
	}
	
	// Returns an array of statements to create indexes.
	// If the index is already partitioned, then the corresponding statement is not added.
	// If index if not partitioned, then it first drop the index and then returns create query
	private ArrayList<String> prepareCreateILMIndex(Table table, String indextablespace) {

		// Indexes whose names start with CM_ILM may be absent from MIndexes; they are always
		// UNIQUE and skip the index-type lookup. Every other index must be in MIndexes, or the run
		// exits.
		ArrayList<String> retSql = new ArrayList<>();

		for(Index ind:table.getIndexes()) {

			if(MIndexes.containsKey(ind.getName()) == false && ind.getName().startsWith("CM_ILM") == false) {
				log.error("Index "+ind.getName()+" is not present in BPFILE");
				GraceExit(1);
			}

			if(isPartitioned(ind.getName(), "index") == true) {
				log.info("INDEX "+ind.getName()+" is already partitioned. Skipping.");
				continue;
			}

			String sql = "";
			// A null locality becomes empty, which counts as global. Such indexes need
			// indextablespace, but a blank value only logs an error and continues.
			String indLocality = ind.getIndexLocality()==null?"":ind.getIndexLocality();
			dropIndexIfPresent(ind, table.getName());

			String unique = "";
			if( indLocality.equalsIgnoreCase("LOCAL") == false && isBlank(indextablespace)) {
				log.error("Couldn't fetch index "+ind.getName()+" tablespace!");
			}

			// indexes added for ILM are always unique
			if(ind.getName().startsWith("CM_ILM")) {
				unique = "UNIQUE";
			}else {
				// For BP-file indexes the uniqueness column decides whether UNIQUE is written.
				unique = ((String)MIndexes.get(ind.getName()).get("uniqueness")).equalsIgnoreCase("UNIQUE")?"UNIQUE":"";
			}
			
			sql += "CREATE "+unique+" INDEX "+ind.getName()+" ON "+table.getName();

			//check for function based index
			String index_type = "";
			if(ind.getName().startsWith("CM_ILM") == false) {
				index_type = (String)MIndexes.get(ind.getName()).get("index_type");
			}
			
			// indexKey from the JSON takes precedence over the BP-file column list, and for
			// FUNCTION-BASED NORMAL indexes the stored column_expression replaces both.
			String index_on = ind.getIndexKey() != null ? ind.getIndexKey() : MIndCols.get(ind.getName());
			
			if(index_type.equalsIgnoreCase("FUNCTION-BASED NORMAL")) {
				index_on = (String)MIndexes.get(ind.getName()).get("column_expression");
			}
			sql += "("+index_on+")";
			
			// Global indexes not starting with CM_ILM always go to CM_IDX_IOT, whatever
			// indextablespace holds. The locality text, such as LOCAL, follows exactly as written
			// in the JSON.
			if(ind.getName().startsWith("CM_ILM") == false && indLocality.equalsIgnoreCase("LOCAL") == false) {
				sql += " TABLESPACE "+ GLOBAL_IDX_IOT_TS_NAME;
			}
			sql += " "+indLocality;

			// Partitioned indexes get P01 to P0n. With RANGE the bounds split the key's largest
			// value as text: length 4 and count 2 give P01 below '4999' and P02 below MAXVALUE.
			if(ind.getPartitionType() != null) {
				// this index needs to be created with partition value
				sql += " PARTITION BY "+ind.getPartitionType()+" ("+ind.getPartitionKey()+")\n(\n";
				int cnt = Integer.parseInt(ind.getPartitionCount());
				for(int i=1; i <= cnt; i++) {
					sql += "PARTITION P0"+i;
					if(i < cnt) {
						if(ind.getPartitionType().equalsIgnoreCase("RANGE")) {
							int data_len = getDataLength(table.getName(), ind.getPartitionKey());
							long Nines = Long.parseLong(new String(new char[data_len]).replace("\0", "9"));
							long Value=(Nines*i)/cnt;
							sql += " VALUES LESS THAN ( '"+Value+"' )";
						}
						sql += ",\n";
					}
					
					// last partition will always be MAX VALUE partition
					if(i == cnt && ind.getPartitionType().equalsIgnoreCase("RANGE")) {
						sql += " VALUES LESS THAN (MAXVALUE)";
					}
				}
				sql += "\n)";
			}
			if(ind.getIndexCompression() != null) {
				sql += " COMPRESS "+ind.getIndexCompression();
			}
			String alterSQL=null;
			// Index names ending in P0 also get an ALTER TABLE ADD CONSTRAINT PRIMARY KEY USING
			// INDEX, queued right after the CREATE so the constraint uses the new index.
			if(ind.getName().endsWith("P0")) {
				alterSQL = "\nALTER TABLE "+table.getName()+" ADD CONSTRAINT "+ind.getName()+" PRIMARY KEY("+index_on+") USING INDEX";
			}
			retSql.add(sql);
			if(!isBlank(alterSQL)) 
			{
				retSql.add(alterSQL);
			}
		}

		return retSql;
	}

	/**
	 * This looks the index up for targetUser and leaves a partitioned one alone. An unpartitioned
	 * index whose name ends in P0 is removed with ALTER TABLE DROP PRIMARY KEY DROP INDEX, since a
	 * plain DROP INDEX cannot remove an index that enforces a constraint. That statement goes
	 * through type A, which runs only with -u. Other indexes use DROP INDEX.
	 */
	private void dropIndexIfPresent(Index ind, String table_name) {

		String sql = "";
		String arrayContents[] = null;
		ArrayList<?> arrayref = null;
		sql = "select count(1) from all_indexes where owner='"+targetUser+"' and index_name = '"+ind.getName()+"'";
		arrayref = (ArrayList<?>) ExecuteSql(sql, "S");
		arrayContents = (String[]) arrayref.get(0);
		String count = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
		int cnt = Integer.parseInt(count);
		if(count != null && cnt > 0) {
			// check it isn't already partitioned, because we will be running in modification mode
			// we shall not drop existing partitions!
			boolean isPart = isPartitioned(ind.getName(), "INDEX");
			if(isPart == true) {
				// all good, no need to drop and create this index again
			}else {
				// need to drop it and create a partitioned index
				log.info("Index "+ind.getName()+" already exists and is not partitioned. Hence dropping...\t");
				if(ind.getName().endsWith("P0")) {
					sql = "ALTER TABLE "+table_name+" DROP PRIMARY KEY DROP INDEX";
					ExecuteSql(sql, "A");
				}else {
					sql = "DROP INDEX "+ind.getName();
					ExecuteSql(sql, "C");
				}
			}
		}
	} 
	
	/**
	 * Nothing happens when targetUser has no such table. CASCADE CONSTRAINTS also removes foreign
	 * keys in other tables that point at this one.
	 */
	private void dropILMTable(String table_name) {
		if(!isTableExist(table_name)) {
			return;
		}
		log.info("Dropping table "+table_name);
		String dropTablesql = "DROP TABLE "+ table_name+"  CASCADE CONSTRAINTS";
		ExecuteSql(dropTablesql, "C");
	}
	
	/**
	 * The parent must appear in CI_MD_MO_TBL with role PRIM. The table name is compared exactly as
	 * given in the JSON.
	 */
	private boolean isParent(String parent_table_name) {
		if(parent_table_name == null) {
			log.error("BLank parent table name passed!");
			GraceExit(1);
		}
		String sql = "";
		String arrayContents[] = null;
		ArrayList<?> arrayref = null;
		sql = "select count(1) from CI_MD_MO_TBL where tbl_name='"+parent_table_name+"' and tbl_role_flg='PRIM'";
		arrayref = (ArrayList<?>) ExecuteSql(sql, "S");
		arrayContents = (String[]) arrayref.get(0);
		String count = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
		if(Integer.parseInt(count) > 0) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Any partition row for targetUser counts as partitioned, and a blank count counts as not
	 * partitioned. type is matched to TABLE or INDEX ignoring case.
	 */
	private boolean isPartitioned(String name, String type) {
		String sql = "";
		String[] arrayContents = null;
		ArrayList<?> arrayref = null;
		if (type.equalsIgnoreCase("TABLE")) {
			sql = "select count(1) from all_tab_partitions where table_owner='"+targetUser+"' and table_name = '"+name+"'";
		}else if(type.equalsIgnoreCase("INDEX")) {
			sql = "select count(1) from all_ind_partitions where index_owner='"+targetUser+"' and index_name = '"+name+"'";
		}
		arrayref = (ArrayList<?>) ExecuteSql(sql, "S");
		arrayContents = (String[]) arrayref.get(0);
		String cnt = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
		if(cnt != null && !cnt.isEmpty()) {
			int count = Integer.parseInt(cnt);
			if(count > 0) {
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
	}
	
	/**
	 * A missing table counts as empty, so callers treat it as free to create. Otherwise the rows
	 * are counted in the targetUser schema.
	 */
	private boolean isTableEmpty(String table_name) {
		if(!isTableExist(table_name)) {
			return true; // with no table you are always empty
		}
		
		String sql = "";
		String arrayContents[] = null;
		ArrayList<?> arrayref = null;
		sql = "select count(1) from "+targetUser+"."+table_name; 
		arrayref = (ArrayList<?>) ExecuteSql(sql, "S");
		arrayContents = (String[]) arrayref.get(0);
		String cnt = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
		if(cnt != null && !cnt.isEmpty()) {
			int count = Integer.parseInt(cnt);
			if(count > 0) {
				return false;
			}else {
				return true;
			}
		}else {
			return true;
		}
	}
	
	/**
	 * A blank or zero count from all_tables for targetUser means the table does not exist.
	 */
	private boolean isTableExist(String table_name) {
		String sql = "select count(1) from all_tables where table_name='"+table_name+"' and owner='"+targetUser+"'";
		String[] arrayContents = null;
		ArrayList<?> arrayref = null;
		arrayref = (ArrayList<?>) ExecuteSql(sql, "S");
		arrayContents = (String[]) arrayref.get(0);
		String cnt = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
		if(isBlank(cnt)) {
			return false;
		}else {
			int count = Integer.parseInt(cnt);
			if(count == 0) {
				return false; // table doesnt exist
			}else {
				return true;
			}
		}	
	}
	
	/**
	 * Text made only of whitespace also counts as blank, so a JSON value of spaces is treated as
	 * missing.
	 */
	private boolean isBlank(String str) {
		if(str == null || str.trim().isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * This returns the key prefix, which is the primary-key name without its last two characters.
	 * A Table prefers its first JSON index when that name ends in P0 and otherwise uses the CONST
	 * entry of MTables; an IOT uses only CONST. For example, an index named XYZP0 gives XYZ. If
	 * neither source yields a value, the dictionary fallback below is used.
	 */
	private String getPrimarykey(Object obj) {

		String table_name = "";
		String pk_value = "";

		if(obj == null) {
			log.error("Null object passed to getPrimaryKey()");
			GraceExit(1);
		}

		if(obj.getClass().equals(Table.class)) {
			Table table = (Table)obj;
			table_name = table.getName();
			// PK value is taken from the first index name if it ends with P0,
			// otherwise from the constraint of the BP file
			pk_value = table.getIndexes().size() > 0 ? table.getIndexes().get(0).getName() : null;
			if(pk_value == null || pk_value.endsWith("P0") == false) {
				if(MTables.containsKey(table_name)) {
					pk_value = (String)MTables.get(table_name).get("CONST");
				}else {
					pk_value = null;
				}
			}
			
			if(isBlank(pk_value) == false) {
				pk_value = pk_value.substring(0, pk_value.length() - 2);
				return pk_value;
			}
			
		}else if(obj.getClass().equals(IOT.class)){
			table_name = ((IOT)obj).getName();
			if(MTables.containsKey(table_name)) {
				pk_value = (String)MTables.get(table_name).get("CONST");
				if(isBlank(pk_value) == false) {
					pk_value = pk_value.substring(0, pk_value.length() - 2);
					return pk_value;
				}
				
			}
		}else {
			log.error("Invalid object passed to get pk value Please pass IOT or Table...\nExiting...");
			GraceExit(1);
		}

		String sql = "";
		String arrayContents[] = null;
		ArrayList<?> arrayref = null;
		// The substr keeps the text before the first P0 in the primary-key index name, so ABCP0
		// gives ABC. The result is cached in MTables as CONST with P0 appended again; no row
		// returns null.
		sql = "select substr(index_name,0,instr(index_name,'P0',1,1) -1) from all_constraints where table_name ='"+table_name+"' and constraint_type = 'P'";
		arrayref = (ArrayList<?>) ExecuteSql(sql, "S");
		
		if(arrayref.isEmpty()) {
			return null;
		}else {
			arrayContents = (String[]) arrayref.get(0);
			pk_value = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
			MTables.get(table_name).put("CONST", pk_value+"P0"); // for later use
			return pk_value;
		}
		
	}
	
	/**
	 * presca from MTabCols is preferred, with its brackets stripped, so (10) gives 10. Otherwise
	 * Data_Length is read from all_tab_columns. A blank column name or a missing length returns 0.
	 */
	private int getDataLength(String table_name, String col_name) {
		if(isBlank(col_name)){
			return 0;
		}
		
		String len = null;
		if(MTabCols.containsKey(table_name+"."+col_name)){
			len = (String)MTabCols.get(table_name+"."+col_name).get("presca");
		}
		
		if(len == null || len == "") {
			String cntSql = "select Data_Length from all_tab_columns where owner='"+targetUser+"' and column_name='"+col_name+"' and table_name='"+table_name+"'";
			String cntContents[] = (String[])((ArrayList)ExecuteSql(cntSql, "S")).get(0);
			len = OraDbiHelper.returnBlankIfNull(cntContents, 0);
			if(isBlank(len)) {
				return 0;
			}
			return Integer.parseInt(len);
		}else {
			len = len.substring(1, len.length() - 1); // remove brackets
			return Integer.parseInt(len);
		}
	}
	
	/**
	 * With retention-file data, the first nonzero value wins in this order: the tableData entry
	 * for the table, the productData entry whose productOwnerFlag matches the Owner flag, then
	 * defaultRetentionInMonths. The JSON retentionPeriod is used only when that default is blank.
	 * For example, no table entry, a product entry of 0 and a default of 24 give 24. Without that
	 * data only retentionPeriod counts, and a missing one gives 0.
	 */
	private int determineRetention(Table mo_table, String owner_flag) {
		// determine number of partitions for this table
		int retention = 0;
		String ret;
		
		if(tasData != null) {
			// TAS json is available, get data from there
			List<TableData> tableDataList = tasData.getTableData();
			for (TableData tableData : tableDataList) {
				if(tableData.getTableName().trim().equalsIgnoreCase(mo_table.getName().trim()))
				{
					retention = Integer.parseInt(tableData.getRetentionInMonths().trim());
					break;
				}
			}

			if(retention == 0){
				List<ProductData> productDataList = tasData.getProductData();

				for (ProductData productData : productDataList) {
					if(productData.getProductOwnerFlag().trim().equalsIgnoreCase(owner_flag.trim())){
						retention = Integer.parseInt(productData.getRetentionInMonths().trim());
						break;
					}
				}
				
				if(retention == 0) {
					if(!isBlank(tasData.getDefaultRetentionInMonths())) {
						retention = Integer.parseInt(tasData.getDefaultRetentionInMonths().trim());
					}else {
						ret = mo_table.getRetentionPeriod();
						if(ret != null) {
							retention = Integer.parseInt(ret);
						}
					}
				}
			}
			
			return retention;
			
		}else {
			// no TAS file is available, so retrieve from JSON
			ret = mo_table.getRetentionPeriod();
			if( ret != null) {
				retention = Integer.parseInt(ret.trim());
			}
		}
				
		return retention;
	}
	/**
	 * Dispatches on the statement type. "S" runs a query and returns every row as a String[], with
	 * SQL nulls turned into "". "CT" commits. "A" turns auto-commit off and runs the statement.
	 * "A" and any other type, such as "C", are only sent to the database when -u (opt_u) is set; otherwise
	 * it is just logged and the method returns {""}. So without -u the whole ILM run only prints
	 * its DDL.
	 */
	@SuppressWarnings("unchecked")
	private Object ExecuteSql(String stmt, String stmttype) {
		ResultSet rs = null;
		ArrayList<String[]> aList = new ArrayList<>();
		String[] selectedRow = null;
		
		// A blank statement, such as the empty string prepareCreateILMTable returns, logs a
		// message and returns null. Only CT may be blank.
		if(isBlank(stmt) && !stmttype.equals("CT")) { // SQL string can be only blank with stmttype = "CT"
			log.info("Nothing to run.");
			return null;
		}
		log.info("Running:");
		log.info((stmttype.equalsIgnoreCase("CT") ? "COMMIT TRANSACTION" : stmt));

		try {
			// S queries run even without -u, so a dry run still reads the dictionary and builds
			// its statements. Every row gets its own array, and callers of count queries read row
			// 0.
			if (stmttype.equals("S")) {
					rs= statement.executeQuery(stmt);
					ResultSetMetaData rsmeta = rs.getMetaData();
					int colCount = rsmeta.getColumnCount();
					while (rs.next()) {
						selectedRow = new String[colCount];
						for (int i = 0; i < colCount; i++) {
							selectedRow[i] = rs.getString(i+1);
							if (selectedRow[i]==null) 
							{
								selectedRow[i]="";
							}
						}
						aList.add(selectedRow);
					}

					rs.close();
					return aList;

			}
			else if (stmttype.equals("CT")) {
				conn.commit();
				log.info("\n--Transaction Committed\n");
				return null;
			}
			else if (stmttype.equals("A") && opt_u) {
				// In this class, type A is used only for DROP PRIMARY KEY, and it switches the
				// connection to manual commit before running.
				conn.setAutoCommit(false);
				rs = statement.executeQuery(stmt);
				log.debug("\n--Transaction Committed\n");
				return null;

			}
			else if (opt_u) {
				
				// With -u, a statement starting with SELECT returns its rows. Anything else goes
				// through executeUpdate and returns the affected-row count as a one-element String
				// array.
				int noOfRows = 0;
				if(stmt.toUpperCase().trim().startsWith("SELECT")) {
					rs = statement.executeQuery(stmt);
					ResultSetMetaData rsmeta = rs.getMetaData();
					int colCount = rsmeta.getColumnCount();
					selectedRow = new String[colCount];
					
					while (rs.next()) {
						for (int i = 1; i <= colCount; i++) {
							selectedRow[i] = rs.getString(i);
						}
					aList.add(selectedRow);

					}
					rs.close();
					return aList;
				} else {
					noOfRows = statement.executeUpdate(stmt);
					return (String[])new String[] {noOfRows+""};
				}
				
			}

		} catch (SQLException e) {
			// A recoverable SQL error ends the run at once.
			if (e instanceof SQLRecoverableException) {
				// A recoverable error has occurred and the session needs to be restarted
				GraceExit(1);
			}
			// Error codes are matched as decimal text against IgError. For an ignorable code, one
			// containing 2429 sets DropPrimKey and one containing 955 sets dropIndexFirst, and the
			// method then returns the empty array below. Any other error is counted, logged with
			// the statement, and exits.
			String errorCode = Integer.toString(e.getErrorCode());
			if (IgError.containsKey(errorCode)) {
				
				if (errorCode.contains("2429")) {
					log.info("Ignorable error occurred while executing SQL: StmtType-"	+ stmttype+ ", Stmt-" + stmt);
					DropPrimKey = true;
					log.info("Ingoring: ORA-02429. Will try again after dropping primary key\n");
				} else if (errorCode.contains("955")) {
					log.info("Ignorable error occurred while executing SQL: StmtType-"	+ stmttype+ ", Stmt-" + stmt);
					dropIndexFirst = true;
					log.info("Ingoring: ORA-00955. Will try again after dropping existing index\n");
				} else {
					log.warn("Ignorable error occurred while executing SQL: StmtType-"	+ stmttype+ ", Stmt-" + stmt);
					log.warn("WARNING: "+e.getErrorCode() + IgError.get(errorCode) + " occured - Ignoring it");
				}
				
			} else {
				sqlErrorsCount++;
				log.error("Error while executing SQL: StmtType-"	+ stmttype+ ", Stmt-" + stmt);
				log.error(e.getMessage(), e);
				GraceExit(1);
			}
		}

		// This is reached for ignored errors and for DDL when -u is off.
		return (String[])new String[] {""};
	}
	
	private void connectToDbs() {
		// The log masks the second field, so U,P,DB is shown as U,****,DB.
		log.info("Connecting to DB: " + opt_d.replaceFirst("^([^,]*),[^,]*", "$1,****"));
		String[] targetInfo = opt_d.split(",");
		targetUser = targetInfo[0];
		targetPwd = targetInfo[1];
		targetDbName = targetInfo[2];
		// A fourth field becomes targetSchema after cutting everything up to and including 1521:,
		// so host:1521:SCH gives SCH. Without it, targetSchema equals targetUser. The dictionary
		// queries in this class filter on targetUser.
		if(OraDbiHelper.returnBlankIfNull(targetInfo, 3).equalsIgnoreCase("")) {
			targetSchema = targetUser;
		}else {
			targetSchema = targetInfo[3];
			if (targetSchema.indexOf("1521:") >= 0) {
				targetSchema = targetSchema.substring(targetSchema.indexOf("1521:") + 5);
			}
		}
		
		try {
			conn = OraDbiHelper.createJDBCConnection(targetUser, targetPwd, targetDbName, log);
			statement = conn.createStatement();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			GraceExit(1);
		}

		log.info("Connection successful");
	}
	
	/**
	 * Statuses 0 and 2 disconnect and return, leaving the process running. Any other status
	 * disconnects with an error flag and reaches System.exit(1), as does a failure while
	 * disconnecting. Every call in this class passes 1, so each call ends the process.
	 */
	private void GraceExit(int Stat)
	{
		try
		{	
			if(Stat == 0)
			{
				log.info("\nProcess Completed Sucessfully, Now Exiting ...\n");
				OraDbiHelper.disconnectFromDb(conn, log, 0);
				return;
				
			}else if(Stat == 2) // we are called from OraSchUp class
			{
				OraDbiHelper.disconnectFromDb(conn, log, 0);
				return;
			}
			else
			{
				log.error("--Error Occured, Process being aborted ...");
				OraDbiHelper.disconnectFromDb(conn, log, 1);			
			}
		}catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		System.exit(1);
	}
	
	/**
	 * This prompts for the user, the password (read through askAndGetPassword), the database and
	 * the schema, and joins them with commas into opt_d. An IOException only logs, leaving opt_d
	 * as far as it had been built.
	 */
	private void IntMode() {
		String opt = "";

		try {

			if (opt_d==null) 
			{
				// No connection string/system details provided so get user detail interactively
				log.info("\nEnter the application schema owner or the user with DBA role in the database: ");
				opt = in.readLine();
				opt_d = opt;

				log.info("\nEnter the password for the " + opt + " user: ");
				opt = new String(OraDbiHelper.askAndGetPassword("\nEnter the password for the " + opt + " user : "));
				opt_d += "," + opt;

				log.info("\nEnter the name of the Oracle database: ");
				opt = in.readLine();
				opt_d += "," + opt;
				
				log.info("\nEnter the schema name: ");
				opt = in.readLine();
				opt_d += "," + opt;
			}

		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

	} // @end of IntMode()
	
	/**
	 * The constructor rebinds these five maps and LTabCols to the ones held by the OraSchUpg
	 * instance. MTables is keyed by table name and holds TEMPORARY, DURATION and CONST. MTabCols
	 * is keyed by TABLE.COLUMN and holds data_type and presca. MIndexes is keyed by index name and
	 * holds uniqueness, index_type and column_expression. MIndCols maps an index or constraint
	 * name to its column list, and LTabCols rows hold table_name, column_name, data_type, presca,
	 * data_default and nullable.
	 */
	HashMap<String, HashMap> MTables = new HashMap<String, HashMap>();
	HashMap<String, HashMap> TableSQLExt = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MTabCols = new HashMap<String, HashMap>();
	HashMap<String, HashMap> MIndexes = new HashMap<String, HashMap>();
	HashMap<String, String> MIndCols = new HashMap<String, String>();
	ArrayList<HashMap<String,String>> LTabCols = new ArrayList<HashMap<String, String>>();
	
	/**
	 * These are the tablespace names known to exist, filled by loadExistingTablespaces and
	 * extended after each CREATE TABLESPACE.
	 */
	ArrayList<String> existingTS = new ArrayList<String>();
	
	/**
	 * ExecuteSql looks up the database error code, as decimal text, in this map to decide whether
	 * an error is ignorable, and logs the mapped text with the warning.
	 */
	HashMap<String, String> IgError = new HashMap<String, String>();
}
