/*
 * Builds the SEXTANTE GUI form for the first landscape enveloping algorithm and turns the chosen
 * values into typed fields inherited from FirstLandscapeEnvelopingAlgorithm. The parameter keys
 * are literal strings, so each key in defineCharacteristics must match the one read in
 * initializePrivateParameters exactly. There, the checked land-use boxes become a list of
 * two-letter codes, numeric selections are parsed into numbers, and the category choice becomes a
 * boolean flag.
 */
package es.ralvinor.gac.planning.ruralarea.enveloping.gui;

import es.ralvinor.gac.planning.ruralarea.enveloping.FirstLandscapeEnvelopingAlgorithm;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.util.ArrayList;

/**
 * Graphical User Interface version of the SEXTANTE algorithm which implements the
 * first landscape enveloping algorithm.
 */
public class FirstLandscapeEnvelopingGuiAlgorithm extends FirstLandscapeEnvelopingAlgorithm {

  /** Algorithm name. */
  private static final String NAME = UsefulMethods.getText("first_landscape_enveloping_algorithm.name");

  @Override
  public void defineCharacteristics() {
    // Sets up the algorithm parameters
    this.setName(FirstLandscapeEnvelopingGuiAlgorithm.NAME);
    this.setGroup(UsefulMethods.RURAL_GROUP_NAME);

    try {
      // PARAMETERS TO BE SHOWN IN THE GUI

      // Parameters
      m_Parameters.addInputVectorLayer(
          "RURAL_AREA", 
          UsefulMethods.getText("origin_algorithm.rural_area.input"),
          -1, true);
      m_Parameters.addInputVectorLayer(
          "BUILDINGS", 
          UsefulMethods.getText("genetic_algorithm.param.buildings"),
          -1, true);
      m_Parameters.addInputVectorLayer(
          "LAND_USES", 
          UsefulMethods.getText("preprocessing_algorithm.rural_area.layer_in.land_uses"),
          -1, true);
      m_Parameters.addInputVectorLayer(
          "APTITUDES", 
          UsefulMethods.getText("first_landscape_enveloping_algorithm.aptitude"),
          -1, true);
      // Only the option "NRHT" sets isNRHT to true, so any other entry added to this list would
      // count as false.
      m_Parameters.addSelection("CATEGORY", 
          UsefulMethods.getText("first_landscape_enveloping_algorithm.category"), 
          new String[]{"NRHT", "NRC"});
      // The options are parsed with Double.parseDouble, so each must be a valid decimal.
      m_Parameters.addSelection("BUFFER_SIZE_RATIO", 
          UsefulMethods.getText("first_landscape_enveloping_algorithm.buffer_size"), 
          new String[]{"0.25", "0.5", "0.75", "1", "1.25", "1.5", "1.75", "2"});
      // This is also parsed as a double. The NUMBER_OF_PLOTS_IN_GROUPS options below are read with
      // Integer.valueOf instead, so they must stay whole numbers or a NumberFormatException is
      // thrown.
      m_Parameters.addSelection("DISCARD_APTITUDE", 
          UsefulMethods.getText("first_landscape_enveloping_algorithm.discard_aptitude"),
          new String[]{"0", "0.25", "0.5", "0.75", "1"});
      // Discarded land uses
      m_Parameters.addBoolean("DISCARD_LAND_USE_FY",
          UsefulMethods.getText("land_use.fy"),
          false);
      // All land-use boxes default to false, so discardUses stays empty unless the user ticks at
      // least one.
      m_Parameters.addBoolean("DISCARD_LAND_USE_TA",
          UsefulMethods.getText("land_use.ta"),
          false);
      m_Parameters.addBoolean("DISCARD_LAND_USE_PR",
          UsefulMethods.getText("land_use.pr"),
          false);
      m_Parameters.addBoolean("DISCARD_LAND_USE_PS",
          UsefulMethods.getText("land_use.ps"),
          false);
      m_Parameters.addBoolean("DISCARD_LAND_USE_PA",
          UsefulMethods.getText("land_use.pa"),
          false);
      m_Parameters.addBoolean("DISCARD_LAND_USE_VI",
          UsefulMethods.getText("land_use.vi"),
          false);
      m_Parameters.addBoolean("DISCARD_LAND_USE_IV",
          UsefulMethods.getText("land_use.iv"),
          false);
      m_Parameters.addBoolean("DISCARD_LAND_USE_OV",
          UsefulMethods.getText("land_use.ov"),
          false);
      m_Parameters.addBoolean("DISCARD_LAND_USE_MO",
          UsefulMethods.getText("land_use.mo"),
          false);
      m_Parameters.addBoolean("DISCARD_LAND_USE_FO",
          UsefulMethods.getText("land_use.fo"),
          false);
      m_Parameters.addBoolean("DISCARD_LAND_USE_IM",
          UsefulMethods.getText("land_use.im"),
          false);
      m_Parameters.addBoolean("DISCARD_LAND_USE_ZU",
          UsefulMethods.getText("land_use.zu"),
          false);
      m_Parameters.addBoolean("DISCARD_LAND_USE_ZC",
          UsefulMethods.getText("land_use.zc"),
          false);
      m_Parameters.addBoolean("DISCARD_LAND_USE_AR",
          UsefulMethods.getText("land_use.ar"),
          false);
      // Maximum number of plots in group
      m_Parameters.addSelection("NUMBER_OF_PLOTS_IN_GROUPS", 
          UsefulMethods.getText("first_landscape_enveloping_algorithm.number_of_plots_in_groups"), 
          new String[]{"0", "3", "5", "8"});
      // Weights input filenames
      m_Parameters.addFilepath("BASE_AREA_WEIGHTS_FILE_NAME", 
          Sextante.getText("first_landscape_enveloping_algorithm.weights.base"),
          Boolean.FALSE, Boolean.TRUE, "");
      // This and the other weights entries are stored only as file names; the files themselves are
      // not opened here.
      m_Parameters.addFilepath("NR_WEIGHTS_FILE_NAME", 
          Sextante.getText("first_landscape_enveloping_algorithm.weights.first"),
          Boolean.FALSE, Boolean.TRUE, "");
      m_Parameters.addFilepath("NR_LANDSCAPE_WEIGHTS_FILE_NAME", 
          Sextante.getText("first_landscape_enveloping_algorithm.weights.second"),
          Boolean.FALSE, Boolean.TRUE, "");
      // This uses the same key text and label as the classification algorithm's preprocessed-file
      // parameter.
      m_Parameters.addFilepath("PREPROCESSED_FILE", 
          UsefulMethods.getText("genetic_algorithm.param.recovery_data_filename"),
          Boolean.FALSE, Boolean.TRUE, "");
      // Unlike the input files above, this entry's first flag is TRUE, and its value receives the
      // trailing-separator check in initializePrivateParameters.
      m_Parameters.addFilepath("OUTPUT_FOLDER", 
          Sextante.getText("preprocessing_algorithm.output_folder_name"),
          Boolean.TRUE, Boolean.TRUE, "");
     
    } 
    catch (final RepeatedParameterNameException ex) {
      // A duplicate key is only logged, so parameters registered before the clash remain and later
      // ones are never added.
      Sextante.addErrorToLog(ex);
    }

  }

  /**
   * Reads back every parameter registered in defineCharacteristics; a key misspelled on either
   * side would not find its registered value.
   */
  @Override
  public void initializePrivateParameters() throws GeoAlgorithmExecutionException {
    // Loads the rural area, buildings, land uses and aptitudes layers
    this.ruralAreaLayer = m_Parameters.getParameterValueAsVectorLayer(
        "RURAL_AREA");
    this.buildingsLayer = m_Parameters.getParameterValueAsVectorLayer(
        "BUILDINGS");
    this.landUsesLayer = m_Parameters.getParameterValueAsVectorLayer(
        "LAND_USES");
    this.aptitudesLayer = m_Parameters.getParameterValueAsVectorLayer(
        "APTITUDES");
    
    // Loads the discarded land uses
    this.discardUses = new ArrayList<String>();
    // Each ticked box adds its code in the fixed order of these checks, so ticking TA and ZU gives
    // ["TA", "ZU"]. A new list is created just above, so codes from an earlier run do not carry
    // over.
    if (m_Parameters.getParameterValueAsBoolean("DISCARD_LAND_USE_FY")) { 
      this.discardUses.add("FY");
    }
    if (m_Parameters.getParameterValueAsBoolean("DISCARD_LAND_USE_TA")) {
      this.discardUses.add("TA");
    }
    if (m_Parameters.getParameterValueAsBoolean("DISCARD_LAND_USE_PR")) {
      this.discardUses.add("PR");
    }
    if (m_Parameters.getParameterValueAsBoolean("DISCARD_LAND_USE_PS")) {
      this.discardUses.add("PS");
    }
    if (m_Parameters.getParameterValueAsBoolean("DISCARD_LAND_USE_PA")) {
      this.discardUses.add("PA");
    }
    if (m_Parameters.getParameterValueAsBoolean("DISCARD_LAND_USE_VI")) {
      this.discardUses.add("VI");
    }
    if (m_Parameters.getParameterValueAsBoolean("DISCARD_LAND_USE_IV")) {
      this.discardUses.add("IV");
    }
    if (m_Parameters.getParameterValueAsBoolean("DISCARD_LAND_USE_OV")) {
      this.discardUses.add("OV");
    }
    if (m_Parameters.getParameterValueAsBoolean("DISCARD_LAND_USE_MO")) {
      this.discardUses.add("MO");
    }
    if (m_Parameters.getParameterValueAsBoolean("DISCARD_LAND_USE_FO")) {
      this.discardUses.add("FO");
    }
    if (m_Parameters.getParameterValueAsBoolean("DISCARD_LAND_USE_IM")) {
      this.discardUses.add("IM");
    }
    if (m_Parameters.getParameterValueAsBoolean("DISCARD_LAND_USE_ZU")) {
      this.discardUses.add("ZU");
    }
    if (m_Parameters.getParameterValueAsBoolean("DISCARD_LAND_USE_ZC")) {
      this.discardUses.add("ZC");
    }
    if (m_Parameters.getParameterValueAsBoolean("DISCARD_LAND_USE_AR")) {
      this.discardUses.add("AR");
    }

    // Gets the category for approach this algorithm
    this.isNRHT = m_Parameters.getParameterValueAsString(
        "CATEGORY").equals("NRHT");
    
    // Gets the buffer size ratio
    this.bufferSize = Double.parseDouble(
        m_Parameters.getParameterValueAsString("BUFFER_SIZE_RATIO"));
    
    // Gets the discard aptitude parameter
    this.discartAptitude = Double.parseDouble(
        m_Parameters.getParameterValueAsString("DISCARD_APTITUDE"));
    
    // Gets the maximum number of plots in group parameter
    this.numberOfPlotsInGroups = Integer.valueOf(
        m_Parameters.getParameterValueAsString("NUMBER_OF_PLOTS_IN_GROUPS"));
    
    // Load weights filenames
    this.baseAreaWeightsFileName = m_Parameters.getParameterValueAsString(
        "BASE_AREA_WEIGHTS_FILE_NAME");
    // The weights file names are kept as given, with no check that the files exist.
    this.nrWeightsFileName = m_Parameters.getParameterValueAsString(
        "NR_WEIGHTS_FILE_NAME");
    this.nrLandscapeWeightsFileName = m_Parameters.getParameterValueAsString(
        "NR_LANDSCAPE_WEIGHTS_FILE_NAME");
    
    // recovery filename string
    this.recoveryFileName = m_Parameters.getParameterValueAsString(
        "PREPROCESSED_FILE");
    
    // Loads the output folder parameter
    this.outputFolder = m_Parameters.getParameterValueAsString(
        "OUTPUT_FOLDER");
    // Adds a trailing "/" when missing, so "out" becomes "out/" and output file names can be
    // appended directly; a value already ending in "/" is unchanged.
    final String fileSeparator = "/";
    if (!this.outputFolder.endsWith(fileSeparator)) {
      this.outputFolder += fileSeparator;
    }
    
  }
  
}
