/*
 * Test algorithm that runs the same TareaEjecutable tasks over one input vector layer in three
 * ways and prints each task's result row after every run. Each task writes into its own row of
 * resultados, so a later run overwrites the rows an earlier one printed. The tasks run first one
 * at a time through the pool, then directly on the calling thread through the wrapped callables,
 * and finally all at once with invokeAll. The pool is then shut down.
 */
package es.bellalia.laborate.sextante.planning.test;

import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ParallelTestAlgorithm extends GeoAlgorithm
{
	private ExecutorService pool;
	
    public void defineCharacteristics()	{
    			
		try {
			m_Parameters.addInputVectorLayer("INPUT_LAYER", UsefulMethods.getText("genetic_algorithm.layer.in"), -1, true);
		} catch (RepeatedParameterNameException e) {
			e.printStackTrace();
		}
    }
	
	public boolean processAlgorithm() throws GeoAlgorithmExecutionException {
		Calendar tiempo = Calendar.getInstance();
				
		// Recuperación de la capa de entrada.
		IVectorLayer inputLayer = m_Parameters.getParameterValueAsVectorLayer("INPUT_LAYER");
        	int processors = 2;
        	int enabledProcessors = processors;

        // A new two-thread pool on each run. shutdown at the end is still reached after the
        // checked exceptions below, since those catches only print.
        pool = Executors.newFixedThreadPool(enabledProcessors);
        Collection<Callable<Object>> callables = new ArrayList<Callable<Object>>();
		double[][] resultados = new double[enabledProcessors][3];
		Runnable[] tareas = new Runnable[enabledProcessors];
		for(int i=0;i<enabledProcessors;i++){
			tareas[i] = new TareaEjecutable(i, inputLayer, resultados[i]);
			// Executors.callable wraps the same Runnable to return null, so both call styles
			// update the same resultados row.
			callables.add(Executors.callable(tareas[i]));
		}
		try {
			System.out.println("pool.e");
			System.out.println("Proceasdor\tResultado\trand");
			for(int i=0;i<tareas.length;i++){
				// get() waits for each task before the next is submitted, so this first pass is
				// sequential despite the pool.
				pool.submit(tareas[i]).get();
				System.out.println(resultados[i][0] + "\t" + resultados[i][1] + "\t" + resultados[i][2]);
			}
			
			System.out.println("callable.call()");
			System.out.println("Proceasdor\tResultado\trand");
			Iterator<Callable<Object>> iter = callables.iterator();
			int p = 0;
			while(iter.hasNext()){
				Callable<Object> callOb = iter.next();
				try {
					callOb.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println(resultados[p][0] + "\t" + resultados[p][1] + "\t" + resultados[p][2]);
				p++;
			}
	        // invokeAll starts every callable and returns only once all have finished, so the get
	        // calls below only surface a task's exception.
	        List<Future<Object>> futures = pool.invokeAll(callables);
	        System.out.println("pool.invokeAll(callables)");
			System.out.println("Proceasdor\tResultado\trand");
			for(int i=0;i<enabledProcessors;i++){
			    Future<Object> future = futures.get(i);
		        future.get();
		        System.out.println(resultados[i][0] + "\t" + resultados[i][1] + "\t" + resultados[i][2]);
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		pool.shutdown();
		return true;
		
	}
	
}
