package es.ralvinor.gac.planning.ruralarea.classification;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.precision.EnhancedPrecisionOp;

import es.ralvinor.gac.planning.ruralarea.preprocessing.RuralAreaPreprocessedData;
import es.ralvinor.gac.planning.utils.GeometriesUtils;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;

import java.util.ArrayList;
import java.util.List;

/**
 * SEXTANTE algorithm which classifies the rural area by growing buffers around its origin.
 * The algorithm carries out the following steps:
 * <ol>
 * <li>Counts the traditional housings inside the rural area origin and collects the housings
 * outside of it.</li>
 * <li>Checks whether all traditional housings are inside the current buffer. If so, the
 * process stops.</li>
 * <li>Otherwise, creates a new buffer increasing the radius, writes it to a shapefile and
 * returns to step 2.</li>
 * </ol>
 */
public abstract class RuralAreaClassificationAlgorithm extends GeoAlgorithm {
  
  /** SEXTANTE rural area origin feature layer parameter identifier. */
  protected static final String RURAL_AREA_ORIGIN = "RURAL_AREA_ORIGIN";
  
  /** SEXTANTE buffer radius parameter identifier. */
  protected static final String BUFFER = "BUFFER";
  
  /** SEXTANTE pre-processing data input file name. */
  protected static final String PREPROCESSED_FILE = "PREPROCESSED_FILE";
  
  /** SEXTANTE output folder parameter identifier. */
  protected static final String OUTPUT_FOLDER = "OUTPUT_FOLDER";

  /** Origin Rural Area parameter. */
  protected IVectorLayer ruralAreaOriginLayer;
  
  /** Buffer size parameter. */
  protected double bufferRadius;

  /** Pre-Processing data input file name. */
  protected String recoveryFileName;
  
  /** Output folder path string. */
  protected String outputFolder;
  
  // Buildings information
  
  /** Buildings geometries. */
  private List<Geometry> buildingsGeometries;
  
  /** Indexes of the housing buildings not yet inside any buffer. */
  private List<Integer> housingsOutBuffers;

  /** Boolean flag which indicates if a building is traditional. */
  private boolean[] isTraditionalBuilding;
  
  /** Boolean flag which indicates if a building is a housing. */
  private boolean[] isHousingBuilding;
  
  /** Traditional DMC distance, multiplied by the buffer radius at each buffer growth step. */
  private double traditionalDMCValue;

  /** Number of traditional housings in the hamlet. */
  private double traditionalHousingsNumber;

  /** Classified housings number inside the buffers. */
  private double housingsNumberInBuffer;

  /** Classified and traditional housing buildings number inside the buffers. */
  private double traditionalHousingNumberInBuffer;
  
  @Override
  public abstract void defineCharacteristics();

  /**
   * Initializes the algorithm private parameters.
   *
   * @throws GeoAlgorithmExecutionException if an error occurs during the initialization process.
   */
  protected abstract void initializePrivateParameters() throws GeoAlgorithmExecutionException;
  
  @Override
  public boolean processAlgorithm() throws GeoAlgorithmExecutionException {  
    // Initializes the private parameters
    initializePrivateParameters();
    
    // Reads the preprocessing data
    this.readPreprocessingData();
    
    // Iterates the rural area origin layer unifying all geometries
    final IFeatureIterator ruralAreaOriginIterator = this.ruralAreaOriginLayer.iterator();
    // Only an origin layer with exactly one feature is processed. An empty or multi-feature layer
    // is logged and returns true, so the run counts as successful but writes no buffers.
    if (this.ruralAreaOriginLayer.getShapesCount() != 1) {
      ruralAreaOriginIterator.close();
      UsefulMethods.info("No hay origen para este NR o tiene m\u00e1s de un registro");
      return true;
    }
    // With a single feature this is already the whole origin. The union loop below only matters if
    // the count check above is relaxed.
    Geometry unionGeometry = ruralAreaOriginIterator.next().getGeometry();
    while (ruralAreaOriginIterator.hasNext()) {
      unionGeometry = GeometriesUtils.customUnion(unionGeometry, ruralAreaOriginIterator.next().getGeometry());
    }
    ruralAreaOriginIterator.close();
    
    // Iterates the buildings geometries counting the following metrics:
    int buildingIndex = 0;
    for (Geometry building: this.buildingsGeometries) {
      // Zero tolerance means a building that only touches the origin still counts as inside.
      // Non-housing buildings inside the origin are ignored.
      if (GeometriesUtils.customIntersects(building, unionGeometry, 0.0)) {
        // A traditional housing building inside the rural area origin
        // is counted as a traditional housing inside the buffer
        if (this.isTraditionalBuilding[buildingIndex] && this.isHousingBuilding[buildingIndex]) {
          this.traditionalHousingNumberInBuffer++;
        }
      }
      else {
        // Only housings outside the origin are kept, as indexes. The geometry list and both flag
        // arrays must therefore stay in the same order.
        if (this.isHousingBuilding[buildingIndex]) {
          this.housingsOutBuffers.add(buildingIndex);
        }
      }
      buildingIndex++;
    }
    
    // First check with a buffer equal to the rural area origin
    boolean algorithmFinished = this.getTraditionalHousingsInBuffers(unionGeometry);
    
    // Loop while algorithm not finished
    int iterationNumber = 0;
    while (!algorithmFinished) {
      // Increases the buffer size and analyse the new buffer until all traditional
      // housing buildings are inside the new buffer
      unionGeometry = EnhancedPrecisionOp.buffer(unionGeometry, (this.bufferRadius * this.traditionalDMCValue));
      algorithmFinished = this.getTraditionalHousingsInBuffers(unionGeometry);
      
      // These counters are doubles, so with no housings in the buffers yet the ratio logs as NaN
      // or Infinity instead of throwing.
      UsefulMethods.info("Relaci\u00f3n VT/VN del buffer '"
          + iterationNumber + "': "
          + this.traditionalHousingNumberInBuffer
          + " / "
          + this.housingsNumberInBuffer
          + " = "
          + (this.traditionalHousingNumberInBuffer / this.housingsNumberInBuffer));
      
      // Writes in SHP the buffers (differ each increasing iteration by the index)
      GeometriesUtils.writeGeomInShp("classification_buffer_" 
          + iterationNumber, this.outputFolder + "classification_buffer_"
          + iterationNumber + ".shp", IVectorLayer.SHAPE_TYPE_POLYGON,
          unionGeometry, m_OutputFactory.getDefaultCRS());
      
      iterationNumber++;
    }
    
    // Returns false only when the task was cancelled, as the loop itself has no exit other than
    // completion.
    return !m_Task.isCanceled();
  }
  
  /**
   * Counts the housing buildings which fall inside this buffer and checks if all
   * traditional housing buildings are inside the buffers.
   *
   * @param buffer the buffer to analyse.
   * @return {@code true} if the end of the search process is reached.
   */
  private boolean getTraditionalHousingsInBuffers(final Geometry buffer) {
    // From the housing buildings outside the previous buffers
    // searches if any building intersects with the buffer
    final List<Integer> indexesInBuffer = new ArrayList<Integer>();
    // Only housings still outside earlier buffers are tested, so each housing is counted at most
    // once across iterations.
    for (Integer index: this.housingsOutBuffers) {
      if (GeometriesUtils.customIntersects(this.buildingsGeometries.get(index), buffer, 0.0)) {
        indexesInBuffer.add(index);
        this.housingsNumberInBuffer++;
        
        if (this.isTraditionalBuilding[index]) {
          this.traditionalHousingNumberInBuffer++;
        }
      }
    }
    
    // Removes the housing buildings inside the buffers from the experiment
    for (Integer index : indexesInBuffer) {
      // The argument is an Integer, so this removes by value, not by position. Removal happens
      // after the scan because changing the list while iterating it would throw
      // ConcurrentModificationException.
      this.housingsOutBuffers.remove(index);
    }
    
    // Return success if the number of traditional housings is equal to the traditional housings inside the buffer
    return (this.traditionalHousingsNumber == this.traditionalHousingNumberInBuffer);
  }
  
  /**
   * Loads The pre-processed data saved in the desired file.
   *
   * @throws GeoAlgorithmExecutionException if an error occurs loading the data.
   */
  private final void readPreprocessingData() throws GeoAlgorithmExecutionException {
    // Reads the pre-processed data from the desired file
    final RuralAreaPreprocessedData preprocessedData = GeometriesUtils.readPreprocessedData(this.recoveryFileName);
    
    // Loads the pre-processed building data
    this.buildingsGeometries = preprocessedData.getBuildingsGeometries();
    // A fresh list on every run keeps housings collected by an earlier run from leaking in.
    this.housingsOutBuffers = new ArrayList<Integer>();
    this.isTraditionalBuilding = preprocessedData.getIsTraditionalBuilding();
    this.isHousingBuilding = preprocessedData.getIsHousingBuilding();
    // The growth ratio for every buffer step is taken from the pre-processed traditional DMC
    // value.
    this.traditionalDMCValue = preprocessedData.getTraditionalDMCValue();
    this.traditionalHousingsNumber = preprocessedData.getTraditionalHousingBuildingsNumber();    
    this.housingsNumberInBuffer = 0;
    this.traditionalHousingNumberInBuffer = 0;
  }
  
}
