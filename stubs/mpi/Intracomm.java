/* Stand-in for MPJ Express (not served by any registry here): see README, "Stand-ins". */
package mpi;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/** The processes of a run; this stand-in runs one. */
public class Intracomm {

	private int m_Rank = -1;
	private int m_Size;
	private final Map<Integer, ArrayDeque<Object>> m_ToSelf = new HashMap<Integer, ArrayDeque<Object>>();

	void init(int rank, int size) {
		m_Rank = rank;
		m_Size = size;
	}

	void finish() {
		m_Rank = -1;
	}

	private void check() {
		if (m_Rank < 0) {
			throw new Error("MPI has not been initialised");
		}
	}

	public int Rank() {
		check();
		return m_Rank;
	}

	public int Size() {
		check();
		return m_Size;
	}

	private static void checkBuffer(Object buf, int offset, int count, Datatype type) {
		if (!type.getArrayClass().isInstance(buf)) {
			throw new IllegalArgumentException("buffer " + buf.getClass().getSimpleName() + " does not match its datatype");
		}
		if (offset < 0 || count < 0 || offset + count > java.lang.reflect.Array.getLength(buf)) {
			throw new ArrayIndexOutOfBoundsException("offset " + offset + " and count " + count + " outside the buffer");
		}
	}

	/** With one process the root's buffer is already everyone's. */
	public void Bcast(Object buf, int offset, int count, Datatype type, int root) {
		check();
		checkBuffer(buf, offset, count, type);
		if (root != m_Rank) {
			throw new IllegalArgumentException("no process " + root);
		}
	}

	public void Send(Object buf, int offset, int count, Datatype type, int dest, int tag) {
		check();
		checkBuffer(buf, offset, count, type);
		if (dest != m_Rank) {
			throw new IllegalArgumentException("no process " + dest);
		}
		Object copy = java.lang.reflect.Array.newInstance(buf.getClass().getComponentType(), count);
		System.arraycopy(buf, offset, copy, 0, count);
		synchronized (m_ToSelf) {
			ArrayDeque<Object> queue = m_ToSelf.get(tag);
			if (queue == null) {
				queue = new ArrayDeque<Object>();
				m_ToSelf.put(tag, queue);
			}
			queue.add(copy);
		}
	}

	public void Recv(Object buf, int offset, int count, Datatype type, int source, int tag) {
		check();
		checkBuffer(buf, offset, count, type);
		if (source != m_Rank) {
			throw new IllegalArgumentException("no process " + source);
		}
		Object message;
		synchronized (m_ToSelf) {
			ArrayDeque<Object> queue = m_ToSelf.get(tag);
			message = queue == null ? null : queue.poll();
		}
		if (message == null) {
			throw new IllegalStateException("Recv from itself with nothing sent: the run would wait for ever");
		}
		int length = Math.min(count, java.lang.reflect.Array.getLength(message));
		System.arraycopy(message, 0, buf, offset, length);
	}
}
