/*
 * Scores compactness as weight × 4π × area / perimeter², which equals the weight for a circle; a
 * square with weight 1 scores π/4, about 0.785.
 */
package es.ralvinor.gac.planning.general.fitness.bycategory;

public class CircleCompactnessMethodByCategory extends GetIndividualFitnessByCategory {

    @Override
    protected double compactnessCalculation(int categoryIndex,
            float[] categoryCompactnessRate, double[] categoriesArea,
            double[] categoriesPerimeter) {
        return categoryCompactnessRate[categoryIndex] * 4 * Math.PI
                * categoriesArea[categoryIndex]
                / (Math.pow(categoriesPerimeter[categoryIndex], 2));
    }
}
