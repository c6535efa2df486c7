// Stand-in for the sound card (these machines have none): a Java Sound MixerProvider whose mixer gives
// a microphone line that plays the WAV file named by -Dsound.microphone (then silence), and a speaker
// line that writes what it is given to the WAV file named by -Dsound.speaker (written anew at each opening).
// Each line is offered only while its property is set. Both run in real time like a device.
// Build: sh stubs/sound/build.sh (makes target/sound-stand-in.jar); put that jar on the class path.
package sound;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

public class SoundDevice extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Sound stand-in", "stubs", "Microphone from a WAV file, speaker into a WAV file", "1") {
    };
    /** 16-bit signed little-endian PCM at any rate and channel count. */
    static final AudioFormat ANY = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
    static final AudioFormat DEFAULT = new AudioFormat(16000f, 16, 1, true, false);
    static final DataLine.Info SPEAKER = new DataLine.Info(SourceDataLine.class, ANY);
    static final DataLine.Info MICROPHONE = new DataLine.Info(TargetDataLine.class, ANY);
    static final Device DEVICE = new Device();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) {
            return DEVICE;
        }
        throw new IllegalArgumentException("Not this provider's mixer: " + info);
    }

    static Line.Info[] offered(String property, Line.Info info) {
        return System.getProperty(property) == null ? new Line.Info[0] : new Line.Info[]{info};
    }

    /** The requested format when the request names one completely, else the default. */
    static AudioFormat requested(Line.Info info) {
        if (info instanceof DataLine.Info) {
            for (AudioFormat f : ((DataLine.Info) info).getFormats()) {
                if (f.getSampleRate() > 0 && f.getChannels() > 0 && f.getSampleSizeInBits() == 16) {
                    return f;
                }
            }
        }
        return DEFAULT;
    }

    static class Device implements Mixer {

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return offered("sound.speaker", SPEAKER);
        }

        public Line.Info[] getTargetLineInfo() {
            return offered("sound.microphone", MICROPHONE);
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) && info.getLineClass().isAssignableFrom(SourceDataLine.class) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) && info.getLineClass().isAssignableFrom(TargetDataLine.class) ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            for (Line.Info[] infos : new Line.Info[][]{getSourceLineInfo(), getTargetLineInfo()}) {
                for (Line.Info ours : infos) {
                    if (info.matches(ours)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            for (Line.Info ours : getSourceLineInfo()) {
                if (info.matches(ours)) {
                    return new Speaker(requested(info));
                }
            }
            for (Line.Info ours : getTargetLineInfo()) {
                if (info.matches(ours)) {
                    return new Microphone(requested(info));
                }
            }
            throw new IllegalArgumentException("No such line: " + info);
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * This always returns an empty array, even while a speaker line made by this mixer is
         * open. A Java Sound mixer instead lists the source lines currently open on it.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        /**
         * As with source lines, this is always empty, although a Java Sound mixer lists its
         * currently open target lines.
         */
        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("No synchronization");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("No synchronization");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        /**
         * This is always true, and open and close do nothing. A Java Sound mixer instead reports
         * closed until it is opened, and closed again after close.
         */
        public boolean isOpen() {
            return true;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("No controls");
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /** A data line with a real-time clock: while started, its position advances with the frame rate. */
    abstract static class Clocked implements DataLine {
        AudioFormat format;
        int bufferSize;
        boolean open;
        boolean running;
        long startNanos;
        long clockBase; // bytes the clock had reached when last stopped

        Clocked(AudioFormat format) {
            this.format = format;
        }

        /** Bytes the clock has reached, in whole frames. */
        synchronized long clock() {
            long bytes = clockBase;
            if (running) {
                bytes += (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate()) * format.getFrameSize();
            }
            return bytes;
        }

        /** Waits a little for the clock or for close/stop; false when interrupted. The caller holds the lock. */
        boolean tick() {
            try {
                wait(5);
                return true;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        void setOpen(AudioFormat f, int size) {
            format = f;
            int second = (int) f.getFrameRate() * f.getFrameSize();
            bufferSize = size > 0 ? size - size % f.getFrameSize() : second / 2;
            clockBase = 0;
            running = false;
            open = true;
        }

        public synchronized void start() {
            if (!running) {
                startNanos = System.nanoTime();
                running = true;
                notifyAll();
            }
        }

        public synchronized void stop() {
            clockBase = clock();
            running = false;
            notifyAll();
        }

        public synchronized boolean isRunning() {
            return running;
        }

        /**
         * This simply mirrors running, so a started speaker counts as active even with nothing
         * left to play. In Java Sound, a line is active only while it is actually moving data.
         */
        public synchronized boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public void open() throws LineUnavailableException {
            open(format, 0);
        }

        public void open(AudioFormat f) throws LineUnavailableException {
            open(f, 0);
        }

        public abstract void open(AudioFormat f, int size) throws LineUnavailableException;

        public synchronized boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("No controls");
        }

        /** The program listens to no line events, so none are sent. */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /** Writes what it is given into the WAV file named by sound.speaker, as fast as it would play. */
    static class Speaker extends Clocked implements SourceDataLine {
        RandomAccessFile out;
        long written;

        Speaker(AudioFormat format) {
            super(format);
        }

        public Line.Info getLineInfo() {
            return SPEAKER;
        }

        public synchronized void open(AudioFormat f, int size) throws LineUnavailableException {
            if (open) {
                return;
            }
            try {
                out = new RandomAccessFile(System.getProperty("sound.speaker"), "rw");
                out.setLength(0);
                out.write(new byte[44]);
            } catch (IOException ex) {
                throw new LineUnavailableException("Speaker file: " + ex.getMessage());
            }
            setOpen(f, size);
            written = 0;
        }

        /** The played position: the clock, but never ahead of the data. */
        long played() {
            long p = clock();
            if (running && p > written) {
                clockBase = written;
                startNanos = System.nanoTime();
                p = written;
            }
            return p;
        }

        public synchronized int write(byte[] b, int off, int len) {
            // Here len is rounded down to whole frames. SourceDataLine.write instead throws
            // IllegalArgumentException when len is not a whole number of frames.
            len -= len % format.getFrameSize();
            if (!open) {
                return 0;
            }
            try {
                out.seek(44 + written);
                out.write(b, off, len);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            written += len;
            // Blocks while the buffer holds more than it can: the data plays in real time.
            while (open && running && written - played() > bufferSize && tick()) {
            }
            // While the line is stopped, the loop above never waits, so write accepts any amount
            // and returns at once. A Java Sound source line instead blocks until all the data fits
            // in its buffer.
            return len;
        }

        public synchronized int available() {
            return open ? (int) Math.max(0, bufferSize - (written - played())) : 0;
        }

        public synchronized void drain() {
            while (open && running && played() < written && tick()) {
            }
        }

        /** Drops what has not played yet. */
        public synchronized void flush() {
            if (open) {
                written = played();
                try {
                    out.setLength(44 + written);
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }

        public synchronized long getLongFramePosition() {
            return played() / format.getFrameSize();
        }

        public synchronized void close() {
            if (!open) {
                return;
            }
            open = false;
            running = false;
            notifyAll();
            try {
                out.seek(0);
                out.write(header(format, written));
                out.close();
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    static byte[] header(AudioFormat f, long dataBytes) {
        int rate = (int) f.getSampleRate();
        int channels = f.getChannels();
        int blockAlign = f.getFrameSize();
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        int32(h, 4, 36 + dataBytes);
        put(h, 8, "WAVEfmt ");
        int32(h, 16, 16);
        h[20] = 1; // PCM
        h[22] = (byte) channels;
        int32(h, 24, rate);
        int32(h, 28, (long) rate * blockAlign);
        h[32] = (byte) blockAlign;
        h[34] = 16;
        put(h, 36, "data");
        int32(h, 40, dataBytes);
        return h;
    }

    static void put(byte[] h, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            h[at + i] = (byte) s.charAt(i);
        }
    }

    static void int32(byte[] h, int at, long v) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) (v >> (8 * i));
        }
    }

    /** Gives the WAV file named by sound.microphone, converted to the line's format, then silence. */
    static class Microphone extends Clocked implements TargetDataLine {
        byte[] sound;
        long delivered;

        Microphone(AudioFormat format) {
            super(format);
        }

        public Line.Info getLineInfo() {
            return MICROPHONE;
        }

        public synchronized void open(AudioFormat f, int size) throws LineUnavailableException {
            if (open) {
                return;
            }
            try (AudioInputStream file = AudioSystem.getAudioInputStream(new File(System.getProperty("sound.microphone")));
                 AudioInputStream in = f.matches(file.getFormat()) ? file : AudioSystem.getAudioInputStream(f, file)) {
                sound = in.readAllBytes();
            } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException ex) {
                throw new LineUnavailableException("Microphone file: " + ex);
            }
            setOpen(f, size);
            delivered = 0;
        }

        /** Blocks until len bytes were captured, or the line stops or closes. */
        public synchronized int read(byte[] b, int off, int len) {
            // Here len is rounded down to whole frames. TargetDataLine.read instead throws
            // IllegalArgumentException for a length that is not a whole number of frames.
            len -= len % format.getFrameSize();
            while (open && running && clock() - delivered < len && tick()) {
            }
            int n = (int) Math.min(len, Math.max(0, clock() - delivered));
            if (!open) {
                return 0;
            }
            for (int i = 0; i < n; i++) {
                long at = delivered + i;
                b[off + i] = at < sound.length ? sound[(int) at] : 0;
            }
            delivered += n;
            return n;
        }

        public synchronized int available() {
            return open ? (int) Math.min(bufferSize, clock() - delivered) : 0;
        }

        public synchronized void drain() {
        }

        /** Drops what was captured and not read. */
        public synchronized void flush() {
            delivered = clock();
        }

        public synchronized long getLongFramePosition() {
            return clock() / format.getFrameSize();
        }

        public synchronized void close() {
            open = false;
            running = false;
            notifyAll();
        }
    }
}
