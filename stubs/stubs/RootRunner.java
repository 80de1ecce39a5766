/*
 * Stand-in for the root runner (the native script engine that su starts), which can't be had:
 * it connects to the app's socket by name and trades length-prefixed packages. It runs no
 * script: its caller decides what it answers.
 */
package stubs;

import com.zalrezo.mobileanjian.ipc.proto.Ipc;

import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class RootRunner {
    private SocketChannel channel;

    /** Connects, waiting up to five seconds for the app to listen. */
    public RootRunner(String name) throws IOException, InterruptedException {
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(ShadowLocalServerSocket.path(name));
        for (int i = 0; ; i++) {
            try {
                channel = SocketChannel.open(address);
                return;
            } catch (IOException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    public void send(Ipc.IpcPkg pkg) throws IOException {
        byte[] data = pkg.toByteArray();
        ByteBuffer buf = ByteBuffer.allocate(4 + data.length);
        buf.putInt(data.length).put(data).flip();
        while (buf.hasRemaining()) {
            channel.write(buf);
        }
    }

    /** @return the next package, or null when the app has closed the connection. */
    public Ipc.IpcPkg receive() throws IOException {
        ByteBuffer len = readFully(4);
        return len == null ? null : Ipc.IpcPkg.parseFrom(readFully(len.getInt()));
    }

    private ByteBuffer readFully(int n) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(n);
        while (buf.hasRemaining()) {
            if (channel.read(buf) < 0) {
                return null;
            }
        }
        return buf.flip();
    }

    public void close() throws IOException {
        channel.close();
    }
}
