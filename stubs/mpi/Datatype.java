/* Stand-in for MPJ Express (not served by any registry here): see README, "Stand-ins". */
package mpi;

/** The element type of a buffer. */
public class Datatype {

	private final Class<?> m_ArrayClass;

	Datatype(Class<?> arrayClass) {
		m_ArrayClass = arrayClass;
	}

	Class<?> getArrayClass() {
		return m_ArrayClass;
	}
}
