package es.ralvinor.gac.planning.general.fitnessParallel;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.general.fitness.FitnessState;
import es.ralvinor.gac.planning.general.fitness.SpotState;
import es.ralvinor.gac.planning.utils.ArrayUtils;
import es.ralvinor.gac.planning.utils.Random;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Cálculo del fitness de los clusters a partir de las manchas que forman sus parcelas
 */
public class ClusterFitnessBySpot extends AbstractClusterFitnessCalculation {

	/**
	 * Función encargada de devolver el fitness de un cluster con un único cambio de categoria
	 * 
	 * @param plot Parcela a modificar 
	 * @param newCat Nueva categoria de la parcela
	 * @param individual Genoma del cluster
	 * @param estadoAnt Objeto que almacena los datos del estado anterior de la funcion de evaluación
	 * @param estadoNuevo Objeto que almacena los datos del estado nuevo de la funcion de evaluación (recibe como parámetro para devolver los datos)
	 * @param statsCount Array que almacena estadisticas sobre la posible optimización del algoritmo
	 * @return el valor del fitness del nuevo cluster
	 */
	public final double getNewClusterFitness(int plot,byte newCat,byte individual[],FitnessState estadoAnt,FitnessState estadoNuevo,int[] statsCount) {
		//Inicializamos la estructura nueva a partir de la estructura anterior
		double catAreaNew[] = estadoAnt.categoriesArea.clone();
		double catAreaAptitudNew[] = estadoAnt.categoriesAreaAptitud.clone();
		double catAptitudNew[] = estadoAnt.categoriesAptitud.clone();
		int plotsSpotNew[] = estadoAnt.plotsSpot.clone();
		// Every per-state structure is cloned so the old FitnessState stays untouched and can
		// still be used if this move is rejected. The Hashtable clone copies only the table, so
		// SpotState objects are shared until they are replaced with new ones below.
		Hashtable<Integer, SpotState> htSpotsNew = (Hashtable<Integer, SpotState>)estadoAnt.htSpots.clone(); 
		
		byte preCat = individual[plot];
		byte individualNew[] = individual.clone();
		individualNew[plot]=newCat;

		//calculamos la posible variación de aptitud
		catAreaNew[preCat]=catAreaNew[preCat]-GlobalVars.area[plot];
		catAreaNew[newCat]=catAreaNew[newCat]+GlobalVars.area[plot];
		catAreaAptitudNew[preCat]=catAreaAptitudNew[preCat]-GlobalVars.area[plot];
		catAreaAptitudNew[newCat]=catAreaAptitudNew[newCat]+GlobalVars.area[plot];
		// Aptitudes are indexed per plot and category through ArrayUtils.getPosition, so only the
		// two categories involved in the move change their sums.
		catAptitudNew[preCat]=catAptitudNew[preCat]-GlobalVars.aptitudes[ArrayUtils.getPosition(plot, GlobalVars.categoriesNumber,preCat)];
		catAptitudNew[newCat]=catAptitudNew[newCat]+GlobalVars.aptitudes[ArrayUtils.getPosition(plot, GlobalVars.categoriesNumber,newCat)];
		
		//calculamos la posible variación de compacidad
		Integer preSpotId = estadoAnt.plotsSpot[plot];
		Integer newSpotId = null;
		
		// Marks plots already rebuilt in this call, so a component reached from two sides of the
		// changed plot is flood-filled only once.
		boolean[] plotsSpotNewSet = new boolean[GlobalVars.plotsNumber];
		// soleSpot stays true only if no neighbour shared the old category. In that case the plot
		// was a spot by itself and its old spot must be dropped.
		boolean soleSpot=true;	//parcela independiente
		// isolatedSpot stays true only if no neighbour has the new category. The plot then needs a
		// brand-new spot of its own.
		boolean isolatedSpot=true;//mancha independiente (sin vecinos de la nueva categoría)
		//Nos movemos por los vecinos viendo como afectaría a la compacidad 
		for (int n=GlobalVars.neighborsIndex[plot]; n<GlobalVars.neighborsIndex[plot+1]; n++) {
			int neighbor = GlobalVars.neighbors[n];
			// Neighbour categories come from the old genome. The plot itself is read from
			// individualNew during propagation, so it is never pulled back into its old spot.
			byte nbCat = getCategory(individual,neighbor);
			if(nbCat==preCat){
				//mancha en la que estoy
				if(soleSpot){
					//la primera mancha vecina se reconstruye conservando el id anterior
					plotsSpotNewSet[neighbor]=true;
					// The first old-category neighbour keeps preSpotId and the whole spot is
					// rebuilt from it. This is needed because removing the plot may have split the
					// old spot.
					htSpotsNew.remove(preSpotId);
					htSpotsNew.put(preSpotId,new SpotState(preSpotId,  nbCat,  GlobalVars.area[neighbor], GlobalVars.perimeter[neighbor]));
					setNeibourSpot(neighbor,preSpotId,individualNew,plotsSpotNewSet,plotsSpotNew,htSpotsNew);
					
					if (statsCount!= null)statsCount[1]++;
				}else if(!plotsSpotNewSet[neighbor]){
					//generar nuevo spot
					Integer newNeigbourSpotId = this.getNewSpotId(htSpotsNew);						
					plotsSpotNew[neighbor] = newNeigbourSpotId;
					plotsSpotNewSet[neighbor]=true;	//utilizado para no volver a entrar en un mismo spot
					SpotState ss = new SpotState(newNeigbourSpotId, nbCat,GlobalVars.area[neighbor],GlobalVars.perimeter[neighbor]);
					htSpotsNew.put(newNeigbourSpotId, ss);
					//seguir propagando a vecinos 
					setNeibourSpot(neighbor, newNeigbourSpotId, individualNew, plotsSpotNewSet, plotsSpotNew, htSpotsNew);
					if (statsCount!= null)statsCount[2]++;
				}
				soleSpot=false;
				
			} else if(nbCat == newCat){
				//mancha a la que me uno
				isolatedSpot=false;
				// Only the first new-category neighbour triggers a rebuild from the plot. That
				// flood fill through individualNew also absorbs every other touching new-category
				// spot.
				if (newSpotId==null){
					//obtengo el id del vecino
					newSpotId=estadoAnt.plotsSpot[neighbor];
					//reconstruyo la mancha a partir de la parcela
					try{
						plotsSpotNew[plot]=newSpotId;
						plotsSpotNewSet[plot]=true;
						//aumento el tamaño de la mancha y propago en sus vecinos.
						htSpotsNew.remove(newSpotId);
						htSpotsNew.put(newSpotId,
									new SpotState(newSpotId,  newCat,  GlobalVars.area[plot], GlobalVars.perimeter[plot]));
						setNeibourSpot(plot,newSpotId,individualNew,plotsSpotNewSet,plotsSpotNew,htSpotsNew);
						if (statsCount!= null)statsCount[4]++;
					}catch(NullPointerException ex){
						System.err.println("NullPointerException newSpotId= "+newSpotId);
					}
				} else if (newSpotId!=estadoAnt.plotsSpot[neighbor]){
					htSpotsNew.remove(estadoAnt.plotsSpot[neighbor]);
					if (statsCount!= null)statsCount[5]++;
					if(!(plotsSpotNewSet[neighbor] && plotsSpotNew[neighbor]==newSpotId) ){
						System.err.println("Error Uniendo manchas. plot: "+plot+" neighbor: "+neighbor);
					}
				}
			}
		}
		
		
		if(soleSpot){
			//eliminar antigua mancha 
			htSpotsNew.remove(preSpotId);
			if (statsCount!= null)statsCount[0]++;
		} 
		if(isolatedSpot){
			//crear nueva mancha 
			newSpotId = this.getNewSpotId(htSpotsNew);
			SpotState ss = new SpotState(newSpotId,  newCat,  GlobalVars.area[plot], GlobalVars.perimeter[plot]);//creador de una parcela independiente
			plotsSpotNew[plot] = newSpotId;
			htSpotsNew.put(newSpotId, ss);
			if (statsCount!= null)statsCount[3]++;
		}

		double[] aptitudAndCompactness = new double[2];
		compactnessCalculationBySpot(plotsSpotNew,htSpotsNew,catAreaNew,catAreaAptitudNew,catAptitudNew, aptitudAndCompactness);
		estadoNuevo.setSpotsState(plotsSpotNew, htSpotsNew,catAreaNew,catAreaAptitudNew,catAptitudNew,
				aptitudAndCompactness[1],aptitudAndCompactness[0]);
		// The result is a weighted sum: compactnessRate times compactness plus aptitudRate times
		// average aptitud.
		return this.calculateObjectiveFunction(GlobalVars.compactnessRate, aptitudAndCompactness[1], GlobalVars.aptitudRate, aptitudAndCompactness[0]);
	}
		
	
	
	/**
	 * Calcula el fitness de uno de los clusters.
	 * 
	 * @param plotsCategories Genoma del cluster
	 * @param plotsCluster Mapa de pertenencia de parcelas a cluster
	 * @param clusterID Identificador del cluster que se evalua.
	 * @param estado Objeto especifico para almacenar el estado de la función de evaluación generica. Se usara posteriormente en las funciones para
	 * calculo del fitness de los nuevos clusters.
	 * @return Retorna el valor del fitness del cluster.
	 */
	public final double getClusterFitness(byte plotsCategories[], int[] plotsCluster, int clusterID, FitnessState estado) {
		int plotsSpot[] = new int[GlobalVars.plotsNumber];
		boolean[] plotsSpotSet = new boolean[GlobalVars.plotsNumber];
		ArrayList<SpotState> spotStateList = new ArrayList<SpotState>();
		double categoriesAreaAptitud[] = new double[GlobalVars.categoriesNumber];
		
		for (int p=0; p<GlobalVars.plotsNumber; p++) {
			if (plotsCluster[p]==clusterID) { //Si la parcela está en el cluster que evaluamos
				if(!plotsSpotSet[p]) {
					//Si no ha sido establecida todavía la mancha
					int spotID = spotStateList.size(); //el id de la nueva mancha
					
					plotsSpot[p] = spotID; //parcela se une a la mancha
					plotsSpotSet[p] = true;//se indica que la parcela ya ha sido propagado la mancha
					//instancia una nueva mancha a partir de la parcela actual
					byte category = getCategory(plotsCategories,p);					
					float aptitud = GlobalVars.aptitudes[ArrayUtils.getPosition(p, GlobalVars.categoriesNumber, category)];
					SpotState sp = new SpotState(spotID, 1, category,GlobalVars.area[p], GlobalVars.perimeter[p], aptitud);
					spotStateList.add(sp);
					//se propaga el id desde la parcela inicial a las parcelas adyacentes
					setNeibourSpot(p , category, spotID, plotsCategories, plotsCluster, clusterID, plotsSpotSet, plotsSpot, spotStateList);
				}
				//comprobación para calcular la aptitud
				if( p < GlobalVars.variablePlotsNumber )
					categoriesAreaAptitud[getCategory(plotsCategories,p)] += GlobalVars.area[p];
				
			}
		}
						
		int spotsNumberByCategory[] = new int[GlobalVars.categoriesNumber];
		double categoriesCompactness[] = new double[GlobalVars.categoriesNumber];
		double categoriesAptitud[] = new double[GlobalVars.categoriesNumber];
		double categoriesArea[] = new double[GlobalVars.categoriesNumber];
		//se recorren todoas las manchas del individuos calculando la compacidad y la aptitud.
		for(int i = 0; i<spotStateList.size(); i++){
			SpotState spotParameters = spotStateList.get(i);
			// Spots with zero perimeter are skipped, which avoids dividing by zero.
			if(spotParameters.perimeter != 0){
				// Each spot contributes area / perimeter²; multiplied by 4π below, this gives 1
				// for a circle. For example, a unit square gives 1/16, times 4π ≈ 0.785.
				categoriesCompactness[spotParameters.category] +=spotParameters.area / Math.pow(spotParameters.perimeter,2);
				categoriesAptitud[spotParameters.category] += spotParameters.aptitud;
				categoriesArea[spotParameters.category] += spotParameters.area;
				spotsNumberByCategory[spotParameters.category]++;
			}
		}
				
		double[] aptitudAndCompactness = new double[2];
		for (int c=0;c<GlobalVars.categoriesNumber;c++) {
			// Categories with no aptitude area or no spots add nothing instead of dividing by
			// zero.
			if(categoriesAreaAptitud[c] > 0)
				aptitudAndCompactness[0]+=categoriesAptitud[c] / categoriesAreaAptitud[c];	
			if(spotsNumberByCategory[c] > 0)
				aptitudAndCompactness[1] += GlobalVars.categoryCompactnessRate[c] * (4 * Math.PI) *categoriesCompactness[c] / spotsNumberByCategory[c];
		}
		
		if(estado!=null){
			estado.setSpotsState(plotsSpot, spotStateList, categoriesArea,categoriesAreaAptitud,categoriesAptitud,
					aptitudAndCompactness[1],aptitudAndCompactness[0]);
		}
		return this.calculateObjectiveFunction(GlobalVars.compactnessRate, aptitudAndCompactness[1], GlobalVars.aptitudRate, aptitudAndCompactness[0]);
	}

	/**
	 * Función principal para la recursiva para el calculo del fitness apartir de la función generica
	 * 
	 * @param p Parcela para propagar el ID de la mancha
	 * @param category Categoria de la parcela para propagar por las parcelas adyazentes que pertenescan a la misma categoria
	 * @param spotID ID de la mancha a propagarse
	 * @param variablePlotsCategories Genoma del individuo que se analiza
	 * @param plotsCluster Mapa de pertenencia de parcelas a cluster que se analiza (de manera efectiva se especifica el ID del cluster)
	 * @param clusterID ID del cluster a la que pertenece la parcela
	 * @param plotsSpotSet Array para saber si la parcela fue propagado previamente
	 * @param plotsSpot Array de salida donde se almacenará los identificadores de las mancha con respecto a la parcela indicada
	 * @param spotStateList Lista de datos SpotState almacenadas que contienen información sobre las manchas creadas 
	 */
	private static void setNeibourSpot(int p, int category, int spotID,
			byte[] variablePlotsCategories, int[] plotsCluster, int clusterID,
			boolean[] plotsSpotSet, int[] plotsSpot,
			ArrayList<SpotState> spotStateList) {
		
		// Depth-first flood fill limited to the cluster and the category. Recursion depth grows
		// with spot size.
		for (int n=GlobalVars.neighborsIndex[p]; n<GlobalVars.neighborsIndex[p+1]; n++) {
			int neighbor = GlobalVars.neighbors[n];
			if (plotsCluster[neighbor]==clusterID) { //Si la parcela vecina está en el cluster que evaluamos			
				int neighborCategory = getCategory(variablePlotsCategories,neighbor);
				
				if(category == neighborCategory){
					// A shared frontier is interior to the spot, so it is subtracted from the
					// perimeter. When the neighbour joins, its own perimeter is added as well.
					double perimeterVariation = -GlobalVars.neighborsFrontier[n];
					if (!plotsSpotSet[neighbor]) {
						plotsSpot[neighbor]=spotID;
						plotsSpotSet[neighbor]=true;
						float aptitud = GlobalVars.aptitudes[ArrayUtils.getPosition(neighbor, GlobalVars.categoriesNumber, category)];
						perimeterVariation += GlobalVars.perimeter[neighbor];
						//hay que obtener la mancha y modificarla
						boolean ok = spotStateList.get(spotID).increseParameters(spotID, category, GlobalVars.area[neighbor], perimeterVariation, aptitud);
						if(!ok)
							System.err.println("Error al modificar datos en mancha");
						setNeibourSpot(neighbor, category, spotID, variablePlotsCategories, plotsCluster, clusterID, plotsSpotSet, plotsSpot, spotStateList);
					} else if(plotsSpot[neighbor] == spotID){
							boolean ok = spotStateList.get(spotID).incresePerimeter(spotID, category, perimeterVariation);
							if(!ok)
								System.err.println("Error al modificar perimetro en mancha");
					} else if (plotsSpot[neighbor] != spotID) {
						System.err.println("Error de aislamiento de manchas: "+p+" "+neighbor);
					}
				}
			}
		}
	}
	
	/**
	 * Función principal para la recursiva para el calculo del fitness apartir de la función generica por la mejora del tiempo
	 * 
	 * @param plot Parcela para propagar el ID de la mancha
	 * @param spotID ID de la manch a propagarse
	 * @param variablePlotsCategories Genoma del individuo que se analiza
	 * @param plotsSpotSet Array para saber si la parcela fue propagado previamente
	 * @param plotsSpot Array de salida donde se almacenará los identificadores de las mancha con respecto a la parcela indicada
	 * @param htSpotsNew Tabla de manchas que se actualiza durante la propagación
	 */
	public static void setNeibourSpot(int plot,
			int spotID, byte[] variablePlotsCategories, boolean[] plotsSpotSet,int[] plotsSpot, Hashtable<Integer, SpotState> htSpotsNew) {
		
		int category = getCategory(variablePlotsCategories, plot);
		for (int n=GlobalVars.neighborsIndex[plot]; n<GlobalVars.neighborsIndex[plot+1]; n++) {
			int neighbor = GlobalVars.neighbors[n];
			//La categoria del vecino y la parcela es la misma -> se debe de propagar a ese vecino
			int neighborCategory = getCategory(variablePlotsCategories, neighbor);
			if(category == neighborCategory){
				// The frontier is subtracted on every same-category edge visit, including
				// neighbours that are already labelled, so each shared edge is removed from both
				// sides.
				htSpotsNew.get(spotID).perimeter -= GlobalVars.neighborsFrontier[n];
				if (!plotsSpotSet[neighbor]) {
					plotsSpot[neighbor]=spotID;
					plotsSpotSet[neighbor]=true;
					htSpotsNew.get(spotID).addPlot(neighbor);
					setNeibourSpot(neighbor, spotID, variablePlotsCategories, plotsSpotSet, plotsSpot,htSpotsNew);
				}  else if (plotsSpot[neighbor] != spotID) {
					System.err.println("Error de aislamiento de manchas: "+plot+" "+neighbor);
				}
			}
		}
	}
	
	private static final double calculateObjectiveFunction(double compacityWeigth, double compactness,double aptitudWeigth, double avAptitud){
		return (compacityWeigth*compactness) + ( aptitudWeigth*avAptitud);
	}
	
	
	/**
	 * Relies on the table holding fewer ids than the integer range; otherwise this loop never
	 * ends.
	 */
	private static Integer getNewSpotId(Hashtable<Integer, SpotState> htSpotsNew) {
		Integer id = null;
		do {
			id=Random.nextInt();
		} while (htSpotsNew.containsKey(id));
		return id;
	}
	
	/**
	 * Función principal que calcula el pefil de transformación de paisaje del individuo durante la evaluación del fitness
	 * haciendo para ello uso de la función de agregación específica.
	 * @param plotsSpot
	 * @param htSpots
	 * @param catArea Array de la suma del area de las manchas por categoria
	 * @param catAreaAptitud Array de area elegible para ser evaluada su aptitud
	 * @param catAptitud Array del sumatiorio de la aptitud de todas las manchas del mismo tipo
	 * @param aptitudAndCompactness [0]= aptitud y [1]= compacidad (cast de set de objetivos)
	 */
	protected static  void compactnessCalculationBySpot(
			int[] plotsSpot,Hashtable<Integer, SpotState> htSpots, 
			double[] catArea, double[] catAreaAptitud, double[] catAptitud,
			double[] aptitudAndCompactness){

		int spotsNumberByCategory[] = new int[GlobalVars.categoriesNumber];
		double categoriesCompactness[] = new double[GlobalVars.categoriesNumber];
	
		Set<Integer> set = htSpots.keySet();
		Iterator<Integer> iter = set.iterator();
		while(iter.hasNext()){
			Integer spotId = iter.next();
			SpotState spot = htSpots.get(spotId);
			// Same per-spot compactness formula as getClusterFitness, but taken over the hashtable
			// of incrementally maintained spots.
			if (spot.perimeter!=0) {
				categoriesCompactness[spot.category]+=spot.area/Math.pow(spot.perimeter,2);
				spotsNumberByCategory[spot.category]++;
			} 
		}
		for (int c=0;c<GlobalVars.categoriesNumber;c++) {
			if(catAreaAptitud[c]>0)aptitudAndCompactness[0]+=catAptitud[c]/catAreaAptitud[c];	
			if(spotsNumberByCategory[c]>0) {
				aptitudAndCompactness[1]+=GlobalVars.categoryCompactnessRate[c]*(4*Math.PI)*categoriesCompactness[c]/spotsNumberByCategory[c];
			}
		}
	}


}
