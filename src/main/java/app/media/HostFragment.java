/*
 * Base fragment that registers itself as the hosting MainActivity's hostFragment, both on creation
 * and again once its view exists. It tracks whether it is stopped and offers a helper that marks
 * image views whose tagged file is already on disk.
 */
package app.media;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nordetor.mjxxyydd.MainActivity;

import java.io.File;

import org.json.JSONArray;

/**
 * Fragment that registers itself with MainActivity.
 */
public class HostFragment extends Fragment {
    public MainActivity activity;
    /**
     * This flag is true between onStop and the next onStart.
     */
    public boolean stopped;
    public PopupWindow popup;
    public View rootView;
    public String currentPath;

    /**
     * The view's tag must be a path string of at least three characters. A null or disabled view,
     * or a file that is missing, not a regular file or empty, leaves the image level untouched;
     * otherwise level 1 selects the downloaded mark.
     */
    public void markCachedImage(ImageView iv) {
        if (iv == null) return;
        if (!iv.isEnabled()) return;
        String path = (String) iv.getTag();
        if (path == null || path.length() < 3) return;
        File file = new File(path);
        //如果已经下载好，显示一个标志，提示图片是否已经被下载过
        if (file.exists() && file.isFile() && file.length() > 0)
            iv.setImageLevel(1);
    }

    /**
     * This is an empty hook that subclasses override to receive task results.
     */
    public void onDataReceived(int taskType, String taskId, JSONArray data, String taskName, byte[] taskData) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        this.activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.hostFragment = this;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = getView();
        if (activity != null) {
            activity.hostFragment = this;
            // Once the view is ready, the activity's page index is reset to 0 and its back-menu
            // title is refreshed.
            activity.pageIndex = 0;
            activity.refreshBackMenuTitle();
        }
    }
}
