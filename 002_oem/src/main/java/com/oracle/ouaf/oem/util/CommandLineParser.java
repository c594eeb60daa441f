package com.oracle.ouaf.oem.util;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.util.HashMap;

public class CommandLineParser {
	HashMap<String, String> optList = new HashMap<String, String>();
	
	/**
	 * Utility to test this class
	 */
	public static void main(String[] args)
	{
		CommandLineParser cli = new CommandLineParser();
		cli.parse(args,"t:d:p:u:o:l:hnrqisvc");
		Logger log = LoggerFactory.getLogger("CommandLineParser");
		log.info("t: "+cli.getOpt("t"));
		log.info("s: "+cli.getBooleanOpt("s"));
	}

	
	/**
	 * This function parses the command line parameters against the option letters;
	 * a letter followed by ':' takes a value, any other letter is a TRUE/FALSE flag
	 * @param args the command line parameters
	 * @param options
	 */
	public void parse(String[] args, String options)
	{
		int optLength = options.length();
		for(int i=0;i<optLength;i++)
		{
			// Keys are stored with a leading "-" and the exact case of the option letter, so "t:"
			// stores under "-t" even when "-T" was typed.
			String strOpt = "-"+new Character(options.charAt(i)).toString();
			if(i<optLength)
			{
				// A letter followed by ':' takes the next argument as its value; i is then
				// advanced past the ':' so it is never read as an option.
				if ((i < (optLength - 1)) && (options.charAt(i + 1) == ':'))
				{
					for(int j=0;j<args.length ;j++){
						// The last match wins; an option given as the final argument has no value
						// and is left unset.
						if(strOpt.equalsIgnoreCase(args[j]) && j + 1 < args.length)
						{
							String strOptValue = args[j+1];
							optList.put(strOpt, strOptValue);
						}
					}
					i =i+1;
				}
				else
				{
					// Flags default to "FALSE", so getBooleanOpt sees an entry even when the flag
					// is absent.
					optList.put(strOpt, "FALSE");
					for(int j=0;j<args.length ;j++){
						if(strOpt.equalsIgnoreCase(args[j]))
						{
							optList.put(strOpt, "TRUE");
						}
					}
				}
			}
		}
		
	}
	
	
	/**
	 * This function returns the value corresponding the the option passed in
	 * @param opt
	 * @return the value corresponding to opt is returned
	 */
	public String getOpt(String opt)
	{
		//TODO: check i f opt starts with "-"
		String strOpt = "-"+opt;
		// Returns null for an option that took a value but was not given.
		return optList.get(strOpt);
	}
	
	/**
	 * This function returns the boolean value corresponding the the option passed in
	 * @param opt
	 * @return the true/false value corresponding to opt is returned
	 */
	public boolean getBooleanOpt(String opt)
	{
		String strOpt = "-"+opt;
		final String strOptVal = optList.get(strOpt);
		// Only a stored "TRUE" (any case) counts; absent or unknown options give false.
		if ("TRUE".equalsIgnoreCase(strOptVal))
			return true;
		return false;
	}

}
