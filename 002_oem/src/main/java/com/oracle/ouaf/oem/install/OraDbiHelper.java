/*
 * Static helpers shared by the install tools: one shared reader over standard input, small null
 * and blank helpers, a timestamp formatter, prompts for passwords, command-line help output and a
 * case-insensitive lookup of a file in the working directory. Its database helpers work as a pair:
 * createJDBCConnection opens an Oracle connection with auto-commit turned off, and
 * disconnectFromDb later ends that transaction with a commit or a rollback before closing.
 * ExecutePrepSql binds many rows of text values to one prepared statement according to one-letter
 * type codes, optionally sending them in batches of 100.
 */
package com.oracle.ouaf.oem.install;

import com.norritec.shared.logging.Logger;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class OraDbiHelper {

	// The one reader over standard input that every prompt of the tools reads from: a second
	// buffered reader would lose the lines the first one has already taken in.
	public static final BufferedReader STDIN = new BufferedReader(new InputStreamReader(System.in));
	
	public static boolean isNull(Object object) {
		if (object == null) {
			return true;
		}
		return false;
	}

	// Gives element i when the array is long enough, else an empty string; with a two-element
	// array, i = 2 yields "".
	public static String returnBlankIfNull(String[] a_file, int i) {
			if (a_file.length > i) {
	            return a_file[i];
	        } else {
	            return "";
	        }
	}
	
	// Gives the text "NULL" for a null object, the same marker ExecutePrepSql turns back into a
	// SQL null.
	public static Object returnNullStringIfNullObject(Object o) {
		if (o == null)
			return "NULL";
		return o;
	}
	
	// A new formatter on each call, since SimpleDateFormat keeps internal state; the pattern
	// matches the 'MM-DD-YYYY HH24:MI:SS' mask that OraSFLog hands to to_date.
	public static String GetCurrDTTM () {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss"); 
		return sdf.format(new Date());
	}
	
	// Returns null only when the Oracle driver class cannot be loaded; a failed connect is logged
	// and rethrown. Auto-commit is off, so the caller must commit or roll back, as
	// disconnectFromDb does.
	public static Connection createJDBCConnection(String USERNAME, String PASSWORD, String DbName, Logger log) throws SQLException {
		Connection conn = null;
		log.info("\n\nConnecting to the Target Database as user " + USERNAME);
		log.debug("\nUser Name      : " + USERNAME);
		log.debug("\nDatabase Name  : " + DbName + "\n");
		Properties connectionProps = new Properties();
		connectionProps.put("user", USERNAME);
		connectionProps.put("password", PASSWORD);
		// get database connection
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
		} catch (ClassNotFoundException e) {
			log.error(e.getMessage(), e);
			return null;
		}

		try {
			conn = DriverManager.getConnection(DbName, connectionProps);
			conn.setAutoCommit(false);
			log.info("The driver is " + conn.getMetaData().getDriverVersion());
			log.info("The DBMS is " + conn.getMetaData().getDatabaseProductVersion());
		} catch (SQLException e) {
			log.error("\nCouldn't connect to database " + DbName + " " + USERNAME + " with the given password: ");
			log.error(e.getMessage(), e);
			throw e;
		}

		return conn;
	}
	
	// HelpFormatter gets a width of 100, a left pad of 3, a description pad of 5 and an automatic
	// usage line; closing the writer flushes the text and also closes out.
	public static void printHelp(Options options, OutputStream out, String className) {
        final PrintWriter writer = new PrintWriter(out);
        final HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(writer,
                100,
                "java OraDBI",
                className + " Help",
                options,
                3,
                5,         
                "End of OraDBI Help  ",
                true);
        writer.close();
    }
	
	// With a console the password is read without echo; without one, as when input is redirected,
	// the prompt is printed and the line comes from the shared STDIN reader.
	public static String askAndGetPassword(String Question) throws IOException {
		Console con = System.console();
		if (con == null) {
			System.out.println(Question);
			return(STDIN.readLine());
		} else
			return (new String(con.readPassword(Question)));
	}
	
	// Returns the working-directory entry whose name equals filename ignoring case, spelled as on
	// disk, so "input.txt" finds "INPUT.TXT"; a null or empty name, or no match, gives "Not
	// Found".
	public static String getRealFileName(String filename) {
		String currFile;
		if (filename == null || filename.isEmpty())
			return "Not Found";
		String[] listOfAllFiles = new File(".").list();
		for (String file : listOfAllFiles) {
			currFile = (String) file;
			if (currFile.equalsIgnoreCase(filename))
				return currFile;
		}
		return "Not Found";
	}
	
	// RollComm 1 rolls back and any other value commits; OraSFLog passes its exit status, so 0 and
	// 2 commit and 1 rolls back. Errors are logged, not thrown.
	public static void disconnectFromDb(Connection conn, Logger log, int RollComm) {
		if (conn == null) return;
		try {
			if (RollComm == 1) conn.rollback();
			else conn.commit();
			conn.close();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
		return;
	}
	
	// Returns {"0"} on success, {"1"} after a non-recoverable SQLException, and null after a date
	// parse failure, a zero row count in a batch or a recoverable SQLException. Statements run
	// only when opt_u is set; otherwise each row's values are bound and then replaced by the next
	// row's.
	public static String[] ExecutePrepSql(Connection conn, boolean opt_u, Logger log, String stmt, Set<ArrayList<String>> bindValuesForAllRows, ArrayList<String> bindDataTypes) {
		log.debug("\n" + stmt + ";\n");
		try {
			PreparedStatement genericStmt = conn.prepareStatement(stmt);
			int batchStartsFrom = 0;
			for (ArrayList<String> bindValues : bindValuesForAllRows) {
				for (int i = 0; i < bindValues.size(); i++) {
					// Text codes C, V, L and X arrive as quoted SQL literals: the outer quotes are
					// cut and doubled quotes undone, so 'IT''S' binds as IT'S. An unquoted NULL
					// binds a SQL null.
					if (bindDataTypes.get(i).equals("C") || bindDataTypes.get(i).equals("V") || bindDataTypes.get(i).equals("L") || bindDataTypes.get(i).equals("X")) {
						if (!bindValues.get(i).equals("NULL"))
							genericStmt.setString(i + 1, bindValues.get(i).substring(1, bindValues.get(i).length() - 1).replaceAll("''", "'"));
						else
							genericStmt.setString(i + 1, null);
					} else if(bindDataTypes.get(i).equals("N")) {
						// Numbers are parsed as BigDecimal, keeping their exact digits; the NULL
						// marker binds a typed null.
						if (!bindValues.get(i).equals("NULL"))
							genericStmt.setBigDecimal(i + 1, new java.math.BigDecimal(bindValues.get(i)));
						else
							genericStmt.setNull(i + 1, Types.INTEGER);
					} else if (bindDataTypes.get(i).equals("D")) {
						if (!bindValues.get(i).equals("NULL")) {
                            Date date = null;
                            java.sql.Date sqldate = null;
							try {
						          // Dates arrive quoted as fourteen digits: day, month, year,
						          // hour, minute and second.
						          SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmmss");
						          date = (Date)formatter.parse(bindValues.get(i).substring(1, bindValues.get(i).length() - 1));
						          sqldate = new java.sql.Date(date.getTime());
				            } catch (ParseException pe) {
                                  log.error("Error parsing string " + bindValues.get(i) + " as date. Exception is " + pe.getMessage(), pe);
                                  return null; 
		            		}
							genericStmt.setDate(i + 1, sqldate);
						}
						else
							genericStmt.setDate(i + 1, null);
					} else {
						// Any other type code binds the value as written, quotes included.
						if (!bindValues.get(i).equals("NULL"))
							genericStmt.setString(i + 1, bindValues.get(i));
						else
							genericStmt.setString(i + 1, null);
					}
				}
				// Rows are sent every 100; with 250 rows, two batches of 100 go out here and the
				// last 50 at the flush below.
				if (opt_u) {
					genericStmt.addBatch();
					if (++batchStartsFrom == 100) {
						int[] batchResults = genericStmt.executeBatch();
						for (int j = 0; j < batchResults.length; j++) {
							// A count of 0 means no row was affected, which aborts the run unless
							// the statement starts with lowercase "delete", where no matching rows
							// is accepted.
							if (batchResults[j] == 0 && !stmt.startsWith("delete")) {
								log.error(stmt + " SQL has failed , so aborting the process ...");
								return null;
							}
						}
						batchStartsFrom = 0;
					}
				}
			}
			// Sends the rows left over after the last full batch of 100.
			if (opt_u && batchStartsFrom != 0) {
				int[] batchResults = genericStmt.executeBatch();
				for (int j = 0; j < batchResults.length; j++) {
					if (batchResults[j] == 0 && !stmt.startsWith("delete")) {
						log.error(stmt + " SQL has failed , so aborting the process ...");
						return null;
					}
				}
			}
			genericStmt.close();
			log.debug("\n" + stmt + "; ENDED \n");
		} catch (SQLException e) {
			log.error("\n Error while executing SQL Stmt: " + stmt + ";\n");
			log.error(e.getMessage(), e);
			// A recoverable error, one tied to the connection, returns null; any other returns
			// {"1"}.
			if (e instanceof SQLRecoverableException)
				return null;
			else
				return new String[] { "1" };
		}
		return new String[] { "0" };
	}

}
