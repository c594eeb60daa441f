/*
 * Builds storage clause text for database objects from two XML documents, and turns rule lists
 * into SQL filter fragments. AddStorageInfo walks the option names listed for an object type in
 * StorageOpts_Ref. When Storage_Ref defines the object, it seeds a template from
 * STORAGE_SEMANTICS, then fills or removes each [option] placeholder and caches the text in
 * TableSQLExt. Both documents must be loaded before it runs, and dbversion decides through
 * checkdbopts how LOB options are handled. The inclusion helpers build LIKE clauses from MRule, or
 * from MRule_m for CM data loads, and isExcluded matches a name against a quoted list.
 */
package com.oracle.ouaf.oem.install;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OraSchUpg {
	/**
	 * Compared by exact string equality against each comma-separated DBVER entry in checkdbopts; a
	 * null value matches no entry.
	 */
	String dbversion;
	/**
	 * Cache of storage text keyed by parent object name. For LOBs the inner map holds "LOB" mapped
	 * to a column-name-to-template map; otherwise it holds the object type mapped to its template.
	 * The inner maps are raw, so every read casts.
	 */
	HashMap<String, HashMap> TableSQLExt = new HashMap<String, HashMap>();
	/**
	 * Rule key to comma-separated list; items are pasted verbatim into LIKE clauses or compared
	 * with a single-quoted name, so each item carries its own quotes.
	 */
	HashMap<String, String> MRule = new HashMap<String, String>();
	/**
	 * Fallback lists, read by the inclusion helpers only when MRule lacks the key and isLoadCMData
	 * is true.
	 */
	HashMap<String, String> MRule_m = new HashMap<String, String>();
	/**
	 * Definitions document, queried under /STORAGE_DEFINITIONS by object type and name, or by
	 * TABLE/<table>/LOB/<column>.
	 */
	Document Storage_Ref;
	/**
	 * Options document, queried under /STORAGE_OPTS for option names, each option's TYPE, RSTR,
	 * DBVER and value children, and the STORAGE_SEMANTICS templates.
	 */
	Document StorageOpts_Ref;
	ArrayList<String> TABLES_WITH_TRIGGERS_DIABLED = new ArrayList<String>();

	Logger log = LoggerFactory.getLogger(getClass().getName());

	/**
	 * Builds the storage text for one object and stores it in TableSQLExt. pobjname is the parent
	 * object, the table for LOBs, and cobjname the LOB column, which is only read when object_type
	 * is LOB. An XPath error is logged, and the final cleanup pass after the try still runs.
	 */
	private void AddStorageInfo(String object_type, String pobjname, String cobjname) {
		// Add Storage Options
		String storagestr = "";
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			String expression = "/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type;
			XPathExpression expr = xpath.compile(expression);
			NodeList objTypeNodes = (NodeList) expr.evaluate(this.StorageOpts_Ref, XPathConstants.NODESET);
			if (objTypeNodes.getLength() > 0) {
				// Only the first matching node is used; its element children name the options, and
				// text or comment nodes are skipped below.
				objTypeNodes = objTypeNodes.item(0).getChildNodes();
				for (int i = 0; i < objTypeNodes.getLength(); i++) {
					if (!(objTypeNodes.item(i) instanceof Element)) {
						continue;
					}
					String opt = objTypeNodes.item(i).getNodeName();
					if (object_type.equals("LOB")) {
						expression = "/STORAGE_DEFINITIONS/TABLE/" + pobjname + "/LOB/" + cobjname;
						expr = xpath.compile(expression);
						NodeList nodeList = (NodeList) expr.evaluate(Storage_Ref, XPathConstants.NODESET);
						if (nodeList.getLength() > 0) {
							Object found = this.TableSQLExt.get(pobjname);
							// Seeds the column template only when the column is defined and
							// nothing is cached yet, so later calls keep the partly filled text.
							// The put replaces the table's whole inner map with one holding just
							// this column.
							if (found == null || ((HashMap) found).get("LOB") == null
									|| ((HashMap) ((HashMap) found).get("LOB")).get(cobjname) == null) {
								HashMap<String, String> entry = new HashMap<String, String>();
								expression = "/STORAGE_OPTS/STORAGE_SEMANTICS/LOB";
								expr = xpath.compile(expression);
								String value = (String) expr.evaluate(StorageOpts_Ref, XPathConstants.STRING);
								entry.put(cobjname, value);
								HashMap<String, HashMap> entry2 = new HashMap<String, HashMap>();
								entry2.put("LOB", entry);
								TableSQLExt.put(pobjname, entry2);
							}
						}

						expression = "/STORAGE_DEFINITIONS/TABLE/" + pobjname + "/LOB/" + cobjname + "/" + opt;
						expr = xpath.compile(expression);
						String eval = (String) expr.evaluate(Storage_Ref, XPathConstants.STRING);
						// A blank value means the option is not set for this column, and the else
						// branch removes its placeholder.
						if (eval != null && !eval.trim().equals("")) {
							expression = "/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/TYPE";
							expr = xpath.compile(expression);
							String eval2 = (String) expr.evaluate(StorageOpts_Ref, XPathConstants.STRING);

							// STRING options render as keyword plus value: RSTR "X" with value "Y"
							// gives " X Y ". Other types use the value as the name of a child
							// under the option and take that child's text.
							if (eval2.equals("STRING")) {
								expression = "/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/RSTR";
								expr = xpath.compile(expression);
								String eval3 = (String) expr.evaluate(StorageOpts_Ref, XPathConstants.STRING);
								storagestr = " " + eval3 + " " + eval + " ";
							}
							if (!eval2.equals("STRING")) {
								expression = "/STORAGE_DEFINITIONS/TABLE/" + pobjname + "/LOB/" + cobjname + "/" + opt;
								expr = xpath.compile(expression);
								String eval4 = (String) expr.evaluate(Storage_Ref, XPathConstants.STRING);
								if (eval4 != null && !eval4.trim().equals("")) {
									expression = "/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/" + eval4;
									expr = xpath.compile(expression);
									String eval5 = (String) expr.evaluate(StorageOpts_Ref, XPathConstants.STRING);
									storagestr = " " + eval5 + "  ";
								}
							}
							expression = "/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/DBVER";
							expr = xpath.compile(expression);
							String eval6 = (String) expr.evaluate(StorageOpts_Ref, XPathConstants.STRING);
							// checkdbopts returns 0 when dbversion is absent from the DBVER list.
							// The template then gets [COLUMN] replaced by the column name and
							// [opt] by storagestr; otherwise [opt] is removed.
							if (checkdbopts(eval6) == 0) {
								String value = (String) ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
								if (value != null && !value.trim().equals("")) {
									value = value.replaceAll("\\[COLUMN\\]", cobjname);
									// storagestr serves as a regex replacement, so a $ or
									// backslash in it is read as a group reference or escape.
									value = value.replaceAll("\\[" + opt + "\\]", storagestr);
									HashMap<String, String> entry = new HashMap<String, String>();
									entry.put(cobjname, value);
									HashMap<String, HashMap> entry2 = new HashMap<String, HashMap>();
									entry2.put("LOB", entry);
									this.TableSQLExt.put(pobjname, entry2);
								}
							} else {
								// clear the setting
								if (((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname) != null) {
									String value = (String) ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
									if (value != null && !value.trim().equals("")) {
										value = value.replaceAll("\\[" + opt + "\\]", "");
										HashMap<String, String> entry = new HashMap<String, String>();
										entry.put(cobjname, value);
										HashMap<String, HashMap> entry2 = new HashMap<String, HashMap>();
										entry2.put("LOB", entry);
										this.TableSQLExt.put(pobjname, entry2);
									}
								}
							}
						} else {
							// clear the placeholder
							Object found = this.TableSQLExt.get(pobjname);
							if (found != null) {
								found = ((HashMap) found).get("LOB");
							}
							if (found != null) {
								found = ((HashMap) found).get(cobjname);
							}
							if (found != null) {
								if (((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname) != null) {
									String value = (String) ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
									if (value != null && !value.trim().equals("")) {
										value = value.replaceAll("\\[" + opt + "\\]", "");
										HashMap<String, String> entry = new HashMap<String, String>();
										entry.put(cobjname, value);
										HashMap<String, HashMap> entry2 = new HashMap<String, HashMap>();
										entry2.put("LOB", entry);
										this.TableSQLExt.put(pobjname, entry2);
									}
								}
							}
						}
					} else {
						expression = "/STORAGE_DEFINITIONS/" + object_type + "/" + pobjname;
						expr = xpath.compile(expression);
						NodeList nodeList = (NodeList) expr.evaluate(Storage_Ref, XPathConstants.NODESET);
						Object found = this.TableSQLExt.get(pobjname);
						if (found != null) {
							found = ((HashMap) found).get(object_type);
						}
						// Seeded from STORAGE_SEMANTICS/<type> only the first time, stored under
						// the object type itself.
						if (nodeList.getLength() > 0) {
							if (found == null) {
								HashMap<String, String> entry = new HashMap<String, String>();
								expression = "/STORAGE_OPTS/STORAGE_SEMANTICS/" + object_type;
								expr = xpath.compile(expression);
								String value = (String) expr.evaluate(StorageOpts_Ref, XPathConstants.STRING);
								entry.put(object_type, value);
								this.TableSQLExt.put(pobjname, entry);
							}
						}

						expression = "/STORAGE_DEFINITIONS/" + object_type + "/" + pobjname + "/" + opt;
						expr = xpath.compile(expression);
						String eval = (String) expr.evaluate(Storage_Ref, XPathConstants.STRING);
						if (eval != null && !eval.equals("")) {
							expression = "/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/TYPE";
							expr = xpath.compile(expression);
							String value = (String) expr.evaluate(StorageOpts_Ref, XPathConstants.STRING);
							if (value.equals("STRING")) {
								expression = "/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/RSTR";
								expr = xpath.compile(expression);
								String value2 = (String) expr.evaluate(StorageOpts_Ref, XPathConstants.STRING);

								expression = "/STORAGE_DEFINITIONS/" + object_type + "/" + pobjname + "/" + opt;
								expr = xpath.compile(expression);
								String value3 = (String) expr.evaluate(Storage_Ref, XPathConstants.STRING);
								if (!value3.equals("")) {
									storagestr = " " + value2 + " " + value3 + " ";
								} else {
									storagestr = " ";
								}
							}

							expression = "/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/TYPE";
							expr = xpath.compile(expression);
							String value4 = (String) expr.evaluate(StorageOpts_Ref, XPathConstants.STRING);
							if (!value4.equals("STRING")) {
								expression = "/STORAGE_DEFINITIONS/" + object_type + "/" + pobjname + "/" + opt;
								expr = xpath.compile(expression);
								String eval3 = (String) expr.evaluate(Storage_Ref, XPathConstants.STRING);
								if (eval3 != null && !eval3.trim().equals("")) {
									expression = "/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/" + eval3;
									expr = xpath.compile(expression);
									String eval4 = (String) expr.evaluate(StorageOpts_Ref, XPathConstants.STRING);
									storagestr = " " + eval4 + "  ";
								}
							}
							expression = "/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/DBVER";
							expr = xpath.compile(expression);
							String value5 = (String) expr.evaluate(StorageOpts_Ref, XPathConstants.STRING);
							// Fills [opt] in the cached template; the new inner map again holds
							// only this object type.
							if (value5 != null) {
								String localValue = (String) this.TableSQLExt.get(pobjname).get(object_type);
								localValue = localValue.replaceAll("\\[" + opt + "\\]", storagestr);
								HashMap<String, String> entry = new HashMap<String, String>();
								entry.put(object_type, localValue);
								this.TableSQLExt.put(pobjname, entry);
							} else {
								if (this.TableSQLExt.get(pobjname).get(object_type) != null) {
									String value6 = (String) this.TableSQLExt.get(pobjname).get(object_type);
									value6 = value6.replaceAll("\\[" + opt + "\\]", "");
									HashMap<String, String> entry = new HashMap<String, String>();
									entry.put(object_type, value6);
									this.TableSQLExt.put(pobjname, entry);
								}
							}
						} else {
							// no match so kill the placeholder
							if (this.TableSQLExt != null && this.TableSQLExt.size() != 0
									&& this.TableSQLExt.get(pobjname) != null
									&& this.TableSQLExt.get(pobjname).get(object_type) != null) {
								String value = (String) this.TableSQLExt.get(pobjname).get(object_type);
								value = value.replaceAll("\\[" + opt + "\\]", "");
								HashMap<String, String> entry = new HashMap<String, String>();
								entry.put(object_type, value);
								this.TableSQLExt.put(pobjname, entry);
							}
						}
					}
				}
			}
		} catch (XPathExpressionException e) {
			log.error(e.getMessage(), e);
		}

		// Final pass: the greedy \[.*\] removes everything from the first [ to the last ] on a
		// line, e.g. "A [X] B [Y] C" becomes "A  C". Because . does not match line breaks, each
		// line is stripped separately.
		if (object_type.equals("LOB")) {
			if (cobjname != null) {
				HashMap<String, String> entry = new HashMap<String, String>();
				String value = "";
				Object found = this.TableSQLExt.get(pobjname);
				if (found != null) {
					found = ((HashMap) found).get("LOB");
				}
				if (found != null) {
					found = ((HashMap) found).get(cobjname);
				}
				if (found != null) {
					value = (String) ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
				}
				if (value != null && !value.trim().equals("")) {
					value = value.replaceAll("\\[.*\\]", "");
					entry.put(cobjname, value);
					HashMap<String, HashMap> entry2 = new HashMap<String, HashMap>();
					entry2.put("LOB", entry);
					this.TableSQLExt.put(pobjname, entry2);
				}
			}
		} else if (this.TableSQLExt == null || this.TableSQLExt.size() == 0 || this.TableSQLExt.get(pobjname) == null) {
			HashMap<String, String> entry = new HashMap<String, String>();
			String value = null;
			entry.put(object_type, value);
			this.TableSQLExt.put(pobjname, entry);
		} else {
			HashMap<String, String> entry = new HashMap<String, String>();
			String value = "";
			// The stored value may be null, set by the branch above or absent when the parent
			// holds only a LOB entry; it is then kept as null.
			value = (String) this.TableSQLExt.get(pobjname).get(object_type);
			if (value != null) {
				value = value.replaceAll("\\[.*\\]", "");
			}
			entry.put(object_type, value);
			this.TableSQLExt.put(pobjname, entry);
		}
	}

	/**
	 * Returns 1 when dbversion exactly equals one entry, with no trimming: "12,19" with "19" gives
	 * 1, but "12, 19" gives 0. A string of only commas splits into no elements and also returns 1.
	 */
	private int checkdbopts(String version) {
		int version_ok = 0;
		String[] verarray = version.split(",");
		if (verarray.length > 0) {
			for (int i = 0; i < verarray.length; i++) {
				if (verarray[i].equals(this.dbversion)) {
					version_ok = 1;
					break;
				}
			}
		} else {
			version_ok = 1;
		}
		return version_ok;
	}

	/**
	 * Reads up to len bytes in one call and decodes them with the platform default charset. A
	 * short read leaves zero bytes in the rest of the buffer, and they are decoded too. On an I/O
	 * error it logs, calls GraceExit(1) and returns null if that call comes back.
	 */
	public String sysread(RandomAccessFile handle, int len) {
		try {
			byte readFromFile[] = new byte[len];
			handle.read(readFromFile, 0, len);
			return new String(readFromFile);
		} catch (NumberFormatException e) {
			log.error(e.getMessage(), e);
			GraceExit(1);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			GraceExit(1);
		}
		return null;
	}

	/**
	 * The result begins with " or ", so it only reads as SQL after a preceding condition. With
	 * fieldName TBL and list "'CI_%','SC_%'" it yields " or TBL like 'CI_%' or TBL like 'SC_%'".
	 * MRule wins over MRule_m, and the result is null when neither applies.
	 */
	private String getInclusions(String inclusionKey, String fieldName, boolean isLoadCMData) {
		if (this.MRule.get(inclusionKey) != null) {
			String[] items = this.MRule.get(inclusionKey).split(",");
			String inclusions = "";
			for (String item : items) {
				inclusions += " or " + fieldName + " like " + item;
			}
			return inclusions;
		} else if (this.MRule_m.get(inclusionKey) != null && isLoadCMData) {
			String[] items = this.MRule_m.get(inclusionKey).split(",");
			String inclusions = "";
			for (String item : items) {
				inclusions += " or " + fieldName + " like " + item;
			}
			return inclusions;
		} else {
			return null;

		}
	}

	/**
	 * Each item becomes "  rtrim(upper(f)) like upper(item) OR", and cutting the last two
	 * characters drops the final OR but keeps its space. One item 'A%' gives "  rtrim(upper(f))
	 * like upper('A%') ". Lookup order and the null result match getInclusions.
	 */
	private String getUpperCaseInclusion(String inclusionKey, String fieldName, boolean isLoadCMData) {
		if (this.MRule.get(inclusionKey) != null) {
			String[] items = this.MRule.get(inclusionKey).split(",");
			String inclusions = "";
			for (String item : items) {
				inclusions += "  rtrim(upper(" + fieldName + ")) like upper(" + item + ") OR";
			}
			inclusions = inclusions.substring(0, inclusions.length() - 2);
			return inclusions;
		} else if (this.MRule_m.get(inclusionKey) != null && isLoadCMData) {
			String[] items = this.MRule_m.get(inclusionKey).split(",");
			String inclusions = "";
			for (String item : items) {
				inclusions += "  rtrim(upper(" + fieldName + ")) like upper(" + item + ") OR";
			}
			inclusions = inclusions.substring(0, inclusions.length() - 2);
			return inclusions;
		} else {
			return null;

		}
	}

	/**
	 * Items are trimmed and compared case-sensitively with the trimmed name wrapped in single
	 * quotes, so list "'T1', 'T2'" excludes the name "T2 ". A missing key means not excluded.
	 */
	private boolean isExcluded(String exclusionKey, String name) {
		if (this.MRule.get(exclusionKey) != null) {
			String[] items = this.MRule.get(exclusionKey).split(",");
			for (String exclusionName : items) {
				if (exclusionName.trim().equals("'" + name.trim() + "'")) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

        /**
         * List of tables that have triggers disabled.
         * @return table list
         */
        public ArrayList<String> getTablesWithDisabledTriggers() {
            // Returns the field itself, so callers share and can change the same list.
            return TABLES_WITH_TRIGGERS_DIABLED;
        }

}
