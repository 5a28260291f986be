package com.nordetor.mjxxyydd.utilitis;

import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;

import com.nordetor.mjxxyydd.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.media.HostFragment;
import app.media.HttpRequestTask;

/**
 * Base of the app's activities: receives every backend reply, parses it and hands it on.
 */
public class BaseActivity extends AppCompatActivity implements HttpRequestTask.RequestCallback {
    public interface PermissionCallback {
        void onPermissionResult(int requestCode, int[] grantResults);
    }

    public static PermissionCallback permissionCallback;
    public NavController navController;
    public HostFragment hostFragment;
    public int pageIndex;
    public MediaPlayer mediaPlayer;
    /** The games' time-up and fail sound, loaded by prepareGame. */
    public MediaPlayer failPlayer;

    /**
     * Receives a parsed reply: the request's funcid, its nonce, the payload (null on an error) and
     * the detail (the error text on an error).
     */
    public void handleCallback(int funcid, String nonce, JSONArray payload, String detail, byte[] bytes) {
    }

    /**
     * Closes what lies over the screen (the drawer, the screen's popup) before the user moves on.
     */
    public void dismissOverlays() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null)
            drawer.closeDrawers();
        if (hostFragment != null && hostFragment.popup != null && hostFragment.popup.isShowing())
            hostFragment.popup.dismiss();
    }

    /**
     * Stops the sound that the activity's player is playing.
     */
    public void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void playSound(int resId) {
        stopPlaying();
        mediaPlayer = MediaPlayer.create(this, resId);
        if (mediaPlayer != null)
            mediaPlayer.start();
    }

    public void playClickSound() {
        playSound(R.raw.click);
    }

    public void onAnswerRight() {
        playSound(R.raw.right);
    }

    public void onAnswerWrong() {
        playSound(R.raw.wrong);
    }

    /**
     * Before a game opens: stops the sound playing and loads the fail sound into failPlayer.
     */
    public void prepareGame() {
        stopPlaying();
        if (failPlayer == null)
            failPlayer = MediaPlayer.create(this, R.raw.fail);
    }

    /** A game won: the success sound. */
    public void onGameWin() {
        playSound(R.raw.success);
    }

    @Override
    protected void onDestroy() {
        if (failPlayer != null) {
            failPlayer.release();
            failPlayer = null;
        }
        super.onDestroy();
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionCallback != null)
            permissionCallback.onPermissionResult(requestCode, grantResults);
    }

    @Override
    public void onStart(String api) {
    }

    @Override
    public void onProgress(String api, int readSize, int totalSize) {
    }

    /**
     * Parses a reply [errno, errstr, funcid, nonce, payload]. An empty or unreadable body, or an
     * errno other than 0, shows the error and hands on a null payload.
     */
    @Override
    public void onResult(HttpRequestTask task, HttpRequestTask.ResponseData result) {
        int funcid = 0;
        try {
            funcid = new JSONObject(task.json).optInt("funcid");
        } catch (Exception ignored) {
        }
        String detail = result == null ? "" : result.detail;
        String error;
        try {
            JSONArray reply = new JSONArray(result.body);
            if (reply.getInt(0) == 0) {
                handleCallback(reply.optInt(2, funcid), reply.optString(3, task.nonce), reply.optJSONArray(4),
                        detail.isEmpty() ? reply.optString(1) : detail, null);
                return;
            }
            error = reply.optString(1);
        } catch (Exception e) {
            error = detail.isEmpty() ? "网络连接失败" : detail;
        }
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        handleCallback(funcid, task.nonce, null, error, null);
    }

    @Override
    public void onCancelled2(String api) {
    }
}
