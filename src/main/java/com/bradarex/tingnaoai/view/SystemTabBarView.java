/*
 * Draws a five-tab bottom bar in code and tracks which tab looks selected. The KEYS, LABELS, ICONS
 * and ICONS_SELECTED arrays are parallel: index i names, labels and draws the same tab, so they
 * must keep the same length and order. A tap goes through selectAndSwitch, which updates the look
 * and tells the listener. The record tab is never drawn as selected and shows recording state
 * through setRecordingState instead. A mask over the bar can block every tap.
 */
package com.bradarex.tingnaoai.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarex.tingnaoai.R;

import java.util.Locale;

/**
 * 原生底部 Tab 栏：首页、文件夹、录音、助手、我的；带遮罩层（盖住 Tab 栏、拦截点击）与录音指示（录音图标 + 时长）。
 */
public class SystemTabBarView extends FrameLayout {

    public static final String[] KEYS = {"home", "folder", "record", "assistant", "profile"};
    private static final String[] LABELS = {"首页", "文件夹", "录音", "助手", "我的"};
    private static final int[] ICONS = {R.drawable.tn_tab_home, R.drawable.tn_tab_folder, R.mipmap.tn_tab_record,
            R.drawable.tn_tab_assistant, R.drawable.tn_tab_profile};
    private static final int[] ICONS_SELECTED = {R.drawable.tn_tab_home_select, R.drawable.tn_tab_folder_select,
            R.mipmap.tn_tab_record, R.drawable.tn_tab_assistant_select, R.drawable.tn_tab_profile_select};
    /**
     * Must equal the position of "record" in KEYS.
     */
    public static final int RECORD_INDEX = 2;

    public interface OnTabClickListener {
        void onTabClick(int position, String key);
    }

    private final ImageView[] icons = new ImageView[KEYS.length];
    private final TextView[] labels = new TextView[KEYS.length];
    private final View mask;
    private OnTabClickListener listener;

    public SystemTabBarView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < KEYS.length; i++) {
            final int position = i;
            LinearLayout tab = new LinearLayout(context);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            icons[i] = new ImageView(context);
            icons[i].setImageResource(ICONS[i]);
            tab.addView(icons[i], new LinearLayout.LayoutParams(dp(24), dp(24)));
            labels[i] = new TextView(context);
            labels[i].setText(LABELS[i]);
            labels[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            labels[i].setGravity(Gravity.CENTER);
            tab.addView(labels[i]);
            tab.setOnClickListener(v -> selectAndSwitch(position));
            // Width 0 with weight 1 gives every tab an equal share of the bar width.
            bar.addView(tab, new LinearLayout.LayoutParams(0, dp(56), 1f));
        }
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));
        mask = new View(context);
        mask.setBackgroundColor(0x99000000);
        // Added after the bar, so it is drawn on top, and clickable, so it takes taps before they
        // reach the tabs; it stays GONE until setMaskVisible(true).
        mask.setClickable(true);
        mask.setVisibility(GONE);
        addView(mask, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Home starts selected. No listener is set yet, so nothing is notified.
        select(0);
    }

    private int dp(int dp) {
        // For example, 24 dp at density 2.75 rounds to 66 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.listener = listener;
    }

    /** 只改选中态；录音 Tab 不可选中，越界的位置忽略。 */
    public void select(int position) {
        if (position < 0 || position >= KEYS.length || position == RECORD_INDEX) {
            return;
        }
        for (int i = 0; i < KEYS.length; i++) {
            // Skipping the record tab keeps its recording icon from being reset when another tab
            // is selected.
            if (i == RECORD_INDEX) {
                continue;
            }
            icons[i].setImageResource(i == position ? ICONS_SELECTED[i] : ICONS[i]);
            labels[i].setTextColor(i == position ? 0xFF0F67FE : 0xFF666666);
        }
    }

    /** 选中并切换：改选中态后像用户点击一样通知监听者。 */
    public void selectAndSwitch(int position) {
        if (position < 0 || position >= KEYS.length) {
            return;
        }
        // For the record tab, select returns early, but the listener is still told of the click.
        select(position);
        if (listener != null) {
            listener.onTabClick(position, KEYS[position]);
        }
    }

    public void setMaskVisible(boolean visible) {
        mask.setVisibility(visible ? VISIBLE : GONE);
    }

    /** 录音中：录音 Tab 换成录音中图标，文字显示时长（暂停时加“已暂停”）。 */
    public void setRecordingState(boolean isRecording, boolean isPaused, long durationSeconds) {
        icons[RECORD_INDEX].setImageResource(isRecording ? R.mipmap.tn_tab_recording : R.mipmap.tn_tab_record);
        if (isRecording) {
            long s = Math.max(0L, durationSeconds);
            // Minutes do not wrap: 125 s shows "02:05" and 3725 s shows "62:05", and a negative
            // duration shows "00:00".
            String time = String.format(Locale.CHINA, "%02d:%02d", s / 60, s % 60);
            labels[RECORD_INDEX].setText(isPaused ? "已暂停 " + time : time);
        } else {
            labels[RECORD_INDEX].setText(LABELS[RECORD_INDEX]);
        }
    }
}
