/*
 * Reads a serialized preprocessed plot dataset, runs its neighbor lists through NeighborsTools,
 * groups plots into connected components of the neighbor graph and writes each component's size to
 * a text file. processAlgorithm drives every step in order: it reads the parameters, loads the
 * arrays, assigns clusters and saves the results. recoveryPreprocesedData fills the neighbor
 * arrays, or leaves neighbors null on failure, which ends the run with false. The clustering pass
 * fills plotsCluster, plotsClusterSet and clusterSize, which ClusterScout.splitClusters and
 * saveSolution then read.
 */
package es.ralvinor.gac.planning.general.utils;

import es.ralvinor.gac.planning.commonrecovery.IRecoveredData;
import es.ralvinor.gac.planning.general.preprocessing.GeneralPreprocessedData;
import es.ralvinor.gac.planning.general.sa.ClusterScout;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class ClusterScoutAlgorithm extends GeoAlgorithm {

	/**
	 * Resolved once, when the class loads, from the Sextante text resources.
	 */
	private static final String NAME = Sextante.getText("cluster_scouting.name.gui");
	
	/**
	 * Configuration key to work with a preprocessed file already generated
	 */
	protected static final String PREPROCESSED_FILE = "PREPROCESSED_FILE";
	/**
	 * Configuration key to save the solution on finish
	 */
	protected static final String SOLUTION_FILE = "SOLUTION_FILE";
	
	private Calendar startTime;
	private String recoveryFileName;
	/**
	 * Read as an int from N_PROCESADORES (default 4); it sets the length of the per-processor
	 * arrays in processAlgorithm.
	 */
	private int nProcesadores;
	private String saveFileName;
	
	private BufferedWriter bwLog;
	
	/**
	 * Indexed by cluster ID; each entry is the number of plots in that cluster, so its size is
	 * also the next free ID.
	 */
	private ArrayList<Integer> clusterSize;
	private int plotsNumber; //< Cantidad de parcelas que se están evaluando
	private int variablePlotsNumber; //< Cantidad de parcelas que son objeto de decisión
	private byte categoriesNumber; //< Cantidad de diferentes categorías/cultivos
	private int[] neighbors; //< Vector con los índices de los vecinos
	private int[] neighborsIndex; //< Vector con la posición para cada parcela en el array neighbors
	private double neighborsFrontier[]; //< Vector con las fronteras asociadas a los vecinos
	/**
	 * Only meaningful for plots whose plotsClusterSet entry is true.
	 */
	private int[] plotsCluster; //< Identificador del cluster al que pertenece cada parcela
	private boolean[] plotsClusterSet; //< Indica si el cluster está asignado para cada parcela
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void defineCharacteristics() {
		setName(NAME);
		setGroup(UsefulMethods.EXPERIMENTAL_GROUP_NAME);
		try {
			m_Parameters.addFilepath(
					PREPROCESSED_FILE, 
					Sextante.getText("planning.param.recovery_data_filename"),
					Boolean.FALSE, 
					Boolean.TRUE, 
					""); 
			m_Parameters.addNumericalValue("N_PROCESADORES","Nº de procesadores",4.0,1);
			m_Parameters.addFilepath(
					SOLUTION_FILE, 
					Sextante.getText("groups_size"),
					Boolean.FALSE, 
					Boolean.TRUE, 
					"txt");
		} catch (RepeatedParameterNameException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only when the preprocessed file could not be loaded; otherwise it logs the
	 * split and writes the size file.
	 */
	public boolean processAlgorithm() throws GeoAlgorithmExecutionException {
		startTime = Calendar.getInstance();
		
		recoveryFileName = m_Parameters.getParameterValueAsString(PREPROCESSED_FILE);
		nProcesadores = m_Parameters.getParameterValueAsInt("N_PROCESADORES");
		saveFileName = m_Parameters.getParameterValueAsString(SOLUTION_FILE);
		// A null neighbors array is the failure signal set by recoveryPreprocesedData.
		recoveryPreprocesedData();
		if (neighbors == null) {
			return false;
		}
		
		// NeighborsTools works on lists, so the arrays are converted here and rebuilt from the
		// lists just below.
		ArrayList<Integer> alNeighbors = NeighborsTools.toArrayList(neighbors);
		ArrayList<Double> alNeighborsFrontier = NeighborsTools.toArrayList(neighborsFrontier);
		int nchanges = NeighborsTools.fixNeighbors(neighborsIndex,alNeighbors,alNeighborsFrontier);
		
		neighbors = NeighborsTools.toArrayInt(alNeighbors);
		neighborsFrontier = NeighborsTools.toArrayDouble(alNeighborsFrontier);
		
		// Runs after the arrays were rebuilt from the lists; its returned count is printed next to
		// nchanges.
		int nchangesAfter = NeighborsTools.fixNeighborsFrontier(neighborsIndex,alNeighbors,alNeighborsFrontier);
		System.out.println("N cambios: " + nchanges + " despues: " + nchangesAfter);
		plotsCluster = new int[plotsNumber];
		plotsClusterSet = new boolean[plotsNumber];
		clusterSize = new ArrayList<Integer>();
		
		// Plots are scanned in index order, and each one not yet reached starts a new cluster
		// whose ID is the current cluster count. Example: plots 0 and 1 are neighbors and plot 2
		// has none, giving clusterSize [2, 1].
		for(int p =0;p<plotsNumber;p++) {
			if(!plotsClusterSet[p]) { // No procesada.
				int clusterID = clusterSize.size();
				// The start plot is marked and counted here, before the fill, so setNeibourCluster
				// never counts it a second time.
				plotsCluster[p] = clusterID;
				plotsClusterSet[p] = true;
				clusterSize.add(1);
				setNeibourCluster(p, clusterID);
			}
		}
		// Both containers start empty; after the split they are printed as the isolated plot count
		// and the per-processor plot counts.
		ArrayList<Integer> alClusterUnitarios = new ArrayList<Integer>();
		int[] contadorParcelas = new int [nProcesadores];
		ArrayList[] clustersPorProcesador = ClusterScout.splitClusters(nProcesadores,clusterSize,plotsNumber,contadorParcelas,alClusterUnitarios);
		System.out.println("Parcelas aisladas: " + alClusterUnitarios.size());
		
		for(int i=0;i<nProcesadores;i++) {
			System.out.println("p: " + i + " parcelas: " + contadorParcelas[i] + " nClusters: " + clustersPorProcesador[i].size());
		}
		
		saveSolution();
		
		return true;
	}

	private ArrayList[] splitClusters(ArrayList<Integer> clusterSizes,int procesadores,ArrayList<Integer> aisladas) {
		int parcelasPorProcesador[] = new int[procesadores];
		ArrayList[] clustersPorProcesador = new ArrayList[procesadores];
		for(int i=0;i<procesadores;i++){
			clustersPorProcesador[i] = new ArrayList<Integer>();
		}
		ArrayList<Cluster> listaDeClusters = new ArrayList<Cluster>(clusterSizes.size());
		// Para poder realizar el reparto, cramos una lista de objetos tipo Cluster
		for(int i=0;i<clusterSizes.size();i++) {
			listaDeClusters.add(new Cluster(i,clusterSizes.get(i)));
		}
		// Obtenemos cuantas parcelas debería tener cada procesador.
		int nParcelasIdeal = plotsNumber/procesadores;
		// Si tenemos resto, debemos añadir 1, para que su valor sea el máximo 
		if(plotsNumber%procesadores>0) {
			nParcelasIdeal++; 
		}
		// Ordenamos la lista de clusters en funcion de su tamaño (de mayor a menor).
		Collections.sort(listaDeClusters,Collections.reverseOrder());
		int contadorParcelas[] = new int[procesadores];		
		boolean finish = false;
		while(!finish) {
			for(int i=0;i<procesadores && !finish;i++) {
				boolean asignado = false;
				int c=0;
				while(!asignado && contadorParcelas[i]<nParcelasIdeal) {					
					if(contadorParcelas[i]+listaDeClusters.get(c).getSize() <= nParcelasIdeal) {
						contadorParcelas[i] += listaDeClusters.get(c).getSize();
						clustersPorProcesador[i].add(listaDeClusters.get(c).getID());
						listaDeClusters.remove(c);
						asignado = true;
						if(listaDeClusters.isEmpty()) {
							finish= true;
						}
					}
					else {
						c++;
						if(listaDeClusters.size()==c) {
							finish = true;
						}
					}
				}
			}
			for(int i=procesadores-1;i>=0 && !finish;i--) {
				boolean asignado = false;
				int c=0;
				while(!asignado && contadorParcelas[i]<nParcelasIdeal) {					
					if(contadorParcelas[i]+listaDeClusters.get(c).getSize() <= nParcelasIdeal) {
						contadorParcelas[i] += listaDeClusters.get(c).getSize();
						clustersPorProcesador[i].add(listaDeClusters.get(c).getID());
						listaDeClusters.remove(c);
						asignado = true;
						if(listaDeClusters.isEmpty()) {
							finish= true;
						}
					}
					else {
						c++;
						if(listaDeClusters.size()==c) {
							finish = true;
						}
					}
				}
			}
					
		}
		// Añadir a cada procesador los clusteres que quedaron pendientes.
		while(!listaDeClusters.isEmpty()) {
			int i = getMinValueIndex(contadorParcelas);
			contadorParcelas[i] += listaDeClusters.get(0).getSize();
			clustersPorProcesador[i].add(listaDeClusters.get(0).getID());
			listaDeClusters.remove(0);
		}
		for(int i=0;i<procesadores;i++) {
			System.out.println("p: " + i + " parcelas: " + contadorParcelas[i] + " nClusters: " + clustersPorProcesador[i].size());
		}
		
		return clustersPorProcesador;
	}
	
	
	/**
	 * Iterative depth-first fill using an explicit stack, which avoids deep recursion on large
	 * components. Each plot is marked before it is pushed, so it is pushed and counted at most
	 * once. Example: 0 lists {1} and 1 lists {0, 3}; starting from 0, plot 1 is marked (size 2),
	 * and popping 1 skips 0 and marks 3 (size 3).
	 */
	private final void setNeibourCluster(int p,int clusterID){
		ArrayDeque<Integer> pendientes = new ArrayDeque<Integer>();
		pendientes.push(p);
		while(!pendientes.isEmpty()) {
		p = pendientes.pop();
		// Neighbors of plot p occupy neighbors[neighborsIndex[p]] up to, but not including,
		// neighbors[neighborsIndex[p+1]], so neighborsIndex needs plotsNumber + 1 entries.
		for(int neighborIndex=neighborsIndex[p];neighborIndex<neighborsIndex[p+1];neighborIndex++){
			int neighborId = neighbors[neighborIndex];
			if(!plotsClusterSet[neighborId]){ // No procesada.
				plotsCluster[neighborId] = clusterID;
				plotsClusterSet[neighborId] = true;
				clusterSize.set(clusterID, clusterSize.get(clusterID)+1);
				pendientes.push(neighborId);
			}
			else if (plotsCluster[neighborId] != clusterID) {
				System.err.println("Error de aislamiento de clusters: " + p + " " +  neighborId);
			}
		}
		}
	}
	
	/**
	 * The loaded object is cast to GeneralPreprocessedData, so another IRecoveredData type would
	 * throw ClassCastException here.
	 */
	protected final void recoveryPreprocesedData() {
		GeneralPreprocessedData data = (GeneralPreprocessedData)readPreprocessedData(); // Serializable
		if (data == null) {
			neighbors = null;
			return;
		}
		plotsNumber = data.getPlotsNumber();
		variablePlotsNumber = data.getVariablePlotsNumber();
		categoriesNumber = data.getCategoriesNumber();
		neighbors = data.getNeighbors();
		neighborsIndex = data.getNeighborsIndex();
		neighborsFrontier = data.getNeighborsFrontier();
	}

	/**
	 * Deserializes one object from recoveryFileName; a missing file, unreadable stream or unknown
	 * class is logged through Sextante and yields null.
	 */
	protected final IRecoveredData readPreprocessedData() {
		UsefulMethods.info("genetic_algorithm.recovery.preprocessed_data");
		IRecoveredData data = null;
		FileInputStream fileIn;
		try {
			fileIn = new FileInputStream(recoveryFileName);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			data = (IRecoveredData) in.readObject();
			in.close();
			fileIn.close();
			return data;

		} catch (ClassNotFoundException e) {
			Sextante.addErrorToLog(e);
		} catch (FileNotFoundException e) {
			Sextante.addErrorToLog(e);
		} catch (IOException e) {
			Sextante.addErrorToLog(e);
		}
		return null;
	} 
	
	/**
	 * Overwrites saveFileName with a header line, one "clusterID size" line per cluster and the
	 * elapsed time since processAlgorithm started. A failure to open the file is rethrown as a
	 * RuntimeException, while a failure during writing is only printed.
	 */
	private final void saveSolution() {
		UsefulMethods.info("genetic_algorithm.finish.saving_solution",
				saveFileName);
		try {
			File fLog = new File(saveFileName); //$NON-NLS-1$
			try {
				bwLog = new BufferedWriter(new FileWriter(fLog, false));
			} catch (IOException e2) {
				e2.printStackTrace();
				throw new RuntimeException(e2);
			}

			StringBuffer sbResult = new StringBuffer(
					"Busqueda y medida de zonas aisladas en parcelario preprocesado\n");
			for(int i=0;i<clusterSize.size();i++) {
				sbResult.append(i + " " + clusterSize.get(i) + "\n");
			}
			sbResult.append("Tiempo de calculo " + UsefulMethods.getDiffTime(startTime)
					+ "\n");
			bwLog.write(sbResult.toString());
			bwLog.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first index holding the smallest value, so ties go to the lowest index. Example:
	 * [3, 1, 1] gives 1. An empty array throws ArrayIndexOutOfBoundsException at the first read.
	 */
	public static int getMinValueIndex(int[] numbers){ 
	    int minValue = numbers[0];
	    int minValueIndex = 0;
	    for(int i=1;i<numbers.length;i++){
	        if(numbers[i]<minValue){
	            minValue = numbers[i];
	            minValueIndex = i;
	        }
	    }
	    return minValueIndex;
	}
}
