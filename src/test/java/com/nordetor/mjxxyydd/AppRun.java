package com.nordetor.mjxxyydd;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.media.AudioRecorder;
import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user would: the backend stand-in on a loopback port, MainApp pointed at it,
 * and MainActivity started under Robolectric.
 */
public class AppRun {
    public static BackendServer server;

    public static BackendServer server() throws Exception {
        if (server == null) {
            server = new BackendServer(Paths.get("stubs/backend/data"));
            server.start();
        }
        MainApp.serverUrl = server.baseUrl();
        return server;
    }

    /** Starts MainActivity for the given book and waits for home's start request to be answered. */
    public static MainActivity start(int bookId) throws Exception {
        server();
        // The recorder is one shared instance: a recording left running by an earlier test ends here.
        AudioRecorder.RecorderBuilder.instance.release();
        // The book is chosen as 选择课本 chooses it, so a restart through Advert comes back on it.
        BookInfo.setBookID(MainApp.instance, bookId);
        MainApp.loadState(MainApp.instance);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> MainApp.bookInfo.m_BookName != null);
        return activity;
    }

    /** Runs the main looper until the condition holds (replies arrive from background threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The microphone hears a loud 10000-amplitude tone from now on. */
    public static void hearTone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                for (int i = off; i + 1 < off + size; i += 2, t++) {
                    short v = (short) (10000 * Math.sin(t * 0.2));
                    b[i] = (byte) v;
                    b[i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
    }

    /** Taps home's tile with that label. */
    public static void tile(MainActivity activity, String label) {
        LinearLayout tiles = activity.findViewById(R.id.llTiles);
        for (int i = 0; i < tiles.getChildCount(); i++)
            if (((Button) tiles.getChildAt(i)).getText().toString().equals(label)) tiles.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list with that id once it shows items. */
    public static ListView list(MainActivity activity, int id) throws InterruptedException {
        waitFor(() -> {
            ListView l = activity.findViewById(id);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0;
        });
        return activity.findViewById(id);
    }

    public static void tap(ListView l, int position) {
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of a view tree, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The texts of the activity's screen and of the dialog showing over it. */
    public static List<String> screen(MainActivity activity) {
        List<String> out = texts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            out.addAll(texts(dialog.getWindow().getDecorView()));
        return out;
    }
}
