/*
 * Marker type for data objects saved and read back with Java serialization.
 */
package es.ralvinor.gac.planning.commonrecovery;

import java.io.Serializable;

public interface IRecoveredData extends Serializable{

}
