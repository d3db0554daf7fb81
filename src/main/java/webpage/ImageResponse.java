/*
 * Serves one file from disk over HTTP, reading the whole file into memory on each request and
 * tagging it with the configured content type. A Range header starting with "bytes=" goes to
 * handleRangeRequest, which parses and clamps the range and then answers 416 or hands a 206 slice
 * to sendPartialResponse. Any other request, or a range that fails to parse, gets the full file
 * with 200.
 */
package webpage;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

class ImageResponse implements HttpHandler {

    String location;
    String imageType;

    public ImageResponse(String location, String imageType){
        this.location = location;
        this.imageType = imageType;
    }

    @Override
    public void handle(HttpExchange t) throws IOException {
        Path filePath = Paths.get(location);
        byte[] content = Files.readAllBytes(filePath);
        Headers headers = t.getResponseHeaders();
        headers.add("Content-Type", imageType);
        if("video/mp4".equals(imageType)){
            headers.add("Permissions-Policy", "attribution-reporting=(), run-ad-auction=(), join-ad-interest-group=(), browsing-topics=()");
        }
        String range = t.getRequestHeaders().getFirst("Range");
        // Only the "bytes" unit is honoured; a Range header with any other unit gets the whole
        // file.
        if (range != null && range.startsWith("bytes=")) {
            handleRangeRequest(range, content, headers, t);
        } else {
            // Full response
            sendFullResponse(content, t);
        }
    }

    private void handleRangeRequest(String range, byte[] content, Headers headers, HttpExchange t) throws IOException {
        // "bytes=0-499" gives start 0 and end 499, while "bytes=100-" gives ["100"], so end
        // defaults to the last index; "bytes=-500" gives ["", "500"], and parsing "" falls through
        // to the full response.
        String[] rangeValues = range.substring("bytes=".length()).split("-");
        long start;
        long end;
        try {
            if (rangeValues.length == 0) {
                throw new NumberFormatException();
            }
            start = Long.parseLong(rangeValues[0].trim());
            end = rangeValues.length > 1 && !rangeValues[1].isEmpty()
                    ? Long.parseLong(rangeValues[1].trim()) : content.length - 1;
        } catch (NumberFormatException e) {
            sendFullResponse(content, t);
            return;
        }
        // An end past the file is clamped, so "bytes=0-9999" on a 1000-byte file serves bytes 0 to
        // 999.
        if (end > content.length - 1) {
            end = content.length - 1;
        }
        // For an empty file, end clamps to -1, so any start lands here and gets 416 with no body.
        if (start < 0 || start > end) {
            headers.add("Content-Range", "bytes */" + content.length);
            t.sendResponseHeaders(416, -1);
            t.close();
            return;
        }

        headers.add("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
        headers.add("Accept-Ranges", "bytes");
        headers.add("Content-Length", String.valueOf(end - start + 1));

        sendPartialResponse(content, start, end, t);
    }

    private void sendPartialResponse(byte[] content, long start, long end, HttpExchange t) throws IOException {
        t.sendResponseHeaders(206, end - start + 1);
        try (OutputStream os = t.getResponseBody()) {
            // copyOfRange takes an exclusive upper bound, hence end + 1; the slice length matches
            // the length sent in the headers.
            os.write(Arrays.copyOfRange(content, (int) start, (int) (end + 1)));
        }
    }

    private void sendFullResponse(byte[] content, HttpExchange t) throws IOException {
        t.sendResponseHeaders(200, content.length);
        try (OutputStream os = t.getResponseBody()) {
            os.write(content);
        }
    }
}
