package es.ralvinor.gac.planning.ruralarea.genetic.objects;

import es.ralvinor.gac.planning.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** 
 * Area agrupa parcelas que forman parte de la misma categoría dentro de un individuo.
 * Permite agrupar las parcelas que la forman en polígonos, calcular su compacidad y/o 
 * obtener las parcelas que la forman.
 * @see Plot
 * @see Polygon
 */
public abstract class Area
{

    /**
     * Owning individual; every change to the plots is reported to it through setModified.
     */
    private Individual individual;
    protected List<CategoryPlot> plots = new ArrayList<CategoryPlot>();
    protected List<Building> buildings = new ArrayList<Building>();
    /**
     * Cache of connected groups of plots, rebuilt only when modifiedPolygons is true.
     */
    private List<Polygon> polygons;

    /**
     * Si se modifican las parcelas del area, esta se marca como modificada.
     */
    private boolean modifiedPolygons = true;

    /**
     * Internal and external borders and the three border-plot lists are caches built from the
     * polygons, each with its own dirty flag.
     */
    private List<CategoryPlot> internalBorder;

    /**
     * Si se modifican las parcelas del área, el borde interno se marca como modificado.
     */
    private boolean modifiedInternalBorder = true;

    private List<CategoryPlot> externalBorder;
    private boolean modifiedExternalBorder = true;
    private List<CategoryPlot> plotsWithoutBuildings;
    private List<CategoryPlot> plotsWithHousings;
    private List<CategoryPlot> plotsWithBuildings;
    private boolean isBorderPlotsModified = true;


    /**
     * Crea un área vacia asociada a un individuo.
     *
     * @param individual individuo al que pertenece este área.
     */
    public Area(Individual individual)
    {
        this.individual = individual;
        setModified();
    }


    /**
     * Método abstracto que obliga a cada clase que herede de Area a devolver
     * en formato texto el nombre de la categoría que representan las parcelas
     * que forman el área.
     */
    protected abstract String getName();

    /**
     * Método para modificar la categoría de una parcela cuando se añade
     * al área.
     *
     * @param plot La parcela a la que se le cambiará la categoría.
     */
    protected abstract void setCategoryToAdd(CategoryPlot plot);
    
    protected abstract void setCategoryToRemove(CategoryPlot plot);

    /**
     * Comprueba si las parcelas que conforman el área están consolidadas.
     */
    public abstract boolean isConsolidated();

    protected abstract boolean canInsertPlotInArea(Plot plot);

    public abstract int getHousingBuildingsNumber(Polygon polygon);

    /**
     * Comprueba si las parcelas del área cumplen las restricciones
     * necesarias para ser consolidada.
     *
     * @return Devuelve un booleano indicando si puede ser consolidada
     */
    public abstract boolean checkRestrictions();


    /**
     * Añade la parcela al área si no está ya en ella y se puede insertar.
     *
     * @param plot Parcela que se quiere añadir al área.
     */
    public void addPlot(CategoryPlot plot)
    {
        // Duplicates and plots the subclass rejects are ignored silently, and the area is left
        // unmarked.
        if (!plots.contains(plot) && canInsertPlotInArea(plot.getPlot()))
        {            
                // Categoría 2: común.
                if (plot.getCategory()==2){
                    // A plot of category 2 is first taken out of the common area, so it never
                    // belongs to two areas at once.
                    individual.getCommonArea().removePlot(plot);
                }                
            
            // The category must change before the plot is stored, because polygon grouping
            // compares categories.
            setCategoryToAdd(plot);
                                        
            addPlotWhitoutCheck(plot);            
            setModified();
        }

    }
    

    /**
     * Skips the duplicate check, the category change and setModified; the caller must keep plots
     * unique and invalidate the caches.
     */
    public void addPlotWhitoutCheck(CategoryPlot plot)
    {
        plots.add(plot);

        for (Building b : plot.getPlot().getBuildings())
        {
            // A building shared by several plots is listed only once.
            if (!buildings.contains(b))
            {
                buildings.add(b);
            }
        }
    }


    public void removePlot(CategoryPlot plot)
    {
        if (plots.remove(plot))
        {
            for (Building b : plot.getPlot().getBuildings())
            {
                if (buildings.contains(b))
                {
                    // A building stays in the area while any remaining plot still holds it; for
                    // example, a building on plots 3 and 7 survives the removal of plot 3.
                    boolean otherPlotContainsBuilding = false;
                    for (CategoryPlot p2 : plots)
                    {
                        if (plot.getIndex() != p2.getIndex() && p2.getPlot().getBuildings().contains(b))
                        {
                            otherPlotContainsBuilding = true;
                            break;
                        }
                    }

                    if (!otherPlotContainsBuilding)
                    {
                        buildings.remove(b);
                    }
                }
            }

            
            // Reached only when the plot was actually in the area, so removing an absent plot
            // changes nothing.
            setCategoryToRemove(plot);
            
            setModified();
            
            
        }
    }


    /**
     * Breadth-first flood fill over neighbours that share the seed plot's category; each connected
     * group becomes one Polygon.
     */
    public List<Polygon> getPolygons()
    {
        if (modifiedPolygons)
        {
            polygons = new ArrayList<Polygon>();

            // Indices already queued, so no plot lands in two polygons and cycles among neighbours
            // end.
            List<Integer> checkedPlots = new ArrayList<Integer>();

            for (CategoryPlot plot : plots)
            {
                Integer plotIndex = plot.getIndex();

                if (!checkedPlots.contains(plotIndex))
                {
                    Polygon polygon = new Polygon(this);

                    Queue<Integer> plotsToCheck = new ConcurrentLinkedQueue<Integer>();
                    checkedPlots.add(plotIndex);
                    plotsToCheck.add(plotIndex);

                    while (!plotsToCheck.isEmpty())
                    {
                        Integer newPlotIndex = plotsToCheck.poll();
                        for (Neighbor neighbor : individual.getPlots().get(newPlotIndex).getPlot().getNeighbors())
                        {
                            Integer neighborIndex = neighbor.getPlot().getIndex();
                            // Neighbour categories are read from the individual, not from this
                            // area's list, so same-category plots outside this area would also be
                            // pulled in.
                            if (plot.getCategory() == individual.getPlots().get(neighborIndex).getCategory()
                                    && !checkedPlots.contains(neighborIndex))
                            {
                                plotsToCheck.add(neighborIndex);
                                checkedPlots.add(neighborIndex);
                            }
                        }
                        polygon.addPlot(individual.getPlots().get(newPlotIndex));
                    }

                    polygons.add(polygon);
                }
            }

            // The cache stays valid until the next setModified.
            modifiedPolygons = false;
        }

        return polygons;
    }


    public Individual getIndividual()
    {
        return individual;
    }


    public List<CategoryPlot> getPlots()
    {
        return plots;
    }


    public boolean isEmpty()
    {
        return plots.isEmpty();
    }


    public int getPlotsNumber()
    {
        return plots.size();
    }


    public int getBuildingsNumber()
    {
        return buildings.size();
    }


    public List<Building> getBuildings()
    {
        return buildings;
    }


    public List<CategoryPlot> getExternalBorder()
    {
        if (modifiedExternalBorder)
        {
            externalBorder = new ArrayList<CategoryPlot>();

            for (Polygon polygon : getPolygons())
            {
                externalBorder.addAll(polygon.getBorder().getExternal());
            }

            modifiedExternalBorder = false;
        }

        return externalBorder;
    }


    public List<CategoryPlot> getInternalBorder()
    {
        if (modifiedInternalBorder)
        {
            internalBorder = new ArrayList<CategoryPlot>();

            for (Polygon polygon : getPolygons())
            {
                internalBorder.addAll(polygon.getBorder().getInternal());
            }

            modifiedInternalBorder = false;
        }

        return internalBorder;
    }


    public double getArea()
    {
        double area = 0;

        for (Polygon p : getPolygons())
        {
            area += p.getArea();
        }

        return area;
    }


    /**
     * Mean isoperimetric ratio 4πA/P² over the polygons: 1 for a circle and about 0.785 for a
     * square; an empty area gives 0.
     */
    public double getCompactness()
    {
        double compactness = 0;

        for (Polygon polygon : getPolygons())
        {
            compactness += 4 * Math.PI * polygon.getArea() / Math.pow(polygon.getPerimeter(), 2);
        }

        if (getPolygons().size() > 0)
        {
            return compactness / getPolygons().size();
        }
        else
        {
            return 0;
        }
    }


    /**
     * Mean aptitude per plot; a plot with no category, marked by -1, counts as 0 and is logged.
     */
    public double getAptitude()
    {
        if (plots.isEmpty())
        {
            return 0.0;
        }

        double aptitude = 0;
        for (CategoryPlot plot : plots)
        {
            double apt = plot.getAptitude();

            if (apt == -1d)
            {
                apt = 0.0;
                UsefulMethods.info("La parcela " + plot.getIndex() + " del área " + getName() + " no pertenece a ninguna categoría");
            }

            aptitude += apt;
        }

        return (aptitude / plots.size());
    }


    public List<CategoryPlot> getPlotsWithoutBuildings()
    {
        if (isBorderPlotsModified)
        {
            getPlotsBorderPlots();
        }

        return plotsWithoutBuildings;
    }


    public List<CategoryPlot> getPlotsWithHousings()
    {
        if (isBorderPlotsModified)
        {
            getPlotsBorderPlots();
        }

        return plotsWithHousings;
    }


    public List<CategoryPlot> getPlotsWithBuildings()
    {
        if (isBorderPlotsModified)
        {
            getPlotsBorderPlots();
        }

        return plotsWithBuildings;
    }


    /**
     * Fills all three border-plot lists in one pass, so any of the three getters refreshes the
     * others.
     */
    private void getPlotsBorderPlots()
    {
        plotsWithoutBuildings = new ArrayList<CategoryPlot>();
        plotsWithHousings = new ArrayList<CategoryPlot>();
        plotsWithBuildings = new ArrayList<CategoryPlot>();

        for (Polygon polygon : getPolygons())
        {
            plotsWithoutBuildings.addAll(polygon.getBorderPlotsWithoutBuildings());
            plotsWithHousings.addAll(polygon.getBorderPlotsWithHousings());
            plotsWithBuildings.addAll(polygon.getBorderPlotsWithBuildings());
        }

        isBorderPlotsModified = false;
    }


    
    /**
     * Clears every cache and propagates the change to the individual.
     */
    protected void setModified()
    {
        modifiedPolygons = true;
        modifiedInternalBorder = true;
        modifiedExternalBorder = true;
        isBorderPlotsModified = true;
        individual.setModified();
    }


    public void deleteArea()
    {
        // Iterates over a copy, because removePlot changes plots during the loop.
        List<CategoryPlot> tmpPlots = new ArrayList<CategoryPlot>();
        tmpPlots.addAll(plots);

        for (CategoryPlot plot : tmpPlots)
        {
            removePlot(plot);
        }

        // After removing every plot, any leftover plot or building is only logged; no exception is
        // raised.
        if (!plots.isEmpty() || !buildings.isEmpty())
        {
            UsefulMethods.info("Error borrando un área entera");
        }
        
        setModified();

    }
       
    
}
