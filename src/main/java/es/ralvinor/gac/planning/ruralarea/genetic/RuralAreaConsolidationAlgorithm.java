/*
 * Abstract base for a genetic planning algorithm that gives each plot a category: 0 for none, 1
 * for the traditional area, or 2 for the common area. Subclasses supply execute(), private set-up
 * and set-up printing. doProcessAlgorithm runs the search, saves the raw solution and then calls
 * writeOutput, which trims plots with cutSolution and unions the pieces of each category into one
 * output polygon per category. recoveryPreprocesedData fills the per-plot and per-building arrays
 * and the static GlobalVars counters that the aptitude and cutting code index, so it must run
 * before either. A plot's aptitude is the sum of four weighted blocks (built, plot, infrastructure
 * and natural structure), with every weight read from a key/value weights file.
 */
package es.ralvinor.gac.planning.ruralarea.genetic;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.precision.EnhancedPrecisionOp;

import es.ralvinor.gac.planning.PlanningAlgorithm;
import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.ralvinor.gac.planning.commonrecovery.IRecoveredData;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoverySolutionData;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.Building;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.CategoryPlot;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.Individual;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.Plot;
import es.ralvinor.gac.planning.ruralarea.preprocessing.RuralAreaPreprocessedData;
import es.ralvinor.gac.planning.utils.ConfigurationParametersManager;
import es.ralvinor.gac.planning.utils.GeometriesUtils;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses implement the search. The template steps here are final, so recovery, output writing
 * and the scoring formulas stay fixed for every subclass.
 */
public abstract class RuralAreaConsolidationAlgorithm extends PlanningAlgorithm 
{

	protected IVectorLayer buildingsLayer;
	protected boolean useLaw; 
	/**
	 * When false, cutSolution writes each plot's whole geometry. When true, plots in an area may
	 * be trimmed to the union of their nearby building buffers.
	 */
	protected boolean cutSolution;
	
	/**
	 * Weights files are reopened on every aptitude call, so edits to them between calls take
	 * effect.
	 */
	protected String traditionalAreaAptitudeWeightsFileName;
	protected String commonAreaAptitudeWeightsFileName;

	/**
	 * Plot geometries are matched by position: cutSolution pairs the i-th geometry with
	 * solution.getPlots().get(i), so this order must match the individual's plot order.
	 */
	protected List<Geometry> plotsGeometries;
	/**
	 * Building geometries are indexed by Building.getIndex() and by the building position in the
	 * per-building arrays.
	 */
	protected List<Geometry> buildingsGeometries;
	
	
	/**
	 * Per-plot arrays indexed by plot index. Aspect values are lowercased into weight keys, and
	 * slope values must match the fixed labels in getPlotSlopeAptitude.
	 */
	private String[] plotAspect;
	private String[] plotSlope;
	/**
	 * Byte access codes per plot, compared in getDistancesToAccess against
	 * RuralAreaPreprocessedData.DIRECT_ACCESS and INDIRECT_ACCESS.
	 */
	protected byte[] distanceToRoads;
	private byte[] distanceToAlleyway;
	private byte[] distanceToSquare;
	
	/**
	 * Per-plot minimum distances, scored in bands with limits 30 and 120 by
	 * getMinimumDistancesAptitude.
	 */
	private double[] minimumDistanceToSewerageNet;
	private double[] minimumDistanceToWaterSupply;
	private double[] minimumDistanceToLightingPoints;
	
	/**
	 * One string per plot in the form "USE:area,USE:area"; an empty string scores 0 in
	 * getLandUses.
	 */
	private String[] landUsesStrings;
	/**
	 * Per-building type strings. Each is lowercased and appended to a weight key in
	 * getBuiltStructure, so every value needs a matching key, except rural-activity types, which
	 * fall back to ".none".
	 */
	private String[] housingBuildingType;
	private String[] historicalBuildingType;
	private String[] publicBuildingType;
	private String[] ruralBuildingType;
	private String[] ruralActivityBuildingType;
	
	protected double[] traditionalPlotAreaInLawDistanceToBuildings;
	protected double[] traditionalPlotAreaInDMCDistanceToBuildings;
	protected double[] traditionalAreaDMCBuildingsBuffer;
	protected double[] traditionalAreaLawBuildingsBuffer;
	protected double[] commonAreaBuildingsBuffer;
	protected byte[] optimumDMCIndividual;
	protected byte[] optimumLawIndividual;
	
	
	protected boolean[] potencialTraditionalPlotInDMCDistance;
	protected boolean[] potencialTraditionalPlotInLawDistance;
	protected boolean[] potencialCommonPlotInDMCDistance;
	protected boolean[] potencialCommonPlotInLawDistance;
	
	protected double[] traditionalPlotAreaInDistanceToBuildings;
	protected double[] commonPlotAreaInDistanceToBuildings;
    
    protected Geometry traditionalDMCAreaOptimalDefinition;
    
    protected Geometry traditionalLawAreaOptimalDefinition;
    
    protected Geometry commonDMCAreaOptimalDefinition;
    
    protected Geometry commonLawAreaOptimalDefinition;

	
	protected byte[] optimumIndividual;
	protected List<CategoryPlot> optimum;
	
	protected List<Building> buildings;
	protected List<Plot> plots;

	
	
	/**
	 * Codes that getLandUses treats as land uses, compared case-insensitively; any other code in a
	 * plot's list is scored as a crop use.
	 */
	private enum LAND_USES_ENUM
	{
		ED, FO, IM, ZU, ZC, AR;
	}
	
	
	@Override
	public abstract void defineCharacteristics();
	
	
	protected abstract Individual execute() throws PlanningAlgorithmException;
	

	protected abstract void printPrivateSetUpInfo();
	
	
	protected abstract  void initializePrivateParameters() throws PlanningAlgorithmException, GeoAlgorithmExecutionException; 
	

	
	/**
	 * Order matters: the raw solution is saved before output is written, so a failure while
	 * writing still leaves the saved solution. A write error is rethrown as
	 * PlanningAlgorithmException carrying only its message.
	 */
	@Override
	public final void doProcessAlgorithm() throws PlanningAlgorithmException
	{	
		Individual solution = execute();
	
		saveSolution(solution.getSolution());
		
		try {
			writeOutput(solution);
		} catch (GeoAlgorithmExecutionException e) {
			e.printStackTrace();
			throw new PlanningAlgorithmException(e.getMessage());
		}
	}


	/**
	 * Converts the subclass's PlanningAlgorithmException into the framework's exception type.
	 * Set-up info is printed only after initialisation succeeds.
	 */
	@Override
	protected final void initializeInnerParameters() throws GeoAlgorithmExecutionException
	{
		try {
			initializePrivateParameters();
		} catch (PlanningAlgorithmException e) {
			throw new GeoAlgorithmExecutionException(e.getMessage());
		}
		
		printSetUpInfo();
	}

		
	@Override
	protected final void recoveryPreprocesedData(String fileName) throws PlanningAlgorithmException
	{
	
		UsefulMethods.info("genetic_algorithm.recovery.preprocessed_data");
	
		// The file must hold a RuralAreaPreprocessedData; any other stored type fails this cast
		// with a ClassCastException.
		RuralAreaPreprocessedData data = (RuralAreaPreprocessedData) readPreprocessedData(fileName);
		
		plotsGeometries = data.getPlotsGeometries();
		buildingsGeometries = data.getBuildingsGeometries();
		
		// GlobalVars fields are static, so these counts are shared by all code that reads them,
		// and each recovery overwrites the previous values.
		GlobalVars.plotsNumber = data.getPlotsNumber();
		GlobalVars.buildingsNumber = data.getBuildingsNumber();
		
		GlobalVars.traditionalBuildingsNumber = data.getTraditionalBuildingsNumber();
		GlobalVars.traditionalHousingBuildingsNumber = data.getTraditionalHousingBuildingsNumber();
		GlobalVars.housingBuildingsNumber = data.getHousingBuildingsNumber();
		
		plotAspect = data.getPlotAspect();
		plotSlope = data.getPlotSlope();
		landUsesStrings = data.getLandUses();
		
		distanceToRoads = data.getDistanceToRoads();
		distanceToAlleyway = data.getDistanceToAlleyway();
		distanceToSquare = data.getDistanceToSquare();
		
		minimumDistanceToSewerageNet = data.getMinimumDistanceToSewerageNet();
		minimumDistanceToWaterSupply = data.getMinimumDistanceToWaterSupply();
		minimumDistanceToLightingPoints = data.getMinimumDistanceToLightingPoints();
		
		GlobalVars.totalArea = data.getTotalArea();
		
		housingBuildingType = data.getHousingBuildingType();
		historicalBuildingType = data.getHistoricalBuildingType();
		publicBuildingType = data.getPublicBuildingType();
		ruralBuildingType = data.getRuralBuildingType();
		ruralActivityBuildingType = data.getRuralActivityBuildingType();
		
		GlobalVars.traditionalBuildableMinimunPlotArea = data.getTraditionalBuildableMinimunPlotArea();
		GlobalVars.commonBuildableMinimunPlotArea = data.getCommonBuildableMinimunPlotArea();
		
		traditionalPlotAreaInLawDistanceToBuildings = data.getTraditionalPlotAreaInLawDistanceToBuildings();
		traditionalPlotAreaInDMCDistanceToBuildings = data.getTraditionalPlotAreaInDMCDistanceToBuildings();
		
		traditionalAreaDMCBuildingsBuffer = data.getTraditionalAreaDMCBuildingsBuffer();
		traditionalAreaLawBuildingsBuffer = data.getTraditionalAreaLawBuildingsBuffer();
		commonAreaBuildingsBuffer = data.getCommonAreaBuildingsBuffer();
		optimumDMCIndividual = data.getOptimumDMCIndividual();
		optimumLawIndividual = data.getOptimumLawIndividual();
		
		commonPlotAreaInDistanceToBuildings = data.getCommonPlotAreaInDistanceToBuildings();
		
		potencialTraditionalPlotInDMCDistance = data.getPotencialTraditionalPlotInDMCDistance();
		potencialTraditionalPlotInLawDistance = data.getPotencialTraditionalPlotInLawDistance();
		potencialCommonPlotInDMCDistance = data.getPotencialCommonPlotInDMCDistance();
		potencialCommonPlotInLawDistance = data.getPotencialCommonPlotInLawDistance();
		
		GlobalVars.plotDistances = data.getPlotDistances();
		GlobalVars.maximumPlotDistance = data.getMaximumPlotDistance();
				
		traditionalDMCAreaOptimalDefinition = data.getTraditionalDMCAreaOptimalDefinition();
		traditionalLawAreaOptimalDefinition = data.getTraditionalLawAreaOptimalDefinition();
		commonDMCAreaOptimalDefinition = data.getCommonDMCAreaOptimalDefinition();
		commonLawAreaOptimalDefinition = data.getCommonLawAreaOptimalDefinition();
		
		
		UsefulMethods.info(data.toString());

	}

	
	/**
	 * The solution (per plot 0 none, 1 NRHT, 2 NRC) kept in the general solution data class.
	 */
	@Override
	protected final IRecoveredData getRecoveredData(byte[] solution) {
		return new GeneralRecoverySolutionData(solution, new int[] { 0, 1, 2 }, null, null,
				solution.length, solution.length, 3);
	}

	
	@Override
	protected final void writeOutput(Object sol) throws GeoAlgorithmExecutionException
	{
		Individual solution = (Individual) sol;
		
		List<Geometry> geometries = new ArrayList<Geometry>();
		
		List<Byte> solutionList = new ArrayList<Byte>();	
		
		// cutSolution fills both lists in step, one category per geometry. A cut plot adds two
		// entries (its kept piece with its category and its remainder with 0), so the lists can be
		// longer than the plot count.
		cutSolution(solution, solutionList, geometries);
		

		Geometry traditional = null;
		Geometry common = null;
		
		int geomsNumber = solutionList.size();
		
		double area = 0;
		
		setProgressText(Sextante.getText("rural_area.finish.union"));
		
		// The loop ends early if setProgress returns false, leaving the unions built from the
		// geometries seen so far.
		for (int i = 0; i < geomsNumber && setProgress(i, geomsNumber); i++)
		{
		    Geometry geom = geometries.get(i);
			
			try{
				// Category 0 geometries are skipped. Categories 1 and 2 are each folded into one
				// growing union, and the first piece simply starts that union.
				if (solutionList.get(i).equals((byte)1))
				{
					area += geom.getArea();
					
					if (traditional != null)
					{
						traditional = GeometriesUtils.customUnion(traditional, geom);
					}
					else
					{
						traditional = geom;
					}
				}
				else if (solutionList.get(i).equals((byte)2))
				{
					area += geom.getArea();
					
					if (common != null)
					{
						common = GeometriesUtils.customUnion(common, geom);
					}
					else
					{
						common = geom;
					}
				}
			}catch(TopologyException e){
				UsefulMethods.info("Error en " + i);
				e.printStackTrace();
			}
		}

		// This is the sum of the piece areas, which can exceed the union areas logged next if
		// pieces overlap.
		UsefulMethods.info("Área real de la solución: " + area);
		
		if (traditional != null) UsefulMethods.info("Área real del NRHT: " + traditional.getArea());
		if (common != null) UsefulMethods.info("Área real del NRC: " + common.getArea());
		
		
		UsefulMethods.info("genetic_algorithm.finish.writing_output");
		
		Class[] fieldTypes = getOutputFieldTypes();
		String[] fieldNames = getOutputFieldNames();
		
		IVectorLayer layerOut = getNewVectorLayer("OUTPUT_LAYER", 
				UsefulMethods.getText("genetic_algorithm.layer.out"), 
				IVectorLayer.SHAPE_TYPE_POLYGON, fieldTypes, fieldNames);
		
		// IDs are assigned in order, so if there is no traditional union the common one gets ID 0.
		// The second field holds the category, 1 or 2.
		int index = 0;
		
		if (traditional != null) layerOut.addFeature(traditional, new Object[]
				                                                              {index++,1});
		if (common != null) layerOut.addFeature(common, new Object[]
                                                              		{index++,2});
	}


	private final Class[]  getOutputFieldTypes()
	{
		return new Class[] { Integer.class, Integer.class};
	}


	private final String[]  getOutputFieldNames()
	{
		return new String[] {"ID", "NUCLEO"};
	}


	/**
	 * For each plot in order, appends its category and its geometry. Plots in category 1 or 2 may
	 * be cut to the buffers of their area's nearby buildings, with the leftover appended as
	 * category 0; otherwise the whole plot is appended.
	 */
	protected void cutSolution(Individual solution, List<Byte> solutionList, List<Geometry> geometries) throws GeoAlgorithmExecutionException {
		UsefulMethods.info("rural_area.processing.cut_solution");
		
		int plotIndex = 0;
		
		setProgressText(Sextante.getText("rural_area.processing.cut_solution"));
		
		for (Geometry plotGeometry : plotsGeometries) 
		{	
			
			setProgress(plotIndex, GlobalVars.plotsNumber);
			
			// Reads the category from the individual's plot at the same position as plotGeometry;
			// plotsGeometries and the individual's plot list must have the same order and length.
			byte category = solution.getPlots().get(plotIndex).getCategory();
			solutionList.add(category);
			
			if (!cutSolution)
			{
				geometries.add(plotGeometry);
				plotIndex++;
				continue;
			}
			
			
			Geometry intersection = null;
			List<Building> buildings = new ArrayList<Building>();

			double intersectionAreas[] = null;
			
			// Only categories 1 and 2 select a building list and a per-building intersection-area
			// array. Any other category leaves intersectionAreas null, so the plot is kept whole.
			if (category == (byte)1) {
				buildings = solution.getTraditionalArea().getBuildings();
				intersectionAreas = solution.getPlots().get(plotIndex).getPlot().getTraditionalPlotAreaInDistanceToBuildings();
				
			} else if (category == (byte)2) {
				buildings = solution.getCommonArea().getBuildings();
				intersectionAreas = solution.getPlots().get(plotIndex).getPlot().getCommonPlotAreaInDistanceToBuildings();
			}
			
			if (intersectionAreas != null) {
				
				List<Integer> closerBuildings = new ArrayList<Integer>();
				
				// The plot is kept whole if some building's buffer covers all of it
				boolean entirePlot = false;
				for (Building building : buildings) {
					
					// The per-building intersection areas are indexed by building index, not by
					// position in the area's building list.
					double intersectionArea = intersectionAreas[building.getIndex()];
					
					if (intersectionArea > 0) {
						
						// This is an exact double comparison with the plot area. A value that
						// differs only by rounding counts as partial coverage, and that building's
						// buffer is added to the cut.
						if (intersectionArea == plotGeometry.getArea()) {
							entirePlot = true;
							break;
						} else {
							closerBuildings.add(building.getIndex());
						}
						
					}
					
				}
				
				// If no building of the area reaches this plot, intersection stays null and the
				// whole plot is kept further down.
				if (!entirePlot && !closerBuildings.isEmpty()) {
					
					Geometry unionGeom = null;
					
					for(Integer buildingIndex : closerBuildings) {
						
						// The buffer distance comes from the per-building GlobalVars array of the
						// plot's category.
						double areaBuildingsBuffer = 0.00;
						if (category == (byte)1) {
							areaBuildingsBuffer = GlobalVars.traditionalAreaBuildingsBuffer[buildingIndex];
						} else if (category == (byte)2) {
							areaBuildingsBuffer = GlobalVars.commonAreaBuildingsBuffer[buildingIndex];
						}
								
						// Builds the union of all nearby building buffers. The running union is
						// buffered by 0, a common JTS way to repair invalid geometry, before each
						// union.
						if (unionGeom != null) unionGeom = EnhancedPrecisionOp.union(EnhancedPrecisionOp
								.buffer(buildingsGeometries.get(buildingIndex), areaBuildingsBuffer), EnhancedPrecisionOp.buffer(unionGeom,0.0));
						else unionGeom = EnhancedPrecisionOp.buffer(buildingsGeometries.get(buildingIndex), areaBuildingsBuffer);
						 
					}
					
					// The kept part of the plot is where the combined building buffers overlap the
					// plot.
					intersection = GeometriesUtils.customIntersection(unionGeom, plotGeometry);
					
					// When the cut splits the plot, every part that touches no building geometry
					// at all is subtracted. Any building counts, not just those of the plot's
					// area.
					if (intersection.getNumGeometries() > 1) {
						
						UsefulMethods.info("Al cortar una parcela se partió en " + intersection.getNumGeometries() +
								" trozos. Si estos trozos no tienen edificación, se quitan");
						
						List<Geometry> geomsToDelete = new ArrayList<Geometry>();
						
						for (int geomIndex = 0; geomIndex < intersection.getNumGeometries(); geomIndex++) {
							
							Geometry geom = intersection.getGeometryN(geomIndex);
							
							boolean withBuilding = false;
							
							for (Geometry buildingGeom : buildingsGeometries) {
								
								if (geom.intersects(buildingGeom)) {
									withBuilding = true;
									break;
								}
								
							}
							
							if (!withBuilding) {
								geomsToDelete.add(geom);
							}
							
						}
						
						for (Geometry geom : geomsToDelete) {
							UsefulMethods.info("Trozo sin edificación, lo quitamos.");
							intersection = EnhancedPrecisionOp.difference(EnhancedPrecisionOp.buffer(intersection,0.0), EnhancedPrecisionOp.buffer(geom, 0.0));
						}
						
					}
					
				}
				
			}
			
				
			
			// The cut is applied only if the kept part is larger than 0.1 and strictly smaller
			// than the plot. For example, a 500 plot with a 320 intersection adds the 320 piece
			// under its category and the 180 remainder as 0, while a 0.05 or 500 intersection
			// keeps the plot whole.
			if (intersection != null && intersection.getArea() > 0.1 && intersection.getArea() < plotGeometry.getArea()) 
			{
				
				intersection = GeometriesUtils.cleanGeometryCollections(intersection);
					
				// If cleaning leaves nothing, the whole plot is used. One geometry is still added,
				// matching the category already appended, so both lists stay aligned.
				if (intersection == null) {
					geometries.add(plotGeometry);
					plotIndex++;
					continue;
				}
				
				geometries.add(intersection);
				
				Geometry difference = EnhancedPrecisionOp.difference(EnhancedPrecisionOp.buffer(plotGeometry,0), EnhancedPrecisionOp.buffer(intersection,0));
				
				difference = GeometriesUtils.cleanGeometryCollections(difference);
				
				// With no usable remainder only the kept piece is added, so the lists still hold
				// one category per geometry.
				if (difference == null) {
					plotIndex++;
					continue;
				}
				
				// The remainder of the cut plot stays outside any area
				geometries.add(difference);
				solutionList.add((byte)0);
			}
			else
			{
				geometries.add(plotGeometry);
			}
		
			plotIndex++;
		}

	}
	
	
	private final void printSetUpInfo(){
	
		printPrivateSetUpInfo();
		
	}
	
	
	/**
	 * The weights file is reopened on every call. If it is missing, a PlanningAlgorithmException
	 * is thrown.
	 */
	protected final double traditionalAptitudeCalculation(int plotIndex, float[] area, 
			boolean[] plotsAndBuildings, boolean[] isTraditionalBuilding) throws PlanningAlgorithmException
	{	

		ConfigurationParametersManager manager = null;
		try {
			manager = new ConfigurationParametersManager(traditionalAreaAptitudeWeightsFileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new PlanningAlgorithmException(e.getMessage());
		}
		
		// Each block is already scaled by its own top-level weight, and the four results are
		// simply added with no normalisation.
		return getBuiltStructure(plotIndex, manager, plotsAndBuildings, isTraditionalBuilding) +
				getPlotStructure(plotIndex, manager, area) +
				getInfraStructure(plotIndex, manager) +
				getNaturalStructure(plotIndex, manager);
	}


	/**
	 * Same formula as the traditional aptitude but reads the common area's weights file, reopened
	 * on every call. A missing file raises PlanningAlgorithmException.
	 */
	protected final double commonAptitudeCalculation(int plotIndex, float[] area, 
			boolean[] plotsAndBuildings, boolean[] isTraditionalBuilding) throws PlanningAlgorithmException
	{	

		ConfigurationParametersManager manager = null;
		try {
			manager = new ConfigurationParametersManager(commonAreaAptitudeWeightsFileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new PlanningAlgorithmException(e.getMessage());
		}
		
		
		return getBuiltStructure(plotIndex, manager, plotsAndBuildings, isTraditionalBuilding) +
				getPlotStructure(plotIndex, manager, area) +
				getInfraStructure(plotIndex, manager) +
				getNaturalStructure(plotIndex, manager);
	}
	
	
	/**
	 * plotsAndBuildings is a flattened plot-by-building matrix: with 10 buildings, plot 2 and
	 * building 3 are at index 2*10+3 = 23. Each building on the plot adds one weight per type
	 * group. Each group's sum is capped at its ".max" key, then weighted and scaled by
	 * "estructura_edificada". For example, three traditional buildings weighted 0.4 each sum to
	 * 1.2, which a max of 1.0 caps to 1.0.
	 */
	private final double getBuiltStructure(int plotIndex, ConfigurationParametersManager manager, 
			boolean[] plotsAndBuildings, boolean[] isTraditionalBuilding) throws PlanningAlgorithmException
	{

		double traditionalBuildingsAptitude = 0;
		double housingBuildingTypeAptitude = 0;
		double historicalBuildingTypeAptitude = 0;
		double publicBuildingTypeAptitude = 0;
		double ruralBuildingTypeAptitude = 0;
		double ruralActivityBuildingTypeAptitude = 0;
		
		for (int buildingIndex = 0; buildingIndex < GlobalVars.buildingsNumber; buildingIndex++)
		{
			
			if (plotsAndBuildings[plotIndex*GlobalVars.buildingsNumber + buildingIndex])
			{
				traditionalBuildingsAptitude += (isTraditionalBuilding[buildingIndex]) ? 
						manager.getParameterAsDouble("estructura_edificada.estructural.t") : 
							manager.getParameterAsDouble("estructura_edificada.estructural.n");
				
				// Any lookup here that throws propagates to the caller; only the rural-activity
				// group below has a fallback.
				housingBuildingTypeAptitude += manager.getParameterAsDouble("estructura_edificada.habitacional." + 
						housingBuildingType[buildingIndex].toLowerCase());
				
				historicalBuildingTypeAptitude += manager.getParameterAsDouble("estructura_edificada.historico." + 
						historicalBuildingType[buildingIndex].toLowerCase());
				
				publicBuildingTypeAptitude += manager.getParameterAsDouble("estructura_edificada.publico." + 
						publicBuildingType[buildingIndex].toLowerCase());
				
				ruralBuildingTypeAptitude += manager.getParameterAsDouble("estructura_edificada.rural." + 
						ruralBuildingType[buildingIndex].toLowerCase());
				
				// If the lookup for this building's rural-activity type throws, the group's
				// ".none" weight is added instead.
				try
				{
					ruralActivityBuildingTypeAptitude += manager.getParameterAsDouble("estructura_edificada.actividade_rural." + 
							ruralActivityBuildingType[buildingIndex].toLowerCase());
				}
				catch(PlanningAlgorithmException e)
				{
					ruralActivityBuildingTypeAptitude += manager.getParameterAsDouble("estructura_edificada.actividade_rural.none");
				}
				
			}
		}
		
		if (traditionalBuildingsAptitude > manager.getParameterAsDouble("estructura_edificada.estructural.max"))
			traditionalBuildingsAptitude = manager.getParameterAsDouble("estructura_edificada.estructural.max");
		
		
		if (housingBuildingTypeAptitude > manager.getParameterAsDouble("estructura_edificada.habitacional.max"))
			housingBuildingTypeAptitude = manager.getParameterAsDouble("estructura_edificada.habitacional.max"); 
		
		if (historicalBuildingTypeAptitude > manager.getParameterAsDouble("estructura_edificada.historico.max"))
			historicalBuildingTypeAptitude = manager.getParameterAsDouble("estructura_edificada.historico.max");
		
		if (publicBuildingTypeAptitude > manager.getParameterAsDouble("estructura_edificada.publico.max"))
			publicBuildingTypeAptitude = manager.getParameterAsDouble("estructura_edificada.publico.max");
		
		if (ruralBuildingTypeAptitude > manager.getParameterAsDouble("estructura_edificada.rural.max"))
			ruralBuildingTypeAptitude = manager.getParameterAsDouble("estructura_edificada.rural.max");
		
		if (ruralActivityBuildingTypeAptitude > manager.getParameterAsDouble("estructura_edificada.actividade_rural.max"))
			ruralActivityBuildingTypeAptitude = manager.getParameterAsDouble("estructura_edificada.actividade_rural.max");

		
		double aptitude = manager.getParameterAsDouble("estructura_edificada.estructural") * traditionalBuildingsAptitude;
		
		aptitude += manager.getParameterAsDouble("estructura_edificada.habitacional") * housingBuildingTypeAptitude;
		
		aptitude += manager.getParameterAsDouble("estructura_edificada.historico") * historicalBuildingTypeAptitude;
		
		aptitude += manager.getParameterAsDouble("estructura_edificada.publico") * publicBuildingTypeAptitude;
		
		aptitude += manager.getParameterAsDouble("estructura_edificada.rural") * ruralBuildingTypeAptitude;
		
		aptitude += manager.getParameterAsDouble("estructura_edificada.actividade_rural") * ruralActivityBuildingTypeAptitude;
		
		return manager.getParameterAsDouble("estructura_edificada") * aptitude;

	}

	
		
	/**
	 * Calls getLandUses twice: once scoring crop uses (false) and once scoring land uses (true),
	 * each with its own weight.
	 */
	private final double getPlotStructure(int plotIndex, ConfigurationParametersManager manager, float[] area) throws PlanningAlgorithmException
	{

		double aptitude = manager.getParameterAsDouble("estructura_parcelaria.usos_cultivo") *  
				getLandUses(plotIndex, manager, false, area);
		
		aptitude += manager.getParameterAsDouble("estructura_parcelaria.usos_suelo") * 
				getLandUses(plotIndex, manager, true, area);
		
		return manager.getParameterAsDouble("estructura_parcelaria") * aptitude;
		
	}
	
	
	/**
	 * Each key serves both as the weight of its factor and as the prefix of the score keys read by
	 * the helper.
	 */
	private final double getInfraStructure(int plotIndex, ConfigurationParametersManager manager) throws PlanningAlgorithmException
	{

		String key = "infraestructura.calles";
		double aptitude = manager.getParameterAsDouble(key) * getDistancesToAccess(distanceToRoads, plotIndex, manager, key);
		
		key = "infraestructura.travesias";
		aptitude += manager.getParameterAsDouble(key) * getDistancesToAccess(distanceToAlleyway, plotIndex, manager, key);
		
		key = "infraestructura.plazas";
		aptitude += manager.getParameterAsDouble(key) * getDistancesToAccess(distanceToSquare, plotIndex, manager, key);
		
		
		key = "infraestructura.saneamiento";
		aptitude += manager.getParameterAsDouble(key) * getMinimumDistancesAptitude(minimumDistanceToSewerageNet, plotIndex, manager, key);
		
		key = "infraestructura.abastecimiento";
		aptitude += manager.getParameterAsDouble(key) * getMinimumDistancesAptitude(minimumDistanceToWaterSupply, plotIndex, manager, key);
		
		key = "infraestructura.iluminacion";
		aptitude += manager.getParameterAsDouble(key) * getMinimumDistancesAptitude(minimumDistanceToLightingPoints, plotIndex, manager, key);
		
		
		return manager.getParameterAsDouble("infraestructura") * aptitude;
		
	}
	
	
	/**
	 * Slope always uses a band key. Aspect falls back to the ".none" weight when the key built
	 * from this plot's aspect cannot be read.
	 */
	private final double getNaturalStructure(int plotIndex, ConfigurationParametersManager manager) throws PlanningAlgorithmException
	{

		double aptitude = manager.getParameterAsDouble("estructura_natural.pendientes") * getPlotSlopeAptitude(plotIndex, manager);
		
		try
		{
			aptitude += manager.getParameterAsDouble("estructura_natural.orientacion_solar") * 
					manager.getParameterAsDouble("estructura_natural.orientacion_solar." + plotAspect[plotIndex].toLowerCase());
		}
		catch(PlanningAlgorithmException e)
		{
			aptitude += manager.getParameterAsDouble("estructura_natural.orientacion_solar") *
					manager.getParameterAsDouble("estructura_natural.orientacion_solar.none");
		}
		
		return manager.getParameterAsDouble("estructura_natural") * aptitude;
		
	}
	
	
	// Land uses come as "USE:area,USE:area,..."
	private final double getLandUses(int plotIndex, ConfigurationParametersManager manager, boolean checkLandUses,
			float[] area) throws PlanningAlgorithmException
	{

		// An empty list returns 0 without dividing by the plot area.
		if (landUsesStrings[plotIndex].isEmpty()) return  0;
		
		String[] uses = landUsesStrings[plotIndex].split(",");
		
		
		double landUseWeight = 0;
		
		boolean landUsesChecked = false;
		
		// The first pass picks one land use that overrides the running weight: ED wins and stops
		// the pass, AR replaces any earlier value, and ZU counts only if nothing was set yet. This
		// value is set whatever checkLandUses is.
		for(int useIndex = 0; useIndex < uses.length; useIndex++)
		{
			
			String[] values = uses[useIndex].split(":");
			
			if (values[0].equalsIgnoreCase(LAND_USES_ENUM.ED.name()))
			{
				landUsesChecked = true;
				landUseWeight = Double.parseDouble(values[1]) * 
				manager.getParameterAsDouble("estructura_parcelaria.usos_suelo." + values[0]);
				break;
				
			} else if (values[0].equalsIgnoreCase(LAND_USES_ENUM.AR.name()))
			{
				landUsesChecked = true;
				landUseWeight = Double.parseDouble(values[1]) *
						manager.getParameterAsDouble("estructura_parcelaria.usos_suelo." + values[0]);
				
			} else if (!landUsesChecked && values[0].equalsIgnoreCase(LAND_USES_ENUM.ZU.name()))
			{
				landUsesChecked = true;
				 landUseWeight = Double.parseDouble(values[1]) *
						 manager.getParameterAsDouble("estructura_parcelaria.usos_suelo." + values[0]);
			}
			
		}
		
		
		// The second pass adds every entry again, including the one chosen above. Land uses get
		// their own weight only when none was chosen and checkLandUses is true, and the ".none"
		// weight otherwise. Crop uses are weighted only when checkLandUses is false.
		for(int useIndex = 0; useIndex < uses.length; useIndex++)
		{
			
			String[] values = uses[useIndex].split(":");
			
			boolean isLandUse = false;
			
			for(LAND_USES_ENUM u : LAND_USES_ENUM.values())
			{
				if (values[0].equalsIgnoreCase(u.name()))
				{
					isLandUse = true;
					break;
				}
			}
					
			if (isLandUse)
			{
				if (!landUsesChecked && checkLandUses)
				{
					landUseWeight += Double.parseDouble(values[1]) * 
							manager.getParameterAsDouble("estructura_parcelaria.usos_suelo." + values[0]);
				} 
				else
				{
					landUseWeight += Double.parseDouble(values[1]) *
							manager.getParameterAsDouble("estructura_parcelaria.usos_suelo.none");
				}
			} 
			
			else 
			{			
				if (checkLandUses)
				{
					landUseWeight += Double.parseDouble(values[1]) * 
							manager.getParameterAsDouble("estructura_parcelaria.usos_cultivo.none");
				} 
				else
				{
					try
					{
						landUseWeight += Double.parseDouble(values[1]) *
								manager.getParameterAsDouble("estructura_parcelaria.usos_cultivo." + values[0]);
					}
					catch(PlanningAlgorithmException e)
					{
						landUseWeight += Double.parseDouble(values[1]) *
								manager.getParameterAsDouble("estructura_parcelaria.usos_cultivo.none");
					}
				}
			}
			
		}
		
		
		// Returns an area-weighted mean. For "ED:200,XX:300" on a 500 plot with checkLandUses
		// true, the result is (200*w_ED + 200*w_suelo_none + 300*w_cultivo_none) / 500. An entry
		// without ":" or with a non-numeric area throws at parse time.
		return landUseWeight/area[plotIndex];
		
	}


	/**
	 * Only the exact labels below are recognised. Any other string, including other spacing, falls
	 * into the "50" band, and a failed lookup returns 0 instead of throwing.
	 */
	private final double getPlotSlopeAptitude(int plotIndex, ConfigurationParametersManager manager)
	{
		
		String key = "estructura_natural.pendientes.";
		
		if (plotSlope[plotIndex].equals("<= 2%"))
		{
			key += "0_2";
		} 
		else if (plotSlope[plotIndex].equals("2 - 5%"))
		{
			key += "2_5";
		} 
		else if (plotSlope[plotIndex].equals("5 - 10%"))
		{
			key += "5_10";
		}
		else if (plotSlope[plotIndex].equals("10 - 15%"))
		{
			key += "10_15";
		} 
		else if (plotSlope[plotIndex].equals("15 - 20%"))
		{
			key += "15_20";
		} 
		else if (plotSlope[plotIndex].equals("20 - 25%"))
		{
			key += "20_25";
		} 
		else if (plotSlope[plotIndex].equals("25 - 35%"))
		{
			key += "25_35";
		}
		else if (plotSlope[plotIndex].equals("35 - 50%"))
		{
			key += "35_50";
		} 
		else 
		{
			key += "50";
		}
		
		
		try
		{
			return manager.getParameterAsDouble(key);
		}
		catch(PlanningAlgorithmException e)
		{
			e.printStackTrace();
			return 0;
		}
	}
	
	
	/**
	 * Both limits are inclusive: 30 scores with ".30", 45 scores with ".120", and anything above
	 * 120 scores 0 without any lookup.
	 */
	private final double getMinimumDistancesAptitude(double[] minimumDistances, int plotIndex, 
			ConfigurationParametersManager manager, String key) throws PlanningAlgorithmException 
	{
		
		if (minimumDistances[plotIndex] <= 30)
		{
			return manager.getParameterAsDouble(key + ".30");
		} 
		else if (minimumDistances[plotIndex] <= 120) 
		{
			return manager.getParameterAsDouble(key + ".120");
		} 
		else 
		{
			return 0;
		}
		
	}

	
	/**
	 * Returns 0 for any other code. Only the two access codes read a weight.
	 */
	private final double getDistancesToAccess(byte[] distanceToAccess, int plotIndex, 
			ConfigurationParametersManager manager, String key) throws PlanningAlgorithmException 
	{

		double aptitude = 0;
		// Code 1 (direct access) and code 2 (through a neighbour) score. Every other value gives 0.
		if (distanceToAccess[plotIndex] == RuralAreaPreprocessedData.DIRECT_ACCESS) 
		{	
			aptitude = manager.getParameterAsDouble(key + ".contacto_directo");
		} 
		else if (distanceToAccess[plotIndex] == RuralAreaPreprocessedData.INDIRECT_ACCESS)
		{
			aptitude = manager.getParameterAsDouble(key + ".contacto_indirecto");
		} 
		return aptitude;
		
	}
		
}
