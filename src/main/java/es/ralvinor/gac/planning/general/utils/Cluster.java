/*
 * Holds a cluster's ID and plot count; compareTo orders clusters by size alone, so sorting with
 * Collections.reverseOrder puts the largest first.
 */
package es.ralvinor.gac.planning.general.utils;

public class Cluster implements Comparable {

	public Integer id;
	public Integer size;
	
	public Cluster(int index,int nParcelas) {
		this.id = index;
		this.size = nParcelas;
	}
	
	public void incrementSize() {
		this.size++;
	}
	
	public int getID() {
		return id;
	}
	
	public int getSize() {
		return size; 
	}
	
	@Override
	public int compareTo(Object o) {		
		Cluster otroCluster = (Cluster)o;
		return this.size.compareTo(otroCluster.getSize());
	}
}
