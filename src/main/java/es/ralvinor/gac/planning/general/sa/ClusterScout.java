/*
 * Splits plots into connected clusters over an adjacency list, then spreads the clusters across
 * processor groups so that each group gets a similar number of plots. getClusterGroups flood-fills
 * every unlabelled plot, numbering clusters in order of their lowest plot index and appending
 * their sizes to clusterSize. It then hands the sizes to a splitClusters overload and writes each
 * plot's group into plotsGroup. The neighbours of p are neighbors[neighborsIndex[p]] up to, but
 * excluding, neighbors[neighborsIndex[p+1]]. The static flag array is shared with
 * setNeibourCluster, so labelling must start through getClusterGroups.
 */
package es.ralvinor.gac.planning.general.sa;

import es.ralvinor.gac.planning.general.utils.Cluster;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ClusterScout {
	/**
	 * Marks plots that already have a cluster; it is reallocated at the start of each
	 * getClusterGroups call and read by setNeibourCluster.
	 */
	private static boolean[] plotsClusterSet;

	/**
	 * Labels the parcel clusters.
	 */
	
	public static ArrayList<Integer>[] getClusterGroups(int nProcesadores,
			int plotsNumber, int[] neighbors, int[] neighborsIndex,
			int[] plotsCluster, int[] plotsGroup, ArrayList<Integer> clusterSize,
			int[] contadorParcelas) {
		// Passing null keeps every cluster, single-plot ones included, in the processor groups.
		return getClusterGroups(nProcesadores, plotsNumber, neighbors, neighborsIndex,
				plotsCluster, plotsGroup, clusterSize, contadorParcelas,
				null);
	}
	
	/**
	 * Results go into the caller's arrays: plotsCluster and plotsGroup need at least plotsNumber
	 * slots, neighborsIndex needs plotsNumber+1, and contadorParcelas needs one slot per
	 * processor, whose starting values count as plots already loaded. nProcesadores must be at
	 * least 1 because splitClusters divides by it. Cluster IDs start at clusterSize.size(), so an
	 * empty list gives IDs 0, 1, 2 and so on.
	 */
	public static ArrayList<Integer>[] getClusterGroups(int nProcesadores,
			int plotsNumber, int[] neighbors, int[] neighborsIndex,
			int[] plotsCluster, int[] plotsGroup, ArrayList<Integer> clusterSize,
			int[] contadorParcelas, ArrayList<Integer> alClustersUnitarios) {
			
		plotsClusterSet = new boolean[plotsNumber];
		int clusterID;
		
		for (int p = 0; p < plotsNumber; p++) {
			if (plotsClusterSet[p] == false) {
				// The next ID is the list length, and its size starts at 1 for p itself before the
				// neighbours are added.
				clusterID = clusterSize.size();
				plotsCluster[p] = clusterID;
				plotsClusterSet[p] = true;
				clusterSize.add(1);

				setNeibourCluster(p, clusterID, neighbors, neighborsIndex,
						plotsCluster,clusterSize);
			}
		}
		
		ArrayList<Integer>[] clustersPorProcesador;
		// With a list, clusters of one plot are appended to it instead of being placed in a
		// processor group.
		if (alClustersUnitarios != null) {
			clustersPorProcesador = splitClusters(
				nProcesadores, clusterSize, plotsNumber, contadorParcelas, alClustersUnitarios);
		} else {
			clustersPorProcesador = splitClusters(
					nProcesadores, clusterSize, plotsNumber, contadorParcelas);
		}
		
		// Asignar a cada parcela el grupo al que pertenece
		int[] clusterGroup = new int[clusterSize.size()];
		// clusterGroup is indexed by cluster ID; every cluster ends up either in a processor list
		// or in alClustersUnitarios, so each entry is written.
		Iterator<Integer> iter;
		Integer cluster;
		for (int group = 0; group < nProcesadores; group++) {
			iter = clustersPorProcesador[group].iterator();
			while (iter.hasNext()) {
				cluster = iter.next();
				clusterGroup[cluster] = group;
			}
		}
		// Single-plot clusters get group nProcesadores, one past the last processor, so plotsGroup
		// values run from 0 to nProcesadores.
		if (alClustersUnitarios != null) {
			iter = alClustersUnitarios.iterator();
			while (iter.hasNext()) {
				cluster = iter.next();
				clusterGroup[cluster] = nProcesadores;
			}
		}
		
		for (int p = 0; p < plotsNumber; p++) {
			plotsGroup[p] = clusterGroup[plotsCluster[p]];
		}
		
		return clustersPorProcesador;
	}

	/**
	 * Labels the adjacent parcel to clusters.
	 * 
	 * @param p
	 *            Parcel index.
	 */
	private static void setNeibourCluster(int p, int clusterID, int[] neighbors, int[] neighborsIndex,
			int[] plotsCluster, ArrayList<Integer> clusterSize) {
		// An explicit stack replaces recursion, so a very large cluster does not need a deep call
		// stack. Each plot is flagged when it is pushed, so it is pushed at most once and counted
		// once in clusterSize.
		ArrayDeque<Integer> pendientes = new ArrayDeque<Integer>();
		pendientes.push(p);
		while (!pendientes.isEmpty()) {
		// p is reused for the plot being expanded; the parameter's first value is only needed for
		// the initial push.
		p = pendientes.pop();
		for (int neighborIndex = neighborsIndex[p]; neighborIndex < neighborsIndex[p+1]; neighborIndex++) {
			int neighborId = neighbors[neighborIndex];
			if (plotsClusterSet[neighborId] == false){
				plotsCluster[neighborId] = clusterID;
				plotsClusterSet[neighborId] = true;
				clusterSize.set(clusterID, clusterSize.get(clusterID) + 1);
	
				pendientes.push(neighborId);
			} else if (plotsCluster[neighborId] != clusterID) {
				System.err
						.println("Error de aislamiento de clusters: " + p + " " + neighborId);
			}
		}
		}
	}
	
	/**
	 * Greedy balancing toward a target of plotsNumber / procesadores, rounded up. Clusters are
	 * taken from the head of the list, which is sorted in reverse of Cluster's natural order, and
	 * processors are visited forward and then backward. A head cluster that fits under the target
	 * goes to the current processor; one that does not goes to the least-loaded processor.
	 */
	private static ArrayList<Integer>[] splitClusters(int procesadores,
			ArrayList<Integer> clusterSize, int plotsNumber, int[] contadorParcelas) {
		int i = 0;
		int c = 0;
		int[] parcelasPorProcesador = new int[procesadores];
		@SuppressWarnings("unchecked")
		ArrayList<Integer>[] clustersPorProcesador = new ArrayList[procesadores];
		for (i = 0; i < procesadores; i++)
			clustersPorProcesador[i] = new ArrayList<Integer>();

		ArrayList<Cluster> listaDeClusters = new ArrayList<Cluster>(
				clusterSize.size());
		for (i = 0; i < clusterSize.size(); i++)
			listaDeClusters.add(new Cluster(i, clusterSize.get(i)));

		// Asignación de clusters a procesadores de manera que se balancee el nº
		// de parcelas.
		int nParcelasIdeal = plotsNumber / procesadores;
		// Rounds up: 10 plots on 3 processors give 3, then 4. With a list of sizes 5, 3, 2, size 5
		// exceeds 4 on processor 0 and goes to the least-loaded processor, which is also 0, giving
		// [5,0,0]. Processor 0 is then full, so 3 fits processor 1 and 2 fits processor 2, ending
		// at [5,3,2].
		if (plotsNumber % procesadores > 0)
			nParcelasIdeal++;

		Collections.sort(listaDeClusters, Collections.reverseOrder());

		int minorGroup;
		boolean finish = false;
		boolean asignado;
		while (!finish) {
			// Stops once even the least-loaded processor has reached the target; with no plots and
			// zeroed counts the target is 0, and this ends the loop before any list access.
			if (contadorParcelas[getMinValueIndex(contadorParcelas)] >= nParcelasIdeal)
				finish = true;
			for (i = 0; i < procesadores && !finish; i++) {
				asignado = false;
				// c is always 0, so each step looks only at the current head of the list.
				c = 0;
				while (!asignado && contadorParcelas[i] < nParcelasIdeal && !finish) {
					if (contadorParcelas[i] + listaDeClusters.get(c).getSize() <= nParcelasIdeal) {
						// Se añade el primer cluster de la lista al procesador
						// actual
						contadorParcelas[i] += listaDeClusters.get(c).getSize();
						clustersPorProcesador[i].add(listaDeClusters.get(c)
								.getID());
						listaDeClusters.remove(c);
						asignado = true;
						if (listaDeClusters.isEmpty())
							finish = true;
					} else {
						// Se añade el primer cluster de la lista al procesador
						// más vacío
						minorGroup = getMinValueIndex(contadorParcelas);
						contadorParcelas[minorGroup] += listaDeClusters.get(0)
								.getSize();
						clustersPorProcesador[minorGroup].add(listaDeClusters
								.get(0).getID());
						listaDeClusters.remove(0);
						if (listaDeClusters.isEmpty())
							finish = true;
					}
				}
			}
			// Serpentine order: after visiting 0..n-1 the pass runs n-1..0, so the last processor
			// gets two turns in a row.
			for (i = procesadores - 1; i >= 0 && !finish; i--) {
				asignado = false;
				c = 0;
				while (!asignado && contadorParcelas[i] < nParcelasIdeal && !finish) {
					if (contadorParcelas[i] + listaDeClusters.get(c).getSize() <= nParcelasIdeal) {
						// Se añade el primer cluster de la lista al procesador
						// actual
						contadorParcelas[i] += listaDeClusters.get(c).getSize();
						clustersPorProcesador[i].add(listaDeClusters.get(c)
								.getID());
						listaDeClusters.remove(c);
						asignado = true;
						if (listaDeClusters.isEmpty())
							finish = true;
					} else {
						// Se añade el primer cluster de la lista al procesador
						// más vacío
						minorGroup = getMinValueIndex(contadorParcelas);
						contadorParcelas[minorGroup] += listaDeClusters.get(0)
								.getSize();
						clustersPorProcesador[minorGroup].add(listaDeClusters
								.get(0).getID());
						listaDeClusters.remove(0);
						if (listaDeClusters.isEmpty())
							finish = true;
					}
				}
			}
		}// Se reparten los clusters sobrantes
		// Whatever remains once every processor has reached the target goes, one cluster at a
		// time, to the least-loaded processor.
		while (!listaDeClusters.isEmpty()) {
			minorGroup = getMinValueIndex(contadorParcelas);
			contadorParcelas[minorGroup] += listaDeClusters.get(0).getSize();
			clustersPorProcesador[minorGroup].add(listaDeClusters.get(0)
					.getID());
			listaDeClusters.remove(0);
		}
		return clustersPorProcesador;
	}
	
	/**
	 * Same greedy scheme, but clusters of size 1 or less are appended to alClustersUnitarios, and
	 * the target counts only the remaining plots. For example, 10 plots with 3 single-plot
	 * clusters on 2 processors leave 7 plots and a target of 4. The list is not cleared first, and
	 * its whole size is subtracted.
	 */
	public static ArrayList<Integer>[] splitClusters(int procesadores,
			ArrayList<Integer> clusterSize, int plotsNumber, int[] contadorParcelas,
			ArrayList<Integer> alClustersUnitarios) {
		int i;
		int c = 0;
		int[] parcelasPorProcesador = new int[procesadores];
		@SuppressWarnings("unchecked")
		ArrayList<Integer>[] clustersPorProcesador = new ArrayList[procesadores];
		for (i = 0; i < procesadores; i++)
			clustersPorProcesador[i] = new ArrayList<Integer>();

		ArrayList<Cluster> listaDeClusters = new ArrayList<Cluster>(
				clusterSize.size());
		int size;
		for (i = 0; i < clusterSize.size(); i++) {
			size = clusterSize.get(i);
			if (size > 1) {
				listaDeClusters.add(new Cluster(i, size));
			} else {
				alClustersUnitarios.add(i);
			}
		}

		// Asignación de clusters a procesadores de manera que se balancee el nº
		// de parcelas.
		int plots = plotsNumber - alClustersUnitarios.size();
		int nParcelasIdeal = plots / procesadores;
		if (plots % procesadores > 0)
			nParcelasIdeal++;

		Collections.sort(listaDeClusters, Collections.reverseOrder());

		int minorGroup;
		// If every cluster has size 1, listaDeClusters is empty and there is nothing to split.
		boolean finish = listaDeClusters.isEmpty();
		boolean asignado;
		while (!finish) {
			if (contadorParcelas[getMinValueIndex(contadorParcelas)] >= nParcelasIdeal)
				finish = true;
			for (i = 0; i < procesadores && !finish; i++) {
				asignado = false;
				c = 0;
				while (!asignado && contadorParcelas[i] < nParcelasIdeal && !finish) {		
					if (contadorParcelas[i] + listaDeClusters.get(c).getSize() <= nParcelasIdeal) {
						// Se añade el primer cluster de la lista al procesador
						// actual
						contadorParcelas[i] += listaDeClusters.get(c).getSize();
						clustersPorProcesador[i].add(listaDeClusters.get(c)
								.getID());
						listaDeClusters.remove(c);
						asignado = true;
						if (listaDeClusters.isEmpty())
							finish = true;
					} else {
						// Se añade el primer cluster de la lista al procesador
						// más vacío
						minorGroup = getMinValueIndex(contadorParcelas);
						contadorParcelas[minorGroup] += listaDeClusters.get(0)
								.getSize();
						clustersPorProcesador[minorGroup].add(listaDeClusters
								.get(0).getID());
						listaDeClusters.remove(0);
						if (listaDeClusters.isEmpty())
							finish = true;
					}
				}
			}
			for (i = procesadores - 1; i >= 0 && !finish; i--) {
				asignado = false;
				c = 0;
				while (!asignado && contadorParcelas[i] < nParcelasIdeal && !finish) {
					if (contadorParcelas[i] + listaDeClusters.get(c).getSize() <= nParcelasIdeal) {
						// Se añade el primer cluster de la lista al procesador
						// actual
						contadorParcelas[i] += listaDeClusters.get(c).getSize();
						clustersPorProcesador[i].add(listaDeClusters.get(c)
								.getID());
						listaDeClusters.remove(c);
						asignado = true;
						if (listaDeClusters.isEmpty())
							finish = true;
					} else {
						// Se añade el primer cluster de la lista al procesador
						// más vacío
						minorGroup = getMinValueIndex(contadorParcelas);
						contadorParcelas[minorGroup] += listaDeClusters.get(0)
								.getSize();
						clustersPorProcesador[minorGroup].add(listaDeClusters
								.get(0).getID());
						listaDeClusters.remove(0);
						if (listaDeClusters.isEmpty())
							finish = true;
					}
				}
			}
		}// Se reparten los clusters sobrantes
		while (!listaDeClusters.isEmpty()) {
			minorGroup = getMinValueIndex(contadorParcelas);
			contadorParcelas[minorGroup] += listaDeClusters.get(0).getSize();
			clustersPorProcesador[minorGroup].add(listaDeClusters.get(0)
					.getID());
			listaDeClusters.remove(0);
		}
		return clustersPorProcesador;
	}
	
	/**
	 * Returns the first index of the smallest value, so ties go to the lowest processor; numbers
	 * must be non-empty.
	 */
	public static int getMinValueIndex(int[] numbers) {
		int minValue = numbers[0];
		int minValueIndex = 0;
		for (int i = 1; i < numbers.length; i++) {
			if (numbers[i] < minValue) {
				minValue = numbers[i];
				minValueIndex = i;
			}
		}
		return minValueIndex;
	}
}
