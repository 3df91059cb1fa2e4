package com.tibco.security.ssl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * There are two system properties which are used to specify the ciphers to be excluded and included.
 * This will be used to filter out all ciphers which are supported in a particular JRE.
 * Both cannot be same value.
 */
public class FilterCiphers {
	
	private static final String excludeCiphersKey    = "com.tibco.ssl.security.excludeCiphers";
	private static final String includeCiphersKey    = "com.tibco.ssl.security.includeCiphers";
	
	private final String includeCiphers;
	private final String excludeCiphers;
	
	private Logger logger = LoggerFactory.getLogger(FilterCiphers.class);
	
	final Pattern includePattern;
	final Pattern excludePattern;
	
	/**
	 * Properties are read once here, so later changes to them do not affect this instance.
	 */
	public FilterCiphers() throws IllegalArgumentException {
		includeCiphers = System.getProperty(includeCiphersKey);
		excludeCiphers = System.getProperty(excludeCiphersKey);
		
		// Only an exact string match is rejected; lists that differ in order or separators still
		// pass even if they name the same ciphers.
		if (includeCiphers != null && includeCiphers.equals(excludeCiphers)){
			throw new IllegalArgumentException("Same arguments for com.tibco.security.includeCiphers and com.tibco.security.excludeCiphers are not allowed");
		}
		
		// include all ciphers by default
		if(includeCiphers == null || includeCiphers.isEmpty()) {
			logger.debug("No value specified for " + includeCiphersKey + ". All otherwise supported ciphers will be considered for exclusion");
			// With matches() the whole name must fit, so ".*" admits every cipher.
			includePattern = Pattern.compile(".*");
		} else {
			// Each run of commas, semicolons or whitespace becomes a regex alternation, so "A,
			// B;C" gives "(A)|(B)|(C)"; each entry is itself a regex, not a literal name.
			String regularExpression  = includeCiphers.replaceAll("[,\\s;]+", ")|(");
			regularExpression = "(" + regularExpression + ")";
			logger.debug("The ciphers to be included after forming the regex :"+ regularExpression);
			includePattern = Pattern.compile(regularExpression);
		}
		
		// exclude no cipher by default
		if(excludeCiphers == null || excludeCiphers.isEmpty()) {
			logger.debug("No value specified for " + excludeCiphersKey + ". All included ciphers will be allowed");
			// An empty pattern with matches() only matches an empty name, so no real cipher is
			// excluded.
			excludePattern = Pattern.compile("");
		} else {
			String regularExpression  = excludeCiphers.replaceAll("[,\\s;]+", ")|(");
			regularExpression = "(" + regularExpression + ")";
			logger.debug("The ciphers to be excluded after forming the regex :"+ regularExpression);
			excludePattern = Pattern.compile(regularExpression);
		}
		
	}
	
	/**
	 * Method to filter the ciphers which do not satisfy the included and excluded
	 * values specified for the system property. If all filtered out, it will return an empty array.
	 * @param ciphers All ciphers supported
	 * @return Filtered ciphers after rejecting out all excluded and non-included ciphers
	 */
	public String[] filter(String[] ciphers) {
		// Output keeps the input order; duplicates in the input stay duplicated.
		ArrayList<String> list = new ArrayList<String>(ciphers.length);
		
		for(String c: ciphers) {
			if(isIncluded(c)) {
				// Exclusion wins over inclusion: a cipher matching both patterns is dropped.
				if(!isExcluded(c)) {
					list.add(c);
					logger.debug("Adding "+ c + " to list");
				} else
					logger.debug(c + " is excluded");
			} else
				logger.debug(c + " is not included");
		}
			
		// If all cipher suites got filtered out leaving the list empty, report that information.
		if(list.size() == 0)  {
			// Emptying the list is only logged at info, never thrown; callers get an empty array.
			logger.info("Specified property values {}={} and {}={} filtered out all of the specified cipher suites {}",
					includeCiphersKey, includeCiphers, excludeCiphersKey, excludeCiphers, Arrays.toString(ciphers));
		}
		
		return list.toArray(new String[list.size()]);
	}
	
	private boolean isIncluded(String ciphername) {
		return includePattern.matcher(ciphername).matches();
	}
	
	private boolean isExcluded(String ciphername) {
		return excludePattern.matcher(ciphername).matches();
	}
	
}
