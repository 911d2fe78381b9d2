/*
 * Searches for a rural-area delimitation: each plot gets a category, traditional or common area,
 * chosen by a genetic algorithm that starts from the aptitude-optimum individual.
 * initializePrivateParameters reads the parameters, fills the static GlobalVars settings and
 * builds the Building, Plot and neighbour objects plus the optimum plot list; execute relies on
 * all of these, so it must run afterwards. execute returns a clone of the optimum at once if that
 * clone meets the restrictions and is consolidated, possibly after dropping failing polygons.
 * Otherwise it seeds a population with corrected clones of the optimum and runs one outer-loop
 * pass per iteration until maxIterations. It then keeps the fittest individual, logs its figures
 * and writes the aptitude map and the intermediate-solutions layer.
 */
package es.ralvinor.gac.planning.ruralarea.genetic;

import com.vividsolutions.jts.geom.Geometry;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.Area;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.Building;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.CategoryPlot;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.CommonArea;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.Individual;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.Neighbor;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.Plot;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.Polygon;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.TraditionalArea;
import es.ralvinor.gac.planning.ruralarea.preprocessing.RuralAreaPreprocessedData;
import es.ralvinor.gac.planning.utils.GeometriesUtils;
import es.ralvinor.gac.planning.utils.Random;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.UnsupportedOutputChannelException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Subclasses supply defineCharacteristics and initializeInputParameters. This class owns the
 * shared genetic search, and reads its inputs through m_Parameters using the key constants below.
 */
public abstract class RuralAreaParallelGeneticAlgorithm extends
		RuralAreaConsolidationAlgorithm {
	/**
	 * Parameter keys passed to m_Parameters in initializePrivateParameters, and output names
	 * passed to getNewVectorLayer.
	 */
	protected static final String MAX_ITERATIONS = "MAX_ITERATIONS";
	protected static final String CHOOSE_DMC_OR_LAW = "CHOOSE_DMC_OR_LAW";
	protected static final String CUT_SOLUTION = "CUT_SOLUTION";
	protected static final String TRADITIONAL_AREA_APTITUDE_WEIGHTS_FILE_NAME = "TRADITIONAL_AREA_APTITUDE_WEIGHTS_FILE_NAME";
	protected static final String COMMON_AREA_APTITUDE_WEIGHTS_FILE_NAME = "COMMON_AREA_APTITUDE_WEIGHTS_FILE_NAME";
	protected static final String APTITUDE_MAP = "APTITUDE_MAP";
	protected static final String TRADITIONAL_CONSOLIDATION_VALUE = "TRADITIONAL_CONSOLIDATION_VALUE";
	protected static final String COMMON_CONSOLIDATION_VALUE = "COMMON_CONSOLIDATION_VALUE";
	protected static final String CONSOLIDATION_METHOD = "CONSOLIDATION_METHOD";
	protected static final String INTER_SOLUTIONS="INTER_SOLUTIONS";

	protected static final String OBJECTIVE_FUNCTION_WEIGHT_APTITUDE = "OBJECTIVE_FUNCTION_WEIGHT_APTITUDE";
	protected static final String OBJECTIVE_FUNCTION_WEIGHT_TRADITIONAL_BUILDING_FITNESS = "OBJECTIVE_FUNCTION_WEIGHT_TRADITIONAL_BUILDING_FITNESS";
	protected static final String OBJECTIVE_FUNCTION_WEIGHT_TOTAL_BUILDING_FITNESS = "OBJECTIVE_FUNCTION_WEIGHT_TOTAL_BUILDING_FITNESS";
	protected static final String OBJECTIVE_FUNCTION_WEIGHT_TRADITIONAL_AREA_RATIO = "OBJECTIVE_FUNCTION_WEIGHT_TRADITIONAL_AREA_RATIO";
	protected static final String OBJECTIVE_FUNCTION_WEIGHT_TOTAL_AREA_RATIO = "OBJECTIVE_FUNCTION_WEIGHT_TOTAL_AREA_RATIO";
	protected static final String OBJECTIVE_FUNCTION_WEIGHT_COMPACTNESS = "OBJECTIVE_FUNCTION_WEIGHT_COMPACTNESS";


	/**
	 * Localized option texts resolved once through UsefulMethods.getText when the class loads. The
	 * parameter values read later are checked against these strings.
	 */
	protected static final String CONSOLIDATION_METHOD_BY_LAW = UsefulMethods
			.getText("rural_area.param_in.consolidation_method.by_law");
	protected static final String CONSOLIDATION_METHOD_BY_PLOTS = UsefulMethods
			.getText("rural_area.param_in.consolidation_method.by_plots");
	/**
	 * Failure budget for seeding the population: attempts = 10 × populationSize. With 20
	 * individuals, up to 200 failed corrections are tolerated.
	 */
	private static final int DEFAULT_NUMBER_OF_ATTEMPTS_RATIO = 10;

	protected static final String CHOOSE_DMC = UsefulMethods
			.getText("rural_area.param_in.choose_law_or_dmc.dmc");
	protected static final String CHOOSE_LAW = UsefulMethods
			.getText("rural_area.param_in.choose_law_or_dmc.law");

	/**
	 * Localized yes/no texts that the CUT_SOLUTION parameter value is checked against.
	 */
	protected static final String CUT_SOLUTION_YES = UsefulMethods
			.getText("yes");
	protected static final String CUT_SOLUTION_NO = UsefulMethods
			.getText("no");

	/**
	 * Tamaño de la poblacion
	 */
	private int populationSize;
	/**
	 * Maximo tamaño de la poblacion
	 */
	private int maxPopulationSize;

	/**
	 * Upper bound on outer-loop passes. checkConvergence sets converge once iteration reaches it.
	 */
	private int maxIterations;

	/**
	 * Always set to 0 in initializePrivateParameters, which makes iterations a one-element array.
	 */
	private int processors;

	/**
	 * Starts equal to processors and is then replaced by the result of getIterations.
	 */
	private int enabledProcessors;

	private String consolidationMethod;

	/**
	 * Chosen in initializePrivateParameters: always LAW_METHOD for the law variant, and taken from
	 * the CONSOLIDATION_METHOD text for the DMC variant. Passed to the Individual built in
	 * execute.
	 */
	private Individual.CONSOLIDATION_METHOD individualConsolidationMethod;

	/**
	 * Sized from processors and filled by getIterations.
	 */
	private int[] iterations;

	private Calendar start;

	private Calendar iterationTime;

	/**
	 * Holds maxPopulationSize slots, of which the first populationSize are filled. The same array
	 * is handed by reference to every outer-loop object, so changes the loop makes to its entries
	 * are seen here.
	 */
	private Individual[] population;

	/**
	 * Number of completed outer-loop passes. It is a field starting at 0 and is never reset inside
	 * execute.
	 */
	private int iteration;

	/**
	 * Becomes true once iteration reaches maxIterations, and then stays true.
	 */
	private boolean converge;

	/**
	 * A one-element array, so the same mutable int is handed to every outer-loop object created
	 * across iterations.
	 */
	private int[] globalIndex = new int[1];

	/**
	 * One row per plot geometry with 100 byte columns. It is passed to each outer-loop object and
	 * then exported by writeInter as 100 integer fields per plot.
	 */
	private byte[][] solutions;

	@Override
	public abstract void defineCharacteristics();

	/**
	 * Called near the end of initializePrivateParameters, after the weights and iteration counts
	 * are set and before createObjects builds the plots.
	 */
	protected abstract void initializeInputParameters()
			throws GeoAlgorithmExecutionException;

	/**
	 * Returns either the repaired optimum, the fittest individual after the loop, or null when the
	 * initial population cannot be built within the attempt budget.
	 */
	@Override
	protected Individual execute() throws PlanningAlgorithmException {
		// Reference time for the total-execution log written before the solution is returned.
		start = Calendar.getInstance();

		// Individuo optimo respecto a la aptitud
		Individual individual = new Individual(optimum,
				individualConsolidationMethod);

		// Records building counts and areas of the unmodified optimum in GlobalVars. This must
		// happen before any clone is repaired, so the figures describe the optimum itself.
		GlobalVars.traditionalAreaOptimumBuildingNumber = individual
				.getTraditionalArea().getBuildingsNumber();
		GlobalVars.commonAreaOptimumBuildingNumber = individual.getCommonArea()
				.getBuildingsNumber();
		GlobalVars.traditionalAreaOptimum = individual.getTraditionalArea()
				.getArea();
		GlobalVars.commonAreaOptimum = individual.getCommonArea().getArea();

		// The checks run on a clone because isOptimumRight removes plots. That leaves individual
		// intact to be cloned again for every initial population member.
		Individual optimumClone = GeometriesUtils
				.createIndividualClone(individual);

		// Comprobar si restricciones y consolidacion
		if (isOptimumRight(optimumClone)) {

			// Guardar mapa de aptitud
			saveAptitudeMap(optimumClone);

			// Early exit: the returned individual has already been logged by isOptimumRight and
			// saved as the aptitude map.
			return optimumClone;
		}

		UsefulMethods.info("No. Seguimos pues...");

		// Inicializamos la poblacion
		UsefulMethods.info("genetic_algorithm.progress.individuals_creation");
		// maxPopulationSize equals populationSize, as set in initializePrivateParameters.
		population = new Individual[maxPopulationSize];

		// Counts down on each failed correction. The seeding loop stops once it falls below zero.
		int attempts = DEFAULT_NUMBER_OF_ATTEMPTS_RATIO * populationSize;

		// Numero de individuos creados
		int ind = 0;
		setProgressText(Sextante
				.getText("genetic_algorithm.progress.individuals_creation"));
		// ind advances only when a corrected clone is stored, so the loop ends either full or out
		// of attempts.
		while (ind < populationSize) {
			setProgress(ind, populationSize);
			// numero de intentos superado
			if (attempts < 0) {
				UsefulMethods
						.info("No se han podido crear los suficientes individuos iniciales");
				// Leaving here keeps attempts at -1, which the check after the loop turns into a
				// null result.
				break;
			}

			// Clonamos el individuo optimo
			Individual best = GeometriesUtils
					.createIndividualClone(individual);
			// Every member starts as a fresh clone of the optimum. correctIndividual yields null
			// when the clone cannot be made valid, and that case costs one attempt instead of
			// filling a slot.
			best = Utils.correctIndividual(best);
			if (best != null) {
				population[ind++] = best;
			} else {
				// Restamos un intento si no se consigue crear
				attempts--;

				UsefulMethods
						.info("No se ha podido crear un individuo inicial consolidado ni que cumpla la restriccion de area (intentos restantes "
								+ attempts + ")");
			}
		}

		// Si no se han podido crear los suficientes individuos iniciales
		// terminamos
		if (attempts < 0) {
			// With populationSize 20 this happens after 201 failures: 200 attempts are spent, and
			// the 201st failure takes the count to -1.
			return null;
		}

		// Logs each seed's fitness and whether it satisfies restrictions and consolidation. The
		// non-short-circuit & evaluates both checks.
		for (int i = 0; i < populationSize; i++) {
			UsefulMethods.info(i + " : " + population[i].getFitness() + " - "
					+ (population[i].checkRestrictions() & population[i].isConsolidated()));
		}

		// One row per plot geometry, 100 columns each, matching the 100 fields built in
		// createInterLayer.
		solutions = new byte[plotsGeometries.size()][100];

		double oldBestFitness = 0;

		// Bucle principal del algoritmo genetico
		UsefulMethods.info("genetic_algorithm.executing");
		setProgressText(Sextante.getText("genetic_algorithm.executing"));

		// The loop runs for as long as setProgress returns true. setProgress also reports
		// iteration against maxIterations.
		while (setProgress(iteration, maxIterations)) {
			// Inicializamos el contador de tiempo
			iterationTime = Calendar.getInstance();

			// Runs one full outer-loop pass over the shared population before the pass is counted.
			executeLoop(0);

			// Incremented before checkConvergence, so with maxIterations 3 the third pass sets
			// converge and ends the loop.
			iteration++;

			// Starting at -1 lets any fitness of 0 or more take the lead. The strict > keeps the
			// lowest index among ties.
			double bestFitness = -1;
			int bestIndex = 0;

			for (int i = 0; i < populationSize; i++) {
				if (population[i].getFitness() > bestFitness) {
					bestIndex = i;
					bestFitness = population[i].getFitness();
				}
			}

			// Logs the index, iteration and fitness of this pass's best individual, timed from
			// iterationTime.
			UsefulMethods.time(bestIndex + ":" + iteration + ":" + bestFitness,
					iterationTime);

			// Comprobamos si se converge en esta iteracion
			checkConvergence();

			// En caso de converger salimos del bucle
			if (converge) {
				break;
			}
		}
		// Exports the solutions rows before the final selection. This happens whether the loop
		// ended by convergence or by setProgress returning false.
		writeInter();
		double bestFitness = -1;
		int theBest = -1;
		for (int i = 0; i < populationSize; i++) {

			UsefulMethods.info(i + " : " + population[i].getFitness() + " - "
					+ (population[i].checkRestrictions() & population[i].isConsolidated()));
			// Strict > again, so the first of several equally fit individuals is chosen.
			if (population[i].getFitness() > bestFitness) {
				bestFitness = population[i].getFitness();
				theBest = i;
			}

		}

		Individual solution = population[theBest];



		// Total time is measured from the start of execute, covering seeding and every iteration.
		UsefulMethods.time("Tiempo total de ejecuci\u00ef\u00bf\u00bdn del algoritmo", start);

		UsefulMethods.info("Mejor individuo: " + theBest + " con "
				+ bestFitness + " de fitness");

		// The chosen individual is logged and saved exactly as the population holds it.
		printSolutionInfo(solution);

		saveAptitudeMap(solution);

		return solution;
	}

	/**
	 * A new loop object is built on each call with the shared population, globalIndex and
	 * solutions. Calling run() directly finishes the pass before execute goes on.
	 */
	private final void executeLoop(int processor) {
		(new RuralAreaParallelGeneticOuterLoop(processor, populationSize,
				population, globalIndex, solutions)).run();
	}


	/**
	 * Changes its argument: if the whole individual fails its restrictions, each failing area has
	 * its failing polygons removed through removePolygon. The result is then rechecked. Returns
	 * true only when, after that repair, the individual both satisfies its restrictions and is
	 * consolidated.
	 */
	private final boolean isOptimumRight(Individual individual) {

		UsefulMethods
				.info("Comprobando si el indiviudo \u00ef\u00bf\u00bdptimo cumple las restricciones...");

		// Repair is tried only for an individual failing its overall restrictions, and only on the
		// area or areas that fail their own checks.
		if (!individual.checkRestrictions()) {

			if (!individual.getTraditionalArea().checkRestrictions()) {
				UsefulMethods
						.info("Falla restricciones tradicional. Borrando pol\u00ef\u00bf\u00bdgonos.");
				removePolygon(individual.getTraditionalArea(), true);
			}

			if (!individual.getCommonArea().checkRestrictions()) {
				UsefulMethods
						.info("Falla restricciones comun. Borrando pol\u00ef\u00bf\u00bdgonos.");
				removePolygon(individual.getCommonArea(), false);
			}

		}

		// Consolidation is never repaired here, so a clone that is unconsolidated but within
		// restrictions still returns false.
		if (individual.checkRestrictions() && individual.isConsolidated()) {
			UsefulMethods.info("\u00ef\u00bf\u00bdptimo satisface restricciones");
			printSolutionInfo(individual);

			return true;
		} else {

			// Diagnostics showing which check failed, including the individual's area against its
			// maximum.
			UsefulMethods.info("Restricciones area: "
					+ individual.checkAreaRestriction() + " ("
					+ individual.getArea() + " vs " + individual.getMaxArea()
					+ ")");
			UsefulMethods.info("Restricciones tradicional: "
					+ individual.getCommonArea().checkRestrictions());
			UsefulMethods.info("Restricciones comun: "
					+ individual.getTraditionalArea().checkRestrictions());
			UsefulMethods.info("Consolidado: " + individual.isConsolidated());

			return false;
		}
	}

	/**
	 * Logs a full report of one individual: restriction and consolidation flags, per-area sizes,
	 * the weighted objective terms, per-polygon consolidation data and building ratios. Nothing is
	 * changed.
	 */
	private final void printSolutionInfo(Individual individual) {
		System.out.println();
		UsefulMethods.info("Datos de la soluci\u00f3nn sin cortar");
		UsefulMethods.info("Restricciones area: "
				+ individual.checkAreaRestriction() + " ("
				+ individual.getArea() + " vs " + individual.getMaxArea() + ")");
		UsefulMethods.info("Restricciones tradicional: "
				+ individual.getCommonArea().checkRestrictions());
		UsefulMethods.info("Restricciones comun: "
				+ individual.getTraditionalArea().checkRestrictions());
		UsefulMethods.info("Consolidado: " + individual.isConsolidated());
		System.out.println();
		UsefulMethods.info("\u00c1rea del n\u00facleo tradicional: "
				+ individual.getTraditionalArea().getArea());
		UsefulMethods
				.info("N\u00famero de edificaciones en n\u00facleo tradicional: "
						+ individual.getTraditionalArea().getBuildingsNumber());
		UsefulMethods
				.info("N\u00famero de pol\u00edgonos en n\u00facleo tradicional: "
						+ individual.getTraditionalArea().getPolygons().size());
		System.out.println();

		UsefulMethods.info("\u00c1rea del n\u00facleo com\u00fan: "
				+ individual.getCommonArea().getArea());
		UsefulMethods.info("N\u00famero de edificaciones en n\u00facleo com\u00fan: "
				+ individual.getCommonArea().getBuildingsNumber());
		UsefulMethods.info("N\u00famero de pol\u00edgonos en n\u00facleo com\u00fan: "
				+ individual.getCommonArea().getPolygons().size());

		System.out.println();

		// "#.####" prints up to four decimals with no trailing zeros, so 0.123456 becomes 0.1235
		// and 0.5 stays 0.5.
		DecimalFormat df = new DecimalFormat("#.####");
		UsefulMethods.info("Funci\u00f3n objetivo:");
		// Each line pairs a GlobalVars weight with the individual's unweighted term, for example
		// "0.4 * 0.8123".
		UsefulMethods.info(" - Aptitud                             : "
				+ GlobalVars.weightAptitude + " * "
				+ df.format(individual.getAptitude()));
		UsefulMethods.info(" - Ratio edificaciones \u00e1rea tradicional: "
				+ GlobalVars.weightTraditionalBuildingFitness + " * "
				+ df.format(individual.getTraditionalBuildingsFitness()));
		UsefulMethods.info(" - Ratio edificaciones totales         : "
				+ GlobalVars.weightTotalBuildingFitness + " * "
				+ df.format(individual.getTotalBuildingsFitness()));
		UsefulMethods.info(" - Ratio \u00e1rea tradicional              : "
				+ GlobalVars.weightTraditionalAreaRatio + " * "
				+ df.format(individual.getTraditionalAreaRatio()));
		UsefulMethods.info(" - Ratio \u00e1rea total                    : "
				+ GlobalVars.weightTotalAreaRatio + " * "
				+ df.format(individual.getTotalAreaRatio()));
		UsefulMethods.info(" - Compacidad (area/perimetro)         : "
				+ GlobalVars.weightCompactness + " * "
				+ df.format(individual.getCompactness()));
		UsefulMethods.info(" - Total fitness                       : "
				+ df.format(individual.getFitness()));

		System.out.println();
		UsefulMethods.info("Funci\u00f3n de consolidaci\u00f3n: ");
		// The per-polygon block is printed only when the traditional area has polygons.
		if (individual.getTraditionalArea().getPolygons().size() > 0) {
			UsefulMethods.info(" - \u00c1rea tradicional: ");
			int index = 0;
			for (Polygon polygon : individual.getTraditionalArea()
					.getPolygons()) {
				UsefulMethods.info("   * Poligono " + index);
				UsefulMethods.info("     * Consolidaci\u00f3n    : "
						+ polygon.getTraditionalConsolidation());
				UsefulMethods.info("     * Consolidado?     : "
						+ polygon.isTraditionalConsolidated());
				UsefulMethods.info("     * Num parcelas     : "
						+ polygon.getPlots().size());
				UsefulMethods.info("     * Num edificacions : "
						+ polygon.getBuildings().size());
				UsefulMethods.info("     * Per\u00edmetro        : "
						+ polygon.getPerimeter());
				index++;
			}
		}

		// Same block for the common area, using the common consolidation value and flag.
		if (individual.getCommonArea().getPolygons().size() > 0) {
			UsefulMethods.info(" - \u00c1rea com\u00fan: ");
			int index = 0;
			for (Polygon polygon : individual.getCommonArea().getPolygons()) {
				UsefulMethods.info("   * Poligono " + index + ": ");
				UsefulMethods.info("     * Consolidaci\u00f3n    : "
						+ polygon.getCommonConsolidation());
				UsefulMethods.info("     * Consolidado?     : "
						+ polygon.isCommonConsolidated());
				UsefulMethods.info("     * Num parcelas     : "
						+ polygon.getPlots().size());
				UsefulMethods.info("     * Num edificacions : "
						+ polygon.getBuildings().size());
				UsefulMethods.info("     * Per\u00edmetro        : "
						+ polygon.getPerimeter());
				index++;
			}
		}

		System.out.println();
		UsefulMethods
				.info("Relaci\u00f3n entre n\u00famero de edificaciones tradicionales y nuevas:");
		// Both counts are converted to Double so the ratio is a floating-point division, not an
		// integer one.
		UsefulMethods.info(individual.getTraditionalBuildingsNumber() + " / "
				+ individual.getNewBuildingsNumber()
				+ " = "
				+ (new Double(individual.getTraditionalBuildingsNumber()) / new Double(
						individual.getNewBuildingsNumber())));
		UsefulMethods
				.info("Relaci\u00f3n entre viviendas tradicionales y nuevas de la delimitaci\u00f3n:");
		UsefulMethods.info(individual.getTraditionalHousingBuildingsNumber()
				+ " / " + individual.getNewHousingBuildingsNumber()
				+ " = "
				+ (Integer.valueOf(individual.getTraditionalHousingBuildingsNumber()).doubleValue() / Integer.valueOf(individual.getNewHousingBuildingsNumber()).doubleValue()));

		// Counts housing buildings in the traditional area, and those that are also traditional.
		// New housings are the difference: 12 housings with 9 traditional gives 9 / 3 = 3.0.
		int housingsBuildingNumber = 0;
		int traditionalHousingsBuildingNumber = 0;
		for (Building building : individual.getTraditionalArea()
				.getBuildings()) {
			if (building.isHousing()) {
				housingsBuildingNumber++;
			}

			if (building.isTraditional() && building.isHousing()) {
				traditionalHousingsBuildingNumber++;
			}
		}
		int newHousingsBuildingNumber = housingsBuildingNumber
				- traditionalHousingsBuildingNumber;

		UsefulMethods
				.info("Relaci\u00f3n entre viviendas tradicionales y nuevas del NRHT:");
		UsefulMethods.info(traditionalHousingsBuildingNumber + " / "
				+ newHousingsBuildingNumber
				+ " = "
				+ (Integer.valueOf(traditionalHousingsBuildingNumber).doubleValue() / Integer.valueOf(newHousingsBuildingNumber).doubleValue()));

		// Counters are reset and the same count is repeated for the common area's buildings.
		housingsBuildingNumber = 0;
		traditionalHousingsBuildingNumber = 0;
		for (Building building : individual.getCommonArea().getBuildings()) {
			if (building.isHousing()) {
				housingsBuildingNumber++;
			}

			if (building.isTraditional() && building.isHousing()) {
				traditionalHousingsBuildingNumber++;
			}
		}
		newHousingsBuildingNumber = housingsBuildingNumber
				- traditionalHousingsBuildingNumber;

		UsefulMethods
				.info("Relaci\u00f3n entre viviendas tradicionales y nuevas del NRC:");
		UsefulMethods.info(traditionalHousingsBuildingNumber + " / "
				+ newHousingsBuildingNumber
				+ " = "
				+ (Integer.valueOf(traditionalHousingsBuildingNumber).doubleValue() / Integer.valueOf(newHousingsBuildingNumber).doubleValue()));

		UsefulMethods.info("Relaci\u00f3n entre \u00e1rea tradicional y \u00e1rea com\u00fan:");
		UsefulMethods.info(individual.getTraditionalArea().getArea() + " / "
				+ individual.getCommonArea().getArea() + " = "
				+ individual.getTraditionalArea().getArea()
				/ individual.getCommonArea().getArea());

		System.out.println();
		// This ratio is printed only when both areas are strictly positive.
		if (individual.getTraditionalArea().getArea() > 0.0
				&& individual.getCommonArea().getArea() > 0.0) {
			UsefulMethods
					.info("Relaci\u00f3n entre la superficie del NRHT y del NRC");
			UsefulMethods.info(individual.getTraditionalArea().getArea()
					+ " / " + individual.getCommonArea().getArea() + " = "
					+ individual.getTraditionalArea().getArea()
					/ individual.getCommonArea().getArea());
		}
		System.out.println();

	}

	private final boolean createIndividual(int index, Individual individual) {

		TraditionalArea traditionalArea = individual.getTraditionalArea();
		CommonArea commonArea = individual.getCommonArea();

		while ((!individual.checkRestrictions() || !individual.isConsolidated())
				&& (!traditionalArea.isEmpty() || !commonArea.isEmpty())) {

			// Quitar parcelas de borde hasta consolidar los poligonos
			if (!traditionalArea.isConsolidated()) {
				for (Polygon polygon : traditionalArea.getPolygons())
					while (!polygon.isTraditionalConsolidated()
							&& removePlotFromPolygonForConsolidation(
									traditionalArea, polygon)) {
					}
			}
			if (!commonArea.isConsolidated()) {
				for (Polygon polygon : commonArea.getPolygons())
					while (!polygon.isCommonConsolidated()
							&& removePlotFromPolygonForConsolidation(
									commonArea, polygon)) {
					}
			}

			// Arreglar area
			while (!individual.checkAreaRestriction()
					&& removePlotFromPolygonForArea(individual)) {
			}

			// Eliminar Poligono
			if (!traditionalArea.checkRestrictions()) {
				removePolygon(traditionalArea, true);
			}

			if (!commonArea.checkRestrictions()) {
				removePolygon(commonArea, false);
			}
		}

		if (individual.checkRestrictions() && individual.isConsolidated()) {
			this.population[index] = individual;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes every plot of each polygon failing its own restrictions. The whole area is deleted
	 * only when the area fails and no single polygon failed, since keepArea starts from the area
	 * check and turns true at the first failing polygon. Callers run this only after the area
	 * check has failed.
	 */
	private final void removePolygon(Area area, boolean traditional) {
		// Seeded from the area's own check, so on a failing area only a failing polygon switches
		// it back to true.
		boolean keepArea = area.checkRestrictions();
		for (Polygon polygon : area.getPolygons()) {
			if (!polygon.checkRestrictions(traditional)) {
				keepArea = true;
				// Every plot of a failing polygon is removed from the area, emptying that polygon
				// from the area's point of view.
				for (CategoryPlot categoryPlot : polygon.getPlots()) {
					area.removePlot(categoryPlot);
				}
			}
		}

		if (!keepArea) {
			area.deleteArea();
		}
	}

	/**
	 * Comprueba si se converge en la ejecución.
	 */
	private final void checkConvergence() {
		// Once set, converge is kept and never recomputed.
		if (converge) {
			return;
		}

		converge = iteration >= maxIterations;
	}

	/**
	 * Elimina un plot del borde de un poligono para acercarlo a la
	 * consolidacion
	 * 
	 * @param area
	 *            Area
	 * @param polygon
	 *            Poligono
	 * @return false si no queda ningun plot de borde que eliminar
	 */
	private boolean removePlotFromPolygonForConsolidation(final Area area,
			final Polygon polygon) {
		// Eliminamos otro plot del poligono y comprobamos de nuevo
		CategoryPlot plot = null;
		if (!polygon.getBorderPlotsWithoutBuildings().isEmpty()) {
			plot = polygon.getBorderPlotsWithoutBuildings().get(
					Random.nextInt(polygon.getBorderPlotsWithoutBuildings()
							.size()));
		} else {
			if (!polygon.getBorderPlotsWithBuildings().isEmpty()) {
				plot = polygon.getBorderPlotsWithBuildings().get(
						Random.nextInt(polygon.getBorderPlotsWithBuildings()
								.size()));
			} else {
				if (!polygon.getBorderPlotsWithHousings().isEmpty()) {
					plot = polygon.getBorderPlotsWithHousings().get(
							Random.nextInt(polygon.getBorderPlotsWithHousings()
									.size()));
				} else {
					return false;
				}
			}
		}

		area.removePlot(plot);
		polygon.removePlot(plot);

		return true;
	}

	private boolean removePlotFromPolygonForArea(Individual individual) {
		TraditionalArea traditionalArea = individual.getTraditionalArea();
		CommonArea commonArea = individual.getCommonArea();

		if (!commonArea.getPlotsWithoutBuildings().isEmpty()) {
			commonArea
					.removePlot(commonArea.getPlotsWithoutBuildings().get(
							Random.nextInt(commonArea
									.getPlotsWithoutBuildings().size())));
		} else {
			if (!traditionalArea.getPlotsWithoutBuildings().isEmpty()) {
				traditionalArea
						.removePlot(traditionalArea.getPlotsWithoutBuildings()
								.get(Random.nextInt(traditionalArea
										.getPlotsWithoutBuildings().size())));
			} else {
				if (!commonArea.getPlotsWithBuildings().isEmpty()) {
					commonArea
							.removePlot(commonArea.getPlotsWithBuildings().get(
									Random.nextInt(commonArea
											.getPlotsWithBuildings().size())));
				} else {
					if (!traditionalArea.getPlotsWithBuildings().isEmpty()) {
						traditionalArea.removePlot(traditionalArea
								.getPlotsWithBuildings().get(
										Random.nextInt(traditionalArea
												.getPlotsWithBuildings().size())));
					} else {
						if (!commonArea.getPlotsWithHousings().isEmpty()) {
							commonArea
									.removePlot(commonArea.getPlotsWithHousings().get(
											Random.nextInt(commonArea
													.getPlotsWithHousings().size())));
						} else {
							if (!traditionalArea.getPlotsWithHousings().isEmpty()) {
								traditionalArea.removePlot(traditionalArea
										.getPlotsWithHousings().get(
												Random.nextInt(traditionalArea
														.getPlotsWithHousings().size())));
							} else {
								return false;
							}
						}	
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * Fills every field and GlobalVars setting that execute relies on. The order matters: the law
	 * or DMC choice selects the arrays that createObjects reads, and initializeInputParameters
	 * runs before createObjects.
	 */
	@Override
	protected void initializePrivateParameters()
			throws GeoAlgorithmExecutionException, PlanningAlgorithmException {
		// Names of the preprocessed-data file read by createObjects and of the file the solution
		// is saved to.
		recoveryFileName = m_Parameters.getParameterValueAsString("PREPROCESSED_FILE");

		saveFileName = m_Parameters.getParameterValueAsString("SOLUTION_FILE");

		// Fixed to 0, so a single iterations slot is used.
		processors = 0;

		enabledProcessors = processors;
		
		// Criterios de parada
		populationSize = m_Parameters.getParameterValueAsInt("POPULATION_SIZE");

		// Both sizes are always equal, so the population array has no spare slots.
		maxPopulationSize = populationSize;

		maxIterations = m_Parameters.getParameterValueAsInt(MAX_ITERATIONS);

		useLaw = m_Parameters.getParameterValueAsString(CHOOSE_DMC_OR_LAW) == CHOOSE_LAW;

		cutSolution = m_Parameters.getParameterValueAsString(CUT_SOLUTION) == CUT_SOLUTION_YES;

		consolidationMethod = m_Parameters.getParameterValueAsString(CONSOLIDATION_METHOD);

		// The law variant fixes the consolidation thresholds at 0.5 and 0.33 and forces the by-law
		// method. The DMC variant reads both thresholds from parameters and keeps the chosen
		// method text.
		if (useLaw) {
			optimumIndividual = optimumLawIndividual;
			traditionalPlotAreaInDistanceToBuildings = traditionalPlotAreaInLawDistanceToBuildings;
			GlobalVars.potencialTraditionalPlotInDistance = potencialTraditionalPlotInLawDistance;
			GlobalVars.potencialCommonPlotInDistance = potencialCommonPlotInLawDistance;
			GlobalVars.traditionalAreaOptimumGeometry = traditionalLawAreaOptimalDefinition;
			GlobalVars.commonAreaOptimumGeometry = commonLawAreaOptimalDefinition;
			GlobalVars.traditionalAreaBuildingsBuffer = traditionalAreaLawBuildingsBuffer;
			GlobalVars.traditionalConsolidationValue = 0.5;
			GlobalVars.commonConsolidationValue = 0.33;

			consolidationMethod = CONSOLIDATION_METHOD_BY_LAW;

			individualConsolidationMethod = Individual.CONSOLIDATION_METHOD.LAW_METHOD;
		} else {
			optimumIndividual = optimumDMCIndividual;
			traditionalPlotAreaInDistanceToBuildings = traditionalPlotAreaInDMCDistanceToBuildings;
			GlobalVars.potencialTraditionalPlotInDistance = potencialTraditionalPlotInDMCDistance;
			GlobalVars.potencialCommonPlotInDistance = potencialCommonPlotInDMCDistance;
			GlobalVars.traditionalAreaOptimumGeometry = traditionalDMCAreaOptimalDefinition;
			GlobalVars.commonAreaOptimumGeometry = commonDMCAreaOptimalDefinition;
			GlobalVars.traditionalAreaBuildingsBuffer = traditionalAreaDMCBuildingsBuffer;

			GlobalVars.traditionalConsolidationValue = m_Parameters.getParameterValueAsDouble(TRADITIONAL_CONSOLIDATION_VALUE);
			GlobalVars.commonConsolidationValue = m_Parameters.getParameterValueAsDouble(COMMON_CONSOLIDATION_VALUE);

			// Any method text other than the by-law one selects RELATIONSHIP_BETWEEN_PLOTS.
			individualConsolidationMethod = (consolidationMethod
					.equals(CONSOLIDATION_METHOD_BY_LAW) ? Individual.CONSOLIDATION_METHOD.LAW_METHOD
					: Individual.CONSOLIDATION_METHOD.RELATIONSHIP_BETWEEN_PLOTS);
		}

		// The common-area buildings buffer is the same in both variants.
		GlobalVars.commonAreaBuildingsBuffer = commonAreaBuildingsBuffer;

		traditionalAreaAptitudeWeightsFileName = m_Parameters.getParameterValueAsString(TRADITIONAL_AREA_APTITUDE_WEIGHTS_FILE_NAME);
		commonAreaAptitudeWeightsFileName = m_Parameters.getParameterValueAsString(COMMON_AREA_APTITUDE_WEIGHTS_FILE_NAME);

		// Six objective weights shared through GlobalVars. printSolutionInfo shows each one beside
		// its term.
		GlobalVars.weightAptitude = m_Parameters.getParameterValueAsDouble(OBJECTIVE_FUNCTION_WEIGHT_APTITUDE);
		GlobalVars.weightTraditionalBuildingFitness =
				m_Parameters.getParameterValueAsDouble(OBJECTIVE_FUNCTION_WEIGHT_TRADITIONAL_BUILDING_FITNESS);
		GlobalVars.weightTotalBuildingFitness = m_Parameters.getParameterValueAsDouble(OBJECTIVE_FUNCTION_WEIGHT_TOTAL_BUILDING_FITNESS);
		GlobalVars.weightTraditionalAreaRatio = m_Parameters.getParameterValueAsDouble(OBJECTIVE_FUNCTION_WEIGHT_TRADITIONAL_AREA_RATIO);
		GlobalVars.weightTotalAreaRatio = m_Parameters.getParameterValueAsDouble(OBJECTIVE_FUNCTION_WEIGHT_TOTAL_AREA_RATIO);
		GlobalVars.weightCompactness = m_Parameters.getParameterValueAsDouble(OBJECTIVE_FUNCTION_WEIGHT_COMPACTNESS);
		// The sum is compared with 1 up to rounding, so decimal weights such as 0.4, 0.1, 0.1,
		// 0.1, 0.2 and 0.1 (0.9999999999999999 as doubles) pass.
		if (Math.abs(GlobalVars.weightAptitude + GlobalVars.weightTraditionalBuildingFitness + 
				GlobalVars.weightTotalBuildingFitness + 
				GlobalVars.weightTraditionalAreaRatio + 
				GlobalVars.weightTotalAreaRatio + 
				GlobalVars.weightCompactness - 1) > 1e-9) {
			throw new GeoAlgorithmExecutionException("Los pesos de la funci\u00ef\u00bf\u00bdn objetivo no suman 1");
		}

		// With processors at 0 the array still gets one slot, so getIterations always has
		// somewhere to write.
		if (processors == 0) {
			iterations = new int[1];
		} else {
			iterations = new int[processors];
		}

		// getIterations fills iterations and returns the processor count actually used.
		enabledProcessors = getIterations(populationSize, processors,
				enabledProcessors, iterations);

		// Runs after the weight check, so a bad weight sum stops setup before any input is read.
		initializeInputParameters();

		createObjects();
	}

	@Override
	protected void printPrivateSetUpInfo() {
		if (useLaw) {
			UsefulMethods.info("Seleccionamos usar los 50 metros");
		} else {
			UsefulMethods.info("Seleccionamos usar la DMC");
		}

		UsefulMethods.info("rural_area.param_in.consolidation_method",
				consolidationMethod);
		UsefulMethods.info("genetic_algorithm.param.traditional_consolidation_value.output",
				GlobalVars.traditionalConsolidationValue);
		UsefulMethods.info("genetic_algorithm.param.common_consolidation_value.output",
				GlobalVars.commonConsolidationValue);
		System.out.println("");

	}

	/**
	 * Rebuilds buildings, plots and optimum from the preprocessed file. Buildings come first,
	 * because plots refer to them, and neighbours come last, because they refer to plots by index.
	 */
	private final void createObjects() throws PlanningAlgorithmException {
		RuralAreaPreprocessedData preprocessedData = GeometriesUtils
				.readPreprocessedData(recoveryFileName);

		// Lista de edificaciones
		this.buildings = new ArrayList<Building>();

		// Lista de parcelas
		this.plots = new ArrayList<Plot>();

		boolean[] isTraditionalBuilding = preprocessedData
				.getIsTraditionalBuilding();
		boolean[] isHousingBuilding = preprocessedData.getIsHousingBuilding();
		boolean[] isConsolidatedBuilding = preprocessedData
				.getIsConsolidatedBuilding();
		boolean[] plotsAndBuildings = preprocessedData.getPlotsAndBuildings();
		float[] plotArea = preprocessedData.getArea();
		float[] plotFrontier = preprocessedData.getFrontier();
		int[] neighborsIndex = preprocessedData.getNeighborsIndex();
		int[] neighbors = preprocessedData.getNeighbors();
		float[] neighborsLength = preprocessedData.getNeighborsLength();

		// Cargamos las edificaciones
		int index;
		// Buildings are created in index order, so buildings.get(i) is building i in every later
		// lookup.
		for (index = 0; index < GlobalVars.buildingsNumber; index++) {
			buildings.add(new Building(index,
					isConsolidatedBuilding[index], isHousingBuilding[index],
					isTraditionalBuilding[index]));
		}

		// Cargamos las parcelas creando las edificaciones que contienen
		for (index = 0; index < GlobalVars.plotsNumber; index++) {
			List<Building> plotBuildings = new ArrayList<Building>();

			// Arrays con las areas potenciales
			double[] traditionalPlotAreaInDistance = new double[GlobalVars.buildingsNumber];
			double[] commonPlotAreaInDistance = new double[GlobalVars.buildingsNumber];

			// Obtenemos array con las edificaciones que contiene la parcela
			// y los arrays con las potenciales areas
			for (int index2 = 0; index2 < GlobalVars.buildingsNumber; index2++) {
				// plotsAndBuildings is a flat plots × buildings matrix in which plot p and
				// building b sit at p × buildingsNumber + b. With 5 buildings, plot 2 and building
				// 3 are at 13.
				if (plotsAndBuildings[index * GlobalVars.buildingsNumber
						+ index2]) {
					plotBuildings.add(buildings.get(index2));
				}

				// Both distance-area arrays use the same flat layout as plotsAndBuildings and are
				// copied into one row per plot.
				traditionalPlotAreaInDistance[index2] = traditionalPlotAreaInDistanceToBuildings[index
						* GlobalVars.buildingsNumber + index2];
				commonPlotAreaInDistance[index2] = commonPlotAreaInDistanceToBuildings[index
						* GlobalVars.buildingsNumber + index2];
			}

			// Creamos la parcela
			Plot plot = new Plot(index,
					plotBuildings,
					traditionalAptitudeCalculation(index, plotArea,
							plotsAndBuildings, isTraditionalBuilding),
					commonAptitudeCalculation(index, plotArea,
							plotsAndBuildings, isTraditionalBuilding),
					plotArea[index], plotFrontier[index],
					traditionalPlotAreaInDistance, commonPlotAreaInDistance,
					distanceToRoads[index] == RuralAreaPreprocessedData.DIRECT_ACCESS);

			// Lo añadimos a la lista
			this.plots.add(plot);
		}

		// Cargamos los vecinos de cada parcela
		this.optimum = new ArrayList<CategoryPlot>();
		// Neighbour lists are attached only after every plot exists, so any neighbour index
		// resolves to a built Plot.
		for (Plot plot : this.plots) {
			// Creamos la lista de vecinos
			List<Neighbor> neighborsPlot = new ArrayList<Neighbor>();
			// The neighbours of plot i are neighbors[neighborsIndex[i]] up to neighborsIndex[i+1]
			// exclusive. With neighborsIndex {0, 2, 5}, plot 0 uses entries 0 and 1 and plot 1
			// uses entries 2 to 4. neighborsLength runs in parallel.
			for (index = neighborsIndex[plot.getIndex()]; index < neighborsIndex[plot
					.getIndex() + 1]; index++) {
				int neighborIndex = neighbors[index];
				neighborsPlot.add(new Neighbor(this.plots.get(neighborIndex),
						neighborsLength[index]));
			}

			plot.setNeighbors(neighborsPlot);

			// Inicializamos el individuo óptimo
			optimum.add(new CategoryPlot(
					optimumIndividual[plot.getIndex()], plot));
		}
	}

	/**
	 * Writes one polygon feature per plot with its ID, category and both aptitudes. It also logs
	 * aptitude sums and means for category 1 (traditional) and category 2 (common). Layer failures
	 * are rethrown as PlanningAlgorithmException.
	 */
	private void saveAptitudeMap(Individual individual)
			throws PlanningAlgorithmException {
		try {
			UsefulMethods.info("rural_area.processing.aptitude_map.save");

			// Crear layer
			Class<?>[] fieldTypes = { Integer.class, Integer.class,
					Double.class, Double.class };
			String[] fieldNames = new String[] { "ID", "CATEGORY", "APT_NRTH",
					"APT_NRC" };
			IVectorLayer layerOut = getNewVectorLayer(APTITUDE_MAP,
					UsefulMethods.getText("rural_area.processing.aptitude_map"),
					IVectorLayer.SHAPE_TYPE_POLYGON, fieldTypes, fieldNames);

			double traditionalAptitude = 0;
			int traditionalPlots = 0;
			double commonAptitude = 0;
			int commonPlots = 0;

			// Guardamos las parcelas 1 a 1
			int index = 0;
			setProgressText(Sextante
					.getText("genetic_algorithm.finish.saving_shape"));
			// Geometries and the individual's plots are matched by position, so both lists must
			// share plot order.
			for (Geometry geometry : plotsGeometries) {
				setProgress(index, GlobalVars.plotsNumber);

				CategoryPlot categoryPlot = individual.getPlots().get(index);

				Object[] layerValues = new Object[fieldNames.length];
				layerValues[0] = index;
				layerValues[1] = (int) categoryPlot.getCategory();

				// Only categories 1 and 2 are counted. Other categories are still written with
				// both aptitudes but add to neither sum.
				if (categoryPlot.getCategory() == 1) {
					traditionalPlots++;
					traditionalAptitude += categoryPlot.getPlot()
							.getTraditionalAptitude();
				} else if (categoryPlot.getCategory() == 2) {
					commonPlots++;
					commonAptitude += categoryPlot.getPlot()
							.getCommonAptitude();
				}

				// Both aptitudes are written for every plot, whatever its category.
				layerValues[2] = categoryPlot.getPlot()
						.getTraditionalAptitude();

				layerValues[3] = categoryPlot.getPlot().getCommonAptitude();

				// Insertar poligono
				layerOut.addFeature(geometry, layerValues);

				index++;
			}

			UsefulMethods.info("Suma de las aptitudes del NRHT : "
					+ traditionalAptitude);
			// With no category-1 plots this is 0.0 / 0, which prints NaN. The same applies to the
			// other means.
			UsefulMethods.info("Aptitud media del NRHT: "
					+ (traditionalAptitude / traditionalPlots));
			UsefulMethods.info("Suma de las aptitudes del NRC  : "
					+ commonAptitude);
			UsefulMethods.info("Aptitud media del NRC : "
					+ (commonAptitude / commonPlots));
			UsefulMethods.info("Suma de las aptitudes del NR entero : "
					+ (traditionalAptitude + commonAptitude));
			UsefulMethods.info("Aptitud media del NR entero: "
					+ (traditionalAptitude + commonAptitude)
					/ (traditionalPlots + commonPlots));


		} catch (GeoAlgorithmExecutionException e) {
			e.printStackTrace();
			throw new PlanningAlgorithmException(e.getMessage());
		}
	}


	/**
	 * Builds a layer with 100 integer fields named "0" to "99", one per solutions column. If the
	 * output channel is unsupported the stack trace is printed and null is returned.
	 */
	private IVectorLayer createInterLayer() {
		Class<?>[] fieldTypes = new Class<?>[100];
		String[] fieldNames = new String[100];
		for (int i = 0; i < 100; i++) {
			fieldTypes[i] = Integer.class;
			fieldNames[i] = i+"";
		}
		IVectorLayer layerOut = null;
		try {
			layerOut = this
					.getNewVectorLayer(INTER_SOLUTIONS, UsefulMethods
							.getText("rural_area.intersolutions"), IVectorLayer.SHAPE_TYPE_POLYGON, fieldTypes, fieldNames);
		} catch (UnsupportedOutputChannelException e) {
			e.printStackTrace();
		}
		return layerOut;
	}

	/**
	 * Adds one feature per plot geometry, carrying that plot's solutions row. Nothing is written
	 * when the layer could not be created.
	 */
	private void writeInter(){
		int index=0;
		IVectorLayer interLayer= createInterLayer();
		if (interLayer == null) {
			return;
		}
		for (Geometry geom:plotsGeometries){
			Integer[] values= new Integer[100];
			int k=0;
			// Each byte is widened to an Integer with its sign kept, so a stored -1 is written as
			// -1.
			for (byte b:solutions[index]){
				values[k++]=new Integer(b);
			}
			interLayer.addFeature(geom, values);
			index++;
		}
	}


}
