/*
 * Starts an HTTP server on the first argument's port, registers one ImageResponse per following
 * group of three arguments, then starts serving.
 */
package webpage;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class Main {

    // Usage: java webpage.Main PORT [CONTEXT_PATH FILE_LOCATION CONTENT_TYPE]...
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        // The i + 2 check drops an incomplete trailing group; with five arguments only i=1
        // registers, since 4+2<5 fails.
        for (int i = 1; i + 2 < args.length; i += 3) {
            server.createContext(args[i], new ImageResponse(args[i + 1], args[i + 2]));
        }
        server.start();
    }
}
