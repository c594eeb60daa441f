package com.oracle.ouaf.database.patch;

import java.io.Console;
import java.util.regex.Pattern;

/**
 * Values shared by the patch program: the file separator, the system console (null when there is
 * none) and the two forms of the database connection string.
 */
final class Constants {
	/**
	 * Read once at class load, so paths are joined with the separator of the platform the JVM runs
	 * on.
	 */
	static final String DIR_SEPARATOR = System.getProperty("file.separator");
	/**
	 * Also read once at class load; code that prompts through it must handle null.
	 */
	static final Console CONSOLE = System.console();
	// db_host:db_port:db_sid
	static final Pattern SID_PATTERN = Pattern.compile("[^:/\\s]+:\\d+:[^:/\\s]+");
	// //db_host:db_port/db_service
	static final Pattern SERVICE_PATTERN = Pattern.compile("//[^:/\\s]+:\\d+/[^:/\\s]+");

	private Constants() {
	}
}
