/*
 * Starts the MPI runtime, hands the remaining arguments to the main method of a class loaded by
 * name, and then shuts MPI down. The class is found through reflection at run time, so only its
 * name has to match.
 */
package es.ralvinor.gac.mpj.sextante;

import java.lang.reflect.Method;

import mpi.MPI;

public class MPJSextanteBinding {
	
	public static void main(String[] args) {
		try {
			Class sextanteCmd = MPJSextanteBinding.class.getClassLoader()
					.loadClass("es.unex.sextante.cmd.SextanteCmd");
			
			String[] newArgs = MPI.Init(args);
			
			Method method = sextanteCmd.getDeclaredMethod("main", String[].class);
			// The target main is static, so the first argument to invoke is not used as a
			// receiver.
			method.invoke(sextanteCmd, new Object[] { newArgs });

			
			MPI.Finalize();
		
		} catch (Exception e) {
			// Any failure ends the process with exit code -1, and MPI.Finalize is skipped.
			e.printStackTrace();
			System.exit(-1);
		}
	}
}
