package es.ralvinor.gac.planning.ruralarea.genetic;

import com.vividsolutions.jts.geom.Geometry;

/**
 * Global values static vars.
 */
public class GlobalVars {
    
    // COMMON VARS
    public static int plotsNumber = 0; // Number of plots
    /**
     * All fields are mutable statics shared by every thread and individual, so they are set once
     * before the parallel loops start and read only afterwards.
     */
    public static int buildingsNumber = 0; // Number of buildings
    public static int traditionalBuildingsNumber = 0; // Number of traditional
                                                      // buildings
    public static int traditionalHousingBuildingsNumber = 0; // Number of buildings
                                                             // and housing in
                                                             // traditional area
    public static int housingBuildingsNumber = 0; // Number buildings in residential
                                                  // area
    public static float totalArea = 0; // Total area
    /**
     * One flag per plot; the per-plot arrays here are indexed by plot, so their length is expected
     * to match plotsNumber.
     */
    public static boolean[] potencialTraditionalPlotInDistance; // Plot in
                                                                // traditional
                                                                // distance
    public static boolean[] potencialCommonPlotInDistance; // Plot in residential
                                                           // distance

    public static double traditionalBuildableMinimunPlotArea; // Minimum buildable
                                                              // area (m2)
    public static double commonBuildableMinimunPlotArea; // Minimum buildable
                                                         // area (m2)
    
    public static double[] plotDistances; // Plot distances
    /**
     * Starts at 0 and is only meaningful once something assigns it; nothing in this class computes
     * it.
     */
    public static double maximumPlotDistance = 0; // Maximum distance from plot to
                                                  // building
    
    // TRADITIONAL VARS
    public static Geometry traditionalAreaOptimumGeometry; // Optima traditional
                                                           // geometry
    public static double traditionalAreaOptimum = 0; // Traditional area optimum
    /**
     * Paired with traditionalAreaOptimum and traditionalAreaOptimumGeometry; the three describe
     * the same optimum and are meant to be set together.
     */
    public static int traditionalAreaOptimumBuildingNumber; // Traditional area
                                                            // optimum building
                                                            // number

    public static double[] traditionalAreaBuildingsBuffer; // Traditional area
                                                           // buffer bulding
                                                           // minimized

    // RESIDENTIAL VARS
    public static Geometry commonAreaOptimumGeometry; // Optima residential geometry
    /**
     * Defaults to 0, so code dividing by this value depends on it being assigned first.
     */
    public static double commonAreaOptimum = 0; // Residential area optimum
    public static int commonAreaOptimumBuildingNumber; // Residential area optimum
                                                       // building number
    public static double[] commonAreaBuildingsBuffer; // Residential area buffer
                                                      // bulding minimized
    public static double traditionalConsolidationValue; // Consolidation
                                                        // percentage
    public static double commonConsolidationValue;
    // PARAMETERS VARS
    public static double weightAptitude;
    /**
     * Weights used to combine fitness terms; they have no default, so unset ones read as 0.0 and
     * drop their term from the sum.
     */
    public static double weightTraditionalBuildingFitness;
    public static double weightTotalBuildingFitness;
    public static double weightTraditionalAreaRatio;
    public static double weightTotalAreaRatio;
    public static double weightCompactness;

}
