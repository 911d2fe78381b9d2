package es.ralvinor.gac.planning.utils;

import es.unex.sextante.core.Sextante;
import es.unex.sextante.dataObjects.IRecordsetIterator;
import es.unex.sextante.dataObjects.ITable;
import es.unex.sextante.exceptions.IteratorException;
import es.unex.sextante.parameters.FixedTableModel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * 
 * Utils Class
 * 
 */
public final class UsefulMethods {
	
    /**
     * Resolved once, when the class loads. Later language changes in Sextante are not reflected in
     * these names.
     */
    public static final String PLANNING_GROUP_NAME = Sextante.getText("planning_tools");
    public static final String RURAL_GROUP_NAME = Sextante.getText("planning_tools.ruralarea");
    public static final String GROUP_CMD_NAME = Sextante.getText("planning_tools.cmd");
    public static final String EXPERIMENTAL_GROUP_NAME = Sextante.getText("planning_tools.experimental");    
    
    /**
     * Logs and returns the time elapsed since startTime
     * 
     * @param msg
     * @param startTime
     * @return
     */
    public static final String time(final String msg, final Calendar startTime) {
    	
    	final long milliseconds = getDiffTime(startTime); 
    	String infoMsg = getText(msg);
    	// 999 ms prints as milliseconds, 1500 ms as 1.5 segundos and 90000 ms as 1.5 minutos.
    	if (milliseconds < 1000) {
    	    infoMsg += ": " + milliseconds + " milisegundos";
    	} else if (milliseconds < 60 * 1000) {
    	    infoMsg += ": " + (milliseconds / 1000.0) + " segundos";
    	} else {
    	    infoMsg += ": " + (milliseconds / 60000.0) + " minutos";
    	}
    	info(infoMsg);
 	   
		return infoMsg;
    }
    
    /**
     * Returns the milliseconds elapsed since startTime
     * 
     * @param startTime
     * @return
     */
    public static final long getDiffTime(final Calendar startTime) {

		return Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis();
    }
    
    /**
     * Prints a message
     * 
     * @param msg
     */
    public static final void info(final String msg) {
		try {
		    // Resolves the local host name on every call. If that fails, the message is neither
		    // printed nor added to the Sextante log.
		    System.out.println("[INFO " + InetAddress.getLocalHost() + "] : " + getText(msg));
		    Sextante.addInfoToLog(getText(msg) + "\n");
		} catch (UnknownHostException e) {
		    e.printStackTrace();
		}
    }
    
    /**
     * Prints a message and an object
     * 
     * @param msg - Message
     * @param object - Object
     */
    public static final void info(final String msg, final Object object) {

    	try {
    	    // object must not be null, since toString is called on it.
    	    System.out.println("[INFO " + InetAddress.getLocalHost() + "] : " + getText(msg) + ": " + object.toString());
    	    Sextante.addInfoToLog(getText(msg) + ": " + object.toString() + "\n");
    	} catch (UnknownHostException e) {
    	    e.printStackTrace();
    	}
    }    
    
    public static final String getText(final String msg) {
    	return Sextante.getText(msg);
    }
    
    /**
     * Sysout on vector
     * 
     * @param vector
     * @param vectorLength
     */
    public final static void printVector(final double[] vector, final int vectorLength) {
    	info("");
		for (int i = 0; i < vectorLength; i++) {
	    	System.out.println(vector[i]);
		}
		System.out.println("===================================");
    }    

    /**
     * Sysout on vector
     * 
     * @param vector
     */
    public final static void printVector(final byte[] vector) {
    	System.out.print("[INFO] ");
		for (byte element: vector) {
			System.out.print(element);
		}
		System.out.println();
    }    
    
    /**
     * Sysout on vector
     * 
     * @param vector
     */    
    public final static void printVector(final boolean[] vector) {
		for (final boolean element: vector) {
			System.out.print(element);
		}
		System.out.println();
    }    
    
    /**
     * Sysout on vector
     * 
     * @param vector
     */    
    public final static void printVector(final float[] vector) {
		for (final float element: vector) {
			System.out.print(element);
		}
		System.out.println();
    }    

    
    /**
     * Sysout on vector
     * 
     * @param vector
     */        
    public final static void printVector(final int[] vector) {
		for (final int element: vector) {
			System.out.print(element + " ");
		}
		System.out.println();
    }    

    
    /**
     * Sysout on vector
     * 
     * @param vector
     */     
    public final static void printVector(final Object[] vector) {
		for (final Object element: vector) {
			System.out.print(element);
		}
		System.out.println();
    }
    
    /**
     * Sysout on matrix
     * 
     * @param table
     */
    public static final void printTable(final byte[][] table) {
		for (int i = 0; i < table.length; i++) {
		    printVector(table[i]);
		}
    }
    
    /**
     * Sysout on the first tableLength rows of a matrix
     * 
     * @param table
     * @param tableLength
     */
    public static final void printTable(final byte[][] table,
	    final int tableLength) {
	for (int i = 0; i < tableLength; i++) {
	    printVector(table[i]);
	}
    }
    
    /**
     * Sysout on a vectorized matrix
     * 
     * @param table
     * @param rowLength
     */
    public static final void printTable(final boolean[] table, final int rowLength) {
	for (int i = 0; i < table.length; i++) {
	    System.out.print(table[i] + " ");
	    // Breaks the line after every rowLength entries, so 6 entries with rowLength 3 print two
	    // lines. A rowLength of 0 throws ArithmeticException.
	    if ((i + 1) % rowLength == 0) {
		System.out.println();
	    }
	}
    }
    

    /**
     * Sysout on a vectorized matrix
     * 
     * @param table
     * @param rowLength
     */
    public static final void printTable(final byte[] table, final int rowLength) {
	for (int i = 0; i < table.length; i++) {
	    System.out.print(table[i]);
	    if ((i + 1) % rowLength == 0) {
		System.out.println();
	    }
	}
    }

    /**
     * Prints the progress percentage on the same console line
     * 
     * @param iteration
     * @param totalIterations
     * @param msg
     */
    public static final void printProgress(final int iteration, final int totalIterations, final String msg     ) {
	// 37 of 200 gives 18.5%. A totalIterations of 0 gives Infinity or NaN instead of throwing,
	// because the division is float.
	final float perc = iteration / (float) totalIterations * 100.0f;
	final DecimalFormat df = new DecimalFormat("###.#");
	print("[INFO] " + Sextante.getText(msg) + " " + df.format(perc) + "%");
    }
    
    
    /**
     * Overwrites the current console line with the message, padded to 80 characters
     * 
     * @param s
     */
    private static final void print(final String s) {
    	String sMessage;
    	// Padding and then cutting makes every message exactly 80 characters, so a shorter message
    	// fully covers the previous one.
    	sMessage = s + rep(' ', 80);
    	sMessage = sMessage.substring(0, 80);
    	
    	// 80 backspaces move the cursor back to the start of the line on consoles that honour
    	// them.
    	System.out.print(rep('\b', 80));
    	System.out.print(sMessage);	
    }

    private static final String rep(final char c, final int count) {
    	final char[] s = new char[count];
    	for (int i = 0; i < count; i++) {
    	    s[i] = c;
    	}
    	return new String(s).intern();
    }    
    
    public static FixedTableModel gvTable2FixedTable(final ITable gvTable) {
		final String[] campos = gvTable.getFieldNames();
		// Table rows are sized from the record count, and rows are filled in iterator order.
		final int iFilas = (int) gvTable.getRecordCount();
		final FixedTableModel tabla = new FixedTableModel(campos, iFilas, false);
		int i = 0;
		final IRecordsetIterator iter = gvTable.iterator();
		try {
		    while (iter.hasNext()) {
			final Object[] fila = iter.next().getValues();
			for (int j = 0; j < fila.length; j++) {
			    tabla.setValueAt(fila[j], i, j);
			}
			i++;
		    }
		} catch (final IteratorException e) {
		    e.printStackTrace();
		}
		// Closed even after an IteratorException, which is only printed. Rows read before the
		// error stay in the table.
		iter.close();
	
		return tabla;
    }

    /**
     * Sorts vector in ascending order, swapping vectorIndex alongside
     * 
     * @param vector
     * @param primero
     * @param ultimo
     * @param vectorIndex
     */
    public static void quicksort(final double[] vector, final int primero, final int ultimo, final int[] vectorIndex) {
    	// Sorts the inclusive range primero to ultimo, and every swap is mirrored in vectorIndex.
    	// Sorting {3,1,2} with indices {0,1,2} gives {1,2,3} and {1,2,0}. Equal values may change
    	// order.
    	int i = primero, j = ultimo;
    	// The scans stop on the pivot value, which keeps i and j inside the range without bound
    	// checks.
    	final double pivote = vector[(primero + ultimo) / 2];
    	do {
    	    while (vector[i] < pivote) {
    	    	i++;
    	    }
    	    while (vector[j] > pivote) {
    	    	j--;
    	    }
    
    	    if (i <= j) {
    	    	final double auxiliar = vector[j];
    	    	final int auxiliarIndex = vectorIndex[j];
    	    	vector[j] = vector[i];
    	    	vectorIndex[j] = vectorIndex[i];
    	    	vector[i] = auxiliar;
    	    	vectorIndex[i] = auxiliarIndex;
    	    	i++;
    	    	j--;
    	    }
    	} while (i <= j);
    
    	// Recursion depth can reach the range length for unlucky pivots.
    	if (primero < j) {
    	    quicksort(vector, primero, j, vectorIndex);
    	}
    	if (ultimo > i) {
    	    quicksort(vector, i, ultimo, vectorIndex);
    	}
    }
    
}
