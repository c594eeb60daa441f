/*
 * Estimates the disk space a zip archive needs once expanded by summing the uncompressed sizes of
 * its entries. Nested zip archives, and jars whose path matches the FW.V pattern, are copied to
 * temporary files and measured by recursion, so their contents are counted as well. main takes the
 * archive path as its first argument and logs the total.
 */
package com.oracle.ouaf.oem.common;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CalcDisk {

	Logger log = LoggerFactory.getLogger(getClass().getName());

	public static void main (String[] args) {
		long size =  new CalcDisk().getUncompressedSize(args[0]);
		Logger log = LoggerFactory.getLogger("CalcDisk");
		log.info ("Estimated size on disk: " + size);
	}

	/**
	 * On any exception the stack trace is printed and the sum gathered so far is returned, so an
	 * unreadable or missing archive yields 0.
	 */
	public long getUncompressedSize (String zipPath) {

		ZipFile zipfile = null;
		long size = 0;
		final int BUFFER = 2048;

		try {

			BufferedInputStream bis =null;
			Vector<String> zipList = new Vector<String>();
			Vector<String> jarList = new Vector<String>();
			zipfile = new ZipFile (zipPath);
			Enumeration zipEnum = zipfile.entries();
			while (zipEnum.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) zipEnum.nextElement();
				// ZipEntry.getSize reports -1 when an entry's size is not recorded, and that value
				// is added as is.
				size += entry.getSize();
				String entryName = entry.getName();

				// The match is case-insensitive, so an entry such as "LIB.ZIP" also counts as a
				// nested archive.
				Pattern pattern = Pattern.compile("^.*\\.zip$", Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(entryName);
				if (matcher.matches()) {
					int count=0;
					zipList.add(entryName);
					bis = new BufferedInputStream(zipfile.getInputStream(entry));
					String tmpFileName = "_temp" + System.nanoTime();
					File tmpFile = File.createTempFile(tmpFileName, "zip");
					// Temporary copies are removed only when the JVM exits, so each one stays on
					// disk for the rest of the run.
					tmpFile.deleteOnExit();
					byte data[] = new byte [BUFFER];
					FileOutputStream fos = new FileOutputStream(tmpFile);
					BufferedOutputStream dest =
							new BufferedOutputStream(fos, BUFFER);
					while ((count = bis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
					bis.close();
					fos.close();

					// A nested archive adds both its own entry size and its contents; for example,
					// a 100-byte a.zip holding 300 bytes of files adds 100 + 300 = 400.
					long innerSize = getUncompressedSize(tmpFile.toString());
					log.debug ("File: "+ entryName + " Size: "+ innerSize);
					size += innerSize;
				}

				// A slash is required before FW.V, so "lib/fw.v4.jar" matches but a root-level
				// "FW.V4.jar" does not.
				pattern = Pattern.compile("^.*\\/FW\\.V.*\\.jar$", Pattern.CASE_INSENSITIVE);
				matcher = pattern.matcher(entryName);
				if (matcher.matches()) {
					int count=0;
					jarList.add(entryName);
					bis = new BufferedInputStream(zipfile.getInputStream(entry));
					String tmpFileName = "_temp" + System.nanoTime();
					File tmpFile = File.createTempFile(tmpFileName, "jar");
					tmpFile.deleteOnExit();
					byte data[] = new byte [BUFFER];
					FileOutputStream fos = new FileOutputStream(tmpFile);
					BufferedOutputStream dest =
							new BufferedOutputStream(fos, BUFFER);
					while ((count = bis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
					bis.close();
					fos.close();

					long innerSize = getUncompressedSize(tmpFile.toString());
					log.debug ("File: "+ entryName + " Size: "+ innerSize);
					size += innerSize;
				}
			}

			Iterator zipIterator = zipList.iterator();
			while(zipIterator.hasNext()) {
				String zipListName = (String)zipIterator.next();
			}

			Iterator jarIterator = jarList.iterator();
			while(jarIterator.hasNext()) {
				String jarName = (String)jarIterator.next();
				log.debug ("jar: " + jarName);
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return size;
	}
}
