/*
 * Runs the patch program from the command line and supplies the real JDBC commit, file, log, help
 * and exit behaviour for the hooks it overrides from AbstractPatch. main builds one instance and
 * passes the arguments unchanged to run.
 */
package com.oracle.ouaf.database.patch;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.SQLException;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/**
 * The patch program: applies the single fixes and rollups of a patch list to the target schema.
 */
public class OUAFPatch extends AbstractPatch {

	public static void main(String[] args) {
		new OUAFPatch().run(args);
	}

	/**
	 * A failed commit is only logged and the method returns normally; connectionCommit below is
	 * the variant that lets the SQLException reach its caller.
	 */
	@Override
	void commit() {
		try {
			conn.commit();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	void connectionCommit() throws SQLException {
		conn.commit();
	}

	@Override
	Writer createLogWriter(String fileName) throws IOException {
		return new FileWriter(fileName);
	}

	/**
	 * Ends the JVM at once with this status, so no code after the call runs and the status becomes
	 * the process exit code.
	 */
	@Override
	void exitWithError(int status) {
		System.exit(status);
	}

	@Override
	FileInputStream openFileInputStream(String fileName) throws FileNotFoundException {
		return new FileInputStream(fileName);
	}

	@Override
	BufferedReader openFileBufferedReader(String fileName) throws FileNotFoundException {
		return PatchHelper.openFileBufferedReader(fileName);
	}

	@Override
	void printHelp(Options options, int width, String header, String footer, int leftPad, int descPad,
			boolean autoUsage, OutputStream out) {
		PrintWriter writer = new PrintWriter(out);
		// The usage line takes the runtime class's simple name, which is why the help starts with
		// "usage: OUAFPatch".
		new HelpFormatter().printHelp(writer, width, getClass().getSimpleName(), header, options, leftPad, descPad,
				footer, autoUsage);
		// Flushes without closing, so the stream passed in, such as standard output, stays open.
		writer.flush();
	}
}
