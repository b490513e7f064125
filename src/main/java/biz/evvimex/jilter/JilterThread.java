/*
 * Serves one milter connection on its own thread. The constructor wraps the socket streams in NIO
 * channels and builds a JilterProcessor around the given handler. run then loops, feeding received
 * bytes to the processor, which writes its replies to the output channel. The loop ends when the
 * processor returns false, the peer closes the stream or an IOException occurs, and in each case
 * the processor and socket are closed.
 */
package biz.evvimex.jilter;

import com.sendmail.jilter.JilterHandler;
import com.sendmail.jilter.JilterProcessor;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class JilterThread implements Runnable {
    
    private Socket socket = null;
    private WritableByteChannel writableChannel = null;
    private ReadableByteChannel readableChannel = null;
    private JilterProcessor processor = null;

    public JilterThread(Socket socket, JilterHandler handler) throws IOException {
	
	this.socket = socket;

	writableChannel = Channels.newChannel(socket.getOutputStream());
	readableChannel = Channels.newChannel(socket.getInputStream());
	processor = new JilterProcessor(handler);
    }

    @Override
    public void run() {
	
	ByteBuffer bytes = ByteBuffer.allocateDirect(4096);
	
	try {

	    // flip exposes the bytes read so far to process; compact then keeps any unconsumed bytes
	    // at the front and reopens the rest for the next read. On the first pass the buffer handed
	    // over is empty.
	    while (processor.process(writableChannel, (ByteBuffer)bytes.flip())) {

		// read any more available data
		bytes.compact();
		
		if (readableChannel.read(bytes) == -1) {
		    break;
		}
	    }

	} catch (IOException e) {

	    JilterLog.error("Unexpected exception, connection will be closed", e);

	} finally {

	    processor.close();
	    
	    try {
		socket.close();
	    } catch (IOException e) {
		JilterLog.error("Unexpected exception", e);
	    }
	}
	
    }
}
