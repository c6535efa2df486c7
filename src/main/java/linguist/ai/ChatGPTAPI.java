package linguist.ai;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import linguist.AppPreferences;

/**
 * Client of an OpenAI-style HTTP API at AppPreferences.aiApiUrl. The settings are read at each
 * request, so changes in Settings apply to the next one.
 */
public class ChatGPTAPI {

    /** The speech answer is asked for as raw PCM: 24 kHz, 16-bit signed little-endian, mono. */
    private static final AudioFormat SPEECH_FORMAT = new AudioFormat(24000f, 16, 1, true, false);
    private static final String AUDIO_MODEL = "gpt-4o-audio-preview";

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
    private volatile CompletableFuture<?> chatRequest;
    /** The speech playing now; a new one cuts it. */
    private volatile Speech speech;
    /** The speech each thread started last, so that its own clean-up never cuts a newer one. */
    private final ThreadLocal<Speech> ownSpeech = new ThreadLocal<>();

    /**
     * Sends the contexts (key = role, value = content) and then the prompt with the given role.
     * Returns the reply text.
     */
    public String chat(String prompt, String role, LinkedHashMap<String, String> contexts) throws IOException, InterruptedException {
        JSONArray messages = contextMessages(contexts);
        messages.put(new JSONObject().put("role", role).put("content", prompt));
        JSONObject body = new JSONObject().put("model", AppPreferences.chatGPTModel).put("messages", messages);
        return send(body);
    }

    /**
     * Sends the recording (base64 WAV) as input audio, after the text prompt when there is one.
     */
    public String audioPrompt(String audio, String prompt, LinkedHashMap<String, String> contexts) throws IOException, InterruptedException {
        JSONArray content = new JSONArray();
        if (prompt != null && prompt.length() > 0) {
            content.put(new JSONObject().put("type", "text").put("text", prompt));
        }
        content.put(new JSONObject().put("type", "input_audio")
                .put("input_audio", new JSONObject().put("data", audio).put("format", "wav")));
        JSONArray messages = contextMessages(contexts);
        messages.put(new JSONObject().put("role", "user").put("content", content));
        JSONObject body = new JSONObject().put("model", AUDIO_MODEL)
                .put("modalities", new JSONArray().put("text")).put("messages", messages);
        return send(body);
    }

    /**
     * Asks for speech of the text and plays it on the default speaker line. Returns when the
     * playback has ended, or when closeAudioConnection or a newer speech cut it.
     */
    public void speak(String text, String voice, String model, String instructions) throws IOException, InterruptedException, LineUnavailableException {
        JSONObject body = new JSONObject().put("model", model).put("input", text).put("voice", voice)
                .put("instructions", instructions).put("response_format", "pcm");
        Speech s = new Speech();
        ownSpeech.set(s);
        Speech old = speech;
        speech = s;
        if (old != null) {
            old.cut();
        }
        try {
            CompletableFuture<HttpResponse<InputStream>> future = client.sendAsync(request("/audio/speech", body),
                    HttpResponse.BodyHandlers.ofInputStream());
            s.request = future;
            if (s.cut) {
                future.cancel(true);
            }
            HttpResponse<InputStream> response = await(future);
            try (InputStream in = response.body()) {
                s.stream = in;
                if (response.statusCode() != 200) {
                    throw new IOException(errorMessage(response.statusCode(), new String(in.readAllBytes(), "UTF-8")));
                }
                SourceDataLine line = AudioSystem.getSourceDataLine(SPEECH_FORMAT);
                s.line = line;
                try {
                    line.open(SPEECH_FORMAT);
                    line.start();
                    byte[] buf = new byte[4800];
                    int carry = 0;
                    int n;
                    while (!s.cut && (n = in.read(buf, carry, buf.length - carry)) != -1) {
                        n += carry;
                        // Only whole 16-bit frames go to the line; an odd byte waits for the next read.
                        carry = n % 2;
                        line.write(buf, 0, n - carry);
                        if (carry == 1) {
                            buf[0] = buf[n - 1];
                        }
                    }
                    if (!s.cut) {
                        line.drain();
                    }
                } finally {
                    line.close();
                }
            }
        } catch (IOException | LineUnavailableException ex) {
            if (!s.cut) {
                throw ex;
            }
        } finally {
            if (speech == s) {
                speech = null;
            }
        }
    }

    /** One speech: its request, the answer's stream and the line it plays on. */
    private static class Speech {
        volatile boolean cut;
        volatile CompletableFuture<?> request;
        volatile InputStream stream;
        volatile SourceDataLine line;

        /** Cancels the request and stops the playback at once. */
        void cut() {
            cut = true;
            CompletableFuture<?> f = request;
            if (f != null) {
                f.cancel(true);
            }
            SourceDataLine l = line;
            if (l != null) {
                l.stop();
                l.flush();
                l.close();
            }
            InputStream in = stream;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    // the stream is dropped either way
                }
            }
        }
    }

    /** Cancels the running chat or audio prompt request, if any. */
    public void closeConnection() {
        CompletableFuture<?> f = chatRequest;
        chatRequest = null;
        if (f != null) {
            f.cancel(true);
        }
    }

    /**
     * Cancels the running speech request and stops its playback. On a thread whose own speech has
     * ended or was cut by a newer one, it leaves the newer one alone.
     */
    public void closeAudioConnection() {
        Speech own = ownSpeech.get();
        ownSpeech.remove();
        Speech s = speech;
        if (s != null && (own == null || own == s)) {
            speech = null;
            s.cut();
        }
    }

    private JSONArray contextMessages(Map<String, String> contexts) {
        JSONArray messages = new JSONArray();
        if (contexts != null) {
            for (Map.Entry<String, String> e : contexts.entrySet()) {
                messages.put(new JSONObject().put("role", e.getKey()).put("content", e.getValue()));
            }
        }
        return messages;
    }

    private HttpRequest request(String path, JSONObject body) {
        String base = AppPreferences.aiApiUrl;
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", "Bearer " + AppPreferences.chatGPTAPIKey + AppPreferences.chatGPTAPIKeyTrail)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
    }

    private String send(JSONObject body) throws IOException, InterruptedException {
        CompletableFuture<HttpResponse<String>> future = client.sendAsync(request("/chat/completions", body),
                HttpResponse.BodyHandlers.ofString());
        chatRequest = future;
        HttpResponse<String> response = await(future);
        if (response.statusCode() != 200) {
            throw new IOException(errorMessage(response.statusCode(), response.body()));
        }
        try {
            return new JSONObject(response.body()).getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").optString("content", "");
        } catch (JSONException ex) {
            throw new IOException("Unexpected answer from the AI server: " + ex.getMessage(), ex);
        }
    }

    private static <T> T await(CompletableFuture<T> future) throws IOException, InterruptedException {
        try {
            return future.get();
        } catch (CancellationException ex) {
            throw new IOException("The AI request was cancelled.");
        } catch (InterruptedException ex) {
            future.cancel(true);
            throw ex;
        } catch (ExecutionException ex) {
            Throwable c = ex.getCause();
            throw new IOException("Cannot reach the AI server: " + (c.getMessage() != null ? c.getMessage() : c.toString()), c);
        }
    }

    /** The API's own error message when the body carries one, else the status. */
    private static String errorMessage(int status, String body) {
        try {
            return "AI server error " + status + ": " + new JSONObject(body).getJSONObject("error").getString("message");
        } catch (JSONException ex) {
            return "AI server error " + status + ".";
        }
    }
}
