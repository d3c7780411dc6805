// Stand-in for com.ib.controller, written from the project's call sites only.
package com.ib.controller;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The socket to the broker's gateway program, with loggers for what goes in and out.
 */
public class ApiConnection {

	private static final int CONNECT_TIMEOUT_MILLIS = 3000;

	/** Receives a line of the traffic with the gateway. */
	public interface ILogger {
		void log(String line);
	}

	private final ILogger inLogger;
	private final ILogger outLogger;
	private Socket socket;

	public ApiConnection(ILogger inLogger, ILogger outLogger) {
		this.inLogger = inLogger;
		this.outLogger = outLogger;
	}

	/** Opens the socket; throws when nothing answers at host and port. */
	public synchronized void connect(String host, int port) throws IOException {
		outLogger.log("connect " + host + ":" + port);
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
		} catch (IOException e) {
			s.close();
			inLogger.log("no answer from " + host + ":" + port + ": " + e.getMessage());
			throw e;
		}
		socket = s;
		inLogger.log("socket open to " + host + ":" + port);
	}

	public synchronized boolean isConnected() {
		return socket != null;
	}

	public synchronized void disconnect() {
		if (socket == null)
			return;
		outLogger.log("disconnect");
		try {
			socket.close();
		} catch (IOException e) {
			inLogger.log("close failed: " + e.getMessage());
		}
		socket = null;
	}
}
