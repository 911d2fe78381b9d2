/*
 * Builds random category assignments for the variable plots described in GlobalVars, one byte per
 * plot, trying to keep each category's total area within its maximum and to avoid categories whose
 * aptitude for a plot is 0. The main getRandomSolution first adds the area of fixed plots into the
 * caller's per-category area array. setWeirdPlots then places zero-area plots and plots with at
 * most one allowed category. A roulette draw, weighted by each category's remaining room and built
 * by getProbabilidadAcumulada and randomIndex, places the rest. The area array is updated in place
 * and holds the final per-category areas on return. When the running area exceeds the sum of all
 * maxima the method returns null.
 */
package es.ralvinor.gac.planning.general.utils;

import es.ralvinor.gac.planning.general.GlobalVars;
import es.ralvinor.gac.planning.utils.ArrayUtils;
import es.ralvinor.gac.planning.utils.Random;
import es.ralvinor.gac.planning.utils.UsefulMethods;

import java.util.ArrayList;

public class GeneralUtils {

  /**
   * Each plot's category is drawn independently with Random.nextInt over categoriesNumber; areas,
   * limits and aptitudes are not consulted.
   */
  public static byte[] getRealRandomSolution() {
    byte[] solution = new byte[GlobalVars.variablePlotsNumber];
    for (int p = 0; p < GlobalVars.variablePlotsNumber; p++) {
      solution[p] = (byte) Random.nextInt(GlobalVars.categoriesNumber);
    }
    return solution;
  }

  /**
   * Both arrays are created here, so the caller gets only the solution and never sees the
   * per-category areas.
   */
  public static byte[] getRandomSolution() {
    double[] areaAcumulada = new double[GlobalVars.categoriesNumber];
    boolean[] setPlots = new boolean[GlobalVars.variablePlotsNumber];
    return getRandomSolution(areaAcumulada, setPlots);
  }

  /**
   * areaAcumulada must have categoriesNumber zeroed entries; on return it holds the area given to
   * each category, including fixed plots.
   */
  public static byte[] getRandomSolution(double[] areaAcumulada) {
    boolean[] setPlots = new boolean[GlobalVars.variablePlotsNumber];
    return getRandomSolution(areaAcumulada, setPlots);
  }

  /**
   * Entries of setPlots already true on entry are skipped by the roulette loop below;
   * setWeirdPlots still assigns every zero-area plot and every plot with exactly one allowed
   * category, whatever their flag.
   */
  public static byte[] getRandomSolution(double[] dAreaAsignada,
      boolean[] setPlots) {
    byte[] solution = new byte[GlobalVars.variablePlotsNumber];

    // Área total de la solución
    double totalArea = 0;

    // Obtener área total de la solución
    for (int p = 0; p < GlobalVars.variablePlotsNumber; p++) {
      // totalArea starts as the area of the variable plots; the loop below adds the fixed plots
      // that count in a variable category.
      totalArea += GlobalVars.area[p];
    }

    // Obtener el área asignada inicial de cada categoría
    for (int i = GlobalVars.variablePlotsNumber; i < GlobalVars.plotsNumber; i++) {
      // Fixed plots occupy indices variablePlotsNumber up to plotsNumber-1 and keep their initial
      // category. Their area is added to dAreaAsignada, so the caller must pass a zeroed array of
      // categoriesNumber entries; plots of a fixed category (index categoriesNumber or above)
      // count in no variable category, as in the fitness.
      if (GlobalVars.initialCat[i] >= GlobalVars.categoriesNumber) continue;
      dAreaAsignada[GlobalVars.initialCat[i]] += GlobalVars.area[i];
      totalArea += GlobalVars.area[i];
    }

    double maxAreaSum = 0;
    double minAreaSum = 0;

    for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
      maxAreaSum += GlobalVars.categoryMaxArea[c];
      minAreaSum += GlobalVars.categoryMinArea[c];
    }

    // bestFill is the shared fraction of each category's min-to-max range that the total area
    // would fill. Example: totalArea 100, minAreaSum 40, maxAreaSum 160 gives (100-40)/(160-40) =
    // 0.5.
    double bestFill = (totalArea - minAreaSum) / (maxAreaSum - minAreaSum);

    double[] catBestFill = new double[GlobalVars.categoriesNumber];
    for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
      // With bestFill 0.5, a category with min 10 and max 30 gets 10 + 0.5*20 = 20.
      catBestFill[c] = GlobalVars.categoryMinArea[c] + bestFill
          * (GlobalVars.categoryMaxArea[c] - GlobalVars.categoryMinArea[c]);
    }

    // Runs before vacio is computed, so the room left below reflects the plots placed here as well
    // as the fixed plots.
    setWeirdPlots(solution, setPlots, dAreaAsignada);

    double[] vacio = new double[GlobalVars.categoriesNumber];
    double areaAsignadaTotal = 0;
    double maxArea = 0;
    for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
      // vacio is the room left under each category's maximum; it is negative when a category is
      // already over its limit.
      vacio[c] = GlobalVars.categoryMaxArea[c] - dAreaAsignada[c];
      areaAsignadaTotal += dAreaAsignada[c];
      maxArea += GlobalVars.categoryMaxArea[c];
    }

    // Categories with less than 0.1 room count as improbable; the retry loop gives up after
    // categoriesNumber minus this many rejected categories. Example: 5 categories with one
    // improbable allows at most 4 rejections per plot.
    int improbables = contarImprobables(vacio);
    // The weights are fixed here for the whole loop, so they do not follow the area added plot by
    // plot.
    double[] proAcumulada = getProbabilidadAcumulada(vacio);

    int areaCero = 0, aptitudCero = 0;
    ArrayList<Byte> nonValidCat;

    for (int p = 0; p < GlobalVars.variablePlotsNumber; p++) {
      if (!setPlots[p]) {
        // The running total adds this plot before it is placed. Once it passes the sum of all
        // maxima no assignment can fit, so null is returned; dAreaAsignada has already been
        // changed by then.
        areaAsignadaTotal += GlobalVars.area[p];
        if (areaAsignadaTotal > maxArea)
          return null;

        boolean plotSet = false;
        nonValidCat = new ArrayList<Byte>(GlobalVars.categoriesNumber);

        // Each draw is either accepted, or its category is added to nonValidCat because aptitude
        // is 0 or the category would exceed its maximum. Categories already rejected are skipped
        // without counting again.
        do {
          byte cat = (byte) randomIndex(proAcumulada);
          if (!nonValidCat.contains(cat)) {
            if (GlobalVars.aptitudes[(ArrayUtils.getPosition(p,
                GlobalVars.categoriesNumber, cat))] != 0) {
              double suma = dAreaAsignada[cat] + GlobalVars.area[p];
              if (suma <= GlobalVars.categoryMaxArea[cat]) {
                solution[p] = cat;
                dAreaAsignada[cat] = suma;
                plotSet = true;
              } else {
                nonValidCat.add(cat);
              }
            } else {
              nonValidCat.add(cat);
            }
          }
        } while ((!plotSet)
            && nonValidCat.size() < (GlobalVars.categoriesNumber - improbables));

        // The fallback draws with the same weights and ignores aptitude and maximum area. Only a
        // plot with nonzero area adds to dAreaAsignada.
        if (!plotSet) {
          if (GlobalVars.area[p] == 0) {
            solution[p] = (byte) randomIndex(proAcumulada);
            areaCero++;
          } else {
            byte cat = (byte) randomIndex(proAcumulada);
            solution[p] = cat;
            dAreaAsignada[cat] += GlobalVars.area[p];
            aptitudCero++;
          }
        }
      }
    }

    double[] llenado = new double[GlobalVars.categoriesNumber];
    for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
      // The fill fraction is 0 below the minimum, otherwise the share of the min-to-max range
      // used. Example: min 10, max 30, assigned 20 gives 0.5.
      if (dAreaAsignada[c] < GlobalVars.categoryMinArea[c])
        llenado[c] = 0;
      else
        llenado[c] = (dAreaAsignada[c] - GlobalVars.categoryMinArea[c])
            / (GlobalVars.categoryMaxArea[c] - GlobalVars.categoryMinArea[c]);
    }

    return solution;
  }

  /**
   * Unlike getRandomSolution, the draw weights are the unfilled fractions 1 - llenado. They are
   * rebuilt for every plot from the current llenado, so they follow the area assigned so far.
   */
  public static byte[] getRandomSolutionOld(double[] dAreaAsignada,
      boolean[] setPlots) {
    byte[] solution = new byte[GlobalVars.variablePlotsNumber];

    // Obtener el área asignada inicial de cada categoría
    for (int i = GlobalVars.variablePlotsNumber; i < GlobalVars.plotsNumber; i++) {
      if (GlobalVars.initialCat[i] >= GlobalVars.categoriesNumber) continue;
      dAreaAsignada[GlobalVars.initialCat[i]] += GlobalVars.area[i];
    }

    // Grado de llenado de cada categoría entre su área mínima y máxima
    double[] llenado = new double[GlobalVars.categoriesNumber];
    for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
      if (dAreaAsignada[c] < GlobalVars.categoryMinArea[c])
        llenado[c] = 0;
      else
        llenado[c] = (dAreaAsignada[c] - GlobalVars.categoryMinArea[c])
            / (GlobalVars.categoryMaxArea[c] - GlobalVars.categoryMinArea[c]);
    }

    // The four-argument overload also keeps llenado in step with every area it adds.
    setWeirdPlots(solution, setPlots, dAreaAsignada, llenado);

    double[] indexAcumulado = new double[GlobalVars.categoriesNumber];
    double accumulator = 0;
    // areaAsignadaTotal starts from fixed plots plus the plots placed by setWeirdPlots; the loop
    // below adds each remaining plot before the maxima check.
    double areaAsignadaTotal = 0;
    double maxArea = 0;
    for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
      accumulator += GlobalVars.categoryMinArea[c];
      indexAcumulado[c] = accumulator;
      areaAsignadaTotal += dAreaAsignada[c];
      maxArea += GlobalVars.categoryMaxArea[c];
    }

    int areaCero = 0, aptitudCero = 0;
    ArrayList<Byte> nonValidCat;

    for (int p = 0; p < GlobalVars.variablePlotsNumber; p++) {
      if (!setPlots[p]) {
        areaAsignadaTotal += GlobalVars.area[p];
        if (areaAsignadaTotal > maxArea)
          return null;

        boolean plotSet = false;
        double[] libre = new double[GlobalVars.categoriesNumber];
        for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
          // A category below its minimum has llenado 0 and weight 1; a category at its maximum has
          // llenado 1 and weight 0.
          libre[c] = 1 - llenado[c];
        }
        int improbables = contarImprobables(libre);
        // The weights here are the unfilled fraction 1 - llenado, so the category picked is more
        // often the one with more free room.
        double[] proAcumulada = getProbabilidadAcumulada(libre);
        nonValidCat = new ArrayList<Byte>(GlobalVars.categoriesNumber);

        do {
          byte cat = (byte) randomIndex(proAcumulada);
          if (!nonValidCat.contains(cat)) {
            if (GlobalVars.aptitudes[(ArrayUtils.getPosition(p,
                GlobalVars.categoriesNumber, cat))] != 0) {
              double suma = dAreaAsignada[cat] + GlobalVars.area[p];
              if (suma <= GlobalVars.categoryMaxArea[cat]) {
                solution[p] = cat;
                dAreaAsignada[cat] = suma;
                // llenado is updated at once so the next plot's weights see this assignment.
                if (dAreaAsignada[cat] < GlobalVars.categoryMinArea[cat])
                  llenado[cat] = 0;
                else
                  llenado[cat] = (dAreaAsignada[cat] - GlobalVars.categoryMinArea[cat])
                      / (GlobalVars.categoryMaxArea[cat] - GlobalVars.categoryMinArea[cat]);
                plotSet = true;
              } else {
                nonValidCat.add(cat);
              }
            } else {
              nonValidCat.add(cat);
            }
          }
        } while ((!plotSet)
            && nonValidCat.size() < (GlobalVars.categoriesNumber - improbables));

        if (!plotSet) {
          if (GlobalVars.area[p] == 0) {
            solution[p] = (byte) randomIndex(proAcumulada);
            areaCero++;
          } else {
            byte cat = (byte) randomIndex(proAcumulada);
            solution[p] = cat;
            // Here llenado is not updated, so the next plot's weights do not reflect this area.
            dAreaAsignada[cat] += GlobalVars.area[p];
            aptitudCero++;
          }
        }
      }
    }

    return solution;
  }

  /**
   * Handles three kinds of plot in one pass, with weights taken from each category's room at entry
   * and not changed afterwards. Zero-area plots get a weighted random category. Plots with exactly
   * one nonzero aptitude get that category. Plots with none get a weighted draw limited by maximum
   * area, falling back to a draw that ignores it. Plots with two or more allowed categories are
   * left untouched and unflagged.
   */
  private static void setWeirdPlots(byte[] solution, boolean[] setPlots,
      double[] areaAsignada) {
    int areaCero = 0, aptitudUno = 0, aptitudCero = 0;
    byte bestCat;
    double[] vacio = new double[GlobalVars.categoriesNumber];
    for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
      vacio[c] = GlobalVars.categoryMaxArea[c] - areaAsignada[c];
    }

    int improbables = contarImprobables(vacio);
    double[] proAcumulada = getProbabilidadAcumulada(vacio);
    for (int p = 0; p < GlobalVars.variablePlotsNumber; p++) {
      int categoriaAsignables = 0;
      if (GlobalVars.area[p] == 0) {
        solution[p] = (byte) randomIndex(proAcumulada);
        setPlots[p] = true;
        areaCero++;
      } else {
        // Among the categories with nonzero aptitude this keeps the one with the highest aptitude.
        // It is used only when exactly one such category exists, so bestCat is then that category.
        bestCat = (byte) GlobalVars.variablePlotsNumber;
        float bestApt = Float.NEGATIVE_INFINITY;
        for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
          float aptitud = GlobalVars.aptitudes[(ArrayUtils.getPosition(p,
              GlobalVars.categoriesNumber, c))];
          if (aptitud != 0) {
            categoriaAsignables++;
            if (aptitud > bestApt) {
              bestApt = aptitud;
              bestCat = (byte) c;
            }
          }
        }
        if (categoriaAsignables == 1) {
          aptitudUno++;
          solution[p] = bestCat;
          setPlots[p] = true;
          areaAsignada[bestCat] += GlobalVars.area[p];
        } else if (categoriaAsignables == 0) {
          aptitudCero++;
          byte cat;
          boolean plotSet = false;
          ArrayList<Byte> nonValidCat = new ArrayList<Byte>(
              GlobalVars.categoriesNumber);
          // No aptitude check here, since every category has aptitude 0 for this plot; only the
          // maximum area can reject a draw.
          do {
            cat = (byte) randomIndex(proAcumulada);
            if (!nonValidCat.contains(cat)) {
              double suma = areaAsignada[cat] + GlobalVars.area[p];
              if (suma <= GlobalVars.categoryMaxArea[cat]) {
                solution[p] = cat;
                setPlots[p] = true;
                areaAsignada[cat] = suma;
                plotSet = true;
              } else {
                nonValidCat.add(cat);
              }
            }
          } while ((!plotSet)
              && (nonValidCat.size() < GlobalVars.categoriesNumber
              - improbables));
          if (!plotSet) {
            cat = (byte) randomIndex(proAcumulada);
            solution[p] = cat;
            setPlots[p] = true;
            areaAsignada[cat] += GlobalVars.area[p];
          }
        }
      }
    }
  }

  /**
   * Works in two passes. The first places zero-area plots and single-category plots and records
   * each plot's count of allowed categories in asignables. The second places plots with no allowed
   * category, so their draws see the area from the first pass. Weights are the llenado values
   * themselves, via getProbabilidadAcumulada.
   */
  private static void setWeirdPlots(byte[] solution, boolean[] setPlots,
      double[] areaAsignada, double[] llenado) {

    int areaCero = 0, aptitudUno = 0, aptitudCero = 0;
    byte bestCat;
    int[] asignables = new int[GlobalVars.variablePlotsNumber];

    for (int p = 0; p < GlobalVars.variablePlotsNumber; p++) {
      if (GlobalVars.area[p] != 0) {
        bestCat = (byte) GlobalVars.variablePlotsNumber;
        float bestApt = -1;
        for (int c = 0; c < GlobalVars.categoriesNumber; c++) {
          float aptitud = GlobalVars.aptitudes[(ArrayUtils.getPosition(p,
              GlobalVars.categoriesNumber, c))];
          if (aptitud != 0) {
            asignables[p]++;
            if (aptitud > bestApt) {
              bestApt = aptitud;
              bestCat = (byte) c;
            }
          }
        }
        if (asignables[p] == 1) {
          aptitudUno++;
          solution[p] = bestCat;
          setPlots[p] = true;
          areaAsignada[bestCat] += GlobalVars.area[p];
          if (areaAsignada[bestCat] < GlobalVars.categoryMinArea[bestCat])
            llenado[bestCat] = 0;
          else
            llenado[bestCat] = (areaAsignada[bestCat] - GlobalVars.categoryMinArea[bestCat])
                / (GlobalVars.categoryMaxArea[bestCat] - GlobalVars.categoryMinArea[bestCat]);
        }
      } else {
        // The weights are rebuilt from the current llenado for each zero-area plot. A zero-area
        // plot adds no area, so llenado is unchanged.
        solution[p] = (byte) randomIndex(getProbabilidadAcumulada(llenado));
        setPlots[p] = true;
        areaCero++;
      }
    }

    for (int p = 0; p < GlobalVars.variablePlotsNumber; p++) {
      if (GlobalVars.area[p] != 0 && asignables[p] == 0) {
        aptitudCero++;
        byte cat;
        boolean plotSet = false;
        ArrayList<Byte> nonValidCat = new ArrayList<Byte>(
            GlobalVars.categoriesNumber);
        // Rebuilt for each plot, so categories filled earlier in this pass get their new llenado
        // as weight.
        int improbables = contarImprobables(llenado);
        double[] proAcumulada = getProbabilidadAcumulada(llenado);

        do {
          cat = (byte) randomIndex(proAcumulada);
          if (!nonValidCat.contains(cat)) {
            double suma = areaAsignada[cat] + GlobalVars.area[p];
            if (suma <= GlobalVars.categoryMaxArea[cat]) {
              solution[p] = cat;
              setPlots[p] = true;
              areaAsignada[cat] = suma;
              if (areaAsignada[cat] < GlobalVars.categoryMinArea[cat])
                llenado[cat] = 0;
              else
                llenado[cat] = (areaAsignada[cat] - GlobalVars.categoryMinArea[cat])
                    / (GlobalVars.categoryMaxArea[cat] - GlobalVars.categoryMinArea[cat]);
              plotSet = true;
            } else {
              nonValidCat.add(cat);
            }
          }
        } while ((!plotSet)
            && (nonValidCat.size() < GlobalVars.categoriesNumber - improbables));
        if (!plotSet) {
          cat = (byte) randomIndex(proAcumulada);
          solution[p] = cat;
          setPlots[p] = true;
          areaAsignada[cat] += GlobalVars.area[p];
          if (areaAsignada[cat] < GlobalVars.categoryMinArea[cat])
            llenado[cat] = 0;
          else
            llenado[cat] = (areaAsignada[cat] - GlobalVars.categoryMinArea[cat])
                / (GlobalVars.categoryMaxArea[cat] - GlobalVars.categoryMinArea[cat]);
        }
      }
    }
  }

  /**
   * Handles exactly four categories, indexed 0 to 3, and checks no aptitudes. Draw weights are the
   * categories' minimum areas. Each plot draws two different categories and takes the less-filled
   * one; if that would pass its maximum, it tries the least-filled of the other two. If that also
   * overflows, the method returns null.
   */
  public static byte[] getRandomSolution4(double[] dAreaAcumulada) {
    byte[] solution = new byte[GlobalVars.variablePlotsNumber];

    // Obtener el área acumulada inicial
    for (int i = GlobalVars.variablePlotsNumber; i < GlobalVars.plotsNumber; i++) {
      if (GlobalVars.initialCat[i] >= GlobalVars.categoriesNumber) continue;
      dAreaAcumulada[GlobalVars.initialCat[i]] += GlobalVars.area[i];
    }

    // The array sizes here and the loops below are fixed at 4; they do not follow
    // categoriesNumber.
    double[] llenado = new double[4];
    for (int c = 0; c < 4; c++) {
      if (dAreaAcumulada[c] < GlobalVars.categoryMinArea[c])
        llenado[c] = 0;
      else
        llenado[c] = (dAreaAcumulada[c] - GlobalVars.categoryMinArea[c])
            / (GlobalVars.categoryMaxArea[c] - GlobalVars.categoryMinArea[c]);
    }

    double[] indexAcumulado = new double[4];
    indexAcumulado[0] = GlobalVars.categoryMinArea[0];
    indexAcumulado[1] = indexAcumulado[0] + GlobalVars.categoryMinArea[1];
    indexAcumulado[2] = indexAcumulado[1] + GlobalVars.categoryMinArea[2];
    indexAcumulado[3] = indexAcumulado[2] + GlobalVars.categoryMinArea[3];
    for (int i = 0; i < GlobalVars.variablePlotsNumber; i++) {
      ArrayList<Byte> nonValidCat = new ArrayList<Byte>(4);
      boolean fin = false;
      double suma;
      do {
        byte cat1 = (byte) randomIndex(indexAcumulado);
        byte cat2;
        // Redraws until cat2 differs from cat1, so the pair is always two distinct categories.
        do {
          cat2 = (byte) randomIndex(indexAcumulado);
        } while (cat1 == cat2);

        byte cat;
        // Ties in llenado go to cat1.
        if (llenado[cat1] <= llenado[cat2]) {
          cat = cat1;
        } else {
          cat = cat2;
        }
        suma = dAreaAcumulada[cat] + GlobalVars.area[i];
        if (suma <= GlobalVars.categoryMaxArea[cat]) {
          solution[i] = cat;
          dAreaAcumulada[cat] = suma;
          if (dAreaAcumulada[cat] < GlobalVars.categoryMinArea[cat])
            llenado[cat] = 0;
          else
            llenado[cat] = (dAreaAcumulada[cat] - GlobalVars.categoryMinArea[cat])
                / (GlobalVars.categoryMaxArea[cat] - GlobalVars.categoryMinArea[cat]);
          fin = true;
        } else {
          double menor = Double.MAX_VALUE;
          // Example: cat1 0 and cat2 2 leave categories 1 and 3; because of <=, equal llenado
          // picks 3, the later one.
          for (int c = 0; c < 4; c++) {
            if ((c != cat1) && (c != cat2)) {
              if (llenado[c] <= menor) {
                menor = llenado[c];
                cat = (byte) c;
              }
            }
          }
          suma = dAreaAcumulada[cat] + GlobalVars.area[i];
          if (suma <= GlobalVars.categoryMaxArea[cat]) {
            solution[i] = cat;
            dAreaAcumulada[cat] = suma;
            if (dAreaAcumulada[cat] < GlobalVars.categoryMinArea[cat])
              llenado[cat] = 0;
            else
              llenado[cat] = (dAreaAcumulada[cat] - GlobalVars.categoryMinArea[cat])
                  / (GlobalVars.categoryMaxArea[cat] - GlobalVars.categoryMinArea[cat]);
            fin = true;
          } else {
            // The outer loop runs once per plot, since each pass either sets fin or returns here.
            return null;
          }
        }
      } while (!fin);
    }
    return solution;
  }

  /**
   * Genera un número aleatorio de acuerdo con una tabla acumulada de
   * probabilidades(<code>indexAcumulado</code>) que separa los números por
   * intervalos. Por ejemplo, si queremos elegir entre los números {0, 1, 2 , 3}
   * con probabilidades 0.3, 0.25, 0.15 y 0.3; tenemos que calcular el vector
   * acumulado, indexAcumulado = {0.3, 0,3+0.25, 0.3+0.25+0.15,
   * 0.3+0.25+0.15+0.3} = {0.3 , 0.55, 0.7, 1.0}, generamos el valor aleatorio
   * que esta comprendido entre 0 y 1, y elegimos el número correspondiente al
   * intervalo donde cae el número, por ejemplo si aleatorio = 0.65 se elegiría
   * el número 2. OJO, esta función devuelve un valor entre 0 e length-1.
   * 
   * @param indexAcumulado
   *          tabla acumulada de los límites de los intervalos
   * @return el valor aleatorio
   */
  private static int randomIndex(double[] indexAcumulado) {
    // Scaling by the last cumulative entry means the weights need not sum to 1. Example: weights
    // {2, 0, 3} give bounds {2, 2, 5}; a draw of 2.0 fails both 2 < 2 tests and returns index 2,
    // so the zero-weight interval is never chosen.
    double random = Random.nextDouble()
        * indexAcumulado[indexAcumulado.length - 1];
    for (int index = 0; index < indexAcumulado.length; index++) {
      if (random < indexAcumulado[index])
        return index;
    }
    // Reached when the last bound is 0, that is when every weight is 0; index 0 is returned then.
    return 0;
  }

  private static double[] getProbabilidadAcumulada(double[] vacio) {
    double[] indexAcumulado = new double[vacio.length];

    double accumulator = 0;
    // Each category's weight is its entry in vacio, or 0 when that entry is negative. A category
    // with zero weight gets an empty interval and is never drawn.
    for (int c = 0; c < vacio.length; c++) {
      accumulator += Math.max(vacio[c], 0);
      indexAcumulado[c] = accumulator;
    }

    return indexAcumulado;
  }

  /**
   * Counts the improbable categories: those whose entry in vacio is below 0.1.
   */
  private static int contarImprobables(double[] vacio) {
    // The 0.1 threshold is absolute. It applies alike to room in area units (vacio) and to
    // fractions between 0 and 1 (llenado, libre). Example: libre {0.05, 0.5, 1.0} counts 1.
    int n = 0;
    for (int c = 0; c < vacio.length; c++) {
      if (vacio[c] < 0.1) {
        n++;
      }
    }
    return n;
  }

  private static double[] getProbabilidadAcumuladaOld(double[] llenado) {
    double[] indexAcumulado = new double[llenado.length];

    double accumulator = 0;
    for (int c = 0; c < llenado.length; c++) {
      // Categories at or above their maximum, with llenado 1 or more, add no weight and get an
      // empty interval.
      if (llenado[c] < 1) {
        accumulator += 1 - llenado[c];
      }
      indexAcumulado[c] = accumulator;
    }

    return indexAcumulado;
  }

  /**
   * Logs each category's assigned area with its fill fraction, computed as in getRandomSolution: 0
   * below the minimum and not capped above.
   */
  public static void printSolutionAreas(double[] areaAcumulada) {
    for (int cat = 0; cat < GlobalVars.categoriesNumber; cat++) {
      double llenado;
      if (areaAcumulada[cat] < GlobalVars.categoryMinArea[cat])
        llenado = 0;
      else
        llenado = (areaAcumulada[cat] - GlobalVars.categoryMinArea[cat])
            / (GlobalVars.categoryMaxArea[cat] - GlobalVars.categoryMinArea[cat]);
      UsefulMethods.info("Área de parcelas con categoría " + cat + ": "
          + areaAcumulada[cat] + ": " + llenado + "%");
    }
  }
}
