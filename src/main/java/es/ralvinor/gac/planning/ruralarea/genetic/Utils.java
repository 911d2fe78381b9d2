/*
 * Repairs an Individual that breaks consolidation or restrictions by repeatedly removing plots,
 * never adding any. correctIndividual runs up to 100 rounds: each round first trims border plots
 * from unconsolidated polygons, then removes plots until the area restriction holds, then strips
 * or deletes polygons whose restrictions fail. Plot choices are random within a priority order
 * that removes plots without buildings first, then with buildings, then with housings. The same
 * Individual is changed in place and returned, or null is returned when the rounds end without a
 * valid result.
 */
package es.ralvinor.gac.planning.ruralarea.genetic;

import es.ralvinor.gac.planning.ruralarea.genetic.objects.Area;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.CategoryPlot;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.CommonArea;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.Individual;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.Polygon;
import es.ralvinor.gac.planning.ruralarea.genetic.objects.TraditionalArea;
import es.ralvinor.gac.planning.utils.Random;

public class Utils {
    
    // DEBUG option
    public static final boolean DEBUG = false;
    
    public static final Individual correctIndividual(Individual individual) {
        //Remove polygons not restriction complaint
        TraditionalArea traditionalArea = individual.getTraditionalArea();
        CommonArea commonArea = individual.getCommonArea();
        int attempts = 100;
        
        // Also stops once both areas are empty, since there is nothing left to remove.
        while (attempts-- > 0 && (!individual.checkRestrictions() || !individual.isConsolidated())  && (!traditionalArea.isEmpty() || !commonArea.isEmpty())) {
            
            // Correct consolidation
            if (!traditionalArea.isConsolidated()) {
                for (final Polygon polygon : traditionalArea.getPolygons()) {
                    // The empty loop body is intended: each evaluation of the condition removes
                    // one border plot, until the polygon is consolidated or has no border plots
                    // left.
                    while (!polygon.isTraditionalConsolidated() && removePlotFromPolygonForConsolidation(traditionalArea, polygon))
                       ;
                }
            }
            if (!commonArea.isConsolidated()) {
                for (final Polygon polygon : commonArea.getPolygons()) {
                    while (!polygon.isCommonConsolidated() && removePlotFromPolygonForConsolidation(commonArea, polygon))
                        ;
                }
            }
            
            // Correct area
            while (!individual.checkAreaRestriction() && removePlotFromPolygonForArea(individual))
                ;
            
            // Correct polygon restrictions
            if (!traditionalArea.checkRestrictions()) {
                removePolygon(traditionalArea, true);
            }
            if (!commonArea.checkRestrictions()) {
                removePolygon(commonArea, false);
            }
        }
        
        if (individual.checkRestrictions() && individual.isConsolidated()) {
            return individual;
        } else {
            return null;
        }
    }

    /**
     * Called only after area.checkRestrictions() has failed, so fail starts false. It becomes true
     * when a polygon fails its own check and loses all its plots; if no single polygon fails, the
     * whole area is deleted instead.
     */
    private static final void removePolygon(Area area, boolean traditional) {
        boolean fail = area.checkRestrictions();
        for (final Polygon polygon : area.getPolygons()) {
            if (!polygon.checkRestrictions(traditional)) {
                fail = true;
                for (final CategoryPlot plot : polygon.getPlots()) {
                    area.removePlot(plot);
                }
            }
        }
        
        if (!fail) {
            area.deleteArea();
        }
    }
    
    /**
     * Returns false only when the polygon has no border plots of any kind, which ends the caller's
     * loop; the plot is removed from both the area and the polygon so the two stay in step.
     */
    private static boolean removePlotFromPolygonForConsolidation(Area area, Polygon polygon) {
        CategoryPlot plot = null;
        if (!polygon.getBorderPlotsWithoutBuildings().isEmpty()) {
            plot = polygon.getBorderPlotsWithoutBuildings().get(Random.nextInt(polygon.getBorderPlotsWithoutBuildings().size()));
        } else if (!polygon.getBorderPlotsWithBuildings().isEmpty()) {
            plot = polygon.getBorderPlotsWithBuildings().get(Random.nextInt(polygon.getBorderPlotsWithBuildings().size()));
        } else{
            if (!polygon.getBorderPlotsWithHousings().isEmpty()) {
                plot = polygon.getBorderPlotsWithHousings().get(Random.nextInt(polygon.getBorderPlotsWithHousings().size()));
            } else {
                return false;
            }
        }
        
        area.removePlot(plot);
        polygon.removePlot(plot);
        return true;
    }

    /**
     * Priority example: with every common plot built on and one empty traditional plot, that empty
     * traditional plot is removed before any built common plot.
     */
    private static boolean removePlotFromPolygonForArea(Individual individual) {
        TraditionalArea traditionalArea = individual.getTraditionalArea();
        CommonArea commonArea = individual.getCommonArea();
        if (!commonArea.getPlotsWithoutBuildings().isEmpty()) {
            commonArea.removePlot(commonArea.getPlotsWithoutBuildings().get(Random.nextInt(commonArea.getPlotsWithoutBuildings().size())));
            return true;
        } else if (!traditionalArea.getPlotsWithoutBuildings().isEmpty()) {
            traditionalArea.removePlot(traditionalArea.getPlotsWithoutBuildings().get(Random.nextInt(traditionalArea.getPlotsWithoutBuildings().size())));
            return true;
        } else if (!commonArea.getPlotsWithBuildings().isEmpty()) {
            commonArea.removePlot(commonArea.getPlotsWithBuildings().get(Random.nextInt(commonArea.getPlotsWithBuildings().size())));
            return true;
        } else if (!traditionalArea.getPlotsWithBuildings().isEmpty()) {
            traditionalArea.removePlot(traditionalArea.getPlotsWithBuildings().get(Random.nextInt(traditionalArea.getPlotsWithBuildings().size())));
            return true;
        } else if (!commonArea.getPlotsWithHousings().isEmpty()) {
            commonArea.removePlot(commonArea.getPlotsWithHousings().get(Random.nextInt(commonArea.getPlotsWithHousings().size())));
            return true;
        } else if (!traditionalArea.getPlotsWithHousings().isEmpty()) {
            traditionalArea.removePlot(traditionalArea.getPlotsWithHousings().get(Random.nextInt(traditionalArea.getPlotsWithHousings().size())));
            return true;
        } else {
            return false;
        }
    }

}
