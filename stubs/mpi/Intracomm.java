/* Stand-in for MPJ Express (not served by any registry here): see README, "Stand-ins" and "Running under MPI". */
package mpi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * The processes of a run. Started alone it is rank 0 of 1; started by stubs/mpjrun it is one of N
 * local processes joined pairwise by loopback sockets. Each peer's messages are read by a thread
 * into one queue per tag, so a Send does not wait for its Recv (as MPI's eager sends of small
 * messages) and messages keep their order per sender and tag.
 */
public class Intracomm {

	/** The tag Bcast travels under, apart from the program's own (non-negative) tags. */
	private static final int BCAST_TAG = -1;

	private int m_Rank = -1;
	private int m_Size;
	private Peer[] m_Peers;
	private final Peer m_Self = new Peer(null);

	/** One other process: its socket, and what it sent that is not yet received, by tag. */
	private static class Peer {
		final Socket socket;
		final DataOutputStream out;
		final Map<Integer, ArrayDeque<Object>> queues = new HashMap<Integer, ArrayDeque<Object>>();
		boolean closed;

		Peer(Socket socket) {
			this.socket = socket;
			try {
				this.out = socket == null ? null : new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			} catch (IOException e) {
				throw new Error("MPI: " + e, e);
			}
		}

		synchronized void put(int tag, Object message) {
			ArrayDeque<Object> queue = queues.get(tag);
			if (queue == null) {
				queue = new ArrayDeque<Object>();
				queues.put(tag, queue);
			}
			queue.add(message);
			notifyAll();
		}

		synchronized Object take(int tag, boolean wait) {
			while (true) {
				ArrayDeque<Object> queue = queues.get(tag);
				Object message = queue == null ? null : queue.poll();
				if (message != null || !wait) {
					return message;
				}
				if (closed) {
					throw new Error("MPI: the process waited on has ended without sending the message");
				}
				try {
					wait();
				} catch (InterruptedException e) {
					throw new Error("MPI: interrupted", e);
				}
			}
		}

		synchronized void close() {
			closed = true;
			notifyAll();
		}
	}

	void init(int rank, int size, File rendezvous) {
		m_Size = size;
		m_Peers = new Peer[size];
		m_Peers[rank] = m_Self;
		if (size > 1) {
			connect(rank, size, rendezvous);
		}
		m_Rank = rank;
	}

	/** Each process listens on a loopback port that it leaves in the launcher's folder; the
	 *  higher rank of each pair connects to the lower. */
	private void connect(int rank, int size, File dir) {
		try {
			InetAddress loopback = InetAddress.getLoopbackAddress();
			ServerSocket server = new ServerSocket(0, size, loopback);
			File tmp = new File(dir, rank + ".tmp");
			Files.write(tmp.toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
			Files.move(tmp.toPath(), new File(dir, rank + ".port").toPath(), StandardCopyOption.ATOMIC_MOVE);
			long deadline = System.currentTimeMillis() + 60000;
			for (int other = 0; other < rank; other++) {
				File portFile = new File(dir, other + ".port");
				while (!portFile.exists()) {
					if (System.currentTimeMillis() > deadline) {
						throw new Error("MPI: process " + other + " did not start");
					}
					Thread.sleep(20);
				}
				int port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath()), StandardCharsets.US_ASCII).trim());
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(loopback, port), 60000);
				socket.setTcpNoDelay(true);
				Peer peer = new Peer(socket);
				peer.out.writeInt(rank);
				peer.out.flush();
				m_Peers[other] = peer;
			}
			server.setSoTimeout(60000);
			for (int i = rank + 1; i < size; i++) {
				Socket socket = server.accept();
				socket.setTcpNoDelay(true);
				int other = new DataInputStream(socket.getInputStream()).readInt();
				m_Peers[other] = new Peer(socket);
			}
			server.close();
		} catch (IOException e) {
			throw new Error("MPI: cannot join the other processes: " + e, e);
		} catch (InterruptedException e) {
			throw new Error("MPI: interrupted", e);
		}
		for (int other = 0; other < size; other++) {
			if (other != rank) {
				startReader(other);
			}
		}
	}

	private void startReader(final int other) {
		final Peer peer = m_Peers[other];
		Thread reader = new Thread("MPI reader of process " + other) {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(new BufferedInputStream(peer.socket.getInputStream()));
					while (true) {
						int tag;
						try {
							tag = in.readInt();
						} catch (EOFException end) {
							break;
						}
						peer.put(tag, read(in));
					}
				} catch (IOException e) {
					// the peer's socket closed: what was read stays queued
				}
				peer.close();
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Ends this process's part; messages sent to it and never received are reported. */
	void finish() {
		if (m_Peers != null) {
			for (int other = 0; other < m_Peers.length; other++) {
				Peer peer = m_Peers[other];
				int left = 0;
				synchronized (peer) {
					for (ArrayDeque<Object> queue : peer.queues.values()) {
						left += queue.size();
					}
				}
				if (left > 0) {
					System.err.println("MPI: process " + m_Rank + " ends with " + left + " messages from process " + other + " never received");
				}
				if (peer.socket != null) {
					try {
						peer.out.flush();
						peer.socket.shutdownOutput();
					} catch (IOException e) {
						// already closed by the other side
					}
				}
			}
		}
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
		if (offset < 0 || count < 0 || offset + count > Array.getLength(buf)) {
			throw new ArrayIndexOutOfBoundsException("offset " + offset + " and count " + count + " outside the buffer");
		}
	}

	private Peer peer(int rank) {
		if (rank < 0 || rank >= m_Size) {
			throw new IllegalArgumentException("no process " + rank);
		}
		return m_Peers[rank];
	}

	/** The root sends its buffer to every other process, which receives it into its own. */
	public void Bcast(Object buf, int offset, int count, Datatype type, int root) {
		check();
		checkBuffer(buf, offset, count, type);
		peer(root);
		if (root == m_Rank) {
			for (int other = 0; other < m_Size; other++) {
				if (other != m_Rank) {
					send(buf, offset, count, other, BCAST_TAG);
				}
			}
		} else {
			receive(buf, offset, count, root, BCAST_TAG);
		}
	}

	public void Send(Object buf, int offset, int count, Datatype type, int dest, int tag) {
		check();
		checkBuffer(buf, offset, count, type);
		send(buf, offset, count, dest, tag);
	}

	/**
	 * Returns nothing here, whereas the Recv of MPJ Express returns a Status giving the message's
	 * source, tag and element count. A caller of this stub cannot learn how many elements arrived:
	 * a message shorter than count fills only its own length from offset and leaves the rest of
	 * buf as it was.
	 */
	public void Recv(Object buf, int offset, int count, Datatype type, int source, int tag) {
		check();
		checkBuffer(buf, offset, count, type);
		receive(buf, offset, count, source, tag);
	}

	private void send(Object buf, int offset, int count, int dest, int tag) {
		Peer peer = peer(dest);
		Object copy = Array.newInstance(buf.getClass().getComponentType(), count);
		System.arraycopy(buf, offset, copy, 0, count);
		if (peer == m_Self) {
			peer.put(tag, copy);
			return;
		}
		try {
			peer.out.writeInt(tag);
			write(peer.out, copy);
			peer.out.flush();
		} catch (IOException e) {
			throw new Error("MPI: cannot send to process " + dest + ": " + e, e);
		}
	}

	private void receive(Object buf, int offset, int count, int source, int tag) {
		Peer peer = peer(source);
		Object message = peer.take(tag, peer != m_Self);
		// With nothing queued, a receive from the process itself throws at once in this stub,
		// where a blocking receive in real MPI would wait for ever.
		if (message == null) {
			throw new IllegalStateException("Recv from itself with nothing sent: the run would wait for ever");
		}
		int length = Array.getLength(message);
		if (length > count) {
			throw new Error("MPI: a message of " + length + " elements does not fit a receive of " + count);
		}
		System.arraycopy(message, 0, buf, offset, length);
	}

	private static void write(DataOutputStream out, Object array) throws IOException {
		int length = Array.getLength(array);
		if (array instanceof boolean[]) {
			out.writeByte(0);
			out.writeInt(length);
			for (boolean v : (boolean[]) array) out.writeBoolean(v);
		} else if (array instanceof byte[]) {
			out.writeByte(1);
			out.writeInt(length);
			out.write((byte[]) array);
		} else if (array instanceof char[]) {
			out.writeByte(2);
			out.writeInt(length);
			for (char v : (char[]) array) out.writeChar(v);
		} else if (array instanceof int[]) {
			out.writeByte(3);
			out.writeInt(length);
			for (int v : (int[]) array) out.writeInt(v);
		} else if (array instanceof float[]) {
			out.writeByte(4);
			out.writeInt(length);
			for (float v : (float[]) array) out.writeFloat(v);
		} else {
			out.writeByte(5);
			out.writeInt(length);
			for (double v : (double[]) array) out.writeDouble(v);
		}
	}

	private static Object read(DataInputStream in) throws IOException {
		int kind = in.readByte();
		int length = in.readInt();
		switch (kind) {
		case 0: {
			boolean[] a = new boolean[length];
			for (int i = 0; i < length; i++) a[i] = in.readBoolean();
			return a;
		}
		case 1: {
			byte[] a = new byte[length];
			in.readFully(a);
			return a;
		}
		case 2: {
			char[] a = new char[length];
			for (int i = 0; i < length; i++) a[i] = in.readChar();
			return a;
		}
		case 3: {
			int[] a = new int[length];
			for (int i = 0; i < length; i++) a[i] = in.readInt();
			return a;
		}
		case 4: {
			float[] a = new float[length];
			for (int i = 0; i < length; i++) a[i] = in.readFloat();
			return a;
		}
		default: {
			double[] a = new double[length];
			for (int i = 0; i < length; i++) a[i] = in.readDouble();
			return a;
		}
		}
	}
}
