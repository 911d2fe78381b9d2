/*
 * Ties a plot to its current category byte and uses that category to pick the plot's aptitude and
 * its area-by-building values.
 */
package es.ralvinor.gac.planning.ruralarea.genetic.objects;

public class CategoryPlot implements Cloneable
{
    /**
     * Can be changed through setCategory; values other than 1 and 2 fall through to the default
     * branches below.
     */
    private byte category;
    private Plot plot;


    public CategoryPlot(byte category, Plot plot)
    {
        this.category = category;
        this.plot = plot;
    }


    public byte getCategory()
    {
        return category;
    }


    public void setCategory(byte category)
    {
        this.category = category;
    }



    public Plot getPlot()
    {
        return plot;
    }

    public int getIndex()
    {
        return plot.getIndex();
    }


    // Categorías: 1 tradicional, 2 común.
    public double getPlotAreaInDistanceToBuildings(int buildingIndex)
    {
        // buildingIndex indexes the plot's per-category array; any other category yields 0 without
        // touching either array.
        if (category == 1)
        {
            return plot.getTraditionalPlotAreaInDistanceToBuildings()[buildingIndex];
        }
        else if (category == 2)
        {
            return plot.getCommonPlotAreaInDistanceToBuildings()[buildingIndex];
        }
        else
        {
            return 0;
        }
    }
    
    
    public double getAptitude()
    {
        if (category==1)
        {
            return plot.getTraditionalAptitude();            
        }
        else if (category==2)
        {
            return plot.getCommonAptitude();
        }
        else
        {
            // The -1.0 value marks a plot in neither category; Area.getAptitude counts it as 0 and
            // logs it.
            return -1.0;            
        }                       
        
    }
}
