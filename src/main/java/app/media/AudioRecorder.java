package app.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the microphone as 16 kHz mono 16-bit PCM into "<base>_out.pcm" (the format that
 * AudioConverter.pcmToWav expects). The listener is told on the recording thread once the file
 * is complete after stop(). One shared instance: RecorderBuilder.instance.
 */
public class AudioRecorder {
    public static class RecorderBuilder {
        public static final AudioRecorder instance = new AudioRecorder();
    }

    public interface EvaluationListener {
        void onRecordFinished();
    }

    static final int SAMPLE_RATE = 16000, BYTES_PER_MS = SAMPLE_RATE * 2 / 1000;
    String basePath;
    volatile EvaluationListener listener;
    volatile AudioRecord active;
    Thread worker;

    /** Sets the output base path and the listener for the next recording. */
    public void prepare(String base, EvaluationListener l) {
        basePath = base;
        listener = l;
    }

    public void start(String base, EvaluationListener l) {
        prepare(base, l);
        start(null);
    }

    /**
     * Starts recording to the prepared path; a non-null l replaces the listener. A recording still
     * running is ended first, and its own listener is not told once another has replaced it.
     */
    public synchronized void start(EvaluationListener l) {
        if (l != null) listener = l;
        if (active != null) {
            active = null;
            awaitWorker();
        }
        final EvaluationListener told = listener;
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        record.startRecording();
        active = record;
        final String path = basePath + "_out.pcm";
        final byte[] buf = new byte[size];
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                long begin = System.nanoTime(), total = 0;
                try (OutputStream out = new FileOutputStream(path)) {
                    while (active == record) {
                        int n = record.read(buf, 0, buf.length);
                        if (n < 0) break;
                        out.write(buf, 0, n);
                        total += n;
                        // read blocks on a device; where it returns at once, this keeps the file at real-time length.
                        long ahead = total / BYTES_PER_MS - (System.nanoTime() - begin) / 1000000;
                        if (ahead > 0) Thread.sleep(ahead);
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
                record.stop();
                record.release();
                if (told != null && told == listener) told.onRecordFinished();
            }
        });
        worker.start();
    }

    /** Stops the recording; returns once its file is complete and the listener has been told. */
    public void stop() {
        active = null;
        awaitWorker();
    }

    /** Stops without telling the listener. */
    public void release() {
        listener = null;
        active = null;
        awaitWorker();
    }

    void awaitWorker() {
        Thread t = worker;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
