package es.ralvinor.gac.planning.general.utils;

import es.ralvinor.gac.planning.commonrecovery.IRecoveredData;
import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.IndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.preprocessing.GeneralPreprocessedData;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoverySolutionData;
import es.ralvinor.gac.planning.utils.ArrayUtils;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

public class FitnessFunctionCalculationAlgorithm extends GeoAlgorithm {

  private final static String COMPTACTNESS_FUNCTION = "COMPTACTNESS_FUNCTION";
  private final static String COMPACTNESS_RATE = "COMPACTNESS_RATE";
  private final static String APTITUDE_RATE = "APTITUDE_RATE";
  private final static String PREPROCESED_FILE = "PREPROCESED_FILE";
  private final static String SOLUTION_FILE = "SOLUTION_FILE";

  private final static String SPOTS = "Por manchas";
  private final static String CATEGORIES = "Por categorías";

  private String preprocessedFile;
  private String solutionFile;

  /**
   * This method is used to set the settings of the algorithm (its name,
   * whether it has graphical output or not, etc)
   */
  public void defineCharacteristics() {
    this.setName("Cálculo del fitness de una solución");
    this.setGroup(UsefulMethods.EXPERIMENTAL_GROUP_NAME);
    try {
      m_Parameters.addSelection(FitnessFunctionCalculationAlgorithm.COMPTACTNESS_FUNCTION,
          "Función de compacidad", new String[] {
              FitnessFunctionCalculationAlgorithm.SPOTS, FitnessFunctionCalculationAlgorithm.CATEGORIES });
      m_Parameters.addNumericalValue(FitnessFunctionCalculationAlgorithm.COMPACTNESS_RATE,
          UsefulMethods.getText("genetic_algorithm.param.compactness_rate"), 2, 3.0, 0.0, 10000.0);
      m_Parameters.addNumericalValue(FitnessFunctionCalculationAlgorithm.APTITUDE_RATE,
          UsefulMethods.getText("genetic_algorithm.param.aptitude_rate"), 2, 1.0, 0.0, 10000.0);
      m_Parameters.addFilepath(FitnessFunctionCalculationAlgorithm.PREPROCESED_FILE, "Archivo de preprocesado",
          Boolean.FALSE, Boolean.TRUE, "");
      m_Parameters.addFilepath(FitnessFunctionCalculationAlgorithm.SOLUTION_FILE,
          Sextante.getText("Archivo con la solución"), Boolean.FALSE, Boolean.TRUE, "");
    }
    catch (final RepeatedParameterNameException e) {
      e.printStackTrace();
    }

  }

  @Override
  public boolean processAlgorithm() throws GeoAlgorithmExecutionException {
    // Both rates go into static GlobalVars fields, so they stay set after this run for any other
    // code that reads them.
    GlobalVars.compactnessRate = Double.valueOf(m_Parameters
        .getParameterValueAsDouble(FitnessFunctionCalculationAlgorithm.COMPACTNESS_RATE)).floatValue();

    GlobalVars.aptitudRate = Double.valueOf(m_Parameters
        .getParameterValueAsDouble(FitnessFunctionCalculationAlgorithm.APTITUDE_RATE)).floatValue();

    preprocessedFile = m_Parameters.getParameterValueAsString(FitnessFunctionCalculationAlgorithm.PREPROCESED_FILE);
    solutionFile = m_Parameters.getParameterValueAsString(FitnessFunctionCalculationAlgorithm.SOLUTION_FILE);

    final String compactnessFunction = m_Parameters
        .getParameterValueAsString(FitnessFunctionCalculationAlgorithm.COMPTACTNESS_FUNCTION);

    // 1: cálculo por manchas, 3: cálculo por categorías
    final int individualFitnessCalculationMethod =
        compactnessFunction.equals(FitnessFunctionCalculationAlgorithm.SPOTS) ? 1 : 3;

    // This must run first: it fills the GlobalVars arrays and counts that the fitness call, the
    // category loops and getPlotsSpot below all read.
    recoveryPreprocesedData(preprocessedFile);
    final IRecoveredData recoveredData = readSolutionData(solutionFile);
    // instanceof is false for null, so both a failed read and a file holding another
    // IRecoveredData type end up in this exception.
    if (!(recoveredData instanceof GeneralRecoverySolutionData)) {
      throw new GeoAlgorithmExecutionException("No se pudo leer la solución: " + solutionFile);
    }
    final GeneralRecoverySolutionData data = (GeneralRecoverySolutionData) recoveredData;

    // Set before the fitness call below so that the chosen compactness function is the one used.
    IndividualFitnessCalculation
        .setIndividualFitnessCalculationMethod(individualFitnessCalculationMethod);

    UsefulMethods.info("Fitness ("+compactnessFunction+"): "
        + IndividualFitnessCalculation.getInstance()
            .getIndividualFitness(data.getSolution()));
    
    // Parcelas y área por categoría
    byte individual[] = data.getSolution();
    int categoryArea[] = new int[GlobalVars.categoriesNumber];
    int plots[] = new int[GlobalVars.categoriesNumber];
    // Plots below variablePlotsNumber take their category from the solution and the rest take it
    // from initialCat, as in getCategory. Every category must lie in 0..categoriesNumber-1. Byte
    // values above 127 become negative ints here and would fall outside the arrays.
    for (int i = 0; i < GlobalVars.variablePlotsNumber; i++) {
      int category = individual[i];
      categoryArea[category] += GlobalVars.area[i];
      plots[category]++;
    }
    for (int i = GlobalVars.variablePlotsNumber; i < GlobalVars.plotsNumber; i++) {
      int category = GlobalVars.initialCat[i];
      categoryArea[category] += GlobalVars.area[i];
      plots[category]++;
    }
    for (int i = 0; i < GlobalVars.categoriesNumber; i++) {
      UsefulMethods.info("Parcelas con categoría "+i+": "+plots[i]+" ("+categoryArea[i]+")");
    }
    
    
    int spots[] = getPlotsSpot(data.getSolution());
    // Número de manchas 2: mayor identificador de mancha
    int max = 0;
    // Spot ids start at 1, so max stays 0 only when there are no plots.
    for (int spot : spots) {
      if (max < spot)
        max = spot;
    }
    // This can differ from the count below: an id handed out can later be replaced on every plot
    // that held it, for example by line spot[plotIndex] = spot[neighboor].
    UsefulMethods.info("Numero de manchas 2: "+max);
    
    // Número de manchas 3: identificadores de mancha distintos
    int spotPresent[] = new int[spots.length + 1];
    for (int spot : spots)
      spotPresent[spot] = 1;
    
    int spotCount = 0;
    for (int i = 0; i < spotPresent.length; i++) {
      if (spotPresent[i] == 1)
        spotCount++;
    }
    UsefulMethods.info("Numero de manchas 3: "+spotCount);
        
    System.out.println();

    // Cancellation is checked only here, after all the work is done.
    return !m_Task.isCanceled();
  }

  private final void recoveryPreprocesedData(final String file) {

    final GeneralPreprocessedData data = readPreprocessedData(file);

    GlobalVars.plotsNumber = data.getPlotsNumber();
    GlobalVars.variablePlotsNumber =
        data.getVariablePlotsNumber();

    GlobalVars.categoriesNumber = data.getCategoriesNumber();

    GlobalVars.area = data.getArea();
    GlobalVars.aptitudes = data.getAptitudes();
    GlobalVars.categoryCompactnessRate = data.getCategoryCompactnessRate();

    GlobalVars.perimeter = data.getPerimeter();

    GlobalVars.neighbors = data.getNeighbors();
    GlobalVars.neighborsIndex = data.getNeighborsIndex();
    GlobalVars.neighborsFrontier = data.getNeighborsFrontier();
    GlobalVars.initialCat = data.getInitialCat();
    GlobalVars.categoriesArea = data.getCategoriesArea();
    GlobalVars.categoryMinArea =
        data.getCategoryMinArea();
    GlobalVars.categoryMaxArea =
        data.getCategoryMaxArea();
    
  }

  /**
   * Metodo para recuperar los datos de ejecución desde fichero
   * 
   * @param recoveryFileName
   * @return Restored data
   */
  private final IRecoveredData readSolutionData(String recoveryFileName) {
    IRecoveredData data = null;
    try {
      final FileInputStream fileIn = new FileInputStream(recoveryFileName);
      final ObjectInputStream in = new ObjectInputStream(fileIn);
      // The cast fails with ClassCastException when the file holds some other serialized type;
      // that case is logged and null is returned.
      data = (IRecoveredData) in.readObject();
      in.close();
      fileIn.close();
      return data;
    }
    catch (final ClassCastException e) {
      Sextante.addErrorToLog(e);
    }
    catch (final ClassNotFoundException e) {
      Sextante.addErrorToLog(e);
    }
    catch (final FileNotFoundException e) {
      Sextante.addErrorToLog(e);
    }
    catch (final IOException e) {
      Sextante.addErrorToLog(e);
    }
    // Every failure ends here with null, and the caller treats that the same as a wrong type.
    return null;
  }

  /**
   * Metodo para recuperar los datos de ejecución desde fichero
   * 
   * @param recoveryFileName
   * @return Restored data
   */
  private final GeneralPreprocessedData readPreprocessedData(
      String recoveryFileName) {
    UsefulMethods.info("recovery.preprocessed_data");

    GeneralPreprocessedData data = null;
    try {
      final FileInputStream fileIn = new FileInputStream(recoveryFileName);
      final ObjectInputStream in = new ObjectInputStream(fileIn);
      // Here ClassCastException is not caught, so a file holding another type throws out of this
      // method.
      data = (GeneralPreprocessedData) in.readObject();
      in.close();
      fileIn.close();
      return data;
    }
    catch (final ClassNotFoundException e) {
      Sextante.addErrorToLog(e);
    }
    catch (final FileNotFoundException e) {
      Sextante.addErrorToLog(e);
    }
    catch (final IOException e) {
      Sextante.addErrorToLog(e);
    }
    // This is unchecked, unlike the GeoAlgorithmExecutionException used for the solution file, so
    // it escapes processAlgorithm as a runtime error.
    throw new IllegalStateException("No se pudieron leer los datos de preprocesado: " + recoveryFileName);
  }

  
  /**
   * Agrupa en manchas las parcelas conexas de igual categoría, recorriendo la
   * red de vecinos en anchura.
   * 
   * @param individual
   * @return identificador de mancha de cada parcela
   */
  private final int[] getPlotsSpot(
      byte[] individual) {

    int spot[] = new int[GlobalVars.plotsNumber];

    // Variables locales
    int[] spotId = new int[] { 1 };

    // Single-element arrays act as mutable counters that computePlot and getPerimeter update for
    // this method.
    int[] spotIdWrote = new int[] { 1 };

    // This flags plots already processed, so each one is computed only once even when it sits in
    // the queue several times.
    boolean[] turn = new boolean[GlobalVars.plotsNumber];
    int[] categoryPlots = new int[GlobalVars.categoriesNumber];
    double[] categoriesArea = new double[GlobalVars.categoriesNumber];
    double[] categoriesAptitud = new double[GlobalVars.categoriesNumber];

    // Spot ids run from 1 to plotsNumber.
    byte[] spotCategory = new byte[GlobalVars.plotsNumber + 1];
    double[] spotArea = new double[GlobalVars.plotsNumber + 1];
    double[] spotPerimeter = new double[GlobalVars.plotsNumber + 1];

    // Para recorrer en anchura la red
    final int[] nextPlots = new int[GlobalVars.plotsNumber];
    // This is the live length of nextPlots. It is passed as an array so that getPerimeter can
    // append to the queue.
    final int[] nextPlotsIndex = new int[1];
    final int[] newNextPlots = new int[GlobalVars.plotsNumber];
    final int[] newNextPlotsIndex = new int[1];

    // El cálculo se inicia en cada una de las parcelas aún no procesadas,
    // extendiendo su mancha a las vecinas de la misma categoría.
    //
    // Las vecinas de una parcela están en neighbors, entre las posiciones
    // neighborsIndex[parcela] y neighborsIndex[parcela + 1].
    //
    // También se acumula el perímetro de cada mancha.

    for (int plotIndex = 0; plotIndex < GlobalVars.plotsNumber; plotIndex++) {
      // A new breadth-first walk starts only from plots that no earlier walk has reached.
      if (!turn[plotIndex]) {
        // nextPlotsIndex es hasta dónde están los siguientes a procesar en
        // nextPlots
        // De momento no hay ninguno y lo establecemos a 0
        nextPlotsIndex[0] = 0;

        computePlot(plotIndex, individual, spot,
            spotId, spotIdWrote, turn, categoryPlots,
            categoriesArea, categoriesAptitud, spotCategory, spotArea,
            spotPerimeter, nextPlotsIndex, nextPlots);

        // Vamos procesando los que se añadan a la cola nextPlots
        while (nextPlotsIndex[0] > 0) {
          // newNextPlots se vacía en cada ronda
          newNextPlotsIndex[0] = 0;
          for (int i = 0; i < nextPlotsIndex[0]; i++) {
            // The same plot can appear more than once in a round; later copies are skipped here.
            if (!turn[nextPlots[i]]) {
              // Se calculan las siguientes posiciones basándose en el actual
              computePlot(nextPlots[i], individual, spot,
                  spotId, spotIdWrote, turn, categoryPlots, categoriesArea,
                  categoriesAptitud, spotCategory, spotArea, spotPerimeter,
                  newNextPlotsIndex, newNextPlots);
            }
          }
          // Los nuevos pendientes pasan a ser los siguientes a procesar
          System.arraycopy(newNextPlots, 0, nextPlots, 0,
              newNextPlotsIndex[0]);
          // nextPlotsIndex tiene hasta tantos como newNextPlotsIndex tenía
          nextPlotsIndex[0] = newNextPlotsIndex[0];
        }

      }
    }

    // This logs the spot of the last processed plot, not a count of spots.
    UsefulMethods.info("Número de manchas: "+spotIdWrote[0]);
    return spot;

  }



/**
 * Procesa una parcela: le asigna mancha, encola sus vecinas de igual categoría
 * y acumula perímetro, área y aptitud.
 * 
 * @param plotIndex
 * @param individual
 * @param spot
 * @param spotId
 * @param spotIdWrote
 * @param turn
 * @param categoryPlots
 * @param categoriesArea
 * @param categoriesAptitud
 * @param spotCategory
 * @param spotArea
 * @param spotPerimeter
 * @param nextPlotsIndex
 * @param newNextPlots
 */
  private final void computePlot(int plotIndex, byte[] individual, int[] spot,
      int[] spotId, int[] spotIdWrote, boolean[] turn,
      int[] categoryPlots,
      double[] categoriesArea, double[] categoriesAptitud,
      byte[] spotCategory, double[] spotArea,
      double[] spotPerimeter, int[] nextPlotsIndex, int[] newNextPlots) {

    // Marcado como procesado
    turn[plotIndex] = true;

    byte category = getCategory(individual, plotIndex);

    // Se asigna el spot de la parcela y se propaga a sus vecinas de la misma
    // categoría; si queda aislada recibe un spot nuevo.
    double individualPerimeter = getPerimeter(plotIndex, individual, category, spot,
        turn, spotId, spotIdWrote, nextPlotsIndex, newNextPlots);
    
    // getPerimeter must run first, because it sets spotIdWrote to the spot this plot ended up
    // with; area and perimeter are accumulated under that id.
    spotPerimeter[spotIdWrote[0]] += individualPerimeter;

    // Se guardan la categoría y el área de cada spot concreto
    spotCategory[spotIdWrote[0]] = category;
    spotArea[spotIdWrote[0]] += GlobalVars.area[plotIndex];
    // El área por categoría
    categoriesArea[category] += GlobalVars.area[plotIndex];
    // Aptitudes are stored in one flat array and read at the position for this plot and category.
    categoriesAptitud[category] +=
        GlobalVars.aptitudes[ArrayUtils.getPosition(
            plotIndex, GlobalVars.categoriesNumber, category)];

  }

/**
 * Asigna el spot de una parcela según sus vecinas de la misma categoría y lo
 * propaga a las que aún no lo tienen, añadiéndolas a nextPlots.
 * @param plotIndex : parcela que se va a procesar
 * @param individual : individuo que se testea
 * @return perímetro inicial de la parcela si aún no tenía spot, 0 en otro caso
 */
  private final double getPerimeter(int plotIndex,
      byte[] individual, byte category, int[] spot, boolean[] turn,
      int[] spotId, int[] spotIdWrote, int[] nextPlotsIndex,
      int[] nextPlots) {

    // Es el valor que se ha calculado para el perímetro
    double spotPerimeter = 0;

    // Si es necesario aumentar la cuenta de spot global
    // Deja de serlo si algún vecino de la misma categoría ya tiene spot
    boolean incrementId = false;

    // Los vecinos a los que este le ha transmitido su spotId
    int infectedPlots[] = null;
    int infectedPlotsIndex = 0;
    // Si es un spot independiente desde el principio
    // Su perímetro es el inicial

    if (spot[plotIndex] == 0) {
      // Only a plot that has no spot yet adds its perimeter; a plot reached through a neighbour
      // returns 0.
      spotPerimeter = GlobalVars.perimeter[plotIndex];
      incrementId = true;
    }

    // Se miran sus vecinos, desde neighborsIndex[plotIndex] hasta
    // neighborsIndex[plotIndex + 1] - 1, y se lleva su spot si les corresponde.
    boolean alone = true;
    // There is one slot per neighbour, so the queue of plots to infect can never overflow.
    // neighborsIndex needs plotsNumber + 1 entries, since plotIndex + 1 is read.
    infectedPlots =
        new int[GlobalVars.neighborsIndex[plotIndex + 1]
            - GlobalVars.neighborsIndex[plotIndex]];

    for (int j = GlobalVars.neighborsIndex[plotIndex]; j < GlobalVars.neighborsIndex[plotIndex + 1]; j++) {
      int neighboor = GlobalVars.neighbors[j];
      byte categoryNeighboor = getCategory(individual, neighboor);

      // The double negation means the neighbour has the same category.
      if (!(categoryNeighboor != category)) {
        // El adyacente todavía no tenía spot y se puede compartir el actual,
        // todos tendrán la misma categoría
        alone = false;
        if (spot[neighboor] == 0) {

          infectedPlots[infectedPlotsIndex++] = neighboor;

        } else {
          // El vecino ya tiene spot: éste ya no es independiente
          incrementId = false;
          
          // Si el vecino no se ha procesado aún, se toma su spot
          if (!turn[neighboor]) {

            // When several unprocessed neighbours already have a spot, the last one in neighbors
            // wins.
            spot[plotIndex] = spot[neighboor];

          }
        }
      }
    }
    // Si alone es true, es que se quedó aislado y habrá que poner un nuevo SpotId
    if (alone) {

      // This is a post-increment. With spotId at 1, the plot gets 1 and the next new spot will be
      // 2.
      spot[plotIndex] = spotId[0]++;
      spotIdWrote[0] = spot[plotIndex];

    } else {

      // This is true only when the plot had no spot and no neighbour of the same category had one
      // either.
      if (incrementId) {
        // Si tiene el perímetro inicial y se comparte el spot, se le incrementa el identificador independiente
        spot[plotIndex] = spotId[0]++;

      }

      // Los vecinos sin spot reciben el actual y pasan a la cola
      for (int i = 0; i < infectedPlotsIndex; i++) {
        // Only neighbours that had spot 0 are overwritten and queued, so spots already assigned
        // are kept.
        spot[infectedPlots[i]] = spot[plotIndex];
        nextPlots[nextPlotsIndex[0]++] = infectedPlots[i];

      }
      spotIdWrote[0] = spot[plotIndex];

    }
    return spotPerimeter;
  }

  /**
   * Obtener la categoría de una parcela, si está fija se recupera, en otro caso
   * se busca en el individuo
   * 
   * @param individual
   * @param plotIndex
   * @return
   */
  protected final byte getCategory(byte[] individual, int plotIndex) {
    // Variable plots come first in index order, so individual needs at least variablePlotsNumber
    // entries; initialCat is indexed by the full plot number.
    if (plotIndex < GlobalVars.variablePlotsNumber) {
      return individual[plotIndex];
    }
    return GlobalVars.initialCat[plotIndex];
  }

}
