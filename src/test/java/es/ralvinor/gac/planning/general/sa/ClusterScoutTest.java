/*
 * Tests ClusterScout's grouping of plots into connected clusters and its split of those clusters
 * among processor groups. Neighbours are passed in CSR form: a flat neighbour list plus an index
 * array of n+1 offsets. A long chain checks that labelling copes with a 200000-plot cluster. A
 * case made only of one-plot clusters checks that the split still ends and leaves every group
 * empty.
 */
package es.ralvinor.gac.planning.general.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** Cluster labelling and the split of clusters among processors. */
public class ClusterScoutTest {

	/** CSR neighbours of plots 0..n-1 where each plot p in [from, to) touches p-1 and p+1 inside that range. */
	private static int[][] chain(int n, int from, int to) {
		// The neighbours of plot p are nb[index[p]] up to, but not including, nb[index[p+1]].
		int[] index = new int[n + 1];
		ArrayList<Integer> neighbors = new ArrayList<Integer>();
		for (int p = 0; p < n; p++) {
			index[p] = neighbors.size();
			// The first plot of the range gets no left link and the last gets no right link, so
			// plots outside [from, to) get no neighbours.
			if (p > from && p < to) neighbors.add(p - 1);
			if (p >= from && p < to - 1) neighbors.add(p + 1);
		}
		// The closing offset lets the last plot's slice be read like any other.
		index[n] = neighbors.size();
		int[] nb = new int[neighbors.size()];
		for (int i = 0; i < nb.length; i++) nb[i] = neighbors.get(i);
		return new int[][] { nb, index };
	}

	@Test
	public void aLongChainIsOneClusterAndSinglePlotsGoToTheExtraGroup() {
		// 200000 plots in one chain, then 3 plots without neighbours.
		int n = 200003;
		int[][] csr = chain(n, 0, 200000);
		int[] plotsCluster = new int[n], plotsGroup = new int[n], counts = new int[2];
		ArrayList<Integer> sizes = new ArrayList<Integer>(), single = new ArrayList<Integer>();

		// With 2 groups, group index 2 is the extra group that one-plot clusters go to, as
		// plotsGroup[200001] shows below.
		ArrayList<Integer>[] groups = ClusterScout.getClusterGroups(2, n, csr[0], csr[1], plotsCluster, plotsGroup,
				sizes, counts, single);

		// Cluster sizes follow label order: the chain is cluster 0, and plots 200000 to 200002 are
		// clusters 1 to 3.
		assertEquals(Arrays.asList(200000, 1, 1, 1), sizes);
		// single lists cluster ids, not plot ids.
		assertEquals(Arrays.asList(1, 2, 3), single);
		assertEquals(Arrays.asList(0), groups[0]);
		assertTrue(groups[1].isEmpty());
		assertEquals(0, plotsGroup[199999]);
		assertEquals(2, plotsGroup[200001]);
	}

	@Test(timeout = 10000)
	public void splittingOnlySinglePlotClustersEndsWithEmptyGroups() {
		ArrayList<Integer> single = new ArrayList<Integer>();
		int[] counts = new int[3];

		// Three groups, four clusters of size 1 and a total of 4 plots; the test fails if the
		// split takes longer than 10 s.
		ArrayList<Integer>[] groups = ClusterScout.splitClusters(3, new ArrayList<Integer>(Arrays.asList(1, 1, 1, 1)), 4,
				counts, single);

		assertEquals(Arrays.asList(0, 1, 2, 3), single);
		for (ArrayList<Integer> g : groups) {
			assertTrue(g.isEmpty());
		}
		// No plot reaches a real group, so every per-group count stays 0.
		assertEquals("[0, 0, 0]", Arrays.toString(counts));
	}
}
