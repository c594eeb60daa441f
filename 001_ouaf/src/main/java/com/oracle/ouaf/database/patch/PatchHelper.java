package com.oracle.ouaf.database.patch;

import com.oracle.ouaf.oem.util.DatabaseUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

/**
 * Static helpers of the patch program.
 */
final class PatchHelper {

	private PatchHelper() {
	}

	/**
	 * Decrypt's the password string if it is encrypted
	 */
	static String DecryptPswd(String pswd) {
		return DatabaseUtil.DecryptPswd(pswd);
	}

	/**
	 * No charset is given, so the file is decoded with the JVM's default charset.
	 */
	static BufferedReader openFileBufferedReader(String fileName) throws FileNotFoundException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
	}

	static boolean isWindows() {
		// Named in full because this class would otherwise mean the OUAFPatch of this package.
		return com.oracle.ouaf.oem.patch.OUAFPatch.isWindows();
	}
}
