/*
 * Shows the classification parameters in the SEXTANTE GUI and copies the chosen values into the
 * fields inherited from RuralAreaClassificationAlgorithm. defineCharacteristics registers four
 * parameters under the key constants declared in the parent, and initializePrivateParameters reads
 * them back by the same keys. The parent's processAlgorithm calls initializePrivateParameters
 * before it reads the preprocessed data or the origin layer, so every field must be set there.
 */
package es.ralvinor.gac.planning.ruralarea.classification.gui;

import es.ralvinor.gac.planning.ruralarea.classification.RuralAreaClassificationAlgorithm;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

/**
 * Graphical User Interface version of the SEXTANTE algorithm which implements the
 * rural area classification algorithm.
 */
public class RuralAreaClassificationGuiAlgorithm extends RuralAreaClassificationAlgorithm {

  /** Algorithm name. */
  private static final String NAME = UsefulMethods.getText("classification_algorithm.name");

  @Override
  public void defineCharacteristics() {
    // Sets up the algorithm parameters
    this.setName(RuralAreaClassificationGuiAlgorithm.NAME);
    this.setGroup(UsefulMethods.RURAL_GROUP_NAME);

    try {
      // PARAMETERS TO BE SHOWN IN THE GUI

      // Parameters
      m_Parameters.addInputVectorLayer(
          RuralAreaClassificationAlgorithm.RURAL_AREA_ORIGIN,
          UsefulMethods.getText("classification_algorithm.origin"), 
          -1, true);
      // The options are text that is later read with Double.parseDouble, so each must be a valid
      // decimal. The parent multiplies this radius by the DMC distance to get each growth step;
      // for example, 1.5 times a DMC of 20 widens the buffer by 30 per iteration.
      m_Parameters.addSelection(RuralAreaClassificationAlgorithm.BUFFER, 
          UsefulMethods.getText("classification_algorithm.buffer_radius"), 
          new String[]{"0.5", "1", "1.5"});
      m_Parameters.addFilepath(RuralAreaClassificationAlgorithm.PREPROCESSED_FILE, 
          UsefulMethods.getText("genetic_algorithm.param.recovery_data_filename"),
          Boolean.FALSE, Boolean.TRUE, "");
      // Each growth iteration writes classification_buffer_N.shp here, and the path is built by
      // plain string concatenation.
      m_Parameters.addFilepath(RuralAreaClassificationAlgorithm.OUTPUT_FOLDER, 
          Sextante.getText("preprocessing_algorithm.output_folder_name"),
          Boolean.TRUE, Boolean.TRUE, "");
      
    } 
    catch (final RepeatedParameterNameException ex) {
      // A duplicate name is only logged, so the algorithm still runs with the parameters added
      // before the failure.
      Sextante.addErrorToLog(ex);
    }

  }

  @Override
  public void initializePrivateParameters() throws GeoAlgorithmExecutionException {
    // Rural Area parameter.
    this.ruralAreaOriginLayer = m_Parameters.getParameterValueAsVectorLayer(
        RuralAreaClassificationAlgorithm.RURAL_AREA_ORIGIN);
    
    // Buffer radius
    this.bufferRadius = Double.parseDouble(
        m_Parameters.getParameterValueAsString(RuralAreaClassificationAlgorithm.BUFFER));
    
    // Pre-Processing data input file name
    this.recoveryFileName = m_Parameters.getParameterValueAsString(
        RuralAreaClassificationAlgorithm.PREPROCESSED_FILE);

    // Output folder path string 
    this.outputFolder = m_Parameters.getParameterValueAsString(
        RuralAreaClassificationAlgorithm.OUTPUT_FOLDER);
    // Appends "/" when it is missing, so "out" becomes "out/" and "out" +
    // "classification_buffer_0.shp" cannot merge into one file name; a value already ending in "/"
    // is left as is.
    final String fileSeparator = "/";
    if (!this.outputFolder.endsWith(fileSeparator)) {
      this.outputFolder += fileSeparator;
    }
    
  }
  
}
