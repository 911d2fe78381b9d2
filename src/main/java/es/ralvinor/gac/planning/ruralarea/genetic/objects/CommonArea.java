package es.ralvinor.gac.planning.ruralarea.genetic.objects;

import es.ralvinor.gac.planning.ruralarea.genetic.GlobalVars;

/**
 * Área con las parcelas que forman parte de la categoría común.
 * Hereda de la clase {@link Area}.
 *
 * @see Area
 */
public class CommonArea extends Area
{
    /**
     * Area of category 2 plots.
     */
    public CommonArea(Individual individual)
    {
        super(individual);
    }


    /**
     * Comprueba si todos los polígonos que tiene el área están consolidados.
     *
     * @return {@code true} si todos los polígonos tienen consolidación común.
     */
    public boolean isConsolidated()
    {
        // An empty area has no polygons, so it counts as consolidated.
        for (Polygon polygon : getPolygons())
        {
            if (!polygon.isCommonConsolidated())
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Only plots flagged in the shared potencialCommonPlotInDistance table by plot index can join.
     */
    protected boolean canInsertPlotInArea(Plot plot)
    {
        return GlobalVars.potencialCommonPlotInDistance[plot.getIndex()];
    }

    
    public int getHousingBuildingsNumber(Polygon polygon)
    {
        return polygon.getHousingBuildingsNumber();
    }


    /**
     * Cambia la categoría a COMUN.
     *
     * @param plot parcela que se quiere añadir al área
     */
     protected void setCategoryToAdd(CategoryPlot plot)
    {
        plot.setCategory((byte) 2);
    }
     
    protected void setCategoryToRemove(CategoryPlot plot)
    {
        // Removing a plot sets it back to category 0, with no category.
        plot.setCategory((byte) 0);
    }


    /**
     * Comprueba si el área cumple las restricciones de consolidación.
     *
     * @return {@code true} si el área está vacía o cada polígono tiene al menos dos edificios de vivienda.
     */
    public boolean checkRestrictions()
    {
        if (isEmpty())
        {
            return true;
        }

        for (Polygon polygon : getPolygons())
        {
            // Each connected common polygon needs at least two housing buildings, so a single
            // isolated house fails.
            if (getHousingBuildingsNumber(polygon)<2)
            {
                return false;
            }
        }
        
        return true;
    }


    @Override
    protected String getName()
    {
        return "COMÚN";
    }
}
