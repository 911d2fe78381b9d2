package es.ralvinor.gac.planning.general.sa;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.ralvinor.gac.planning.general.GeneralAlgorithm;
import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.ParallelFitnessCalculation;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoveryCheckpointData;
import es.ralvinor.gac.planning.general.recovery.sa.SARecoveryCheckpointData;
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
import java.util.Vector;

public abstract class SAParallelFitnessAlgorithm extends GeneralAlgorithm {

	// ***************PARAMETROS********************
	public static final String LIMITS = "LIMITS";
	public static final int ZR = 0;
	public static final int SU = 1;
	public static final int ZRE = 2;
	public static final int SUNC = 3;
	public static final int DOT = 4;
	public static final int ZV = 5;


	public static final String TINICIAL = "TINICIAL";
	public static final String NMOVIMIENTOS = "NMOVIMIENTOS";
	public static final String NTEMPERATURAS = "NTEMPERATURAS";
	public static final String CTEENFRIAMIENTO = "CTEENFRIAMIENTO";
	public static final String FACTORUNION = "FACTORUNION";

	// Parametros del SA

	protected double dTInit; // TInit elegida por el usuario
	protected int iNMov; // Numero maximo de permutaciones por temperatura.
	protected int iNTemp; // Numero maximo de temperaturas simuladas
	protected double dCte; // Constante por la que se multiplica en cada
							// temperatura actual
	protected double factorUnion;
	private byte[] solution; // Solucion = reparto de categorias
	protected int processors;
	protected int enabledProcessors;
	private double dOpt;
	private double dComp;
	private double dSuit;

	private double temperature; // Temperatura actual del algoritmo.
	private int numTemperaturas; // Almacena el numero de temperaturas
									// simuladas.

	private Double[] dArea; // Vector con las areas de las categorias de la
							// solucion actual
	private Double[] dBorder; // Vector con las
											// fronteras de las categorias de
											// la solucion actual
	private Double[] dAptitud; // Vector con las aptitudes para cada
												// categoria
	private double suitMax;
	private double suitMin;
	private Double[] dAreaNew; // Nuevo vector de areas de las categorias.
	private Double[] dBorderNew; // Nuevo vector de fronteras de las
												// categorias.
	private Double[] dAptitudNew; // Nuevo vector de aptitudes de las
												// categorias.

	private int workPlotIndex;
	private byte workPlotCat;
	private byte catNew;

	private double diffC; // Diferencia de compacidad entre la solucion
							// actual y la nueva solucion.
	private double diffS; // Diferencia de aptitud entre la solucion actual
							// y la nueva solución.
	private boolean[] plotsFix;

	  // Parameters for Recover data
    private String outputPathAndName;//Path of output files (parcels and data file)
    private BufferedWriter bwLog;

	//Time calculations
    private Calendar startTime;
    private long accomulatedTime;

	@Override
	public abstract void defineCharacteristics();

	protected abstract void initializeInputParameters()
			throws GeoAlgorithmExecutionException;

	@Override
	protected final void initializePrivateParameters()
			throws GeoAlgorithmExecutionException {
		initializeInputParameters();
		ParallelFitnessCalculation.setParallelFitnessCalculationMethod(individualFitnessCalculationMethod);
	}

	/**
	 * Returns the best solution found with the Simulated Annealing algorithm.
	 *
	 * @return byte[]
	 */
	@Override
	protected byte[] execute() throws PlanningAlgorithmException {
        startTime = Calendar.getInstance();
		UsefulMethods.info("Start_Simulated_Annealing");

		   // create a log file
		   try
	        {
	            outputPathAndName = getPathName();//Path of output files (parcels and data file)
	            File fLog = new File(outputPathAndName + ".log");
	            try {
	                // If the log cannot be opened, bwLog stays null and the run still goes on.
	                bwLog = new BufferedWriter(new FileWriter(fLog, false));
	            } catch (IOException ex) {
	                 ex.printStackTrace();
	            }
	        }
	        catch (WrongOutputIDException e1)
	        {
	            e1.printStackTrace();
	        }

		// Convert neighbors and neighborsFrontier arrays to array lists
		ArrayList<Integer> alNeighbors = NeighborsTools
				.toArrayList(GlobalVars.neighbors);
		ArrayList<Double> alNeighborsFrontier = NeighborsTools
				.toArrayList(GlobalVars.neighborsFrontier);
		// Neighbors are fixed through lists and then written back, so GlobalVars.neighbors and
		// neighborsFrontier are replaced before any fitness is computed.
		NeighborsTools.fixNeighbors(GlobalVars.neighborsIndex, alNeighbors,
				alNeighborsFrontier);
		// Convert array lists neighbors and neighborsFrontier back to arrays
		GlobalVars.neighbors = NeighborsTools.toArrayInt(alNeighbors);
		GlobalVars.neighborsFrontier = NeighborsTools
				.toArrayDouble(alNeighborsFrontier);

		// A non-null solution here means recoveryCheckpointData already loaded it; the temperature
		// is only set for a fresh run.
		if (solution == null) {// If it's not from a checkpoint file
			this.solution = new byte[GlobalVars.variablePlotsNumber];
			UsefulMethods
					.info("Inicializando categorias de parcelario");
			double[] dAreaAcumulada = new double[GlobalVars.categoriesNumber];
			// getRandomSolution fills dAreaAcumulada with the area per category, which is printed
			// right after.
			solution = GeneralUtils.getRandomSolution(dAreaAcumulada);

			GeneralUtils.printSolutionAreas(dAreaAcumulada);

			//simulated annealing
			this.temperature = dTInit;
		}

		/*
		 * CALCULATE 1st TIME ALL FUNCTIONS AND OBTAIN ALL PARAMETERS
		 */

		setProgressText("Calculando_funci\u00f3n objetivo");
		// The full fitness is computed once here; afterwards the per-category vectors and
		// dComp/dSuit are updated move by move.
		double[] catState = new double[3*GlobalVars.categoriesNumber + 2];
		// This local dOpt hides the field of the same name, so the field is never updated by the
		// loop.
		double dOpt = ParallelFitnessCalculation.getInstance()
				.getIndividualFitness(solution, enabledProcessors, catState);
		dArea = new Double[GlobalVars.categoriesNumber];
		dBorder = new Double[GlobalVars.categoriesNumber];
		dAptitud = new Double[GlobalVars.categoriesNumber];
		for (int i=0; i<GlobalVars.categoriesNumber; i++) {
			dArea[i] = catState[i];
			dBorder[i] = catState[GlobalVars.categoriesNumber+i];
			dAptitud[i] = catState[2*GlobalVars.categoriesNumber+i];
		}
		this.dComp = catState[catState.length-2];
		this.dSuit = catState[catState.length-1];

		UsefulMethods.info("calculateObjectiveFunction: "
				+ UsefulMethods.getDiffTime(startTime));

		UsefulMethods.info("Comp: " + this.dComp + " Suit: " + this.dSuit
				+ " Opt: " + dOpt);

		double diffOpt = 0.0;
		double KB = 0.0000001;// Constante de Boltzmann
		Vector<byte[]> vSolution = new Vector<byte[]>();

		setProgressText("Simulando_annealing");
		// Inicio del Simulated Annealing
		UsefulMethods.info("Start_annealing");
		UsefulMethods.info("numTemperaturas;T;aceptDirecta;aceptBoltzmann;Comp;Suit;Opt;time");
		boolean endAnnealing = false;
		while (!endAnnealing && !m_Task.isCanceled()) {
			int numMovimientos = 0; // Número de movimientos simulados para una
									// temperatura dada.
			int aceptDirecta = 0; // Número de movimientos aceptados
									// directamente.
			int aceptBoltzmann = 0; // Número de movimientos aceptados por la
									// ley deBoltzmann.
			int acept = 0; // Número de movimientos aceptados.
			int noAcept = 0; // Número de movimientos no aceptados.

			boolean equilibrioTermico = false;
			// mientras no se supere el limite de movimientos maximo Hacer
			while (!equilibrioTermico && !m_Task.isCanceled()) {

				// Hacer el movimiento y coger el numero de cromosoma que ha
				// cambiado.
				diffOpt = calcMove();// Indica la diferencia entre la funcion
										// objetivo de la solucion actual y la
										// de la nueva con los cambios
										// realizados.
				if (diffOpt == Double.NEGATIVE_INFINITY){
					break;
				}
				numMovimientos++;
				if (diffOpt >= 0) { // Si la diferencia entre la funcion
									// objetivo de la solucion actual y la de la
									// nueva es >= 0 (la nueva es mejor)
									// entonces
									// La nueva solución es automáticamente
									// aceptada.
					acept++;
					aceptDirecta++;
					makeMove();
					// dOpt is tracked incrementally from the diffs, not recomputed, so any error
					// in diffOpt accumulates over the run.
					dOpt = dOpt + diffOpt;
				} else {
					// sino crear un número aleatorio para decidir si se acepta
					// la nueva solución o se descarta
					double probability = Math.exp(diffOpt / (KB * temperature));
					if (Math.random() < probability) {
						aceptBoltzmann++;
						acept++;
						makeMove();
						dOpt = dOpt + diffOpt;
					} else { // coger la solución antigua y seguir
						noAcept++;
					}
				}
				// comprobar si se ha alcanzado en equilibrio termico
				equilibrioTermico = testEquilibrioTermico(numMovimientos);
			}
			if (diffOpt == Double.NEGATIVE_INFINITY){
				System.err.println("diffOpt == Double.NEGATIVE_INFINITY");
				break;
			}
			// Una vez alcanzado el equilibrio térmico, se calcula la siguiente
			// temperatura.
			// Y el reporte correspondiente.
			UsefulMethods.info(numTemperaturas + ";" +
					this.temperature + ";" +
					aceptDirecta + ";" +
					aceptBoltzmann + ";" +
					this.dComp + ";" +
					this.dSuit + ";" +
					dOpt + ";" + UsefulMethods.getDiffTime(startTime) );
			// Geometric cooling: with dCte 0.9 a temperature of 100 becomes 90, then 81.
			temperature = nuevaT(temperature);// Calcula la nueva temperatura.
			numTemperaturas++;

			// Comprueba si ya ha alcanzado el final.
			endAnnealing = testEndAnnealing(this.temperature, dOpt,
					numTemperaturas, aceptDirecta, aceptBoltzmann,
					numMovimientos);

			// Guardar checkpoint (o resultado si ha terminado).
			checkpoint(endAnnealing);
		}
		setProgressText("Saving");
		return solution;
	}

	private boolean testEndAnnealing(double t, double opt,
			int numTemperaturas, int aceptDirecta, int aceptBoltzmann,
			int numMovimientos) {

		// Comprobar si se ha cancelado el procesamiento.
		if (m_Task.isCanceled()) {
			System.out.println("opt = " + opt);
			return true;
		} else if (t != 0 && opt != 1 && (aceptDirecta != 0 || aceptBoltzmann != 0)) {// Supone que
				// si no se ha
				// aceptado ni
				// una
				// solución es
				// que no tiene
				// sentido
				// seguir.
			if (numTemperaturas >= iNTemp) {
				System.out.println("numTemperaturas = " + numTemperaturas);
				return true;
			} else {
				setProgress(numTemperaturas, iNTemp);
			}
		} else {
			System.out.println("opt = " + opt);
			return true;
		}
		return false;
	}

	/**
	 * Returns the next temperature, computed by multiplying the temperature
	 * of the present iteration by the cooling constant.
	 *
	 * @param t
	 *            The temperature of the present iteration.
	 * @return double - The new temperature.
	 */
	private double nuevaT(double t) {
		return t * dCte;
	}

	/**
	 * Tests the situation of temperature(number of movements simulated is equal
	 * to the maximum of movements). If it is the case, then returns a positive
	 * response(true).
	 *
	 * @param numMovimientos
	 *            The number of simulated movements for a given temperature.
	 * @return boolean
	 */
	private boolean testEquilibrioTermico(int numMovimientos) {
		// Thermal equilibrium is reached simply after iNMov moves, whether or not they were
		// accepted.
		if (numMovimientos < iNMov) {
			return false;
		}
		return true;
	}

	/**
	 * Make the chromosome movement, randomly selecting a Plot and a Category.
	 * Perform a validity checking.
	 *
	 * @return double - the difference between the objective function from the
	 *         actual solution and the new solution.
	 */
	private double calcMove() {
		boolean bValidChange = false;
		TriedPlots triedPlots = new TriedPlots();
		boolean retry = false;
		// Generar el numero de cromosoma aleatoriamente
		do {
			// Coming round again means the last plot drawn has no valid change; once every plot
			// has none, the search gives up.
			if (retry && triedPlots.markFailed(workPlotIndex) >= GlobalVars.variablePlotsNumber) {
				return Double.NEGATIVE_INFINITY;
			}
			retry = true;
			// Picks a plot uniformly in [0, variablePlotsNumber); Math.random() is below 1, so the
			// index never reaches variablePlotsNumber.
			workPlotIndex = (int) (Math.random() * GlobalVars.variablePlotsNumber);// Obtener el indice del Plot a
																	// cambiar.
			int catPrev = solution[workPlotIndex];
			// Comprobar que la nueva área de la categoría, no disminuya el tamaño
			// mínimo determinado por el usuario.
			if ((dArea[catPrev] - GlobalVars.area[workPlotIndex]) >= GlobalVars.categoryMinArea[catPrev]) {
				// Generar la nueva categoría aleatoriamente
				// Reservar las categorías que ya se han probado y no se pueden hacer
				// los cambios, ya sea porque la aptitud es 0 o por el área del crom.
				// Supera el área máxima de la categoría.
				ArrayList<Byte> nonValidCat = new ArrayList<Byte>(GlobalVars.categoriesNumber);
				do {
					//Salir del bucle si ya se han probado todas las categorías.
					if (nonValidCat.size()>=GlobalVars.categoriesNumber) {
						// Leaving here keeps bValidChange false, so the outer loop draws another
						// plot; once every plot has been tried the search gives up.
						break;
					}
					catNew = (byte) (Math.random() * GlobalVars.categoriesNumber);
					// Si la nueva categoría generada es igual a la que ya tenia no
					// se realiza el cambio.
					if(catNew==catPrev) {
						nonValidCat.add(catNew);
						continue;
					}

					// A category already in nonValidCat is drawn again without counting, so the
					// loop ends either on a valid category or once every category (including
					// catPrev) has been recorded as invalid.
					if(!nonValidCat.contains(catNew)){
						//Comprobar que la nueva categoría, no sea una categoría ya
						//probada, con el cromosoma, se puede deber a que la aptitud fuera
						//0 o el área del cromosoma superaba el área máxima de la categoría.
						if (GlobalVars.aptitudes[ArrayUtils.getPosition(workPlotIndex, GlobalVars.categoriesNumber, catNew)] == 0f) {
							nonValidCat.add(catNew);
							continue;
						}
						//Comprobar que la nueva categoría no supere el área máxima determinada
						// por el usuario.
						if (dArea[catNew] + GlobalVars.area[workPlotIndex] > GlobalVars.categoryMaxArea[catNew]) {
							nonValidCat.add(catNew);
							continue;
						}
						bValidChange = true;
					}
				} while (!bValidChange);
			}
		} while (!bValidChange);
		// At this point workPlotIndex and catNew hold a move that respects the minimum area, the
		// maximum area and a non-zero aptitude.
		return diffOpt();
	}

	/**
	 * Builds candidate area, border and aptitude vectors without touching the current ones, so a
	 * rejected move only needs to be dropped; makeMove copies them in on acceptance.
	 */
	private double diffOpt() {
		int iMethod = individualFitnessCalculationMethod;

		// Calcular diferencia de función objetivo.
		this.dAreaNew = dArea.clone();
		this.dBorderNew = dBorder.clone();
		this.dAptitudNew = dAptitud.clone();
		// Disminuir los vectores modificados en el cromosoma correspondiente a
		// la categoría antigua.
		byte catPrev = solution[workPlotIndex];
		this.dAreaNew[catPrev] = this.dAreaNew[catPrev]
				- GlobalVars.area[workPlotIndex];
		this.dAreaNew[catNew] = this.dAreaNew[catNew] + GlobalVars.area[workPlotIndex];
		this.dBorderNew[catPrev] = this.dBorderNew[catPrev]
				- GlobalVars.perimeter[workPlotIndex];
		this.dBorderNew[catNew] = this.dBorderNew[catNew] + GlobalVars.perimeter[workPlotIndex];
		this.dAptitudNew[catPrev] = this.dAptitudNew[catPrev]
				- GlobalVars.aptitudes[ArrayUtils.getPosition(workPlotIndex, GlobalVars.categoriesNumber, catPrev)];
		this.dAptitudNew[catNew] = this.dAptitudNew[catNew]
				+ GlobalVars.aptitudes[ArrayUtils.getPosition(workPlotIndex, GlobalVars.categoriesNumber, catNew)];

		// Layout of catState: areas in [0,n), borders in [n,2n), aptitudes in [2n,3n), then
		// compactness and suitability in the last two slots, with n categories; for n = 4 its
		// length is 14.
		double[] catState = new double[3*GlobalVars.categoriesNumber + 2];
		byte[] newSolution = new byte[GlobalVars.variablePlotsNumber];
		System.arraycopy(solution, 0, newSolution, 0, GlobalVars.variablePlotsNumber);
		newSolution[workPlotIndex] = catNew;
		ParallelFitnessCalculation.getInstance()
				.getIndividualFitness(newSolution, enabledProcessors, catState);
		double dCompNew = catState[catState.length-2];
		double dSuitNew = catState[catState.length-1];

		// diffC and diffS are kept in fields because makeMove adds them to dComp and dSuit instead
		// of recomputing the fitness.
		this.diffC = dCompNew - this.dComp;
		this.diffS = dSuitNew - this.dSuit;
		// Positive means the candidate is better; for example compactnessRate 0.5, diffC 0.02,
		// aptitudRate 0.5, diffS -0.01 gives 0.005, which is accepted directly.
		return GlobalVars.compactnessRate * diffC + GlobalVars.aptitudRate * diffS;
	}

	/**
	 * Move the work Plot (workPlotIndex) to the new Category (catNew).
	 */
	private void makeMove() {
		// Must only run right after diffOpt for the same workPlotIndex and catNew, otherwise the
		// copied vectors and diffs belong to another move.
		this.solution[workPlotIndex] = catNew;
		this.dArea = dAreaNew.clone();
		this.dBorder = dBorderNew.clone();
		this.dAptitud = dAptitudNew.clone();
		this.dComp += diffC;
		this.dSuit += diffS;
	}

	/**
	 * Returns a copy of the current set of categories for each Plot.
	 *
	 * @return byte[]
	 */
	private byte[] getInitialCategories() {
		byte[] categorias = new byte[GlobalVars.variablePlotsNumber];
		System.arraycopy(solution, 0, categorias, 0, GlobalVars.variablePlotsNumber);
		return categorias;
	}

	@Override
	protected void printPrivateSetUpInfo() {
		UsefulMethods
				.info(Sextante.getText("sa.param.initial_temp") + ": "
						+ this.dTInit);
		UsefulMethods.info(Sextante.getText("sa.param.number_movements") + ": "
				+ this.iNMov);
		UsefulMethods.info(Sextante.getText("sa.param.number_temp") + ": "
				+ this.iNTemp);
		UsefulMethods.info(Sextante.getText("sa.param.cooling_constant") + ": "
		+ this.dCte);
		UsefulMethods.info("");
		UsefulMethods
				.info("general_algorithm.param.individual_fitness_calculation_method",
						UsefulMethods
								.getText("general_algorithm.param.individual_fitness_calculation_method."
										+ individualFitnessCalculationMethod)
								+ " ("
								+ individualFitnessCalculationMethod
								+ ")");
		UsefulMethods.info("general_algorithm.parallel.param.processors",
				processors);
	}

	//***********************RECOVERY********************************

	    /**
	     * Resume of CheckpointData function <br>
	     * <p>
	     * Charges the input parameters from the recovery checkpoint
	     * @throws PlanningAlgorithmException
	     */
	    @Override
	    protected void recoveryCheckpointData(GeneralRecoveryCheckpointData checkpointData)throws PlanningAlgorithmException {
        //Load the specific data from the file
        //--------------------------------------------------------------------
	        SARecoveryCheckpointData saCheckpointData = (SARecoveryCheckpointData)checkpointData;
	        //FILL THE VARIABLES WITH THE CHECKPOINTDATA INFO
	        //General
	        preprocessedSerializable = saCheckpointData.getPreprocessedSerializable();
	        recoveryPreprocesedData(preprocessedSerializable);
	        // execute only copies dTInit into temperature when no solution is loaded.
	        temperature = saCheckpointData.getTemperature();
	        this.iNMov = saCheckpointData.getMaxNumMov();
	        this.iNTemp = saCheckpointData.getMaxNumTemp();
	        this.dCte = saCheckpointData.getCoolingCte();
	        this.factorUnion = saCheckpointData.getUnionFactor();
	        solution = saCheckpointData.getBestSolution();
	        numTemperaturas = saCheckpointData.getIteration();
	        accomulatedTime = checkpointData.getTime();
	        // The next checkpoint file number continues after the one that was loaded.
	        checkpointFileNumber = saCheckpointData.getCheckpointFileNumber()+1;

	        //Show info
	        //--------------------------------------------------------------------
	        GeneralRecoveryCheckpointData.showInfo(saCheckpointData);
	}

	//*****************CHECKPOINT*****************

	private void checkpoint(boolean isSolution) {
         String checkpointFileName = "";
         checkpointFileName += this.outputPathAndName;
         if (isSolution){
             checkpointFileName += ".result";
         }
         else{

             // The file name carries the temperature count, e.g. "out.12.checkpoint" for
             // outputPathAndName "out".
             checkpointFileName += "." +  this.numTemperaturas + ".checkpoint";
         }
         int processors=1;
         int enabledProcessors=processors;
         SARecoveryCheckpointData recoveryData= new SARecoveryCheckpointData(
        		 preprocessedSerializable,
        		 checkpointFileName,
        		 numTemperaturas,
        		 GlobalVars.compactnessRate,
        		 GlobalVars.aptitudRate,
        		    processors,
					enabledProcessors,
        		    individualFitnessCalculationMethod,
        		    solution,
        		    UsefulMethods.getDiffTime(startTime)+accomulatedTime,
        		    numTemperaturas,
        		    checkpointFileName,
        		    numTemperaturas,
        		    temperature,
        		    iNMov,
        		    iNTemp,
        		    dCte,
        		    factorUnion
        		 );

        FileOutputStream fileOut = null;
        ObjectOutputStream out;
        try {
            Calendar time = Calendar.getInstance();
            fileOut = new FileOutputStream(checkpointFileName);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(recoveryData);
            out.close();
            fileOut.close();
            UsefulMethods.info("Guardando checkpoint en", checkpointFileName + " (" + UsefulMethods.getDiffTime(time)/1000 + " segundos)");
        } catch (IOException i) {
            i.printStackTrace();
        }

	}

	private String getPathName() throws WrongOutputIDException {
		String pathAndName = null;
		String out = m_OutputObjects.getOutput("OUTPUT_LAYER").getOutputChannel().getAsCommandLineParameter();
		// Drops the extension after the last dot, so "dir/map.shp" gives "dir/map"; with no dot
		// the whole parameter is used.
		int pointIndex = out.lastIndexOf(".");
		if (pointIndex < 0){
			pathAndName = out;
		}
		else {
			pathAndName = out.substring(0, pointIndex);
		}
		return pathAndName;
	}

}
