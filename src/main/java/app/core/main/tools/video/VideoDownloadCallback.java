package app.core.main.tools.video;

import android.view.View;
import android.widget.Toast;

import com.nordetor.mjxxyydd.columns.spoken.spokenMain;

import app.media.DownloadTask;

/**
 * Download of a spoken lesson's video to localPath: shows the progress in spokenMain's bar and
 * plays the file once it is there; a failed download (a result starting with "ERR_") only says so.
 */
public class VideoDownloadCallback implements DownloadTask.DownloadListener {
    public final spokenMain spoken;
    public final String localPath;

    public VideoDownloadCallback(spokenMain spoken, String localPath) {
        this.spoken = spoken;
        this.localPath = localPath;
    }

    @Override
    public void onProgress(Integer... values) {
        if (values.length > 0) spoken.progressBar.setProgress(values[0]);
    }

    @Override
    public void onFinished(String result) {
        if (spoken.stopped || spoken.getView() == null) return;
        spoken.progressBar.setVisibility(View.GONE);
        if (result == null || result.startsWith("ERR_")) {
            spoken.loadingBar.setVisibility(View.GONE);
            Toast.makeText(spoken.activity, "视频下载失败，请检查网络。", Toast.LENGTH_SHORT).show();
            return;
        }
        spoken.videoView.setVideoPath(localPath);
        spoken.videoView.requestFocus();
        spoken.videoView.start();
    }
}
