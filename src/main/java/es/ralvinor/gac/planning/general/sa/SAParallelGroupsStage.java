package es.ralvinor.gac.planning.general.sa;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.FitnessState;
import es.ralvinor.gac.planning.general.fitnessParallel.ClusterFitnessCalculation;
import es.ralvinor.gac.planning.utils.ArrayUtils;
import es.ralvinor.gac.planning.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

public class SAParallelGroupsStage implements Runnable {
	/**
	 * Scales the Boltzmann exponent: diffOpt=-0.0001 at T=1000 gives exp(-1), about 0.37
	 * acceptance.
	 */
	private static double KB = 0.0000001;
	private byte[] initialStageCat;
	private double stageT;
	private int iNMov;
	private Double[] categoriesArea;
	private int[] plotsGroup;
	/** Number of variable plots in this worker's group, counted when the stage starts. */
	private int groupPlots;
	private byte[] categories;
	private double[] groupState;
	private long[] time;
	private final int threadID;
	Random rand;
	private double dOpt;
	private double dOptNew;
	private int workPlotIndex;
	private byte catNew;
	private FitnessState groupFitnessState;
	private FitnessState groupFitnessStateNew;
	
	public SAParallelGroupsStage(byte[] initialStageCat,
			double stageT, int iNMov,
			Double[] categoriesArea,
			int[] plotsCluster,
			ArrayList<Integer> clustersList,
			int[] plotsGroup,
			byte[] solution,
			double[] groupState,
			long[] time,
			int id) {
		
		this.initialStageCat = initialStageCat;
		this.stageT = stageT;
		this.iNMov = iNMov;
		this.categoriesArea = categoriesArea;
		this.plotsGroup = plotsGroup;
		// categories is this worker's row in the caller's solution array, and results are returned
		// through it.
		this.categories = solution;
		this.groupState = groupState;
		this.time = time;
		this.threadID = id;
		this.rand = new Random();
		
		groupFitnessState = new FitnessState();
		groupFitnessStateNew = new FitnessState();
	}
	
	@Override
	public void run() {
		Calendar timeStage = Calendar.getInstance();
		
		//Calcular f() inicial
		System.arraycopy(initialStageCat, 0, categories, 0, GlobalVars.variablePlotsNumber);
		
		// Fitness covers only this worker's group, via threadID; it is computed before any moves
		// so diffOpt compares against it.
		dOpt = getGroupFitness();
		double T = stageT;
		
		double dOptEvo;
		int numMovimientos = 0;
		int aceptDirecta = 0;
		int aceptBoltzmann = 0;
		int acept = 0;
		int noAcept = 0;
		double diffOpt = 0;
		
		new Vector<Double>();
		//Bucle para cada temperatura; a group owning no variable plot makes no move
		groupPlots = 0;
		for (int p = 0; p < GlobalVars.variablePlotsNumber; p++)
			if (plotsGroup[p] == threadID)
				groupPlots++;
		boolean equilibrioTermico = groupPlots == 0;
		while(!equilibrioTermico){
			//Terminar si no se puede continuar
			diffOpt = calcMove();
			// calcMove returns this value when no plot of this group has a valid move.
			if (diffOpt == Double.NEGATIVE_INFINITY)
				break;
	
			numMovimientos ++;
			
			//Definir probabilidad
			if (diffOpt >= 0) {
				//Aceptación directa si el cambio mejora la función objetivo
				boolean sucess = makeMove();
				if (sucess) {
					acept++;
					aceptDirecta++;
				}
			}
			else{
				//Aceptación de Boltzmann
				double probability = Math.exp(diffOpt / (KB * T));
				double rd = rand.nextDouble();
				if (rd < probability){
					boolean sucess = makeMove();
					if (sucess) {
						aceptBoltzmann++;
						acept++;
					}
				}
				else
					noAcept++;
			}
			
			//Equilibrio térmico
			equilibrioTermico = testEquilibrioTermico(numMovimientos);
		}
		
		if (diffOpt == Double.NEGATIVE_INFINITY)
			System.err.println("diffOpt == Double.NEGATIVE_INFINITY");
		dOptEvo = dOpt;
		
		// Recomputed from scratch; dOptEvo holds the incrementally tracked value, and the logged
		// errEvo measures the drift between the two.
		dOpt = getGroupFitness();
		
		groupState[0] = dOpt;
		time[threadID] = UsefulMethods.getDiffTime(timeStage);
		UsefulMethods.info("Thread: " + threadID + " time: " + time[threadID] + " Opt: " + dOpt +
				" errEvo: " + (1-dOptEvo/dOpt) + " aceptDirecta: " + aceptDirecta +
				" aceptBoltzmann: " + aceptBoltzmann);
	}
	
	/**
	 * Comprueba si el número de movimientos aceptados y rechazados alcanza
	 * el valor fijado para el equilibrio térmico
	 * @param numMovimientos
	 * @return boolean
	 */
	private boolean testEquilibrioTermico(int numMovimientos){
		if(numMovimientos < iNMov)
			return false;
		return true;
	}
	
	private double getGroupFitness(){
		return ClusterFitnessCalculation.getInstance().
				getClusterFitness(categories, plotsGroup, threadID, groupFitnessState);
	}
	
	/**
	 * Elige un elemento aleatorio del grupo y una categoría nueva
	 * con aptitud no nula para el elemento
	 * @return diferencia de funcion objetivo
	 */
	private double calcMove() {
		boolean bValidChange = false;
		int catPrev;
		TriedPlots exhausted = new TriedPlots();
		int exhaustedCount = 0;
		// Loops until a valid move exists; if none of this group's plots has another category
		// with nonzero aptitude, it returns Double.NEGATIVE_INFINITY.
		while(exhaustedCount < groupPlots){
			// Draws over all variable plots and discards those of other groups, so small groups
			// take many draws per move.
			workPlotIndex = (int) (rand.nextDouble() * GlobalVars.variablePlotsNumber);
			// Solo se consideran parcelas de mi grupo
			if (plotsGroup[workPlotIndex] == threadID) {
				catPrev = categories[workPlotIndex];
				ArrayList<Byte> nonValidCat = new ArrayList<Byte>(GlobalVars.categoriesNumber); 
				while (nonValidCat.size() < GlobalVars.categoriesNumber) {
					catNew = (byte)(rand.nextDouble() * GlobalVars.categoriesNumber);
					// La celda ya tiene la categoría catNew
					if (catNew == catPrev)
						nonValidCat.add(catNew);
					else if (!nonValidCat.contains(catNew)){
						// Descartar categorías con aptitud nula
						if ( GlobalVars.aptitudes[ArrayUtils.getPosition(workPlotIndex, GlobalVars.categoriesNumber, catNew)] == 0 )
							nonValidCat.add(catNew);
						else
							bValidChange = true;
					}
					if (bValidChange)
						break;
				}
				if (bValidChange)
					return diffOpt();
				exhaustedCount = exhausted.markFailed(workPlotIndex);
			}
		}
		return Double.NEGATIVE_INFINITY;
	}
	
	/**
	 * Calcula para los valores actuales de
	 * los miembros de la clase la funcion
	 * objetivo
	 * @return diferencia de funcion objetivo
	 */
	private double diffOpt() {
		// Evaluates the change against groupFitnessState without changing it; makeMove copies the
		// new state only if the move is accepted.
		dOptNew = ClusterFitnessCalculation.getInstance().getNewClusterFitness(workPlotIndex, catNew, categories, groupFitnessState, groupFitnessStateNew, null);
		return dOptNew - dOpt;
	}
	
	/**
	 * Guarda el nuevo valor en la lista de categorías
	 * @return si se logro hacer el cambio
	 */
	private boolean makeMove() {
		if (testAreaLimits()) {
			categories[workPlotIndex] = catNew;
			dOpt = dOptNew;
			groupFitnessState.copy(groupFitnessStateNew);
			return true;
		}

		return false;
	}
	
	/**
	 * Comprueba que los cambios en los vectores de area y area teórica
	 * esten sujetos a los límites establecidos
	 * @return si se puede valor área a categoria y quitar area a categoría original
	 */	
	private boolean testAreaLimits(){
		// Locks the array shared by all workers, so the check and the two updates happen together
		// for each move.
		synchronized (this.categoriesArea) {
			// Strict bounds: a move that would land exactly on a maximum or minimum area is
			// refused.
			if (this.categoriesArea[catNew] + GlobalVars.area[workPlotIndex] < GlobalVars.categoryMaxArea[catNew] &&
					this.categoriesArea[categories[workPlotIndex]] - GlobalVars.area[workPlotIndex] > GlobalVars.categoryMinArea[categories[workPlotIndex]]) {
				this.categoriesArea[catNew] += GlobalVars.area[workPlotIndex];
				this.categoriesArea[categories[workPlotIndex]] -= GlobalVars.area[workPlotIndex];
				return true;
			}
			else
				return false;
		}
	}
	
	/**
	 * Comprueba que los cambios en los vectores de area y area teórica
	 * esten sujetos a los límites establecidos
	 * @return si se puede valor área a categoria y quitar area a categoría original
	 */	
	private static boolean testAreaLimits(double[] categoriesArea, int catPre, int catNew, int workPlotIndex){
		if (categoriesArea[catNew] + GlobalVars.area[workPlotIndex] < GlobalVars.categoryMaxArea[catNew] &&
				categoriesArea[catPre] - GlobalVars.area[workPlotIndex] > GlobalVars.categoryMinArea[catPre]) {
			categoriesArea[catNew] += GlobalVars.area[workPlotIndex];
			categoriesArea[catPre] -= GlobalVars.area[workPlotIndex];
			return true;
		}
		else
			return false;
	}
}
