/*
 * Drives MainActivity's network path against the local backend that AppRun starts. It checks the
 * keys from the start request, signed JSON requests with a good and a bad signature, a path with
 * no data behind it, and the scoring of generated recordings. send puts a Recorder in place of the
 * activity's hostFragment so whatever the reply path hands on is captured, then pumps the main
 * looper until funcid is set. wav builds PCM files in memory, and score posts one and waits for
 * its callback.
 */
package com.nordetor.mjxxyydd;

import com.nordetor.mjxxyydd.application.MainApp;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Random;

import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.media.ScoreRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /** Records what MainActivity hands on to the screen. */
    public static class Recorder extends HostFragment {
        /**
         * Boxed so that null means no reply has arrived yet; send waits on this field.
         */
        public Integer funcid;
        public JSONArray data;
        public String detail;

        @Override
        public void onDataReceived(int taskType, String taskId, JSONArray data, String taskName, byte[] taskData) {
            funcid = taskType;
            this.data = data;
            detail = taskName;
        }
    }

    @Test
    public void startRequestIsAnsweredByTheStandIn() throws Exception {
        MainActivity activity = AppRun.start(1);
        AppRun.waitFor(() -> activity.hwKeyFirst != null);
        assertEquals("sample-hw-key-a", activity.hwKeyFirst);
        assertEquals("sample-hw-key-b", activity.hwKeySecond);
    }

    /**
     * The Recorder is installed before the task runs, so the reply reaches it and not the
     * activity's own screen.
     */
    private static Recorder send(MainActivity activity, String url, boolean badSignal) throws Exception {
        Recorder recorder = new Recorder();
        activity.hostFragment = recorder;
        HttpRequestTask task = new HttpRequestTask(activity);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", "100");
        params.put("marketid", "A");
        params.put("bookid", "1");
        task.addCommonParams(params);
        if (badSignal)
            task.json = task.json.replace("\"signal\":\"", "\"signal\":\"0");
        task.mode = 1;
        task.url = url;
        task.executeOnExecutor(HttpRequestTask.cachedPool);
        // AppRun.waitFor runs the main looper up to 1500 times with 10 ms sleeps, about 15 s, and
        // then goes on even if nothing came.
        AppRun.waitFor(() -> recorder.funcid != null);
        return recorder;
    }

    @Test
    public void signedRequestGetsPayloadAndWrongSignatureTakesErrorPath() throws Exception {
        MainActivity activity = AppRun.start(1);
        Recorder ok = send(activity, "https://app.example/v2/bookdata/allunit", false);
        assertEquals(3, ok.data.length());
        assertEquals(101, ok.data.getJSONObject(0).getInt("_id"));

        Recorder bad = send(activity, "https://app.example/v2/bookdata/allunit", true);
        // On the error path the request's funcid of 100 is still handed on, data is null, and the
        // message both fills detail and shows as a toast.
        assertEquals(100, (int) bad.funcid);
        assertNull(bad.data);
        assertEquals("bad signal", bad.detail);
        assertEquals("bad signal", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyReplyTakesErrorPath() throws Exception {
        MainActivity activity = AppRun.start(1);
        // A path that leads to nothing gives an empty reply; only a non-empty error message is
        // required, not its wording.
        Recorder empty = send(activity, "https://app.example/no/such/file", false);
        assertEquals(100, (int) empty.funcid);
        assertNull(empty.data);
        assertFalse(empty.detail.isEmpty());
    }

    /**
     * Writes a 44-byte RIFF header for mono 16-bit PCM at 16000 Hz. Two seconds give n = 32000
     * samples, a data chunk of 64000 bytes and a RIFF size of 36 + 64000.
     */
    private static File wav(int seconds, int amplitude) throws Exception {
        int rate = 16000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        Random random = new Random(1);
        for (int i = 0; i < n; i++)
            b.putShort((short) (amplitude == 0 ? 0 : random.nextInt(2 * amplitude) - amplitude));
        File file = File.createTempFile("rec", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /**
     * Returns the callback's result code and score as strings; polling on got[0] works because the
     * callback always sets it.
     */
    private static String[] score(File recording) throws Exception {
        String[] got = new String[2];
        new ScoreRequest("Hello, how are you today?", recording.getName(), recording.getPath(), 101, "wav",
                (result, score, stars, message) -> {
                    got[0] = String.valueOf(result);
                    got[1] = score;
                });
        // The reply comes back on another thread, so the main looper is pumped until the callback
        // has run.
        AppRun.waitFor(() -> got[0] != null);
        return got;
    }

    @Test
    public void recordingIsScoredByItsLengthAndLoudness() throws Exception {
        AppRun.start(1);
        // Silence should give result 0 and a score of 0, and a longer loud recording should
        // outscore a shorter one.
        String[] silent = score(wav(2, 0));
        String[] loud = score(wav(2, 12000));
        String[] shortLoud = score(wav(1, 12000));
        assertEquals("0", silent[0]);
        assertEquals(0.0, Double.parseDouble(silent[1]), 0.01);
        assertTrue(Double.parseDouble(loud[1]) > Double.parseDouble(shortLoud[1]));
        assertTrue(Double.parseDouble(shortLoud[1]) > 0);
        // Confirms that MainApp was pointed at the loopback server and not at a remote host.
        assertTrue(MainApp.serverUrl.startsWith("http://127.0.0.1:"));
    }
}
