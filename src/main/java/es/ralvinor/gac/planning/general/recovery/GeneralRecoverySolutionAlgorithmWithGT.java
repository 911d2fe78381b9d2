/*
 * Rebuilds a shapefile from a saved genetic-algorithm solution, using GeoTools without Sextante.
 * main reads a serialized GeneralRecoverySolutionData and passes its arrays to writeOutput.
 * writeOutput walks the input shape's features in order and gives each one a category, taken
 * either from the solution or from the feature's own Pre_CatID attribute. It logs counts and areas
 * per category and writes the features to a new shapefile in a single transaction.
 */
package es.ralvinor.gac.planning.general.recovery;

import com.vividsolutions.jts.geom.Geometry;

import es.ralvinor.gac.planning.utils.ArrayUtils;
import es.ralvinor.gac.planning.utils.UsefulMethods;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFactorySpi;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.DataUtilities;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.FeatureStore;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.SchemaException;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Algoritmo autónomo, sin utilizar Sextante, para crear un shape con los resultados
 * de una ejecución de UDC-USC GAC. Se usa GeoTools y un archivo serializado con datos
 * sobre la solución.
 * 
 */
public class GeneralRecoverySolutionAlgorithmWithGT {

	public static void main(String[] args) {

		// Exactly three arguments are needed; any other count prints the usage and exits with -1.
		if (args.length!=3){
			System.out.println("Parametros: <archivo con la solucion> <shape de entrada> <shape de salida>. El shape de salida tiene que tener una ruta completa");
			System.exit(-1);
		}

		String fileInName = args[0];
		String shapeFileIn  = args[1];
		String shapeFileOut = args[2];

		byte[] solution = null;
		int[] categoryID = null;
		int[] plotsIndex = null;
		float[] aptitudes = null;
		int plotsNumber = 0;
		int variablePlotsNumber = 0;
		int categoriesNumber = 0;

		UsefulMethods.info("Recuperando datos de '" + fileInName + "'.");

		try {
			FileInputStream fileIn = new FileInputStream(fileInName);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			// The file must contain a GeneralRecoverySolutionData object written with Java
			// serialization. A missing file, an unknown class or any other read error prints the
			// stack trace and ends the process with -1.
			GeneralRecoverySolutionData data = (GeneralRecoverySolutionData) in.readObject();
			solution = data.getSolution();
			categoryID = data.getCategoryID();
			plotsIndex = data.getPlotsIndex();
			aptitudes = data.getAptitudes();
			plotsNumber = data.getPlotsNumber();
			variablePlotsNumber = data.getVariablePlotsNumber();
			categoriesNumber = data.getCategoriesNumber();
			in.close();
			fileIn.close();
		} catch (ClassNotFoundException e){
			e.printStackTrace();
			System.exit(-1);			
		} catch (FileNotFoundException e){
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		// An IOException from writing is only printed, so the process still ends normally.
		try {
			writeOutput(shapeFileIn, shapeFileOut, solution, categoryID, plotsIndex, aptitudes, plotsNumber, variablePlotsNumber, categoriesNumber);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Modifica el shape de entrada para crear el nuevo shape de salida.
	 * @param shapeFileIn
	 * @param shapeFileOut
	 * @param solution
	 * @param categoryID
	 * @param plotsIndex
	 * @param aptitudes
	 * @param plotsNumber
	 * @param variablePlotsNumber
	 * @param categoriesNumber
	 * @throws IOException
	 */
	private static void writeOutput(String shapeFileIn, String shapeFileOut, byte[] solution, int[] categoryID,
			int[] plotsIndex, float[] aptitudes, int plotsNumber, int variablePlotsNumber, int categoriesNumber) throws IOException{
		SimpleFeatureType TYPE;
		try {
			// The output schema is ID, CATEGORIA and geometry with a fixed SRID. A SchemaException
			// is rethrown as IOException so callers handle a single exception type.
			TYPE = DataUtilities.createType("Location", "ID:Integer,CATEGORIA:Integer,geom:MultiPolygon:srid=23029");
		} catch (SchemaException e) {
			throw new IOException(e);
		}
		FeatureCollection<SimpleFeatureType,SimpleFeature> collectionIn = getShapeFeatureCollection(shapeFileIn);
		FeatureCollection<SimpleFeatureType,SimpleFeature> collectionOut = FeatureCollections.newCollection();
		FeatureIterator<SimpleFeature> iterator = collectionIn.features();
		SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(TYPE);
		UsefulMethods.info("Creando nuevo shape");
		// Slots 0 to categoriesNumber-1 count plots per category index. The extra last slot counts
		// plots outside every indexed category, and area has no slot for those.
		int[] categories = new int[categoriesNumber+1];
		double[] area = new double[categoriesNumber];
		int i=0;
		while (iterator.hasNext()){
			SimpleFeature featureIn = iterator.next();
			// The running position i becomes the ID, so output IDs follow the input shape's
			// feature order starting at 0. Values are added in the schema's attribute order.
			featureBuilder.add(i);
			int category;

			// plotsIndex is read by feature position, so the shape must list its features in the
			// same order used when the solution was built. Grouped indexes below
			// variablePlotsNumber are variable plots whose category comes from the solution.
			int groupedIndex = plotsIndex[i];
			if (groupedIndex<variablePlotsNumber){
				category = solution[groupedIndex];
				categories[(solution[groupedIndex])]++;
				area[solution[groupedIndex]] += ((Geometry) featureIn.getDefaultGeometry()).getArea();

			} else {
				// Es una parcela con categoría fija o alguna otra categoría prefijada por el usuario (sistema distinto)
				category = Double.valueOf(featureIn.getAttribute("Pre_CatID").toString()).intValue();
				// Here the category comes from Pre_CatID, parsed as a double and truncated to int.
				// With variablePlotsNumber=5 and plotsNumber=8, grouped index 6 is counted under
				// its own category with its area. Grouped index 9 only increments the last slot,
				// categories[categoriesNumber].
				if(groupedIndex<plotsNumber){
					categories[category]++;
					area[category] += ((Geometry) featureIn.getDefaultGeometry()).getArea();
				} else {
					categories[categoriesNumber]++;
				}
			}

			// Both branches write categoryID[category], so the category index is always mapped to
			// the system ID before output.
			featureBuilder.add(categoryID[category]); // ID interno del sistema
			featureBuilder.add(featureIn.getDefaultGeometry());

			SimpleFeature featureOut = featureBuilder.buildFeature(null);
			collectionOut.add(featureOut);
			i++;
		}
		iterator.close();

		UsefulMethods.info("Número de parcelas total: " + collectionIn.size());
		// The fixed-plot count is derived as total features minus the solution length. This
		// assumes one solution entry per variable plot.
		UsefulMethods.info("Número de parcelas fijas o con categoría fija: " + (collectionIn.size()-solution.length));
		UsefulMethods.info("Número de parcelas variables: " + solution.length);

		int total = 0;
		double totalArea = 0d;
		// Only the per-category counts and areas are summed. Plots in the last slot are reported
		// separately on the next lines.
		for (int categoryIndex = 0; categoryIndex < categoriesNumber; categoryIndex++){
			UsefulMethods.info("Parcelas variables con la categoría " + categoryID[categoryIndex] + ": " + categories[categoryIndex]  + " (" + area[categoryIndex] + ")"); 
			total += categories[categoryIndex];
			totalArea += area[categoryIndex]; 
		}
		UsefulMethods.info("=============================== Total: " + total + " (" + totalArea + ")"); 
		UsefulMethods.info("Parcelas con otra categoría: " + categories[categoriesNumber]);

		UsefulMethods.info("Escribiendo nuevo shape en '" + shapeFileOut + "'");
		// Escribir en el nuevo shape

		File newFile = createFile(shapeFileOut);
		DataStoreFactorySpi dataStoreFactory = new ShapefileDataStoreFactory();

		Map<String,Serializable> params = new HashMap<String,Serializable>();
		params.put("url", newFile.toURI().toURL());
		params.put("create spatial index", Boolean.TRUE);

		// The output URL comes from createFile, which has already created the empty file. The
		// spatial index is requested through the same parameters.
		ShapefileDataStore newDataStore = (ShapefileDataStore) dataStoreFactory.createNewDataStore(params);
		newDataStore.createSchema(TYPE);

		Transaction transaction = new DefaultTransaction("create");

		// A newly created shapefile store holds a single type, so the first name is the schema
		// just created.
		String typeName = newDataStore.getTypeNames()[0];
        FeatureStore<SimpleFeatureType, SimpleFeature> featureStore = (FeatureStore) newDataStore.getFeatureSource(typeName);

        featureStore.setTransaction(transaction);
        // All features are added in one transaction. On any exception it is rolled back, so no
        // partial set of features is committed, and the transaction is always closed.
        try {
            featureStore.addFeatures(collectionOut);
            transaction.commit();
        } catch (Exception problem) {
            problem.printStackTrace();
            transaction.rollback();
        } finally {
            transaction.close();
        }
	}

	/**
	 * Calcula el nivel de aptitud de una parcela respecto a otras categorías. Por ejemplo, 0 es la más apta,
	 * 1 la siguiente, etc.
	 * @param plotIndex
	 * @param solution
	 * @param aptitudes
	 * @param categoriesNumber
	 * @return nivel (0 es el más apto)
	 */
	private static int getAptitudeLevel(int plotIndex, byte[] solution, float[] aptitudes, int categoriesNumber){
		// Collects the plot's aptitude for every category and sorts it ascending while keeping the
		// category indexes aligned. It then counts from the highest aptitude down until it reaches
		// the category assigned in the solution. For example, if the assigned category has the
		// second-highest aptitude, the result is 1.
		double[] categoryAptitudes = new double[categoriesNumber];
		int[] indexes = new int[categoriesNumber];
		for (int categoryIndex=0; categoryIndex<categoriesNumber; categoryIndex++){
			categoryAptitudes[categoryIndex] = aptitudes[ArrayUtils.getPosition(plotIndex, categoriesNumber, categoryIndex)];
			indexes[categoryIndex]=categoryIndex;
		}
		UsefulMethods.quicksort(categoryAptitudes, 0, categoriesNumber-1, indexes);
		int aptitudeLevel = 0;
		for (int categoryIndex = categoriesNumber-1; categoryIndex>=0; categoryIndex--){
			if (solution[plotIndex]==indexes[categoryIndex]) break;
			aptitudeLevel++;
		}

		return aptitudeLevel;
	}

	
	/**
	 * Obtiene los datos del fichero Shape
	 * @param fileName
	 * @return datos de la capa base (shape)
	 * @throws IOException
	 */
	private static FeatureCollection<SimpleFeatureType,SimpleFeature> getShapeFeatureCollection(String fileName) throws IOException{
		UsefulMethods.info("Leyendo shape '" + fileName + "'");
		Map<String, Serializable> connectParameters = new HashMap<String, Serializable>();
		File file = new File(fileName);
	    connectParameters.put("url", file.toURI().toURL());
	    connectParameters.put("create spatial index", true);
	    // DataStoreFinder chooses the store from the url parameter, and only the first type name
	    // of that store is read.
	    DataStore dataStore = DataStoreFinder.getDataStore(connectParameters);
	    String[] typeNames = dataStore.getTypeNames();
	    String typeName = typeNames[0];
	    return dataStore.getFeatureSource(typeName).getFeatures();        
	}
	

	/**
	 * Crea un archivo en el directorio raíz
	 * @param fileName
	 * @return el fichero creado
	 * @throws IOException
	 */
    private static File createFile(String fileName) throws IOException{
      // The file is resolved against the root directory named by File.separator, which is why the
      // usage message asks for a full output path.
      String parentDirPath = File.separator;
      File parentDir = new File(parentDirPath);

      if (!parentDir.exists()){
          if (!parentDir.mkdirs()){
              throw new IOException("Can't create de directory " + parentDir.getAbsolutePath());
          }
      }
      
      File file = new File(parentDir, fileName);
      // createNewFile returns false when the file already exists, so an existing output shape
      // stops the run instead of being overwritten.
      if (!file.createNewFile()) throw new IOException("File '" + fileName + "' already exits!");
      return file;
    }	
}
