/*
 * Stand-in for Android's local server socket, which Robolectric lacks: a Robolectric shadow of
 * android.net.LocalServerSocket backed by a java.nio Unix-domain socket, each name mapped to a
 * socket file under java.io.tmpdir.
 */
package stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel server;
    private Path path;

    public static Path path(String name) {
        return new File(System.getProperty("java.io.tmpdir"), name + ".sock").toPath();
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        path = path(name);
        // A name already in use is taken over here, where Android throws instead.
        Files.deleteIfExists(path);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ShadowLocalSocket shadow = Shadow.extract(socket);
        shadow.channel = server.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
        Files.deleteIfExists(path);
    }
}
