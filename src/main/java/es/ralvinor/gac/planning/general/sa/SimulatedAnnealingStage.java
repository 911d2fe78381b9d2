package es.ralvinor.gac.planning.general.sa;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.FitnessState;
import es.ralvinor.gac.planning.general.fitness.IndividualFitnessCalculation;
import es.ralvinor.gac.planning.utils.ArrayUtils;
import es.ralvinor.gac.planning.utils.Random;
import es.ralvinor.gac.planning.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

/**
 * Uno de los threads que se crean en el algoritmo paralelo. Se utiliza
 * para paralelizar la fase de evolución, es decir, las etapas en las que
 * se realizan los movimientos. Cada uno de los threads cambia una celda
 * de categoría independientemente de los otros, tras lo cual comprueba
 * si su valor es bueno (o asumible) para pasar el mapa al siguiente
 * estado.
 */
public class SimulatedAnnealingStage implements Runnable {

	/**
	 * Constante Kb del algoritmo.
	 */
	private static double KB = 10e-8;
	
	/**
	 *  Temperatura inicial.
	 */
	private double dTInit;
	
	/**
	 *  Número de movimientos a realizar en cada temperatura. 
	 */
	private int iNMov;
	
	
	/**
	 * Factor para aplicar a la temperatura cuando haya un proceso de unión.
	 */
	double factorUnion;
	
	/**
	 * Solución actual del algoritmo.
	 */
	private byte[] categories;
	
	/**
	 * Estado asociado al individuo.
	 */
	private FitnessState state; 
	
	/**
	 * Array para almacenar los tiempos de ejección de cada PE
	 */
	private long[] time;
	
	/**
	 * ID que se asocia al thread (o núcleo) para el que se ejecuta
	 */
	private int threadID;

	/**
	 * Estados de la simulación
	 */
	private double[] dArea;
	private Double[] dAreaNew;
	private double dOpt, dOptNew;
	private int workPlotIndex;
	private byte catNew;
	private FitnessState stateNew;
	private int[] changeStats;
	private boolean union;

	/**
	 * Constructor de la clase
	 * @param dTInit
	 * @param iNMov
	 * @param factorUnion
	 * @param solution
	 * @param state
	 * @param time
	 * @param id
	 */
	public SimulatedAnnealingStage(double dTInit, int iNMov, double factorUnion, byte[] solution, FitnessState state, long[] time, int id){
		this.dTInit = dTInit;	
		this.iNMov = iNMov;
		this.factorUnion = factorUnion;
		this.categories = solution;
		this.state = state;
		this.time = time;
		this.threadID = id;
		// changeStats needs six entries because diffOpt reads indices 0, 2, 3 and 5.
		this.changeStats = new int[6];
	}

	/**
	 * Método de ejecución del algoritmo
	 */
	@Override
	public void run()
	{
		// Inicialización variables
		Calendar timeStage = Calendar.getInstance();
		stateNew = new FitnessState();

		// Temperatura actual
		double T = this.dTInit;

		// Diferencia de objetivo y probabilidad de aceptación
		double diffOpt=0, probability;
		boolean equilibrioTermico;

		// Inicializacion solucion
		dOpt = IndividualFitnessCalculation.getInstance().getIndividualFitness(categories, state);
		// dArea aliases the state's area array, so it must be refreshed whenever state is
		// replaced, as makeMove does.
		dArea = state.categoriesArea;
		
		// Variables para control del coste computacional
		int numMovimientos = 0, aceptDirecta=0, aceptBoltzmann=0, acept=0, noAcept=0;
		
		Vector<Integer> v = new Vector<Integer>();

		// Ejecución del algoritmo
		equilibrioTermico = false;    
		// The stage always runs exactly iNMov counted moves at the single temperature dTInit; T is
		// never lowered here.
		while (!equilibrioTermico) {
			// Calcular un movimiento	    	
			diffOpt = calcMove();			
			// A move whose objective change is negative infinity ends this stage at once without
			// counting or applying it; the message after the loop reports that case.
			if (diffOpt == Double.NEGATIVE_INFINITY) break; // Solucion no valida

			numMovimientos++;

			// A move that does not lower the objective is always accepted; only worsening moves go
			// through the Metropolis test below.
			if (diffOpt >= 0) {
				acept++;
				aceptDirecta++;
				makeMove();

			} else {

				// Punto 4. Criterio de Metropolis, aceptar la nueva solucion con prob. p
				if(union){
					// When the last move made more plots disappear, the temperature is scaled by
					// factorUnion, so a factor above 1 makes that worsening move easier to accept.
					probability = Math.exp(diffOpt / (KB*T* this.factorUnion)); // Probabilidad 
				}else probability = Math.exp(diffOpt / (KB*T)); // Probabilidad 

				double rd = Random.nextDouble();

				// Example: with KB*T = 1 and diffOpt = -0.5, probability is about 0.61, so the
				// move is kept for about 61% of draws.
				if(rd < probability){
				    aceptBoltzmann++;
					acept++;
					makeMove();
				}else noAcept++;		
			}			 

			// Comprobar si se ha llegado al equilibrio térmico
			equilibrioTermico = testEquilibrioTermico(numMovimientos);
		}

		if (diffOpt == Double.NEGATIVE_INFINITY)
			System.err.println("diffOpt == Double.NEGATIVE_INFINITY");
		
		// Each thread writes only its own slot of the shared time array, so the array must hold at
		// least threadID + 1 entries.
		this.time[this.threadID] = UsefulMethods.getDiffTime(timeStage);		
	}
	
	private double calcMove(){

		int catPrev;
		boolean bValidChange = false;
		TriedPlots triedPlots = new TriedPlots();
		boolean retry = false;
		// Keeps drawing plots until a valid plot and category pair is found; coming round again
		// means the last plot drawn has no valid change, and once every plot has none it gives up.
		do {
			if (retry && triedPlots.markFailed(workPlotIndex) >= GlobalVars.variablePlotsNumber) {
				return Double.NEGATIVE_INFINITY;
			}
			retry = true;
			// Seleccionar aleatoriamente una parcela dentro del mapa
			workPlotIndex = (int) (Random.nextDouble() * GlobalVars.variablePlotsNumber);

			// Seleccionar aleatoriamente una categoría existente distinta de la actual
			catPrev = categories[workPlotIndex]; // Categoria actual

			// Comprobar si el cambio es factible
			if ((dArea[catPrev] - GlobalVars.area[workPlotIndex]) >= (GlobalVars.categoryMinArea[catPrev])){				
				// Comprobar con todas las categorías, no sólo con la mejor
				ArrayList<Byte> nonValidCat = new ArrayList<Byte>(GlobalVars.categoriesNumber); //Categorías no válidas para esa parcela
				do {
					// Once every category has been ruled out for this plot, another plot is drawn.
					if (nonValidCat.size() >= GlobalVars.categoriesNumber){ // Se prueba otra parcela si no quedan categorías posibles para esta
						break;
					}
					// Draws a category index in the range 0 to categoriesNumber - 1.
					catNew =(byte)(Random.nextDouble() * (GlobalVars.categoriesNumber)); // Seleccion aleatoria de la categoria
					// Comprobar si el cambio es factible
					
					if (catNew == catPrev) { // Parcela ya tiene como categoria la seleccionada
						nonValidCat.add(catNew);
					} else {
						if(nonValidCat.contains(catNew))//  Categoria ya se ha intentado asignar y no es solucion
						{
							
						} else {						
							// An aptitude of zero marks the category as not allowed on this plot.
							if(GlobalVars.aptitudes[ArrayUtils.getPosition(workPlotIndex,GlobalVars.categoriesNumber, catNew)] == 0){ // Es solucion no valida del problema
								nonValidCat.add(catNew);
							}else if (dArea[catNew] + GlobalVars.area[workPlotIndex] > GlobalVars.categoryMaxArea[catNew]) { // Excede la superficie maxima de la categoria
								nonValidCat.add(catNew);
							}else{
								bValidChange = true;
							}
						}// if nonValidCat
					}// if !nonValidCat						
				} while (bValidChange == false); // No hay categorias para asignar
			}	
		} while (bValidChange == false); // No hay parcelas con las que obtener solucion	

		// Calcular el incremento del objetivo
		return diffOpt();
	}	
	
	private double diffOpt() {
				
		// Disappeared plots are counted from changeStats before and after the fitness call, which
		// updates changeStats in place; the comparison sets union for the acceptance test.
		int preDesaparecidas = changeStats[0]+changeStats[5]-(changeStats[3] + changeStats[2]); //Parcelas desaparecidas antes del movimiento
		// The candidate result goes into stateNew, so state stays unchanged until makeMove accepts
		// it.
		dOptNew = IndividualFitnessCalculation.getInstance().getNewIndividualFitness(workPlotIndex, catNew, categories, state, stateNew, changeStats);
		int newDesaparecidas = changeStats[0]+changeStats[5]-(changeStats[3] + changeStats[2]); //Parcelas desaparecidas despues del movimiento 
		
		if(newDesaparecidas > preDesaparecidas){
			union = true;
		}else union = false;
		
		
		// Calcular el incremento del objetivo
		Thread.currentThread().getId();
		return dOptNew - dOpt;
	}

	/**
	 * Commits the candidate: the plot's category, the objective and the state are updated together
	 * so they stay consistent.
	 */
	private void makeMove(){
		categories[this.workPlotIndex] = catNew;
		dOpt = dOptNew;
		state.copy(stateNew);
		dArea = state.categoriesArea;
	}

	/**
	 * Determinar si se ha llegado al equilibrio térmico
	 */
	private boolean testEquilibrioTermico(int numMovimientos){
		if (numMovimientos < iNMov) {
			return false;
		} else {
			return true;
		}
	}
}
