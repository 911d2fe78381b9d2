/* Stand-in for MPJ Express (not served by any registry here): see README, "Stand-ins" and "Running under MPI". */
package mpi;

import java.io.File;

public class MPI {

	public static final Datatype BOOLEAN = new Datatype(boolean[].class);
	public static final Datatype BYTE = new Datatype(byte[].class);
	public static final Datatype CHAR = new Datatype(char[].class);
	public static final Datatype INT = new Datatype(int[].class);
	public static final Datatype FLOAT = new Datatype(float[].class);
	/**
	 * No LONG, SHORT or OBJECT here, unlike mpiJava's MPI class.
	 */
	public static final Datatype DOUBLE = new Datatype(double[].class);

	public static final Intracomm COMM_WORLD = new Intracomm();

	/**
	 * Joins the run and returns the program's arguments. Started by stubs/mpjrun, the process
	 * learns its rank, the number of processes and the launcher's folder from the system
	 * properties mpjrun.rank, mpjrun.size and mpjrun.dir; started alone it is rank 0 of 1.
	 */
	public static String[] Init(String[] args) {
		int size = Integer.getInteger("mpjrun.size", 1);
		int rank = Integer.getInteger("mpjrun.rank", 0);
		String dir = System.getProperty("mpjrun.dir");
		if (size > 1 && dir == null) {
			throw new Error("MPI: mpjrun.size without mpjrun.dir");
		}
		COMM_WORLD.init(rank, size, dir == null ? null : new File(dir));
		return args;
	}

	public static void Finalize() {
		COMM_WORLD.finish();
	}
}
