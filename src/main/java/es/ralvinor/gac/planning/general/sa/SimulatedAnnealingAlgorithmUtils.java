package es.ralvinor.gac.planning.general.sa;

import es.ralvinor.gac.planning.utils.Random;
import es.ralvinor.gac.planning.utils.UsefulMethods;

import java.util.ArrayList;

/**
 * Utility methods for the simulated annealing algorithms.
 */
public class SimulatedAnnealingAlgorithmUtils 
{
	/**
	 * Fixed at 4, matching the sizes hard-coded below; other category counts are not supported
	 * here.
	 */
	private static int categoriesNumber=4;
	
    //Inicialización aleatoria del vector de categorias:
    //para cada parcela se eligen 2 candidatos y se asigna el de menor llenado
    public final static boolean setRandomInitCat(int variablePlotsNumber,int plotsNumber, byte []initialCat,double []area,float []categoryMinArea,float []categoryMaxArea)
    {
         //Calculamos las áreas de los elementos protegidos
         double dAreaAcumulada[]=new double[categoriesNumber];

         // Plots from variablePlotsNumber up are fixed; their areas are counted first so the
         // limits include them.
         for(int i=variablePlotsNumber;i<plotsNumber;i++)
         {
        	 dAreaAcumulada[initialCat[i]]+=area[i];
         }
         //Se calcula el % de llenado
         double llenado[]=new double[categoriesNumber];

         for(int c=0;c<categoriesNumber;c++)
         {
        	 // Fill is 0 below the minimum, otherwise the fraction of the min-to-max range in use,
        	 // for example (60-50)/(100-50) = 0.2.
        	 if(dAreaAcumulada[c]<categoryMinArea[c])
        		 llenado[c]=0;
        	 else
        		 llenado[c]=(dAreaAcumulada[c]-categoryMinArea[c])/(categoryMaxArea[c]-categoryMinArea[c]);
         }
         //Vector con el indice acumulado para poder hacer las tiradas aleatorias
         double indexAcumulado[]=new double[categoriesNumber];
         // Cumulative minimum areas weight the draw: minima 10,20,30,40 give bounds 10,30,60,100,
         // so category 3 is drawn 40% of the time; a category with minimum 0 is never drawn.
         indexAcumulado[0]=categoryMinArea[0];
         indexAcumulado[1]=indexAcumulado[0]+categoryMinArea[1];
         indexAcumulado[2]=indexAcumulado[1]+categoryMinArea[2];
         indexAcumulado[3]=indexAcumulado[2]+categoryMinArea[3];

         for(int i=0;i<variablePlotsNumber;i++)
         {
        	 //Guardar las categorías para las que hay área libre suficiente
        	 ArrayList <Byte> freeCat=new ArrayList<Byte>(categoriesNumber);

        	 boolean fin=false;
        	 do
        	 {
                 byte cat1=(byte)randomIndex(indexAcumulado);
                 byte cat2;
                 // Needs at least two categories with a positive minimum area, or this loop never
                 // ends.
                 do
                 {
                	 cat2=(byte)randomIndex(indexAcumulado);
                 }
                 while(cat1==cat2);

                 byte cat;
                 
                 if(llenado[cat1]<=llenado[cat2])
                	 cat=cat1;
                 else
                	 cat=cat2;
                 
                 double suma=dAreaAcumulada[cat]+area[i];

                 if(suma<=categoryMaxArea[cat])//Se respetan todas las condiciones
                 {
                	 initialCat[i]=cat;
                	 dAreaAcumulada[cat]=suma;
             		 if(dAreaAcumulada[cat]<categoryMinArea[cat])
            			 llenado[cat]=0.0;
            		 else
            			 llenado[cat]=(dAreaAcumulada[cat]-categoryMinArea[cat])/(categoryMaxArea[cat]-categoryMinArea[cat]);
                	 fin=true;
                 }
                 else
                 {
                	 //Se asigna a la categoria con menor llenado y que la parcela quepa
                	 double menor=Double.MAX_VALUE;
                	 byte probada=cat;
                	 // With the category just tried excluded, the least-filled category the plot
                	 // fits in is taken; ties go to the higher index.
                	 for(int c=0;c<categoriesNumber;c++)
                	 {
                		 if(c!=probada && dAreaAcumulada[c]+area[i]<=categoryMaxArea[c])//La que no se ha probado y en la que cabe
                		 {
                			 if(llenado[c]<=menor)//La de % llenado menor
                			 {
                				 cat=(byte)c;
                				 menor=llenado[c];
                			 }
                			 
                		 }
                	 }

                	 suma=dAreaAcumulada[cat]+area[i];

                	 if(suma<=categoryMaxArea[cat])
                	 {
                		 initialCat[i]=cat;
                		 dAreaAcumulada[cat]=suma;
                		 if(dAreaAcumulada[cat]<categoryMinArea[cat])
                			 llenado[cat]=0.0;
                		 else
                			 llenado[cat]=(dAreaAcumulada[cat]-categoryMinArea[cat])/(categoryMaxArea[cat]-categoryMinArea[cat]);
                		 fin=true;

                	 }
                	 else
                	 {
                		 return false;
                	 }
                 }
        	 }while(!fin);
         }

         UsefulMethods.info("Inicializadas categorias de parcelario");
         for(int categoryIndex=0;categoryIndex<categoriesNumber;categoryIndex++)
        	 UsefulMethods.info("Área de parcelas con categoría "+categoryIndex+": "+dAreaAcumulada[categoryIndex]+" llenado: "+llenado[categoryIndex]+" %");

         return true;
    }

    private static int randomIndex(double[] indexAcumulado)
    {
        // The draw is scaled by the last bound so it can fall in any category's share.
        double random=Random.nextDouble()*indexAcumulado[indexAcumulado.length-1];

        for(int index=0;index<indexAcumulado.length;index++)
        {
            if(random<indexAcumulado[index])
            {
           		return index;
            }
        }
        //Si por casualidad no encuentra nada, asignamos un cero
        return 0;
    }
}
