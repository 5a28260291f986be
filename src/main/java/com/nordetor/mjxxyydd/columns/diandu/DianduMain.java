package com.nordetor.mjxxyydd.columns.diandu;

import app.media.BitmapLoader;
import app.media.DownloadTask;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.ui.roleselect.DismissListener;
import app.ui.roleselect.RecordDialog;
import app.ui.roleselect.RoleSelectDialog;
import app.core.kit.ui.dialog.RoleSelectListener;
import app.core.kit.ui.dialog.SettingDialog;
import app.base.core.tools.media.AudioConverter;
import app.common.util.text.AppUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.DialogData;
import com.nordetor.mjxxyydd.userdata.SectionData;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DianduMain extends HostFragment {
    /**
     * Each of the three folder paths ends in "/", so a file name from the server is appended
     * directly to form its full path.
     */
    public String audioDir;
    public String roleDir;
    public String analysisDir;
    /**
     * Names found in each folder when the view is created; onDataReceived adds every name it
     * schedules, so a file named by several rows is downloaded once.
     */
    public List<String> mp3Files;
    public List<String> roleFiles;
    public List<String> analysisFiles;
    public DialogAdapter adapter;
    /**
     * Countdown for the line now playing; it is cancelled and nulled by playDialog, pausePlayback
     * and onDestroyView, and onFinish does nothing once it is null.
     */
    public PlayTimer playTimer;
    /**
     * File the MediaPlayer was last prepared with; playDialog compares against it so that
     * consecutive lines cut from one file reuse the prepared player instead of resetting it.
     */
    public String currentAudioPath;
    /**
     * Read once, when the fragment object is created; a null unit gives a null section, and
     * onViewCreated then returns before anything else is set up.
     */
    public final BookInfo.UnitInfo currentUnit = MainApp.bookInfo.m_CurrentUnit;
    public final SectionData currentSection = currentUnit == null ? null : currentUnit.m_cursection;
    /**
     * Server rows in their original order; currentSection.dialogdatalist is extended from this
     * list one entry at a time by playDialog.
     */
    public ArrayList<DialogData> dialogItems;
    /**
     * Unique "rolename/roleinfo" strings in first-seen order, offered by the role dialog and used
     * for the role label.
     */
    public ArrayList<String> roleNames;
    public MediaPlayer mediaPlayer;
    /**
     * When true, playDialog ignores the user's own recordings and always plays the book audio.
     */
    public boolean originalSound;
    public TextView roleTextView;
    public ProgressBar loadingBar;
    public ListView contentListView;
    public ImageView hiddenToggleView;
    public Button playButton;
    public Button recordButton;
    /**
     * Both counters are reset when the section response arrives; the loading popup closes once
     * completedDownloads reaches totalDownloads.
     */
    public int totalDownloads;
    public int completedDownloads;
    public DialogItem currentItem;
    /**
     * Playback speed times ten, where 10 is normal speed; for example 15 plays at 1.5x and also
     * shortens each line's timer by the factor 10/15.
     */
    public int speedTenths;
    /**
     * The Chinese line is shown under the English when this is 0 or 2 and hidden for any other
     * value.
     */
    public int showCnMode;
    public int playMode;
    /**
     * Role whose lines get study mode 1 when playDialog builds them; "All" or "ALL" selects every
     * line.
     */
    public String roleFilter;
    public ImageView sectionFaceView;
    public static final int INITIAL_INDEX = 0;

    public static class DialogItem {
        /* 底层对象*/
        public double startTime = 0, endTime = 0, displayStart = 0, displayEnd = 0;
        public int id = 0; // 对话ID
        public int index = -1; // 在List中位置，从0开始
        public int side = 1; // 对话方：0用户，1系统
        /**
         * englishText：英文段落
         * chineseText：中文释义
         * audioFile：音频文件名
         */
        public String remark = "", englishText = "", chineseText = "", audioFile = "";
        /**
         * 对话角色相关信息
         */
        public String rolePhoto, roleName = "";
        public boolean isRead = true; // 是否显示跟读评分星级

        /**
         * Built only in playDialog, which copies the fields from a DialogData and always sets side
         * to 1.
         */
        public DialogItem() {
        }

        // 学生操作模式：0-仅跟，1-跟读+记录，2-记录+重新记录
        public int studyMode = 0;

        // true-此对话正在播放音频
        public boolean playing = false;

        /**
         * Number of lit stars, 0 to 3; getView lights star n when starCount is greater than n-1,
         * so 2 lights the first two.
         */
        public int starCount = 0; // 评分星数
    }

    /**
     * Renders dialogList, which is the very list object held in currentSection.dialogdatalist, so
     * items that playDialog appends appear after notifyDataSetChanged.
     */
    public class DialogAdapter extends BaseAdapter {
        public final ArrayList<DialogItem> dialogList;

        public DialogAdapter(Context ctx, ArrayList<DialogItem> dialogList) {
            this.dialogList = dialogList;
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return dialogList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Saved on every getView call so that getViewAt can find on-screen rows; it stays null
         * until the list has drawn at least one row.
         */
        public ListView parentList;

        @SuppressLint("RtlHardcoded")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            this.parentList = (ListView) parent;
            final DialogItem item = this.dialogList.get(position);
            ViewHolder holder;
            // Rows are recycled, so the views are looked up only once per new row and kept in the
            // tag; because a reused row still carries the previous item's state, every branch
            // below resets each visibility, image and color it uses.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_diandu, parent, false);
                holder = new ViewHolder();
                // 系统头像
                holder.systemFaceView = convertView.findViewById(R.id.ivSystem);
                // 系统说话
                holder.speakLeftView = convertView.findViewById(R.id.ivSpeakLeft);
                holder.roleNameView = convertView.findViewById(R.id.tvItemRolename);
                holder.recordAgainLayout = convertView.findViewById(R.id.llRecordAgain);
                holder.userStarLayout = convertView.findViewById(R.id.llUserStar);
                holder.systemStar1 = convertView.findViewById(R.id.ivStarA_1);
                holder.systemStar2 = convertView.findViewById(R.id.ivStarA_2);
                holder.systemStar3 = convertView.findViewById(R.id.ivStarA_3);
                holder.itemBaseLayout = convertView.findViewById(R.id.llItemBase);
                holder.inputLayout = convertView.findViewById(R.id.llInput); // 根据记录方切换气泡颜色
                holder.inputText = convertView.findViewById(R.id.tvInput);
                holder.cnText = convertView.findViewById(R.id.tvCn);
                holder.userRecordLayout = convertView.findViewById(R.id.llUserRecord);
                ImageView ivRecordAgain = convertView.findViewById(R.id.ivRecordAgain);
                ImageView ivUserRecord = convertView.findViewById(R.id.ivUserRecord);
                ImageView ivStar1 = convertView.findViewById(R.id.ivStar_1);
                ImageView ivStar2 = convertView.findViewById(R.id.ivStar_2);
                ImageView ivStar3 = convertView.findViewById(R.id.ivStar_3);
                holder.systemCard = convertView.findViewById(R.id.cvSystem);
                holder.userCard = convertView.findViewById(R.id.cvUser);
                // 用户说话
                holder.speakRightView = convertView.findViewById(R.id.ivSpeakRight);
                // 用户头像
                holder.userFaceView = convertView.findViewById(R.id.ivUser);
                Space spSystem = convertView.findViewById(R.id.spSystem);
                Space spUser = convertView.findViewById(R.id.spUser);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Side 0 draws a right-aligned bubble with the user's face and the record-again
            // button; any other side draws the left-aligned system bubble.
            if (item.side == 0) {
                // 用户
                holder.systemFaceView.setVisibility(View.INVISIBLE);
                holder.systemCard.setVisibility(View.INVISIBLE);
                holder.userCard.setVisibility(View.VISIBLE);
                holder.userFaceView.setVisibility(View.VISIBLE);
                holder.speakLeftView.setVisibility(View.GONE);
                holder.speakRightView.setVisibility(View.VISIBLE);
                holder.recordAgainLayout.setVisibility(View.VISIBLE);
                holder.userRecordLayout.setVisibility(View.GONE);
                holder.itemBaseLayout.setGravity(Gravity.RIGHT);
                holder.inputLayout.setBackgroundResource(R.drawable.shape_useritem);
                // The role photo is read from the role folder, where onDataReceived downloads it;
                // if the file is absent or unreadable, decodeFile returns null and the image is
                // cleared.
                holder.userFaceView.setImageBitmap(BitmapFactory.decodeFile(roleDir + item.rolePhoto));

                // A recycled row may still be animating, so an item that is not playing is reset
                // to frame 0 and stopped, not just left alone.
                AnimationDrawable frameAnimation = (AnimationDrawable) holder.speakRightView.getDrawable();
                if (frameAnimation != null)
                    if (item.playing) frameAnimation.start();
                    else {
                        frameAnimation.selectDrawable(0);
                        frameAnimation.stop();
                    }
                // The highlight is worked out from currentItem on every bind, so it survives
                // scrolling even though setItemHighlight only recolors views that are on screen.
                if (currentItem != null && item.index == currentItem.index)
                    holder.userCard.setCardBackgroundColor(getResources().getColor(R.color.colorAccentBK));
                else
                    holder.userCard.setCardBackgroundColor(Color.WHITE);
                // The listener keeps the row position, which is the item's index in the same
                // section list that DialogItemClickListener reads.
                holder.recordAgainLayout.setOnClickListener(new DialogItemClickListener(position));

                // The star row is shown only for lines flagged for read-along scoring; otherwise
                // it is made invisible but keeps its space.
                if (item.isRead) {
                    holder.userStarLayout.setVisibility(View.VISIBLE);
                    if (item.starCount > 0) holder.systemStar1.setImageResource(R.drawable.ic_star_on);
                    else holder.systemStar1.setImageResource(R.drawable.ic_star_off);
                    if (item.starCount > 1) holder.systemStar2.setImageResource(R.drawable.ic_star_on);
                    else holder.systemStar2.setImageResource(R.drawable.ic_star_off);
                    if (item.starCount > 2) holder.systemStar3.setImageResource(R.drawable.ic_star_on);
                    else holder.systemStar3.setImageResource(R.drawable.ic_star_off);
                } else
                    holder.userStarLayout.setVisibility(View.INVISIBLE);

            } else {
                // The system branch also sets the visibility of the user views, because a recycled
                // row may last have shown a user line.
                holder.systemFaceView.setVisibility(View.VISIBLE);
                holder.systemCard.setVisibility(View.VISIBLE);
                holder.userFaceView.setVisibility(View.INVISIBLE);
                holder.userCard.setVisibility(View.INVISIBLE);
                holder.speakLeftView.setVisibility(View.VISIBLE);
                holder.speakRightView.setVisibility(View.GONE);
                holder.recordAgainLayout.setVisibility(View.GONE);
                holder.userRecordLayout.setVisibility(View.VISIBLE);
                holder.itemBaseLayout.setGravity(Gravity.LEFT);
                holder.inputLayout.setBackgroundResource(R.drawable.shape_systemitem);
                holder.systemFaceView.setImageBitmap(BitmapFactory.decodeFile(roleDir + item.rolePhoto));

                AnimationDrawable frameAnimation = (AnimationDrawable) holder.speakLeftView.getDrawable();
                if (frameAnimation != null)
                    if (item.playing) frameAnimation.start();
                    else {
                        frameAnimation.selectDrawable(0);
                        frameAnimation.stop();
                    }
                if (currentItem != null && item.index == currentItem.index)
                    holder.systemCard.setCardBackgroundColor(getResources().getColor(R.color.colorAccentBK));
                else
                    holder.systemCard.setCardBackgroundColor(Color.WHITE);
                holder.userRecordLayout.setOnClickListener(new DialogItemClickListener(position));
            }

            // The role name is set for both sides from the same TextView.
            holder.roleNameView.setText(item.roleName);

            // 设定学生操作按钮
            switch (item.studyMode) {
                // The study mode is applied after the side branch and overrides its button
                // visibility: 0 hides both buttons, 1 shows only the record button, and 2 shows
                // only record-again.
                case 0:// 仅跟读
                    holder.userRecordLayout.setVisibility(View.GONE);
                    holder.recordAgainLayout.setVisibility(View.GONE);
                    break;
                case 1: // 跟读+记录：点击后弹出录音窗口
                    holder.userRecordLayout.setVisibility(View.VISIBLE);
                    holder.recordAgainLayout.setVisibility(View.GONE);
                    break;
                case 2: // 点读+重新记录
                    holder.userRecordLayout.setVisibility(View.GONE);
                    holder.recordAgainLayout.setVisibility(View.VISIBLE);
                    break;
            }

            // The text color is set on every bind so that a recycled row always starts from the
            // same color.
            holder.inputText.setTextColor(getResources().getColor(R.color.colorLightBlack));
            holder.inputText.setText(item.englishText);

            LinearLayout.LayoutParams params;
            // A bubble whose text is narrower than MainApp.screenWidth minus 168 dp wraps its
            // content. Wider text gets weight 1 so it wraps inside the row instead of overflowing.
            float textWidth = holder.inputText.getPaint().measureText(item.englishText)
                    , maxWidth = MainApp.screenWidth - AudioConverter.dpToPx(activity, 168f);
            // For example, with a 1080 px screen and 168 dp equal to 504 px, the limit is 576 px:
            // text measuring 400 px wraps its content, while 700 px gets width 0 and weight 1. The
            // same params object is given to both the bubble and its text.
            if (textWidth < maxWidth)
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            else
                params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            holder.inputLayout.setLayoutParams(params);
            holder.inputText.setLayoutParams(params);
            // Re-read on every bind, so changing showCnMode in settings takes effect after
            // notifyDataSetChanged.
            if (showCnMode == 0 || showCnMode == 2) {
                holder.cnText.setVisibility(View.VISIBLE);
                holder.cnText.setText(item.chineseText);
            } else {
                holder.cnText.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Holds the row views looked up when the row was first inflated, so that getView does not
         * search the hierarchy again.
         */
        public class ViewHolder {
            // 系统聊天
            public ImageView systemFaceView, speakLeftView;
            public TextView roleNameView;
            public CardView systemCard;
            public LinearLayout recordAgainLayout, userStarLayout;
            public ImageView systemStar1, systemStar2, systemStar3;
            // 用户聊天
            public ImageView userFaceView, speakRightView;
            public LinearLayout itemBaseLayout, inputLayout, userRecordLayout;
            public TextView inputText, cnText;
            public CardView userCard;
        }

        public LayoutInflater inflater;

        /**
         * Returns the live child for a visible position, found by its offset from the first
         * visible one: with first 3 and last 8, position 5 gives child 2. A position off screen
         * gets a freshly built, detached view, so changes made to it never appear; the item's own
         * fields carry the state to the next bind.
         */
        public View getViewAt(int pos) {
            if(parentList == null)
                return null;
            int first = parentList.getFirstVisiblePosition();
            int last = parentList.getLastVisiblePosition();

            // 判断 position 是否在可见范围内
            if (pos >= first && pos <= last)
                return parentList.getChildAt(pos - first);
            else
                // 如果不在可见范围内，则需要创建 View（慎用）
                return getView(pos, null, parentList);
        }
    }

    /**
     * Downloads any file to the given path; it is used for audio, analysis pictures and media, and
     * role photos, not only audio. totalDownloads is incremented before the task starts, so the
     * total is complete by the time onDataReceived sets the progress maximum.
     */
    public final void fetchAudioFile(String fileUrl, String filePath) {
        totalDownloads++;
        DownloadTask downloadTask = new DownloadTask(new DownloadTask.DownloadListener() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onFinished(String string) {
                // Each finished download counts toward completion and moves the progress bar,
                // whatever its result.
                completedDownloads++;
                loadingBar.setProgress(completedDownloads);
                if (completedDownloads >= totalDownloads) {
                    if (popup != null) {
                        popup.dismiss();
                        popup = null;
                        if (dialogItems.size() > 0)
                            playDialog(INITIAL_INDEX, true);
                    }
                }
            }
        });
        // Tasks run on the shared cached pool, so downloads overlap and can finish in any order.
        downloadTask.executeOnExecutor(HttpRequestTask.cachedPool, fileUrl, filePath);
    }

    /**
     * Accepts a server-supplied name only if its canonical path lies under the folder. Canonical
     * resolution removes ".." and links, and the separator suffix rejects both a sibling such as
     * "mp3x" and a name that resolves to the folder itself. Any IOException rejects the name.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final void setSpeakingAnimation(boolean playing) {
        if (currentItem != null && contentListView != null) {
            // The flag is set before the view lookup, so a row that is off screen still shows the
            // right animation state when getView binds it later.
            currentItem.playing = playing;
            View viewitem = adapter.getViewAt(currentItem.index);
            if (viewitem != null) {
                // The side decides which speaker icon is animated, matching the one getView makes
                // visible.
                ImageView systemIcon = viewitem.findViewById(currentItem.side == 0 ? R.id.ivSpeakRight : R.id.ivSpeakLeft);
                if (systemIcon != null) {
                    AnimationDrawable frameAnimation = (AnimationDrawable) systemIcon.getDrawable();
                    if (frameAnimation != null) {
                        if (playing) frameAnimation.start();
                        else {
                            frameAnimation.selectDrawable(0);
                            frameAnimation.stop();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only recolors the on-screen card; no highlight state is stored, because getView derives it
     * from currentItem.
     */
    public final void setItemHighlight(boolean ifActive) {
        if (currentItem != null && contentListView != null) {
            View viewitem = adapter.getViewAt(currentItem.index);
            if (viewitem != null) {
                CardView itemCard = viewitem.findViewById(currentItem.side == 0 ? R.id.cvUser : R.id.cvSystem);
                if (itemCard != null) {
                    itemCard.setCardBackgroundColor(ifActive ? getResources().getColor(R.color.colorAccentBK) : Color.WHITE);
                }
            }
        }
    }


    public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
        @Override
        public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
            // 9 is the request code the record button uses; only one permission is asked, so only
            // the first result is checked, and 0 is PackageManager.PERMISSION_GRANTED.
            if (requestCode == 9) {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    // 权限被授予，选择角色
                    showRoleDialog(DianduMain.this);
                } else
                    Toast.makeText(activity, "没有录音权限，无法跟读。", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
     * 对话监听器
     */
    public class DialogItemClickListener implements View.OnClickListener {

        /**
         * Row position, used as an index into currentSection.dialogdatalist.
         */
        public final int position;

        public DialogItemClickListener(int position) {
            this.position = position;
        }

        /**
         * Pauses playback first so that the section audio and timer do not run while the record
         * dialog is open.
         */
        @Override
        public void onClick(View v) {
            // 跟读自定义弹窗
            pausePlayback(DianduMain.this);
            DialogItem item = currentSection.dialogdatalist.get(position);
            RecordDialog recordDialog = new RecordDialog(activity, item, speedTenths, new DialogListener(item));
            if (recordDialog.dialog != null && recordDialog.dialog.getWindow() != null) {
                Window window = recordDialog.dialog.getWindow();
                window.setContentView(recordDialog.view);
                // The dialog is 90% of the screen width, for example 972 px on a 1080 px screen,
                // with its height fitted to the content.
                window.setLayout((int) (MainApp.screenWidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
                // 开启遮罩并设置透明度
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setDimAmount(0.6f);
                recordDialog.dialog.setCancelable(true); // 允许返回键关闭
                recordDialog.dialog.setCanceledOnTouchOutside(true); // 允许触摸区域外关闭
                recordDialog.dialog.show();
                // The dismiss listener receives the dialog, which holds the DialogListener with
                // this item and fragment, so the row can be updated when the dialog closes.
                recordDialog.dialog.setOnDismissListener(new DismissListener(recordDialog));
            }
        }
    }

    /**
     * The RecordDialog's listener: the line being recorded and this screen, whose list
     * DismissListener updates with the line's stars.
     */
    public class DialogListener implements RecordDialog.Listener {
        public final DialogItem item;
        /**
         * Outer fragment, kept so that code holding only the listener can reach this screen and
         * its list.
         */
        public final DianduMain main = DianduMain.this;

        public DialogListener(DialogItem item) {
            this.item = item;
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * A tap plays the tapped line from its start, because ifEnd true forces the seek and start
         * whatever playMode is.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            playDialog(position, true);
        }
    }

    /**
     * Plays the line at index. ifEnd true always seeks to the line's start; false is used when the
     * timer advances, so in modes 1 and 3 a next line in the same, already running file just
     * carries on. The order is: cancel the old timer, resolve the item, choose and prepare the
     * source, move animation and highlight, set speed, maybe seek and start, start the timer,
     * scroll, and show the pause button.
     */
    public final void playDialog(int index, boolean ifEnd) {
        if (dialogItems != null && dialogItems.size() > 0) {
            // The old timer is cancelled first, so that its onFinish cannot advance playback on
            // top of this call.
            if (playTimer != null) {
                playTimer.cancel();
                playTimer = null;
            }
            DialogItem item;

            // Items are built only when index is past the end of the section list; an index beyond
            // the server rows means the last line has passed, and the call does nothing more.
            if (index > currentSection.dialogdatalist.size() - 1) {
                // 增加新的对象
                if (index > dialogItems.size() - 1)
                    // 已达到最后一句话
                    return;
                DialogData itemdata = dialogItems.get(index);
                item = new DialogItem();
                item.id = itemdata._id;
                item.index = index;
                item.englishText = itemdata.showen;
                item.remark = itemdata.readen;
                item.side = 1;
                item.chineseText = itemdata.txtcn;
                item.audioFile = itemdata.mp3;
                item.rolePhoto = itemdata.rolephoto;
                item.startTime = Double.parseDouble(itemdata.timestart);
                item.endTime = Double.parseDouble(itemdata.timeend);
                item.roleName = itemdata.rolename;
                item.isRead = itemdata.if_read > 0;
                // A line whose role matches the chosen role, or any line when "All"/"ALL" is
                // chosen, offers recording; other lines are listen-only.
                if ("All".equals(roleFilter) || "ALL".equals(roleFilter) || item.roleName.equals(roleFilter))
                    item.studyMode = 1;
                else
                    // 仅跟读
                    item.studyMode = 0;
                // The new item is appended to the adapter's list, so it appears in the list right
                // away.
                currentSection.dialogdatalist.add(item);
                adapter.notifyDataSetChanged();
            } else {
                item = currentSection.dialogdatalist.get(index);
            }
            if (mediaPlayer != null) {
                boolean ifNewAudio = false;
                boolean ifPrepared = true;
                String audioPath = null;
                // For user lines, unless original sound is on, a non-empty recording at audioDir +
                // userID + "_" + id + ".wav" (for example ".../mp3/42_7.wav") is preferred. It is
                // played from 0 to the end of the file, which is why both display times become 0.
                if (!originalSound && item.side == 0) {
                    // 优先播放用户自己的录音
                    String recordPath = AppUtils.appendToString(new StringBuilder().append(audioDir)
                            .append(MainApp.userInfo.m_UserID).append("_"), item.id, ".wav");
                    File audFile = new File(recordPath);
                    if (audFile.exists() && audFile.isFile() && audFile.length() > 0) {
                        audioPath = recordPath;
                        item.displayStart = 0;
                        item.displayEnd = 0;
                    }
                }
                // Otherwise the book file is used with the line's own clip times.
                if (audioPath == null) {
                    audioPath = audioDir + item.audioFile;
                    item.displayStart = item.startTime;
                    item.displayEnd = item.endTime;
                }
                // Reset and prepare happen only when the source changes. If the file is missing,
                // ifPrepared stays false and nothing starts, but the timer still runs and advances
                // as usual.
                if (!audioPath.equals(currentAudioPath)) {
                    ifNewAudio = true;
                    ifPrepared = false;
                    if (AppUtils.fileExists(audioPath)) {
                        mediaPlayer.reset();
                        try {
                            currentAudioPath = audioPath;
                            mediaPlayer.setDataSource(audioPath);
                            mediaPlayer.prepare();
                            ifPrepared = true;
                        } catch (IOException e) {
                            // Cleared so that the next call sees a new path and tries to prepare
                            // again.
                            currentAudioPath = null;
                            e.printStackTrace();
                        }
                    }
                }
                // 刚刚播放完的停止动画、取消背景色
                if (currentItem != null) {
                    // The previous line's animation and highlight are turned off before
                    // currentItem is reassigned, because both helpers act on currentItem.
                    setSpeakingAnimation(false);
                    setItemHighlight(false);
                }
                currentItem = item;
                // 当前播放：加动画、背景色
                setSpeakingAnimation(true);
                // The new line is marked even when its audio failed to prepare.
                setItemHighlight(true);
                // 音频已就绪
                if (ifPrepared) {
                    // PlaybackParams exists only from API 23; the speed is reapplied only when it
                    // differs by more than 0.01, for example speedTenths 12 gives 1.2.
                    if (android.os.Build.VERSION.SDK_INT >= 23) {// Android 6.0(API 23)版本的新变化
                        PlaybackParams params = mediaPlayer.getPlaybackParams();
                        if (Math.abs(params.getSpeed() - (float) speedTenths / 10) > 0.01) {// 如果设定参数与播放速度不一致
                            params = params.setSpeed((float) speedTenths / 10);
                            mediaPlayer.setPlaybackParams(params);
                        }
                    }

                    if ((playMode == 1 && (index == 0 || ifNewAudio)) || playMode == 2
                            || (playMode == 3 && (index == 0 || ifNewAudio)) || ifEnd) {
                        // seekTo takes milliseconds, so 12.5 s becomes 12500.
                        mediaPlayer.seekTo((int) (item.displayStart * 1000));
                        mediaPlayer.start();
                    }
                }
            }

            // A clip with an end time lasts end minus start, for example 12.5 to 15.0 gives 2500
            // ms. Without one it lasts from displayStart to the file's end, which is the whole
            // recording for a user file.
            int duration = item.displayEnd > 0.001 ?
                    (int) ((item.displayEnd - item.displayStart) * 1000)
                    : (mediaPlayer.getDuration() - (int) (item.displayStart * 1000));
            // Scaled to real time by 10/speedTenths: 2500 ms at speed 20 gives a 1250 ms timer.
            // The 17 ms tick does nothing, so only onFinish matters.
            playTimer = new PlayTimer(duration * 10L / speedTenths, 17);
            playTimer.start();

            // Scrolls only when the line is off screen, so the list does not jump while the reader
            // is looking at the current line.
            if (currentItem.index < contentListView.getFirstVisiblePosition() || currentItem.index > contentListView.getLastVisiblePosition()) {
                contentListView.requestFocusFromTouch();
                contentListView.setSelection(currentItem.index);
            }

            // The button text also serves as the play state: its click handler pauses on "暂停" and
            // plays on "播放".
            Drawable drawable = getResources().getDrawable(R.drawable.ic_pausedd);
            drawable.setBounds(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp32), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
            playButton.setCompoundDrawables(null, drawable, null, null);
            playButton.setText("暂停");
        }
    }

    /**
     * Measures how long the current clip lasts and chooses, when it ends, whether to repeat,
     * advance, wrap or stop.
     */
    public class PlayTimer extends CountDownTimer {
        public PlayTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // The fragment may be finishing, or it may have been stopped, released or cancelled,
            // while this countdown was pending; in that case it returns without touching the
            // player or views.
            if(activity.isFinishing())
                return;
            if (stopped || mediaPlayer == null || playTimer == null)
                return;
            // The animation stops for every mode; the highlight stays, because the next playDialog
            // call moves it.
            if (currentItem != null) {
                // 结束动画
                setSpeakingAnimation(false);
            }
            // Repeating and wrapping pass ifEnd true so that the line seeks to its start; a plain
            // advance passes false so that it can continue in the same file.
            if (currentItem != null && playMode == 2)
                // 重复播放
                playDialog(currentItem.index, true);
            else if (currentItem != null && playMode == 3) {
                // 往后播放，判断末尾
                if (currentItem.index >= dialogItems.size() - 1) {
                    // 重新播放第1段
                    playDialog(INITIAL_INDEX, true);
                } else {
                    // 播放下一段
                    playDialog(currentItem.index + 1, false);
                }
            } else if (currentItem != null && playMode == 1 && currentItem.index < dialogItems.size() - 1) {
                // 在末尾段不播放，否则播放下一段
                playDialog(currentItem.index + 1, false);
            } else {
                // 音频播放完之后停止播放
                if (mediaPlayer.isPlaying())
                    mediaPlayer.pause();
                // Reached in mode 0, in mode 1 after the last line, or with no current line; the
                // player is paused and the button goes back to play.
                Drawable drawable = getResources().getDrawable(R.drawable.ic_playdd);
                drawable.setBounds(0, 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp32), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                playButton.setCompoundDrawables(null, drawable, null, null);
                playButton.setText("播放");
            }
        }
    }

    /**
     * Cancels the timer first so that its onFinish cannot resume playback. currentItem and its
     * highlight are kept, so the play button restarts the same line from its start.
     */
    public static void pausePlayback(DianduMain dianduMain) {
        if(dianduMain.activity.isFinishing())
            return;
        if (dianduMain.stopped || dianduMain.mediaPlayer == null)
            return;
        if (dianduMain.playTimer != null) {
            dianduMain.playTimer.cancel();
            dianduMain.playTimer = null;
        }
        if (dianduMain.currentItem != null) {
            // 结束动画
            dianduMain.setSpeakingAnimation(false);
        }
        if (dianduMain.mediaPlayer.isPlaying())
            dianduMain.mediaPlayer.pause();
        Drawable drawable = dianduMain.getResources().getDrawable(R.drawable.ic_playdd);
        drawable.setBounds(0, 0,
                dianduMain.getResources().getDimensionPixelSize(R.dimen.App_size_dp32), dianduMain.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
        dianduMain.playButton.setCompoundDrawables(null, drawable, null, null);
        dianduMain.playButton.setText("播放");
    }

    public static void showRoleDialog(DianduMain dianduMain) {
        // Does nothing before the section response has filled roleNames or when it holds no roles.
        if (dianduMain.roleNames != null && dianduMain.roleNames.size() > 0) {
            RoleSelectDialog roleDialog = new RoleSelectDialog(dianduMain.activity,
                    dianduMain.roleFilter, dianduMain.roleNames, new RoleSelectListener(dianduMain));
            if (roleDialog.dialog != null && roleDialog.dialog.getWindow() != null) {
                roleDialog.dialog.getWindow().setContentView(roleDialog.dialogView);
                Window window = roleDialog.dialog.getWindow();
                // The dialog is square-ish: 0.88 of the screen width wide and 90% of that high, so
                // a 1080 px screen gives about 950 by 855 px.
                window.setLayout((int) (MainApp.screenWidth * 0.88), (int) (MainApp.screenWidth * 0.88 * 0.9));
                roleDialog.dialog.setCancelable(false);
                roleDialog.dialog.show();
            }
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // currentPath is set before inflating, to mark this screen.
        currentPath = "DianduMain";
        return inflater.inflate(R.layout.fragment_diandumain, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no unit or section, the view stays blank and none of the controls below are wired.
        if (currentUnit == null || currentSection == null)
            return;
        activity.setTitles(currentUnit.unitname, currentSection.sectionname);

        //记录用户点读学习过的课文页名称
        SharedPreferences.Editor sharedPrefs = AppUtils.editPrefs(activity, "YSMJFiles", Context.MODE_PRIVATE);
        // The studied entry is stored under "ItemStudied" plus the request state, so each request
        // state keeps its own latest section text.
        String itemKey = AppUtils.newBuilder("ItemStudied").append(activity.requestState).toString();
        String itemStr = AppUtils.newBuilder("您点读了").append(currentUnit.unitname).append("的").append(currentSection.sectionname).toString();
        sharedPrefs.putString(itemKey, itemStr);
        sharedPrefs.apply();

        // 文件所在目录
        audioDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/mp3/");
        // Each folder is listed before it is created; on a first visit the lists come back from a
        // folder that does not exist yet.
        mp3Files = AudioConverter.listFileNames(audioDir);
        analysisDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/analysis/");
        analysisFiles = AudioConverter.listFileNames(analysisDir);
        roleDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/role/");
        roleFiles = AudioConverter.listFileNames(roleDir);
        String sectionDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/section/");
        // Only a failure to create the section folder stops the setup; the other mkdirs results
        // are not checked.
        new File(audioDir).mkdirs();
        new File(analysisDir).mkdirs();
        new File(roleDir).mkdirs();
        File dirFile = new File(sectionDir);
        if (!dirFile.exists()) {
            boolean ok = dirFile.mkdirs();
            if (!ok)
                return;
        }
        SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        // Defaults are normal speed, book audio preferred over recordings off, and Chinese shown.
        speedTenths = sharedPref.getInt("Diandu2Speed", 10); // 无设置时显示默认值1倍速
        originalSound = sharedPref.getBoolean("Diandu2OriginalSound", false);
        showCnMode = sharedPref.getInt("Diandu2ShowCN", 0);
        // 弹出窗口，显示加载等待界面
        popup = new PopupWindow();
        // The loading popup stays up until every download started by the response has reported
        // back.
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);

        View contentView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
        loadingBar = contentView.findViewById(R.id.pbLoading);
        loadingBar.setProgress(0);

        popup.setContentView(contentView);
        popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // 查询本节对话数据
        HttpRequestTask homeTask = new HttpRequestTask(activity);
        // Function id 113 with the section id; onDataReceived handles results for the same id.
        AppUtils.applyParams("funcid", String.valueOf(113),
                "sectionid", String.valueOf(currentSection._id), homeTask);
        homeTask.mode = 1;
        homeTask.url = "https://dialog.service.example/v2/diandu2/getdialog";
        // The request starts before the list and adapter are set up below.
        homeTask.executeOnExecutor(HttpRequestTask.cachedPool);

        contentListView = rootView.findViewById(R.id.lvContent);
        RadioGroup mode = rootView.findViewById(R.id.rgOnComplete);
        RadioButton btStop = rootView.findViewById(R.id.rbStopAll);
        sectionFaceView = rootView.findViewById(R.id.ivSectionface);
        LinearLayout infoLayout = rootView.findViewById(R.id.llSectioninfo);
        hiddenToggleView = rootView.findViewById(R.id.ivHidden);
        TextView titleView = rootView.findViewById(R.id.tvTitle);
        TextView cnTitleView = rootView.findViewById(R.id.tvSectionCn);
        roleTextView = rootView.findViewById(R.id.tvSectionRole);
        playButton = rootView.findViewById(R.id.btPalyAudio);
        Button settingButton = rootView.findViewById(R.id.btSetting);
        Button analysisButton = rootView.findViewById(R.id.btAnalysis);
        Space analysisSpace = rootView.findViewById(R.id.spAnalysis);
        recordButton = rootView.findViewById(R.id.btRecord);

        titleView.setText(currentSection.sectionname);
        String pagestr = "";
        // The page range is shown only when both pages are positive, and it is always written low
        // to high: 5 to 5 gives "（第5页）", and 14 to 12 gives "（第12-14页）".
        if (currentSection.page_start > 0 && currentSection.page_end > 0) {
            pagestr = currentSection.page_start == currentSection.page_end ?
                    AppUtils.newBuilder("（第").append(currentSection.page_start).append("页）").toString()
                    : (currentSection.page_start < currentSection.page_end ?
                    AppUtils.newBuilder("（第").append(currentSection.page_start).append("-").append(currentSection.page_end).append("页）").toString()
                    : AppUtils.newBuilder("（第").append(currentSection.page_end).append("-").append(currentSection.page_start).append("页）").toString());
        }
        cnTitleView.setText(currentSection.sectioncn + pagestr);
        // A missing photo name or URL, or a name that escapes the section folder, falls back to
        // the app icon.
        if (TextUtils.isEmpty(currentSection.photo) || TextUtils.isEmpty(currentSection.photourl)
                || !isInsideDir(sectionDir, currentSection.photo))
            sectionFaceView.setImageResource(R.drawable.ic_launcher_playstore);
        else {
            String photoFile = AppUtils.newBuilder(sectionDir).append(currentSection.photo).toString();
            File facePic = new File(photoFile);
            // A saved non-empty file is shown directly; otherwise the loader downloads it to the
            // same path and shows the result.
            if (facePic.exists() && facePic.isFile() && facePic.length() > 0) {
                sectionFaceView.setImageBitmap(BitmapFactory.decodeFile(photoFile));
            } else {
                new BitmapLoader(new BitmapLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap result) {
                        sectionFaceView.setImageBitmap(result);
                    }
                }, true).executeOnExecutor(HttpRequestTask.cachedPool, currentSection.photourl, photoFile);
            }
        }
        // No role is chosen yet, and the checked "stop all" button matches mode 1.
        roleFilter = "";
        btStop.setChecked(true);
        playMode = 1;
        hiddenToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoLayout.getVisibility() == View.VISIBLE) {
                    infoLayout.setVisibility(View.GONE);
                    hiddenToggleView.setImageResource(R.drawable.ic_more);
                } else {
                    infoLayout.setVisibility(View.VISIBLE);
                    hiddenToggleView.setImageResource(R.drawable.ic_less);
                }
            }
        });
        mediaPlayer = new MediaPlayer();
        // Completion only stops the animation; moving on to the next line is left to PlayTimer.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (stopped)
                    return;
                if (currentItem != null)
                    // 结束动画
                    setSpeakingAnimation(false);
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (currentItem != null)
                    // 结束动画
                    setSpeakingAnimation(false);
                // Returning false makes MediaPlayer call the completion listener as well, which
                // stops the animation again.
                return false;
            }
        });

        mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps each radio button to the playMode values read by playDialog and PlayTimer.
                if (checkedId == R.id.rbStopAll) playMode = 1;
                else if (checkedId == R.id.rbRecycleOne) playMode = 2;
                else if (checkedId == R.id.rbRecycleAll) playMode = 3;
                else if (checkedId == R.id.rbStopOne) playMode = 0;
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playButton.getText().toString().equals("暂停")) {
                    pausePlayback(DianduMain.this);
                } else if (playButton.getText().toString().equals("播放")) {
                    playDialog(currentItem == null ? INITIAL_INDEX : currentItem.index, true);
                }
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                    String[] permissions = {Manifest.permission.RECORD_AUDIO};
                    // The callback is installed before the request so that the result for code 9
                    // reaches RecordPermissionCallback.
                    BaseActivity.permissionCallback = new RecordPermissionCallback();
                    ActivityCompat.requestPermissions(activity, permissions, 9);
                } else {
                    // 权限已被授予，选择角色
                    showRoleDialog(DianduMain.this);
                }
            }
        });
        // 设置
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingDialog totalSetting = new SettingDialog(activity, new SettingDialog.Listener() {
                    @Override
                    public void onConfirm(int roleFilter, int playSpeed, int showZH, boolean originalSound) {
                        // A role filter of 0 discards the whole confirmation, including speed,
                        // sound and Chinese settings.
                        if (roleFilter == 0)
                            return;
                        DianduMain.this.originalSound = originalSound;
                        // Below API 23 the speed cannot be changed, so it is forced back to normal
                        // and the user is told.
                        if (playSpeed != speedTenths) {
                            if (android.os.Build.VERSION.SDK_INT >= 23)
                                speedTenths = playSpeed;
                            else {
                                speedTenths = 10; // 其它版本无效，设为标准速度
                                Toast.makeText(activity, "您的安卓版本过低，无法设置语速。", Toast.LENGTH_SHORT).show();
                            }
                        }
                        if (showZH != showCnMode)
                            showCnMode = showZH;
                        // Redraws the rows so that the Chinese visibility changes; the new speed
                        // applies from the next playDialog call.
                        adapter.notifyDataSetChanged();
                    }
                }, speedTenths, showCnMode, originalSound);
                if (totalSetting.dialog != null && totalSetting.dialog.getWindow() != null) {
                    totalSetting.dialog.getWindow().setContentView(totalSetting.dialogView);
                    Window window = totalSetting.dialog.getWindow();
                    window.setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                    totalSetting.dialog.setCancelable(false);
                    totalSetting.dialog.show();
                }
            }
        });

        // The analysis button and its spacer are hidden.
        analysisButton.setVisibility(View.GONE);
        analysisSpace.setVisibility(View.GONE);

        // A list kept by the section from an earlier visit is reused, so its items show at once
        // and playDialog reads them instead of rebuilding.
        currentItem = null;
        if (currentSection.dialogdatalist == null)
            currentSection.dialogdatalist = new ArrayList<>();
        // 创建适配器并设置给ListView
        adapter = new DialogAdapter(activity, currentSection.dialogdatalist);
        contentListView.setAdapter(adapter);
        contentListView.setOnItemClickListener(new ItemClickListener());
    }

    @Override
    public void onDataReceived(int funcid, String result, JSONArray inner, String outer, byte[] bytes) {
        // 处理结果数据
        if (funcid == 113) {
            // Counters and progress restart for this response; the loop below adds one to
            // totalDownloads for each file it fetches.
            totalDownloads = 0;
            completedDownloads = 0;
            loadingBar.setProgress(0);
            if (inner != null) {
                dialogItems = new ArrayList<>();
                roleNames = new ArrayList<>();
                for (int i = 0; i < inner.length(); i++) {
                    // Each row is an array read by position, with default values for missing
                    // fields.
                    JSONArray innerItem = inner.optJSONArray(i);
                    int id = innerItem.optInt(0, 0); // 第一个元素是整数
                    String showen = innerItem.optString(1, ""); // 第二个元素是字符串
                    String readen = innerItem.optString(2, ""); // 第三个元素是字符串

                    String txtcn = innerItem.optString(3, ""); // 第四个元素是字符串
                    String mp3 = innerItem.optString(4, ""); // 第5个元素是字符串
                    String mp3url = innerItem.optString(5, ""); // 第6个元素是字符串
                    String timestart = innerItem.optString(6, "");
                    String timeend = innerItem.optString(7, "");
                    int keyword1 = innerItem.optInt(8, 0);
                    int keyword2 = innerItem.optInt(9, 0);
                    int keyword3 = innerItem.optInt(10, 0);
                    String pattern = innerItem.optString(11, "");
                    String example = innerItem.optString(12, "");
                    String analysis = innerItem.optString(13, "");
                    String photo = innerItem.optString(14, "");
                    String photourl = innerItem.optString(15, "");
                    String media = innerItem.optString(16, "");
                    String mediaurl = innerItem.optString(17, "");
                    int if_read = innerItem.optInt(18, 0);
                    String rolename = innerItem.optString(19, "");
                    String roleinfo = innerItem.optString(20, "");
                    String rolephoto = innerItem.optString(21, "");
                    String rolephotourl = innerItem.optString(22, "");
                    DialogData data = new DialogData();
                    data._id = id;
                    data.showen = showen;
                    data.readen = readen;

                    data.txtcn = txtcn;
                    data.mp3 = mp3;
                    data.mp3url = mp3url;
                    data.timestart = timestart;
                    data.timeend = timeend;
                    data.keyword_id1 = keyword1;
                    data.keyword_id2 = keyword2;
                    data.keyword_id3 = keyword3;
                    data.pattern = pattern;
                    data.example = example;
                    data.analysis = analysis;
                    data.photo = photo;
                    data.photourl = photourl;
                    data.media = media;
                    data.mediaurl = mediaurl;
                    data.if_read = if_read;

                    data.rolename = rolename;
                    data.roleinfo = roleinfo;
                    data.rolephoto = rolephoto;
                    data.rolephotourl = rolephotourl;
                    dialogItems.add(data);

                    // Roles are stored once each as "name/info", in order of first appearance.
                    if (!roleNames.contains(rolename + "/" + roleinfo))
                        roleNames.add(rolename + "/" + roleinfo);
                    // A file is fetched only when its URL is longer than two characters, the name
                    // is not already in the folder or scheduled, and the name stays inside the
                    // folder. Recording the name at once stops a later row from fetching it again.
                    if (mp3url.length() > 2 && !mp3Files.contains(mp3) && isInsideDir(audioDir, mp3)) {
                        fetchAudioFile(mp3url, audioDir + mp3);
                        mp3Files.add(mp3);
                    }
                    // Pictures and media share the analysis folder and one name list, so a picture
                    // and a media file with the same name are fetched once.
                    if (photourl.length() > 2 && !analysisFiles.contains(photo) && isInsideDir(analysisDir, photo)) {
                        fetchAudioFile(photourl, analysisDir + photo);
                        analysisFiles.add(photo);
                    }
                    if (mediaurl.length() > 2 && !analysisFiles.contains(media) && isInsideDir(analysisDir, media)) {
                        fetchAudioFile(mediaurl, analysisDir + media);
                        analysisFiles.add(media);
                    }
                    if (rolephotourl.length() > 2 && !roleFiles.contains(rolephoto) && isInsideDir(roleDir, rolephoto)) {
                        fetchAudioFile(rolephotourl, roleDir + rolephoto);
                        roleFiles.add(rolephoto);
                    }
                }

                StringBuilder result2 = new StringBuilder("角色：");
                for (int i = 0; i < roleNames.size(); i++) {
                    String item = roleNames.get(i);
                    // Narration and student entries, in either capitalization, are left out; each
                    // other role shows its name before the "/", so "Tom/汤姆" adds "Tom; ".
                    if (!item.equals("narration/旁白") && !item.equals("Narration/旁白")
                            && !item.equals("student/学生") && !item.equals("Student/学生"))
                        result2.append(item, 0, item.indexOf("/")).append("; ");
                }
                roleTextView.setText(result2.toString());
            }
            // The maximum is set after the loop, once every download has been counted.
            loadingBar.setMax(totalDownloads);
            if (completedDownloads >= totalDownloads) {
                if (popup != null) {
                    popup.dismiss();
                    popup = null;
                    if (dialogItems != null && dialogItems.size() > 0)
                        playDialog(INITIAL_INDEX, true);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is closed so that a late download callback finds it null and does not start
        // playback.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        // The timer is cancelled before the player is released, and mediaPlayer is nulled, so that
        // pending callbacks and pausePlayback return early.
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
