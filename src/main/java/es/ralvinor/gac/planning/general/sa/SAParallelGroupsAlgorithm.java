/*
 * Runs a parallel simulated annealing over a plot-to-category assignment. At each temperature it
 * hands the same snapshot of the shared solution to one stage task per enabled processor. Each
 * task anneals only the plots of its own group, and the results are merged back plot by plot
 * according to which group owns each plot. The loop cools the temperature geometrically until the
 * task is cancelled, the temperature reaches 0, the fitness reaches 1, or the temperature count
 * reaches iNTemp. The categoriesArea array is shared by all stages and carries category area
 * totals from one temperature to the next.
 */
package es.ralvinor.gac.planning.general.sa;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.ralvinor.gac.planning.general.GeneralAlgorithm;
import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.FitnessState;
import es.ralvinor.gac.planning.general.fitness.IndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.fitnessParallel.ClusterFitnessCalculation;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoveryCheckpointData;
import es.ralvinor.gac.planning.general.recovery.sa.SAGroupsCheckpointData;
import es.ralvinor.gac.planning.general.utils.GeneralUtils;
import es.ralvinor.gac.planning.general.utils.NeighborsTools;
import es.ralvinor.gac.planning.utils.ArrayUtils;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.WrongOutputIDException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class SAParallelGroupsAlgorithm extends GeneralAlgorithm {

	//Parámetros de entrada del algoritmo
	public static final String TINICIAL = "TINICIAL";
	public static final String NMOVIMIENTOS = "NMOVIMIENTOS";
	public static final String NTEMPERATURAS = "NTEMPERATURAS";
	public static final String CTEENFRIAMIENTO = "CTEENFRIAMIENTO";
	public static final String FACTORUNION = "FACTORUNION";
	
	//Parámetros de salida del algoritmo
	protected final static String SAVE_CHECKPOINT = "SAVE_CHECKPOINT";
	
	//Parámetros de configuración del algoritmo
	protected boolean bSaveCheckpoint;
	
	//Parámetros de entrada
	protected double dTInit; //Temperatura inicial
	protected int iNMov; //Número de movimientos
	protected int iNTemp; //Número de temperaturas
	protected double dCte; //Constante de enfriamiento
	protected double factorUnion;
	
	/**
	 * One category byte per variable plot. It is null until execute builds it or
	 * recoveryCheckpointData restores it, and that null test decides whether execute generates a
	 * fresh start.
	 */
	private byte[] globalSolution;
	protected int processors;
	protected int enabledProcessors;
	private double dOpt;
	private double dComp;
	private double dSuit;
	private Double[] categoriesArea;
	private int[] plotsCluster;
	/**
	 * Group index of each plot. Values below enabledProcessors belong to a worker; plots labelled
	 * enabledProcessors are set once by setAlonePlots and are never copied back from any worker.
	 */
	int[] plotsGroup = new int[GlobalVars.plotsNumber];
	ArrayList<Integer>[] clustersPorProcesador;
	Calendar startTime;
	
	String outputPathAndName;
	double temperature;
	int numTemperaturas;
	/**
	 * Run time carried over from a restored checkpoint, added to the current elapsed time when
	 * saving so resumed runs keep a running total.
	 */
	private long accomulatedTime;
	private ExecutorService pool;
	private BufferedWriter bwLog;

	@Override
	public abstract void defineCharacteristics();

	//Método a sobreescribir para obtener los datos de entrada del algoritmo
	protected abstract void initializeInputParameters() throws GeoAlgorithmExecutionException;
	
	@Override
	protected void initializePrivateParameters() throws GeoAlgorithmExecutionException {
		//Pedir parámetros de la escuación
		initializeInputParameters();
		// One pool sized from processors, which subclasses set in initializeInputParameters;
		// execute reuses it for every temperature and shuts it down after the loop.
		if (processors > 0)
			pool = Executors.newFixedThreadPool(processors);
	}

	@Override
	protected byte[] execute() throws PlanningAlgorithmException {
		startTime = Calendar.getInstance();
		UsefulMethods.info("sa.start");
		
		try {
			// The log file sits next to the output layer, using its path with the extension
			// removed plus ".log".
			outputPathAndName = getPathName();
			File fLog = new File(
					outputPathAndName + ".log");
			try {
				bwLog = new BufferedWriter( new FileWriter(fLog, false));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} catch (WrongOutputIDException e1) {
			e1.printStackTrace();
		}
		
		// The neighbour arrays are converted to lists, fixed with neighborsIndex, and written back
		// into GlobalVars before any grouping, so the clustering and fitness code below read the
		// fixed arrays.
		ArrayList<Integer> alNeighbors = NeighborsTools.toArrayList(GlobalVars.neighbors);
		ArrayList<Double> alNeighborsFrontier = NeighborsTools.toArrayList(GlobalVars.neighborsFrontier);
		NeighborsTools.fixNeighbors(GlobalVars.neighborsIndex, alNeighbors, alNeighborsFrontier);
		GlobalVars.neighbors = NeighborsTools.toArrayInt(alNeighbors);
		GlobalVars.neighborsFrontier = NeighborsTools.toArrayDouble(alNeighborsFrontier);
		
		//Solución
		if (globalSolution == null) {
			// This branch runs only on a fresh start; after a checkpoint restore, the solution,
			// groups and temperature already come from the checkpoint.
			setProgressText(Sextante.getText("sa.progress.groups.repartiendo_trabajo"));
			plotsCluster = new int[GlobalVars.plotsNumber];
			plotsGroup = new int[GlobalVars.plotsNumber];
			
			//Buscar cluster-list y asignar un cluster entero a cada parcela potencial
			ArrayList<Integer> clusterSize = new ArrayList<Integer>();
			int[] contadorParcelas = new int[enabledProcessors];
			ArrayList<Integer> alClustersUnitarios = new ArrayList<Integer>();
			// The arrays allocated above are passed in as outputs, and the result gives each
			// processor its cluster list; contadorParcelas is then logged as the per-processor
			// plot count.
			clustersPorProcesador =
					ClusterScout.getClusterGroups(enabledProcessors, GlobalVars.plotsNumber,
							GlobalVars.neighbors, GlobalVars.neighborsIndex,
							plotsCluster, plotsGroup, clusterSize, contadorParcelas,
							alClustersUnitarios);
			//Mostrar el reparto de parcelas y clusters
			try {
				bwLog.write("\nReparto de parcelas\n");
				bwLog.write("procesador;parcelas;clusters\n");
				for (int i = 0; i < enabledProcessors; i++) {
					bwLog.write(i + ";" +
							contadorParcelas[i] + ";" +
							clustersPorProcesador[i].size() + "\n");
				}
			}
			catch (IOException e) {
				System.err.println(e.toString());
			}
			
			//Generar solución inicial
			globalSolution = new byte[GlobalVars.variablePlotsNumber];
			
			UsefulMethods.info("Inicializando categorias de parcelario");
			// Per-category area totals, filled by getRandomSolution and then extended by
			// setAlonePlots, so the area caps account for plots from both steps.
			double[] dAreaAcumulada = new double[GlobalVars.categoriesNumber];
			
			//Inicializar los elementos con una categoria aleatoria
			//dejando elementos sin asignar
			boolean[] setPlots = new boolean[GlobalVars.variablePlotsNumber];
			// setPlots marks the plots that received a category; setAlonePlots later fills only
			// the unmarked plots of the group outside every worker.
			globalSolution = GeneralUtils.getRandomSolution(dAreaAcumulada, setPlots);
			// Muestra % areas al generar la solución inicial
			GeneralUtils.printSolutionAreas(dAreaAcumulada);
			// Asignar una categoría a los elementos sin asignar del grupo fuera de los procesadores
			setAlonePlots(plotsGroup, enabledProcessors, dAreaAcumulada, setPlots);
			// The temperature starts from dTInit only here; a restored run continues from the
			// checkpoint temperature.
			temperature = dTInit;
		}
		
		// Establecer el método de cálculo individual para cada Worker
		ClusterFitnessCalculation.setClusterFitnessCalculationMethod(individualFitnessCalculationMethod);
		
		//Calcular valor función objetivo inicial
		setProgressText(Sextante.getText("sa.progress.calculando_funcion_objetivo"));
		FitnessState state = new FitnessState();
		// This local dOpt, not the field of the same name, carries the global fitness through the
		// loop and into testEndAnnealing.
		double dOpt = IndividualFitnessCalculation.getInstance().getIndividualFitness(globalSolution, state);
		
		// The same Double array goes to every stage, which updates it in place under a lock, so
		// the area totals persist across temperatures.
		categoriesArea = new Double[GlobalVars.categoriesNumber];
		state.getCategoriesArea(categoriesArea);
		
		dComp = state.compactness;
		dSuit = state.suitability;
		UsefulMethods.time("sa.time.calculateObjectiveFunction", startTime);
		UsefulMethods.info("Comp: " + dComp + " Suit: " + dSuit + " Opt: " + dOpt);
		try {
			bwLog.write("Comp: " + dComp + " Suit: " + dSuit + " Opt: " + dOpt + "\n");
		} catch (IOException e) {
			System.err.println(e.toString());
		}
		
		// Cabecera de la tabla de resultados
		StringBuffer sbTableHead = new StringBuffer("n T ");
		for (int i = 0; i < enabledProcessors; i++) {
			sbTableHead.append("Fit(" + i + ") time(" + i + ") ");
		}
		sbTableHead.append("Comp Suit globalFit time spots\n");
		// Escribir cabecera de log
		try {
			bwLog.write(sbTableHead.toString());
		} catch (IOException e) {
			System.err.println(e.toString());
		}
		
		//Bucle principal
		boolean finishSA = false;
		setProgressText(Sextante.getText("sa.progress.annealing_stage"));
		
		while(!finishSA){
			ArrayList<Callable<Object>> callables = new ArrayList<Callable<Object>>();			
			// Each worker writes its full copy into solution[id] and its group fitness into
			// groupsState[id][0]; timeStage is one shared array indexed by worker id.
			byte[][] solution = new byte[enabledProcessors][GlobalVars.variablePlotsNumber];
			double[][] groupsState = new double[enabledProcessors][1];
			long[] timeStage = new long[enabledProcessors];
			
			// Cada worker ejecuta una etapa del SA
			for (int id = 0; id < enabledProcessors; id++) {
				// Integer division splits the move budget; for example, 1000 moves over 3
				// processors gives each stage 333 moves. All stages start from the same
				// globalSolution.
				callables.add(
							Executors.callable(
										new SAParallelGroupsStage(globalSolution, 
													temperature,
													iNMov / enabledProcessors,
													categoriesArea,
													plotsCluster,
													clustersPorProcesador[id],
													plotsGroup,
													solution[id], 
													groupsState[id],
													timeStage,
													id)));
			}
			
			// Inicio línea con tabla de evolución de las temperaturas
			StringBuffer sbResult = new StringBuffer(numTemperaturas + " " + temperature + " ");
			
			List<Future<Object>> futures;
			try {
				// invokeAll blocks until every stage has finished, so the merge below reads
				// complete buffers.
				futures = pool.invokeAll(callables);
				double groupFitness;
				for (int i = 0; i < enabledProcessors; i++) {
					// get() rethrows a stage failure as ExecutionException, which skips the merge
					// and the fitness update for this temperature.
					futures.get(i).get();	
					groupFitness = groupsState[i][0];
					sbResult.append(groupFitness + " " + timeStage[i] + " ");
				}
				
				// Each plot is taken from its owner's copy. For example, a plot of group 1 takes
				// solution[1][p]. Plots in group enabledProcessors keep their current global
				// value.
				for (int p = 0; p < GlobalVars.variablePlotsNumber; p++) {
					int group = plotsGroup[p];
					if (group < enabledProcessors)
						globalSolution[p] = solution[group][p];
				}
								
				// The global fitness is recomputed on the merged solution, and state then supplies
				// the compactness, suitability and spot count written to the log row.
				dOpt = IndividualFitnessCalculation.getInstance().getIndividualFitness(globalSolution, state);				
				dComp = state.compactness;
				dSuit = state.suitability;
				
				UsefulMethods.info("State: " + numTemperaturas + " time: " + UsefulMethods.getDiffTime(startTime) + " dComp: " + dComp + " dSuit: " + dSuit + " fitness: " + dOpt);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
	
			// Termina de escribir la información de la temparatura enfriada y la escribe
			sbResult.append(dComp + " " +
					dSuit + " " +
					dOpt + " " +
					UsefulMethods.getDiffTime(startTime) + " " +
					state.htSpots.size() + "\n");
			try {
				bwLog.write(sbResult.toString());
			} catch (IOException e) {
				System.err.println(e.toString());
			}
			
			// Geometric cooling: with dTInit 100 and dCte 0.9, the temperatures run 100, 90, 81
			// and so on.
			temperature = nuevaT(temperature);
			numTemperaturas++;
			
			//Comprobar fin
			finishSA = testEndAnnealing(temperature, dOpt, numTemperaturas);
			// A checkpoint follows every temperature; the last one, written when finishSA is true,
			// is named ".result" instead.
			if (bSaveCheckpoint)
				checkpoint(finishSA);
		}
		
		try {
			bwLog.write(UsefulMethods.time("planning.finish.total_time", startTime));
			bwLog.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setProgressText(Sextante.getText("sa.progess.saving"));
		pool.shutdown();
		// Devuelve la mejor solución 
		return globalSolution;
	}
	
	/**
	 * The checks run in order: cancellation, then a temperature of exactly 0 or a fitness of
	 * exactly 1, then the temperature count. Only when none applies is progress reported as
	 * numTemperaturas out of iNTemp.
	 */
	private boolean testEndAnnealing(double t, double opt, int numTemperaturas) {
		if (m_Task.isCanceled()) {
			UsefulMethods.info("sa.fin.cancelado");
			return true;
		}
		else if (t == 0 || opt == 1) {
			UsefulMethods.info("sa.fin.imposible_comtinuar");
			return true;
		}
		else if (numTemperaturas >= iNTemp) {
			UsefulMethods.info("sa.fin.numTemperaturas", numTemperaturas);
			return true;
		}
		else {
			setProgress(numTemperaturas, iNTemp);
			return false;
		}
	}

	/** 
	 * Reducción de temperatura  
	 * */
	private double nuevaT(double t) {
		return t * dCte;
	}

	@Override
	protected void printPrivateSetUpInfo() {
		UsefulMethods.info("sa.param.initial_temp", dTInit);
		UsefulMethods.info("sa.param.number_movements", iNMov);
		UsefulMethods.info("sa.param.number_temp", iNTemp);
		UsefulMethods.info("sa.param.cooling_constant", dCte);
		UsefulMethods.info("sa.param.factor_union", factorUnion);
		UsefulMethods.info("general.param.save_checkpoint", bSaveCheckpoint);
		UsefulMethods.info("general.param.save_output", bSaveOutputLayer);
		UsefulMethods.info("general_algorithm.param.individual_fitness_calculation_method",
				UsefulMethods.getText("general_algorithm.param.individual_fitness_calculation_method." + individualFitnessCalculationMethod) + " (" + individualFitnessCalculationMethod + ")");
		UsefulMethods.info("sa.param.parallel.processors", processors);
	}
	
	/**
	 * Called with grupo equal to enabledProcessors. Each unset plot of that group gets its
	 * best-fitting category, and the plot's area is added at once so later plots see the raised
	 * totals.
	 */
	private void setAlonePlots(int[] plotsGroup, int grupo, double[] areaAcumulada, boolean[] setPlots){
		for(int p = 0; p < globalSolution.length; p++){
			if(plotsGroup[p] == grupo && !setPlots[p]){
				byte c = bestAptIndex(p,areaAcumulada);
				globalSolution[p] = c;
				areaAcumulada[c] += GlobalVars.area[p];
			}
		}
	}
	
	/**
	 * Returns the category with the highest aptitude among those whose area would stay strictly
	 * below categoryMaxArea. For example, with aptitudes 0.2, 0.7 and 0.5 and category 1 full, it
	 * returns 2. If no category qualifies, it returns 0.
	 */
	private byte bestAptIndex(int plot, double[] areaAcumulada) {
		byte bestCat = 0;
		// Float.MIN_VALUE is the smallest positive float, so a category with zero aptitude never
		// replaces the default.
		float maxApt = Float.MIN_VALUE;
		for (byte c = 0; c < GlobalVars.categoriesNumber; c ++) {
			if (areaAcumulada[c] + GlobalVars.area[plot] < GlobalVars.categoryMaxArea[c]) {
				float apt = GlobalVars.aptitudes[ArrayUtils.getPosition(plot, GlobalVars.categoriesNumber, c)];
				if (apt > maxApt) {
					maxApt = apt;
					bestCat = c;
				}
			}
		}
		return bestCat;
	}

	/**
	 * Restores everything the fresh-start branch of execute would build. Because globalSolution is
	 * then non-null, execute skips that branch and continues from the saved temperature and count.
	 */
	@Override
    protected void recoveryCheckpointData(GeneralRecoveryCheckpointData checkpointData) throws PlanningAlgorithmException {
		SAGroupsCheckpointData saCheckpointData = (SAGroupsCheckpointData) checkpointData;
		
		//Datos preprocesador
		preprocessedSerializable = saCheckpointData.getPreprocessedSerializable();
        recoveryPreprocesedData(preprocessedSerializable);
        //Datos algoritmo
		temperature = saCheckpointData.getTemperature();
		iNMov = saCheckpointData.getMaxNumMov();
		iNTemp = saCheckpointData.getMaxNumTemp();
		dCte = saCheckpointData.getCoolingCte();
		factorUnion = saCheckpointData.getUnionFactor();
		globalSolution = saCheckpointData.getBestSolution();
		numTemperaturas = saCheckpointData.getIteration();
		plotsCluster = saCheckpointData.getPlotsCluster();
		plotsGroup = saCheckpointData.getPlotsGroup();
		clustersPorProcesador = saCheckpointData.getClustersPorProcesador();
		accomulatedTime = checkpointData.getTime();		
		// Actualizar número de checkpoint
		checkpointFileNumber = saCheckpointData.getCheckpointFileNumber() + 1;
		GeneralRecoveryCheckpointData.showInfo(saCheckpointData);		
	}
	
	/**
	 * The file name is the output path plus ".result" for the final save, or ".<count>.checkpoint"
	 * otherwise; for example, a run with output path plan at count 5 writes plan.5.checkpoint.
	 */
	private void checkpoint(boolean isSolution){
		String checkpointFileName ="";
		checkpointFileName+= outputPathAndName;
		if (isSolution) checkpointFileName+=".result";
		else checkpointFileName+="."+numTemperaturas+".checkpoint";
		int processors = 1;
		int enabledProcessors = processors;
		
		//Crear objeto de recuperación
		SAGroupsCheckpointData recoveryData =
				new SAGroupsCheckpointData(
						preprocessedSerializable,
						checkpointFileName,
						numTemperaturas,
						GlobalVars.compactnessRate,
						GlobalVars.aptitudRate,
						processors, enabledProcessors,
						individualFitnessCalculationMethod,
						globalSolution,
						UsefulMethods.getDiffTime(startTime) + accomulatedTime,
						numTemperaturas, checkpointFileName,
						numTemperaturas, temperature,
						iNMov, iNTemp, dCte, factorUnion,
						plotsCluster, plotsGroup,
						clustersPorProcesador);
		
		// Guardar en disco
		try {
			Calendar time = Calendar.getInstance();
			// A write failure is only printed, so the annealing run continues without that
			// checkpoint.
			FileOutputStream fileOut = new FileOutputStream(checkpointFileName);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(recoveryData);
            out.close();
            fileOut.close();
            UsefulMethods.info("Guardando checkpoint en",checkpointFileName+" ("+UsefulMethods.getDiffTime(time)/1000+" segundos)");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Strips everything from the last dot of the output parameter onward, so "out/plan.tif"
	 * becomes "out/plan". A string with no dot is returned unchanged.
	 */
	private String getPathName() throws WrongOutputIDException{
		String pathAndName = null;
		String out = m_OutputObjects.getOutput("OUTPUT_LAYER").getOutputChannel().getAsCommandLineParameter();
		int pointIndex = out.lastIndexOf(".");
		if (pointIndex < 0)
			pathAndName = out;
		else
			pathAndName = out.substring(0,pointIndex);
		return pathAndName;
	}
}
