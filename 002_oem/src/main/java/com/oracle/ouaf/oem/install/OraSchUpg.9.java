package com.oracle.ouaf.oem.install;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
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

/**
 * Upgrades objects in a schema: runs SQL through one shared Statement, skips errors listed in
 * IgError and builds storage clauses per object from two XML documents into TableSQLExt.
 */
public class OraSchUpg {
	String targetSchema = "";
	String dbversion;
	int sqlErrorsCount = 0;
	boolean opt_u = false;
	Connection conn = null;
	Statement statement = null;
	/**
	 * Maps object name to a second map. LOB entries nest a column-to-clause map under the key
	 * "LOB"; other types map the object type straight to its clause text.
	 */
	HashMap<String, HashMap> TableSQLExt = new HashMap<String, HashMap>();
	HashMap<String, String> MRule = new HashMap<String, String>();
	HashMap<String, String> IgError = new HashMap<String, String>();
	Document Storage_Ref;
	Document StorageOpts_Ref;
	ArrayList<String> TABLES_WITH_TRIGGERS_DIABLED = new ArrayList<String>();
	boolean DropPrimKey = false;
	boolean dropIndexFirst = false;
	Logger log = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * stmttype "S" returns every row as a String array with nulls turned into "". "CT" commits.
     * "A" switches autocommit off and runs a query. Any other type runs only when opt_u is set; a
     * SELECT then keeps nulls, and other statements return the affected row count as a one-element
     * array. When opt_u is not set, or after an ignored error, the method returns a single empty
     * string.
     */
    private Object ExecuteSql(String stmt, String stmttype) {

        log.debug("\n" + stmt + ";\n");
        ResultSet rs = null;

        ArrayList aList = new ArrayList();

        String[] selectedRow = null;
        int noOfRows = 0;
        try {
            if (stmttype.equals("S")) {
                // Get the contents
                rs = statement.executeQuery(stmt);
                ResultSetMetaData rsmeta = rs.getMetaData();
                int colCount = rsmeta.getColumnCount();

                while (rs.next()) {
                    selectedRow = new String[colCount];
                    for (int i = 0; i < colCount; i++) {
                        selectedRow[i] = (rs.getString(i + 1));
                        if (selectedRow[i] == null)
                            selectedRow[i] = "";

                    }
                    aList.add(selectedRow);
                }
                rs.close();
                return aList;
            } else if (stmttype.equals("CT")) {
                conn.commit();
                log.debug("\n" + "--Transaction Committed\n");
                return null;
            } else if (stmttype.equals("A")) {
                // Autocommit is off from here on, so later updates only persist when a "CT" call
                // commits them.
                conn.setAutoCommit(false);
                rs = statement.executeQuery(stmt);
                log.debug("\n" + "--Transaction Committed\n");
                return null;
            } else {
                if (opt_u) {
                    if (stmt.toUpperCase().trim().startsWith("SELECT")) {
                        rs = statement.executeQuery(stmt);
                        ResultSetMetaData rsmeta = rs.getMetaData();
                        int colCount = rsmeta.getColumnCount();

                        while (rs.next()) {
                            selectedRow = new String[colCount];

                            for (int i = 1; i <= colCount; i++) {
                                selectedRow[i - 1] = rs.getString(i);
                            }
                            aList.add(selectedRow);
                        }
                        rs.close();
                        return aList;
                    } else {
                        noOfRows = statement.executeUpdate(stmt);
                        return new String[]{"" + noOfRows};
                    }
                }

            }

        } catch (SQLException e) {
            // A lost connection cannot be recovered, so the run stops even when the error code is
            // in the ignore list.
            if (e instanceof SQLRecoverableException) {
                GraceExit(1);
            }
            // The vendor error code is used as a decimal string, so IgError keys must be written
            // without leading zeros or an "ORA-" prefix.
            String errorCode = Integer.toString(e.getErrorCode());

            if (this.IgError.containsKey(errorCode)) {

                // contains() also matches longer codes holding these digits, so any listed code
                // containing "2429" or "955" sets a retry flag. Callers read these flags to drop
                // the primary key or the existing index before they run the statement again.
                if (errorCode.contains("2429")) {
                    log.debug("Ignorable error occurred while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                    DropPrimKey = true;
                    log.debug("Ingoring: ORA-02429. Will try again after dropping primary key" + "\n");
                }
                else if (errorCode.contains("955")) {
                    log.debug("Ignorable error occurred while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                    dropIndexFirst = true;
                    log.debug("Ingoring: ORA-00955. Will try again after dropping existing index" + "\n");
                }
                else {
                    log.warn(
                            "Ignorable error occurred while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                    log.warn(
                            "WARNING: " + e.getErrorCode() + this.IgError.get(errorCode) + " occured - Ignoring it");
                }
            } else {
                // Any error not in IgError is counted and ends the run through GraceExit.
                sqlErrorsCount++;
                log.error("Error while executing SQL: StmtType-" + stmttype + ", Stmt-" + stmt);
                log.error(e.getMessage(), e);
                GraceExit(1);
            }

        }
        return new String[]{""};
    }

    private void SetCurrentSchema() {
        log.info("\nSetting Current Schema to " + this.targetSchema);
        // The schema name goes straight into the SQL text, so it must already be a valid
        // identifier.
        String sql = "Alter Session Set Current_Schema=" + this.targetSchema;
        try {
            conn.setAutoCommit(false);
            // This goes through the "A" branch, which calls executeQuery on an ALTER SESSION
            // statement.
            ExecuteSql(sql, "A");
        } catch (SQLException e) {
            log.error("Error while executing SQL: " + sql);
            log.error(e.getMessage(), e);
            if (e instanceof SQLRecoverableException) {
                GraceExit(1);
            }
        }

    }

    // Populates the Storage info
    private void AddStorageInfo(String object_type, String pobjname, String cobjname) {
        NodeList nodeList;
        NodeList objTypeNodes;
        String opt;
        String eval = "";
        String value = "";
        String eval2;
        String eval3;
        String eval4;
        String eval5;
        String eval6;
        String value2;
        String value3;
        String value4;
        String value5;
        String value6;
        String value7;
        String value8;
        Object cached;
        String localVal;

        String storagestr = "";
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            // Each option element under this node names one placeholder in the template.
            XPathExpression expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type);
            objTypeNodes = (NodeList) expr.evaluate(this.StorageOpts_Ref, XPathConstants.NODESET);
            if (objTypeNodes.getLength() > 0) // Check to see if we have any storage db options specified for the object type
            {

                objTypeNodes = objTypeNodes.item(0).getChildNodes(); // Getting the name of the option for that object type
                for (int i = 0; i < objTypeNodes.getLength(); i++) { // For each of those return the name and the value of the option
                    if (objTypeNodes.item(i) instanceof Element) {
                        opt = objTypeNodes.item(i).getNodeName(); // Get the Name of the option

                        if (object_type.equals("LOB")) {

                            expr = xpath.compile("/STORAGE_DEFINITIONS/TABLE/" + pobjname + "/LOB/" + cobjname);

                            nodeList = (NodeList) expr.evaluate(this.Storage_Ref, XPathConstants.NODESET);

                            if (nodeList.getLength() > 0) {
                                cached = this.TableSQLExt.get(pobjname);
                                // The template is cached only once per table and column, so
                                // replacements from earlier options are kept across loop passes.
                                if (cached == null || this.TableSQLExt.get(pobjname).get("LOB") == null
                                        || ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname) == null) {

                                    HashMap<String, String> PKSS = new HashMap<String, String>();
                                    expr = xpath.compile("/STORAGE_OPTS/STORAGE_SEMANTICS/LOB");
                                    value = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);
                                    PKSS.put(cobjname, value);
                                    HashMap<String, HashMap> hmap = new HashMap<String, HashMap>();
                                    hmap.put("LOB", PKSS);

                                    this.TableSQLExt.put(pobjname, hmap);

                                }
                            }
                            expr = xpath.compile("/STORAGE_DEFINITIONS/TABLE/" + pobjname + "/LOB/" + cobjname + "/" + opt); // Get the value for that option
                            eval = (String) expr.evaluate(this.Storage_Ref, XPathConstants.STRING);

                            if ((eval != null) && !eval.trim().equals("")) {
                                // We have storage information passed in xml got the object and column
                                expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/TYPE"); // Getting the type of the option
                                eval2 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);

                                // STRING options become the option's RSTR text followed by the
                                // given value, e.g. RSTR "TABLESPACE" and value "T1" give "
                                // TABLESPACE T1 ". Other options look up the given value as a
                                // child element of the option and use that element's text.
                                if (eval2.equals("STRING")) {
                                    expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/RSTR");
                                    eval3 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);
                                    storagestr = " " + eval3 + " " + eval + " ";

                                }
                                if (!eval2.equals("STRING")) // Handling options that are not specified as String Types
                                {
                                    expr = xpath.compile("/STORAGE_DEFINITIONS/TABLE/" + pobjname + "/LOB/" + cobjname + "/" + opt);
                                    eval4 = (String) expr.evaluate(this.Storage_Ref, XPathConstants.STRING);

                                    if ((eval4 != null) && !eval4.trim().equals("")) {
                                        expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/" + eval4);
                                        eval5 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);
                                        storagestr = " " + eval5 + "  ";
                                    }
                                }
                                expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/DBVER"); // Handling database version specific options
                                eval6 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);

                                // Options tied to another database version have their placeholder
                                // removed rather than filled.
                                if (checkdbopts(eval6) == 0) {
                                    // When eval was present but no template was cached because the
                                    // table/column had no definition node, these lookups
                                    // dereference null.
                                    value7 = (String) ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
                                    if (value7 != null && !value7.trim().equals("")) {
                                        value7 = value7.replaceAll("\\[COLUMN\\]", cobjname);
                                        value7 = value7.replaceAll("\\[" + opt + "\\]", storagestr); // Replace the Options placeholder with the actual value
                                        HashMap<String, String> PKSS = new HashMap<String, String>();
                                        PKSS.put(cobjname, value7);
                                        HashMap<String, HashMap> hmap = new HashMap<String, HashMap>();
                                        hmap.put("LOB", PKSS);

                                        this.TableSQLExt.put(pobjname, hmap);

                                    }
                                } else
                                {
                                    if (((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname) != null) {
                                        value8 = (String) ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
                                        if (value8 != null && !value8.trim().equals("")) {
                                            value8 = value8.replaceAll("\\[" + opt + "\\]", "");
                                            HashMap<String, String> PKSS = new HashMap<String, String>();
                                            PKSS.put(cobjname, value8);
                                            HashMap<String, HashMap> hmap = new HashMap<String, HashMap>();
                                            hmap.put("LOB", PKSS);

                                            this.TableSQLExt.put(pobjname, hmap);

                                        }
                                    }

                                }
                            } else {
                                cached = this.TableSQLExt.get(pobjname);
                                if (cached != null) {
                                    cached = this.TableSQLExt.get(pobjname).get("LOB");
                                }
                                if (cached != null) {
                                    cached = ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
                                }

                                if (cached != null
                                        && ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname) != null) {
                                    value7 = (String) ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
                                    if (value7 != null && !value7.trim().equals("")) {
                                        value7 = value7.replaceAll("\\[" + opt + "\\]", "");
                                        HashMap<String, String> PKSS = new HashMap<String, String>();
                                        PKSS.put(cobjname, value7);
                                        HashMap<String, HashMap> hmap = new HashMap<String, HashMap>();
                                        hmap.put("LOB", PKSS);

                                        this.TableSQLExt.put(pobjname, hmap);

                                    }
                                }

                            }
                        } else {
                            expr = xpath.compile("/STORAGE_DEFINITIONS/" + object_type + "/" + pobjname);

                            nodeList = (NodeList) expr.evaluate(this.Storage_Ref, XPathConstants.NODESET);

                            cached = this.TableSQLExt.get(pobjname);
                            if (cached != null) {
                                cached = this.TableSQLExt.get(pobjname).get(object_type);
                            }
                            // The template is cached only when a definition exists for this object
                            // and nothing is cached yet.
                            if ((nodeList.getLength() > 0) && (cached == null)) {
                                HashMap<String, String> PKSS = new HashMap<String, String>();
                                expr = xpath.compile("/STORAGE_OPTS/STORAGE_SEMANTICS/" + object_type);
                                value = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);
                                PKSS.put(object_type, value);
                                this.TableSQLExt.put(pobjname, PKSS);

                            }
                            expr = xpath.compile("/STORAGE_DEFINITIONS/" + object_type + "/" + pobjname + "/" + opt); // Get the value for that option
                            eval = (String) expr.evaluate(this.Storage_Ref, XPathConstants.STRING);
                            if ((eval != null) && !eval.equals("")) {
                                expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/TYPE"); // Getting the type of the option
                                value = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);

                                if (value.equals("STRING")) {
                                    expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/RSTR"); //Getting the Replacement String
                                    value2 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);

                                    expr = xpath.compile("/STORAGE_DEFINITIONS/" + object_type + "/" + pobjname + "/" + opt);
                                    value3 = (String) expr.evaluate(this.Storage_Ref, XPathConstants.STRING);

                                    if (!value3.equals("")) {
                                        storagestr = " " + value2 + " " + value3 + " ";
                                    } else {
                                        storagestr = " ";
                                    }

                                }
                                expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/TYPE"); // Getting the type of the option
                                value4 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);

                                if (!value4.equals("STRING")) // Handling options that are not specified as String Types
                                {

                                    expr = xpath.compile("/STORAGE_DEFINITIONS/" + object_type + "/" + pobjname + "/" + opt);
                                    eval3 = (String) expr.evaluate(this.Storage_Ref, XPathConstants.STRING);

                                    if ((eval3 != null) && !eval3.trim().equals("")) {
                                        expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/" + eval3);
                                        eval4 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);
                                        storagestr = " " + eval4 + "  ";
                                    }
                                }

                                expr = xpath.compile("/STORAGE_OPTS/STORAGE_OPTIONS/" + object_type + "/" + opt + "/DBVER"); // Handling database version specific options
                                value5 = (String) expr.evaluate(this.StorageOpts_Ref, XPathConstants.STRING);

                                // XPath STRING evaluation returns "" rather than null, so this
                                // branch always runs and DBVER is never checked for non-LOB types.
                                if (value5 != null) {
                                    // This throws NullPointerException when no definition node
                                    // exists for pobjname but an option value was still found.
                                    localVal = (String) this.TableSQLExt.get(pobjname).get(object_type);
                                    localVal = localVal.replaceAll("\\[" + opt + "\\]", storagestr); // Replace the Options placeholder with the actual value

                                    HashMap<String, String> PKSS = new HashMap<String, String>();
                                    PKSS.put(object_type, localVal);
                                    this.TableSQLExt.put(pobjname, PKSS);

                                } else {
                                    if (this.TableSQLExt.get(pobjname).get(object_type) != null) {
                                        value6 = (String) this.TableSQLExt.get(pobjname).get(object_type);
                                        value6 = value6.replaceAll("\\[" + opt + "\\]", "");
                                        HashMap<String, String> PKSS = new HashMap<String, String>();
                                        PKSS.put(object_type, value6);
                                        this.TableSQLExt.put(pobjname, PKSS);

                                    }
                                }
                            } else {
                                // Options with no value given have their placeholder removed from
                                // the template.
                                if (this.TableSQLExt != null && this.TableSQLExt.size() != 0
                                        && this.TableSQLExt.get(pobjname) != null &&
                                        this.TableSQLExt.get(pobjname).get(object_type) != null) {
                                    value7 = (String) this.TableSQLExt.get(pobjname).get(object_type);
                                    value7 = value7.replaceAll("\\[" + opt + "\\]", "");
                                    HashMap<String, String> PKSS = new HashMap<String, String>();
                                    PKSS.put(object_type, value7);
                                    this.TableSQLExt.put(pobjname, PKSS);

                                }
                            }

                        }
                    }
                }
            }

        } catch (XPathExpressionException e) {
            log.error(e.getMessage(), e);
        }
        // Remove any placeholders that are still left
        if (object_type.equals("LOB")) {
            if (cobjname != null) {
                HashMap<String, String> PKSS = new HashMap<String, String>();

                String value10 = "";
                cached = this.TableSQLExt.get(pobjname);
                if (cached != null) {
                    cached = this.TableSQLExt.get(pobjname).get("LOB");
                }
                if (cached != null) {
                    cached = ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
                }

                if (cached != null) {
                    value10 = (String) ((HashMap) this.TableSQLExt.get(pobjname).get("LOB")).get(cobjname);
                }
                if (value10 != null && !value10.trim().equals("")) {
                    // The greedy pattern removes everything from the first "[" to the last "]",
                    // including any text between two placeholders.
                    value10 = value10.replaceAll("\\[.*\\]", "");
                    PKSS.put(cobjname, value10);
                    HashMap<String, HashMap> hmap = new HashMap<String, HashMap>();
                    hmap.put("LOB", PKSS);

                    this.TableSQLExt.put(pobjname, hmap);

                }
            }

        } else {
            // A non-LOB entry for pobjname that lacks this object_type, or holds null, makes
            // replaceAll throw here.
            if (this.TableSQLExt != null && this.TableSQLExt.size() != 0 && this.TableSQLExt.get(pobjname) != null) {
                HashMap<String, String> PKSS = new HashMap<String, String>();

                String value10 = (String) this.TableSQLExt.get(pobjname).get(object_type);
                value10 = value10.replaceAll("\\[.*\\]", "");
                PKSS.put(object_type, value10);
                this.TableSQLExt.put(pobjname, PKSS);

            } else {
                // Stores a null clause so callers can tell there is no storage information for
                // this object.
                HashMap<String, String> PKSS = new HashMap<String, String>();

                PKSS.put(object_type, null);
                this.TableSQLExt.put(pobjname, PKSS);
            }
        }

    }

    /**
     * Returns 1 when this.dbversion exactly matches one comma-separated entry, with no trimming,
     * so "12c, 19c" does not match "19c". split() always yields at least one element, so the else
     * branch never runs, and an empty DBVER returns 0.
     */
    private int checkdbopts(String version) {
        String[] verarray;
        int version_ok = 0;
        verarray = version.split(",");
        if (verarray.length > 0) {
            for (int i = 0; i < verarray.length; i++) {
                if (verarray[i].equals(this.dbversion)) {
                    version_ok = 1;
                    break;
                }
            }
        } else {
            version_ok = 1;
            return version_ok;
        }

        return version_ok;
    }

    /**
     * Reads up to len bytes in one read() call; a short read leaves the remaining bytes zero. The
     * bytes are decoded with the platform charset. Returns null on an I/O error.
     */
    public String sysread(RandomAccessFile handle, int len) {
        try {
            byte[] rb = new byte[len];
            handle.read(rb, 0, len);
            return new String(rb);
        } catch (NumberFormatException nfex) {
            log.error(nfex.getMessage(), nfex);
        } catch (IOException ioex) {
            log.error(ioex.getMessage(), ioex);
        }
        return null;
    }


    /**
     * Each rule item is expected to be a quoted SQL literal and is added as "or name like item".
     * The result starts with " or ", so it must follow an existing condition. Returns null when
     * the rule is absent.
     */
    private String getInclusions(String inclusionKey, String name) {
        if (this.MRule.get(inclusionKey) != null) {
            String[] items = this.MRule.get(inclusionKey).split(",");

            String fullTxt = "";
            for (String item : items) {
                fullTxt += " or " + name + " like " + item;
            }

            return fullTxt;
        }
        return null;
    }

    private String getUpperCaseInclusion(String inclusionKey, String name) {
        if (this.MRule.get(inclusionKey) != null) {
            String[] items = this.MRule.get(inclusionKey).split(",");

            String fullTxt = "";
            for (String item : items) {
                fullTxt += "  rtrim(upper(" + name + ")) like upper(" + item + ") OR";
            }
            // Cuts the trailing "OR" so the terms can be wrapped as one condition, e.g. items
            // 'A%','B%' give "rtrim(upper(name)) like upper('A%') OR rtrim(upper(name)) like
            // upper('B%') ".
            fullTxt = fullTxt.substring(0, fullTxt.length() - 2);

            return fullTxt;
        }
        return null;
    }

    private boolean isExcluded(String exclusionKey, String name) {
        if (this.MRule.get(exclusionKey) != null) {
            for (String exc : this.MRule.get(exclusionKey).split(",")) {
                // Exclusion entries are compared as quoted literals, e.g. entry 'CI_X' matches
                // name CI_X. The comparison is case-sensitive and exact.
                if (exc.trim().equals("'" + name.trim() + "'")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getTablesWithDisabledTriggers() {
        return TABLES_WITH_TRIGGERS_DIABLED;
    }
}
