/*
 * Runnable that writes its id, the layer's shape count and the mean of random draws in [id*0.5,
 * (id+1)*0.5) into the caller's three-slot row.
 */
package es.bellalia.laborate.sextante.planning.test;

import es.unex.sextante.dataObjects.IVectorLayer;

public class TareaEjecutable implements Runnable{
	private int idProcesador;
	private IVectorLayer inputLayer;
	private double[] resultado;

	
	public TareaEjecutable(int idProcesador, IVectorLayer inputLayer, double resultado[]){
		this.idProcesador = idProcesador;
		this.inputLayer = inputLayer;
		this.resultado = resultado;
	}

	public void run() {
		resultado[0] = idProcesador;
		resultado[1] = inputLayer.getShapesCount();
		resultado[2] = 0;
		int count = 0;
		for(int i = 0; i < 100000000; i++){
			double tmp = Math.random();
			if(tmp>=(idProcesador*0.5) && tmp<((idProcesador+1)*0.5)){
				resultado[2] += tmp;
				count++;
			}
		}
		// Id 0 averages draws in [0, 0.5), which comes out near 0.25.
		resultado[2] = resultado[2]/count;
	}
	
}
