/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.core;

public interface ITaskMonitor {

	boolean isCanceled();
}
