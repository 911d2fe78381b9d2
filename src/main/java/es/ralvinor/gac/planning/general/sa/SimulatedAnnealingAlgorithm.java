/*
 * Runs simulated annealing over an assignment of one category byte per variable plot, maximising a
 * fitness value computed by IndividualFitnessCalculation. execute starts either from a random
 * solution or from state restored by recoveryCheckpointData. It then runs temperature stages of
 * iNMov proposed moves, cooling geometrically between stages. Each move goes through calcMove,
 * then diffOpt, then makeMove if accepted; the three hand over the chosen plot, category,
 * candidate fitness and candidate state through shared fields, so makeMove is only meaningful
 * right after calcMove. After every stage the fitness is fully recalculated, a row is written to a
 * log file beside the output layer, and a serialized checkpoint can be saved.
 */
package es.ralvinor.gac.planning.general.sa;

import es.ralvinor.gac.planning.PlanningAlgorithmException;
import es.ralvinor.gac.planning.general.GeneralAlgorithm;
import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.FitnessState;
import es.ralvinor.gac.planning.general.fitness.IndividualFitnessCalculation;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoveryCheckpointData;
import es.ralvinor.gac.planning.general.recovery.sa.SARecoveryCheckpointData;
import es.ralvinor.gac.planning.general.utils.GeneralUtils;
import es.ralvinor.gac.planning.general.utils.NeighborsTools;
import es.ralvinor.gac.planning.utils.ArrayUtils;
import es.ralvinor.gac.planning.utils.Random;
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

/**
 * Abstract: subclasses supply defineCharacteristics and initializeInputParameters, which is
 * expected to fill the protected parameter fields before execute runs.
 */
public abstract class SimulatedAnnealingAlgorithm extends GeneralAlgorithm {

    //general parameters
    private final static String NAME = Sextante.getText("simulated_annealing.name.gui");

    //parameters
    public final static String LIMITS = "LIMITS";
    public final static String TINICIAL = "TINICIAL";
    public final static String NMOVIMIENTOS = "NMOVIMIENTOS";
    public final static String NTEMPERATURAS = "NTEMPERATURAS";
    public final static String CTEENFRIAMIENTO = "CTEENFRIAMIENTO";
    public final static String FACTORUNION = "FACTORUNION";

    //Checkpoint parameters
    protected static final String SAVE_CHECKPOINT = "SAVE_CHECKPOINT";

    //System vars
    protected boolean bSaveCheckpoint;

    protected double dTInit;  //initial temperature
    /**
     * Moves per temperature stage; testEquilibrioTermico closes a stage once this many moves have
     * been counted.
     */
    protected int iNMov;
    /**
     * Stage limit; testEndAnnealing stops once numTemperaturas reaches it.
     */
    protected int iNTemp;
    /**
     * Each stage multiplies the temperature by this, e.g. 100 with 0.9 gives 90, then 81.
     */
    protected double dCte;//cooling constant
    /**
     * Divides into the acceptance exponent when the candidate raised changeStats[5]; a value above
     * 1 brings the negative exponent nearer zero, so such worsening moves are accepted more often.
     */
    protected double factorUnion;

    /**
     * Null until execute builds a random one or a checkpoint restores one; a non-null value makes
     * execute skip initialisation.
     */
    private byte[] solution;// solution
    private double dOpt; //objective function value
    /**
     * Candidate fitness from diffOpt; it becomes dOpt only in makeMove.
     */
    private double dOptNew;
    /**
     * state describes the current solution; stateNew is filled for each candidate and copied into
     * state when the move is accepted.
     */
    private FitnessState state;
    private FitnessState stateNew;
    private double temperature;
    private int numTemperaturas;   //number of temperatures
    /**
     * Per-category area read from state.categoriesArea; it is re-read after every state.copy so it
     * follows the current state.
     */
    private double []dArea;
    //suitability max and min
    private double suitMax;
    private double suitMin;
    private int   workPlotIndex;      // random selected plot
    private byte  workPlotCat;        // actual  plot category
    private byte  catNew;             //candidates results
    private String outputPathAndName;// output path for the log file
    private BufferedWriter bwLog;
    private boolean  []plotsFix;
    private int [] changeStats;
    /**
     * Set by diffOpt for the last evaluated candidate and read when computing its acceptance
     * probability.
     */
    private boolean union;
    private Calendar startTime;
    private long accomulatedTime;//Accumulated time restored from a checkpoint

    @Override
    abstract public void defineCharacteristics();

    abstract protected void initializeInputParameters() throws GeoAlgorithmExecutionException;

    @Override
    protected void initializePrivateParameters() throws GeoAlgorithmExecutionException {
        // All private setup is delegated to the subclass.
        initializeInputParameters();
    }

    @Override
    protected byte[] execute() throws PlanningAlgorithmException {

        //Inicialización del reloj
        startTime = Calendar.getInstance();

        UsefulMethods.info("sa.start");

        //Crear fichero de ouput LOG
        try {
            // The log takes the output layer's path minus its extension, e.g. out.tif gives
            // out.log.
            outputPathAndName = this.getPathAndName();
            File fLog= new File(outputPathAndName+".log");
            try{
                bwLog=new BufferedWriter(new FileWriter(fLog,false));
            }catch (IOException e2) {e2.printStackTrace();}
        } catch (WrongOutputIDException e1) {
            e1.printStackTrace();
        }

        //Validar lista de vecinos
        ArrayList<Integer> alNeighbors=NeighborsTools.toArrayList(GlobalVars.neighbors);
        ArrayList<Double> alNeighborsFrontier=NeighborsTools.toArrayList(GlobalVars.neighborsFrontier);
        // fixNeighbors edits the two lists; the converted arrays are written back to GlobalVars so
        // later reads use the adjusted neighbours.
        NeighborsTools.fixNeighbors(GlobalVars.neighborsIndex,alNeighbors,alNeighborsFrontier);
        GlobalVars.neighbors=NeighborsTools.toArrayInt(alNeighbors);
        GlobalVars.neighborsFrontier=NeighborsTools.toArrayDouble(alNeighborsFrontier);

        //Solucion inicial aleatoria evitando que se salgan de rangos las categorias
        if(solution==null)
        {
            // Filled by getRandomSolution with the area given to each category, then printed.
            double []dAreaAcumulada=new double[GlobalVars.categoriesNumber];
            solution=GeneralUtils.getRandomSolution(dAreaAcumulada);

            UsefulMethods.info("Inicializadas categorias de parcelario");
            GeneralUtils.printSolutionAreas(dAreaAcumulada);

            //Calculo funcion objetivo frontera
            setProgressText(Sextante.getText("sa.progress.calculando_funcion_objetivo"));
            state=new FitnessState();

            // Full, non-incremental evaluation; it fills state, which the incremental calculation
            // later starts from.
            dOpt=IndividualFitnessCalculation.getInstance().getIndividualFitness(solution,state);

            //establecemos la temperatura inicial
            temperature=dTInit;
        }
        
        // One scratch state reused for every candidate.
        stateNew=new FitnessState();
        dArea = state.categoriesArea;

        UsefulMethods.time("sa.time.calculateObjectiveFunction",startTime);

        UsefulMethods.info("Comp: "+state.compactness+" Suit: "+state.suitability+" Opt: "+dOpt);

        try
        {bwLog.write("Comp: "+state.compactness+" Suit: "+state.suitability+" Opt: "+dOpt+"\n");}
        catch(IOException e){System.err.println(e.toString());}

        // Declared outside the loops so the check after the inner loop still sees the last move's
        // value.
        double diffOpt=0;

        //Valor asociado a la constante de Boltzmann
        double KB = 0.0000001;

        //Vector aux para aceptar subvectores (feed back)
        Vector <byte []> vBestSubSolutions = new Vector<byte []>();
        
        //Estadisticas de cambios
        changeStats=new int[6];

        this.setProgressText(Sextante.getText("sa.progress.annealing_stage"));

        UsefulMethods.info("numTemperaturas;"+ "T;" + "aceptDirecta;"+ "aceptBoltzmann;"+ "Comp;"+ "Suit;" +"Opt;"+ "time;" +"errorOpt;" +"spots");
        
        // Space-separated columns matching the per-stage row written as sbResult.
        StringBuffer    sbTableHead = new StringBuffer("n "+"T ");
        sbTableHead.append("aceptDirecta "+ "aceptBoltzmann "+ "Comp "+ "Suit "+ "globalFit "+ "time "+ "spots\n");
        try
        {bwLog.write(sbTableHead.toString());}
        catch(IOException e){System.err.println(e.toString());}
        
        //BUCLE PRINCIPAL (ANNEALING)
        boolean endAnnealing = false;
        // One temperature stage per iteration.
        while (!endAnnealing && !m_Task.isCanceled())
        {
            //Iniciar bucle hasta que alcance el equilibrio termico
            int numMovimientos = 0;
            // Per-stage counters; only the two accept counts reach the log and the end test.
            int aceptDirecta = 0;
            int aceptBoltzmann = 0;
            int acept = 0;
            int noAcept = 0;

            boolean equilibrioTermico = false;
            while (!equilibrioTermico && !m_Task.isCanceled())
            {
                //calculo nueva opt
                diffOpt = this.calcMove();
                // NEGATIVE_INFINITY means no plot has a valid change; the matching check after
                // this loop ends the run too, skipping that stage's log row and checkpoint.
                if(diffOpt == Double .NEGATIVE_INFINITY)
                    break;

                numMovimientos++;
                // A candidate that is not worse is always taken, so the search maximises fitness.
                if(diffOpt >= 0)
                {
                    acept++;
                    aceptDirecta++;
                    this.makeMove();
                }
                else
                {
                    //calculo probabilidad de aceptacion
                    double probability;
                    
                    // Metropolis rule: with diffOpt negative the probability lies between 0 and 1,
                    // e.g. diffOpt -1e-7, T 1 gives exp(-1) ≈ 0.37, and with factorUnion 2
                    // exp(-0.5) ≈ 0.61.
                    if(union)
                        probability = Math.exp(diffOpt / (KB*temperature*factorUnion));
                    else
                        probability = Math.exp(diffOpt / (KB*temperature));

                    if ( Random.nextDouble() < probability)
                    {
                        aceptBoltzmann++;
                        acept++;
                        this.makeMove();
                    }
                    else
                    {
                        noAcept++;
                    }
                }
                // Rejected moves count as well, so each stage is exactly iNMov evaluations unless
                // interrupted.
                equilibrioTermico = this.testEquilibrioTermico(numMovimientos);
            }// while termico

            if(diffOpt == Double .NEGATIVE_INFINITY)
            {
                System.err.println("diffOpt == Double.NEGATIVE_INFINITY");
                break;
            }
            
            //Recalcular la función objetivo completa para controlar el error acumulado
            FitnessState stateStage=new FitnessState();
            // Fresh full evaluation, used to measure drift in the incrementally updated dOpt.
            double dOptFull=IndividualFitnessCalculation.getInstance().getIndividualFitness(solution,stateStage);//calculo funcion objetivo

            UsefulMethods.info(numTemperaturas
                    +";"+temperature
                    +";"+aceptDirecta+";"+aceptBoltzmann
                    +";"+stateStage.compactness
                    +";"+stateStage.suitability
                    +";"+dOpt
                    +";"+UsefulMethods.getDiffTime(startTime)
                    +";"+(dOpt-dOptFull)+";"+stateStage.htSpots.size());

            // Only a drift of more than 0.01 with dOpt above the full value is reported; dOpt
            // keeps its incremental value while state is replaced by the full recalculation.
            if((dOpt-dOptFull)>0.01)
            {
            	System.err.println("dOpt= "+dOpt+" diffOpt= "+(dOpt-dOptFull)+" rel= "+((dOpt-dOptFull)/dOpt));
            }
            
            //backup
            state.copy(stateStage);
            
            StringBuffer    sbResult = new StringBuffer(numTemperaturas+" "+temperature+" "+aceptDirecta+" "+aceptBoltzmann+" "+stateStage.compactness
        			+" "+stateStage.suitability+" "+dOpt+" "+UsefulMethods.getDiffTime(startTime)+" "+state.htSpots.size()+"\n");
        	try
        	{bwLog.write(sbResult.toString());}
        	catch(IOException e){System.err.println(e.toString());}

            //calculo nueva temp.
            temperature = this.nuevaT(temperature);
            // Incremented after cooling, so the end test and checkpoint name use the number of
            // completed stages.
            numTemperaturas++;

            endAnnealing = this.testEndAnnealing(temperature, dOpt, numTemperaturas, aceptDirecta, aceptBoltzmann, numMovimientos);

            // Written after every stage; the stage that ends the run is saved with the .result
            // suffix.
            if ( bSaveCheckpoint )
            {
                checkpoint(endAnnealing);
            }
        }// while principal

        try
        {
            // The log is closed here, after the annealing loop.
            bwLog.write(UsefulMethods.time("planning.finish.total_time",startTime));
            bwLog.close();
        }catch (IOException e) {e.printStackTrace();}

        this.setProgressText(Sextante.getText("sa.progess.saving"));

        // The working array itself is returned, not a copy.
        return solution;
    }

    /**
     * Checks run in order: cancellation, zero temperature or fitness equal to 1.0, a stage with no
     * accepted move, then the stage limit; progress is updated only when the run continues.
     */
    private boolean testEndAnnealing(double t, double opt,int numTemperaturas, int aceptDirecta, int aceptBoltzmann, int numMovimientos)
    {
        //Criterios de parada
        if(m_Task.isCanceled())
        {
            UsefulMethods.info("sa.fin.cancelado");

            return true;
        }
        else if(t==0||opt==1.0)
        {
            UsefulMethods.info("sa.fin.imposible_comtinuar");
 
            return true;
        }
        else if(aceptDirecta==0 && aceptBoltzmann==0)
        {
            UsefulMethods.info("sa.fin.no_evoluciona");

            return true;
        }
        else if(numTemperaturas >= iNTemp)
        {
            UsefulMethods.info("sa.fin.numTemperaturas",numTemperaturas);
            return true;
        }
        this.setProgress(numTemperaturas, iNTemp);//setea la barra de progreso
        return false;
    }

    /*calculo nueva temperatura */
    private double nuevaT(double t)
    {

        // Geometric cooling, e.g. T 50 with dCte 0.95 gives 47.5.
        return t*dCte;
    }

    private boolean testEquilibrioTermico(int numMovimientos)
    {
        // Called after the counter is incremented, so a stage always has at least one move even
        // with iNMov at 0.
        if (numMovimientos < iNMov)
            return false;
        return true;
    }

    /**
     *  CALCULA EL NUEVO OPT POSIBLE
     *
     * @return double 'diffOpt'
     */
    private double calcMove()
    {
        boolean bValidChange;
        TriedPlots triedPlots=new TriedPlots();
        boolean retry=false;
        
        // Draws plots until one has a valid move; retry is false on the first pass because
        // workPlotIndex then still holds the previous move's plot, which must not be marked as
        // failed.
        do
        {
            bValidChange=false;
            //Coming round again means the last plot drawn has no valid change; once every plot
            //has none, the search gives up
            if(retry && triedPlots.markFailed(workPlotIndex) >= GlobalVars.variablePlotsNumber)
                return Double.NEGATIVE_INFINITY;
            retry=true;

            // Uniform over the variable plots only, index 0 to variablePlotsNumber-1.
            workPlotIndex=(int)(Random.nextDouble()*GlobalVars.variablePlotsNumber);
            int catPrev=solution[workPlotIndex];

            //El área de esa categoría menos el área de la parcela tiene que ser mayor que el
            //Área mínima aceptada para esa categoría
            if((dArea[catPrev]-GlobalVars.area[workPlotIndex])<GlobalVars.categoryMinArea[catPrev])
                continue;

            // Categories already rejected for this plot; once it has categoriesNumber entries the
            // plot is abandoned.
            ArrayList <Byte> nonValidCat=new ArrayList<Byte>(GlobalVars.categoriesNumber);

            do
            {
                //Si las categorías disponibles queda vacío
                if(nonValidCat.size()>=GlobalVars.categoriesNumber)
                {
                    // Leaves bValidChange false, so the outer loop marks this plot failed and
                    // draws another.
                    break;
                }

                // Uniform category index in 0 to categoriesNumber-1.
                catNew=(byte)(Random.nextDouble() * GlobalVars.categoriesNumber) ;

                if(catNew==catPrev)
                {
                    nonValidCat.add(catNew);
                    continue;
                }

                //Categoria que ya evaluamos que no sirve
                if(nonValidCat.contains(catNew))
                    continue;

                //Comprobar que no asignamos una categoría imposible (aptitud = 0)
                if(GlobalVars.aptitudes[ArrayUtils.getPosition(workPlotIndex, GlobalVars.categoriesNumber, catNew)] == 0)
                {
                    nonValidCat.add(catNew);
                    continue;
                }

                //El área de essa categoría más el área de la parcela debe ser menor que
                //el Área máxima aceptada para esa categoría
                if((dArea[catNew] + GlobalVars.area[workPlotIndex]) > GlobalVars.categoryMaxArea[catNew])
                {
                    nonValidCat.add(catNew);
                    continue;
                }

                // Removing the plot keeps the old category at or above its minimum, and adding it
                // keeps the new one within its maximum.
                bValidChange=true;

            }while(!bValidChange);

        }while(!bValidChange);

        // Evaluates the pair left in workPlotIndex and catNew.
        return diffOpt();
    }

    /**
     * @return diff Opt  opt nueva - opt actual
     */
    private double diffOpt()
    {
        //Guarda los criterios de union antes de realizar la modificación
        int preUnionStat = changeStats[5];
        
        //Cargar funcion objetivo adaptada
        dOptNew=IndividualFitnessCalculation.getInstance().getNewIndividualFitness(workPlotIndex,catNew,solution,state,stateNew,changeStats);
        
        //Si hemos caculado todo con un algoritmo optimizado, para estar seguro perdemos un poco de tiempo
        //y calcularemos todo el state completo con el calculo general de la función objetivo
        //comprobando que las estadisticas generales cuadran con las que hemos calculado para poder seguir.
        boolean debug=false;
        if(debug)
        {
        	FitnessState stateFull=new FitnessState();
        
        	byte [] individualNew=solution.clone();
        	individualNew[workPlotIndex]=catNew;
        
        	double dOptFull=IndividualFitnessCalculation.getInstance().getIndividualFitness(individualNew,stateFull);

        	if(Math.abs(dOptNew-dOptFull)>1E-14)
        	{
        		System.err.println("diffOpt= "+(dOptNew-dOpt)+" diff(dOptNew)= "+(dOptNew-dOptFull)+" rel= "+((dOptNew-dOptFull)/(dOptNew-dOpt)));

        		if(!stateNew.htSpots.isEmpty())
        			FitnessState.spotsCompare(stateNew, stateFull);
        	}
        }        

        
        //Se marca si esta modificación ha incrementado los criterios de unión
        if(changeStats[5]>preUnionStat)
            union=true;
        else
                union=false;

        // Positive when the candidate improves on the current fitness.
        return dOptNew-dOpt;
    } 
      
    private void makeMove()
    {
            // Uses the plot, category, fitness and stateNew left by the last calcMove, so it must
            // not be called without a fresh calcMove.
            solution[workPlotIndex]=catNew;
            dOpt=dOptNew;
            
            state.copy(stateNew);
            
            dArea = state.categoriesArea;
    }


    /**
     * Copy of the firs initialization
     *
     * @return byte []
     */
    private byte [] getInitialCategories()
    {
        byte [] categorias =new byte[GlobalVars.variablePlotsNumber];

        System.arraycopy(GlobalVars.initialCat,0,categorias,0,GlobalVars.variablePlotsNumber);
        return categorias;
    }

    @Override
    protected void printPrivateSetUpInfo() 
    {      		
		// Logs the effective parameters, including those restored from a checkpoint.
		UsefulMethods.info("sa.param.initial_temp",dTInit);
		UsefulMethods.info("sa.param.number_movements",iNMov);
		UsefulMethods.info("sa.param.number_temp",iNTemp);
		UsefulMethods.info("sa.param.cooling_constant",dCte);
		UsefulMethods.info("sa.param.factor_union",factorUnion);
		UsefulMethods.info("general.param.save_checkpoint",bSaveCheckpoint);
		UsefulMethods.info("general.param.save_output",bSaveOutputLayer);
		UsefulMethods.info("general_algorithm.param.individual_fitness_calculation_method",UsefulMethods.getText("general_algorithm.param.individual_fitness_calculation_method."+individualFitnessCalculationMethod)+" ("+individualFitnessCalculationMethod+")");
    }

    @Override
    protected void recoveryCheckpointData(GeneralRecoveryCheckpointData checkpointData) throws PlanningAlgorithmException
    {
        // Only SA checkpoint data is accepted; any other subclass fails this cast.
        SARecoveryCheckpointData saCheckpointData=(SARecoveryCheckpointData)checkpointData;
        
        //Standard initialization
    	preprocessedSerializable=saCheckpointData.getPreprocessedSerializable();
        recoveryPreprocesedData(preprocessedSerializable);
        
        //SA initialization
        temperature=saCheckpointData.getTemperature();
        // Restored values replace those read from the input parameters; dTInit is not restored, so
        // the saved temperature is where cooling resumes.
        iNMov=saCheckpointData.getMaxNumMov();
        iNTemp=saCheckpointData.getMaxNumTemp();
        dCte=saCheckpointData.getCoolingCte();
        factorUnion=saCheckpointData.getUnionFactor();

        //SA statictics
        solution=saCheckpointData.getBestSolution();
        dOpt=saCheckpointData.getSAFitness();
        // A non-null solution here makes execute keep this state and temperature instead of
        // reinitialising.
        state=saCheckpointData.getSAState();

        // Counting continues, so iNTemp limits the total number of stages across resumed runs.
        numTemperaturas=saCheckpointData.getIteration();
        // Added to this run's elapsed time when the next checkpoint is written.
        accomulatedTime=checkpointData.getTime();

        // Later checkpoints continue the file numbering from the restored one.
        checkpointFileNumber=saCheckpointData.getCheckpointFileNumber()+1;

        GeneralRecoveryCheckpointData.showInfo(saCheckpointData);
    }

    private void checkpoint(boolean isSolution) 
    {
        String checkpointFileName="";
        
        checkpointFileName+=this.outputPathAndName;
          
        //.result para el último checkpoint
        //.numTemperaturas.checkpoint en cualquier otro caso
        if(isSolution)
            checkpointFileName+=".result";
        else
        	checkpointFileName+="."+numTemperaturas+".checkpoint";
        
    	// The same value is passed for processors and enabledProcessors.
    	int processors=1;
    	int enabledProcessors=processors;
        
        // Elapsed time is this run's time plus the restored accumulated time; numTemperaturas
        // fills several iteration slots.
        SARecoveryCheckpointData recoveryData = new SARecoveryCheckpointData(preprocessedSerializable,
        		checkpointFileName,numTemperaturas,
        		GlobalVars.compactnessRate,GlobalVars.aptitudRate,processors,enabledProcessors,individualFitnessCalculationMethod,
        		solution,UsefulMethods.getDiffTime(startTime)+accomulatedTime,numTemperaturas,checkpointFileName,numTemperaturas,temperature,iNMov,iNTemp,dCte,factorUnion,dOpt,state);
        
        try
        {
            Calendar time=Calendar.getInstance();
            
            // Java serialization of the whole record; an IOException is only printed and annealing
            // carries on.
            FileOutputStream fileOut = new FileOutputStream(checkpointFileName);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(recoveryData);
            out.close();
            fileOut.close();
            
            UsefulMethods.info("Guardando checkpoint en",checkpointFileName+" ("+(UsefulMethods.getDiffTime(time)/1000)+" segundos)");
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }
    
    private String getPathAndName() throws WrongOutputIDException 
    {
        String pathAndName=null;
        String out=this.m_OutputObjects.getOutput("OUTPUT_LAYER").getOutputChannel().getAsCommandLineParameter();
        // Cuts at the last dot, e.g. /data/run.tif gives /data/run; with no dot the string is kept
        // whole.
        int pointIndex=out.lastIndexOf(".");
        
        if(pointIndex<0)    pathAndName=out;
        else                pathAndName=out.substring(0,pointIndex);
    	
        return pathAndName;
    }
}
