/*
 * Reads a properties file into a name-to-text map and hands values out by name, as text or as a
 * double. The constructor fills the map that both getters read, so it must run before any lookup.
 * A name that is absent raises PlanningAlgorithmException instead of returning null.
 */
package es.ralvinor.gac.planning.utils;

import es.ralvinor.gac.planning.PlanningAlgorithmException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigurationParametersManager {

	/**
	 * Static: each new instance replaces the map that every instance reads.
	 */
	private static Map<String, String> parameters;
	/**
	 * Constructor
	 */
	public ConfigurationParametersManager(final String configurationFile) throws FileNotFoundException {
		final InputStream inputStream = new FileInputStream(configurationFile);
		final Properties properties = new Properties();
		
		try {
			properties.load(inputStream);
			inputStream.close();
		} catch (final IOException e) {
			e.printStackTrace();
			// A read error prints its trace and ends the process with status -1 rather than
			// throwing.
			System.exit(-1);
		}
		parameters = new HashMap<String, String>((Map)properties);
	}
	
	public final String getParameterAsString(final String parameterName) throws PlanningAlgorithmException {

		final String value = parameters.get(parameterName);
		if (value == null) {
			throw new PlanningAlgorithmException("Parameter '" + parameterName
					+ "' not found!");
		}
		return value;
	}
	
	/**
	 * Returns the parameter as a number, accepting a comma as decimal separator.
	 */
	public final Double getParameterAsDouble(final String parameterName) throws PlanningAlgorithmException {
		String value = getParameterAsString(parameterName);
		// "2,5" becomes "2.5" and parses to 2.5; text that is still not numeric makes parseDouble
		// throw NumberFormatException.
		value = value.replace(',', '.');
		
		return Double.parseDouble(value);
	}
}
