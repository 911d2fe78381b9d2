/*
 * Scores compactness as weight × 24 × area / (√3 × perimeter²), which equals the weight for a
 * regular hexagon; a square with weight 1 scores 24 / (16√3), about 0.866.
 */
package es.ralvinor.gac.planning.general.fitness.bycategory;

public class HexagonMethodByCategory extends GetIndividualFitnessByCategory {

    @Override
    protected double compactnessCalculation(int categoryIndex,
            float[] categoryCompactnessRate, double[] categoriesArea,
            double[] categoriesPerimeter) {
        return categoryCompactnessRate[categoryIndex] * 24
                * categoriesArea[categoryIndex]
                / (Math.sqrt(3) * (Math.pow(categoriesPerimeter[categoryIndex], 2)));
    }

}
