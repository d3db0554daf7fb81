/*
 * Runs the real server and fetches from it over HTTP, serving one ten-byte temp file under an
 * image path and a video path, and checks full responses, type-dependent headers and byte-range
 * replies.
 */
package webpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainTest {

    static final HttpClient client = HttpClient.newHttpClient();
    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        Path file = Files.createTempFile("webpage", ".bin");
        // Each digit equals its byte offset, so any range's expected body can be read straight off
        // the offsets.
        Files.writeString(file, "0123456789");
        // Binding port 0 lets the system choose a free port; the socket closes before Main binds
        // that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Both contexts serve the same file, so header differences between them come only from the
        // content type.
        Main.main(new String[]{String.valueOf(port), "/photo.png", file.toString(), "image/png",
                "/clip.mp4", file.toString(), "video/mp4"});
    }

    static HttpResponse<String> get(String path, String range) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        // A null range sends no Range header, asking for the whole file.
        if (range != null) {
            request.header("Range", range);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void servesWholeFileWithTypeAndPolicyOnlyForVideo() throws Exception {
        HttpResponse<String> image = get("/photo.png", null);
        assertEquals(200, image.statusCode());
        assertEquals("image/png", image.headers().firstValue("Content-Type").get());
        assertEquals("0123456789", image.body());
        // The image type gets no Permissions-Policy header; the video type does, as checked below.
        assertFalse(image.headers().firstValue("Permissions-Policy").isPresent());

        HttpResponse<String> video = get("/clip.mp4", null);
        assertEquals("video/mp4", video.headers().firstValue("Content-Type").get());
        assertEquals("attribution-reporting=(), run-ad-auction=(), join-ad-interest-group=(), browsing-topics=()",
                video.headers().firstValue("Permissions-Policy").get());
    }

    @Test
    public void servesByteRanges() throws Exception {
        HttpResponse<String> part = get("/clip.mp4", "bytes=2-5");
        assertEquals(206, part.statusCode());
        // Range ends are inclusive: bytes 2 through 5 of 10 give Content-Length 4 and body 2345.
        assertEquals("bytes 2-5/10", part.headers().firstValue("Content-Range").get());
        assertEquals("bytes", part.headers().firstValue("Accept-Ranges").get());
        assertEquals("4", part.headers().firstValue("Content-Length").get());
        assertEquals("2345", part.body());

        // An open end runs to the last byte, index 9, giving 789.
        HttpResponse<String> open = get("/clip.mp4", "bytes=7-");
        assertEquals("bytes 7-9/10", open.headers().firstValue("Content-Range").get());
        assertEquals("789", open.body());

        // An end past the file is cut to 9, so 8-100 yields bytes 8-9.
        HttpResponse<String> cut = get("/clip.mp4", "bytes=8-100");
        assertEquals("bytes 8-9/10", cut.headers().firstValue("Content-Range").get());
        assertEquals("89", cut.body());
    }

    @Test
    public void answersBadRanges() throws Exception {
        // A start beyond the 10-byte length gets 416 with the total size after the asterisk.
        HttpResponse<String> past = get("/clip.mp4", "bytes=20-");
        assertEquals(416, past.statusCode());
        assertEquals("bytes */10", past.headers().firstValue("Content-Range").get());

        // An unparseable range is ignored and the whole file comes back with 200.
        HttpResponse<String> unreadable = get("/clip.mp4", "bytes=abc-");
        assertEquals(200, unreadable.statusCode());
        assertEquals("0123456789", unreadable.body());
    }
}
