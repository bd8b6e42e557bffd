// Stand-in for the OCM-G client library class of the same name.
package org.balticgrid.ocmg.base;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TCP connection to the MainSM. Each request goes out as one line {@code id<TAB>request}; the MainSM
 * answers each with one line starting with the same id, which a reader thread hands to the
 * request's handler. Once the MainSM closes the connection, sending throws.
 */
public class MCIConnection {
	private final Socket socket;
	private final PrintWriter out;
	private final Map<Integer, ResponseHandler> handlers = new ConcurrentHashMap<Integer, ResponseHandler>();
	private int lastId = 0;
	private volatile boolean closed = false;

	public MCIConnection(String host, int port) throws ConnectionException {
		final BufferedReader in;
		try {
			socket = new Socket(host, port);
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ConnectionException("Cannot connect to MainSM at " + host + ":" + port, e);
		}
		Thread reader = new Thread(() -> readReplies(in), "MCIConnection " + host + ":" + port);
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Sends the request and returns at once; the reply goes to the handler. The user data is not
	 * used by this stand-in.
	 */
	public synchronized void sendRequestNoWait(String request, ResponseHandler handler, Object userData)
			throws ConnectionException {
		if (closed) {
			throw new ConnectionException("Connection to MainSM is closed");
		}
		handlers.put(++lastId, handler);
		out.println(lastId + "\t" + request);
		if (out.checkError()) {
			closed = true;
			throw new ConnectionException("Cannot send request to MainSM: " + request);
		}
	}

	public void close() {
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void readReplies(BufferedReader in) {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] fields = line.split("\t", -1);
				ResponseHandler handler = handlers.remove(Integer.valueOf(fields[0]));
				if (handler != null) {
					handler.handleReply(new Reply(fields));
				}
			}
		} catch (IOException e) {
			// the connection is lost; later sends throw
		} finally {
			closed = true;
		}
	}
}
