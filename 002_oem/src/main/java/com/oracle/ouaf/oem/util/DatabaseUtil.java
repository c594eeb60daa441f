/*
 * Static helpers for password handling and XML: passwords are encrypted or decrypted through
 * OUAFCryptography, an XML file is parsed into a DOM tree with external entities turned off, and a
 * DOM tree is written back out as an indented string. The methods share no state, and none of them
 * depends on the instance fields, so they can be called in any order.
 */
package com.oracle.ouaf.oem.util;

import com.oracle.ouaf.oem.clone.OUAFCryptography;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DatabaseUtil {
	
	/**
	 * A relative name, so it resolves against the process's working directory.
	 */
	public static final String PASSWORD_FILE_TMP = "fwpwd.txt";

    String jvmpath;
    String classpath;
    String enc_cmd;
    String env_set;
    String dirsep = ";";

    String XMLpath[] = null;
    String tree[] = null;
    String value[] = null;
    int idx = 0;

    String allkeys;
    Logger log = LoggerFactory.getLogger(this.getClass().getName());
    		
	
	/**
     * Encrypt's the password, removing the temporary password file first
     *
     * @param prompt Password string to be encrypted
     * @return String Encrypted password
     */
    public static String EncryptPswd(String prompt) {
        String pfile = PASSWORD_FILE_TMP;
        String password = null;

        File ifile = new File(pfile);
        // The delete runs even when prompt is null, and its result is ignored, so a missing file
        // is not an error.
        ifile.delete();

        // A null prompt yields null rather than an encrypted value.
        if (prompt != null) {
            password = OUAFCryptography.encryptAndWrap(prompt);
        }

        return password;

    }

    /**
     * Decrypt's the password string if it is encrypted
     *
     * @param pswd Encrypted password string
     * @return String Decrypted password
     */
    public static String DecryptPswd(String pswd) {

        // Only non-blank input is trimmed here; for example, "  ENCabc" becomes "ENCabc" so the
        // prefix test below matches, while leading spaces would make it pass through as plain
        // text.
        if ((pswd != null) && !pswd.trim().equals("")) {
            pswd = pswd.trim();
        }

        String password = null;

        if (pswd != null) {

            // The prefix test is case-sensitive, so a value starting with "enc" is returned as
            // plain text.
            if (pswd.startsWith("ENC")) {
                password = OUAFCryptography.decryptIfNeeded(pswd);
            } else {
                password = pswd;
            }
            // The final trim also covers blank input: "   " is not trimmed above and is not
            // ENC-prefixed, so it ends up as "".
            password = password.trim();
        }

        return password;
    }
    
    /**
     * <EM>asXML</EM><br>
     *
     * This method returns the document into a string with formatted xml
     * @param Document
     */
    public static String asXML(Document doc) {
        String xmlString = null;

        // A null document returns null before any transformer is created.
        if (doc == null) {
            return null;
        }

        try {
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            // The output has no XML declaration and is indented for reading.
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            xmlString = sw.toString();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return xmlString;
    }

    /**
     * <EM>ParseXML</EM><br>
     *
     * This method parses an xml file and turns it into a dom tree
     * 
     * @param String
     * @return Document
     */
    public static Document ParseXML(String xmlfile) {

        DocumentBuilderFactory docBuilderFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        // The path is resolved against the working directory.
        File xmlFile = new File(xmlfile);

        docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // do not resolve external entities
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Entity references stay as reference nodes in the tree instead of being replaced by
            // their text.
            docBuilderFactory.setExpandEntityReferences(false);
            docBuilder = docBuilderFactory.newDocumentBuilder();
            if (docBuilder != null) {
                doc = docBuilder.parse(xmlFile);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException se) {
            se.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        
        return doc;
    }
}
