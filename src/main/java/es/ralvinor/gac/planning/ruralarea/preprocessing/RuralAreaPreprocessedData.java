package es.ralvinor.gac.planning.ruralarea.preprocessing;

import com.vividsolutions.jts.geom.Geometry;

import es.ralvinor.gac.planning.commonrecovery.IRecoveredData;

import java.util.List;

/**
 * Immutable-by-API snapshot of the preprocessed study area: plot arrays are indexed by plot number
 * and building arrays by building number, and only getters are exposed. Being an IRecoveredData it
 * is serialized, so changing the set or types of fields breaks reading previously stored instances
 * unless serialVersionUID is handled accordingly.
 */
public class RuralAreaPreprocessedData implements IRecoveredData
{
	/**
	 * Constantes para identificar si las parcelas están en la zona trabicional o en la comun
	 */
	public static final byte OUT_AREA=0;
	/**
	 * The area codes share the values 0, 1 and 2 with the access codes below, so a byte alone does
	 * not say which of the two sets it belongs to; the field that holds it decides.
	 */
	public static final byte TRADITIONAL_AREA=1;
	public static final byte COMMON_AREA=2;
	
	/**
	 * Constantes para identificar los tipos de acceso a las urbanizaciones
	 */
	public static final byte NO_ACCESS=0;
	/**
	 * These values share the byte range of the area codes above; distanceToRoads,
	 * distanceToAlleyway and distanceToSquare are byte arrays and may hold these codes rather than
	 * metric distances.
	 */
	public static final byte DIRECT_ACCESS=1;
	public static final byte INDIRECT_ACCESS=2;
	
	/**
	 * Número de versión del serializable
	 */
	private static final long serialVersionUID = 5599995593220069934L;
	
	/**
	 * Listado de geometrías de las parcelas que definen la zona urbana
	 */
	private List<Geometry> plotsGeometries;
	
	/**
	 * Listado de geometrías de las edificaciones del ámbito de estudio
	 */
	private List<Geometry> buildingsGeometries;
	/**
	 * Número de parcelas
	 */
	private int plotsNumber;
	
	/**
	 * Número total de edificaciones
	 */
	private int buildingsNumber;
	
	/**
	 * Número de edificaciones tradicionales de la zona
	 */
	private int traditionalBuildingsNumber;
	
	/**
	 * Número de viviendas tradicionales que hay en el ámbito de estudio
	 */
	private int traditionalHousingBuildingsNumber;
	
	/**
	 * Número de viviendas
	 */
	private int housingBuildingsNumber;
	
	/**
	 * Array que indica si las parcelas son excluidas o no del estudio
	 */
	private boolean excludedPlots[];
	
	/**
	 * Orientación de la parcela
	 */
	private String plotAspect[];
	
	/**
	 * Pendiente de la parcela
	 */
	private String plotSlope[];
	
	/**
	 * Usos de la parcela
	 */
	private String landUses[];
	
	/**
	 * Acceso directo o indirecto de la parcela 
	 */
	private byte distanceToRoads[];
	
	/**
	 * Distáncia desde una parcela a un camino
	 */
	private byte distanceToAlleyway[];
	
	/**
	 * Distáncia de la parcela a la plaza más cercana
	 */
	private byte distanceToSquare[];
	
	/**
	 * Distáncia mínima desde la parcela hasta la red de alcantarillado
	 */
	private double minimumDistanceToSewerageNet[];
	
	/**
	 * Distáncia mínima de la parcela a la red de abastecimiento de agua más cercana
	 */
	private double minimumDistanceToWaterSupply[];
	
	/**
	 * Distáncia mínima desde la parcela hasta el punto de ubicación donde hay puntos de iluminación
	 */
	private double minimumDistanceToLightingPoints[];
	
	/**
	 * Superfície de cada parcela
	 */
	private float area[];
	
	/**
	 * Frontera de cada parcela
	 */
	private float frontier[];
	
	/**
	 * Supericie total de todas las parcelas de la zona urbana
	 */
	private float totalArea;
	
	/**
	 * Array que indica tiene el índice a partir del cuál aparecen los vecinos de la parcela
	 */
	private int neighborsIndex[];
	
	/**
	 * Array que indica quienes son los vecinos de cada parcela
	 */
	private int neighbors[];
	
	/**
	 * Array con el tamaño de la frontera de cada parcela
	 */
	private float neighborsLength[];
	
	/**
	 * Array con los edificios de valor histórico-tradicional
	 */
	private boolean isTraditionalBuilding[];
	
	/**
	 * Array con los edificios cuyo uso principal es vivienda
	 */
	private boolean isHousingBuilding[];
	
	/**
	 * Array con los edificios de uso consolidado sin valor histórico ni tradicional
	 */
	private boolean isConsolidatedBuilding[];
	
	/**
	 * Array con los tipos de los edificio viviendas familiares
	 */
	private String housingBuildingType[];
	
	/**
	 * Array con los tipos de los edificio históricos
	 */
	private String historicalBuildingType[];
	
	/**
	 * Array con los tipos de los edificio públicos
	 */
	private String publicBuildingType[];
	
	/**
	 * Array con los tipos de los edificio rústicos
	 */
	private String ruralBuildingType[];
	
	/**
	 * Array con los tipos de los edificio de actividades agrarias
	 */
	private String ruralActivityBuildingType[];
	
	/**
	 * Array con la superfície de las parcelas incluida en la ordenanza de zona tradicional más la que cumple con la distáncia que determina la ley
	 */
	private double traditionalPlotAreaInLawDistanceToBuildings[];
	
	/**
	 * Array con la superfície de las parcelas incluida en la ordenanza de zona tradicional más la que cumple con la distáncia que determina la DMC
	 */
	private double traditionalPlotAreaInDMCDistanceToBuildings[];
	
	/**
	 * Array con la superfície de las parcelas incluida en la ordenanza de zona común que cumple con la distáncia que determina la DMC
	 */
	private double commonPlotAreaInDistanceToBuildings[];
	
	/**
	 * Array con los valores del buffer de la ordenanza NRHT definida por el área envolvente de un conjunto de edificaciones según la DMC
	 */
	private double traditionalAreaDMCBuildingsBuffer[];
	
	/**
	 * Array con los valores del buffer de la ordenanza NRHT definida por el área envolvente de un conjunto de edificaciones según la ley
	 */
	private double traditionalAreaLawBuildingsBuffer[];
	
	/**
	 * Array con los valores del buffer de la ordenanza NRC definida por el área envolvente de un conjunto de edificaciones
	 */
	private double commonAreaBuildingsBuffer[];
	
	/**
	 * Stored and returned like the other flags, with no per-plot or per-building meaning given in
	 * this class.
	 */
	private boolean plotsAndBuildings[];
	
	/**
	 * Array que indica si una parcela tiene o no edificaciones dentro
	 */
	private boolean hasBuildings[];
	
	/**
	 * Área mínima para una parcela tradicional edificable
	 */
	private double traditionalBuildableMinimunPlotArea;
	
	/**
	 *  Área mínima para una parcela común edificable
	 */
	private double commonBuildableMinimunPlotArea;
	
	/**
	 * Individuo que define las parcelas tradicionales según la DMC
	 */
	private byte[] optimumDMCIndividual;
	
	/**
	 * Individuo que define las parcelas tradicionales según la Ley
	 */
	private byte[] optimumLawIndividual;
	
	/**
	 * Array que indica si una parcela consolidada está o no en la zona edificable de la ordenanza NRHT según la DMC
	 */
	private boolean potencialTraditionalPlotInDMCDistance[];
	
	/**
	 * Array que indica si una parcela consolidada está o no en la zona edificable de la ordenanza NRHT según la ley
	 */
	private boolean potencialTraditionalPlotInLawDistance[];
	
	/**
	 * Array que indica si una parcela consolidada está o no en la zona edificable de la ordenanza NRC según la DMC
	 */
	private boolean potencialCommonPlotInDMCDistance[];
	
	/**
	 * Array que indica si una parcela consolidada está o no en la zona edificable de la ordenanza NRC según la ley
	 */
	private boolean potencialCommonPlotInLawDistance[];
	
	/**
	 * Array con las distancias entre los baricentros de todas las parcelas
	 */
	private double plotDistances[];
	
	/**
	 * Máxima distáncia que hay entre los baricentros de todas las parcelas 
	 */
	private double maximumPlotDistance;
	
	/**
	 * Geometría de la zona tradicional óptima según los requisitos de la DMC
	 */
	private Geometry traditionalDMCAreaOptimalDefinition;
	
	/**
	 * Geometría de la zona tradicional óptima según los requisitos de la ley
	 */
	private Geometry traditionalLawAreaOptimalDefinition;
	
	/**
	 * Geometría de la zona común óptima según los requisitos de la DMC
	 */
	private Geometry commonDMCAreaOptimalDefinition;
	
	/**
	 * Geometría de la zona común óptima según los requisitos de la ley
	 */
	private Geometry commonLawAreaOptimalDefinition;
	
	/**
	 * Valor de la DMC de la ordenanza NRHT
	 */
	double traditionalDMCValue;
	
	/**
	 * Valor de la DMC de la ordenanza NRC
	 */
	double commonDMCValue;

	/**
	 * Every array and list is stored by reference, not copied, so later changes made by the caller
	 * or by a consumer through a getter are visible to every holder of this object. The
	 * constructor checks nothing: nulls, empty arrays and arrays of lengths different from
	 * plotsNumber or buildingsNumber are accepted as given.
	 */
	public RuralAreaPreprocessedData(List<Geometry> plotsGeometries, List<Geometry> buildingsGeometries, int plotsNumber,
			int buildingsNumber, int traditionalBuildingsNumber, int traditionalHousingBuildingsNumber, int housingBuildingsNumber,
			boolean[] excludedPlots, String[] plotAspect, String[] plotSlope, String[] landUses,
			byte[] distanceToRoads, byte[] distanceToAlleyway, byte[] distanceToSquare,
			double[] minimumDistanceToSewerageNet, double[] minimumDistanceToWaterSupply,
			double[] minimumDistanceToLightingPoints, float[] area, float[] frontier, float totalArea,
			int[] neighborsIndex, int[] neighbors, float[] neighborsLength,
			boolean[] isTraditionalBuilding, boolean[] isHousingBuilding,
			boolean[] isConsolidatedBuilding, String[] housingBuildingType,
			String[] historicalBuildingType, String[] publicBuildingType,
			String[] ruralBuildingType, String[] ruralActivityBuildingType,
			double[] traditionalPlotAreaInLawDistanceToBuildings	, double[] plotAreaInDMCDistanceToBuildings, double[] commonPlotAreaInDistanceToBuildings,
			double[] traditionalAreaDMCBuildingsBuffer, double[] traditionalAreaLawBuildingsBuffer, double[] commonAreaBuildingsBuffer, 
			boolean[] plotsAndBuildings, boolean[] hasBuildings, double traditionalBuildableMinimunPlotArea, double commonBuildableMinimunPlotArea, 
			byte[] optimumDMCIndividual, byte[] optimumLawIndividual, boolean potencialTraditionalPlotInDMCDistance[], boolean potencialTraditionalPlotInLawDistance[], 
			boolean potencialCommonPlotInDMCDistance[], boolean potencialCommonPlotInLawDistance[], double plotDistances[], double maximumPlotDistance,
			Geometry traditionalDMCAreaOptimalDefinition, Geometry traditionalLawAreaOptimalDefinition, Geometry commonDMCAreaOptimalDefinition, 
			Geometry commonLawAreaOptimalDefinition,
			double traditionalDMCValue, double commonDMCValue)
	{
		this.plotsGeometries=plotsGeometries;
		this.buildingsGeometries=buildingsGeometries;
		this.plotsNumber=plotsNumber;
		this.buildingsNumber=buildingsNumber;
		this.traditionalBuildingsNumber=traditionalBuildingsNumber;
		this.traditionalHousingBuildingsNumber=traditionalHousingBuildingsNumber;
		this.housingBuildingsNumber=housingBuildingsNumber;
		this.excludedPlots=excludedPlots;
		this.plotAspect=plotAspect;
		this.plotSlope=plotSlope;
		this.landUses=landUses;
		this.distanceToRoads=distanceToRoads;
		this.distanceToAlleyway=distanceToAlleyway;
		this.distanceToSquare=distanceToSquare;
		this.minimumDistanceToSewerageNet=minimumDistanceToSewerageNet;
		this.minimumDistanceToWaterSupply=minimumDistanceToWaterSupply;
		this.minimumDistanceToLightingPoints=minimumDistanceToLightingPoints;
		this.area=area;
		this.frontier=frontier;
		this.totalArea=totalArea;
		// neighborsIndex and neighbors form an adjacency list: the neighbours of a plot start at
		// its position in neighborsIndex inside the flat neighbors array, and neighborsLength is
		// read at the same positions as neighbors, so both flat arrays must stay the same length
		// and in the same order.
		this.neighborsIndex=neighborsIndex;
		this.neighbors=neighbors;
		this.neighborsLength=neighborsLength;
		this.isTraditionalBuilding=isTraditionalBuilding;
		this.isHousingBuilding=isHousingBuilding;
		this.isConsolidatedBuilding=isConsolidatedBuilding;
		this.housingBuildingType=housingBuildingType;
		this.historicalBuildingType=historicalBuildingType;
		this.publicBuildingType=publicBuildingType;
		this.ruralBuildingType=ruralBuildingType;
		this.ruralActivityBuildingType=ruralActivityBuildingType;
		this.traditionalPlotAreaInLawDistanceToBuildings=traditionalPlotAreaInLawDistanceToBuildings;
		// The parameter named plotAreaInDMCDistanceToBuildings is stored in
		// traditionalPlotAreaInDMCDistanceToBuildings, so the traditional DMC getter returns
		// whatever the caller passed in that position; keep the argument order in sync with the
		// field names when adding or moving parameters.
		this.traditionalPlotAreaInDMCDistanceToBuildings=plotAreaInDMCDistanceToBuildings;
		this.commonPlotAreaInDistanceToBuildings=commonPlotAreaInDistanceToBuildings;
		this.traditionalAreaDMCBuildingsBuffer=traditionalAreaDMCBuildingsBuffer;
		this.traditionalAreaLawBuildingsBuffer=traditionalAreaLawBuildingsBuffer;
		this.commonAreaBuildingsBuffer=commonAreaBuildingsBuffer;
		this.plotsAndBuildings=plotsAndBuildings;
		this.hasBuildings=hasBuildings;
		this.traditionalBuildableMinimunPlotArea=traditionalBuildableMinimunPlotArea;
		this.commonBuildableMinimunPlotArea=commonBuildableMinimunPlotArea;
		this.optimumDMCIndividual=optimumDMCIndividual;
		this.optimumLawIndividual=optimumLawIndividual;
		this.potencialTraditionalPlotInDMCDistance=potencialTraditionalPlotInDMCDistance;
		this.potencialTraditionalPlotInLawDistance=potencialTraditionalPlotInLawDistance;
		this.potencialCommonPlotInDMCDistance=potencialCommonPlotInDMCDistance;
		this.potencialCommonPlotInLawDistance=potencialCommonPlotInLawDistance;
		this.plotDistances=plotDistances;
		this.maximumPlotDistance=maximumPlotDistance;
		this.traditionalDMCAreaOptimalDefinition=traditionalDMCAreaOptimalDefinition;
		this.traditionalLawAreaOptimalDefinition=traditionalLawAreaOptimalDefinition;
		this.commonDMCAreaOptimalDefinition=commonDMCAreaOptimalDefinition;
		this.commonLawAreaOptimalDefinition=commonLawAreaOptimalDefinition;
		this.traditionalDMCValue=traditionalDMCValue;
		this.commonDMCValue=commonDMCValue;
	}

	public List<Geometry> getPlotsGeometries() {
		return plotsGeometries;
	}

	public List<Geometry> getBuildingsGeometries() {
		return buildingsGeometries;
	}

	public int getPlotsNumber() {
		return plotsNumber;
	}
	
	public int getBuildingsNumber() {
		return buildingsNumber;
	}

	public int getTraditionalBuildingsNumber() {
		return traditionalBuildingsNumber;
	}

	public int getTraditionalHousingBuildingsNumber() {
		return traditionalHousingBuildingsNumber;
	}
	
	public int getHousingBuildingsNumber() {
		return housingBuildingsNumber;
	}

	public boolean[] getExcludedPlots() {
		return excludedPlots;
	}

	public String[] getPlotAspect() {
		return plotAspect;
	}

	public String[] getPlotSlope() {
		return plotSlope;
	}

	public String[] getLandUses() {
		return landUses;
	}

	public byte[] getDistanceToRoads() {
		return distanceToRoads;
	}

	public byte[] getDistanceToAlleyway() {
		return distanceToAlleyway;
	}

	public byte[] getDistanceToSquare() {
		return distanceToSquare;
	}

	public double[] getMinimumDistanceToSewerageNet() {
		return minimumDistanceToSewerageNet;
	}

	public double[] getMinimumDistanceToWaterSupply() {
		return minimumDistanceToWaterSupply;
	}

	public double[] getMinimumDistanceToLightingPoints() {
		return minimumDistanceToLightingPoints;
	}

	public float[] getArea() {
		return area;
	}

	public float[] getFrontier() {
		return frontier;
	}

	public float getTotalArea() {
		return totalArea;
	}

	public int[] getNeighborsIndex() {
		return neighborsIndex;
	}

	public int[] getNeighbors() {
		return neighbors;
	}

	public float[] getNeighborsLength() {
		return neighborsLength;
	}

	public boolean[] getIsTraditionalBuilding() {
		return isTraditionalBuilding;
	}

	public boolean[] getIsHousingBuilding() {
		return isHousingBuilding;
	}

	public boolean[] getIsConsolidatedBuilding() {
		return isConsolidatedBuilding;
	}

	public String[] getHousingBuildingType() {
		return housingBuildingType;
	}

	public String[] getHistoricalBuildingType() {
		return historicalBuildingType;
	}

	public String[] getPublicBuildingType() {
		return publicBuildingType;
	}

	public String[] getRuralBuildingType() {
		return ruralBuildingType;
	}

	public String[] getRuralActivityBuildingType() {
		return ruralActivityBuildingType;
	}

	
	public double[] getTraditionalPlotAreaInLawDistanceToBuildings() {
		return traditionalPlotAreaInLawDistanceToBuildings;
	}

	public double[] getTraditionalPlotAreaInDMCDistanceToBuildings() {
		return traditionalPlotAreaInDMCDistanceToBuildings;
	}

	public double[] getCommonPlotAreaInDistanceToBuildings() {
		return commonPlotAreaInDistanceToBuildings;
	}

	public double[] getTraditionalAreaDMCBuildingsBuffer() {
		return traditionalAreaDMCBuildingsBuffer;
	}

	public double[] getTraditionalAreaLawBuildingsBuffer() {
		return traditionalAreaLawBuildingsBuffer;
	}

	public double[] getCommonAreaBuildingsBuffer() {
		return commonAreaBuildingsBuffer;
	}

	public boolean[] getPlotsAndBuildings() {
		return plotsAndBuildings;
	}

	public boolean[] getHasBuildings() {
		return hasBuildings;
	}

	public double getTraditionalBuildableMinimunPlotArea() {
		return traditionalBuildableMinimunPlotArea;
	}

	public double getCommonBuildableMinimunPlotArea() {
		return commonBuildableMinimunPlotArea;
	}

	public byte[] getOptimumDMCIndividual() {
		return optimumDMCIndividual;
	}

	public byte[] getOptimumLawIndividual() {
		return optimumLawIndividual;
	}

	public boolean[] getPotencialTraditionalPlotInDMCDistance() {
		return potencialTraditionalPlotInDMCDistance;
	}

	public boolean[] getPotencialTraditionalPlotInLawDistance() {
		return potencialTraditionalPlotInLawDistance;
	}

	public boolean[] getPotencialCommonPlotInDMCDistance() {
		return potencialCommonPlotInDMCDistance;
	}

	public boolean[] getPotencialCommonPlotInLawDistance() {
		return potencialCommonPlotInLawDistance;
	}

	public double[] getPlotDistances() {
		return plotDistances;
	}

	public double getMaximumPlotDistance() {
		return maximumPlotDistance;
	}

	public Geometry getTraditionalDMCAreaOptimalDefinition() {
		return traditionalDMCAreaOptimalDefinition;
	}

	public Geometry getTraditionalLawAreaOptimalDefinition() {
		return traditionalLawAreaOptimalDefinition;
	}

	public Geometry getCommonDMCAreaOptimalDefinition() {
		return commonDMCAreaOptimalDefinition;
	}

	public Geometry getCommonLawAreaOptimalDefinition() {
		return commonLawAreaOptimalDefinition;
	}

	public double getTraditionalDMCValue() {
		return traditionalDMCValue;
	}

	public double getCommonDMCValue() {
		return commonDMCValue;
	}

	@Override
	public String toString()
	{
		// Only the scalar summary and the two optimum individuals are printed; the per-plot and
		// per-building arrays are left out, so the output length does not grow with the number of
		// plots beyond those two individuals.
		String msg="Datos del preprocesado:\n";
		msg+="\tNúmero de parcelas: "+plotsNumber+"\n";
		msg+="\tNúmero de edificaciones: "+buildingsNumber+"\n";
		msg+="\tNúmero de edificaciones tradicionales: "+traditionalBuildingsNumber+"\n";
		msg+="\tNúmero de viviendas: "+housingBuildingsNumber+"\n";
		msg+="\tNúmero de viviendas tradicionales: "+traditionalHousingBuildingsNumber+"\n";
		// The area values are printed with an m² suffix, so area fields are expected to be in
		// square metres; totalArea is a float and may lose precision against a sum computed in
		// double.
		msg+="\tÁrea total: "+totalArea+"m²\n";
		msg+="\tÁrea mínima de edificación en el núcleo tradicional: "+traditionalBuildableMinimunPlotArea+"m²\n";
		msg+="\tÁrea mínima de edificación en el núcleo común: "+commonBuildableMinimunPlotArea+"m²\n";
		// getString dereferences the array, so toString throws NullPointerException if either
		// optimum individual is null; an empty individual prints as an empty string after the
		// label.
		msg+="\tIndividuo DMC óptimo: "+getString(optimumDMCIndividual)+"\n";
		msg+="\tIndividuo ley óptimo: "+getString(optimumLawIndividual)+"\n";
		// maximumPlotDistance is printed without a unit, unlike the areas above.
		msg+="\tMáxima distancia entre parcelas: "+maximumPlotDistance+"\n";	
		msg+="\tValor de la DMC para NRHT: "+traditionalDMCValue+"\n";
		msg+="\tValor de la DMC para NRC: "+commonDMCValue+"\n";
		return msg;
	}
	
	/**
	 * Joins the elements with a leading space before each one, so {1,0,2} becomes " 1 0 2" and an
	 * empty array gives "". Repeated string concatenation makes this quadratic in the array
	 * length, which only matters for very long arrays.
	 */
	private String getString(byte []array)
	{
		String msg="";
		for(int i=0;i<array.length;i++)
		{
			msg+=" "+array[i];
		}
		return msg;
	}
	
	/**
	 * Same format as the byte version, e.g. {true,false} gives " true false"; a null array throws
	 * NullPointerException.
	 */
	private String getString(boolean []array)
	{
		String msg="";
		for(int i=0;i<array.length;i++)
		{
			msg+=" "+array[i];
		}
		return msg;
	}
	
	/**
	 * Same format as the byte version, using Java's default double text, e.g. {1.5,2.0} gives "
	 * 1.5 2.0".
	 */
	private String getString(double []array)
	{
		String msg="";
		for(int i=0;i<array.length;i++)
		{
			msg+=" "+array[i];
		}
		return msg;
	}
	
	/**
	 * Same format as the byte version; each element is printed through string concatenation, so a
	 * null element appears as "null" instead of throwing.
	 */
	private String getString(Object []array)
	{
		String msg="";
		for(int i=0;i<array.length;i++)
		{
			msg+=" "+array[i];
		}
		return msg;
	}
}
