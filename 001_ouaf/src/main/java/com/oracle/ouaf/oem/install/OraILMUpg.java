/*
 * Turns the tables listed in a partition configuration JSON into partitioned tables, with monthly
 * partitions placed in dedicated tablespaces, and rebuilds their indexes and index-organized
 * tables. The constructor first parses the options and the helper files. It then borrows table,
 * column and index metadata maps from an OraSchUpg instance, loads the JSON and an optional
 * retention JSON, and calls mymain, which connects, reads the existing tablespaces and runs
 * performILM. performILM decides for each table whether to create it, repartition it or skip it,
 * and builds DDL through prepareCreateILMTable and prepareCreateILMIndex, which read the shared
 * metadata maps and the existingTS list. Every statement goes through ExecuteSql, where DDL runs
 * only when -u is set, and every fatal condition ends in GraceExit.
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
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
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
 * All the work runs inside the constructor. main passes a null OraSchUpg, so the constructor
 * builds one itself. A caller that already holds an OraSchUpg passes it in to share its metadata
 * maps and its -u and -x settings.
 */
public class OraILMUpg {
	/*****
	 * 
	 * @SummaryLine OEM OraIlmUpg implementation
	 *
	 * @Help -h : Help
	 *       -d : $DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA
	 *       -t : DATE WHICH YOU WANT TO PARTITION -w
	 *       : LOCATION OF TAS JSON FILE -q : RUN SILENT MODE
	 */

	// OraDbiHelper arguments
	public final static String DB_FORMAT = "$DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA";
	/**
	 * Holds the parsed options. It is set and read only in the constructor, which copies its
	 * values into the opt_ fields.
	 */
	CommandLine commandLine;
	/**
	 * setCommandLineOptions fills this option set before parsing. It is also handed to printHelp
	 * for every usage message.
	 */
	private final Options options = new Options();
	/**
	 * Expected shape of the -s value: two passwords joined by one comma.
	 */
	private static final String PWD_FORMAT = "$RW_USER_PWD,$READ_USER_PWD";
	/**
	 * Accepts any two runs of non-space text around a comma. Because \S also matches commas, a
	 * value like a,b,c passes this check, and the split in the constructor then keeps only a and
	 * b.
	 */
	private static final Pattern PWD_PATTERN = Pattern.compile("(\\S*),(\\S*)");

	/**
	 * When -x is given, this one tablespace name replaces all five named tablespaces and the
	 * per-month D1_MSRMT tablespace names.
	 */
	private static final String ADB_DEFAULT_TABLESPACE = "DATA";

	// Create a logger for this class
	Logger log = LoggerFactory.getLogger(this.getClass().getName());

	String targetDbType = "ORACLE";

	// Command-line arguments
	String opt_d = null;
	/**
	 * Path of the retention JSON given with -w. The file is loaded only when the path is non-blank
	 * and the file exists.
	 */
	String opt_w = null;
	/**
	 * The -c switch. It lets an empty, already partitioned table be dropped and rebuilt when its
	 * partition count does not match the computed retention.
	 */
	boolean opt_c = false;
	String IgErrFile = "IgDbErr";
	/**
	 * The -u switch. ExecuteSql runs create and drop statements only when this is true; otherwise
	 * it logs them without executing them.
	 */
	boolean opt_u = false;
	/**
	 * The -q switch. When -d is also absent, the run exits instead of prompting interactively.
	 */
	boolean opt_q = false;
	/**
	 * Raw -t text in dd/MM/yyyy form. The text itself is pasted into to_date calls as the base
	 * date for month names and boundaries.
	 */
	String opt_t = null;
	/**
	 * The -z value. It is only forwarded to the OraSchUpg built in the constructor.
	 */
	String opt_z = null;
	/**
	 * The parsed -t date. Only its being non-null is tested; the SQL always uses the opt_t text.
	 */
	Date partitionDate = null;
	/**
	 * Set by ReadPSQFile from the token after -i on the ORASCHUPG line, then forwarded to
	 * OraSchUpg.
	 */
	String opt_i = null;
	/**
	 * Set by ReadPSQFile from the token after -p on the ORASCHUPG line, then forwarded to
	 * OraSchUpg.
	 */
	String opt_p = null;
	/**
	 * The -s value holding two passwords. The constructor splits it into CDXUserPWD and
	 * CDXReadPWD.
	 */
	String opt_s = null;
	/**
	 * The -x switch. It sets every tablespace name to ADB_DEFAULT_TABLESPACE, skips tablespace
	 * creation, drops ORGANIZATION INDEX from IOT DDL and appends explicit compression clauses.
	 */
	boolean opt_x = false;

	// Tablespace Names for different tables
	String IMD_ADC_TS_NAME = "CM_D1T304_ADC";
	/**
	 * Used for tables whose MO parent is D1_INIT_MSRMT_DATA. Partitions at loop index 2 or less in
	 * prepareCreateILMTable (the three newest months) go to the ADC name, and older months go to
	 * the HCC name.
	 */
	String IMD_HCC_TS_NAME = "CM_D1T304_HCC";
	/**
	 * Used for the monthly partitions of every other table, split between ADC and HCC by the same
	 * loop-index rule as the IMD names above.
	 */
	String GLOBAL_ADC_TS_NAME = "CM_PART_ADC";
	String GLOBAL_HCC_TS_NAME = "CM_PART_HCC";
	/**
	 * Tablespace for global indexes and IOTs. Without -x, createDefinedTablespaces creates all
	 * five named tablespaces when they are absent.
	 */
	String GLOBAL_IDX_IOT_TS_NAME = "CM_IDX_IOT";

	// Target/Application schema details
	String targetUser = "";
	/**
	 * Filled by connectToDbs from the second and third parts of opt_d. targetUser, the first part,
	 * is the owner used in every data dictionary query.
	 */
	String targetPwd = "";
	String targetDbName = "";
	/**
	 * The fourth part of opt_d, or targetUser when that part is absent.
	 */
	String targetSchema = "";
	/**
	 * The Owner property from OraDBI.par. determineRetention compares it with the product keys in
	 * the retention JSON.
	 */
	String ownerFlag = "";
	/**
	 * The first line of OraDBI.psq whose first nine characters read ORASCHUPG, with any '#'
	 * comment removed.
	 */
	String oraschupg_input = "";
	/**
	 * Passwords taken from -s and passed to the OraSchUpg constructor. Both stay empty when -s is
	 * absent.
	 */
	String CDXUserPWD = "";
	String CDXReadPWD = "";

	/**
	 * Loaded from OraDBI.par by loadPARFile. Only the Owner key is read in this class.
	 */
	Properties PARProps = new Properties();

	/**
	 * Set by ExecuteSql when an error code listed in IgError contains 2429.
	 */
	boolean DropPrimKey = false; // flag to indicate if the Primary Key constraint is to drop
	/**
	 * Set by ExecuteSql when an error code listed in IgError contains 955.
	 */
	boolean dropIndexFirst = false; // flag to drop the existing index
	/**
	 * Counts SQL errors whose code is not listed in IgError. Each such error also ends the run
	 * through GraceExit.
	 */
	int sqlErrorsCount = 0;

	// Database connections
	Connection conn = null;
	PreparedStatement prep = null;
	/**
	 * The single Statement shared by every ExecuteSql call. connectToDbs creates it, so no query
	 * may run before mymain has connected.
	 */
	Statement statement = null;

	/**
	 * Console reader that IntMode uses for every prompt except the password.
	 */
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * MOs in file order. Within each MO, table order is kept, and performILM treats the first
	 * table as the parent.
	 */
	List<MaintenanceObject> moList = new ArrayList<MaintenanceObject>();
	/**
	 * Tables from the top-level tables array. They are processed after all MOs, with no parent and
	 * no duplicate check.
	 */
	List<Table> extraTables = new ArrayList<Table>();
	/**
	 * IOTs from the top-level IOTs array. They are processed last, each on its own, with retention
	 * 0.
	 */
	List<IOT> extraIOTs = new ArrayList<IOT>();
	/**
	 * Retention data from the -w file. It keeps its constructed value when no file is loaded.
	 */
	TASData tasData = new TASData();

	/**
	 * Shared with OraSchUpg and keyed by table name. This class reads the TEMPORARY, DURATION and
	 * CONST entries, and getPrimarykey writes CONST back into it.
	 */
	HashMap<String, HashMap> MTables = new HashMap<String, HashMap>(); // Metadata of the tables
	HashMap<String, HashMap> TableSQLExt = new HashMap<String, HashMap>(); // Metadata of the tables
	/**
	 * Shared with OraSchUpg and keyed by TABLE.COLUMN. Each value supplies data_type and presca,
	 * the size text that getDataLength trims into a length.
	 */
	HashMap<String, HashMap> MTabCols = new HashMap<String, HashMap>(); // Metadata of the tables
	/**
	 * Shared with OraSchUpg and keyed by index name. prepareCreateILMIndex reads uniqueness,
	 * index_type and column_expression from it.
	 */
	HashMap<String, HashMap> MIndexes = new HashMap<String, HashMap>(); // Metadata of the indexes
	/**
	 * Maps an index or constraint name to its column list text. It supplies primary key columns,
	 * default index keys and default foreign key columns.
	 */
	HashMap<String, String> MIndCols = new HashMap<String, String>(); // Metadata of the indexed columns
	/**
	 * Column rows with table_name, column_name, data_type, presca, data_default and nullable. The
	 * rows of one table must be adjacent, because prepareCreateILMTable stops at the first
	 * non-matching row after a match.
	 */
	ArrayList<HashMap<String, String>> LTabCols = new ArrayList<HashMap<String, String>>(); // Logical table columns
	/**
	 * Names of tablespaces taken as present. It also receives every name this run issues a CREATE
	 * for, even when -u is off and the CREATE is only logged.
	 */
	ArrayList<String> existingTS = new ArrayList<String>(); // List of existing tablespaces

	/**
	 * Keyed by the error code as ExecuteSql formats it with Integer.toString, for example 955
	 * rather than 00955. A code found here makes ExecuteSql treat the error as non-fatal.
	 */
	HashMap<String, String> IgError = new HashMap<String, String>(); // Ignorable errors

	/**
	 * Collects, one per line, the names of tables and IOTs that were skipped or whose DDL could
	 * not be built. performILM resets it at the start of each run.
	 */
	StringBuffer nonPartitionedTables;
	/**
	 * Collects the tables and IOTs skipped because they hold rows. performILM resets it at the
	 * start.
	 */
	List<String> unpartitionedTablesContainingData;

	/**
	 * Set inside the monthly loops of prepareCreateILMTable and appended only under -x. Being a
	 * field, it carries the value from the last loop pass (i = 0) into the PMAX clause.
	 */
	private String compressionClause;

	/**
	 * Finds the first ORASCHUPG line in OraDBI.psq and copies the tokens after -i and -p into
	 * opt_i and opt_p. A missing file is only printed. The open failure that follows, like any
	 * other exception here, is logged and the constructor carries on.
	 */
	private void ReadPSQFile() {
		String realPSQFilename = OraDbiHelper.getRealFileName("OraDBI.psq");
		if (!new File(realPSQFilename).exists()) {
			System.out.println("\nUnable to locate " + realPSQFilename + " file, Cannot proceed further ...");
		}

		BufferedReader PSQFILE = null;
		try {
			// read the PSQ file

			PSQFILE = new BufferedReader(new InputStreamReader(new FileInputStream(new File(realPSQFilename))));

			String input;
			while ((input = PSQFILE.readLine()) != null) {
				// Removes everything from the first '#', so a line such as ORASCHUPG -i x # note
				// is reduced to ORASCHUPG -i x before its tokens are read.
				input = input.trim().replaceAll("#.*", "").trim();
				if (input == null || input.isEmpty() || input.startsWith("#") || input.startsWith("--"))
					continue;

				// Takes the first nine characters, the length of ORASCHUPG, and compares them with
				// that word in upper case.
				String activity_type = input.substring(0, 9);
				if (activity_type.toUpperCase().startsWith("ORASCHUPG")) {
					oraschupg_input = input;
					log.debug(oraschupg_input);
					break;
				}
			}

			// The line is split on single spaces. When no ORASCHUPG line exists the input is
			// empty, the only token is empty, and opt_i and opt_p stay null.
			String[] tokens = oraschupg_input.split(" ");

			for (int i = 0; i < tokens.length; i++) {
				if (tokens[i].equals("-i"))
					opt_i = tokens[i + 1];
				if (tokens[i].equals("-p"))
					opt_p = tokens[i + 1];

			}
			log.debug("i and p options: " + opt_i + " " + opt_p);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			closeQuietly(PSQFILE);
		}

	}

	/**
	 * Closes the reader when it is present. A close failure is logged rather than thrown.
	 */
	private void closeQuietly(Reader input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException ioe) {
			log.error(ioe.getMessage(), ioe);
		}
	}

	/**
	 * All processing happens in the constructor. The null argument tells it to build its own
	 * OraSchUpg.
	 */
	public static void main(String[] args) {
		new OraILMUpg(null, args);
	}

	/**
	 * The order of steps matters. The PSQ file must supply opt_i and opt_p before the OraSchUpg
	 * arguments are built, loadPARFile must supply ownerFlag before the OraSchUpg constructor
	 * needs it, and the metadata maps must be taken over before the JSON is loaded and DDL is
	 * built, because prepareCreateILMTable and getPrimarykey read them.
	 */
	OraILMUpg(OraSchUpg _oraSchUpg, String[] args) {

		CommandLineParser cmdLineParser = new DefaultParser();
		ReadPSQFile();

		this.setCommandLineOptions();
		try {

			// A parse failure prints usage and exits with status 1. The -h option prints usage and
			// exits with status 0.
			commandLine = cmdLineParser.parse(this.options, args);
			if (commandLine.hasOption("h")) {
				OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
				System.exit(0);
			}

		} catch (Exception pe) {
			log.error(pe.getMessage(), pe);
			OraDbiHelper.printHelp(options, System.out,
					this.getClass().toString());
			System.exit(1);
		}

		opt_d = commandLine.getOptionValue("d");
		opt_w = commandLine.getOptionValue("w");
		opt_u = commandLine.hasOption("u");
		opt_q = commandLine.hasOption("q");
		opt_c = commandLine.hasOption("c");
		opt_t = commandLine.getOptionValue("t");
		opt_z = commandLine.getOptionValue("z");
		opt_s = commandLine.getOptionValue("s");
		opt_x = commandLine.hasOption("x");

		if (opt_t != null) {
			log.info("Proceeding ILM Partitioning with Given Date : " + opt_t);
			try {
				// Only the dd/MM/yyyy layout is accepted. SimpleDateFormat is lenient by default,
				// so an out-of-range part such as month 13 rolls over instead of raising
				// ParseException.
				partitionDate = new SimpleDateFormat("dd/MM/yyyy").parse(opt_t);
			} catch (ParseException e) {
				e.printStackTrace();
				log.error(opt_t
						+ " : Date Format is not correctly given in the command... Please give date in correct format i.e DD/MM/YYYY  ...");
				GraceExit(1);
			}
		}
		// Without -d, quiet mode logs an error and exits. Otherwise IntMode prompts for user,
		// password, database and schema, then joins the answers with commas into opt_d.
		if (opt_d == null) {
			if (opt_q) {
				log.error("Quiet mode passed without all required parameters! Exiting...");
				OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
				GraceExit(1);
			}

			IntMode();
		}

		// Requires at least three non-empty parts separated by commas. For example, user,pwd,db
		// passes and the fourth schema part is optional.
		Pattern p = Pattern.compile(".+,.+,.+", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(opt_d);
		if (!m.matches()) {
			log.error("Given parameter '-d'/input DB details is in invalid format");
			OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
			GraceExit(1);
		}

		if (opt_s != null) {
			Matcher matcher = PWD_PATTERN.matcher(opt_s);
			if (!matcher.matches()) {
				log.error("Given parameter '-s'is in invalid format");
				OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
				GraceExit(1);
			}
			// The pattern above accepts an empty second part, but split drops trailing empty
			// strings. So abc, passes the pattern, yields a single part and is rejected here.
			String[] TmpPwd = opt_s.split(",");
			if (TmpPwd.length < 2) {
				log.error("Parameter '-s' has invalid format...");
				OraDbiHelper.printHelp(options, System.out, this.getClass().toString());
				GraceExit(1);
			}

			CDXUserPWD = TmpPwd[0];
			CDXReadPWD = TmpPwd[1];
		}

		loadPARFile();

		// The Owner value can be null when the key is absent. The log line then prints null.
		ownerFlag = PARProps.getProperty("Owner");
		log.info("Owner Flag: " + ownerFlag);

		// When no caller supplied an OraSchUpg, one is built with -u, -q and a bare -t always set,
		// -x added when it was given here, and opt_i, opt_p and opt_z forwarded. The two passwords
		// are passed as separate constructor arguments.
		if (_oraSchUpg == null) {
			String[] arg = null;
			if (opt_x == false)
				arg = new String[] { "-d", opt_d, "-i", opt_i, "-p", opt_p, "-z", opt_z, "-u", "-q", "-t" };
			else
				arg = new String[] { "-d", opt_d, "-i", opt_i, "-p", opt_p, "-z", opt_z, "-u", "-q", "-t", "-x" };

			_oraSchUpg = new OraSchUpg(arg, ownerFlag, CDXUserPWD, CDXReadPWD);
		} else {
			// With a caller-supplied OraSchUpg, its -u and -x settings replace the ones parsed
			// from this command line.
			opt_u = _oraSchUpg.opt_u;
			opt_x = _oraSchUpg.opt_x;
		}

		// These assignments share the OraSchUpg map objects rather than copying them, so
		// getPrimarykey's CONST updates land in the same maps.
		TableSQLExt = _oraSchUpg.TableSQLExt;
		MTables = _oraSchUpg.MTables;
		MTabCols = _oraSchUpg.MTabCols;
		MIndCols = _oraSchUpg.MIndCols;
		MIndexes = _oraSchUpg.MIndexes;
		LTabCols = _oraSchUpg.LTabCols;

		// The helper reports a file it cannot find with the text Not Found, and this file is
		// required, so the run ends.
		String MOJsonFilename = OraDbiHelper.getRealFileName("PartitionConfig.json");
		if (MOJsonFilename.equalsIgnoreCase("Not Found")) {
			log.error("Partition Config JSON file not Found");
			GraceExit(1);
		}

		// The retention file is optional. A -w path that does not exist is passed over without any
		// message.
		if (!isBlank(opt_w)) {
			String TASJsonFilename = opt_w;
			if (new File(TASJsonFilename).exists()) {
				LoadTASFile(TASJsonFilename);
			}
		}

		LoadMOFile(MOJsonFilename);

		// The -x override has to come before mymain, because the tablespace and DDL builders read
		// these five fields when they run.
		if (opt_x == true) {
			IMD_ADC_TS_NAME = ADB_DEFAULT_TABLESPACE;
			IMD_HCC_TS_NAME = ADB_DEFAULT_TABLESPACE;
			GLOBAL_ADC_TS_NAME = ADB_DEFAULT_TABLESPACE;
			GLOBAL_HCC_TS_NAME = ADB_DEFAULT_TABLESPACE;
			GLOBAL_IDX_IOT_TS_NAME = ADB_DEFAULT_TABLESPACE;
		}

		mymain();
	}

	/* Method to process the Command Line arguments */
	private void setCommandLineOptions() {

		// The options d, w, t, z and s take a value, while c, u, h, q and x are switches tested
		// with hasOption.
		this.options.addOption("d", true, "DB connection string as: $DB_USER,$DB_PWD,$DB_CONNECTION_STRING,$TARGET_SCHEMA");
		this.options.addOption("w", true, "TAS file location");
		this.options.addOption("t", true, "Partition Date");
		this.options.addOption("c", false, "Input to re-partitioning as per customer information");
		this.options.addOption("u", false, "Give the option to run in Modification Mode");
		this.options.addOption("h", false, "Print help");
		this.options.addOption("q", false, "Quiet mode");
		this.options.addOption("z", true, "Read Write user, Read Only user");
		this.options.addOption("s", true, "Passwords for users: $RW_USER_PWD,$READ_USER_PWD");
		this.options.addOption("x", false, "Use default ADB tablespace");

	}

	/*
	 * Method to load the PARProps file Contains all the necessary parameters for
	 * the application to run.
	 */
	private void loadPARFile() {
		// Loads OraDBI.par as Java properties. A file the helper cannot find, or any load error,
		// ends the run with status 1.
		try {
			// Initialize the properties cache
			String PARFileName = OraDbiHelper.getRealFileName("OraDBI.par");

			if (PARFileName.equalsIgnoreCase("Not Found")) {
				log.error("Couldn't get PAR file");
				GraceExit(1);
			}

			this.PARProps.load(new FileInputStream(PARFileName));

		} catch (Exception e) {
			log.error("Error occurred while loading PAR File: " + e.getMessage());
			e.printStackTrace();
			GraceExit(1);
		}
	}

	/*
	 * Method to load the MO file into data structures Contains information for
	 * which tables to partition and also tables to be paritioned with references
	 */
	private void LoadMOFile(String moJsonFileName) {
		// Expects a top-level JSON object with optional MOs, tables and IOTs arrays. Any parse or
		// cast failure, including a number where a string is expected, is reported as a format
		// error and exits.
		log.info("Loading MO json file " + moJsonFileName);

		File mojsonInputFile = new File(moJsonFileName);
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> mo_json = null;
		ArrayList<Map<String, Object>> mos = null;
		ArrayList<Map<String, Object>> tbls = null;
		ArrayList<Map<String, Object>> iots = null;

		try {
			mo_json = mapper.readValue(mojsonInputFile, new TypeReference<Map<String, Object>>() {
			});

			mos = (ArrayList<Map<String, Object>>) mo_json.get("MOs");
			tbls = (ArrayList<Map<String, Object>>) mo_json.get("tables");
			iots = (ArrayList<Map<String, Object>>) mo_json.get("IOTs");

			// loading MOs from the Json file and storing them into a list data structure
			if (mos != null && mos.size() > 0) {
				// Each MO entry gives a name and a tables array. An MO without tables is still
				// added, and performILM later warns about it and passes over it.
				mos.forEach(mo -> {

					String mo_name = (String) mo.get("MOName");

					MaintenanceObject maintenanceObject = new MaintenanceObject(mo_name);
					ArrayList<Map<String, Object>> motables = (ArrayList<Map<String, Object>>) mo.get("tables");

					// loading Tables inside the MOs from the Json file and storing them into a
					// list data structure
					if (motables != null && motables.size() > 0) {
						for (Map<String, Object> tbl : motables) {
							Table tableToAdd = loadTable(tbl);
							// A table name that repeats within one MO, compared without regard to
							// case, ends the run. Each new table is checked against those already
							// added to that MO.
							maintenanceObject.getTables().forEach(existingTable -> {
								if (tableToAdd.getName().equalsIgnoreCase(existingTable.getName())) {
									log.error("JSON file invalid! Found duplicate entry for MO table "
											+ existingTable.getName());
									GraceExit(1);
								}
							});
							maintenanceObject.getTables().add(tableToAdd);
						}
					} else {
						log.info("There are no tables found in json file for MO : " + mo_name);
					}

					// MO names must be unique across the whole file, again compared without regard
					// to case.
					for (MaintenanceObject existingMO : this.moList) {
						if (existingMO.getName().equalsIgnoreCase(maintenanceObject.getName())) {
							log.error(
									"JSON file invalid! Found duplicate entry for MO " + maintenanceObject.getName());
							GraceExit(1);
						}
					}
					this.moList.add(maintenanceObject);

				});

			} else
				log.warn("No MOs found in the input JSON file.");

			if (tbls != null && tbls.size() > 0) {
				log.info("Extra Tables found. Loading data...");

				// Top-level tables and IOTs are added as they are. Unlike MO tables, they get no
				// duplicate check.
				tbls.forEach(table -> {
					this.extraTables.add(loadTable(table));
				});
			}

			if (iots != null && iots.size() > 0) {
				log.info("Extra IOTs found. Loading data...");

				iots.forEach(iot -> {
					this.extraIOTs.add(loadIOT(iot));
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.error("Error occurred while reading MO file " + moJsonFileName + "\nJSON file format is incorrect");
			e.printStackTrace();
			GraceExit(1);
		}
	}

	/* method to load IOT from json file into constructor */
	private IOT loadIOT(Map<String, Object> iot) {
		// Copies the IOT settings as strings. Each JSON value must be a string or absent, because
		// a number fails the String cast.
		String iot_name = (String) iot.get("IOTName");
		IOT currIot = new IOT(iot_name);

		currIot.setPartitionKey((String) iot.get("partitionKey"));
		currIot.setPartitionType((String) iot.get("partitionType"));
		currIot.setPartitionCount((String) iot.get("partitionCount"));
		currIot.setEncryptionAlgorithm((String) iot.get("encryptionAlgorithm"));
		currIot.setTablespaceInitSizeMB((String) iot.get("tablespaceInitSizeMB"));

		return currIot;
	}

	/* Method to load Index from json file into constructor */

	private Index loadIndex(Map<String, Object> index) {

		// Copies the index settings as strings. partitionCount stays text here and is parsed
		// later, in prepareCreateILMIndex.
		String index_name = (String) index.get("indexName");

		Index currIndex = new Index(index_name);

		currIndex.setIndexKey((String) index.get("indexKey"));
		currIndex.setPartitionKey((String) index.get("partitionKey"));
		currIndex.setPartitionType((String) index.get("partitionType"));
		currIndex.setPartitionCount((String) index.get("partitionCount"));
		currIndex.setEncryptionAlgorithm((String) index.get("encryptionAlgorithm"));
		currIndex.setIndexCompression((String) index.get("indexCompression"));
		currIndex.setIndexLocality((String) index.get("indexLocality"));
		currIndex.setTablespaceInitSizeMB((String) index.get("tablespaceInitSizeMB"));
		currIndex.setTablespaceCompression((String) index.get("tablespaceCompression"));

		return currIndex;
	}

	/* Method to load Table from json file into constructor, calls loadIndex */

	private Table loadTable(Map<String, Object> table) {
		// Reads every table setting as a String, counts and periods included, so numbers in the
		// JSON must be quoted. The nested Indexes and IOTs arrays are loaded with duplicate checks
		// that ignore case.
		String table_name = (String) table.get("tableName");
		Table currTable = new Table(table_name);

		currTable.setSubpartitionCount((String) table.get("subpartitionCount"));
		currTable.setPartitionKey((String) table.get("partitionKey"));
		currTable.setSubpartitionKey((String) table.get("subpartitionKey"));
		currTable.setEncryptionAlgorithm((String) table.get("encryptionAlgorithm"));
		currTable.setTablespaceCompressionHistorical((String) table.get("tablespaceCompressionHistorical"));
		currTable.setTablespaceCompressionCurrentMax((String) table.get("tablespaceCompressionCurrentMax"));
		currTable.setTablespaceInitSizeMB((String) table.get("tablespaceInitSizeMB"));
		currTable.setTablespaceLevel((String) table.get("tablespaceLevel"));
		currTable.setPartitionType((String) table.get("partitionType"));
		currTable.setIntervalValue((String) table.get("intervalValue"));
		currTable.setIntervalValueType((String) table.get("intervalValueType"));
		currTable.setIntervalMinValue((String) table.get("intervalMinValue"));
		currTable.setHasNoPrimaryKey((String) table.get("hasNoPrimaryKey"));
		currTable.setRetentionPeriod((String) table.get("retentionPeriod"));
		currTable.setSubPartitionPeriods((String) table.get("subPartitionPeriods"));
		currTable.setSubpartitionType((String) table.get("subpartitionType"));
		currTable.setPartitionCount((String) table.get("partitionCount"));
		currTable.setReferenceTable((String) table.get("referenceTable"));
		currTable.setReferenceColumn((String) table.get("referenceColumn"));

		// Index order matters. getPrimarykey takes the first index as the primary key when its
		// name ends in P0, and prepareCreateILMTable uses a parent's first index columns as a
		// child's default foreign key.
		ArrayList<Map<String, Object>> currTableIndexes = (ArrayList<Map<String, Object>>) table.get("Indexes");
		ArrayList<Map<String, Object>> currTableIots = (ArrayList<Map<String, Object>>) table.get("IOTs");

		if (currTableIndexes != null && currTableIndexes.size() > 0) {
			for (Map<String, Object> ind : currTableIndexes) {
				Index indexToAdd = loadIndex(ind);

				// check for duplicate indexes
				currTable.getIndexes().forEach(existingIndex -> {
					if (indexToAdd.getName().equalsIgnoreCase(existingIndex.getName())) {
						log.error("JSON file invalid! Found duplicate entry for index " + indexToAdd.getName());
						GraceExit(1);
					}
				});
				currTable.getIndexes().add(indexToAdd);
			}
		} else {
			log.info("No indexes found for table " + table_name);
		}

		// Nested IOTs are kept in file order. performILM reads only the first entry of this list
		// for each table.
		if (currTableIots != null && currTableIots.size() > 0) {
			for (Map<String, Object> iot : currTableIots) {

				IOT iotToAdd = loadIOT(iot);

				// check for duplicate IOTs
				currTable.getIots().forEach(existingIOT -> {
					if (existingIOT.getName().equalsIgnoreCase(iotToAdd.getName())) {
						log.error("JSON file invalid! Found duplicate entry for IOT " + existingIOT.getName());
						GraceExit(1);
					}
				});
				currTable.getIots().add(iotToAdd);
			}
		} else {
			log.info("No IOTS found for table " + table_name);
			return currTable;
		}

		return currTable;
	}

	/*
	 * method to load the TAS file Contains tas based retention period for all the
	 * O flags
	 */
	private void LoadTASFile(String tasJsonFileName) {
		// Expects a shape like {"products":[{"OWNER":{"retentionPeriod":"12"}}]}. Each array
		// element's first key becomes the product owner flag, and its retentionPeriod string gives
		// months. A missing products array or a parse error exits.
		log.info("Loading TAS json file " + tasJsonFileName);

		File tasjsonInputFile = new File(tasJsonFileName);

		Map<String, Object> tas_json = null;
		ArrayList<Map<String, Object>> tas_json_data = null;
		ObjectMapper mapper = new ObjectMapper();
		List<ProductData> productDatalist = new ArrayList<ProductData>();

		try {
			tas_json = mapper.readValue(tasjsonInputFile, new TypeReference<Map<String, Object>>() {
			});

			tas_json_data = (ArrayList<Map<String, Object>>) tas_json.get("products");

			if (tas_json_data != null) {
				for (int i = 0; i < tas_json_data.size(); i++) {

					// Only the first key of each products element is read. Any further keys in the
					// same element are not looked at.
					String productOwnerFlag = tas_json_data.get(i).keySet().iterator().next();
					Map<String, Object> tas_json_prod_data = (Map<String, Object>) tas_json_data.get(i)
							.get(productOwnerFlag);

					String retentionInMonths = (String) tas_json_prod_data.get("retentionPeriod");

					ProductData productData = new ProductData(productOwnerFlag, retentionInMonths);

					productDatalist.add(productData);
				}

				this.tasData.setProductData(productDatalist);
			} else {
				log.error("TAS josn file is not in valid format ... ");
				GraceExit(1);
			}
		} catch (Exception e) {
			log.error("TAS File read error! JSON file not in correct format: " + tasJsonFileName);
			e.printStackTrace();
			GraceExit(1);
		}
	}

	/* main method, this is where it all begins */
	private void mymain() {

		// Connecting must come first, since every later step queries through the shared statement.
		// existingTS must then be filled before performILM so that tablespace creation and the DDL
		// builders can tell which tablespaces already exist.
		connectToDbs();

		loadExistingTablespaces();

		performILM();

	}

	/*
	 * Method to create the predefined Table spaces for the pre-partitioned tables
	 */
	private void createDefinedTablespaces() {

		// Initial datafile size in MB for the five shared tablespaces. AUTOEXTEND with no size
		// limit lets them grow from there.
		int tsSize = 50;
		String tsSql = "";
		String encryptionAlgorithm = "";
		String tsCompressionCurrentMax = "ADVANCED";
		String tsCompressionHistorical = "";

		// Checking for TDE is enabled and also setting the ADC and HCC syntax
		// Checking For TDE Enable.

		String tDESql = "";
		String[] tDEarrayContents = null;
		ArrayList<?> tDEarrayref = null;
		// If any tablespace in the database is already encrypted, the new ones are created with
		// AES256 encryption; otherwise they get no encryption clause.
		tDESql = "select count(1) from dba_tablespaces where encrypted = 'YES'";
		tDEarrayref = (ArrayList<?>) ExecuteSql(tDESql, "S");
		tDEarrayContents = (String[]) tDEarrayref.get(0);
		String tDEcount = OraDbiHelper.returnBlankIfNull(tDEarrayContents, 0);
		int tDEcnt = Integer.parseInt(tDEcount);

		if ((tDEcount != null) && (tDEcnt > 0))
			encryptionAlgorithm = "AES256";
		else
			encryptionAlgorithm = "";

		// Setting Compression HCC or ADVANCED
		// Checking for Override

		String overRideSql = "";
		String[] oRidearrayContents = null;
		ArrayList<?> oRidearrayref = null;
		// Any row in gv$cell_state sets the historical compression to HCC, which gives the
		// HCC-named tablespaces column-store compression. With no rows they get row-store advanced
		// compression instead.
		overRideSql = "select count(1) from gv$cell_state";
		oRidearrayref = (ArrayList<?>) ExecuteSql(overRideSql, "S");
		oRidearrayContents = (String[]) oRidearrayref.get(0);
		String count = OraDbiHelper.returnBlankIfNull(oRidearrayContents, 0);
		int cnt = Integer.parseInt(count);

		if ((count != null) && (cnt > 0))
			tsCompressionHistorical = "HCC";
		else
			tsCompressionHistorical = "ADVANCED";

		// Each name is created only when it is not already in existingTS. This method is never
		// called under -x, when all five fields hold DATA.
		String[] tsNames = { this.IMD_ADC_TS_NAME, this.IMD_HCC_TS_NAME, this.GLOBAL_ADC_TS_NAME,
				this.GLOBAL_HCC_TS_NAME, this.GLOBAL_IDX_IOT_TS_NAME };
		// filtering the non-existent Tablespaces and creating them on the DB.

		for (String tsName : tsNames) {
			if (existingTS.contains(tsName)) {
				log.info("TABLESPACE " + tsName + " already exists, hence skipping.");
				continue;
			}

			// For example, with no encryption and cell rows present, CM_PART_HCC becomes CREATE
			// BIGFILE TABLESPACE CM_PART_HCC DATAFILE SIZE 50M AUTOEXTEND ON MAXSIZE UNLIMITED
			// DEFAULT COLUMN STORE COMPRESS FOR QUERY HIGH.
			tsSql = "CREATE BIGFILE TABLESPACE " + tsName + " DATAFILE SIZE " + tsSize
					+ "M AUTOEXTEND ON MAXSIZE UNLIMITED";

			if (!isBlank(encryptionAlgorithm))
				tsSql = tsSql + " ENCRYPTION USING '" + encryptionAlgorithm + "'";

			// Both compression values are non-blank by this point, so DEFAULT is always appended
			// here.
			if (isBlank(encryptionAlgorithm) && (isBlank(tsCompressionCurrentMax)
					|| isBlank(tsCompressionHistorical)))
				// do nothing
				;
			else
				tsSql = tsSql + " DEFAULT";

			// Names containing ADC or IDX_IOT get row-store advanced compression, and names
			// containing HCC take the historical setting chosen above.
			if (!isBlank(tsCompressionCurrentMax) && (tsName.contains("ADC") || tsName.contains("IDX_IOT")))
				tsSql = tsSql + " ROW STORE COMPRESS ADVANCED";

			if (!isBlank(tsCompressionHistorical) && tsName.contains("HCC")) {
				if (tsCompressionHistorical.trim().equalsIgnoreCase("HCC"))
					tsSql = tsSql + " COLUMN STORE COMPRESS FOR QUERY HIGH";
				else if (tsCompressionHistorical.trim().equalsIgnoreCase("ADVANCED"))
					tsSql = tsSql + " ROW STORE COMPRESS ADVANCED";
			}

			// Encrypted tablespaces also get STORAGE (ENCRYPT) after the compression clause.
			if (!isBlank(encryptionAlgorithm))
				tsSql = tsSql + " STORAGE (ENCRYPT)";

			ExecuteSql(tsSql, "C");

			// The name is recorded even when -u is off and the CREATE was only logged, so later
			// existence checks treat the tablespace as present.
			this.existingTS.add(tsName);
		}
	}

	/*
	 * Method to process the partitioning per MO, for tables belonging to that MO
	 */
	private void performILM() {

		// Handles MOs first, then extra tables, then extra IOTs. Within an MO, the table and index
		// DDL is collected and run only after the drops, so children go before the parent is
		// dropped and the parent is created before the children that reference it.
		log.info("Intiating ILM processing ");

		nonPartitionedTables = new StringBuffer();
		unpartitionedTablesContainingData = new ArrayList<String>();

		log.info("Creating Pre Defined Tablespaces\n");

		// Under -x every tablespace name is DATA, and no tablespace is created here.
		if (opt_x == false)
			createDefinedTablespaces();

		for (MaintenanceObject mo : moList) {
			List<Table> mo_tables = mo.getTables();
			if (mo_tables == null || mo_tables.isEmpty())
				log.warn("There are no tables defined for this MO: " + mo.getName());
			else {
				// Parent table for the MO is the first entry
				Table parent_table = mo_tables.get(0);
				// The JSON must list the parent table first. isParent then checks that the MO
				// metadata marks that table with role PRIM.
				ArrayList<HashMap<String, ArrayList<String>>> createQueries = new ArrayList<HashMap<String, ArrayList<String>>>();
				String parent_table_name = mo_tables.get(0).getName(), indextablespace = "";
				String parentTablePK = getPrimarykey(parent_table);

				// Starts true and is cleared when the parent itself is skipped. This keeps a
				// partitioned or populated parent from being dropped after the loop.
				boolean dropParent = true;

				boolean isParentPartitioned = isPartitioned(parent_table_name, "table");

				// in case of multiparent repartition,store the table names here in order to drop
				// after loop execution
				ArrayList<String> dropTableListToRepartition = new ArrayList<String>();

				// Set when -c repartitions a child table. The children collected in
				// dropTableListToRepartition are then dropped after the loop.
				boolean rePartition = false;

				if (!isParent(parent_table_name)) {
					log.error("JSON format is invalid. Parent table should be the first entry");
					GraceExit(1);
				}

				if (isBlank(parent_table.getPartitionKey()) || isBlank(parent_table.getPartitionType())) {
					log.error("Partition parameters are not defined in input file for " + parent_table_name);
					GraceExit(1);
				}

				// A parent that is already partitioned passes this check even when it holds rows,
				// and the per-table logic below then decides for each table.
				if (isParentPartitioned == false && isTableEmpty(parent_table_name) == false) {

					log.warn(parent_table_name
							+ " is either not empty or already partitioned. Hence skipping the MO.");
					nonPartitionedTables.append(parent_table_name + "\n");
					unpartitionedTablesContainingData.add(parent_table_name);
					continue; // An unpartitioned parent that holds data skips the entire MO
				}

				// A missing primary key is allowed only when the parent's hasNoPrimaryKey is TRUE,
				// compared without regard to case.
				if (isBlank(parentTablePK)) {
					String flag = mo_tables.get(0).getHasNoPrimaryKey();
					if (!isBlank(flag) && flag.equalsIgnoreCase("TRUE")) {

						log.info("PK VALUE not required per 'hasNoPrimaryKey' for table : " + parent_table_name);
					} else {
						log.error("PK VALUE not found for: " + parent_table_name);
						GraceExit(1);
					}
				}

				// Gives the partition count minus two. For example, a table built with TAS
				// retention 12 has 13 monthly partitions plus PMAX, so 14 partitions give 12,
				// which matches the retention value before performILM adds one.
				int currentPartitionCount = getCurrentPartitionCount(parent_table_name, "table");

				// Interval tables have PMIN plus the partitions the database adds automatically,
				// so the two subtracted by getCurrentPartitionCount are added back to give the raw
				// count.
				if (isBlank(mo_tables.get(0).getIntervalValue()) == false
						&& mo_tables.get(0).getPartitionType().equalsIgnoreCase("RANGE") == true) {

					currentPartitionCount = currentPartitionCount + 2;

					log.debug(
							"For interval partitioned table, take the actual value for currentPartitionCount : " + currentPartitionCount + "\n");
				}

				// Partition the tables in the MO
				log.info("partition count of mo_table " + parent_table_name + ".." + currentPartitionCount + "\n");

				for (Table mo_table : mo_tables) {
					log.info("Running for " + mo.getName() + " : " + mo_table.getName());

					String mo_table_name = mo_table.getName();
					String tsLevel = mo_table.getTablespaceLevel();
					String pk_value = getPrimarykey(mo_table);

					HashMap<String, ArrayList<String>> tableQ = new HashMap<String, ArrayList<String>>();
					ArrayList<String> tQ = new ArrayList<String>();

					if (isBlank(pk_value)) {
						String flag = mo_table.getHasNoPrimaryKey();
						if (!isBlank(flag) && flag.equalsIgnoreCase("TRUE")) {

							log.info("PK VALUE not required per 'hasNoPrimaryKey' for table : " + mo_table_name);
						} else {
							log.error("PK VALUE not found for: " + mo_table_name);
							GraceExit(1);
						}
					}

					// Use the parent table index tablespace
					if (mo_table_name.equalsIgnoreCase(parent_table_name))
						indextablespace = this.GLOBAL_IDX_IOT_TS_NAME;

					boolean isTablePartitioned = isPartitioned(mo_table_name, "table"); // check the table if
																						// partitioned or not
					boolean isTableEmpty = isTableEmpty(mo_table_name); // Check if the table is empty

					// Retention in months comes from the TAS entry matching ownerFlag, or else
					// from the table's own retentionPeriod.
					int retention = determineRetention(mo_table, this.ownerFlag);

					// An empty, unpartitioned table is built fresh. Retention grows by one, so 12
					// months become 13 monthly partitions before PMAX. Interval tables keep the
					// value, since prepareCreateILMTable resets it to zero. A parent with
					// retention 0 exits, while a child with 0 simply gets 1.
					if (isTablePartitioned == false && isTableEmpty == true) {
						if (isBlank(mo_table.getIntervalValue()) == false
								&& mo_table.getPartitionType().equalsIgnoreCase("RANGE") == true) {
							log.debug("Do not increment retention period for interval partitioning as there will not be a min value partition");
						} else {
							if (retention == 0 && parent_table.equals(mo_table) == true) {
								log.error("Cannot partition for parent table: " + mo_table_name
										+ ". Could not retrieve retention period.");
								GraceExit(1);
							}

							retention = retention + 1;
						}

						// Only D1_MSRMT with a tablespaceLevel gets per-month tablespaces. They
						// are created before the DDL is built, because the builder accepts only
						// names already listed in existingTS.
						if (!isBlank(tsLevel) && mo_table_name.equalsIgnoreCase("D1_MSRMT") && (opt_x == false))
							// Create a Tablespace if tablespace level is partition and table is d1_msrmt
							createTablespacesForTable(mo_table, pk_value, retention);

						// NA means a needed tablespace was not in existingTS, so the table is
						// reported instead of created. The parent receives parent_table here, but
						// its own name matches, so no foreign key is added.
						String sqlString = prepareCreateILMTable(mo_table, pk_value, retention, parent_table);
						if (!isBlank(sqlString) && sqlString.equalsIgnoreCase("NA"))
							nonPartitionedTables.append(mo_table_name + " \n ");
						else
							tQ.add(sqlString);

						tableQ.put("TABLES", tQ);
						// Building the index statements already drops any existing unpartitioned
						// index through dropIndexIfPresent. That drop happens immediately, not
						// when the collected statements run.
						tableQ.put("INDEXES", prepareCreateILMIndex(mo_table, indextablespace, retention));

						// Child tables are dropped now, before any collected CREATE runs. The
						// parent's drop waits for the dropParent check after the loop.
						createQueries.add(tableQ);

						// dropping parent handled below by checking dropParent var.
						if (!mo_table_name.equals(parent_table_name))
							dropILMTable(mo_table_name);

					}
					// table is partitioned and re-partitioning is enabled using -c option
					else if (isTablePartitioned == true && isTableEmpty(mo_table_name) == true
							&& currentPartitionCount != retention && opt_c == true) {

						// Repartitioning with -c applies only to a table that is partitioned and
						// empty, and whose partition count minus two differs from the retention
						// before the increment.
						log.info(
								"Table is empty and partitioned but current partitioning scheme doesn't match customer specific settings");
						log.info("Running for table : " + mo_table_name);
						Table parentParameter = parent_table;

						// For the parent, a null parentParameter means prepareCreateILMTable adds
						// no foreign key, no reference partitioning and no parent-based choice of
						// IMD tablespaces.
						if (mo_table_name.equalsIgnoreCase(parent_table_name) == true) {
							log.info("Parent parameter is set to null");
							dropParent = true;
							parentParameter = null;

						}

						if (isBlank(mo_table.getIntervalValue()) == false
								&& mo_table.getPartitionType().equalsIgnoreCase("RANGE") == true) {
							log.debug("Do not increment retention period for interval partitioning as there will not be a min value partition");
						} else {

							if (retention == 0 && parent_table.equals(mo_table) == true) {
								log.error("Cannot partition for parent table: " + mo_table_name
										+ ". Could not retrieve retention period.");
								GraceExit(1);
							}

							retention = retention + 1;

						}

						if (!isBlank(tsLevel) && mo_table_name.equalsIgnoreCase("D1_MSRMT") && (opt_x == false))
							// Create a Tablespace if tablespace level is partition and table is d1_msrmt
							createTablespacesForTable(mo_table, pk_value, retention);

						String sqlString = prepareCreateILMTable(mo_table, pk_value, retention, parentParameter);
						if (!isBlank(sqlString) && sqlString.equalsIgnoreCase("NA"))
							nonPartitionedTables.append(mo_table_name + " \n ");
						else
							tQ.add(sqlString);

						tableQ.put("TABLES", tQ);
						tableQ.put("INDEXES", prepareCreateILMIndex(mo_table, indextablespace, retention));

						createQueries.add(tableQ);

						// in case of multiparent repartitioning, drop child tables and then parent
						if (!mo_table_name.equals(parent_table_name)) {
							// Repartitioned children are not dropped here. They are dropped after
							// the loop, latest-listed first.
							rePartition = true;
							// store the table names to be repartitioned and drop them after loop execution
							dropTableListToRepartition.add(mo_table_name);
						}

					} else {
						// This is the skip branch, reached for populated tables or for partitioned
						// tables that are not being repartitioned. A skipped parent also clears
						// dropParent.
						if (mo_table_name.equalsIgnoreCase(parent_table_name))
							dropParent = false;

						if (isTablePartitioned == true)
							log.info("Table is partitioned, hence skipping ILM process for " + mo_table_name);

						if (isTableEmpty == false) {
							log.info("Table contains data, hence skipping ILM process for " + mo_table_name);
							unpartitionedTablesContainingData.add(mo_table_name);
						}

						nonPartitionedTables.append(mo_table_name + " \n ");

					}

					// IOT creation/execution
					if (mo_table.getIots().isEmpty() == false) {
						// Only the table's first IOT is handled. Its DDL runs at once rather than
						// with the collected creates, and retention 0 gives it no monthly
						// partitions.
						IOT iot = mo_table.getIots().get(0);

						String iotName = mo_table.getIots().get(0).getName();

						if (isBlank(iotName) || isBlank(iot.getPartitionKey()) || isBlank(iot.getPartitionType())) {
							log.error("Partition parameters are not defined in input file for IOT " + iotName);
							GraceExit(1);
						}

						isTablePartitioned = isPartitioned(iotName, "table");
						isTableEmpty = isTableEmpty(iotName);

						if (isTablePartitioned == false && isTableEmpty == true) {
							String iotPK = getPrimarykey(iot);

							if (!isBlank(iotPK)) {
								String IOTCreateSql = prepareCreateILMTable(iot, iotPK, 0, null);
								if (!isBlank(IOTCreateSql) && IOTCreateSql.equalsIgnoreCase("NA"))
									nonPartitionedTables.append(iotName + " \n ");
								else {
									dropILMTable(iotName);
									ExecuteSql(IOTCreateSql, "C");
								}
							}
						} else {
							if (isTablePartitioned == true)
								log.info("IOT is partitioned, hence skipping ILM process for " + iotName);

							if (isTableEmpty == false) {
								log.info("IOT contains data, hence skipping ILM process for " + iotName);
								unpartitionedTablesContainingData.add(iotName);
							}

							nonPartitionedTables.append(iotName + " \n ");
						}
					}
				}

				// drop tables in reverse order, if required only
				if (rePartition == true) {
					log.info("dropping tables(child-parent) to handle multi-parent re-partitioning \n");

					// Walks the list backwards, so tables listed later in the MO are dropped
					// before earlier ones.
					for (int i = dropTableListToRepartition.size() - 1; i >= 0; i--) {
						log.info("dropping table" + dropTableListToRepartition.get(i) + "\n");
						dropILMTable(dropTableListToRepartition.get(i));
					}

				}

				// drop the parent table and execute the create statements for tables and
				// indexes
				if (dropParent == true) {
					// The parent is dropped last, after every child that may reference it.
					dropILMTable(parent_table_name);
				}

				// Runs each table's CREATE before its indexes, in MO order, so the parent exists
				// before any child's foreign key names it.
				for (HashMap<String, ArrayList<String>> table_name : createQueries) {

					if (table_name.containsKey("TABLES")) {
						for (String tbSql : table_name.get("TABLES")) {
							ExecuteSql(tbSql, "C");
						}
					}

					if (table_name.containsKey("INDEXES")) {
						for (String inSql : table_name.get("INDEXES")) {
							ExecuteSql(inSql, "C");
						}
					}
				}

			}
		}

		// Each extra table is dropped, created and indexed immediately, with no parent. The same
		// create, repartition and skip choice as for MO tables is merged into one condition.
		if (this.extraTables != null && !this.extraTables.isEmpty()) {
			log.info("-- Extra tables found");
			for (Table table : this.extraTables) {
				// tables not part of MOs - they may be 'Unexpected tables' to be partitioned
				// immediately

				String tableName = table.getName();
				String tableSql = "";
				String pk_value = getPrimarykey(table);

				if (isBlank(tableName) || isBlank(table.getPartitionKey()) || isBlank(table.getPartitionType())) {
					log.error("Partition parameters are not defined in input file for " + tableName);
					GraceExit(1);
				}

				if (isBlank(pk_value)) {
					String flag = table.getHasNoPrimaryKey();
					if (!isBlank(flag) && flag.equalsIgnoreCase("TRUE")) {
						log.info("PK VALUE not required per 'hasNoPrimaryKey' for table : " + tableName);
					} else {
						log.error("PK VALUE not found for: " + tableName);
						GraceExit(1);
					}

				}

				ArrayList<String> indexQueries = new ArrayList<String>();

				boolean isTablePartitioned = isPartitioned(tableName, "table");
				boolean isTableEmpty = isTableEmpty(tableName);
				int currentPartitionCount = getCurrentPartitionCount(tableName, "table");

				if (isBlank(table.getIntervalValue()) == false
						&& table.getPartitionType().equalsIgnoreCase("RANGE") == true) {

					currentPartitionCount = currentPartitionCount + 2;

					log.debug(
							"For interval partitioned table, take the actual value for currentPartitionCount : " + currentPartitionCount + "\n");
				}

				int retention = determineRetention(table, this.ownerFlag);

				// Rebuilds only an empty table: either unpartitioned, or partitioned with -c set
				// and a partition count minus two that differs from the retention.
				if (isTableEmpty == true && (isTablePartitioned == false || (isTablePartitioned == true
						&& currentPartitionCount != retention && opt_c == true))) {
					if (isBlank(table.getIntervalValue()) == false
							&& table.getPartitionType().equalsIgnoreCase("RANGE") == true) {
						log.debug("Do not increment retention period for interval partitioning as there will not be a min value partition");
					} else {
						// Unlike MO children, any extra table with retention 0 ends the run,
						// because it has no parent to take partitioning from.
						if (retention == 0) {
							log.error("Cannot partition for table: " + tableName + ". Got retention 0");
							GraceExit(1);
						}

						retention = retention + 1;

					}

					if (!isBlank(table.getTablespaceLevel()) && tableName.equalsIgnoreCase("D1_MSRMT")
							&& (opt_x == false))
						// Create a Tablespace if tablespace level is partition and table is d1_msrmt
						createTablespacesForTable(table, pk_value, retention);

					tableSql = prepareCreateILMTable(table, pk_value, retention, null);

					if (!isBlank(tableSql) && tableSql.equalsIgnoreCase("NA")) {
						nonPartitionedTables.append(tableName + " \n ");
						// This continue also skips the IOT block below for this table.
						continue;
					} else {
						// The index statements are built, and old unpartitioned indexes dropped,
						// before the table drop and create. The built statements run only after
						// the new table exists.
						if (!table.getIndexes().isEmpty()) {
							String indextablespace = this.GLOBAL_IDX_IOT_TS_NAME;
							indexQueries.addAll(prepareCreateILMIndex(table, indextablespace, retention));
						}

						dropILMTable(tableName);

						ExecuteSql(tableSql, "C");

						if (!indexQueries.isEmpty()) {
							for (String sql : indexQueries) {
								if (!isBlank(sql))
									ExecuteSql(sql, "C");
							}
						}
					}
				} else {
					if (isTablePartitioned == true)
						log.info("Table is partitioned, hence skipping ILM process for " + tableName);

					if (isTableEmpty == false) {
						log.info("Table contains data, hence skipping ILM process for " + tableName);
						unpartitionedTablesContainingData.add(tableName);
					}

					nonPartitionedTables.append(tableName + " \n ");
				}

				// As with MO tables, only the first nested IOT is processed, and it must be
				// unpartitioned and empty.
				if (table.getIots().isEmpty() == false) {
					IOT iot = table.getIots().get(0);
					String IOT_name = table.getIots().get(0).getName();

					if (isBlank(IOT_name) || isBlank(iot.getPartitionKey()) || isBlank(iot.getPartitionType())) {
						log.error("Partition parameters are not defined in input file for IOT " + IOT_name);
						GraceExit(1);
					}

					if (isPartitioned(IOT_name, "table") == false && isTableEmpty(IOT_name) == true) {
						String iotPK = getPrimarykey(iot);
						String iotSql = prepareCreateILMTable(iot, iotPK, 0, null);

						if (!isBlank(iotSql) && iotSql.equalsIgnoreCase("NA"))
							nonPartitionedTables.append(IOT_name + " \n ");
						else {
							dropILMTable(IOT_name);

							ExecuteSql(iotSql, "C");
						}
					} else {
						log.info(
								"IOT is either partitioned or consists data in it, hence skipping ILM process for "
										+ IOT_name);
						nonPartitionedTables.append(IOT_name + " \n ");
					}
				}
			}
		}

		// Top-level IOTs get the same checks and are created immediately with retention 0, so they
		// get no monthly partitions.
		if (this.extraIOTs != null && !this.extraIOTs.isEmpty()) {
			// iots not part of tables section in json
			log.info("Extra IOTs found");
			for (IOT iot : this.extraIOTs) {
				String iotName = iot.getName();
				if (isBlank(iotName) || isBlank(iot.getPartitionKey()) || isBlank(iot.getPartitionType())) {
					log.error("Partition parameters are not defined in input file for IOT " + iotName);
					GraceExit(1);
				}

				boolean isTablePartitioned = isPartitioned(iotName, "table");
				boolean isTableEmpty = isTableEmpty(iotName);

				if (isTablePartitioned == false && isTableEmpty == true) {
					String iotPK = getPrimarykey(iot);

					String sql = prepareCreateILMTable(iot, iotPK, 0, null);

					if (!isBlank(sql) && sql.equalsIgnoreCase("NA"))
						nonPartitionedTables.append(iotName + " \n ");
					else {
						dropILMTable(iotName);
						ExecuteSql(sql, "C");
					}

				} else {
					if (isTablePartitioned == true)
						log.info("IOT is partitioned, hence skipping ILM process for " + iotName);

					if (isTableEmpty == false) {
						log.info("IOT contains data, hence skipping ILM process for " + iotName);
						unpartitionedTablesContainingData.add(iotName);
					}
					nonPartitionedTables.append(iotName + "\n");
				}
			}
		}
	}

	/**
	 * Fills existingTS from user_tablespaces, skipping names it already holds. Each row is a
	 * String[] whose first element is the name.
	 */
	private void loadExistingTablespaces() {

		ArrayList<?> arrayref = (ArrayList<?>) ExecuteSql("select tablespace_name from user_tablespaces", "S");

		if (arrayref.isEmpty()) {
			log.info("No tablespaces found on the DB.");
			return;
		}

		arrayref.forEach(ts -> {
			if (!this.existingTS.contains(OraDbiHelper.returnBlankIfNull((String[]) ts, 0)))
				this.existingTS.add(OraDbiHelper.returnBlankIfNull((String[]) ts, 0));
		});
	}

	/*
	 * Method to Create the tablespaced for the given tables - all inclusive
	 * Partition and Global
	 */
	private void createTablespacesForTable(Table table, String pk_value, int retention) {
		// For a table whose tablespaceLevel is PARTITION, creates one tablespace per month plus a
		// PMAX one, named CM_<pk>_P<YYYYMON> and CM_<pk>_PMAX. Any other level ends the run.
		log.info("Creating Tablespace for " + table.getName());

		String tslevel = table.getTablespaceLevel() != null ? table.getTablespaceLevel().toUpperCase() : "";
		String sql = "", tsSql = "";

		// tablespaceInitSizeMB is JSON text pasted straight into DATAFILE SIZE ... M.
		String tsSize = table.getTablespaceInitSizeMB();

		String encryptionAlgorithm = table.getEncryptionAlgorithm();
		String tsCompressionCurrentMax = table.getTablespaceCompressionCurrentMax();
		String tsCompressionHistorical = table.getTablespaceCompressionHistorical();

		String partitionDateInSql = null;

		// The base month is the -t date when one was given, otherwise the database's sysdate.
		if (this.partitionDate != null)
			partitionDateInSql = "to_date('" + opt_t + "','dd/mm/yyyy')";
		else
			partitionDateInSql = "sysdate";

		// Checking for TDE is enabled and also setting the ADC and HCC syntax
		// Checking For TDE Enable.

		String tDESql = "";
		String[] tDEarrayContents = null;
		ArrayList<?> tDEarrayref = null;
		tDESql = "select count(1) from dba_tablespaces where encrypted = 'YES'";
		tDEarrayref = (ArrayList<?>) ExecuteSql(tDESql, "S");
		tDEarrayContents = (String[]) tDEarrayref.get(0);
		String tDEcount = OraDbiHelper.returnBlankIfNull(tDEarrayContents, 0);
		int tDEcnt = Integer.parseInt(tDEcount);

		// The table's encryptionAlgorithm is used only when some tablespace is already encrypted;
		// otherwise encryption is left off.
		if ((tDEcount != null) && (tDEcnt > 0))
			encryptionAlgorithm = table.getEncryptionAlgorithm();
		else
			encryptionAlgorithm = "";

		// Setting Compression HCC or ADVANCED
		// Checking for Override

		String overRideSql = "";
		String[] oRidearrayContents = null;
		ArrayList<?> oRidearrayref = null;
		overRideSql = "select count(1) from gv$cell_state";
		oRidearrayref = (ArrayList<?>) ExecuteSql(overRideSql, "S");
		oRidearrayContents = (String[]) oRidearrayref.get(0);
		String count = OraDbiHelper.returnBlankIfNull(oRidearrayContents, 0);
		int cnt = Integer.parseInt(count);

		if ((count != null) && (cnt > 0))
			tsCompressionHistorical = "HCC";
		else
			tsCompressionHistorical = "ADVANCED";

		if (tslevel.equalsIgnoreCase("PARTITION")) {
			// With retention 4, i runs from -1 to 3. The values -1, 0, 1 and 2 name the next,
			// current, previous and second previous months, which are the months
			// prepareCreateILMTable names for retention 4, and i = 3 creates PMAX.
			for (int i = -1; i < retention; i++) {

				sql = "";
				tsSql = "";
				String arrayContents[] = null;
				ArrayList<?> arrayref = null;

				// Shifts by -(i) months, so i = -1 gives the month after the base date.
				sql = "select to_char(add_months(" + partitionDateInSql + ",-(" + i + ")),'YYYYMON') from dual";
				arrayref = (ArrayList<?>) ExecuteSql(sql, "S");
				arrayContents = (String[]) arrayref.get(0);

				String yearMon = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
				String tsName = "CM_" + pk_value + "_P" + yearMon;
				String tsName_max = "CM_" + pk_value + "_PMAX";
				String ts = "";

				// The last pass creates only the PMAX tablespace and skips it if that name already
				// exists.
				if (i == retention - 1) {
					if (existingTS.contains(tsName_max)) {
						log.info("TABLESPACE " + tsName_max + " already exists, hence skipping.");
						continue;
					}

					tsSql = "CREATE BIGFILE TABLESPACE " + tsName_max + " DATAFILE SIZE " + tsSize
							+ "M AUTOEXTEND ON MAXSIZE UNLIMITED";
					ts = tsName_max;
				} else {
					if (existingTS.contains(tsName)) {
						log.info("TABLESPACE " + tsName + " already exists, hence skipping.");
						continue;
					}

					tsSql = "CREATE BIGFILE TABLESPACE " + tsName + " DATAFILE SIZE " + tsSize
							+ "M AUTOEXTEND ON MAXSIZE UNLIMITED";
					ts = tsName;
				}

				if (!isBlank(encryptionAlgorithm))
					tsSql = tsSql + " ENCRYPTION USING '" + encryptionAlgorithm + "'";

				// DEFAULT is needed before any encryption-only or compression clause, and is added
				// when either of them is present.
				if (!isBlank(encryptionAlgorithm) || (!isBlank(tsCompressionCurrentMax)
						&& !isBlank(tsCompressionHistorical)))
					tsSql = tsSql + " DEFAULT";

				// Months with i of 2 or more, except PMAX, take the historical setting. The passes
				// i = -1, 0 and 1 and PMAX get row-store advanced compression, unless the
				// current-max setting is blank, which sends every pass to the historical branch.
				if ((i >= 2 && i != retention - 1) || isBlank(tsCompressionCurrentMax)) {
					if (!isBlank(tsCompressionHistorical)) {
						if (tsCompressionHistorical.trim().equalsIgnoreCase("HCC"))
							tsSql = tsSql + " COLUMN STORE COMPRESS FOR QUERY HIGH";
						else if (tsCompressionHistorical.trim().equalsIgnoreCase("ADVANCED"))
							tsSql = tsSql + " ROW STORE COMPRESS ADVANCED";
					}
				} else
					// recent partitions and the max partition
					tsSql = tsSql + " ROW STORE COMPRESS ADVANCED";

				if (!isBlank(encryptionAlgorithm))
					tsSql = tsSql + " STORAGE (ENCRYPT)";

				ExecuteSql(tsSql, "C");

				// Recording the name lets a later call for the same table skip it.
				this.existingTS.add(ts);
			}

		} else {
			log.info("Tablespace Level inputs are wrongly defined for " + table.getName());
			GraceExit(1);
		}
	}

	/*
	 * Method to create the individual SQL Create table statement, as per
	 * specifications given in the PartitionConfig json file.
	 */

	private String prepareCreateILMTable(Object obj, String pk_value, int retention, Table parentTable) {

		// Builds one CREATE TABLE for a Table or IOT from LTabCols columns, keys, LOB and XMLTYPE
		// storage, partition clauses and a monthly list ending in PMAX. It returns the DDL, NA
		// when a needed tablespace is absent, or an empty string when an IOT's tablespace is
		// absent, and it runs no DDL itself.
		if (obj == null) {
			log.error("NULL object passed to create ILM Table with : " + pk_value);
			GraceExit(1);
		}

		String sql = "";
		String table_name = null;
		String tsLevel = null;
		String tsInit = null;
		String partitionKey = null, intervalValue = null, intervalMinValue = null, intervalValueType = null;
		String partitionCount = null;
		String subpartitionKey = null;
		String subpartitionCount = null;
		String subPartitionPeriods = null;

		String partitionType = null;
		String subpartitionType = null;
		String subPartitionperiods = null;
		String refTable = null;
		String refCol = null;

		boolean isIOT = false;

		int i, chk = 0;
		String[] arrayContents = null;
		String[] xmlcontents = null;
		ArrayList<?> arrayref = null; /* lob column names */
		ArrayList<?> xmlarrayref = null;/* xmltype column names */

		List<String> lobList = new ArrayList<String>();

		String lobsql = "";
		String xmlsql = "";

		HashMap<String, String> href = null;

		String partitionDateInSql = null;

		if (this.partitionDate != null)
			partitionDateInSql = "to_date('" + opt_t + "','dd/mm/yyyy')";
		else
			partitionDateInSql = "sysdate";

		// The check compares exact classes rather than using instanceof, so a subclass of Table or
		// IOT falls into the invalid branch and exits.
		if (obj.getClass().equals(Table.class)) {
			Table table = (Table) obj;

			tsInit = table.getTablespaceInitSizeMB();

			table_name = table.getName();
			tsLevel = table.getTablespaceLevel();

			partitionKey = table.getPartitionKey();
			subpartitionKey = table.getSubpartitionKey();
			subpartitionCount = table.getSubpartitionCount();
			subPartitionPeriods = table.getSubPartitionPeriods();
			partitionType = table.getPartitionType();
			intervalValue = table.getIntervalValue();
			intervalMinValue = table.getIntervalMinValue();
			intervalValueType = table.getIntervalValueType();
			subpartitionType = table.getSubpartitionType();
			subPartitionperiods = table.getSubPartitionPeriods();

			// A child's reference table defaults to the parent, and its reference column defaults
			// to the columns of the parent's first index. Without parent indexes, refCol stays
			// null and no foreign key is built.
			if (parentTable != null) {
				refTable = table.getReferenceTable() != null ? table.getReferenceTable() : parentTable.getName();

				if (!parentTable.getIndexes().isEmpty())
					refCol = table.getReferenceColumn() != null ? table.getReferenceColumn()
							: MIndCols.get(parentTable.getIndexes().get(0).getName());
			}

		} else if (obj.getClass().equals(IOT.class)) {
			// IOTs supply only name, key, type, count and initial size. They have no tablespace
			// level, subpartitions or references.
			isIOT = true;

			IOT iot = (IOT) obj;

			tsInit = iot.getTablespaceInitSizeMB();

			table_name = iot.getName();
			partitionKey = iot.getPartitionKey();
			partitionCount = iot.getPartitionCount();
			partitionType = iot.getPartitionType();
		} else {
			log.error("Invalid object passed! Please pass IOT or Table...\nExiting...");
			GraceExit(1);
		}

		// The table must be a key of MTables. Its TEMPORARY value Y, in any case, produces a
		// global temporary table.
		if (table_name == null || !MTables.containsKey(table_name)) {
			log.error("Passed table does not exist in BPFILE. Please check input file");
			GraceExit(1);
		} else {
			if (((String) MTables.get(table_name).get("TEMPORARY")).equalsIgnoreCase("Y"))
				sql = "CREATE GLOBAL TEMPORARY TABLE " + table_name + "\n(\n";
			else
				sql = "CREATE TABLE " + table_name + "\n(\n";

			// create DDL with columns
			for (i = 0; i < LTabCols.size(); i++) {
				// Scans LTabCols for the table's rows and stops at the first row after them, so a
				// table's columns must sit together in that list.
				href = LTabCols.get(i);

				if (href.get("table_name").equalsIgnoreCase(table_name)) {
					if (chk == 1)
						sql = sql + ",\n";

					// The presca text follows the type with no space between them. A non-blank
					// data_default and nullable N add the DEFAULT and NOT NULL clauses.
					sql = sql + " " + href.get("column_name") + " " + href.get("data_type") + href.get("presca");

					if (!href.get("data_default").trim().equals(""))
						sql = sql + " " + " DEFAULT " + href.get("data_default");

					if (href.get("nullable").equalsIgnoreCase("N"))
						sql = sql + " NOT NULL";

					chk = 1;
				} else if (chk == 1) // stop once the columns of this table have been read
					break;
			}

			// DURATION metadata text is appended after the closing bracket, but only on the path
			// that adds no foreign key.
			String duration = (String) MTables.get(table_name).get("DURATION");

			// add constraints to IOT
			if (isIOT) {
				// The IOT's primary key takes its name from CONST and its columns from MIndCols.
				String constraint_name = (String) MTables.get(table_name).get("CONST");
				// with -x only the primary key is declared, without ORGANIZATION INDEX
				if (this.opt_x == true)
					sql = sql + ",\nCONSTRAINT " + constraint_name + " PRIMARY KEY ("
							+ MIndCols.get(constraint_name) + "))";
				else
					sql = sql + ",\nCONSTRAINT " + constraint_name + " PRIMARY KEY ("
							+ MIndCols.get(constraint_name) + ")) ORGANIZATION INDEX";
			} else {
				// A child with a reference gets a constraint named <table>_FK, which the PARTITION
				// BY REFERENCE clause below names. The foreign key deletes child rows with their
				// parent.
				if (refTable != null && refCol != null && !table_name.equalsIgnoreCase(parentTable.getName())) {
					sql = sql + ",\nCONSTRAINT " + table_name + "_FK FOREIGN KEY(" + refCol + ") REFERENCES "
							+ refTable + "\nON DELETE CASCADE)";
				} else {
					sql = sql + ")";

					if (!isBlank(duration))
						sql = sql + " " + duration + " ";
				}
			}

			// Tables with their own or their parent's tablespace level get ENABLE ROW MOVEMENT,
			// which lets updated rows move between partitions.
			if (!isIOT && (!isBlank(tsLevel)
					|| (parentTable != null && !isBlank(parentTable.getTablespaceLevel()))))
				sql = sql + "\nENABLE ROW MOVEMENT";

			// get LOB column name
			lobsql = "select column_name from all_tab_columns where owner='" + this.targetUser
					+ "' and DATA_TYPE LIKE '%LOB' and table_name='" + table_name + "'";
			xmlsql = "select column_name from all_tab_columns where owner='" + this.targetUser
					+ "' and DATA_TYPE LIKE 'XMLTYPE' and table_name='" + table_name + "'";
			// Every LOB column is stored as SECUREFILE in the table clause, and the names are kept
			// so that each partition can also place its LOBs.
			arrayref = (ArrayList<?>) ExecuteSql(lobsql, "S");
			xmlarrayref = (ArrayList<?>) ExecuteSql(xmlsql, "S");
			// add lob column ddl
			if (arrayref.size() > 0) {
				for (i = 0; i < arrayref.size(); i++) {
					arrayContents = (String[]) arrayref.get(i);
					String lobName = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
					sql = sql + "\nLOB(" + lobName + ") STORE AS SECUREFILE (ENABLE STORAGE IN ROW COMPRESS MEDIUM CACHE)";
					lobList.add(lobName);
				}
			}
			if (xmlarrayref.size() > 0) {
				for (i = 0; i < xmlarrayref.size(); i++) {
					xmlcontents = (String[]) xmlarrayref.get(i);
					String XMLColumn = OraDbiHelper.returnBlankIfNull(xmlcontents, 0);
					sql = sql + "\nXMLTYPE COLUMN \"" + XMLColumn
							+ "\" STORE AS SECUREFILE BINARY XML (ENABLE STORAGE IN ROW COMPRESS MEDIUM CACHE) ";
				}
			}

			if (refTable != null && refCol != null && !table_name.equalsIgnoreCase(parentTable.getName())) {
				sql = sql + "\nPARTITION BY REFERENCE (" + table_name + "_FK)";
			}

			// Key-based partitioning needs both tablespaceInitSizeMB and a partition key. A
			// reference-partitioned child with no key ends after the REFERENCE clause.
			if (tsInit != null && !isBlank(partitionKey)) {
				sql = sql + "\nPARTITION BY " + partitionType + " (" + partitionKey + ")";

				if (MTabCols.get(table_name + "." + partitionKey) == null) {
					log.error("Given table doesn't contain column " + table_name + "." + partitionKey);
					GraceExit(1);
				}

				// fall back to the data dictionary when data_type is not in the metadata
				String dataType = (String) MTabCols.get(table_name + "." + partitionKey).get("data_type");
				// When the metadata holds no data type for the key column, the type is read from
				// all_tab_columns for targetUser instead.
				if (isBlank(dataType)) {

					String dtSql = "select DATA_TYPE from all_tab_columns where owner='" + this.targetUser
							+ "' and table_name='" + table_name + "' and column_name='" + partitionKey + "'";
					String dtarrayContents[] = null;
					ArrayList<?> dtarrayref = null;
					dtarrayref = (ArrayList<?>) ExecuteSql(dtSql, "S");
					dtarrayContents = (String[]) dtarrayref.get(0);
					dataType = OraDbiHelper.returnBlankIfNull(dtarrayContents, 0);

				}

				// Interval partitioning is accepted only with RANGE, and only on NUMBER or DATE
				// keys.
				if (!isBlank(intervalValue)) {

					if (partitionType.equalsIgnoreCase("RANGE") == false) {
						log.error("intervalValue is not supported for partitionType " + partitionType);
						GraceExit(1);
					} else {

						// For example, a NUMBER key with intervalValue 1000 gives INTERVAL (1000).
						// A DATE key with 1 and MONTHS gives INTERVAL (NUMTOYMINTERVAL(1,
						// 'MONTH')), and with DAYS gives the NUMTODSINTERVAL form.
						if (dataType.equalsIgnoreCase("NUMBER") == true) {
							sql = sql + " INTERVAL (" + intervalValue + ") ";
						} else if (dataType.equalsIgnoreCase("DATE") == true) {

							if (!isBlank(intervalValueType)) {

								if (intervalValueType.equalsIgnoreCase("MONTH") == true
										|| intervalValueType.equalsIgnoreCase("MONTHS") == true) {
									sql = sql + " INTERVAL (NUMTOYMINTERVAL(" + intervalValue + ", 'MONTH')) ";
								} else if (intervalValueType.equalsIgnoreCase("DAY") == true
										|| intervalValueType.equalsIgnoreCase("DAYS") == true) {
									sql = sql + " INTERVAL (NUMTODSINTERVAL(" + intervalValue + ", 'DAY')) ";
								} else {
									log.error("'intervalValueType' value should be either MONTHS or DAYS");
									GraceExit(1);
								}

							} else {
								log.error(
										"'intervalValueType' value cannot be empty for interval partitioning on DATE datetype column");
								GraceExit(1);
							}
						} else {
							log.error("Datatype " + dataType + " is not supported for interval partitioning");
							GraceExit(1);
						}
					}
				}

				// LIST subpartitioning adds only a line break here. Other subpartition types with
				// a positive count get an even-split template.
				if (!isBlank(subpartitionKey)) {
					sql = sql + "\nSUBPARTITION  BY  " + subpartitionType + " (" + subpartitionKey + ")";

					if (subpartitionType.equalsIgnoreCase("LIST")) {
						sql = sql + "\n";
					} else if (subpartitionCount != null && subpartitionCount != "") {

						if (Integer.parseInt(subpartitionCount) > 0) {
							sql = sql + "\nSUBPARTITION TEMPLATE  (\n";

							int spCount = Integer.parseInt(subpartitionCount), cntdataLength = getDataLength(
									table_name, subpartitionKey);

							// Nines is the largest number with as many digits as the column's
							// length. With length 2 and count 3 the template is S01 < '33', S02 <
							// '66' and SMAX < MAXVALUE.
							long Value, Nines = Long.parseLong(new String(new char[cntdataLength]).replace("\0", "9"));

							chk = 0;

							for (i = 1; i <= spCount; i++) {
								Value = Nines * i / spCount;
								if (chk == 1)
									sql = sql + ",\n";

								if (i < spCount) {
									sql = sql + "SUBPARTITION S0" + i;

									if (subpartitionType.equalsIgnoreCase("RANGE") == true)
										sql = sql + " VALUES LESS THAN ('" + Value + "') ";
								}

								if (i == spCount) {
									sql = sql + "SUBPARTITION SMAX";

									if (subpartitionType.equalsIgnoreCase("RANGE") == true)
										sql = sql + " VALUES LESS THAN (MAXVALUE)\n";
								}

								chk = 1;
							}

							sql = sql + ")\n";
						}
					}
				}

				// handle range interval partition
				if (isBlank(intervalValue) == false
						&& partitionType.equalsIgnoreCase("RANGE") == true) {
					// A NUMBER key needs intervalMinValue as its PMIN bound. A missing value ends
					// the run.
					if (dataType.equalsIgnoreCase("NUMBER") == true) {

						if (isBlank(intervalMinValue) == false) {
							sql = sql + "(PARTITION PMIN VALUES LESS THAN (" + intervalMinValue + ")) ";
						} else {
							log.error(
									"Missing 'intervalMinValue' for creating min partition. It can have same value as 'intervalValue'.");
							GraceExit(1);
						}
					} else if (dataType.equalsIgnoreCase("DATE") == true) {
						// The DATE PMIN bound uses the JVM's current date, not the -t date.
						sql = sql + "(PARTITION PMIN VALUES LESS THAN (TO_DATE('" + LocalDate.now()
								+ "', 'YYYY-MM-DD', 'NLS_CALENDAR=GREGORIAN')))";
					}
					// Clearing partitionCount and retention means the even-split and monthly
					// blocks below add nothing for interval tables.
					if (!isBlank(partitionCount)) {
						partitionCount = null;
						log.warn(
								"Ignoring partitionCount. We allow only one partition (with minimun value) for interval partitioning.");
					}
					if (retention > 0) {
						retention = 0;
						log.warn(
								"Ignoring retention period. We allow only one partition (with minimun value) for interval partitioning.");
					}
				}

				// partitionCount is set only in the IOT branch above, so this applies to IOTs. For
				// example, key length 3 and count 4 give P01 < '249', P02 < '499', P03 < '749' and
				// P04 < MAXVALUE.
				if (!isBlank(partitionCount)) {
					if (Integer.parseInt(partitionCount) > 0) {
						sql = sql + "\n(\n";

						int pCount = Integer.parseInt(partitionCount), cntdataLength = getDataLength(table_name,
								partitionKey);

						long Value, Nines = Long.parseLong(new String(new char[cntdataLength]).replace("\0", "9"));

						chk = 0;

						for (i = 1; i <= pCount; i++) {
							Value = Nines * i / pCount;
							if (chk == 1)
								sql = sql + ",\n";

							if (i < pCount) {
								sql = sql + "PARTITION P0" + i;

								if (partitionType.equalsIgnoreCase("RANGE") == true)
									sql = sql + " VALUES LESS THAN ('" + Value + "') ";
							}

							if (i == pCount) {
								sql = sql + "PARTITION P0" + i;

								if (partitionType.equalsIgnoreCase("RANGE") == true)
									sql = sql + " VALUES LESS THAN (MAXVALUE) \n";
							}

							chk = 1;
						}
						sql = sql + ")";
					}
				}

				// The IOT goes into the index and IOT tablespace. If that name is not in
				// existingTS, an empty string is returned, which ExecuteSql logs as nothing to
				// run.
				if (isIOT) {
					String tsName_IOT = this.GLOBAL_IDX_IOT_TS_NAME;

					if (!existingTS.contains(tsName_IOT)) {
						log.info("Tablespace doesnt exists" + tsName_IOT);
						return "";
					}

					sql = sql + "\nTABLESPACE " + tsName_IOT;
					if (opt_x == true) {
						sql = sql + "\nROW STORE COMPRESS ADVANCED";
					}
				}

				// The monthly list is used when a retention exists and no subPartitionPeriods are
				// given.
				if (retention > 0 && isBlank(subPartitionPeriods) && !isBlank(partitionType)) {

					chk = 0;

					sql = sql + "(";

					String tsName_max = "", tsName = "";
					int lowestIndex = 0;

					// With retention 3, i runs 2, 1, 0. The partitions are named for the month
					// before the base date, the base month and the next month, each bounded below
					// the first of the following month at 00:00:01, so the bounds ascend as range
					// partitioning requires.
					for (i = retention - 1; i > lowestIndex - 1; i--) {

						String yrSql = "", ymSql = "";

						String[] yrContents = null, ymContents = null;
						ArrayList<?> yrarrayref = null, ymarrayref = null;

						// Shifts by -(i-1) months to get the partition's name month.
						yrSql = "select to_char(add_months(" + partitionDateInSql + ",-(" + (i - 1)
								+ ")),'YYYYMON') from dual";

						ymSql = "select to_char(add_months(" + partitionDateInSql + ",+(" + (2 - i)
								+ ")),'YYYY-MM') from dual";

						yrarrayref = (ArrayList<?>) ExecuteSql(yrSql, "S");
						yrContents = (String[]) yrarrayref.get(0);

						String yearMon = OraDbiHelper.returnBlankIfNull(yrContents, 0);

						ymarrayref = (ArrayList<?>) ExecuteSql(ymSql, "S");
						ymContents = (String[]) ymarrayref.get(0);

						String yearMM = OraDbiHelper.returnBlankIfNull(ymContents, 0);

						// The three D1_MSRMT tables use per-month tablespaces, while every other
						// table shares the ADC and HCC ones.
						if (!table_name.trim().equalsIgnoreCase("D1_MSRMT")
								&& !table_name.trim().equalsIgnoreCase("D1_MSRMT_LOG")
								&& !table_name.trim().equalsIgnoreCase("D1_MSRMT_LOG_PARM")) {
							// For the IMD and GLOBAL pairs, tsName_max is set only in the ADC
							// branch. The loop always ends at i = 0, so PMAX lands in the ADC
							// tablespace.
							if (parentTable != null && parentTable.getName().equalsIgnoreCase("D1_INIT_MSRMT_DATA")) {
								if (i <= 2) {
									tsName = this.IMD_ADC_TS_NAME;
									tsName_max = this.IMD_ADC_TS_NAME;
									this.compressionClause = "ROW STORE COMPRESS ADVANCED";
								} else {
									tsName = this.IMD_HCC_TS_NAME;
									this.compressionClause = "COLUMN STORE COMPRESS FOR QUERY HIGH";
								}
							} else { // GLOBAL
								if (i <= 2) {
									tsName = this.GLOBAL_ADC_TS_NAME;
									tsName_max = this.GLOBAL_ADC_TS_NAME;
									this.compressionClause = "ROW STORE COMPRESS ADVANCED";
								} else {
									tsName = this.GLOBAL_HCC_TS_NAME;
									this.compressionClause = "COLUMN STORE COMPRESS FOR QUERY HIGH";
								}
							}
						} else { // Spl case D1_MSRMT, D1_MSRMT_LOG, D1_MSRMT_LOG_PARM
							// Without -x, each month of the D1_MSRMT tables uses
							// CM_D1T298_P<YYYYMON> and PMAX uses CM_D1T298_PMAX.
							tsName = "CM_D1T298_P" + yearMon; // consolidated TS for D1_MSRMT tables
							tsName_max = "CM_D1T298_PMAX";
							if (opt_x == true) {
								tsName = ADB_DEFAULT_TABLESPACE;
								tsName_max = ADB_DEFAULT_TABLESPACE;
								this.compressionClause = "ROW STORE COMPRESS ADVANCED";
							}
						}

						if (chk == 1)
							sql = sql + ",\n";

						if (i < retention) {
							// Every month's tablespace must already be in existingTS. A single
							// absent name abandons the whole statement with NA.
							if (existingTS.contains(tsName)) // if partition tablespace name already exists in db, then
																// create partition
							{
								sql = sql + "PARTITION \"P" + yearMon + "\"";

								if (partitionType.equalsIgnoreCase("RANGE") == true) {

									sql = sql + " VALUES LESS THAN ";

									// For RANGE, only a DATE key is accepted here; any other type
									// ends the run.
									if (dataType.equalsIgnoreCase("DATE"))
										sql = sql + "(TO_DATE('" + yearMM
												+ "-01 00:00:01', 'SYYYY-MM-DD HH24:MI:SS', 'NLS_CALENDAR=GREGORIAN'))\n";
									else {
										log.error("Data type " + dataType + " is not supported.");
										GraceExit(1);
									}
								}

								// Each LOB column gets its own storage clause placing it in the
								// same tablespace as the partition.
								if (lobList.size() > 0) {
									for (int j = 0; j < lobList.size(); j++) {
										sql = sql + "LOB (" + lobList.get(j)
												+ ") STORE AS SECUREFILE (ENABLE STORAGE IN ROW COMPRESS MEDIUM CACHE TABLESPACE "
												+ tsName + ")\n";
									}
								}
								sql = sql + "TABLESPACE " + tsName + "";
								if (opt_x == true) {
									sql = sql + "\n" + this.compressionClause;
								}
							} else if (!existingTS.contains(tsName)) {
								log.warn("TableSpace " + tsName + " doesn't exist for " + table_name
										+ ". Hence table creation failed.");
								return "NA";
							}
						}
						chk = 1;
					}

					// The PMAX tablespace is checked even for interval tables, where no PMAX
					// partition is written.
					if (!existingTS.contains(tsName_max)) {
						log.warn("TableSpace " + tsName_max + " doesn't exist for "
								+ table_name + ". Hence table creation failed.");
						return "NA";
					}

					// Skip adding a partition for MAXVALUE for range interval partitioning
					if (partitionType.equalsIgnoreCase("RANGE") == true
							&& isBlank(intervalValue) == false) {
						log.debug(
								"Skipping. Should not have a partition for MAXVALUE in interval partitioning.");
					} else {

						// PMAX catches every key above the last monthly bound and gets the same
						// LOB and -x compression treatment as the monthly partitions.
						sql = sql + ",\nPARTITION \"PMAX\"";

						if (partitionType.equalsIgnoreCase("RANGE") == true) {
							sql = sql + " VALUES LESS THAN ";
							if (dataType.equalsIgnoreCase("DATE"))
								sql = sql + "(MAXVALUE)\n";
							else {
								log.error("Datatype " + dataType + " is not supported.");
								GraceExit(1);
							}

						}

						if (lobList.size() > 0) {
							for (int j = 0; j < lobList.size(); j++) {
								sql = sql + "LOB (" + lobList.get(j)
										+ ") STORE AS SECUREFILE (ENABLE STORAGE IN ROW COMPRESS MEDIUM CACHE TABLESPACE "
										+ tsName_max + ")\n";
							}
						}
						sql = sql + "TABLESPACE " + tsName_max;
						if (opt_x == true) {
							sql = sql + "\n" + this.compressionClause;
						}
					}

					sql = sql + ")";

				}

				// Uses the same monthly loop, but splits each month by subPartitionPeriods, a
				// comma list of integers. With 0,1 a month gets _S1 < 1, _S2 < 2 and _SMAX <
				// MAXVALUE.
				if (retention > 0 && !isBlank(subPartitionPeriods) && !isBlank(partitionType)) {
					chk = 0;

					String tsName = "";
					String tsName_max = "";

					sql = sql + "(";
					// Each element must parse as an integer, because Integer.parseInt reads it
					// inside the loop.
					String[] arrayOfSubPartitions = subPartitionperiods.split(",");

					int lowestIndex = 0;
					for (i = retention - 1; i > lowestIndex - 1; i--) {

						String yrSql = "", ymSql = "";

						String[] yrContents = null, ymContents = null;
						ArrayList<?> yrarrayref = null, ymarrayref = null;

						yrSql = "select to_char(add_months(" + partitionDateInSql + ",-(" + (i - 1)
								+ ")),'YYYYMON') from dual";

						ymSql = "select to_char(add_months(" + partitionDateInSql + ",+(" + (2 - i)
								+ ")),'YYYY-MM') from dual";

						yrarrayref = (ArrayList<?>) ExecuteSql(yrSql, "S");
						yrContents = (String[]) yrarrayref.get(0);

						String yearMon = OraDbiHelper.returnBlankIfNull(yrContents, 0);

						ymarrayref = (ArrayList<?>) ExecuteSql(ymSql, "S");
						ymContents = (String[]) ymarrayref.get(0);

						String yearMM = OraDbiHelper.returnBlankIfNull(ymContents, 0);

						if (!table_name.trim().equalsIgnoreCase("D1_MSRMT")
								&& !table_name.trim().equalsIgnoreCase("D1_MSRMT_LOG")
								&& !table_name.trim().equalsIgnoreCase("D1_MSRMT_LOG_PARM")) {
							if (parentTable != null && parentTable.getName().equalsIgnoreCase("D1_INIT_MSRMT_DATA")) {
								if (i <= 2) {
									tsName = this.IMD_ADC_TS_NAME;
									tsName_max = this.IMD_ADC_TS_NAME;
									this.compressionClause = "ROW STORE COMPRESS ADVANCED";
								} else {
									tsName = this.IMD_HCC_TS_NAME;
									tsName_max = this.IMD_HCC_TS_NAME;
									this.compressionClause = "COLUMN STORE COMPRESS FOR QUERY HIGH";
								}
							} else { // GLOBAL
								if (i <= 2) {
									tsName = this.GLOBAL_ADC_TS_NAME;
									tsName_max = this.GLOBAL_ADC_TS_NAME;
									this.compressionClause = "ROW STORE COMPRESS ADVANCED";
								} else {
									tsName = this.GLOBAL_HCC_TS_NAME;
									tsName_max = this.GLOBAL_HCC_TS_NAME;
									this.compressionClause = "COLUMN STORE COMPRESS FOR QUERY HIGH";
								}
							}
						} else { // special case for D1MSRMT tables
							if (opt_x == true) {
								tsName = ADB_DEFAULT_TABLESPACE;
								tsName_max = ADB_DEFAULT_TABLESPACE;
							} else {
								tsName = "CM_D1T298_P" + yearMon;
								tsName_max = "CM_D1T298_PMAX";
							}
						}

						if (chk == 1)
							sql = sql + ",\n";

						if (i < retention) {
							sql = sql + "PARTITION \"P" + yearMon + "\"";

							if (partitionType.equalsIgnoreCase("RANGE") == true) {
								sql = sql + " VALUES LESS THAN ";

								if (dataType.equalsIgnoreCase("DATE"))
									sql = sql + "(TO_DATE('" + yearMM
											+ "-01 00:00:01', 'SYYYY-MM-DD HH24:MI:SS', 'NLS_CALENDAR=GREGORIAN'))\n";
								else {
									log.warn("Datatype " + dataType + " is not supported.");
									GraceExit(1);
								}

							}

							sql += "(";
							// The loop makes one more pass than there are list entries, and that
							// extra pass at k equal to the length writes the SMAX subpartition.
							for (int k = 0; k <= arrayOfSubPartitions.length; k++) {
								int z = 0;
								if (k < arrayOfSubPartitions.length) {
									z = Integer.parseInt(arrayOfSubPartitions[k]);
								}
								String tsSubName = tsName;
								String tsSubNameMax = tsName_max;
								// Each ordinary subpartition ends with a comma, because an SMAX
								// entry always follows it.
								if (existingTS.contains(tsSubName) && k < arrayOfSubPartitions.length) {
									sql = sql + "SUBPARTITION P" + yearMon + "_S" + (z + 1)
											+ " VALUES LESS THAN (" + (z + 1) + ") " + "TABLESPACE " + tsSubName
											+ "\n";
									if (opt_x == true) {
										sql = sql + compressionClause + "\n";
									}
									if (lobList.size() > 0) {
										for (int j = 0; j < lobList.size(); j++) {
											sql = sql + "LOB (" + lobList.get(j)
													+ ") STORE AS SECUREFILE ( TABLESPACE " + tsSubName + ")\n";
										}
									}
									sql = sql + ",\n";
								} else if (existingTS.contains(tsSubNameMax) && k == arrayOfSubPartitions.length) {
									sql = sql + "SUBPARTITION P" + yearMon
											+ "_SMAX VALUES LESS THAN (MAXVALUE)" + " TABLESPACE "
											+ tsSubNameMax + "\n";
									if (opt_x == true) {
										sql = sql + compressionClause + "\n";
									}
									if (lobList.size() > 0) {
										for (int j = 0; j < lobList.size(); j++) {
											sql = sql + "LOB (" + lobList.get(j)
													+ ") STORE AS SECUREFILE ( TABLESPACE " + tsSubNameMax
													+ ")\n";
										}
									}
								} else if (!existingTS.contains(tsSubName) && !existingTS.contains(tsSubNameMax)) {
									String tsNam = (k == arrayOfSubPartitions.length) ? tsSubNameMax
											: tsSubName;
									log.warn("TableSpace " + tsNam + " doesn't exist for " + table_name
											+ ". Hence table creation failed.");
									return "NA";
								}
							}
							sql += ")";
						}
						chk = 1;
					}

					// PMAX repeats the same subpartition set, with names prefixed PMAX_.
					sql += ",\nPARTITION \"PMAX\"";

					if (partitionType.equalsIgnoreCase("RANGE") == true) {
						sql += " VALUES LESS THAN ";
						if (dataType.equalsIgnoreCase("DATE"))
							sql += "(MAXVALUE) ";
						else {
							log.error("Datatype " + dataType + " is not supported.");
							GraceExit(1);
						}
					}

					sql += "\n(";
					// Unlike the monthly loop, NA is returned here when either the normal or the
					// MAX tablespace is absent.
					for (int k = 0; k <= arrayOfSubPartitions.length; k++) {
						int z = 0;
						if (k < arrayOfSubPartitions.length) {
							z = Integer.parseInt(arrayOfSubPartitions[k]);
						}
						String tsSubName = tsName;
						String tsSubNameMax = tsName_max;
						if (existingTS.contains(tsSubName) && k < arrayOfSubPartitions.length) {
							sql = sql + "SUBPARTITION PMAX_S" + (z + 1) + " VALUES LESS THAN ("
									+ (z + 1) + ") " + "TABLESPACE " + tsSubName + "\n";
							if (opt_x == true) {
								sql = sql + compressionClause + "\n";
							}
							if (lobList.size() > 0) {
								for (int j = 0; j < lobList.size(); j++) {
									sql = sql + "LOB (" + lobList.get(j)
											+ ") STORE AS SECUREFILE (TABLESPACE " + tsSubName + ")\n";
								}
							}
							sql = sql + ",\n";
						} else if (existingTS.contains(tsSubNameMax) && k == arrayOfSubPartitions.length) {
							sql = sql + "SUBPARTITION PMAX_SMAX VALUES LESS THAN (MAXVALUE)"
									+ " TABLESPACE " + tsSubNameMax + "\n";
							if (opt_x == true) {
								sql = sql + compressionClause + "\n";
							}
							if (lobList.size() > 0) {
								for (int j = 0; j < lobList.size(); j++) {
									sql = sql + "LOB (" + lobList.get(j)
											+ ") STORE AS SECUREFILE (TABLESPACE " + tsSubNameMax + ")\n";
								}
							}
						} else if (!existingTS.contains(tsSubName) || !existingTS.contains(tsSubNameMax)) {
							log.warn("TableSpace " + tsSubName + " or " + tsSubNameMax
									+ " doesn't exist for " + table_name
									+ ". Hence table creation failed.");
							return "NA";
						}
					}
					sql += ")\n";
					sql += ")";
				}
			}

			log.debug("table sql is " + sql);
		}

		return sql;
	}

	/*
	 * Method to Create SQL for creating secondary indexes according to the
	 * PartitionConfig json file.
	 */
	private ArrayList<String> prepareCreateILMIndex(Table table, String indextablespace, int retention) {
		// Builds a CREATE INDEX for each configured index of the table, plus an ALTER TABLE ...
		// PRIMARY KEY for names ending in P0. Existing unpartitioned indexes are dropped while
		// building, not when the returned statements run.
		log.info("Inside prepare create ILM index");

		ArrayList<String> retSql = new ArrayList<String>();

		for (Index ind : table.getIndexes()) {

			// Names starting with CM_ILM may be absent from the metadata. They are always built as
			// UNIQUE and skip the metadata lookups.
			if (!MIndexes.containsKey(ind.getName()) && !ind.getName().startsWith("CM_ILM")) {
				log.error("Index " + ind.getName() + " is not present in BPFILE");
				GraceExit(1);
			}

			// check if the index is already partitioned
			if (isPartitioned(ind.getName(), "index") == true) {
				// An index is skipped only when its partition count minus two equals the retention
				// passed in. Otherwise it is dropped when unpartitioned and rebuilt.
				int currentIndexPartitionCount = getCurrentPartitionCount(ind.getName(), "index");
				if (currentIndexPartitionCount == retention) {
					log.info("INDEX " + ind.getName() + " is already partitioned. Skipping.");
					continue;
				}

			}

			String sql = "";

			String indLocality = ind.getIndexLocality() == null ? "" : ind.getIndexLocality();

			dropIndexIfPresent(ind, table.getName());

			String unique = "";

			// A non-local index with no tablespace is only logged, and its statement is still
			// built.
			if (!indLocality.equalsIgnoreCase("LOCAL") && isBlank(indextablespace))
				log.error("Couldn't fetch index " + ind.getName() + " tablespace!");

			if (ind.getName().startsWith("CM_ILM")) {
				unique = "UNIQUE";
			} else {
				unique = ((String) MIndexes.get(ind.getName()).get("uniqueness")).equalsIgnoreCase("UNIQUE") ? "UNIQUE"
						: "";
			}

			sql = sql + "CREATE " + unique + " INDEX " + ind.getName() + " ON " + table.getName();

			String index_type = "";

			if (!(ind.getName().startsWith("CM_ILM")))
				index_type = (String) MIndexes.get(ind.getName()).get("index_type");

			// The JSON indexKey takes precedence over the metadata column list. Function-based
			// indexes replace both with column_expression.
			String index_on = ind.getIndexKey() != null ? ind.getIndexKey() : MIndCols.get(ind.getName());

			// Functional Index
			if (index_type.equalsIgnoreCase("FUNCTION-BASED NORMAL"))
				index_on = (String) MIndexes.get(ind.getName()).get("column_expression");

			sql = sql + "(" + index_on + ")";

			// Global indexes other than CM_ILM ones go to the index and IOT tablespace. The
			// locality text, for example LOCAL, follows.
			if (!(ind.getName().startsWith("CM_ILM")) && !indLocality.equalsIgnoreCase("LOCAL"))
				sql = sql + " TABLESPACE " + this.GLOBAL_IDX_IOT_TS_NAME;

			sql = sql + " " + indLocality;

			// Index partitions are named P01 to P0n. RANGE bounds split the key's digit range as
			// for tables, and MAXVALUE goes on the last partition.
			if (ind.getPartitionType() != null) {
				sql = sql + " PARTITION BY " + ind.getPartitionType() + " (" + ind.getPartitionKey() + ")"
						+ "\n(\n";

				int i, cnt = Integer.parseInt(ind.getPartitionCount());

				for (i = 1; i <= cnt; i++) {

					sql = sql + "PARTITION P0" + i;

					if (i < cnt) {
						if (ind.getPartitionType().equalsIgnoreCase("RANGE")) {
							int data_len = this.getDataLength(table.getName(), ind.getPartitionKey());

							long Nines = Long.parseLong(new String(new char[data_len]).replace("\0", "9"));
							long Value = Nines * i / cnt;

							sql = sql + " VALUES LESS THAN ( '" + Value + "' )";
						}
						sql = sql + ",\n";
					}

					if (i == cnt && ind.getPartitionType().equalsIgnoreCase("RANGE"))
						sql = sql + " VALUES LESS THAN (MAXVALUE)";
				}
				sql = sql + "\n)";

			}

			// The JSON compression setting, when present, wins over the -x default.
			if (ind.getIndexCompression() != null)
				sql = sql + " COMPRESS " + ind.getIndexCompression();
			else if (opt_x == true)
				sql = sql + "COMPRESS ADVANCED HIGH";

			// primary key indexes also get their constraint added
			String alterSQL = null;
			// Index names ending in P0 are treated as primary key indexes throughout, so the
			// constraint is added using the index just created.
			if (ind.getName().endsWith("P0")) {
				alterSQL = "\nALTER TABLE " + table.getName() + " ADD CONSTRAINT " + ind.getName()
						+ " PRIMARY KEY(" + index_on + ") USING INDEX";
			}

			retSql.add(sql);

			if (!isBlank(alterSQL)) {
				retSql.add(alterSQL);
			}
		}

		return retSql;
	}

	/* Method to drop existing Indexes - LOCAL,GLOBAL, PRIMARY KEY */
	private void dropIndexIfPresent(Index ind, String table_name) {
		// Drops the index only when it exists for targetUser and has no partitions. A partitioned
		// index is left in place.
		String sql = "";
		String[] arrayContents = null;
		ArrayList<?> arrayref = null;

		sql = "select count(1) from all_indexes where owner='" + this.targetUser + "' and index_name = '"
				+ ind.getName() + "'";
		arrayref = (ArrayList<?>) ExecuteSql(sql, "S");
		arrayContents = (String[]) arrayref.get(0);
		String count = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
		int cnt = Integer.parseInt(count);

		if ((count != null) && (cnt > 0)) {
			boolean isPart = isPartitioned(ind.getName(), "INDEX");

			if (isPart == false) {
				log.info("Index " + ind.getName() + " already exists and is not partitioned. Hence dropping...\t");

				// For a primary key index, the constraint is dropped together with its index
				// through type A, which ExecuteSql runs even without -u.
				if (ind.getName().endsWith("P0")) {
					sql = "ALTER TABLE " + table_name + " DROP PRIMARY KEY DROP INDEX";
					ExecuteSql(sql, "A");
				} else {
					sql = "DROP INDEX " + ind.getName();
					ExecuteSql(sql, "C");
				}
			}
		}
	}

	/* Method to drop the ILM newly created tables */

	private void dropILMTable(String table_name) {
		// Does nothing when the table is absent. CASCADE CONSTRAINTS also removes foreign keys in
		// other tables that point at it.
		if (isTableExist(table_name) == false)
			return;

		log.info("Dropping table " + table_name);

		String dropTablesql = "DROP TABLE " + table_name + "  CASCADE CONSTRAINTS";

		ExecuteSql(dropTablesql, "C");
	}

	/* Method to check if the table is a parent table or not */
	private boolean isParent(String parent_table_name) {
		if (parent_table_name == null) {
			log.error("BLank parent table name passed!");
			GraceExit(1);
		}

		String sql = "";
		String[] arrayContents = null;
		ArrayList<?> arrayref = null;

		// Returns true when CI_MD_MO_TBL lists the name with role flag PRIM. The name is compared
		// exactly, so its case must match the stored value.
		sql = "select count(1) from CI_MD_MO_TBL where tbl_name='" + parent_table_name + "' and tbl_role_flg='PRIM'";
		arrayref = (ArrayList<?>) ExecuteSql(sql, "S");
		arrayContents = (String[]) arrayref.get(0);
		String count = OraDbiHelper.returnBlankIfNull(arrayContents, 0);

		if (Integer.parseInt(count) > 0)
			return true;
		else
			return false;
	}

	/* Method to check if the passed table is partitioned or not */

	private boolean isPartitioned(String name, String type) {
		// The type is compared without regard to case. Callers pass table, index and INDEX.
		String sql = "";
		String[] arrayContents = null;
		ArrayList<?> arrayref = null;

		if (type.equalsIgnoreCase("TABLE"))
			sql = "select count(1) from all_tab_partitions where table_owner='" + this.targetUser
					+ "' and table_name = '" + name + "'";
		else if (type.equalsIgnoreCase("INDEX"))
			sql = "select count(1) from all_ind_partitions where index_owner='" + this.targetUser
					+ "' and index_name = '" + name + "'";

		arrayref = (ArrayList<?>) ExecuteSql(sql, "S");
		arrayContents = (String[]) arrayref.get(0);
		String cnt = OraDbiHelper.returnBlankIfNull(arrayContents, 0);

		// A count of zero, or an empty result, means the object is not partitioned.
		if ((cnt != null) && !cnt.isEmpty()) {
			int count = Integer.parseInt(cnt);

			if (count > 0)
				return true;
			else
				return false;
		} else
			return false;
	}

	/* Method to get the number of partitions on a table in the schema */

	private int getCurrentPartitionCount(String name, String type) {
		// Uses the same dictionary count as isPartitioned, so both see the same partitions.
		String sql = "";
		String[] arrayContents = null;
		ArrayList<?> arrayref = null;

		if (type.equalsIgnoreCase("TABLE"))
			sql = "select count(1) from all_tab_partitions where table_owner='" + this.targetUser
					+ "' and table_name = '" + name + "'";
		else if (type.equalsIgnoreCase("INDEX"))
			sql = "select count(1) from all_ind_partitions where index_owner='" + this.targetUser
					+ "' and index_name = '" + name + "'";

		arrayref = (ArrayList<?>) ExecuteSql(sql, "S");
		arrayContents = (String[]) arrayref.get(0);
		String cnt = OraDbiHelper.returnBlankIfNull(arrayContents, 0);

		if ((cnt != null) && !cnt.isEmpty()) {
			int count = Integer.parseInt(cnt);

			// Subtracts two, so an unpartitioned table gives -2. A monthly table with retention 12
			// and PMAX, which has 14 partitions, gives 12.
			return count - 2;
		} else
			return 0;
	}

	/* Method to check if a table is empty or not, i.e., contains data */

	private boolean isTableEmpty(String table_name) {
		// A table that does not exist counts as empty, which lets performILM create it.
		if (isTableExist(table_name) == false)
			return true;

		String sql = "";
		String[] arrayContents = null;
		ArrayList<?> arrayref = null;

		// rownum <= 1 stops after the first row, so the count is 0 or 1 however large the table
		// is.
		sql = "select count(1) from " + this.targetUser + "." + table_name + " where rownum <= 1";
		arrayref = (ArrayList<?>) ExecuteSql(sql, "S");
		arrayContents = (String[]) arrayref.get(0);
		String cnt = OraDbiHelper.returnBlankIfNull(arrayContents, 0);

		if ((cnt != null) && !cnt.isEmpty()) {
			int count = Integer.parseInt(cnt);

			if (count > 0)
				return false;
			else
				return true;
		} else
			return true;
	}

	/*
	 * Method to check if the passed table exists or not, as we are Drop and
	 * recreatining tables
	 */
	private boolean isTableExist(String table_name) {
		// Looks up the name exactly as given, for targetUser, in all_tables.
		String sql = "select count(1) from all_tables where table_name='" + table_name + "' and owner='"
				+ this.targetUser + "'";
		String[] arrayContents = null;
		ArrayList<?> arrayref = null;

		arrayref = (ArrayList<?>) ExecuteSql(sql, "S");
		arrayContents = (String[]) arrayref.get(0);
		String cnt = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
		int count;

		if (isBlank(cnt))
			return false;
		else
			count = Integer.parseInt(cnt);

		if (count == 0)
			return false;
		else
			return true;
	}

	/* Method to test if the passed string is Blank or not */
	private boolean isBlank(String str) {
		// Text made only of whitespace counts as blank.
		if ((str == null) || str.trim().isEmpty())
			return true;
		return false;
	}

	/*
	 * Method to get the primary key/ constraint for the table.
	 */
	@SuppressWarnings("rawtypes")
	private String getPrimarykey(Object obj) {
		// Returns the primary key name minus its last two characters, so ABCP0 gives ABC. A Table
		// prefers its first JSON index when that name ends in P0, then the CONST entry in MTables.
		// An IOT uses only CONST. Both fall back to the data dictionary.
		String table_name = "", pk_value = "";

		if (obj == null) {
			log.error("Null object passed to getPrimaryKey()");
			GraceExit(1);
		}

		if (obj.getClass().equals(Table.class)) {
			Table table = (Table) obj;
			table_name = table.getName();
			pk_value = table.getIndexes().size() > 0 ? table.getIndexes().get(0).getName() : null;

			// When the first index is not a P0 name, the CONST entry in MTables is used instead,
			// or null when the table has no entry.
			if (pk_value == null || !pk_value.endsWith("P0")) {
				if (MTables.containsKey(table_name))
					pk_value = (String) MTables.get(table_name).get("CONST");
				else
					pk_value = null;
			}

			if (isBlank(pk_value) == false) {
				pk_value = pk_value.substring(0, (pk_value.length() - 2));
				return pk_value;
			}
		} else if (obj.getClass().equals(IOT.class)) {
			table_name = ((IOT) obj).getName();

			if (MTables.containsKey(table_name)) {
				pk_value = (String) MTables.get(table_name).get("CONST");
				if (isBlank(pk_value) == false) {
					pk_value = pk_value.substring(0, (pk_value.length() - 2));
					return pk_value;
				}
			}
		} else {
			log.error("Invalid object passed to get pk value Please pass IOT or Table...\nExiting...");
			GraceExit(1);
		}

		// In case the PK value is not found in Meta data, fetch from DB
		String sql = "";
		String[] arrayContents = null;
		ArrayList<?> arrayref = null;

		// Takes the part of the primary key index name before P0. It returns null when the table
		// has no primary key constraint.
		sql = "select substr(index_name,0,instr(index_name,'P0',1,1) -1) from all_constraints where table_name ='"
				+ table_name + "' and constraint_type = 'P'";
		arrayref = (ArrayList<?>) ExecuteSql(sql, "S");

		if (arrayref.isEmpty())
			return null;

		arrayContents = (String[]) arrayref.get(0);
		pk_value = OraDbiHelper.returnBlankIfNull(arrayContents, 0);
		// The result is stored back with P0 appended, so the next call finds it in MTables.
		MTables.get(table_name).put("CONST", pk_value + "P0");

		return pk_value;
	}

	/* Method to get the column/field length for a column of the table */

	private int getDataLength(String table_name, String col_name) {
		// A blank column name gives length 0.
		if (isBlank(col_name))
			return 0;

		String len = null;

		if (MTabCols.containsKey(table_name + "." + col_name)) {
			len = (String) MTabCols.get(table_name + "." + col_name).get("presca");
		}

		// presca text such as (10) gives 10 once its first and last characters are dropped.
		// Without presca, Data_Length from the dictionary is used, and blank text gives 0.
		if ((len != null) && (len != "")) {
			len = len.substring(1, len.length() - 1);
			return Integer.parseInt(len);
		} else {
			String cntSql = "select Data_Length from all_tab_columns where owner='" + this.targetUser
					+ "' and column_name='" + col_name + "' and table_name='" + table_name + "'";

			String[] cntContents = (String[]) ((ArrayList<?>) ExecuteSql(cntSql, "S")).get(0);
			len = OraDbiHelper.returnBlankIfNull(cntContents, 0);

			if (isBlank(len))
				return 0;
			else
				return Integer.parseInt(len);
		}
	}

	/* Method to Determine the Table retention period */

	private int determineRetention(Table mo_table, String owner_flag) {
		// Gives the retention in months. A retention-file entry whose product key matches the
		// owner flag, ignoring case and outer spaces, takes priority. When none matches, or it
		// holds 0, the table's retentionPeriod is used, and 0 results when neither is set.
		int retention = 0;

		if (this.tasData == null) {
			String ret = mo_table.getRetentionPeriod();
			if (ret != null)
				retention = Integer.parseInt(ret.trim());

		} else {
			if (retention == 0) {
				// Stops at the first matching product, so a later entry with the same flag is not
				// used.
				List<ProductData> productDataList = this.tasData.getProductData();
				for (ProductData productData : productDataList)
					if (productData.getProductOwnerFlag().trim().equalsIgnoreCase(owner_flag.trim())) {
						retention = Integer.parseInt(productData.getRetentionInMonths().trim());
						break;
					}

				if (retention == 0) {
					String ret = mo_table.getRetentionPeriod();
					if (ret != null)
						retention = Integer.parseInt(ret);
				}
			}
		}

		log.info("product owner flag is: " + owner_flag + " and corresponding retention period is: "
				+ retention + "\n");

		return retention;
	}

	/*
	 * Method to validate/print the commands passed and also to execute create
	 * table/index SQL statements
	 */
	private Object ExecuteSql(String stmt, String stmttype) {
		// The statement type selects the action. S returns rows, CT commits, A runs with
		// auto-commit off, and any other type runs only with -u. Blank text, an ignored error or a
		// statement skipped without -u each returns without throwing.
		ResultSet rs = null;
		ArrayList<String[]> aList = new ArrayList<String[]>();
		String selectedRow[] = null;

		// A blank statement returns null without running anything, except CT, which needs no text.
		if (isBlank(stmt) && !stmttype.equals("CT")) {
			log.info("Nothing to run.");
			return null;
		}

		log.info("Running:");
		log.info((stmttype.equalsIgnoreCase("CT")) ? "COMMIT TRANSACTION" : stmt);

		try {
			// S returns one String[] per row, with nulls turned into empty strings. Callers read
			// row 0, column 0 for single-value counts.
			if (stmttype.equals("S")) {
				rs = statement.executeQuery(stmt);
				ResultSetMetaData rsmeta = rs.getMetaData();
				int colCount = rsmeta.getColumnCount();

				while (rs.next()) {
					selectedRow = new String[colCount];
					for (int i = 0; i < colCount; i++) {
						selectedRow[i] = rs.getString(i + 1);

						if (selectedRow[i] == null)
							selectedRow[i] = "";
					}
					aList.add(selectedRow);
				}
				rs.close();
				return aList;
			} else if (stmttype.equals("CT")) {
				// Commits whatever the shared connection has pending.
				conn.commit();
				log.info("\n--Transaction Committed\n");
				return null;
			} else if (stmttype.equals("A")) {
				// Auto-commit stays off on the shared connection after this call, for every later
				// statement.
				conn.setAutoCommit(false);
				rs = statement.executeQuery(stmt);
				log.debug("\n--Transaction Committed\n");
				return null;
			} else if (opt_u) {
				// With -u, SELECT text returns its rows, and any other statement returns a
				// one-element array holding the update count.
				int noOfRows = 0;
				if (stmt.toUpperCase().trim().startsWith("SELECT")) {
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
					return new String[] { new StringBuilder().append(noOfRows).toString() };
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();

			if (e instanceof SQLRecoverableException)
				// connection-level errors end the run
				GraceExit(1);

			// The driver's error code is matched as plain decimal text. For example, error 955 is
			// looked up as 955.
			String errorCode = Integer.toString(e.getErrorCode());

			if (IgError.containsKey(errorCode)) {
				// Matches by substring, then sets the flag for a primary key drop or an index drop
				// and carries on.
				if (errorCode.contains("2429")) {
					log.info("Ignorable error occurred while executing SQL: " + "StmtType-" + stmttype + ", Stmt-"
							+ stmt);
					this.DropPrimKey = true; // flag to indicate that the Primary key constraint is to be dropped
					log.info("Ingoring: ORA-02429. Will try again after dropping primary key\n");
				} else if (errorCode.contains("955")) {
					log.info("Ignorable error occurred while executing SQL: " + "StmtType-" + stmttype + ", Stmt-"
							+ stmt);
					this.dropIndexFirst = true; // flag to indicate that the Index should be dropped
					log.info("Ingoring: ORA-00955. Will try again after dropping existing index\n");
				} else {
					log.warn("Ignorable error occurred while executing SQL: " + "StmtType-" + stmttype + ", Stmt-"
							+ stmt);
					log.warn("WARNING: " + e.getErrorCode() + IgError.get(errorCode) + " occured - Ignoring it");
				}
			} else {
				// An error not listed in IgError is counted and logged, then ends the run.
				this.sqlErrorsCount++;
				log.error("Error while executing SQL: " + "StmtType-" + stmttype + ", Stmt-" + stmt);
				log.error(e.getMessage(), e);
				GraceExit(1);
			}
		}
		// Reached after an ignored error, or when a create-type statement is skipped because -u is
		// off.
		return new String[] { "" };
	}

	/*
	 * Method to connect to the database and load the connection objects and default
	 * statements
	 */
	private void connectToDbs() {
		// Splits opt_d into user, password, database and an optional schema. It then opens the
		// JDBC connection and the shared Statement that every ExecuteSql call uses. A connection
		// failure ends the run.
		log.info("Connecting to DB: ");

		String[] targetInfo = opt_d.split(",");
		targetUser = targetInfo[0];
		targetPwd = targetInfo[1];
		targetDbName = targetInfo[2];

		// When the fourth part is absent, the user doubles as the schema. When it contains 1521:,
		// only the text after that marker is kept.
		if (OraDbiHelper.returnBlankIfNull(targetInfo, 3).equalsIgnoreCase(""))
			targetSchema = targetUser;
		else {
			targetSchema = targetInfo[3];
			if (targetSchema.indexOf("1521:") != -1)
				targetSchema = targetSchema.substring(targetSchema.indexOf("1521:") + 5);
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

	/* Method GraceExit() */
	private void GraceExit(int Stat) {
		// Statuses 0 and 2 disconnect and return, so the caller continues. Any other status
		// disconnects with error status 1 and exits the JVM with 1, even when disconnecting
		// throws. Every call in this class passes 1.
		try {
			if (Stat == 0) {
				// Status is OK
				log.info("\nProcess Completed Sucessfully, Now Exiting ...\n");
				OraDbiHelper.disconnectFromDb(conn, log, 0);
				return;
			} else if (Stat == 2) {
				// Status is OK
				OraDbiHelper.disconnectFromDb(conn, log, 0);
				return;
			} else {
				// Stat !=0, means some Errorneous condition occured
				log.error("--Error Occured, Process being aborted ...");
				OraDbiHelper.disconnectFromDb(conn, log, 1);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		System.exit(1);
	}

	/* Method to enter the Interactive Mode - when the '-d' option is not passed */
	private void IntMode() {
		// Builds opt_d as user,password,database,schema from prompts. The password comes through
		// the helper's password prompt rather than the console reader. An IOException is only
		// logged, leaving opt_d as far as it got.
		String opt = "";

		try {
			if (opt_d == null) {
				log.info("\nEnter the application schema owner or the user with DBA role in the database: ");
				opt = in.readLine();
				opt_d = opt;
				opt = "";

				log.info("\nEnter the password for the " + opt_d + " user: ");
				opt = new String(OraDbiHelper.askAndGetPassword(
						"\nEnter the password for the " + opt_d + " user : "));
				opt_d += ("," + opt);
				opt = "";

				log.info("\nEnter the name of the Oracle database: ");
				opt = in.readLine();
				opt_d += ("," + opt);
				opt = "";

				log.info("\nEnter the schema name: ");
				opt = in.readLine();
				opt_d += ("," + opt);
				opt = "";
			}

		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

}
