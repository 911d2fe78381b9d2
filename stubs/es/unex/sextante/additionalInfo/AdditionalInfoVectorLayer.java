/* Stand-in for SEXTANTE (not served by any registry here): see README, "Stand-ins". */
package es.unex.sextante.additionalInfo;

public class AdditionalInfoVectorLayer {

	public static final int SHAPE_TYPE_POINT = 0;
	public static final int SHAPE_TYPE_LINE = 1;
	public static final int SHAPE_TYPE_POLYGON = 2;
}
