/*
 * Shows the sound settings screen: three switches and two sliders are filled from
 * MainApp.userInfo, then listeners pass each change to the matching userInfo setter together with
 * activity. The initial setChecked and setProgress calls run before any listener is attached, so
 * opening the screen does not write the stored values back. The interval slider maps straight to
 * seconds. The repeat slider is offset by one from the stored count.
 */
package com.nordetor.mjxxyydd.columns.settings;

import app.media.HostFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;

import java.util.Locale;

/**
 * Settings screen for sound, letter sound and auto-advance. Every control writes its change
 * through MainApp.userInfo as soon as it happens; there is no separate save step.
 */
public class SoundSetting extends HostFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "SoundSetting";
        return inflater.inflate(R.layout.fragment_soundsetting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("系统设置", "使用设置");

        final Switch swSound = rootView.findViewById(R.id.swSound);
        final Switch swLetterSound = rootView.findViewById(R.id.swLetterSound);
        final Switch swAutonext = rootView.findViewById(R.id.swAutonext);
        final SeekBar sbInterval = rootView.findViewById(R.id.sbInterval);
        final SeekBar sbRepeat = rootView.findViewById(R.id.sbRepeat);
        final TextView tvInterval = rootView.findViewById(R.id.tvInterval);
        final TextView tvRepeat = rootView.findViewById(R.id.tvRepeat);
        swSound.setChecked(MainApp.userInfo.m_openAudio);
        swLetterSound.setChecked(MainApp.userInfo.m_letterSound);
        swAutonext.setChecked(MainApp.userInfo.m_autoNext);
        // Interval slider runs from 0 to 8, and its progress is the number of seconds itself, so 0
        // is a valid interval.
        sbInterval.setMax(8);
        // Repeat slider runs from 0 to 4, which stands for 1 to 5 repeats once the listener adds
        // one.
        sbRepeat.setMax(4);
        sbInterval.setProgress(MainApp.userInfo.m_autoNextInterval);
        tvInterval.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", MainApp.userInfo.m_autoNextInterval));
        // The stored count is shifted down by one for the slider: a stored 3 puts the thumb at
        // position 2, while the label still shows 3.
        sbRepeat.setProgress(MainApp.userInfo.m_autoNextRepeat - 1);
        tvRepeat.setText(String.format(Locale.CHINESE, "重复次数：%d次", MainApp.userInfo.m_autoNextRepeat));

        swSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sound is saved first, and overlays are dismissed only when sound is turned on;
                // the other two switches dismiss overlays on every change before saving.
                MainApp.userInfo.setOpenAudio(activity, isChecked);
                if (isChecked) activity.dismissOverlays();
            }
        });

        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.dismissOverlays();
                MainApp.userInfo.setletterSound(activity, isChecked);
            }
        });

        swAutonext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.dismissOverlays();
                MainApp.userInfo.setAutoNext(activity, isChecked);
            }
        });

        sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label and the stored interval are updated on every progress report, whether
                // or not fromUser is set, so each value the slider passes through while dragging
                // is saved.
                String str = String.format(Locale.CHINESE, "读音间隔：%d秒", progress);
                tvInterval.setText(str);
                MainApp.userInfo.setAutoNextInterval(activity, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts the slider position back to a count: position 0 saves 1 repeat, and
                // position 4 saves 5.
                progress += 1;
                String str = String.format(Locale.CHINESE, "重复次数：%d次", progress);
                tvRepeat.setText(str);
                MainApp.userInfo.setAutoNextRepeat(activity, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }
}
