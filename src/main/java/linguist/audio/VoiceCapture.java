package linguist.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Records the default microphone line, 16 kHz mono 16-bit, from captureMic() until stopCapture().
 */
public class VoiceCapture {

    private static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);
    private static volatile boolean running = false;

    /**
     * Blocks while recording. Returns the recording as base64 WAV, or null when no microphone line
     * could be opened or nothing was recorded.
     */
    public static String captureMic() {
        running = true;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try (TargetDataLine line = AudioSystem.getTargetDataLine(FORMAT)) {
            line.open(FORMAT);
            line.start();
            // A tenth of a second per read, so stopCapture takes effect quickly.
            byte[] buf = new byte[3200];
            while (running) {
                int n = line.read(buf, 0, buf.length);
                pcm.write(buf, 0, n);
            }
            line.stop();
        } catch (LineUnavailableException | IllegalArgumentException ex) {
            Logger.getLogger(VoiceCapture.class.getName()).log(Level.SEVERE, "No microphone line", ex);
            return null;
        } finally {
            running = false;
        }
        if (pcm.size() == 0) {
            return null;
        }
        byte[] data = pcm.toByteArray();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        try {
            AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(data), FORMAT, data.length / FORMAT.getFrameSize());
            AudioSystem.write(ais, AudioFileFormat.Type.WAVE, wav);
        } catch (IOException ex) {
            Logger.getLogger(VoiceCapture.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return Base64.getEncoder().encodeToString(wav.toByteArray());
    }

    public static void stopCapture() {
        running = false;
    }

    public static boolean isRunning() {
        return running;
    }
}
