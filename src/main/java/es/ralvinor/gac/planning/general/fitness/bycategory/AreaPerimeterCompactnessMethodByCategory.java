/*
 * Scores compactness as weight × area / perimeter, which grows with the size of the shape: a 4 by
 * 4 square with weight 1 scores 16 / 16 = 1.
 */
package es.ralvinor.gac.planning.general.fitness.bycategory;

public final class AreaPerimeterCompactnessMethodByCategory extends
        GetIndividualFitnessByCategory {

    @Override
    protected final double compactnessCalculation(int categoryIndex,
            float[] categoryCompactnessRate, double[] categoriesArea,
            double[] categoriesPerimeter) {
        return categoryCompactnessRate[categoryIndex] * categoriesArea[categoryIndex]
                / categoriesPerimeter[categoryIndex];
    }
}
