// Stand-in for Amazon Polly's SynthesizeSpeech (POST /v1/speech, as the AWS SDK v2 sends it).
// Run: java stubs/PollyServer.java PORT, then point AppPreferences.amazonPollyEndpoint at http://127.0.0.1:PORT
// The answer is computed from the request: 16-bit signed little-endian mono PCM at the requested
// sample rate, a tone of 70 ms per character of the text (at least 0.3 s). Like Polly it wants a
// signed request, PCM at 8000 or 16000 Hz and at most 3000 characters; it makes no other formats.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PollyServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", PollyServer::handle);
        server.start();
        System.out.println("Polly stand-in listening on port " + args[0]);
    }

    static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/v1/speech")) {
            error(ex, 404, "UnknownOperationException", "Unknown operation " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            return;
        }
        if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 Credential=")) {
            error(ex, 403, "MissingAuthenticationTokenException", "Missing Authentication Token");
            return;
        }
        String text = field(body, "Text");
        String voice = field(body, "VoiceId");
        String format = field(body, "OutputFormat");
        String rate = field(body, "SampleRate");
        if (text == null || voice == null || format == null) {
            error(ex, 400, "ValidationException", "Text, VoiceId and OutputFormat are required");
        } else if (text.length() > 3000) {
            error(ex, 400, "TextLengthExceededException", "Maximum text length has been exceeded");
        } else if (!format.equals("pcm")) {
            error(ex, 400, "ValidationException", "This stand-in makes only pcm, not " + format);
        } else if (rate != null && !rate.equals("8000") && !rate.equals("16000")) {
            error(ex, 400, "InvalidSampleRateException", "Invalid sample rate " + rate + " for pcm");
        } else {
            byte[] pcm = tone(text, rate == null ? 16000 : Integer.parseInt(rate));
            ex.getResponseHeaders().set("Content-Type", "audio/pcm");
            ex.sendResponseHeaders(200, pcm.length);
            ex.getResponseBody().write(pcm);
            ex.close();
        }
    }

    /** A string field of the request's JSON object, unescaped, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        String s = m.group(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                char e = s.charAt(++i);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** 16-bit mono PCM: a 330 Hz tone of 70 ms per character (at least 0.3 s). */
    static byte[] tone(String text, int rate) {
        int samples = (int) ((long) rate * Math.max(300, 70 * text.length()) / 1000);
        ByteArrayOutputStream out = new ByteArrayOutputStream(samples * 2);
        for (int i = 0; i < samples; i++) {
            int v = (int) (8000 * Math.sin(2 * Math.PI * 330 * i / rate));
            out.write(v & 0xff);
            out.write((v >> 8) & 0xff);
        }
        return out.toByteArray();
    }

    static void error(HttpExchange ex, int status, String type, String message) throws IOException {
        byte[] body = ("{\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
        ex.getResponseHeaders().set("x-amzn-ErrorType", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
