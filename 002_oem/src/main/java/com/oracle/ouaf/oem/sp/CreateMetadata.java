/*
 * Builds a Metadata.xml that describes a service pack archive, then stores that file inside the
 * archive. main reads the -f archive path and the -o output directory. It then scans the archive,
 * including zip and jar entries nested at any depth, into a map of entry paths. Next it prompts on
 * standard input for the product, the supported DB/OS pairs, the DB packages and the app packages,
 * and every file-path answer must match a key in that map. The DOM is saved to the output
 * directory and copied into the archive root. getFileList must run before any prompt that calls
 * readFileInput, and addDocumentStructure must create "root" before the other add methods look it
 * up.
 */
package com.oracle.ouaf.oem.sp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Console;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CreateMetadata
{
	/**
	 * Only isConsoleEnabled assigns this; it holds null when the process has no interactive
	 * console.
	 */
	public Console c = null;
	String ServicepackFilePath = "";
	String MetadataFilePath = "";	
	String TempDirectoryPath = ""; 
	Document metadataDocument = null;
	/**
	 * Keys are archive entry paths normalised to the platform separator, and values are unused
	 * placeholders; readFileInput accepts an answer only if it is one of these keys.
	 */
	HashMap objFileListHM = new HashMap<>();
		
	public static void main(String[] args)
	{
		CreateMetadata objCreateMetadata = new CreateMetadata();
		// processArguments has already printed the usage text when it returns false, so only the
		// exit status 1 is added here.
		if (!objCreateMetadata.processArguments(args))
		{
			System.out.println("Invalid parameters, Exiting program.");
			objCreateMetadata.printLine();
			System.exit(1);
		}
		
		objCreateMetadata.printLine();
		objCreateMetadata.printArgs();		
		
		String spNameOnly = File.separator + objCreateMetadata.ServicepackFilePath.substring((objCreateMetadata.ServicepackFilePath.lastIndexOf(File.separator) + 1), objCreateMetadata.ServicepackFilePath.length());
	
		System.out.println("Please wait a minute, Scanning File list of zip file - " + objCreateMetadata.ServicepackFilePath);
		//if zip file is at top of the zip, it wont add, hence add one empty entry
		objCreateMetadata.objFileListHM.put("", "");
		objCreateMetadata.objFileListHM.put(" ", "");
						
		objCreateMetadata.getFileList(objCreateMetadata.ServicepackFilePath, "");
		
		// Each failure is printed and control still falls through to the END banner, so the
		// process exits normally even when nothing was written into the archive.
		try 
		{
			objCreateMetadata.metadataDocument = objCreateMetadata.createDocument();
			objCreateMetadata.addDocumentStructure(objCreateMetadata.metadataDocument);			
			objCreateMetadata.addDBSupported(objCreateMetadata.metadataDocument);
			objCreateMetadata.addDBPackages(objCreateMetadata.metadataDocument);
			objCreateMetadata.addAppPackages(objCreateMetadata.metadataDocument);
			objCreateMetadata.saveDom(objCreateMetadata.metadataDocument, objCreateMetadata.MetadataFilePath);
			
			// This path matches the file saveDom just wrote: the -o directory plus the fixed name
			// Metadata.xml.
			objCreateMetadata.addFilesToExistingZip(objCreateMetadata.ServicepackFilePath, objCreateMetadata.MetadataFilePath + File.separator + "Metadata.xml");
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			System.out.println("Document Creation Issues, Exiting");
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Input is not valid, Exiting");
		} catch (TransformerException e) {
			e.printStackTrace();
			System.out.println("Error while saving Metadata.xml, Exiting");
		}
		System.out.println("END");
		objCreateMetadata.printLine();		
		System.out.println("If opened by other applications such as 7zip, Winzip, tar, gz, etc., Please close " + objCreateMetadata.ServicepackFilePath
				+ "to avoid writing error...");
	}
	
	public void addFilesToExistingZip(String srcZipFile, String metaDataFilePath) throws IOException {       
		// The zip file system writes the archive again on close, with every other entry as it was.
		try (FileSystem zipFileSystem = FileSystems.newFileSystem(Paths.get(srcZipFile))) {
			// The copy lands at the archive root, and REPLACE_EXISTING overwrites an older
			// Metadata.xml instead of failing because the entry already exists.
			Files.copy(Paths.get(metaDataFilePath), zipFileSystem.getPath("Metadata.xml"), StandardCopyOption.REPLACE_EXISTING);
		}
    }
	

	/**
	 * Records every entry of the archive at zipPath under prefix, then recurses into nested
	 * archives by extracting each one to a temporary file. Exceptions are printed and not
	 * rethrown, so a bad path leaves the map holding only the entries collected so far.
	 */
	public void getFileList(String zipPath, String prefix)
	{
		int BUFFER = 2048;
		ZipFile zipfile = null;

		try {
			// This is a case-sensitive substring test on the whole path, so "pack.zip.bak" passes
			// and "PACK.ZIP" does not; the temp files made below end in .zip or .jar so that the
			// recursion passes it.
			if (zipPath.contains(".zip") || zipPath.contains(".jar"))
			{				
				zipfile = new ZipFile(zipPath);
	
	
			    Enumeration e = zipfile.entries();
			    while(e.hasMoreElements()) {
			        ZipEntry entry = (ZipEntry) e.nextElement();
			        String entryName = entry.getName();
			        
	                // The prefix gets a leading separator even at top level, so on Unix the entry
	                // "scripts/install.sh" becomes "/scripts/install.sh", and that leading slash
	                // must be typed at the prompts. Directory entries are stored too, ending in a
	                // separator.
	                String entryFileString = changeSeparator(prefix + File.separator +  entryName, '/', File.separatorChar);
	                objFileListHM.put(entryFileString, "0");

			        //try for inner zip
			        Pattern p = Pattern.compile("^.*\\.zip$",Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(entryName);
					if(m.matches()){
						BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream(entry));
	                    String tmpFileNameString = "_temp" + System.nanoTime();
	                    // createTempFile adds its own unique part to the name; the nanoTime prefix
	                    // only adds more variety.
	                    File tmpFile = File.createTempFile(tmpFileNameString, ".zip");
	                    // The file is removed only when the JVM exits, so every nested archive
	                    // stays on disk for the rest of the run.
	                    tmpFile.deleteOnExit();
	                                
	                    byte[] data = new byte[BUFFER];
	                    FileOutputStream fos = new FileOutputStream(tmpFile);
	                    BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
	                    int count = 0;                    
	                    while ((count = bis.read(data, 0, BUFFER)) != -1) {
	                        dest.write(data, 0, count);
	                    }
	                                
	                    dest.flush();
	                    dest.close();
	                    bis.close();
	                    fos.close();
	                    
	                    // The inner archive's own path in the outer archive becomes the new
	                    // prefix. For example, entry "x/y.sql" inside "lib/inner.zip" is stored as
	                    // "/lib/inner.zip/x/y.sql" on Unix.
	                    getFileList(tmpFile.getAbsolutePath(), prefix + File.separator + entryName);
					}
					
			        //try for inner jar
			        p = Pattern.compile("^.*\\.jar$",Pattern.CASE_INSENSITIVE);
					m = p.matcher(entryName);
					if(m.matches()){
						BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream(entry));
	                    String tmpFileNameString = "_temp" + System.nanoTime();
	                    File tmpFile = File.createTempFile(tmpFileNameString, ".jar");
	                    tmpFile.deleteOnExit();
	                                
	                    byte[] data = new byte[BUFFER];
	                    FileOutputStream fos = new FileOutputStream(tmpFile);
	                    BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
	                    int count = 0;                    
	                    while ((count = bis.read(data, 0, BUFFER)) != -1) {
	                        dest.write(data, 0, count);
	                    }
	                                
	                    dest.flush();
	                    dest.close();
	                    bis.close();
	                    fos.close();
	                    
	                    getFileList(tmpFile.getAbsolutePath(), prefix + File.separator + entryName);
					}
			    }            
			}
		    else
		    {
		    	System.out.println(zipPath + " is not a zip file, or the file does not exist.");
		    	throw new Exception("Invalid or Missing file");
		    }
		}
		catch (Exception e)
		{
			System.out.println("Temp directory missing ? " + this.TempDirectoryPath);
			e.printStackTrace();
		}
	    finally 
	    {
	    	// Only the archive opened by this call is closed; nested calls close their own.
	    	if (zipfile!=null)
	    	{
	    		try {
					zipfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
	}	 

    public static String changeSeparator(String path, char oldSeparator, char newSeparator) {
        return path.replace(oldSeparator, newSeparator);
    }

	
	/**
	 * Appends one DBPackage holding FW and FW-Rollup to root. OraGenSec and BPName are added
	 * empty. The loop at the end always asks for at least one edge product, and each edge product
	 * becomes its own sibling DBPackage, not a child of this one.
	 */
	public void addDBPackages(Document doc) throws IOException
	{
		Element rootElement = null;
		Element dbPackage = doc.createElement("DBPackage"); 
		
		NodeList nl = doc.getElementsByTagName("root");
		
		if (nl!=null && nl.getLength() > 0) 
		{
			rootElement = (Element)nl.item(0);

			rootElement.appendChild(dbPackage);		
		}
		else throw new IOException("Data Error, root element missing");
		
		Element FW = doc.createElement("FW"); 
		dbPackage.appendChild(FW);

		Element InstallFile = doc.createElement("InstallFile");
		Element OraGenSec = doc.createElement("OraGenSec");
		Element BPName = doc.createElement("BPName");
		
		System.out.print("Enter Install File (CdxDBI/OraDBI) for FW ");
		String InstallFileStr = readFileInput();
		
		InstallFile.setTextContent(InstallFileStr);

		FW.appendChild(InstallFile);
		FW.appendChild(OraGenSec);
		FW.appendChild(BPName);
		
		System.out.print("Enter Install File (CDXPatch) for FW Rollup (if avaliable) ");
		
		String InstallFileRollupStr = readFileInput();
		Element FWRollup = doc.createElement("FW-Rollup"); 
		Element InstallFileRollup = doc.createElement("InstallFile");
		
		InstallFileRollup.setTextContent(InstallFileRollupStr);
		// FW-Rollup is a sibling of FW inside the same DBPackage, and it holds whatever validated
		// answer was given, blank included.
		dbPackage.appendChild(FWRollup);
		FWRollup.appendChild(InstallFileRollup);
		
		do
		{
			addEdgeProductDBInfo(doc);
			System.out.print("Do you want to add another edge product ? Y/N ? ");
		}
		while (readString().equalsIgnoreCase("Y"));
	}

	/**
	 * Each pass appends a new AppPackage under root with InstallFile, postInstallFile and
	 * rollupInstallFile in that order, so at least one AppPackage is always written.
	 */
	public void addAppPackages(Document doc) throws IOException
	{		
		do
		{
			Element rootElement = null;
			Element dbPackage = doc.createElement("AppPackage"); 
			
			NodeList nl = doc.getElementsByTagName("root");
			
			if (nl!=null && nl.getLength() > 0) 
			{
				rootElement = (Element)nl.item(0);
				rootElement.appendChild(dbPackage);		
			}
			else throw new IOException("Data Error, root element missing");
			       
			Element InstallFile = doc.createElement("InstallFile");
			Element postInstallFile = doc.createElement("postInstallFile");
			Element rollupFile = doc.createElement("rollupInstallFile");
			
			System.out.print("Enter Install File (installSP or install.sh/cmd) for FW/Edge Product ");
			
			String InstallFileStr = readFileInput();
			
			InstallFile.setTextContent(InstallFileStr);
			dbPackage.appendChild(InstallFile);
			
			System.out.print("Enter Post Install File (postInstall.sh) for FW/Edge Product ");
			
			String postInstallFileStr = readFileInput();
			
			postInstallFile.setTextContent(postInstallFileStr);
			dbPackage.appendChild(postInstallFile);
			
			System.out.print("Enter Rollup for FW/Edge Product (installSFgroup.sh/cmd) ");
			
			String rollupFileStr = readFileInput();
			
			rollupFile.setTextContent(rollupFileStr);
			dbPackage.appendChild(rollupFile);
				
			System.out.print("Do you want to add another edge product (App) ? Y/N ? ");
		}
		while (readString().equalsIgnoreCase("Y"));
		
	}


	/**
	 * Adds a separate DBPackage to root holding an EdgeProduct and an EdgeRollup. It has the same
	 * layout as the FW package built by addDBPackages, with different element names.
	 */
	public void addEdgeProductDBInfo(Document doc) throws IOException
	{
		Element rootElement = null;
		Element dbPackage = doc.createElement("DBPackage"); 
		
		NodeList nl = doc.getElementsByTagName("root");
		
		if (nl!=null && nl.getLength() > 0) 
		{
			rootElement = (Element)nl.item(0);

			rootElement.appendChild(dbPackage);		
		}
		else throw new IOException("Data Error, root element missing");
		
		Element EdgeProduct = doc.createElement("EdgeProduct"); 
		dbPackage.appendChild(EdgeProduct);

		Element InstallFile = doc.createElement("InstallFile");
		Element OraGenSec = doc.createElement("OraGenSec");
		Element BPName = doc.createElement("BPName");
		
		System.out.print("Enter Install File (CdxDBI/OraDBI) for Edge Product ");
		
		String InstallFileStr = readFileInput();
		
		InstallFile.setTextContent(InstallFileStr);

		EdgeProduct.appendChild(InstallFile);
		EdgeProduct.appendChild(OraGenSec);
		EdgeProduct.appendChild(BPName);
		
		System.out.print("Enter Install File (CDXPatch) for Edge Product Rollup (if avaliable) ");
		
		String InstallFileRollupStr = readFileInput();
		Element EdgeRollup = doc.createElement("EdgeRollup"); 
		Element InstallFileRollup = doc.createElement("InstallFile");
		
		InstallFileRollup.setTextContent(InstallFileRollupStr);
		dbPackage.appendChild(EdgeRollup);
		EdgeRollup.appendChild(InstallFileRollup);
	}
	

	/**
	 * Asks again, recursing once for each rejected answer, until the line exactly matches a
	 * scanned entry path. The match is case-sensitive and uses the platform separator.
	 */
	public String readFileInput() throws IOException
	{
		String InstallFileStr = readString();
		
		if (!objFileListHM.containsKey(InstallFileStr))
		{
			System.out.println("Your input file path is invalid, Please enter again - ");
			return readFileInput();
		}
		else
		{
			return InstallFileStr;
		}
	}
	
	/**
	 * DB type and OS values are stored exactly as typed; the listed choices are only shown in the
	 * prompt and never checked.
	 */
	public void addDBSupported(Document doc) throws IOException
	{
		Element rootElement = null;
		Element dbSupportElement = doc.createElement("DBSupported"); 
		
		NodeList nl = doc.getElementsByTagName("root");
		
		if (nl!=null && nl.getLength() > 0) 
		{
			rootElement = (Element)nl.item(0);

			rootElement.appendChild(dbSupportElement);		
		}
		else throw new IOException("Data Error, root element missing");
		
		System.out.println("Inputs DB's and its platforms supported by this product");
		String DBType = "";
		String OSSupported = "";
		
		do
		{			
			System.out.print("DB Type (Enter any one - ORA/DB2/MSQL/ALL) ");
			DBType = readString();
			
			System.out.print("OS Supported (Enter any one - WIN/NX/ALL) ");
			OSSupported = readString();
				
			Element objDB = doc.createElement("DB"); 
			
			Element objDBType = doc.createElement("DB-Type");
			objDBType.setTextContent(DBType);
			Element objOSSupported = doc.createElement("OS-Supported");
			objOSSupported.setTextContent(OSSupported);
			
			objDB.appendChild(objDBType);
			objDB.appendChild(objOSSupported);
			dbSupportElement.appendChild(objDB);
			System.out.print("Do you want to add another DB ? Y/N ");
		}
		while (readString().equalsIgnoreCase("Y"));
						
	}

	
	/**
	 * Serialises the whole document to a string with the default transformer settings, so the
	 * output is not indented.
	 */
	public String asXML(Document doc)
	{
		Transformer transformer = null;

		try {
			transformer = TransformerFactory.newInstance().newTransformer();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}
		Writer writer = new StringWriter();
		Result result = new StreamResult(writer);
		Source source = new DOMSource(doc);
		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return (writer.toString());
	}
	
	/**
	 * Must run first on the new document: it creates the single "root" element that every other
	 * add method finds by tag name, followed by product and version.
	 */
	private void addDocumentStructure(Document doc) throws IOException
	{
		Element rootElement = doc.createElement("root"); 
		doc.appendChild(rootElement);
		
		Element productElement = doc.createElement("product");
		
		System.out.print("Input Product Name - ");
		String productName = readString();
		productElement.setTextContent(productName);
		rootElement.appendChild(productElement);
		
		Element versionElement = doc.createElement("version");
		System.out.print("Input Product Version - ");
		String productVersion = readString();
		versionElement.setTextContent(productVersion);
		rootElement.appendChild(versionElement);

	}

	private Document createDocument() throws ParserConfigurationException
	{
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
    	Document metadataDocument = db.newDocument();
    	return (metadataDocument);		
	}

	/**
	 * Writes to the output directory joined with the fixed name Metadata.xml. It returns true on
	 * every normal path; any failure surfaces as a TransformerException.
	 */
	private boolean saveDom(Document dom, String filePathWith) throws TransformerException
	{
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
    	DOMSource source = new DOMSource(dom);
    	StreamResult result = new StreamResult(new File(filePathWith + File.separator + "Metadata.xml"));
    	transformer.transform(source, result);
    	return(true);
	}
	
	private void printArgs()
	{
		System.out.println("ServicepackFilePath f = " + ServicepackFilePath);
		System.out.println("MetadataFilePath o = " + MetadataFilePath);
		printLine();
	}
	
	/**
	 * Both -f and -o are required. A parse error or a missing option prints the usage text and
	 * returns false.
	 */
	private boolean processArguments(String[] args)
	{
		CommandLineParser parser = new GnuParser();
		Options options = getCommandLineOptions();
		CommandLine commandLine;
		try
		{
			commandLine = parser.parse(options, args, false);
		}
		catch (ParseException e1)
		{
			exitWithCommandLineError(options);
			return false;
		}
		
		if (commandLine.hasOption('f'))
		{
			ServicepackFilePath = commandLine.getOptionValue('f');
		}
		else
		{
			exitWithCommandLineError(options);
			return false;
		}
		if (commandLine.hasOption('o'))
		{
			MetadataFilePath = commandLine.getOptionValue('o');
		}
		else
		{
			exitWithCommandLineError(options);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only prints the usage text; the caller decides whether to exit.
	 */
	private static void exitWithCommandLineError(Options options)
	{
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("CreateMetadata ", options);		
	}
	
	private static Options getCommandLineOptions()
	{
		Options options = new Options();
		options.addOption("f", true, "Service pack file path, including filename");
		options.addOption("o", true, "Output Metadata path, excluding filename");
		
		return options;
	}
	private boolean isConsoleEnabled()
	{
		c = System.console();
		if (c == null)
		{
			return (false);
		}	
		else
		{
			return (true);			
		}
	}

	private void printLine()
	{
		System.out.println("----------------------------------------------------------------------");
	}
	
	private void askQuestion(String questionStr)
	{
		System.out.println(questionStr + " ");
	}
	
	
	/**
	 * Reads one line from standard input, converting each byte straight to a char without charset
	 * decoding. At end of input it returns null.
	 */
	private String readString() throws IOException
	{
		return new DataInputStream(System.in).readLine();		
	}

}
