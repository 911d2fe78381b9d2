/*
 * Pairs two lists of category plots, an internal and an external border, with adders that skip
 * duplicates and a reset.
 */
package es.ralvinor.gac.planning.ruralarea.genetic.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Contiene los bordes interno y externo de un poligono o de un área.
 * @see Area
 * @see Polygon
 */
public class Border
{
    private List<CategoryPlot> internal;
    private List<CategoryPlot> external;


    /**
     * Leaves both lists null, so removeBorders must run before either adder is called.
     */
    public Border()
    {
    }


    public Border(List<CategoryPlot> internal, List<CategoryPlot> external)
    {
        // Keeps the caller's lists themselves, so later adds show up in them.
        this.internal = internal;
        this.external = external;
    }


    public List<CategoryPlot> getInternal()
    {
        return internal;
    }


    public List<CategoryPlot> getExternal()
    {
        return external;
    }


    public void addToInternal(CategoryPlot plot)
    {
        if (!internal.contains(plot))
        {
            internal.add(plot);
        }
    }


    public void addToExternal(CategoryPlot plot)
    {
        if (!external.contains(plot))
        {
            external.add(plot);
        }
    }


    /**
     * Swaps in new empty lists; lists returned earlier keep their contents.
     */
    public void removeBorders()
    {
        internal = new ArrayList<CategoryPlot>();
        external = new ArrayList<CategoryPlot>();
    }
}
