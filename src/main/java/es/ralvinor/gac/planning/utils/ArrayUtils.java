package es.ralvinor.gac.planning.utils;

import java.util.Arrays;

/**
 * Utility Class
 * 
 */
public final class ArrayUtils {

	/**
	 * Returns the first position index of vectorized matrix
	 * 
	 * @param row
	 *            - x component. I
	 * @param rowLength
	 *            - number of column in 2-dim matrix
	 * @param column
	 *            - y component. J
	 * 
	 * @return position with components (i,j)
	 */
	public static final int getPosition(final int row, final int rowLength,
			final int column) {
		// Row-major layout. With rowLength 4, row 2 and column 1 give 2*4+1 = 9.
		return row * rowLength + column;
	}

	/**
	 * Returns a copy of a vector of a matrix
	 * 
	 * @param array
	 *            - Vectorized matrix
	 * @param row
	 *            - Index of vector
	 * @param rowLength
	 *            - Howmany elements
	 * 
	 * @return Array - Output vector
	 */
	public static final byte[] getVector(final byte[] array, final int row,
			final int rowLength) {
		final byte[] vector = new byte[rowLength];
		// Copies the row starting at row*rowLength. Row 3 of length 5 copies indices 15 to 19, so
		// the array must hold at least (row+1)*rowLength bytes.
		System.arraycopy(array, row * rowLength, vector, 0, rowLength);
		return vector;
	}

	/**
	 * Copy a vector in a matrix position
	 * 
	 * @param array
	 *            - Vectorized matrix
	 * @param row
	 *            - Row index
	 * @param vector
	 *            - Vector
	 */
	public static final void copyVectorTo2dArray(final byte[] array, final int row,
			final byte[] vector) {
		// The vector's own length is used as the row length, so every row written this way must
		// have that same length.
		System.arraycopy(vector, 0, array, row * vector.length, vector.length);
	}
	
	/**
	 * Copy a vector in a 2-dim matrix position
	 * 
	 * @param array
	 *            - 2-dim matrix
	 * @param row
	 *            - Row index
	 * @param vector
	 *            - Vector
	 */
	public static final void copyVectorTo2dArray(final byte[][] array, final int row,
			final byte[] vector) {
		System.arraycopy(vector, 0, array[row], 0, vector.length);
	}	

	/**
	 * Returns true if exists an identical vector in a matrix.
	 * 
	 * @param array
	 *            - Vectorized matrix
	 * @param arrayLength
	 *            - Quantity of vectors in the matrix
	 * @param vector
	 *            - A vector
	 * @return Boolean
	 */
	public static final boolean equals(final byte[] array, final int arrayLength,
			final byte[] vector) {

		// arrayLength counts rows, not bytes. Only the first arrayLength rows are compared, and
		// each comparison copies the row first.
		for (int i = 0; i < arrayLength; i++) {
			final byte[] vect1 = getVector(array, i, vector.length);
			if (Arrays.equals(vect1, vector)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Returns true if exists an identical vector in a matrix.
	 * 
	 * @param array
	 *            - Vectorized matrix
	 * @param position - The position in the matrix which vector has to be found
	 *            
	 * @param lenght - The vector length
	 * 
	 * @return Boolean
	 */
	public static final boolean equals(final byte[] array, final int position,
			final int lenght) {
		// Check previuos rows
		for(int i=0;i<position;i++){
			// Only rows before position are compared, so this tells whether row position repeats
			// an earlier row. Position 0 always gives false.
			final int row = getPosition(i, lenght, 0);
			boolean equals = true;
			for(int j=0;j<lenght;j++){
				if(array[row + j] != array[getPosition(position, lenght, 0) + j]){
					equals = false;
					break;
				}
			}
			if(equals){
				return true;
			}
		}
		
		return false;
	}	
	
	/**
	 * Returns true if exists an identical vector in a matrix.
	 * 
	 * @param table
	 *            - 2-dim matrix
	 * @param position
	 *            - Row index of the vector to look for
	 * @return Boolean
	 */
	public static final boolean equals(final byte[][] table, final int position) {
		// Check previuos rows
		for(int i=0;i<position;i++){
			// As above, only earlier rows count, and position 0 always gives false.
			boolean equals = true;
			for(int j=0;j<table[i].length;j++){
				if(table[i][j] != table[position][j]){
					equals = false;
					break;
				}
			}
			if(equals){
				return true;
			}
		}
		
		return false;
	}	

	/**
	 * Returns true if one of the first tableLength rows equals the vector.
	 */
	public static final boolean equals(final byte[][] table,
			final int tableLength, final byte[] vector) {

		for (int i = 0; i < tableLength; i++) {
			if (Arrays.equals(table[i], vector)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the current category for variable plots and the initial one
	 * for the rest.
	 */
	public static final byte getCategory(final byte[] actualCategories,
			final int plotIndex, final int variablePlotsNumber,
			final byte[] initialCat) {
		// Variable plots must come first. They read actualCategories by plotIndex, and the rest
		// read initialCat by the same full index, so initialCat must cover every plot.
		if (plotIndex < variablePlotsNumber) {
			return actualCategories[plotIndex];
		}
		return initialCat[plotIndex];
	}
}
