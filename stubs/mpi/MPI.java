/* Stand-in for MPJ Express (not served by any registry here): see README, "Stand-ins". */
package mpi;

public class MPI {

	public static final Datatype BOOLEAN = new Datatype(boolean[].class);
	public static final Datatype BYTE = new Datatype(byte[].class);
	public static final Datatype CHAR = new Datatype(char[].class);
	public static final Datatype INT = new Datatype(int[].class);
	public static final Datatype FLOAT = new Datatype(float[].class);
	public static final Datatype DOUBLE = new Datatype(double[].class);

	public static final Intracomm COMM_WORLD = new Intracomm();

	/** Starts this process as rank 0 of 1 and returns the program's arguments. */
	public static String[] Init(String[] args) {
		COMM_WORLD.init(0, 1);
		return args;
	}

	public static void Finalize() {
		COMM_WORLD.finish();
	}
}
