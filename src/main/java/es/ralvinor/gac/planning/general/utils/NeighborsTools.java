package es.ralvinor.gac.planning.general.utils;

import java.util.ArrayList;

/**
 * Helpers for a compressed neighbour list. The neighbours of plot p are held in alNeighbors from
 * neighborsIndex[p] up to, but not including, neighborsIndex[p + 1]. The frontier value for each
 * neighbour sits at the same position in alNeighborsFrontier.
 */
public class NeighborsTools
{
	/**
	 * Makes the neighbour relation symmetric in place and returns how many entries were inserted.
	 * Each missing back-link to p is added at the start of n's range with the same frontier value,
	 * so both lists grow together and neighborsIndex is shifted to match.
	 */
	public static int fixNeighbors(int[] neighborsIndex, ArrayList<Integer> alNeighbors, ArrayList<Double> alNeighborsFrontier)
	{

		int nChanges = 0;

		// The last entry of neighborsIndex only closes the final range, so it is not a plot. An
		// empty array makes no passes and returns 0.
		for (int p = 0; p < neighborsIndex.length - 1; p++)
		{
			for (int pNeighborIndex = neighborsIndex[p]; pNeighborIndex < neighborsIndex[p + 1]; pNeighborIndex++)
			{
				int n = alNeighbors.get(pNeighborIndex);
				boolean reciproco = false;
				for (int nNeighborIndex = neighborsIndex[n]; nNeighborIndex < neighborsIndex[n + 1]; nNeighborIndex++)
				{
					int m = alNeighbors.get(nNeighborIndex);
					if (m == p)
					{
						reciproco = true;
						break;
					}
				}

				if (!reciproco)
				{
					nChanges++;
					// Arguments are evaluated before the insertion, so the copied frontier value
					// is the one read at pNeighborIndex before anything shifts.
					alNeighbors.add(neighborsIndex[n], p);
					alNeighborsFrontier.add(neighborsIndex[n], alNeighborsFrontier.get(pNeighborIndex));
					// Every range after n moves one place right. For example, inserting into plot
					// 0 turns offsets {0, 2, 3} into {0, 3, 4}.
					increaseIndexFrom(neighborsIndex, n + 1);
				}
			}
		}

		return nChanges;
	}

	/**
	 * Same repair as fixNeighbors. It also counts reciprocal pairs whose two frontier values
	 * differ and prints that count to standard error. A differing pair is seen from both ends, so
	 * it adds 2 to the count.
	 */
	public static int fixNeighborsFrontier(int[] neighborsIndex, ArrayList<Integer> alNeighbors, ArrayList<Double> alNeighborsFrontier)
	{

		int nChanges = 0;
		int diffCouter = 0;
		double diffFrontier;

		for (int p = 0; p < neighborsIndex.length - 1; p++)
		{
			for (int pNeighborIndex = neighborsIndex[p]; pNeighborIndex < neighborsIndex[p + 1]; pNeighborIndex++)
			{
				int n = alNeighbors.get(pNeighborIndex);
				boolean reciproco = false;
				for (int nNeighborIndex = neighborsIndex[n]; nNeighborIndex < neighborsIndex[n + 1]; nNeighborIndex++)
				{
					int m = alNeighbors.get(nNeighborIndex);
					if (m == p)
					{
						diffFrontier = alNeighborsFrontier.get(pNeighborIndex) - alNeighborsFrontier.get(nNeighborIndex);
						// This is an exact comparison, so any floating-point difference counts.
						if (diffFrontier != 0)
						{
							diffCouter++;
						}
						reciproco = true;
						break;
					}
				}

				if (!reciproco)
				{
					nChanges++;
					alNeighbors.add(neighborsIndex[n], p);
					alNeighborsFrontier.add(neighborsIndex[n], alNeighborsFrontier.get(pNeighborIndex));
					increaseIndexFrom(neighborsIndex, n + 1);
				}
			}
		}

		System.err.println(" diffCouter: " + diffCouter);
		return nChanges;
	}

	/**
	 * Adds one to every offset from index from to the end, keeping the final offset equal to the
	 * list size.
	 */
	private static void increaseIndexFrom(int[] neighborsIndex, int from)
	{
		for (int i = from; i < neighborsIndex.length; i++)
		{
			neighborsIndex[i]++;
		}
	}

	/**
	 * Convierte un array de int al correspondiente ArrayList<Integer>
	 * 
	 * @param array
	 *            el array a convertir
	 * @return su versión ArrayList<Integer>
	 */
	public static ArrayList<Integer> toArrayList(final int[] array)
	{
		ArrayList<Integer> al = new ArrayList<Integer>(array.length);
		for (int i = 0; i < array.length; i++)
		{
			al.add(array[i]);
		}
		return al;
	}

	/**
	 * Convierte un array de double al correspondiente ArrayList<Double>
	 * 
	 * @param array
	 *            el array a convertir
	 * @return su versión ArrayList<Double>
	 */
	public static ArrayList<Double> toArrayList(final double[] array)
	{
		ArrayList<Double> al = new ArrayList<Double>(array.length);
		for (int i = 0; i < array.length; i++)
		{
			al.add(array[i]);
		}
		return al;
	}

	/**
	 * Convierte un ArrayList<Integer> al correspondiente array de int
	 * @param al el ArrayList<Integer> a convertir
	 * @return su versión array de int
	 */
	public static int[] toArrayInt(final ArrayList<Integer> al)
	{
		int[] array = new int[al.size()];
		for (int i = 0; i < al.size(); i++)
		{
			array[i] = al.get(i);
		}
		return array;
	}

	/**
	 * Convierte un ArrayList<Double> al correspondiente array de double
	 * @param al el ArrayList<Double>
	 * @return su versión de array de double
	 */
	public static double[] toArrayDouble(final ArrayList<Double> al)
	{
		double[] array = new double[al.size()];
		for (int i = 0; i < al.size(); i++)
		{
			array[i] = al.get(i);
		}
		return array;
	}

}
