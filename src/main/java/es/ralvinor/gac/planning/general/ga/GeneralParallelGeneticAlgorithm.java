/*
 * Runs a genetic algorithm over byte-array individuals, one byte per variable plot
 * (GlobalVars.variablePlotsNumber). It runs either in one process, spreading work over a thread
 * pool, or across MPJ processes, where rank 0 coordinates and the other ranks evolve. In one
 * process, execute creates the population and executeGeneticLoop repeats executeLoop (parents to
 * children in newPopulation), a copy back into population, selectBestFitness and checkConvergence
 * until the time limit passes. In MPJ mode the master broadcasts the problem data once; then each
 * round it broadcasts a continue flag and the population, the slaves evolve for mpjExchangeTime
 * hours and send back their best individuals, and the master merges them. The methods share
 * population, fitness, totalFitness, bestFitness, theBest, the iterations split and the pool, so
 * they must run in the order execute sets up. Rank 0 serializes GeneralRecoveryCheckpointData to a
 * checkpoint file, and recoveryCheckpointData restores one.
 */
package es.ralvinor.gac.planning.general.ga;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.ralvinor.gac.planning.general.GeneralAlgorithm;
import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.IndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoveryCheckpointData;
import es.ralvinor.gac.planning.utils.ConfigurationParametersManager;
import es.ralvinor.gac.planning.utils.Random;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import mpi.MPI;

/**
 * Clase que implementa el algoritmo genético pero con la posibilidad de paralelizar la creación de la población inicial, cruces y mutaciones
 */
public abstract class GeneralParallelGeneticAlgorithm extends GeneralAlgorithm {

    /** Un minuto en milisegundos */
    private static int                                            ONE_MINUTE                = 1000 * 60;

    /** Una hora en milisegundos */
    private static int                                            ONE_HOUR                  = ONE_MINUTE * 60;

    /** El tipo de mensaje del MPI para enviar individuos */
    private static final int                                      MPI_POPULATION_MSG        = 200;

    /** El tipo de mensaje del MPI para enviar el valor de fitness de los individuos */
    private static final int                                      MPI_FITNESS_MSG           = 201;

    /** Nombre del atributo del archivo de configuración en el que almacenar el archivo de configuración */
    protected static final String                                 CONFIGURATION_FILE        = "CONFIGURATION_FILE";

    /** Nombre del atributo del archivo de configuración en el que almacenar la tasa de cruce */
    protected static final String                                 CROSSOVER_RATE            = "CROSSOVER_RATE";

    /** Nombre del atributo del archivo de configuración en el que almacenar la tasa de mutación */
    protected static final String                                 MUTATION_RATE             = "MUTATION_RATE";

    /** Nombre del atributo del archivo de configuración en el que almacenar el valor para reducir la tasa de mutación */
    protected static final String                                 MUTATION_RATE_REDUCTION   = "MUTATION_RATE_REDUCTION";
    
    /** Nombre del atributo del archivo de configuración en el que almacenar el tiempo del algoritmo */
    protected static final String                                 MAX_TIME                  = "MAX_TIME";

    /** Nombre del atributo del archivo de configuración en el que almacenar el incremento de la población */
    protected static final String                                 INCREASE_POPULATION       = "INCREASE_POPULATION";

    /** Nombre del atributo del archivo de configuración en el que almacenar la estrategia del incremento de la población */
    protected static final String                                 STRATEGY_TO_INCREASE_POPULATION       = "STRATEGY_TO_INCREASE_POPULATION";

    /** Nombre del atributo del archivo de configuración en el que almacenar el uso o no de individuos iguales */
    protected static final String                                 ALLOW_EQUAL_INDIVIDUALS   = "ALLOW_EQUAL_INDIVIDUALS";

    /** Nombre del atributo del archivo de configuración en el que almacenar la máxima cantidad de veces que el fitness tiene que ser igual para reducir la mutación o aumentar la población  */
    protected static final String                                 MAX_FITNESS_EQUAL_TIMES_FOR_MUTATION_REDUCTION   = "MAX_FITNESS_EQUAL_TIMES_FOR_MUTATION_REDUCTION";

    /** Nombre del atributo del archivo de configuración en el que almacenar el directorio donde guardar los checkpoints del algoritmo */
    protected static final String                                 CHECKPOINT_FOLDER         = "CHECKPOINT_FOLDER";

    /** Nombre del atributo del archivo de configuración en el que almacenar el tiempo de distribución de cromosomas entre procesos MPJ */
    protected static final String                                 MPJ_EXCHANGE_TIME         = "MPJ_EXCHANGE_TIME";


    /**
     * Accepted values of the INCREASE_POPULATION setting, read by increasePopulation: 0 leaves the
     * size unchanged, 1 adds originalPopulationSize to the current size, and 2 doubles the current
     * size. initializeLocalParameters adds an error message for any other value.
     */
    private static final int                                      INCREASE_POPULATION_NONE  = 0;
    private static final int                                      INCREASE_POPULATION_ADD_INITIAL_POPULATION  = 1;
    private static final int                                      INCREASE_POPULATION_DUPLICATE_POPULATION = 2;

    /**
     * Accepted values of STRATEGY_TO_INCREASE_POPULATION, read by increasePopulation: 1 runs
     * executeLoop over the extra slots only, 2 copies and mutates existing individuals with
     * mutatePopulation, and 3 fills the extra slots with createIndividuals.
     */
    private static final int                                      STRATEGY_TO_INCREASE_POPULATION_GENERATE_POPULATION  = 1;
    private static final int                                      STRATEGY_TO_INCREASE_POPULATION_MUTATE_POPULATION  = 2;
    private static final int                                      STRATEGY_TO_INCREASE_POPULATION_RANDOM = 3;

    /**
     * Prefix of checkpoint file names. checkpoint() appends the file number, rank, host, creation
     * time and either "solution" or recoveryNumber, each part followed by "_", and ends the name
     * with ".serializable".
     */
    private static final String                                   CHECKPOINT_FILE_NAME      = "checkpoint";
    /**
     * Number of active individuals, which are rows 0 to populationSize-1. increasePopulation can
     * raise it up to maxPopulationSize, and slaves reset it to originalPopulationSize at the start
     * of every round. The arrays are allocated at maxPopulationSize rows, so growing needs no
     * reallocation.
     */
    protected int                   populationSize;
    protected int                                                 originalPopulationSize;
    protected int                                                 maxPopulationSize;

    /** Tasa de cruzamiento */
    protected float                                               crossoverRate;

    /** Tasa de mutación original */
    protected float                                               originalMutationRate;

    /** Tasa de mutación */
    protected float                                               mutationRate;

    /** Porcentaje de reducción de la ratio de mutación */
    protected float                                               mutationRateReduction;

    /** Número de hilos */
    protected int                                                 processors;

    /** Número de hilos disponibles */
    protected int                                                 enabledProcessors;

    /** Mayor tiempo a procesar */
    protected float                                                 maxTime;

    /** Incremento de la población */
    protected int                                                 increasePopulation;

    /** Estrategia para aumentar la población */
    protected int strategyToIncreasePopulation;

    /** Permitir reproducir dos individuos iguales */
    protected boolean                                             allowEqualIndividuals;

    /** Máxima cantidad de veces que el fitness tiene que ser igual para reducir la mutación o aumentar la población  */
    protected int                                                 maxFitnessEqualTimesForMutationReduction;

    /** Nombre del fichero conteniendo la solución actual para usar como recuperación */
    protected String                                              recoveryPopulationFile;

    /** Directorio donde almacenar los checkpoints del algoritmo */
    protected String                                              checkpointFolder;
    
    /**
     * Length of one slave round in hours. slaveExecuteLoop passes it as the time limit of
     * executeGeneticLoop, and checkConvergence multiplies it by ONE_HOUR.
     */
    protected float                                               mpjExchangeTime;

    /** La población actual */
    private byte[][]                                              population;

    /** La nueva población generada */
    private byte[][]                                              newPopulation;

    /** Fitness de los individuos de la población actual */
    private double[]                                              fitness;

    /** Fitness de los individuos de la nueva población */
    private double[]                                              newFitness;

    /** Fitness total de la población */
    private double                                                totalFitness;

    /** Mejor valor de fitness en la iteración */
    private double                                                bestFitness;

    /** Mejor valor de fitness global */
    private double                                                bestFitnessEver;

    /** Último mejor valor de fitness */
    private double lastBestFitness;
    
    /** Índice del mejor individuo en la iteración */
    private int                                                   theBest;

    /** Mejor individuo de todos */
    private byte[]                                                bestSolution;

    /** Iteración actual del algoritmo */
    protected int                                                 iteration;

    /** Array con las iteraciones de cada proceso */
    private int[]                                                 iterations;

    /** Número total de iteraciones realizadas en todas las rondas de ejecución */
    private int                                                   totalIterations;

    /** Tiempo de inicio del algoritmo */
    private Calendar                                              startTime;

    /** Resto del tiempo transcurrido respecto al minuto, para saber cuándo escribir datos de ejecución */
    private long                                                  totalTimeRest;

    /** Variable para gestionar la convergencia del algoritmo */
    private boolean                                               converge;

    /** Iteraciones acumuladas del algoritmo en caso de modo recovery */
    private int                                                   accomulatedIteration;

    /** Tiempo acumulado del algoritmo en caso de modo recovery */
    private long                                                  accomulatedTime;

    /** Número de veces seguidas que el fitness ha sido igual */
    private int                                                   fitnessEqualTimesForMutation;

    /** Pool de procesos */
    private ExecutorService                                       pool;

    /** Procesos paralelos */
    private List<Callable<Object>>                                callables;

    /** Resultado futuros */
    private List<Future<Object>>                                  futures;

    /** Número de checkpoint */
    private int                                                   recoveryNumber;

    /** Número de individuos de la población guardada en el checkpoint */
    private int                                                   checkpointPopulationNumber;

    /** Variable para saber qué individuos hay que devolver (los mejores) cuando finaliza el procesamiento de un nodo */
    private int                                                   slaveIndividualsNumber;

    /** Archivo de configuración */
    protected String                                                  configurationFile;


    /**
     * Método encargado de definir los inputs y outputs. Debe ser implementado por
     * los desarrolladores de los algoritmos
     */
    @Override
    public abstract void defineCharacteristics();


    /**
     * Inicializa los parámetros locales
     * 
     * @throws GeoAlgorithmExecutionException
     *             Si hay algún error con los parámetros
     */
    protected abstract void initializeInputParameters() throws GeoAlgorithmExecutionException;


    /**
     * Entry point for both roles. A slave receives the problem data, creates its own first
     * population, serves rounds until the master sends the stop flag, and returns null. The master
     * either coordinates MPJ rounds or runs the whole loop locally. It returns bestSolution, a
     * copy of the best individual seen, whose fitness is bestFitnessEver.
     */
    @Override
    public final byte[] execute() throws PlanningAlgorithmException {

        // Both checkConvergence (for the total time in its log) and checkpoint (for the elapsed
        // time it stores) measure from this instant.
        startTime = Calendar.getInstance();

        // A slave's setup follows a fixed order: problem data first, then the fitness method, then
        // the population, because creating individuals evaluates their fitness.
        if (!isMaster()) {
            recvMasterFinalParameters();

            IndividualFitnessCalculation.setIndividualFitnessCalculationMethod(individualFitnessCalculationMethod);

            // On a slave this builds the population used in the first round only.
            // recvMasterParameters replaces it with the master's merged population from the second
            // round on.
            createPopulation();

            slaveExecuteLoop();
            // pool is null when no extra threads were configured. shutdown lets already submitted
            // tasks finish and stops the worker threads, so they do not keep the process alive.
            if (pool != null) {
                pool.shutdown();
            }

            // Slaves hold no final answer; the master gathers their best individuals every round.
            return null;
        } else {

            // A checkpoint that was recovered brings its best solution, which is kept.
            if (bestSolution == null) {
                bestSolution = new byte[GlobalVars.variablePlotsNumber];
            }

            // In MPJ mode the master evolves nothing itself. It broadcasts the data, then
            // masterDistributeLoop allocates its own arrays and only merges what the slaves
            // return.
            if (isMPJExecution()) {
                sendMasterFinalParameters();
                masterDistributeLoop();
            } else {
                createPopulation();
                // The children buffer gets the full maxPopulationSize capacity, so that
                // increasePopulation can add rows without reallocating. executeLoop writes the
                // children here before executeGeneticLoop copies them back into population.
                newPopulation = new byte[maxPopulationSize][GlobalVars.variablePlotsNumber];
                newFitness = new double[maxPopulationSize];

                executeGeneticLoop(startTime, maxTime);
            }

            // The three log lines report the index of the latest best individual, its fitness, and
            // the best fitness over the whole run.
            UsefulMethods.info("genetic_algorithm.finish.chooseBestIndividual.1", theBest);

            UsefulMethods.info("genetic_algorithm.finish.chooseBestIndividual.2", bestFitness);

            UsefulMethods.info("genetic_algorithm.finish.chooseBestIndividual.3", bestFitnessEver);
            if (pool != null) {
                pool.shutdown();
            }

            return bestSolution;
        }
    }

    
    
    
    /**
     * A non-null population means recoveryCheckpointData loaded a checkpoint, so saved individuals
     * are reused. With 80 saved and populationSize 60, only fitness[0..59] enters totalFitness.
     * With 80 saved and populationSize 100, all 80 are summed and 20 new individuals are created
     * at rows 80 to 99. With no checkpoint, full-capacity arrays are allocated and every
     * individual is created from row 0.
     */
    private final void createPopulation() {
        if (population != null) {
            if (populationSize<=checkpointPopulationNumber) {
                if (populationSize < checkpointPopulationNumber) {
                    UsefulMethods.info("En el checkpoint hab\u00ef\u00bf\u00bda " + checkpointPopulationNumber + " individuos y ahora trabajaremos con " + populationSize + ". Nos quedamos con los primeros.");
                }
                for (int i = 0; i < populationSize; i++) {
                    totalFitness += fitness[i];
                }
            } else { // tamaño de la nueva población mayor que lo que decía el checkpoint
                UsefulMethods.info("En el checkpoint hab\u00ef\u00bf\u00bda " + checkpointPopulationNumber + " individuos y ahora trabajaremos con " + populationSize + ". Se crear\u00ef\u00bf\u00bdn individuos para completar la poblaci\u00ef\u00bf\u00bdn.");
                for (int i = 0; i < checkpointPopulationNumber; i++) {
                    totalFitness += fitness[i];
                }
                
                // Only the missing individuals are created, then the work is split over the whole
                // population again.
                enabledProcessors = getIterations(populationSize - checkpointPopulationNumber, processors, enabledProcessors, iterations);
                totalFitness += createIndividuals(checkpointPopulationNumber);
                enabledProcessors = getIterations(populationSize, processors, processors, iterations);
            }
        } else {
            // Fresh start: the arrays are sized to maxPopulationSize, while createIndividuals
            // fills only the slots the iterations split assigns, starting at 0. The fitness sum it
            // returns becomes totalFitness.
            population = new byte[maxPopulationSize][GlobalVars.variablePlotsNumber];
            fitness = new double[maxPopulationSize];
            
            totalFitness = createIndividuals(0);
        }
    }
    

    /**
     * Master side of MPJ mode. Each round it sends the continue flag, the share size and, from the
     * second round on, the population, then collects the slaves' results into population and
     * fitness. It then recomputes totalFitness and the best individual and checks the time against
     * maxTime. After the loop it sends the stop flag and writes the final checkpoint.
     */
    private final void masterDistributeLoop() {
        population = new byte[maxPopulationSize][GlobalVars.variablePlotsNumber];
        fitness = new double[maxPopulationSize];

        do {
            // The false value pairs with the Bcast in slaveExecuteLoop, where stop[0] false starts
            // a round. Collective calls are matched purely by order, so both sides must issue
            // exactly the same sequence.
            MPI.COMM_WORLD.Bcast(new boolean[1], 0, 1, MPI.BOOLEAN, 0);
            // Each slave returns an even share of the individuals; the population is a multiple
            // of the slave count. Example: 100 individuals and 5 processes (4 slaves) give 100/4 =
            // 25 per slave, so recvSlavesResults reads every message the slaves send.
            slaveIndividualsNumber = populationSize / (MPI.COMM_WORLD.Size() - 1);
            // On the first round (iteration 0) no population is sent, because each slave starts
            // from the population it created itself.
            sendMasterParameters(iteration != 0);
            recvSlavesResults();

            // totalFitness is rebuilt from the merged rows, because every row may have been
            // replaced by a slave's result. bestFitness is not reset between rounds, so theBest
            // moves only when an individual beats every earlier value.
            totalFitness = 0f;
            for (int populationIndex = 0; populationIndex < populationSize; populationIndex++) {
                totalFitness += fitness[populationIndex];
                if (fitness[populationIndex] > bestFitness) {
                    bestFitness = fitness[populationIndex];
                    theBest = populationIndex;
                }
            }

            // The copy happens only on a strict improvement, so a tie keeps the solution stored
            // earlier.
            if (bestFitness > bestFitnessEver) {
                bestFitnessEver = bestFitness;
                System.arraycopy(population[theBest], 0, bestSolution, 0, GlobalVars.variablePlotsNumber);
            }
            iteration++;

            // The master measures time from startTime against maxTime. checkConvergence skips the
            // progress log on rank 0 in MPJ mode.
            checkConvergence(startTime, maxTime);

        } while (!converge);

        // The true flag makes every slave return from slaveExecuteLoop at its stop check.
        MPI.COMM_WORLD.Bcast(new boolean[] { true }, 0, 1, MPI.BOOLEAN, 0);


        UsefulMethods.info("Nodo " + myRank() + " Final!! : " + UsefulMethods.getDiffTime(startTime) / 1000 + " : " + UsefulMethods.getDiffTime(startTime) / 1000 + " : " + bestFitness + " : " + bestFitnessEver + " : " + iteration);
        // isSolution true gives the file name the "solution" suffix instead of recoveryNumber.
        checkpoint(true);

    }

    /**
     * Slave side of MPJ mode. The genetic settings are read locally, because
     * sendMasterFinalParameters sends only the problem data and sizes. Each round restarts from
     * originalPopulationSize, so growth from an earlier round is dropped. The slave waits for the
     * flag, receives the share size and population, evolves for mpjExchangeTime hours and sends
     * its best individuals back.
     */
    private final void slaveExecuteLoop() {

        try {
            // initializeLocalParameters first tries a file named after this rank, then the shared
            // configuration file. A read error ends the whole process with exit code -1.
            initializeLocalParameters(configurationFile);
        } catch (GeoAlgorithmExecutionException e) {
            UsefulMethods.info("Errores al leer los par\u00ef\u00bf\u00bdmetros de los nodos slaves");
            System.exit(-1);
        }

        // With processors 0 there is no pool, and executeLoop and createIndividuals run their
        // single task in the calling thread.
        pool = processors > 0 ? Executors.newFixedThreadPool(processors) : null;

        // iterations needs at least one slot, because in single-thread mode iterations[0] carries
        // the whole workload.
        iterations = new int[processors == 0 ? 1 : processors];
        enabledProcessors = getIterations(populationSize, processors, enabledProcessors, iterations);

        UsefulMethods.info("Configuraci\u00ef\u00bf\u00bdn del Nodo: " + myRank());
        printPrivateSetUpInfo();

        while (true) {
            populationSize = originalPopulationSize;
            // The split is recomputed with every processor available, because an
            // increasePopulation in the previous round changed both populationSize and
            // enabledProcessors.
            enabledProcessors = getIterations(populationSize, processors, processors, iterations);
            totalFitness = 0f;
            iteration = 0;
            // converge must be cleared here because checkConvergence returns at once while it is
            // set, and the previous round ended with it true.
            converge = false;

            final Calendar proccessTime = Calendar.getInstance();

            final boolean stop[] = new boolean[1];

            MPI.COMM_WORLD.Bcast(stop, 0, 1, MPI.BOOLEAN, 0);

            if (stop[0]) {
                return;
            }

            // totalIterations is 0 only before the first round ends, because executeGeneticLoop
            // runs at least one generation and then adds iteration to it. So only the first round
            // keeps the slave's own population.
            recvMasterParameters(totalIterations != 0);

            // The children buffer is reallocated each round at full capacity.
            newPopulation = new byte[maxPopulationSize][GlobalVars.variablePlotsNumber];
            newFitness = new double[maxPopulationSize];

            // The node's best solution is kept across rounds, as its fitness bestFitnessEver is.
            if (bestSolution == null) {
                // bestSolution is allocated once, so the node's best individual and
                // bestFitnessEver carry over from round to round.
                bestSolution = new byte[GlobalVars.variablePlotsNumber];
            }

            // The round's limit is measured from proccessTime, not startTime. Each round therefore
            // lasts mpjExchangeTime hours, while the log still shows the time since startTime.
            executeGeneticLoop(proccessTime, mpjExchangeTime);

            sendSlavesResults();
        }
    }

    /**
     * Ejecuta en bucle el método generacional hasta que se alcanza la convergencia del algoritmo
     * 
     * @param currentTime El tiempo actual
     * @param finalTime El tiempo de convergencia
     */
    private final void executeGeneticLoop(Calendar currentTime, float finalTime) {

        for (int populationIndex = 0; populationIndex < populationSize; populationIndex++) {
            if (bestFitness < fitness[populationIndex]) {
                bestFitness = fitness[populationIndex];
            }
        }

        do {

            // Each generation rebuilds all populationSize children from row 0. Their fitness sum
            // becomes totalFitness, which the next executeLoop hands to every task.
            totalFitness = executeLoop(0);
            
            // Only the active rows and their fitness values are copied back. Rows beyond
            // populationSize keep whatever they held before.
            for (int j = 0; j < populationSize; j++) {
              System.arraycopy(newPopulation[j], 0, population[j], 0, GlobalVars.variablePlotsNumber);
            }
            System.arraycopy(newFitness, 0, fitness, 0, populationSize);

            // selectBestFitness must run after the copy. theBest indexes the children, which now
            // sit in population, and increasePopulation may write rows past the copied range.
            selectBestFitness();
            iteration++;

            checkConvergence(currentTime, finalTime);
        } while (!converge);

        // totalIterations adds up generations over all slave rounds. iteration itself restarts at
        // 0 each round.
        totalIterations += iteration;

        // Slaves write no checkpoint here. In MPJ mode the master writes one at the end of
        // masterDistributeLoop, and checkpoint() acts only on rank 0 anyway.
        if (!isMPJExecution()) {
            checkpoint(true);
        }
    }

    /**
     * One-time broadcast of the problem data from rank 0. recvMasterFinalParameters must make the
     * same calls in the same order with the same counts, since Bcast pairs calls by order. Counts
     * are sent before every array whose size the slaves cannot yet know, and each string is sent
     * as its char count followed by its chars.
     */
    private final void sendMasterFinalParameters() {
        int intArrayToExchange[] = new int[1];

        intArrayToExchange[0] = GlobalVars.plotsNumber;
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, 1, MPI.INT, 0); // GlobalVars.plotsNumber

        intArrayToExchange = new int[1];
        intArrayToExchange[0] = GlobalVars.variablePlotsNumber;
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, 1, MPI.INT, 0); // GlobalVars.variablePlotsNumber

        byte byteArrayToExchange[] = new byte[1];

        byteArrayToExchange[0] = GlobalVars.categoriesNumber;
        MPI.COMM_WORLD.Bcast(byteArrayToExchange, 0, 1, MPI.BYTE, 0); // GlobalVars.categoriesNumber

        MPI.COMM_WORLD.Bcast(GlobalVars.categoryMinArea, 0, GlobalVars.categoriesNumber, MPI.FLOAT, 0); // GlobalVars.categoryMinArea
        MPI.COMM_WORLD.Bcast(GlobalVars.categoryMaxArea, 0, GlobalVars.categoriesNumber, MPI.FLOAT, 0); // GlobalVars.categoryMaxArea
        MPI.COMM_WORLD.Bcast(GlobalVars.categoryCompactnessRate, 0, GlobalVars.categoriesNumber, MPI.FLOAT, 0); // GlobalVars.categoryCompactnessRate
        MPI.COMM_WORLD.Bcast(GlobalVars.categoryAptitudRate, 0, GlobalVars.categoriesNumber, MPI.FLOAT, 0); // GlobalVars.categoryAptitudRate

        float floatArrayToExchange[] = new float[1];
        floatArrayToExchange[0] = GlobalVars.categoryMinAreaSum;
        MPI.COMM_WORLD.Bcast(floatArrayToExchange, 0, 1, MPI.FLOAT, 0); // GlobalVars.categoryMinAreaSum

        MPI.COMM_WORLD.Bcast(GlobalVars.categoriesArea, 0, GlobalVars.categoriesNumber, MPI.DOUBLE, 0); // GlobalVars.categoriesArea

        MPI.COMM_WORLD.Bcast(GlobalVars.aptitudes, 0, GlobalVars.plotsNumber * GlobalVars.categoriesNumber, MPI.FLOAT, 0); // GlobalVars.aptitudes

        MPI.COMM_WORLD.Bcast(GlobalVars.area, 0, GlobalVars.plotsNumber, MPI.DOUBLE, 0); // GlobalVars.area
        MPI.COMM_WORLD.Bcast(GlobalVars.perimeter, 0, GlobalVars.plotsNumber, MPI.DOUBLE, 0); // GlobalVars.perimeter
        MPI.COMM_WORLD.Bcast(GlobalVars.initialCat, 0, GlobalVars.plotsNumber, MPI.BYTE, 0); // GlobalVars.initialCat

        intArrayToExchange = new int[1];
        // A single length is sent for both neighbors and neighborsFrontier, so the two arrays must
        // be the same length.
        intArrayToExchange[0] = GlobalVars.neighbors.length;
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, 1, MPI.INT, 0); // GlobalVars.neighbors.length
        MPI.COMM_WORLD.Bcast(GlobalVars.neighbors, 0, intArrayToExchange[0], MPI.INT, 0); // GlobalVars.neighbors

        MPI.COMM_WORLD.Bcast(GlobalVars.neighborsFrontier, 0, intArrayToExchange[0], MPI.DOUBLE, 0); // GlobalVars.neighborsFrontier

        intArrayToExchange = new int[1];
        intArrayToExchange[0] = GlobalVars.neighborsIndex.length;
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, 1, MPI.INT, 0); // GlobalVars.neighborsIndex.length
        MPI.COMM_WORLD.Bcast(GlobalVars.neighborsIndex, 0, intArrayToExchange[0], MPI.INT, 0); // GlobalVars.neighborsIndex

        double doubleArrayToExchange[] = new double[1];
        doubleArrayToExchange[0] = GlobalVars.compactnessRate;
        MPI.COMM_WORLD.Bcast(doubleArrayToExchange, 0, 1, MPI.DOUBLE, 0); // GlobalVars.compactnessRate

        doubleArrayToExchange = new double[1];
        doubleArrayToExchange[0] = GlobalVars.aptitudRate;
        MPI.COMM_WORLD.Bcast(doubleArrayToExchange, 0, 1, MPI.DOUBLE, 0); // GlobalVars.aptitudRate

        // Four ints travel in one broadcast: index 0 is populationSize, 1 originalPopulationSize,
        // 2 maxPopulationSize and 3 the fitness method. The receiver unpacks them by the same
        // positions.
        intArrayToExchange = new int[4];
        intArrayToExchange[0] = populationSize;
        intArrayToExchange[1] = originalPopulationSize;
        intArrayToExchange[2] = maxPopulationSize;
        intArrayToExchange[3] = individualFitnessCalculationMethod;

        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, intArrayToExchange.length, MPI.INT, 0);

        floatArrayToExchange = new float[2];
        floatArrayToExchange[0] = maxTime;
        floatArrayToExchange[1] = mpjExchangeTime;

        MPI.COMM_WORLD.Bcast(floatArrayToExchange, 0, floatArrayToExchange.length, MPI.FLOAT, 0);

        intArrayToExchange = new int[1];
        // toCharArray is called on checkpointFolder, configurationFile, preprocessedSerializable
        // and recoveryFileName, so all four must be non-null on the master here, or a
        // NullPointerException is thrown.
        intArrayToExchange[0] = checkpointFolder.toCharArray().length;
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, intArrayToExchange.length, MPI.INT, 0);

        char charArrayToExchange[] = checkpointFolder.toCharArray();
        MPI.COMM_WORLD.Bcast(charArrayToExchange, 0, charArrayToExchange.length, MPI.CHAR, 0);

        intArrayToExchange = new int[1];
        intArrayToExchange[0] = configurationFile.toCharArray().length;
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, intArrayToExchange.length, MPI.INT, 0);

        charArrayToExchange = configurationFile.toCharArray();
        MPI.COMM_WORLD.Bcast(charArrayToExchange, 0, charArrayToExchange.length, MPI.CHAR, 0);

        intArrayToExchange = new int[1];
        intArrayToExchange[0] = preprocessedSerializable.toCharArray().length;
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, intArrayToExchange.length, MPI.INT, 0);

        charArrayToExchange = preprocessedSerializable.toCharArray();
        MPI.COMM_WORLD.Bcast(charArrayToExchange, 0, charArrayToExchange.length, MPI.CHAR, 0);

        intArrayToExchange = new int[1];
        intArrayToExchange[0] = recoveryFileName.toCharArray().length;
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, intArrayToExchange.length, MPI.INT, 0);

        charArrayToExchange = recoveryFileName.toCharArray();
        MPI.COMM_WORLD.Bcast(charArrayToExchange, 0, charArrayToExchange.length, MPI.CHAR, 0);

    }

    /**
     * Receiving mirror of sendMasterFinalParameters. Each GlobalVars array is allocated from the
     * sizes received just before it, because Bcast fills an existing buffer and cannot create one.
     */
    private final void recvMasterFinalParameters() {
        int intArrayToExchange[] = new int[1];
        
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, 1, MPI.INT, 0); // GlobalVars.plotsNumber
        GlobalVars.plotsNumber = intArrayToExchange[0];
        
        // The one-int buffer is reused; Bcast overwrites its only element.
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, 1, MPI.INT, 0); // GlobalVars.variablePlotsNumber
        GlobalVars.variablePlotsNumber = intArrayToExchange[0];

        byte byteArrayToExchange[] = new byte[1];
        MPI.COMM_WORLD.Bcast(byteArrayToExchange, 0, 1, MPI.BYTE, 0); // GlobalVars.categoriesNumber
        GlobalVars.categoriesNumber = byteArrayToExchange[0];
        
        GlobalVars.categoryMinArea = new float[GlobalVars.categoriesNumber];
        MPI.COMM_WORLD.Bcast(GlobalVars.categoryMinArea, 0, GlobalVars.categoriesNumber, MPI.FLOAT, 0); // GlobalVars.categoryMinArea
        
        GlobalVars.categoryMaxArea = new float[GlobalVars.categoriesNumber];
        MPI.COMM_WORLD.Bcast(GlobalVars.categoryMaxArea, 0, GlobalVars.categoriesNumber, MPI.FLOAT, 0); // GlobalVars.categoryMaxArea
        
        GlobalVars.categoryCompactnessRate = new float[GlobalVars.categoriesNumber];
        MPI.COMM_WORLD.Bcast(GlobalVars.categoryCompactnessRate, 0, GlobalVars.categoriesNumber, MPI.FLOAT, 0); // GlobalVars.categoryCompactnessRate
        
        GlobalVars.categoryAptitudRate = new float[GlobalVars.categoriesNumber];
        MPI.COMM_WORLD.Bcast(GlobalVars.categoryAptitudRate, 0, GlobalVars.categoriesNumber, MPI.FLOAT, 0); // GlobalVars.categoryAptitudRate
        
        float floatArrayToExchange[] = new float[1];
        MPI.COMM_WORLD.Bcast(floatArrayToExchange, 0, 1, MPI.FLOAT, 0); // GlobalVars.categoryMinAreaSum
        GlobalVars.categoryMinAreaSum = floatArrayToExchange[0];
        
        GlobalVars.categoriesArea = new double[GlobalVars.categoriesNumber];
        MPI.COMM_WORLD.Bcast(GlobalVars.categoriesArea, 0, GlobalVars.categoriesNumber, MPI.DOUBLE, 0); // GlobalVars.categoriesArea
        
        GlobalVars.aptitudes = new float[GlobalVars.plotsNumber * GlobalVars.categoriesNumber];
        MPI.COMM_WORLD.Bcast(GlobalVars.aptitudes, 0, GlobalVars.plotsNumber * GlobalVars.categoriesNumber, MPI.FLOAT, 0); // GlobalVars.aptitudes
        
        GlobalVars.area = new double[GlobalVars.plotsNumber];
        MPI.COMM_WORLD.Bcast(GlobalVars.area, 0, GlobalVars.plotsNumber, MPI.DOUBLE, 0); // GlobalVars.area
        
        GlobalVars.perimeter = new double[GlobalVars.plotsNumber];
        MPI.COMM_WORLD.Bcast(GlobalVars.perimeter, 0, GlobalVars.plotsNumber, MPI.DOUBLE, 0); // GlobalVars.perimeter
        
        GlobalVars.initialCat = new byte[GlobalVars.plotsNumber];
        MPI.COMM_WORLD.Bcast(GlobalVars.initialCat, 0, GlobalVars.plotsNumber, MPI.BYTE, 0); // GlobalVars.initialCat
        
        intArrayToExchange = new int[1];
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, 1, MPI.INT, 0); // GlobalVars.neighbors.length
        
        GlobalVars.neighbors = new int[intArrayToExchange[0]];
        MPI.COMM_WORLD.Bcast(GlobalVars.neighbors, 0, intArrayToExchange[0], MPI.INT, 0); // GlobalVars.neighbors
        
        GlobalVars.neighborsFrontier = new double[intArrayToExchange[0]];
        MPI.COMM_WORLD.Bcast(GlobalVars.neighborsFrontier, 0, intArrayToExchange[0], MPI.DOUBLE, 0); // GlobalVars.neighborsFrontier
        
        intArrayToExchange = new int[1];
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, 1, MPI.INT, 0); // GlobalVars.neighborsIndex.length
        
        GlobalVars.neighborsIndex = new int[intArrayToExchange[0]];
        MPI.COMM_WORLD.Bcast(GlobalVars.neighborsIndex, 0, intArrayToExchange[0], MPI.INT, 0); // GlobalVars.neighborsIndex
        
        double doubleArrayToExchange[] = new double[1];
        MPI.COMM_WORLD.Bcast(doubleArrayToExchange, 0, 1, MPI.DOUBLE, 0); // GlobalVars.compactnessRate
        GlobalVars.compactnessRate = doubleArrayToExchange[0];
        
        doubleArrayToExchange = new double[1];
        MPI.COMM_WORLD.Bcast(doubleArrayToExchange, 0, 1, MPI.DOUBLE, 0); // GlobalVars.aptitudRate
        GlobalVars.aptitudRate = doubleArrayToExchange[0];
        
        intArrayToExchange = new int[4];
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, intArrayToExchange.length, MPI.INT, 0);
        
        populationSize = intArrayToExchange[0];
        originalPopulationSize = intArrayToExchange[1];
        maxPopulationSize = intArrayToExchange[2];
        individualFitnessCalculationMethod = intArrayToExchange[3];
        
        float floatArray[] = new float[2];
        MPI.COMM_WORLD.Bcast(floatArray, 0, floatArray.length, MPI.FLOAT, 0);
        
        maxTime = floatArray[0];
        mpjExchangeTime = floatArray[1];
        
        intArrayToExchange = new int[1];
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, intArrayToExchange.length, MPI.INT, 0);
        
        // Each string is rebuilt char by char from the count received just before it. A count of 0
        // yields an empty string.
        char charArrayToExchange[] = new char[intArrayToExchange[0]];
        MPI.COMM_WORLD.Bcast(charArrayToExchange, 0, intArrayToExchange[0], MPI.CHAR, 0);
        
        checkpointFolder = "";
        for (char chars : charArrayToExchange) {
            checkpointFolder += chars;
        }

        intArrayToExchange = new int[1];
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, intArrayToExchange.length, MPI.INT, 0);

        charArrayToExchange = new char[intArrayToExchange[0]];
        MPI.COMM_WORLD.Bcast(charArrayToExchange, 0, intArrayToExchange[0], MPI.CHAR, 0);

        configurationFile = "";
        for (char chars : charArrayToExchange) {
            configurationFile += chars;
        }

        intArrayToExchange = new int[1];
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, intArrayToExchange.length, MPI.INT, 0);

        charArrayToExchange = new char[intArrayToExchange[0]];
        MPI.COMM_WORLD.Bcast(charArrayToExchange, 0, intArrayToExchange[0], MPI.CHAR, 0);

        preprocessedSerializable = "";
        for (char chars : charArrayToExchange) {
            preprocessedSerializable += chars;
        }

        intArrayToExchange = new int[1];
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, intArrayToExchange.length, MPI.INT, 0);

        charArrayToExchange = new char[intArrayToExchange[0]];
        MPI.COMM_WORLD.Bcast(charArrayToExchange, 0, intArrayToExchange[0], MPI.CHAR, 0);

        recoveryFileName = "";
        for (char chars : charArrayToExchange) {
            recoveryFileName += chars;
        }

        
    }

    /**
     * The share size is broadcast every round. The population, when sent, goes point to point:
     * every slave gets the whole population, populationSize gene rows and fitness values each. The
     * two message tags keep genes and fitness values apart for the matching Recv calls.
     * totalFitness is broadcast so that slaves start selection from the master's total.
     */
    private final void sendMasterParameters(boolean sendPopulation) {
        int[] intArrayToExchange = new int[1];

        intArrayToExchange[0] = slaveIndividualsNumber;
        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, 1, MPI.INT, 0);

        if (sendPopulation) {

            double[] doubleArrayToExchange = new double[1];

            doubleArrayToExchange[0] = totalFitness;
            MPI.COMM_WORLD.Bcast(doubleArrayToExchange, 0, 1, MPI.DOUBLE, 0);

            for (int nodeIndex = 1; nodeIndex < MPI.COMM_WORLD.Size(); nodeIndex++) {
                for (int populationIndex = 0; populationIndex < populationSize; populationIndex++) {
                    MPI.COMM_WORLD.Send(population[populationIndex], 0, GlobalVars.variablePlotsNumber, MPI.BYTE, nodeIndex, MPI_POPULATION_MSG);
                    MPI.COMM_WORLD.Send(fitness, populationIndex, 1, MPI.DOUBLE, nodeIndex, MPI_FITNESS_MSG);
                }
            }
        }
    }

    /**
     * The receive count is the slave's own populationSize, reset to originalPopulationSize each
     * round. It matches the number of pairs sent only while the master's populationSize equals
     * that value. The arrays are reallocated at full capacity before every reception.
     */
    private final void recvMasterParameters(boolean recvPopulation) {

        int[] intArrayToExchange = new int[1];

        MPI.COMM_WORLD.Bcast(intArrayToExchange, 0, 1, MPI.INT, 0);

        slaveIndividualsNumber = intArrayToExchange[0];

        if (recvPopulation) {

            population = new byte[maxPopulationSize][GlobalVars.variablePlotsNumber];
            fitness = new double[maxPopulationSize];

            double[] doubleArrayToExchange = new double[1];

            MPI.COMM_WORLD.Bcast(doubleArrayToExchange, 0, 1, MPI.DOUBLE, 0);

            totalFitness = doubleArrayToExchange[0];

            for (int populationIndex = 0; populationIndex < populationSize; populationIndex++) {
                MPI.COMM_WORLD.Recv(population[populationIndex], 0, GlobalVars.variablePlotsNumber, MPI.BYTE, 0, MPI_POPULATION_MSG);
                MPI.COMM_WORLD.Recv(fitness, populationIndex, 1, MPI.DOUBLE, 0, MPI_FITNESS_MSG);
            }
        }
    }

    /**
     * Sends back exactly slaveIndividualsNumber individuals. The first is bestSolution with
     * bestFitnessEver, and the other slaveIndividualsNumber-1 come from the end of the sorted
     * order. The code reads fitness by sorted position but population through indexes, because the
     * sort reorders fitness and indexes together and leaves the rows in place. With a share of 25,
     * that is 1 + 24 individuals.
     */
    private final void sendSlavesResults() {

        int[] indexes = new int[populationSize];

        for (int index = 0; index < populationSize; index++) {
            indexes[index] = index;
        }

        UsefulMethods.quicksort(fitness, 0, populationSize - 1, indexes);

        MPI.COMM_WORLD.Send(bestSolution, 0, GlobalVars.variablePlotsNumber, MPI.BYTE, 0, MPI_POPULATION_MSG);
        MPI.COMM_WORLD.Send(new double[] { bestFitnessEver }, 0, 1, MPI.DOUBLE, 0, MPI_FITNESS_MSG);

        // Arrays.equals compares contents. If the generation's best row is the same as
        // bestSolution, the loop starts at 1, skipping the last sorted entry so the best
        // individual is not sent twice; the count stays at slaveIndividualsNumber-1 either way.
        int index = Arrays.equals(population[theBest], bestSolution) ? 1 : 0;

        for (int populationIndex = index; populationIndex < slaveIndividualsNumber - 1 + index; populationIndex++) {
            MPI.COMM_WORLD.Send(population[indexes[populationSize - (populationIndex + 1)]], 0, GlobalVars.variablePlotsNumber, MPI.BYTE, 0, MPI_POPULATION_MSG);
            MPI.COMM_WORLD.Send(fitness, populationSize - (populationIndex + 1), 1, MPI.DOUBLE, 0, MPI_FITNESS_MSG);
        }

    }

    /**
     * Rows are filled in rank order: with 4 slaves and a share of 25, rank 1 fills rows 0 to 24,
     * rank 2 rows 25 to 49, and so on. If share times slaves is less than populationSize, as with
     * 100 individuals and 3 slaves (33 each), rows 99 onward keep their previous content.
     */
    private final void recvSlavesResults() {

        int populationIndex = 0;

        for (int nodeIndex = 1; nodeIndex < MPI.COMM_WORLD.Size(); nodeIndex++) {
            int counter = 0;
            // It relies on every slave sending exactly slaveIndividualsNumber individuals, so that
            // the message counts match.
            while (counter < slaveIndividualsNumber && populationIndex != populationSize) {
                MPI.COMM_WORLD.Recv(population[populationIndex], 0, GlobalVars.variablePlotsNumber, MPI.BYTE, nodeIndex, MPI_POPULATION_MSG);
                MPI.COMM_WORLD.Recv(fitness, populationIndex, 1, MPI.DOUBLE, nodeIndex, MPI_FITNESS_MSG);
                populationIndex++;
                counter++;
            }
        }
    }

    /**
     * Crea los individuos para la población inicial
     * 
     * @param startIndex
     *            Índice del array donde empezar a guardar los valores
     * @return Fitness total de la nueva población creada
     */
    private final double createIndividuals(int startIndex) {
        double tmpFitness = 0;
        Calendar iterationTime = Calendar.getInstance();

        UsefulMethods.info("genetic_algorithm.progress.individuals_creation");

        // Each thread fills a contiguous slice given by iterations, starting at startIndex, and
        // reports its fitness sum through its own params row. With no threads the current thread
        // fills iterations[0] slots (populationSize on a slave, whose split is not known yet).
        if (enabledProcessors > 0) {
            double[][] params = new double[enabledProcessors][1];
            callables = new ArrayList<Callable<Object>>();
            for (int processIndex = 0; processIndex < enabledProcessors; processIndex++) {
                callables.add(Executors.callable(new GeneralParallelCreatePopulation(startIndex, iterations[processIndex], mutationRate, population, fitness, allowEqualIndividuals, params[processIndex])));
                startIndex += iterations[processIndex];
            }
            try {
                // invokeAll blocks until every task ends. get() turns a failed task into an
                // ExecutionException, which is printed, and the method returns the sum of the
                // tasks added before it.
                futures = pool.invokeAll(callables);

                for (int processIndex = 0; processIndex < enabledProcessors; processIndex++) {
                    futures.get(processIndex).get();
                    tmpFitness += params[processIndex][0];
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        } else {
            double[] params = new double[1];
            GeneralParallelCreatePopulation creationPopulation = new GeneralParallelCreatePopulation(startIndex, iterations == null ? populationSize : iterations[0], mutationRate, population, fitness, allowEqualIndividuals, params);

            creationPopulation.run();

            tmpFitness = params[0];
        }
        UsefulMethods.time(UsefulMethods.getText("genetic_algorithm.progress.individuals_creation.time"), iterationTime);

        UsefulMethods.info("genetic_algorithm.progress.individuals_creation.end");


        return tmpFitness;
    }


    /**
     *  Selección de los mejores padres y generación de nuevos hijos
     * 
     * @param startIndex
     *            Índice del array donde empezar a generar los nuevos individuos
     * @return Fitness total de la nueva población creada
     */
    private final double executeLoop(int startIndex) {
        // bestFitness starts at 0, so the generation's best comes only from the new children. Each
        // task fills its own params row, [0] the fitness sum, [1] the best index as a double and
        // [2] the best fitness, so the tasks never write to a shared slot.
        bestFitness = 0f;

        // Single-thread path: one task builds iterations[0] children from startIndex.
        // increasePopulation calls getIterations over just the extra slots first, so the same code
        // builds only those.
        if (enabledProcessors <= 0) {
            double[] params = new double[3];

            GeneralParallelGeneticOuterLoop geneticOuterLoop = new GeneralParallelGeneticOuterLoop(startIndex, iterations[0], populationSize, crossoverRate, mutationRate, totalFitness, population, fitness, newPopulation, newFitness, allowEqualIndividuals, params);

            geneticOuterLoop.run();

            bestFitness = params[2];
            theBest = Double.valueOf(params[1]).intValue();

            return params[0];

        } else {
            // The rows are merged in task order with a strict comparison, so a tie keeps the
            // earlier task. Example: rows {50, 3, 9.1} and {48, 57, 9.4} give a return of 98,
            // bestFitness 9.4 and theBest 57.
            double[][] params = new double[enabledProcessors][3];

            callables = new ArrayList<Callable<Object>>();

            for (int processIndex = 0; processIndex < enabledProcessors; processIndex++) {
                callables.add(Executors.callable(new GeneralParallelGeneticOuterLoop(startIndex, iterations[processIndex], populationSize, crossoverRate, mutationRate, totalFitness, population, fitness, newPopulation, newFitness, allowEqualIndividuals, params[processIndex])));
                startIndex += iterations[processIndex];

            }

            double tmpFitness = 0;
            try {
                futures = pool.invokeAll(callables);

                for (int processIndex = 0; processIndex < enabledProcessors; processIndex++) {
                    futures.get(processIndex).get();
                    tmpFitness += params[processIndex][0];
                    if (bestFitness < params[processIndex][2]) {
                        bestFitness = params[processIndex][2];
                        theBest = Double.valueOf(params[processIndex][1]).intValue();
                    }
                }
                return tmpFitness;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            return tmpFitness;
        }
    }

    /**
     * Restores a saved run. Setting population here is what makes createPopulation reuse saved
     * individuals instead of creating new ones. The saved iteration count and time become the
     * accumulated totals that checkpoint adds to the new run. checkpointFileNumber moves one past
     * the loaded file, so new checkpoints get the next number.
     */
    @Override
    protected void recoveryCheckpointData(GeneralRecoveryCheckpointData checkpointData) throws PlanningAlgorithmException {

        preprocessedSerializable = checkpointData.getPreprocessedSerializable();
        
        recoveryPreprocesedData(preprocessedSerializable);

        population = checkpointData.getPopulation();
        fitness = checkpointData.getFitness();

        checkpointPopulationNumber = checkpointData.getPopulationSize();
        bestFitnessEver = checkpointData.getBestFitnessEver();
        bestSolution = checkpointData.getBestSolution();
        accomulatedIteration = checkpointData.getIters();
        accomulatedTime = checkpointData.getTime();

        checkpointFileNumber = checkpointData.getCheckpointFileNumber() + 1;

        GeneralRecoveryCheckpointData.showInfo(checkpointData);

    }

    /**
     * Writes a checkpoint only on rank 0 and only when a checkpoint folder is set. If the host
     * name cannot be resolved, the whole rank and host part is left out of the name. The stored
     * time and iteration count include the accumulated values from a recovered run, so a resumed
     * run keeps counting from the saved totals.
     */
    private void checkpoint(boolean isSolution) {
        if (myRank() == 0 && checkpointFolder != null && !checkpointFolder.isEmpty()) {
            final String hostSeparator = "_";
            final String rankPrefix = "rank";

            String checkpointFileName = CHECKPOINT_FILE_NAME + hostSeparator;

            checkpointFileName += checkpointFileNumber + hostSeparator;
            
            try {
                checkpointFileName += rankPrefix + myRank() + hostSeparator + InetAddress.getLocalHost().getHostName() + hostSeparator;
            } catch (UnknownHostException e) {
            }

            Calendar now = Calendar.getInstance();

            checkpointFileName += now.get(Calendar.YEAR) + hostSeparator + (now.get(Calendar.MONTH) + 1) + hostSeparator + now.get(Calendar.DAY_OF_MONTH) + hostSeparator;

            checkpointFileName += now.get(Calendar.HOUR_OF_DAY) + hostSeparator + now.get(Calendar.MINUTE) + hostSeparator + now.get(Calendar.SECOND) + hostSeparator;

            if (isSolution && myRank() == 0) {
                checkpointFileName += "solution";
            } else {
                checkpointFileName += recoveryNumber;
            }

            // The separator is appended to the field itself, so later checkpoints see a folder
            // that already ends with "/".
            if (!checkpointFolder.endsWith("/")) {
                checkpointFolder += "/";
            }

            checkpointFileName += ".serializable";

            final String checkpointPath = checkpointFolder + checkpointFileName;

            final GeneralRecoveryCheckpointData populationData = new GeneralRecoveryCheckpointData(preprocessedSerializable, recoveryFileName, populationSize, originalPopulationSize, maxPopulationSize, iteration, crossoverRate, originalMutationRate, mutationRate, mutationRateReduction, GlobalVars.compactnessRate, GlobalVars.aptitudRate, processors, enabledProcessors, maxTime, increasePopulation, strategyToIncreasePopulation, allowEqualIndividuals, maxFitnessEqualTimesForMutationReduction, recoveryPopulationFile, individualFitnessCalculationMethod, population, fitness, bestFitnessEver, bestSolution, UsefulMethods.getDiffTime(startTime) + accomulatedTime, iteration + accomulatedIteration, checkpointPath, checkpointFileNumber);

            try {

                Calendar time = Calendar.getInstance();

                FileOutputStream fileOut = new FileOutputStream(checkpointPath);
                ObjectOutputStream out = new ObjectOutputStream(fileOut);
                out.writeObject(populationData);
                out.close();
                fileOut.close();

                UsefulMethods.info("Guardando checkpoint en",  checkpointPath + " (" + UsefulMethods.getDiffTime(time) / 1000 + " segundos)");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // recoveryNumber moves on after every attempt, including one whose write failed, so
            // the next file name differs.
            recoveryNumber++;
        }
    }

    /**
     * Busca el mejor valor de fitness y en función de eso toma diferentes acciones
     * 
     * @return El número de veces seguidas que el fitness ha sido el mismo
     */
    private int selectBestFitness() {

        // Three outcomes. A new global best resets the stagnation counter and stores the
        // individual. An improvement only over lastBestFitness resets the counter. Anything else
        // counts as stagnation. When the count reaches the limit, the rate is multiplied by
        // mutationRateReduction: with 0.01, 0.5 and 1000 plots, 0.005 × 1000 = 5 > 1, so 0.005 is
        // kept and the limit doubles. At 0.001 × 1000 = 1 the reduction is refused and
        // increasePopulation runs instead.
        if (bestFitness > bestFitnessEver) {
            bestFitnessEver = bestFitness;
            fitnessEqualTimesForMutation = 0;

            System.arraycopy(population[theBest], 0, bestSolution, 0, GlobalVars.variablePlotsNumber);

        } else if (bestFitness > lastBestFitness) {
            lastBestFitness = bestFitness;
            fitnessEqualTimesForMutation = 0;
        } else {
            fitnessEqualTimesForMutation++;

            if (fitnessEqualTimesForMutation == maxFitnessEqualTimesForMutationReduction) {
                float newMutationRate = mutationRate * mutationRateReduction;

                if ((newMutationRate * GlobalVars.variablePlotsNumber) > 1) {
                    UsefulMethods.info("Aumento MR. De " + mutationRate + " a " + newMutationRate + " = " + Math.round(newMutationRate * GlobalVars.variablePlotsNumber));
                    mutationRate = newMutationRate;
                    maxFitnessEqualTimesForMutationReduction *= 2;
                } else {
                    increasePopulation();
                }
                fitnessEqualTimesForMutation = 0;
            }
        }
        return fitnessEqualTimesForMutation;
    }

    /**
     * Comprueba si el algoritmo ha convergido y muestra información por pantalla si es el caso
     * 
     * @param currentTime El tiempo actual
     * @param finalTime El tiempo de convergencia
     */
    private final void checkConvergence(Calendar currentTime, float finalTime) {

        // converge stays true once set, by time or by increasePopulation reaching the maximum
        // size, so callers that start a new run must clear it first.
        if (converge) {
            return;
        }
        long totalTime = UsefulMethods.getDiffTime(currentTime);

        // The progress line is printed except on rank 0 in MPJ mode. It appears once a minute: the
        // remainder of the elapsed time modulo a minute drops when a minute boundary passes. For
        // example, 59,500 ms gives 59,500, and 60,200 ms gives 200, which is smaller, so the line
        // is logged.
        if (isMPJExecution() && myRank() > 0 || !isMPJExecution()) {

            long ttrest = totalTime % ONE_MINUTE;
            if (ttrest < totalTimeRest) {
                UsefulMethods.info("Nodo " + myRank() + " : " + totalTime / 1000 + " : " + UsefulMethods.getDiffTime(startTime) / 1000 + " : " + bestFitness + " : " + bestFitnessEver + " : " + iteration + " : " + (totalIterations + iteration) + " : " + Math.round(mutationRate * GlobalVars.variablePlotsNumber));
            }
            totalTimeRest = ttrest;

        }

        // Convergence is reached once the elapsed time passes the given limit, expressed in hours.
        converge = totalTime >= finalTime * ONE_HOUR;
    }

    /**
     * Método para incrementar la población
     */
    private final void increasePopulation() {
        // Example with originalPopulationSize 100, populationSize 200 and maxPopulationSize 400:
        // mode 1 gives 300 and mode 2 gives 400. A later doubling to 800 exceeds the maximum, so
        // converge is set and the run ends at the current size.
        int newPopulationSize = 0;

        if (increasePopulation == INCREASE_POPULATION_NONE) {
            return;
        } else if (increasePopulation == INCREASE_POPULATION_ADD_INITIAL_POPULATION) {
            newPopulationSize = originalPopulationSize + populationSize;
        } else if (increasePopulation == INCREASE_POPULATION_DUPLICATE_POPULATION) {
            newPopulationSize = populationSize * 2;
        }

        if (newPopulationSize > maxPopulationSize) {
            UsefulMethods.info("La poblaci\u00ef\u00bf\u00bdn supera la poblaci\u00ef\u00bf\u00bdn m\u00ef\u00bf\u00bdxima");
            converge = true;
            return;
        }


        UsefulMethods.info("Creando individuos para aumentar la poblaci\u00ef\u00bf\u00bdn de " + populationSize + " a " + newPopulationSize);

        // Growth happens only after selectBestFitness refused a further reduction, so the mutation
        // rate goes back to its configured value.
        mutationRate = originalMutationRate;

        // The mutate strategy picks parents at random when the size doubles, and in row order
        // otherwise. The other strategies first split only the extra slots across the threads and
        // fill them from row populationSize. The split is then recomputed for the whole new size.
        if (strategyToIncreasePopulation == STRATEGY_TO_INCREASE_POPULATION_MUTATE_POPULATION) {
            totalFitness += mutatePopulation(newPopulationSize, (populationSize * 2) == newPopulationSize);
        } else {
            enabledProcessors = getIterations(newPopulationSize - populationSize, processors, enabledProcessors, iterations);
            if (strategyToIncreasePopulation == STRATEGY_TO_INCREASE_POPULATION_RANDOM) {
                totalFitness += createIndividuals(populationSize);
            } else if (strategyToIncreasePopulation == STRATEGY_TO_INCREASE_POPULATION_GENERATE_POPULATION){
                totalFitness += executeLoop(populationSize);
            }
        }
        
        enabledProcessors = getIterations(newPopulationSize, processors, enabledProcessors, iterations);
        populationSize = newPopulationSize;

        // printIterationsDistribution ends the process if the new split does not add up to the new
        // populationSize.
        printIterationsDistribution();
        // Doubling the limit means the next growth or rate reduction needs a stagnation twice as
        // long.
        maxFitnessEqualTimesForMutationReduction *= 2;
    }
    

    /**
     * Fills rows populationSize to newPopulationSize-1, each a mutated copy of an existing row,
     * evaluated and passed through checkIndividual. With populationSize 100, newPopulationSize 150
     * and randomChoice false, row 100 copies row 0 and row 149 copies row 49. Returns the fitness
     * sum of the new rows only.
     */
    private final double mutatePopulation(int newPopulationSize, boolean randomChoice) {
        double tmpFitness = 0f;
        
        for (int populationIndex = populationSize; populationIndex < newPopulationSize; populationIndex++) {
            
            int theOne;
            if ( randomChoice ) {
                theOne = Random.nextInt(populationSize);
            } else {
                theOne = (populationIndex - populationSize);
            }
                    
            System.arraycopy(population[theOne], 0, population[populationIndex] , 0, GlobalVars.variablePlotsNumber);
            GeneralGeneticAlgorithmUtils.mutation(population[populationIndex], mutationRate);
            
            // This local newFitness hides the field of the same name; only
            // fitness[populationIndex] is written.
            double newFitness = IndividualFitnessCalculation.getInstance().getIndividualFitness(population[populationIndex]);
            // checkIndividual receives the population with the bounds 0 and populationIndex. Its
            // result, which may differ from the computed fitness, is the value stored and summed.
            newFitness = GeneralGeneticAlgorithmUtils.checkIndividual(population[populationIndex], newFitness, true, population, 0, populationIndex, mutationRate, allowEqualIndividuals);
            fitness[populationIndex] = newFitness; 
            tmpFitness += newFitness;
        }
        
        return tmpFitness;
    }

    /**
     * Runs the subclass's input reading first, because the size check and the split depend on
     * populationSize and processors. It rejects sizes that isOdd reports. It then builds the
     * iterations split and the pool that createIndividuals and executeLoop use.
     */
    @Override
    protected final void initializePrivateParameters() throws GeoAlgorithmExecutionException {

        initializeInputParameters();

        if (isOdd(populationSize)) {
            throw new GeoAlgorithmExecutionException("Errores en los par\u00ef\u00bf\u00bdmetros:\n" + "El tama\u00ef\u00bf\u00bdo de la poblaci\u00ef\u00bf\u00bdn debe ser un n\u00ef\u00bf\u00bdmero par. Ahora es " + populationSize);
        }

        if (processors == 0) {
            iterations = new int[1];
        } else {
            iterations = new int[processors];
        }
        enabledProcessors = getIterations(populationSize, processors, enabledProcessors, iterations);
        pool = processors > 0 ? Executors.newFixedThreadPool(processors) : null;
    }

    @Override
    protected final void printPrivateSetUpInfo() {
        UsefulMethods.info("genetic_algorithm.param.population_size", populationSize);
        UsefulMethods.info("genetic_algorithm.param.population_size.max", maxPopulationSize);
        UsefulMethods.info("genetic_algorithm.param.crossover_rate", crossoverRate);
        UsefulMethods.info("genetic_algorithm.param.mutation_rate", mutationRate);
        UsefulMethods.info("genetic_algorithm.param.max_fitness_equal_times_for_mutation_reduction", maxFitnessEqualTimesForMutationReduction);
        UsefulMethods.info("genetic_algorithm.param.mutation_rate_reduction", mutationRateReduction);
        UsefulMethods.info("general_algorithm.param.individual_fitness_calculation_method", UsefulMethods.getText("general_algorithm.param.individual_fitness_calculation_method." + individualFitnessCalculationMethod) + " (" + individualFitnessCalculationMethod + ")");
        UsefulMethods.info("genetic_algorithm.param.max_time", maxTime);
        UsefulMethods.info("genetic_algorithm.param.increase_population", UsefulMethods.getText("genetic_algorithm.param.increase_population." + increasePopulation));
        // The strategy matters only when growth is enabled, so it is printed only for a positive
        // INCREASE_POPULATION.
        if ( increasePopulation > INCREASE_POPULATION_NONE && increasePopulation < Integer.MAX_VALUE) {
            UsefulMethods.info("genetic_algorithm.param.strategy_to_increase_population", UsefulMethods.getText("genetic_algorithm.param.strategy_to_increase_population." + strategyToIncreasePopulation));
        }
        UsefulMethods.info("genetic_algorithm.param.allow_equal_individuals", allowEqualIndividuals);
        UsefulMethods.info("genetic_algorithm.processors", processors);
        UsefulMethods.info("genetic_algorithm.processors.available", enabledProcessors);
        printIterationsDistribution();
        UsefulMethods.info("genetic_algorithm.param.checkpoints", checkpointFolder);
        UsefulMethods.info("genetic_algorithm.param.mpj.time", mpjExchangeTime);
        UsefulMethods.info("=============================================================================================");
    }

    /**
     * Logs the split, such as "34+33+33 = 100", or iterations[0] alone when no threads are
     * enabled. The process exits with -1 when the split does not add up to populationSize.
     */
    private void printIterationsDistribution() {
        int sum = 0;
        String iters = "";

        UsefulMethods.info("genetic_algorithm.processors.distribution");
        if (enabledProcessors != 0) {
            for (int i = 0; i < enabledProcessors; i++) {
                sum += iterations[i];
                iters += iterations[i];
                if (i < enabledProcessors - 1) {
                    iters += "+";
                }
            }
        } else {
            iters = iterations[0] + "";
            sum = iterations[0];
        }
        UsefulMethods.info(iters + " = " + sum + "\n");

        if (sum != populationSize) {
            UsefulMethods.info("genetic_algorithm.processors.distribution.fail");
            System.exit(-1);
        }
    }

    /**
     * Reads the genetic settings, preferring a per-rank file. "conf/params.properties" on rank 2
     * becomes "conf/params_2.properties": the name is split on dots, every part but the last is
     * joined back, the trailing dot is dropped and "_2." plus the extension is appended. A dot in
     * a folder name survives, so "a.b/c.txt" becomes "a.b/c_2.txt". If that file is missing, the
     * given file is used, and if that is missing too the process exits. Range problems are
     * collected into the returned text, and no exception is thrown for them.
     */
    protected final String initializeLocalParameters(final String configurationFile) throws GeoAlgorithmExecutionException {
        try {
            ConfigurationParametersManager manager = null;

            try {

                String confFile[] = configurationFile.split("\\.");

                String localConfigurationFile = "";
                for (int index = 0; index < confFile.length - 1; index++) {
                    localConfigurationFile += confFile[index] + ".";
                }

                localConfigurationFile = localConfigurationFile.substring(0, localConfigurationFile.length() - 1) + "_" + myRank() + "." + confFile[confFile.length - 1];

                manager = new ConfigurationParametersManager(localConfigurationFile);

                UsefulMethods.info("==================== Leyendo par\u00ef\u00bf\u00bdmetros del archivo: " + localConfigurationFile + " ====================");

            } catch (FileNotFoundException e) {
                try {
                    manager = new ConfigurationParametersManager(configurationFile);
                    UsefulMethods.info("==================== Leyendo par\u00ef\u00bf\u00bdmetros del archivo: " + configurationFile + " ====================");
                } catch (FileNotFoundException e1) {
                    e.printStackTrace();
                    System.exit(-1);
                }
            }

            String messages = "";

            crossoverRate = Float.parseFloat(manager.getParameterAsString(CROSSOVER_RATE));

            if (crossoverRate < 0 || crossoverRate > 1) {
                messages += "La tasa de cruce debe estar entre 0 y 1, ambos inclusive\n";
            }

            originalMutationRate = Float.parseFloat(manager.getParameterAsString(MUTATION_RATE));

            if (originalMutationRate < 0 || originalMutationRate > 1) {
                messages += "La tasa de mutaci\u00ef\u00bf\u00bdn debe estar entre 0 y 1, ambos inclusive\n";
            }

            mutationRate = originalMutationRate;

            maxFitnessEqualTimesForMutationReduction = Integer.parseInt(manager.getParameterAsString(MAX_FITNESS_EQUAL_TIMES_FOR_MUTATION_REDUCTION));

            if (maxFitnessEqualTimesForMutationReduction < 0) {
                messages += "El n\u00ef\u00bf\u00bdmero de veces que el fitness tiene que ser igual para reducir la tasa de mutaci\u00ef\u00bf\u00bdn tiene que ser igual o mayor que 0\n";
            }

            // A configured value of 0 becomes Integer.MAX_VALUE, so the stagnation counter in
            // selectBestFitness practically never reaches the limit.
            if (maxFitnessEqualTimesForMutationReduction == 0) {
                maxFitnessEqualTimesForMutationReduction = Integer.MAX_VALUE;
            }

            mutationRateReduction = Float.parseFloat(manager.getParameterAsString(MUTATION_RATE_REDUCTION));

            if (mutationRateReduction < 0 || mutationRateReduction > 1) {
                messages += "La tasa de reducci\u00ef\u00bf\u00bdn de mutaci\u00ef\u00bf\u00bdn debe estar entre 0 y 1, ambos inclusive\n";
            }

            // PROCESSORS counts the calling thread, so the pool gets one thread fewer: PROCESSORS
            // 4 gives 3 pool threads, and PROCESSORS 1 gives 0, which means no pool and all work
            // in the calling thread.
            processors = Integer.parseInt(manager.getParameterAsString("PROCESSORS")) - 1;
            enabledProcessors = processors;

            if (processors < 0) {
                messages += "El n\u00ef\u00bf\u00bdmero de threads debe ser mayor que 0\n";
            }

            increasePopulation = Integer.parseInt(manager.getParameterAsString(INCREASE_POPULATION));

            if (increasePopulation != INCREASE_POPULATION_NONE && increasePopulation != INCREASE_POPULATION_ADD_INITIAL_POPULATION && increasePopulation != INCREASE_POPULATION_DUPLICATE_POPULATION) {
                messages += "El incremento de la poblaci\u00ef\u00bf\u00bdn s\u00ef\u00bf\u00bdlo puede tomar los valores 0, 1 \u00ef\u00bf\u00bd 2\n";
            }

            strategyToIncreasePopulation = Integer.parseInt(manager.getParameterAsString(STRATEGY_TO_INCREASE_POPULATION));

            if (strategyToIncreasePopulation != STRATEGY_TO_INCREASE_POPULATION_GENERATE_POPULATION && strategyToIncreasePopulation != STRATEGY_TO_INCREASE_POPULATION_MUTATE_POPULATION && strategyToIncreasePopulation != STRATEGY_TO_INCREASE_POPULATION_RANDOM) {
                messages += "La estrategia para el incremento de la poblaci\u00ef\u00bf\u00bdn s\u00ef\u00bf\u00bdlo puede tomar los valores 1, 2 \u00ef\u00bf\u00bd 3\n";
            }

            allowEqualIndividuals = Boolean.parseBoolean(manager.getParameterAsString(ALLOW_EQUAL_INDIVIDUALS));


            return messages;

        } catch (PlanningAlgorithmException e) {
            throw new GeoAlgorithmExecutionException(e.getMessage());
        }
    }

    @SuppressWarnings("unused")
	private void modifyIndividuals() {
        for (int populationIndex = 1; populationIndex < populationSize; populationIndex++) {
            if (Double.isNaN(fitness[populationIndex]) || (!allowEqualIndividuals && !GeneralGeneticAlgorithmUtils.equals(population, 0, populationIndex, population[populationIndex]))) {
                fitness[populationIndex] = GeneralGeneticAlgorithmUtils.checkIndividual(population[populationIndex], fitness[populationIndex], true, population, 0, populationIndex, mutationRate, allowEqualIndividuals);
            }
        }
    }

}
