/*
 * Accepts TCP connections on one address and port in its own thread, records each socket in a list
 * shared by all instances, gives it to a ServerHandler thread and reports events as "msg" strings
 * through the given Handler. stopServer closes the listener, waits for run to end, then closes
 * every recorded socket.
 */
package com.landanix.webserver;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

class Server extends Thread {

	// Die offenen Verbindungen zu den Clients
	private static final ArrayList<Socket> clients = new ArrayList<Socket>();

	private ServerSocket listener;

	private Handler handler;

	Server(String ip, int port, Handler handler) throws IOException {
		this.handler = handler;
		// A backlog of 0 lets ServerSocket choose its default queue length.
		this.listener = new ServerSocket(port, 0, InetAddress.getByName(ip));
	}

	public void run() {
		send("Server started on " + listener.getLocalSocketAddress());
		try {
			while (true) {
				Socket s = listener.accept();
				synchronized (clients) {
					clients.add(s);
				}
				send("Connection from " + s.getInetAddress().getHostAddress());
				new ServerHandler(s).start();
			}
		} catch (IOException e) {
			send("Server stopped: " + e.getMessage());
		}
	}

	static void remove(Socket s) {
		synchronized (clients) {
			clients.remove(s);
		}
	}

	void stopServer() {
		try {
			listener.close();
			// accept() gibt den Port erst frei, wenn der Thread endet
			join();
		} catch (Exception e) {
		}
		synchronized (clients) {
			for (Socket s : clients) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
			clients.clear();
		}
	}

	private void send(String text) {
		Message msg = handler.obtainMessage();
		msg.getData().putString("msg", text);
		handler.sendMessage(msg);
	}
}
