/*
 * Holds one building's index and whether it is consolidated, housing and traditional; no setters
 * exist, so each value is fixed at construction.
 */
package es.ralvinor.gac.planning.ruralarea.genetic.objects;

public class Building
{
    /**
     * With no equals override, list lookups of a Building compare references, not this index.
     */
    private int index;
    private boolean isConsolidated;
    private boolean isHousing;
    private boolean isTraditional;


    public Building(int index, boolean isConsolidated, boolean isHousing, boolean isTraditional)
    {
        this.index = index;
        this.isConsolidated = isConsolidated;
        this.isHousing = isHousing;
        this.isTraditional = isTraditional;
    }


    public int getIndex()
    {
        return this.index;
    }


    public boolean isConsolidated()
    {
        return this.isConsolidated;
    }


    public boolean isHousing()
    {
        return isHousing;
    }

    public boolean isTraditional()
    {
        return this.isTraditional;
    }

}
