/*
 * Adapts the rural-area origin algorithm to the SEXTANTE interface. defineCharacteristics declares
 * the inputs the user fills in. initializePrivateParameters runs once those values are set and
 * copies them into fields inherited from RuralAreaOriginAlgorithm.
 */
package es.ralvinor.gac.planning.ruralarea.origin.gui;

import es.ralvinor.gac.planning.ruralarea.origin.RuralAreaOriginAlgorithm;
import es.unex.sextante.additionalInfo.AdditionalInfoVectorLayer;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

public class RuralAreaOriginGuiAlgorithm extends RuralAreaOriginAlgorithm {	
	
	private static final String NAME = UsefulMethods.getText("origin_algorithm.name");
	
	/**
	 * Define the algorithm parameters for the interface
	 * 
	 */
	@Override
	public void defineCharacteristics() {
		this.setName(NAME);
		this.setGroup(UsefulMethods.RURAL_GROUP_NAME);
		
		try {			
			// Input Parameters
			this.m_Parameters.addInputVectorLayer("RURAL_AREA", UsefulMethods.getText("origin_algorithm.rural_area.input"), -1, true);
			// Unlike the rural area, which accepts any shape type (-1), the roads input is
			// requested as lines.
			this.m_Parameters.addInputVectorLayer("ROADS_LINES", UsefulMethods.getText("preprocessing_algorithm.rural_area.layer_in.roads.lines"), AdditionalInfoVectorLayer.SHAPE_TYPE_LINE, true);
			// These three labels must match the strings compared in initializePrivateParameters,
			// because the chosen label is what gets read back.
			this.m_Parameters.addSelection( "PERCENTAGE_SELECTED_BUILDINGS", UsefulMethods.getText("origin_algorithm.percetage_selected_housings"), new String[]{"25%", "50%", "75%"} );
			this.m_Parameters.addFilepath("PREPROCESSED_FILE", UsefulMethods.getText("genetic_algorithm.param.recovery_data_filename"), false, true, "");
			this.m_Parameters.addFilepath("OUTPUT_FOLDER", Sextante.getText("preprocessing_algorithm.output_folder_name"), true, true, "");
			
		}
		catch (RepeatedParameterNameException e) {
			// The exception is only logged, so a repeated name skips every parameter declared
			// after it in the try block.
			Sextante.addErrorToLog(e);
		}
		
	}

	/**
	 * Values are read by the same keys declared in defineCharacteristics, so renaming a key means
	 * changing it in both places.
	 */
	@Override
	public void initializePrivateParameters() throws GeoAlgorithmExecutionException {
		
		// Input Parameters
		ruralAreaLayer = m_Parameters.getParameterValueAsVectorLayer("RURAL_AREA");
		roadsLinesLayer = m_Parameters.getParameterValueAsVectorLayer("ROADS_LINES");
		
		// The selected label becomes a fraction, so "50%" gives 0.50.
		String percentageSelectedHousingsString = m_Parameters.getParameterValueAsString("PERCENTAGE_SELECTED_BUILDINGS");
		if (percentageSelectedHousingsString.equals("25%")) {
			percentageSelectedHousings = 0.25;
		} else if (percentageSelectedHousingsString.equals("50%")) {
			percentageSelectedHousings = 0.50;
		} else if (percentageSelectedHousingsString.equals("75%")) {
			percentageSelectedHousings = 0.75;
		} else {
			// Any other value is only reported, and percentageSelectedHousings keeps whatever
			// value it already held.
			UsefulMethods.info("Error en parámetro: " + Sextante.getText("origin_algorithm.percetage_selected_housings"));
		}
		
		recoveryFileName = m_Parameters.getParameterValueAsString("PREPROCESSED_FILE");
		outputFolder = m_Parameters.getParameterValueAsString("OUTPUT_FOLDER");
		
		// The trailing slash lets file names be appended directly, so "out" becomes "out/".
		if (!outputFolder.endsWith("/"))
		{
			outputFolder += "/";
		}
				
	}
	
}
