package biz.evvimex.jilter;

import com.sendmail.jilter.JilterHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Milter listener: each accepted connection is served by a JilterThread over a fresh handler.
 */
public abstract class JilterServer {

    public abstract JilterHandler allocHandler();

    public void run(SocketAddress address) throws IOException {
	ServerSocket server = new ServerSocket();
	server.setReuseAddress(true);
	server.bind(address);

	while (true) {
	    Socket socket = server.accept();
	    new Thread(new JilterThread(socket, allocHandler())).start();
	}
    }
}
