/*
 * Counts how often each plot's category in a solution layer equals the category whose aptitude is
 * highest for that plot in a preprocessed layer, then logs the plot count, the hits and the
 * percentage. Features from the two layers are paired purely by iteration position, so both layers
 * must list the same plots in the same order, and the solution layer must have at least as many
 * features. Nothing is written out.
 */
package es.ralvinor.gac.planning.general.utils;

import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.additionalInfo.AdditionalInfoVectorLayer;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IFeature;
import es.unex.sextante.dataObjects.IFeatureIterator;
import es.unex.sextante.dataObjects.IVectorLayer;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;
import es.unex.sextante.exceptions.RepeatedParameterNameException;

/**
 * Compares the maximum aptitude for a plot with the chosen category
 */
public class CountHitsAptitudeAlgorithm extends GeoAlgorithm {

	public static final String PREPROCESED = "PREPROCESED";
	public static final String SOLUTION = "SOLUTION";
	

	@Override
	public void defineCharacteristics() {
		setName("Comprobar aciertos (max. categoría vs. solución)");
		setGroup(UsefulMethods.EXPERIMENTAL_GROUP_NAME);
		try {
			m_Parameters.addInputVectorLayer(PREPROCESED,
					Sextante.getText("Solución manual"), AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON, true);
			m_Parameters.addInputVectorLayer(SOLUTION,
					Sextante.getText("Solución del algoritmo"), AdditionalInfoVectorLayer.SHAPE_TYPE_POLYGON, true);
		} catch (RepeatedParameterNameException e) {
			e.printStackTrace();
		} 
	}

	@Override
	public boolean processAlgorithm() throws GeoAlgorithmExecutionException {
		IVectorLayer preprocessed = m_Parameters.getParameterValueAsVectorLayer(PREPROCESED);
		IVectorLayer solution = m_Parameters.getParameterValueAsVectorLayer(SOLUTION);
		IFeatureIterator preprocessedIterator = preprocessed.iterator();
		IFeatureIterator solutionIterator = solution.iterator();
		
		int count = 0;
		int totalRecords = preprocessed.getShapesCount();
		
		// The four aptitude fields must hold Double values and CATEGORIA an Integer, because the
		// casts from Object to double and int unbox through those wrapper types.
		int indexAgroField = preprocessed.getFieldIndexByName("AGRO");
		int indexEspNatField = preprocessed.getFieldIndexByName("ESPNAT");
		int indexForestField = preprocessed.getFieldIndexByName("FOREST");
		int indexUrbanField = preprocessed.getFieldIndexByName("URBAN");
		int indexCategoryField = solution.getFieldIndexByName("CATEGORIA");
		int hits = 0;
		UsefulMethods.info("Recorriendo parcelas");
		setProgressText("Recorriendo parcelas");
		// The loop length is set by the preprocessed layer alone; the solution iterator is
		// advanced in step with it.
		while(preprocessedIterator.hasNext() && setProgress(count, totalRecords)) {
			
			
			IFeature proprocessedFeature = preprocessedIterator.next();
			IFeature solutionFeature = solutionIterator.next();
			
			double agroAptitude = (double) proprocessedFeature.getRecord().getValue(indexAgroField);
			double espNatAptitude = (double) proprocessedFeature.getRecord().getValue(indexEspNatField);
			double forestAptitude = (double) proprocessedFeature.getRecord().getValue(indexForestField);
			double urbanAptitude = (double) proprocessedFeature.getRecord().getValue(indexUrbanField);
			
			int solutionCategory = (int) solutionFeature.getRecord().getValue(indexCategoryField);
			
			// Each aptitude field maps to a fixed code: AGRO to 7, ESPNAT to 2, FOREST to 8, URBAN
			// to 9. Comparisons are strict, so on a tie the earlier field in that order wins; for
			// example AGRO 0.6, FOREST 0.6 and URBAN 0.4 give 7.
			double maxAptitude = agroAptitude;
			int categoryMaxAptitude = 7;
			if(espNatAptitude > maxAptitude) {
				maxAptitude = espNatAptitude;
				categoryMaxAptitude = 2;
			}
			if(forestAptitude > maxAptitude) {
				maxAptitude = forestAptitude;
				categoryMaxAptitude = 8;
			}
			if(urbanAptitude > maxAptitude) {
				maxAptitude = urbanAptitude;
				categoryMaxAptitude = 9;
			}			
			
			if(solutionCategory == categoryMaxAptitude) {
				hits++;
			}
			count++;
		}
		
		preprocessedIterator.close();
		solutionIterator.close();
		
		UsefulMethods.info("Número de parcelas: " + count);
		UsefulMethods.info("Número de aciertos: " + hits);
		// If the preprocessed layer is empty or the run stops before the first plot, count is 0
		// and the percentage prints as NaN.
		UsefulMethods.info("Porcentaje: " + (Double.valueOf(hits) / Double.valueOf(count)) * 100 + "%");
		
		return !m_Task.isCanceled();
	}

}
