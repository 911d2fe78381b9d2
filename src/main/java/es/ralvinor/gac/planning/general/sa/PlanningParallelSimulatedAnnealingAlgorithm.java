/*
 * Runs several simulated-annealing chains in parallel, one per enabled processor, each at its own
 * temperature, and returns the plot-category solution of the chain with the best weighted fitness
 * in the last completed round. execute first repairs the global neighbour arrays. On a fresh run
 * it builds one random starting solution, copies it into every chain and spreads the temperatures
 * around the initial one. It then loops: run one SimulatedAnnealingStage per chain on the pool,
 * wait for all, log each chain's results, cool every temperature and test the stop conditions.
 * initializePrivateParameters must run before execute because it creates the pool, and
 * recoveryCheckpointData can preload chain solutions and temperatures so that execute resumes
 * instead of starting over.
 */
package es.ralvinor.gac.planning.general.sa;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.ralvinor.gac.planning.general.GeneralAlgorithm;
import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.FitnessState;
import es.ralvinor.gac.planning.general.fitness.IndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoveryCheckpointData;
import es.ralvinor.gac.planning.general.recovery.sa.SAParallelCheckpointData;
import es.ralvinor.gac.planning.general.utils.GeneralUtils;
import es.ralvinor.gac.planning.general.utils.NeighborsTools;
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

public abstract class PlanningParallelSimulatedAnnealingAlgorithm extends GeneralAlgorithm {

	protected static final String TINICIAL = "TINICIAL";
	protected static final String NMOVIMIENTOS = "NMOVIMIENTOS";
	protected static final String NTEMPERATURAS = "NTEMPERATURAS";
	protected static final String CTEENFRIAMIENTO = "CTEENFRIAMIENTO";
	public static final String FACTORUNION = "FACTORUNION";
	protected static final String TEMP_EXP_FACTOR = "TEMP_EXP_FACTOR";
	protected static final String SAVE_CHECKPOINT = "SAVE_CHECKPOINT";

	protected boolean bSaveCheckpoint;
	protected double dTInit;
	protected int iNMov;
	protected int iNTemp;
	protected double dCte;
	protected double factorUnion;
	protected int processors;
	protected int enabledProcessors;
	protected double tempExpFactor;

	private int[] iterations;
	private String outputPathAndName;
	private BufferedWriter bwLog;

	private Calendar startTime;
	/**
	 * Running time from earlier runs, restored from a checkpoint and added to this run's elapsed
	 * time when a new checkpoint is written.
	 */
	private long accomulatedTime;

	/**
	 * One row per chain, each variablePlotsNumber long; row i is handed to stage i every round and
	 * row bestSolutionIndex is returned.
	 */
	private byte[][] solutions;
	/**
	 * Current temperature of each chain, index-aligned with solutions.
	 */
	private double[] temperaturas;
	/**
	 * Number of completed rounds; zero on a fresh run, restored from the checkpoint on resume, and
	 * written into every checkpoint.
	 */
	private int numTemperaturas;
	
	private ExecutorService pool;

	@Override
	public abstract void defineCharacteristics();

	/**
	 * The pool must already exist, so processors has to be above zero; a null solutions array
	 * marks a fresh run, otherwise checkpoint data is reused.
	 */
	@Override
	public final byte[] execute() throws PlanningAlgorithmException {
		this.startTime = Calendar.getInstance();
		Calendar iterationTime = Calendar.getInstance();

		UsefulMethods.info("sa.start");	
		try {
			outputPathAndName = getPathName();
			File fLog=new File(outputPathAndName+".log");           
			try {
				bwLog = new BufferedWriter(new FileWriter(fLog, false));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (WrongOutputIDException e) {
			e.printStackTrace();
		}

		// The neighbour arrays are turned into lists so fixNeighbors can change them, then written
		// back before any fitness is computed.
		ArrayList<Integer> alNeighbors = NeighborsTools.toArrayList(GlobalVars.neighbors);
		ArrayList<Double> alNeighborsFrontier = NeighborsTools.toArrayList(GlobalVars.neighborsFrontier);

		NeighborsTools.fixNeighbors(GlobalVars.neighborsIndex, alNeighbors, alNeighborsFrontier);

		GlobalVars.neighbors = NeighborsTools.toArrayInt(alNeighbors);
		GlobalVars.neighborsFrontier = NeighborsTools.toArrayDouble(alNeighborsFrontier);

		if(solutions == null) {
			UsefulMethods.info("Inicializando categorias de parcelario");
			// Passed to getRandomSolution with one slot per category and printed afterwards, so
			// the log shows the area per category of the starting solution.
			double [] dAreaAcumulada = new double[GlobalVars.categoriesNumber];
			byte[] initialSolution = GeneralUtils.getRandomSolution(dAreaAcumulada);

			GeneralUtils.printSolutionAreas(dAreaAcumulada);	

			solutions = new byte[enabledProcessors][GlobalVars.variablePlotsNumber];

			// Every chain starts from its own copy of the same solution, so at the start chains
			// differ only in temperature.
			for(int i = 0; i < enabledProcessors; i++) {
				System.arraycopy(initialSolution, 0, solutions[i], 0, GlobalVars.variablePlotsNumber);
			}

			setProgressText(Sextante.getText("sa.progress.calculando_funcion_objetivo"));

			FitnessState tmpState = new FitnessState();

			// This fitness is only logged; the stop test later uses the per-round best fitness,
			// not this value.
			double tmpOpt = IndividualFitnessCalculation.getInstance().getIndividualFitness(initialSolution, tmpState);

			UsefulMethods.time("sa.time.calculateObjectiveFunction", startTime);

			UsefulMethods.info("calculateObjectiveFunction: " + UsefulMethods.getDiffTime(iterationTime));
			UsefulMethods.info("Comp: " + tmpState.compactness + " Suit: " + tmpState.suitability + " Opt: " + tmpOpt);

			// With dTInit 100, four chains and tempExpFactor 1 this gives 100, 200, 50, 400.
			temperaturas = expandLog2(dTInit, enabledProcessors);//Inicializa las diferentes temperaturas que se van a correr buscando siempre un escalonado logaritmico dependiendo del nivel de paralelizacion

		}

		// Each chain adds six columns, in the same order as the per-chain values appended to
		// sbResult below, followed by the four summary columns.
		StringBuffer sbTableHead = new StringBuffer("n ");//Crea la cabecera para imprimir las diferentes columnas en el log
		for(int i = 0; i < enabledProcessors; i++) {
			sbTableHead.append("T Comp Suit Fit " +
					"time " +
					"spots ");
		}
		sbTableHead.append("selected selectedFit time spots\n");
		UsefulMethods.info(sbTableHead.toString());
		try {
			bwLog.write(sbTableHead.toString());
		} catch (IOException e1) {
			System.err.println(e1.toString());
		}

		setProgressText(Sextante.getText("sa.progress.annealing_stage"));

		int bestSolutionIndex = 0;
		boolean finishSA = false;

		while (!finishSA) {//Mientras no se cumpla el final

			if (m_Task.isCanceled()) {//Si el usuario de manera manual cancela la ejecucion termina
				break;
			}

			// Executors.callable wraps each stage so invokeAll can run it; the futures carry no
			// result, so each stage's output comes back only through state[i] and timeStage[i].
			ArrayList<Callable<Object>> callables = new ArrayList<Callable<Object>>();//Se crea un array de tareas para el nivel de paralelizacion que hemos determinado
			FitnessState [] state = new FitnessState[enabledProcessors];
			long [] timeStage = new long[enabledProcessors];

			for(int i = 0; i < enabledProcessors; i ++) {//Por cada tarea que vamos a realizar creamos el estado inicial y la etapa de enfriamiento a su temperatura
				state[i] = new FitnessState();
				callables.add(Executors.callable(new SimulatedAnnealingStage(temperaturas[i], iNMov, factorUnion, solutions[i], state[i], timeStage, i)));
			}
			double tmpFitness = 0;
			// Reset every round, so bestSolutionIndex always refers to the round just finished.
			double bestFitness = Double.MIN_VALUE;
			bestSolutionIndex = 0;

			try {
				// invokeAll blocks until every stage has finished or failed.
				List<Future<Object>> futures =  pool.invokeAll(callables);
				StringBuffer sbResult = new StringBuffer(numTemperaturas + " ");
				for(int i = 0; i < enabledProcessors; i++) {
					// get rethrows a failed stage as ExecutionException, which skips the remaining
					// chains' results and the log line for this round but not the cooling and stop
					// tests below.
					futures.get(i).get();

					double dComp = state[i].compactness;
					double dSuit = state[i].suitability;
					// With weights 0.5 and 0.5, compactness 0.8 and suitability 0.6 give 0.7; the
					// strict comparison keeps the lowest index on ties.
					tmpFitness = GlobalVars.compactnessRate*dComp + GlobalVars.aptitudRate*dSuit;
					if(bestFitness < tmpFitness) {
						bestFitness = tmpFitness;
						bestSolutionIndex = i;
					}

					sbResult.append(temperaturas[i] + " " + dComp + " " + dSuit + " " + tmpFitness + " " + timeStage[i] + " " + state[i].htSpots.size() + " ");
				}
				sbResult.append(bestSolutionIndex + " " + bestFitness + " " + UsefulMethods.getDiffTime(iterationTime) + "\n");
				UsefulMethods.info(sbResult.toString());
				try {
					bwLog.write(sbResult.toString());
				} catch (IOException e) {
					System.err.println(e.toString());
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}

			// Incremented before the stop test, so iNTemp counts completed rounds.
			numTemperaturas++;

			// Each temperature is multiplied by dCte, e.g. 200 with dCte 0.9 becomes 180; the
			// results are OR-ed, so any chain meeting a stop condition ends all chains.
			for(int i = 0; i < enabledProcessors; i++) {
				temperaturas[i] = nuevaT(temperaturas[i]);
				finishSA |= testEndAnnealing(temperaturas[i], bestFitness, numTemperaturas);
			}

			// Written after the stop decision, so the last checkpoint is saved under the result
			// name.
			if(bSaveCheckpoint) {
				checkpoint(finishSA);
			}
		}

		try {
			bwLog.write(UsefulMethods.time("planning.finish.total_time", startTime));
			bwLog.close();	
		} catch (IOException e) {
			e.printStackTrace();
		}

		setProgressText(Sextante.getText("sa.progess.saving"));
		pool.shutdown();

		// If the task is cancelled before the first round completes, the first chain's starting
		// solution is returned.
		return solutions[bestSolutionIndex];
	}

	private boolean testEndAnnealing(double t, double opt, int numTemperaturas, int aceptDirecta, int aceptBoltzmann, int numMovimientos) {
		if (m_Task.isCanceled())
		{
			System.out.println("opt = " + opt);
			return true;
		}
		if (t == 0) // congela el sistema
		{
			System.out.println("opt = " + opt);
			return true;
		}
		if (opt == 1.0) // la solucion es buena, esta testada con epsilon
		{
			System.out.println("opt = " + opt);
			return true;
		}
		if (aceptDirecta == 0 && aceptBoltzmann == 0) // no se mueve
		{
			System.out.println("opt = " + opt);
			return true;
		}
		if (numTemperaturas >= iNTemp) // se alcanza el numero maximo de temperaturas
		{
			System.out.println("numTemperaturas = " + numTemperaturas);
			return true;
		}
		setProgress(numTemperaturas, iNTemp);
		return false;
	}

	/**
	 * Stops on cancellation, on a temperature of exactly zero, on a fitness of exactly 1.0 or when
	 * numTemperaturas reaches iNTemp; otherwise it reports progress as numTemperaturas out of
	 * iNTemp.
	 */
	private boolean testEndAnnealing(double t, double opt, int numTemperaturas) {
		if (m_Task.isCanceled())
		{
			UsefulMethods.info("sa.fin.cancelado");
			return true;
		}
		if (t == 0) // congela el sistema
		{
			UsefulMethods.info("sa.fin.imposible_comtinuar");
			return true;
		}
		if (opt == 1.0) // la solucion es buena, esta testada con epsilon
		{
			UsefulMethods.info("sa.fin.imposible_comtinuar");
			return true;
		}
		if (numTemperaturas >= iNTemp) // se alcanza el numero maximo de temperaturas
		{
			UsefulMethods.info("sa.fin.numTemperaturas", numTemperaturas);
			return true;
		}
		setProgress(numTemperaturas, iNTemp);
		return false;
	}

	/**
	 * Geometric cooling: after k rounds a chain's temperature is its start value times dCte to the
	 * power k.
	 */
	private double nuevaT(double t) {
		return t * dCte;
	}

	/**
	 * The subclass sets the parameters first, so processors is known before the fixed pool is
	 * sized; with processors of zero or less no pool is created.
	 */
	@Override
	protected final void initializePrivateParameters()
			throws GeoAlgorithmExecutionException {
		initializeInputParameters();
		if(processors > 0) {
			pool = Executors.newFixedThreadPool(processors);
		}
	}

	protected abstract void initializeInputParameters() throws GeoAlgorithmExecutionException;

	@Override
	protected final void printPrivateSetUpInfo() {
		UsefulMethods.info("sa.param.initial_temp", dTInit);
		UsefulMethods.info("sa.param.number_movements", iNMov);
		UsefulMethods.info("sa.param.number_temp", iNTemp);
		UsefulMethods.info("sa.param.cooling_constant", dCte);
		UsefulMethods.info("sa.param.factor_union", factorUnion);

		UsefulMethods.info("general.param.save_checkpoint", bSaveCheckpoint);

		UsefulMethods.info("general.param.save_output", bSaveOutputLayer);
		UsefulMethods.info("general_algorithm.param.individual_fitness_calculation_method", 
				UsefulMethods.getText("general_algorithm.param.individual_fitness_calculation_method." 
						+ individualFitnessCalculationMethod) +  " (" + individualFitnessCalculationMethod + ")");

		UsefulMethods.info("sa.param.parallel.processors", processors);
		UsefulMethods.info("sa.param.parallel.expasion_fine_level", tempExpFactor);
	}

	private static double[] logFactors = {1, 2, 5};

	private double[] expandLog (double initValue, int length) {
		double[] result = new double[length];
		int magnitud = 1;
		int contador = 1;
		int position = 1;

		result[0] = initValue;

		while (contador < length) {
			position = position % logFactors.length;
			if (position == 0) {
				magnitud *= 10;
			}

			double factor = logFactors[position] * magnitud;
			result[contador] = initValue * factor;
			contador += 1;
			position++;
			if (contador < length) {
				result[contador] = initValue / factor;
				contador += 1;
			}	
		}

		return result;
	}

	/**
	 * Places the starting value first, then alternates values above and below it, raising the
	 * factor by 2^(1/tempExpFactor) before each pair; with initValue 100, length 4 and
	 * tempExpFactor 2 the factors are about 1.414 and 2, giving 100, 141.4, 70.7, 200.
	 */
	private double[] expandLog2 (double initValue, int length) {
		double[] result = new double[length];
		int contador = 1;
		double factor = 1;

		result[0] = initValue;
		while (contador < length) {
			// tempExpFactor is a double, so 1/tempExpFactor is real division; a larger
			// tempExpFactor gives finer steps between neighbouring temperatures.
			factor *= Math.pow(2, 1/tempExpFactor);
			result[contador] = initValue * factor;
			contador += 1;
			if (contador < length) {
				result[contador] = initValue / factor;
				contador += 1;
			}	
		}
		return result;
	}

	/**
	 * Cuts the output channel string at its last dot, so "/data/out.tif" becomes "/data/out"; a
	 * string with no dot is kept whole.
	 */
	private String getPathName() throws WrongOutputIDException {
		String pathAndName = null;
		String out=m_OutputObjects.getOutput("OUTPUT_LAYER").getOutputChannel().getAsCommandLineParameter();
		int pointIndex=out.lastIndexOf(".");
		if(pointIndex<0){
			pathAndName=out;
		} else {
			pathAndName=out.substring(0, pointIndex);
		}
		return pathAndName;
	}

	/**
	 * Restoring solutions makes them non-null, so execute skips the random start and reuses the
	 * saved temperaturas, not dTInit, for the chains.
	 */
	@Override
	protected void recoveryCheckpointData(GeneralRecoveryCheckpointData checkpointData) throws PlanningAlgorithmException {
		SAParallelCheckpointData saCheckpointData = (SAParallelCheckpointData) checkpointData;

		preprocessedSerializable = saCheckpointData.getPreprocessedSerializable();

		recoveryPreprocesedData(preprocessedSerializable);

		dTInit = saCheckpointData.getTemperature();
		iNMov = saCheckpointData.getMaxNumMov();
		iNTemp = saCheckpointData.getMaxNumTemp();
		dCte = saCheckpointData.getCoolingCte();
		factorUnion = saCheckpointData.getUnionFactor();
		solutions = saCheckpointData.getSolutions();
		temperaturas = saCheckpointData.getTemperaturas();


		numTemperaturas = saCheckpointData.getIteration();

		accomulatedTime = checkpointData.getTime();

		// The next checkpoint number follows the one that was loaded.
		checkpointFileNumber = saCheckpointData.getCheckpointFileNumber() + 1;

		GeneralRecoveryCheckpointData.showInfo(saCheckpointData);
	}

	/**
	 * With outputPathAndName "/data/out" and twelve rounds done, the file is
	 * "/data/out.12.checkpoint"; the final one is "/data/out.result", and an existing file of the
	 * same name is overwritten.
	 */
	private void checkpoint(boolean isSolution){
		String checkpointFileName = "";
		checkpointFileName += outputPathAndName;
		if(isSolution) {
			checkpointFileName += ".result";
		} else {
			checkpointFileName +=  "." + numTemperaturas + ".checkpoint";
		}

		int processors = 1;
		int enabledProcessors = processors;

		// The stored time is this run's elapsed time plus accomulatedTime, so it keeps growing
		// across resumed runs.
		SAParallelCheckpointData recoveryData = new SAParallelCheckpointData(preprocessedSerializable, checkpointFileName, numTemperaturas, GlobalVars.compactnessRate, GlobalVars.aptitudRate, processors, enabledProcessors, individualFitnessCalculationMethod, null, UsefulMethods.getDiffTime(startTime) + accomulatedTime,
				numTemperaturas, checkpointFileName, numTemperaturas, iNMov, iNTemp, dCte, factorUnion, solutions, temperaturas); 
		try{
			Calendar time = Calendar.getInstance();
			FileOutputStream fileOut = new FileOutputStream(checkpointFileName);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(recoveryData);
			out.close();
			fileOut.close();

			UsefulMethods.info("Guardando checkpoint en", checkpointFileName + " (" + (UsefulMethods.getDiffTime(time)/1000) + " segundos)");
		} catch(IOException i){
			i.printStackTrace();
		}
	}
}
