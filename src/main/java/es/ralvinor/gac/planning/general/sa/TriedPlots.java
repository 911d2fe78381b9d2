package es.ralvinor.gac.planning.general.sa;

import es.ralvinor.gac.planning.general.GlobalVars;

/**
 * The variable plots that one move search has drawn without finding a valid change. The array
 * is made at the first failed draw, so a search whose first draw succeeds costs nothing.
 */
final class TriedPlots {

	private boolean[] tried;
	private int count;

	/**
	 * Marks the plot as having no valid change.
	 * 
	 * @return how many different plots have been marked
	 */
	int markFailed(int plot) {
		if (tried == null) {
			tried = new boolean[GlobalVars.variablePlotsNumber];
		}
		// A plot drawn again is counted once, so the count reaches variablePlotsNumber only when
		// every plot has been marked.
		if (!tried[plot]) {
			tried[plot] = true;
			count++;
		}
		return count;
	}
}
