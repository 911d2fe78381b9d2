package es.ralvinor.gac.planning.general.preprocessing;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.geom.prep.PreparedGeometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometryFactory;
import com.vividsolutions.jts.index.strtree.STRtree;
import com.vividsolutions.jts.precision.EnhancedPrecisionOp;

import es.ralvinor.gac.planning.utils.ArrayUtils;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.IteratorException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Implementa un algoritmo para preprocesar los datos de entrada de
 * los procedimientos de planificación y almacenarlos en un fichero.
 * Los parámetros necesarios para realizar un preprocesado dependen del
 * modo de mecanización. Por eso, los subclases de este algoritmo deben
 * implementar el método <tt>initializePrivateParameters()</tt>.
 * 
 * @see #processAlgorithm()
 * @see #initializePrivateParameters()
 */
public abstract class PreprocessingAlgorithm extends GeoAlgorithm {
	/**
	 * Nombre clave del parámetro del algoritmo que contiene
	 * la capa con la subdivisión rural.
	 */
	protected static final String LAYER = "LAYER";
	
	/**
	 * Nombre clave del parámetro del algoritmo que contiene
	 * la ruta donde guardar el fichero con los datos que se
	 * obtienen como resultado del procesado.
	 */
	protected static final String PREPROCESSING_DATA_FILE_NAME = "PREPROCESSING_DATA_FILE_NAME";

	/**
	 * Nombre clave del parámetro del algoritmo que contiene
	 * el fichero de configuración con todos los parámetros
	 * necesarios para realizar el procesado de los datos.
	 */
	protected static final String LIMITS = "LIMITS";
	
	/**
	 * Nombre del campo de la subdiviisón rural que indica el tipo
	 * de parcela.
	 */
	protected static final String CATEGORY_COLUMN_NAME = "CATEGORIA";
	
	/**
	 * Nombre del campo de la subdiviisón rural que indica si la
	 * parcela es fija o no.
	 */
	protected static final String FIXED_COLUMN_NAME = "FIXED";
	
	/**
	 * Capa con datos de entrada de la subdivisión rural sin procesar.
	 */
	protected IVectorLayer layerIn;

	/**
	 * Nombre del fichero donde se almacenarán todos los datos del
	 * procesado.
	 */
	protected String fileName;
	
	/**
	 * Número de parcelas de la subdivisón rural, fijas y no fijas.
	 */
	protected int plotsNumber;
	
	/**
	 * Número de parcelas no fijas de la subdivisión rural.
	 */
	protected int variablePlotsNumber;
	
	/**
	 * Número de categorías definidas por el usuario. Normalmente, el valor
	 * es igual a la suma del número de categorías fijas y no fijas. Así durante
	 * el preprocesado este valor es <tt>variableCategoriesNumber + número de
	 * categorias fijas</tt>.
	 */
	protected byte categoriesNumber;
	
	/**
	 * Número de categorías no fijas definidas por el usuario. 
	 */
	protected byte variableCategoriesNumber;
	
	/**
	 * Nombre de cada categoría. Las categorías no fijas ocupan
	 * las primeras <tt>variableCategoriesNumber</tt> posiciones.
	 * @see #variableCategoriesNumber
	 */
	protected String[] categoriesName;
	
	/**
	 * Área mínima para cada categoría. Las categorías no fijas ocupan
	 * las primeras <tt>variableCategoriesNumber</tt> posiciones.
	 * @see #variableCategoriesNumber
	 */
	protected float[] categoryMinArea;
	
	/**
	 * Área máxima para cada categoría. Las categorías no fijas ocupan
	 * las primeras <tt>variableCategoriesNumber</tt> posiciones.
	 * @see #variableCategoriesNumber
	 */
	protected float[] categoryMaxArea;
	
	/**
	 * Coeficiente de compactividad para cada categoría. Las categorías
	 * no fijas ocupan las primeras <tt>variableCategoriesNumber</tt> posiciones.
	 * @see #variableCategoriesNumber
	 */
	protected float[] categoryCompactnessRate;
	
	/**
	 * Índice/Aptitud de cada categoría. Las categorías no fijas ocupan
	 * las primeras <tt>variableCategoriesNumber</tt> posiciones.
	 * @see #variableCategoriesNumber
	 */
	protected float[] categoryAptitudRate;
	
	/**
	 * Nombre del campo de la subdivisón rural que contiene el valor
	 * de Aptitud para cada categoría no fija. Las categorías no fijas
	 * ocupan las primeras <tt>variableCategoriesNumber</tt> posiciones.
	 * @see #variableCategoriesNumber
	 */
	protected String[] categoryFieldName;
	
	/**
	 * Identificadores de categoría de cada categoría. Las categorías
	 * no fijas ocupan las primeras <tt>variableCategoriesNumber</tt> posiciones.
	 * @see #variableCategoriesNumber
	 */
	protected int[] categoryID;
	
	/**
	 * Tabla hash para obtener el índice que ocupa una categoría a partir
	 * de su identificador de categoría. En cada línea del fichero de configuración
	 * cada categoría tiene un identificador. Es muy probable que las categorías
	 * se dispongan en orden de identificadores de categoría creciente, en la
	 * práctica no tiene por qué ser así. Este array asegura que se podrán definir
	 * las categorías en cualquier orden, y se utilizará para saber de que categoría
	 * se trata cuando se identifique cada parcela.
	 */
	protected Hashtable<Integer, Byte> htCategoryIndexByID;
	
	/**
	 * La suma de las áreas mínimas de las categorías no fijas
	 * definidas por el usuario.
	 */
	protected float categoryMinAreaSum;

	/**
	 * La suma de los coeficientes de compactividad de las categorías
	 * no fijas definidas por el usuario.
	 */
	protected float coefCompSum;
	
	/**
	 * La suma de los índices/aptitudes de las categorías no fijas
	 * definidas por el usuario.
	 */
	protected float coefSuitSum;

	/**
	 * Array con los índices/aptitudes de todas las parcelas para
	 * cada categoría no fija.
	 */
	protected float[] aptitudes;
	
	/**
	 * Array que indica cual es el índice de una parcela en los arrays
	 * agrupados a partir de su posición dentro de todo el conjunto de
	 * parcelas. Ésto es necesario porque en la subdivisón rural pueden
	 * aparecer parcelas de categorías fijas en cualquier posición del
	 * conjunto de parcelas.
	 * 
	 * Las parcelas no fijas ocupan, en el orden en que aparecen, los
	 * índices <tt>0</tt> a <tt>variablePlotsNumber - 1</tt>, y las parcelas
	 * fijas ocupan los índices restantes a partir de
	 * <tt>variablePlotsNumber</tt>.
	 * 
	 * Así los datos de las parcelas no fijas quedan en celdas consecutivas
	 * de los arrays y matrices, para tratar cada categoría de manera
	 * independiente.
	 */
	protected int[] plotsIndex;
	
	/**
	 * El área de cada parcelas. 
	 */
	protected double[] groupedArea;

	/**
	 * El perímetro de cada parcelas. 
	 */
	protected double[] groupedPerimeter;

	/**
	 * Array que almacena la categoría de cada parcela. Contiene
	 * los indices de las categorías definidas por el usuario.
	 */
	protected byte[] groupedInitialCat;
	
	/**
	 * El número total de adyacencias de todas las parcelas.
	 */
	private int totalNeighbors;
	
	/**
	 * Array que indica, para cada parcela (en el orden de los arrays
	 * agrupados: no fijas y luego fijas), la posición
	 * en <tt>neighbors</tt> donde empiezan sus adyacentes. La
	 * última posición contiene el número total de adyacencias.
	 * @see #neighbors
	 */
	private int[] neighborsIndex;
	
	/**
	 * Array donde se almacena de forma contina todos los
	 * índices de los adyacentes de todas las parcelas.
	 * El índice de cada adyacente es el de <tt>plotsIndex</tt>.
	 * @see #plotsIndex
	 */
	private ArrayList<Integer> neighbors;
	
	/**
	 * La longitud de la frontera entre cada parcela
	 * y sus adyacentes.
	 */
	private ArrayList<Double> neighborsFrontier;

	/**
	 * Tabla hash para obtener el índice de una parcela
	 * por su geometría.
	 */
	protected Hashtable<PreparedGeometry, Integer> plotsByGeometry;
	
	/**
	 * Error producido al guardar el fichero del preprocesado, o
	 * <tt>null</tt> si se guardó correctamente.
	 */
	private IOException saveException;
	
	/**
	 * Ejecuta el preprocesado de los datos de entrada.
	 * Primero se inicializan los parámetros que son comunes
	 * a todos el algoritmo (cargando la capa, inicialización
	 * de arrays, ...) llamando al método 
	 * <tt>initializeCommonParameters</tt>.
	 * Luego se inicializan los parámetros específicos de cada
	 * modo de mecanización llamando al método
	 * <tt>initializePrivateParameters()</tt>. Finalmente, se
	 * procesan los datos de entrada llamando al método
	 * <tt>dataPreProcessing</tt> y se almacenan en un fichero.
	 *  
	 * @see #initializeCommonParameters()
	 * @see #initializePrivateParameters()
	 * @see #dataPreProcessing()
	 * @see GeoAlgorithm#processAlgorithm()
	 */
	@Override
	public boolean processAlgorithm() throws GeoAlgorithmExecutionException {
		// The order is required: the private step fills the category arrays and sums that
		// dataPreProcessing divides by, and it needs the layer loaded first. The file is written
		// even if the task was cancelled during the neighbor pass; only the return value reports
		// the cancellation.
		initializeCommonParameters();
		initializePrivateParameters();
		dataPreProcessing();
		saveException = null;
		savePreprocessing();
		if (saveException != null) {
			throw new GeoAlgorithmExecutionException(saveException.getMessage());
		}
		return !m_Task.isCanceled();
	}

	/**
	 * Define las caracteristicas de este algoritmo. Los subclases
	 * deben definir los parámetros que necesiten, proporcionando
	 * el nombre y el dato como constantes globales en cada algoritmo.
	 * <pre>
	 * protected static final String LIMITS = "LIMITS";
	 * </pre>
	 * Los parámetros que declare cada subclase deberán ser procesados
	 * en el método <tt>initializePrivateParameters()</tt>.
	 * 
	 * @see #initializePrivateParameters()
	 * @see GeoAlgorithm#defineCharacteristics()
	 */
	@Override
	public abstract void defineCharacteristics();

	/**
	 * Inicializa todos los parámetros comunes a todos los algoritmos
	 * que se puedan ejecutar. Por ejemplo, inicializar la capa
	 * de entrada y los demás parámetros de la capa. Además crea
	 * los arrays y otros parámetros que se tienen en cuenta al
	 * preprocesar los datos.
	 * 
	 * @throws GeoAlgorithmExecutionException si no se puede obtener
	 * la capa de entrada.
	 */
	final protected void initializeCommonParameters() throws GeoAlgorithmExecutionException {

		// The layer is read before the subclass parameters, so dataPreProcessing and isFix can
		// rely on layerIn being set.
		layerIn = m_Parameters.getParameterValueAsVectorLayer(LAYER);
		
		// At this point categoriesNumber has not yet been read from the configuration. The
		// subclass replaces this array with one sized to the real number of categories, so this
		// allocation does not survive into the result.
		categoryAptitudRate = new float[categoriesNumber];
	}

	/**
	 * Inicializa todos los parámetros específicos de cada algoritmo.
	 * La mayoría de parámetros tendrán valores por defecto pero
	 * se debe dar al usuario la posibilidad de cambiarlos.
	 * 
	 * @throws GeoAlgorithmExecutionException si alguno de los
	 * parámetros es incorrecto.
	 * 
	 * @see #defineCharacteristics()
	 */
	protected abstract void initializePrivateParameters()
			throws GeoAlgorithmExecutionException;
	
	/**
	 * Realiza el preprocesado de los datos de entrada. En primer
	 * lugar se recorren todas las parcelas de la subdivisón rural
	 * de entrada para obtener todos los datos que se consideran
	 * necesarios preprocesar. Para ello, se identifican todas
	 * las parcelas fijas y no fijas. Todas las parcelas que sean
	 * fijas se insertan al final de los arrays. Todas
	 * las parcelas no fijas se insertan de forma que queden continuas.
	 * Para ver el nuevo índice de una parcela hay que acceder a
	 * <tt>plotsIndex</tt>; las parcelas fijas tienen un índice
	 * mayor o igual que <tt>variablePlotsNumber</tt> (número de
	 * parcelas no fijas). Después se calculan los adyacentes de
	 * cada parcela no fija y la longitud de la frontera con cada uno.
	 * 
	 * @throws IteratorException si hay problemas al acceder a una
	 * parcela. 
	 */
	private final void dataPreProcessing() throws IteratorException {
		// Every array below is sized by the total plot count, fixed and non-fixed, so fixed plots
		// can later be appended after the non-fixed ones without resizing.
		plotsNumber = layerIn.getShapesCount();

		// One slot per plot and non-fixed category. Only the first variablePlotsNumber plots
		// receive values, so the slots for fixed plots stay 0.
		aptitudes = new float[plotsNumber * variableCategoriesNumber];

		plotsIndex = new int[plotsNumber];
		groupedArea = new double[plotsNumber];
		groupedPerimeter = new double[plotsNumber];
		groupedInitialCat = new byte[plotsNumber];

		plotsByGeometry = new Hashtable<PreparedGeometry, Integer>();

		// calculamos el coeficiente de compactividad ponderado
		// Y la aptitud ponderada
		for (int i = 0; i < variableCategoriesNumber; i++) {
			// Normalises the weights of the non-fixed categories so each set sums to 1. Example:
			// compactness coefficients 1, 1 and 2 add up to 4 and become 0.25, 0.25 and 0.5. If a
			// sum is 0, float division gives NaN or Infinity instead of throwing.
			categoryCompactnessRate[i] = categoryCompactnessRate[i] / coefCompSum;
			categoryAptitudRate[i] = categoryAptitudRate[i] / coefSuitSum;
			categoryMinAreaSum += categoryMinArea[i];
		}

		UsefulMethods.info(Sextante.getText("preprocessing_algorithm.preprocessing_data"));

		// para almacenar los datos de las parcelas con categroia fija que no se deben de 
		// realizar reagrupaciones con ellas.
		ArrayList<Double> fixArea = new ArrayList<Double>();
		ArrayList<Double> fixPerimeter = new ArrayList<Double>();
		ArrayList<Byte> fixInitialCat = new ArrayList<Byte>();
		ArrayList<Integer> fixInvIndex = new ArrayList<Integer>();

		// arbol para mirar los adyacentes 
		STRtree tree = new STRtree();

		// colocamos el contador de parcelas de categoria no-fija a: 0
		variablePlotsNumber = 0;
		// variable de almacena la posicion actual al recorrer todas las geometrias
		// es la posicion que ocupa una parcela (geometría) en el conjunto
		// de parcelas (geometrías)
		int plotCounter = 0;
		
		// This counts non-fixed plots during the second pass. It must advance in the same order as
		// variablePlotsNumber did in the first pass, so both iterators have to return features in
		// the same order.
		int variablePlotCounter;
		
		IFeatureIterator iter = layerIn.iterator();
		setProgressText(Sextante.getText("preprocessing_algorithm.preprocessing_data"));
		IFeature feature;
		while (iter.hasNext()) {
			feature = iter.next();
			
			// c starts at 0 for every feature, so each non-fixed plot gets one aptitude per
			// non-fixed category.
			byte c = 0;
			// para obtener la categoria de parcela en el array de aptitudes
			byte variableCategoryIndex = -1;
			// guardo los valores de cada atributo de la parcela
			Object[] plotValues = feature.getRecord().getValues();
			// obtengo la geometria
			Geometry geom = feature.getGeometry();
			// obtengo la categoria de la parcela
			Byte cat = htCategoryIndexByID.get((Integer) feature.getRecord().getValue(layerIn
					.getFieldIndexByName(CATEGORY_COLUMN_NAME)));

			// si la parcela no es fija
			if (!isFix(plotValues)) {
				
				// almaceno en las aptitudes de la parcela una entrada por cada categora posible
				// tal que su valor sea la aptitud ponderada por la aptitud de la categoria definida 
				// por el usuario
				for (; c < variableCategoriesNumber; c++) {
					// Because both start at the same point, variableCategoryIndex always equals c;
					// it is the category position inside the plot's aptitude block.
					variableCategoryIndex++;
					// cogemos el valor de aptitud para la parcela para la categoria: c
					float apt = ((Double)plotValues[layerIn
							.getFieldIndexByName(categoryFieldName[c])]).floatValue();
					// guardamos la aptitud para esa parcela y la categoria: c
					apt = apt * categoryAptitudRate[c];
					apt = (float) (apt * geom.getArea());
					// Each raw field value is multiplied by the normalised category weight and by
					// the plot area before it is stored, as the fitness divides by area. The field
					// must hold a Double, otherwise the cast throws ClassCastException.
					aptitudes[ArrayUtils.getPosition(variablePlotsNumber,
							variableCategoriesNumber, variableCategoryIndex)] = apt;
				}
				
				// como esa parcela no es fija se guarda su area, perimetro y categoria.
				groupedArea[variablePlotsNumber] = geom.getArea();
				groupedPerimeter[variablePlotsNumber] = geom.getLength();
				// cat is null when the CATEGORIA value is not a configured ID, and unboxing it
				// here then throws NullPointerException.
				groupedInitialCat[variablePlotsNumber] = cat;
				// como es una parcela no fija le asigno el index que en el
				// conjunto de parcelas no fijas es el siguiente a las anteriores.
				plotsIndex[plotCounter] = variablePlotsNumber;
				// aumentamos el numero de parcelas no fijas
				variablePlotsNumber++;
			} else {
				// si la parcela es fija se guarda sus datos para introducirlos luego
				// en un lugar en concreto de los arrays.
				fixArea.add(geom.getArea());
				fixPerimeter.add(geom.getLength());
				fixInitialCat.add(cat);
				// Fixed plots cannot take their final slot yet because the number of non-fixed
				// plots is only known at the end of the loop. Their data and original positions
				// are buffered until then.
				fixInvIndex.add(plotCounter);
			}
			// preparamos la geometria
			PreparedGeometry plotPreparedGeom = PreparedGeometryFactory.prepare(geom);
			// y la almacenamos en los arboles donde se puede buscar
			// (se añaden parcelas fijas y no fijas)
			tree.insert(plotPreparedGeom.getGeometry().getEnvelopeInternal(), plotPreparedGeom);
			// The key is the prepared geometry that is also stored in the tree, so the objects
			// returned by tree.query can be mapped back to their original plot position.
			plotsByGeometry.put(plotPreparedGeom, plotCounter);
			
			// aumento el contador de parcelas
			plotCounter++;
		}
		
		iter.close();

		// añado los datos de las parcelas fijas en los index que nos quedan libres
		// (los ultimos)
		for (int i = 0; i < fixInvIndex.size(); i++) {
			// Fixed plots take the slots from variablePlotsNumber onward, in input order. Example:
			// input order variable, fixed, variable, fixed gives plotsIndex 0, 2, 1, 3.
			groupedArea[variablePlotsNumber+i] = fixArea.get(i);
			groupedPerimeter[variablePlotsNumber+i] = fixPerimeter.get(i);
			groupedInitialCat[variablePlotsNumber+i] = fixInitialCat.get(i);
			plotsIndex[fixInvIndex.get(i)] = i+variablePlotsNumber;
		}

		// This second pass is needed because the neighbor indices go through plotsIndex, which is
		// only complete once the fixed plots have been placed.
		variablePlotCounter = 0;

		UsefulMethods.info(Sextante.getText("preprocessing_algorithm.neighbors_calculation"));

		// The extra last entry holds the closing offset that savePreprocessing writes. The
		// neighbors of plot k are then the entries from neighborsIndex[k] up to
		// neighborsIndex[k+1].
		neighborsIndex = new int[plotsNumber+1];
		neighbors = new ArrayList<Integer>();
		neighborsFrontier = new ArrayList<Double>();
		
		// recorremos las geometrias de nuevo pero esta vez para calcular
		// los adyacentes
		setProgressText(Sextante.getText("preprocessing_algorithm.neighbors_calculation"));
		// Two passes in grouped order: first the non-fixed plots, then the fixed ones, since the
		// fitness reads the neighbours of every plot. setProgress returning false, when the task
		// is cancelled, ends a pass early; the remaining plots then keep an offset of 0.
		for (int pass = 0; pass < 2; pass++) {
		IFeatureIterator iter2 = layerIn.iterator();
		plotCounter = 0;
		while (iter2.hasNext()
				&& setProgress(plotCounter, plotsNumber)) {
			
			try {
				feature = iter2.next();
				// si la parcela no es fija (fija en la segunda pasada) se calculan sus adyacentes
				if (isFix(feature.getRecord().getValues()) == (pass == 1)) {
					// guardo la geometria de la parcela
					Geometry geom = feature.getGeometry();
					// obtengo un cuadro englobante (mas facil obtener los
					// adyacentes)
					Envelope env = geom.getEnvelopeInternal();
					// obtengo todos los adyacentes
					List<PreparedGeometry> candidates = tree.query(env);

					ArrayList<Integer> plotNeighbors = new ArrayList<Integer>();
					ArrayList<Double> plotNeighborsBorderLength = new ArrayList<Double>();

					// recorro los posibles adyacentes
					Iterator<PreparedGeometry> candidatesIterator = candidates
							.iterator();
					while (candidatesIterator.hasNext()) {
						// por cada adyacente
						PreparedGeometry candidatePreparedGeom = candidatesIterator
								.next();
						// obtengo el index de la parcela adyacente
						Integer candidatePlotGrupedId = plotsIndex[plotsByGeometry.get(candidatePreparedGeom)];
						// compruebo que sea adyacente realmente
						if (candidatePreparedGeom.intersects(geom)
								&& candidatePlotGrupedId != variablePlotCounter) {
							
							// para el calculo de las intersecciones si se produce
							// alguna excepcion se ignora la intersección
							Geometry intersection = null;
							try {
								// A zero-width buffer is the usual JTS way to rebuild invalid
								// polygons before an overlay. A candidate whose intersection still
								// fails topologically is skipped and not counted as a neighbor.
								intersection = EnhancedPrecisionOp.intersection(
										EnhancedPrecisionOp.buffer(EnhancedPrecisionOp.buffer(geom, 0.0), 0.0),
										EnhancedPrecisionOp.buffer(EnhancedPrecisionOp.buffer(candidatePreparedGeom.getGeometry(), 0.0), 0.0));
							} catch (TopologyException e) {
								continue;
							}
							
							
							// Plots that only touch at a point give a length of 0 and are not
							// counted as neighbors. Only a shared border with positive length
							// counts.
							if (intersection.getLength() > 0) {
								// si es adyacente real se almacena en el array de adyacentes
								// de la parcela
								plotNeighbors.add(candidatePlotGrupedId);
								// almaceno el tamaño de la frontera con ese adyacente
								plotNeighborsBorderLength.add(intersection.getLength());
								
								// This is kept equal to neighbors.size(), because it grows exactly
								// once per element added. savePreprocessing relies on that to size
								// its arrays.
								totalNeighbors++;
							}
						}
					}
					
					// guardo todos los adyacentes para esta parcela
					neighborsIndex[variablePlotCounter] = neighbors.size();
					// neighbors and neighborsFrontier are appended in the same order, so the same
					// position in both lists refers to the same adjacency.
					neighbors.addAll(plotNeighbors);
					neighborsFrontier.addAll(plotNeighborsBorderLength);
					
					// avanzo en el conjunto de parcelas agrupadas sólo si
					// la parcela se trata en esta pasada.
					variablePlotCounter++;
					
				}
			}
			catch (IteratorException e) {
				// A plot that cannot be read gets no neighbor entry, but plotCounter still
				// advances so the progress count stays aligned with the layer.
				System.err.println("plot "+plotCounter);
			}
			
			// avanzo en el conjunto de parcelas de la subdivisión rural
			// siempre
			plotCounter++;
		}
		
		iter2.close();
		}
	}

	/**
	 * Indica si una parcela con unos datos de sus atributos es fija o no.
	 * Esta información está en el atributo <tt>FIXED</tt> del shapefile.
	 * 
	 * @param plotValues los valores de los atributos de la parcela.
	 */
	private boolean isFix(Object[] plotValues) {
		int fieldIndex = layerIn.getFieldIndexByName(FIXED_COLUMN_NAME);
		Class<?> fieldClass = layerIn.getFieldType(fieldIndex);
		
		// Only Boolean, Integer and String fields are recognised. Any other field type marks the
		// plot as non-fixed.
		if (fieldClass == Boolean.class) {
			return (Boolean) plotValues[fieldIndex];
		} else if (fieldClass == Integer.class) {
			// Only the value 1 means fixed; any other integer, including 0 or 2, means non-fixed.
			if (((Integer) plotValues[fieldIndex]) == 1) {
				return true;
			} else {
				return false;
			}
		} else if (fieldClass == String.class) {
			String val = ((String) plotValues[fieldIndex]).toLowerCase();
			// The value is lower-cased first, so "TRUE" and "True" also mean fixed. Any other text
			// means non-fixed.
			if (val.equals("true")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Guarda todos los datos obtenidos con el preprocesado
	 * en el fichero indicado en <tt>fileName</tt>.
	 */
	private void savePreprocessing() {
		// creo un nuevo objeto con todos los datos del preprocesado
		// antes de guardarlo en disco
		
		int[] neighborsArray = new int[totalNeighbors];
		double[] neighborsFrontierArray = new double[totalNeighbors];
		
		// This closing offset lets readers take the length of the last plot's neighbor range as a
		// difference of two offsets.
		neighborsIndex[plotsNumber] = neighbors.size();
		for (int i=0;i<neighbors.size();i++) {
			neighborsArray[i] = neighbors.get(i);
			neighborsFrontierArray[i] = neighborsFrontier.get(i);
		}
		
		// área total de las parcelas fijas de cada categoría
		double[] categoriesArea = new double[categoriesNumber];
		// Only the fixed plots, which occupy indices variablePlotsNumber and above, are added up.
		// Their category indices come from htCategoryIndexByID, which can be up to
		// categoriesNumber - 1.
		for (int plotIndex=variablePlotsNumber;plotIndex<plotsNumber;plotIndex++) {
			categoriesArea[groupedInitialCat[plotIndex]] += groupedArea[plotIndex];
		}
		
		GeneralPreprocessedData data = new GeneralPreprocessedData(
				plotsNumber,
				variablePlotsNumber, variableCategoriesNumber,
				categoriesName, categoryID,
				categoryMinArea, categoryMaxArea,
				categoryCompactnessRate, categoryAptitudRate, categoryMinAreaSum,
				plotsIndex,
				aptitudes,
				groupedArea, categoriesArea,
				groupedPerimeter, groupedInitialCat,
				neighborsArray,
				neighborsFrontierArray,neighborsIndex
	            );
		try
		  {
			// escribe el objeto en disco
		    FileOutputStream fileOut = new FileOutputStream(fileName);
		    ObjectOutputStream out = new ObjectOutputStream(fileOut);
		    // If writing fails, the error is printed and kept so that processAlgorithm reports
		    // the failure.
		    out.writeObject(data);
		    out.close();
		    fileOut.close();
		  }catch(IOException i)
		  {
		      i.printStackTrace();
		      saveException = i;
		  }
	}
}
