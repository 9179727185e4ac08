/*
 * Plays one video or a list of video URIs full-screen in a VideoView, with overlay controls built
 * in code. onCreate reads the list from the intent, or a single data URI, builds the view tree,
 * and then calls loadVideo. loadVideo sets the source and the callbacks; when the player is
 * prepared, it applies the chosen speed, offers to resume from a position stored in
 * SharedPreferences, and starts playback. One main-thread Handler runs the 500 ms progress
 * refresh, the 3.5 s auto-hide of the bars and the sleep countdown. The flags locked,
 * controlsVisible and seeking are shared by these paths, and the lifecycle callbacks save the
 * position and stop the tasks.
 */
package com.solnotro.videoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.Locale;

/**
 * Video player:
 *  • custom controls (auto-hide, seek, skip, speed, fullscreen)
 *  • PLAYLIST — skip next/prev
 *  • SPEED control  0.5x – 2x (kept for the whole playlist)
 *  • SLEEP TIMER   15 / 30 / 60 min
 *  • LOCK screen   (only unlock button visible)
 *  • RESUME from the last saved position
 */
public class PlayerActivity extends Activity {

    /**
     * ARGB colours. GOLD marks the current queue row and the sleep badge; WHITE is used for text.
     */
    private static final int GOLD      = 0xFFF5B301;
    private static final int MUTED     = 0xFF9AA3C7;
    private static final int WHITE     = 0xFFFFFFFF;
    /**
     * Kept index for index in step with the labels array in showSpeedDialog, so the chosen row w
     * maps straight to SPEEDS[w].
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};

    private FrameLayout   root;
    private VideoView     videoView;
    private LinearLayout  topBar, bottomBar;
    private LinearLayout  lockOverlay;
    private SeekBar       seekBar;
    /**
     * All these views are created in buildUI, so nothing may touch them before buildUI has run.
     */
    private TextView      timeView, totalView, titleView, speedLabel, btnPlay, btnNext, btnPrev, btnLock, sleepBadge;

    /**
     * Created on the main thread, so every runnable posted here runs on the UI thread and may
     * change views directly.
     */
    private final Handler handler = new Handler();
    /**
     * Filled in by the prepared callback and needed by applySpeed; it stays null until the first
     * video is prepared.
     */
    private MediaPlayer mp;

    /**
     * Starts true because buildUI leaves both bars visible; setControlsVisible keeps it in step
     * with them.
     */
    private boolean controlsVisible = true;
    private boolean locked  = false;

    // playlist
    private String[] uris, titles;
    /**
     * Index into uris and titles, which are parallel arrays. onCreate clamps it into range, and
     * loadVideo changes it only after its own bounds check.
     */
    private int curIndex = 0;

    // speed
    private float speed = 1f;

    // sleep
    private long   sleepEndAt = 0;
    /**
     * Sleep countdown; sleepEndAt is a wall-clock deadline in ms, and 0 means no timer. At expiry
     * it pauses playback and clears the deadline. Otherwise it shows the minutes left, rounded up,
     * and checks again every 30 s, so playback can stop up to 30 s after the deadline.
     */
    private final Runnable sleepTick = new Runnable() {
        @Override public void run() {
            long left = sleepEndAt - System.currentTimeMillis();
            if (left <= 0) {
                if (videoView != null && videoView.isPlaying()) videoView.pause();
                updatePlayIcon();
                Toast.makeText(PlayerActivity.this, "⏰ Sleep timer: playback ruk gayi", Toast.LENGTH_LONG).show();
                sleepEndAt = 0;
                updateSleepBadge();
            } else {
                // Rounds up so the badge never shows 0 early. For example, 1,799,000 ms left gives
                // 29 + 1 = 30m, and 30,000 ms left gives 0 + 1 = 1m.
                long min = left / 60000 + 1;
                sleepBadge.setText("⏰ " + min + "m");
                handler.postDelayed(this, 30000);
            }
        }
    };

    /**
     * Refreshes the seek bar and the time labels every 500 ms and keeps reposting itself until it
     * is removed in onPause or onDestroy. Player calls made between sources can throw, and the
     * catch keeps the loop alive.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            if (videoView != null) {
                try {
                    int pos = videoView.getCurrentPosition(), dur = videoView.getDuration();
                    // The bar is left alone while the user drags it, so the thumb does not jump
                    // back to the playing position; the total label is updated either way.
                    if (!seeking && dur > 0) { seekBar.setMax(dur); seekBar.setProgress(pos); timeView.setText(fmt(pos)); }
                    totalView.setText(fmt(dur));
                } catch (Exception ignore) {}
            }
            handler.postDelayed(this, 500);
        }
    };
    /**
     * True between touch start and touch stop on the seek bar; progressTick and the prepared
     * callback both check it.
     */
    private boolean seeking = false;

    /**
     * Posted by scheduleHide; hides both bars when the delay runs out.
     */
    private final Runnable hideControls = new Runnable() { @Override public void run() { setControlsVisible(false); } };

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // A recreated activity keeps its playlist item, speed and sleep timer; the item stands in
        // for the intent's idx further down.
        if (icicle != null) { curIndex = icicle.getInt("pos", 0); speed = icicle.getFloat("speed", 1f); sleepEndAt = icicle.getLong("sleepEndAt", 0); }

        // A playlist arrives as parallel "uris" and "titles" string arrays plus a starting "idx".
        String[] u = getIntent().getStringArrayExtra("uris");
        String[] t = getIntent().getStringArrayExtra("titles");
        int idx   = icicle != null ? curIndex : getIntent().getIntExtra("idx", 0);
        // No list given, so the intent's data URI becomes a one-item playlist; without one the
        // activity closes at once.
        if (u == null || u.length == 0) {
            Uri single = getIntent().getData();
            String ttl = getIntent().getStringExtra("title");
            if (single == null) { Toast.makeText(this, "Video nahi khul saki", Toast.LENGTH_SHORT).show(); finish(); return; }
            u = new String[]{ single.toString() }; t = new String[]{ ttl == null ? "Video" : ttl }; idx = 0;
        }
        // Clamps the start index. For example, idx 7 with 3 URIs gives 2, and idx -1 gives 0.
        uris = u; titles = t; curIndex = Math.max(0, Math.min(idx, uris.length - 1));

        // The UI must exist before the restored speed label and sleep badge are set, and before
        // loadVideo writes the title.
        buildUI();
        setContentView(root);
        // A restored, unexpired deadline restarts the countdown; an expired one makes sleepTick
        // pause and clear it on its first run.
        if (icicle != null) { speedLabel.setText(icicle.getString("speedLabel", "1x")); if (sleepEndAt > 0) { handler.post(sleepTick); updateSleepBadge(); } }
        goFullscreen();
        loadVideo(curIndex, false);
    }

    // ───────────────────────── helpers ─────────────────────────
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
    /**
     * Rounded solid background shared by buttons, the badge and the lock text.
     */
    private GradientDrawable pill(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radiusDp)); return d;
    }
    /**
     * Makes a 48 dp square icon button with a translucent round background and 4 dp side margins;
     * callers add it to a row and attach its click handler.
     */
    private TextView ctrlBtn(String icon, int sizeSp) {
        TextView t = new TextView(this);
        t.setText(icon); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp); t.setTextColor(WHITE);
        t.setGravity(Gravity.CENTER); t.setBackground(pill(0x55000000, 20));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(48));
        lp.setMargins(dp(4), 0, dp(4), 0); t.setLayoutParams(lp); t.setPadding(dp(6), dp(6), dp(6), dp(6));
        return t;
    }

    // ───────────────────────── UI ─────────────────────────
    private void buildUI() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        // A tap on bare video toggles the bars. While locked it only shows the unlock overlay, so
        // playback controls cannot be reached.
        root.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (locked) { lockOverlay.setVisibility(View.VISIBLE); }
            else        { setControlsVisible(!controlsVisible); }
        }});

        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // top bar
        topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL); topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(0xAA000000); topBar.setPadding(dp(8), dp(10), dp(8), dp(10));
        TextView back = new TextView(this); back.setText("‹"); back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        back.setTextColor(WHITE); back.setPadding(dp(10), 0, dp(12), 0);
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        topBar.addView(back);
        titleView = new TextView(this); titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); titleView.setTextColor(WHITE);
        titleView.setTypeface(null, Typeface.BOLD); titleView.setMaxLines(1); titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 with zero width makes the title take the space between the back and lock
        // buttons, and a long title is cut with an ellipsis.
        topBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        btnLock = ctrlBtn("🔒", 20);
        btnLock.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { setLocked(true); } });
        topBar.addView(btnLock);
        root.addView(topBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // bottom bar
        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setBackgroundColor(0xAA000000); bottomBar.setPadding(dp(12), dp(10), dp(12), dp(14));

        LinearLayout progRow = new LinearLayout(this);
        progRow.setOrientation(LinearLayout.HORIZONTAL); progRow.setGravity(Gravity.CENTER_VERTICAL);
        timeView = new TextView(this); timeView.setText("0:00"); timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); timeView.setTextColor(WHITE);
        progRow.addView(timeView);
        seekBar = new SeekBar(this);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        sp.setMargins(dp(8), 0, dp(8), 0); seekBar.setLayoutParams(sp);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // fromUser is true only for user drags. The time label follows the finger, but the
            // player is not moved yet.
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) { if (fromUser) timeView.setText(fmt(p)); }
            public void onStartTrackingTouch(SeekBar s) { seeking = true; }
            // The player jumps only on release, to the bar's final value, and the hide timer
            // restarts so the bars stay up a while after the drag.
            public void onStopTrackingTouch(SeekBar s) { seeking = false; if (videoView != null) try { videoView.seekTo(s.getProgress()); } catch (Exception ignore) {} scheduleHide(); }
        });
        progRow.addView(seekBar);
        totalView = new TextView(this); totalView.setText("0:00"); totalView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); totalView.setTextColor(WHITE);
        progRow.addView(totalView);
        bottomBar.addView(progRow);

        LinearLayout ctrlRow = new LinearLayout(this);
        ctrlRow.setOrientation(LinearLayout.HORIZONTAL); ctrlRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams crp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        crp.topMargin = dp(8); ctrlRow.setLayoutParams(crp);

        TextView sleepB = ctrlBtn("⏰", 20);
        sleepB.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showSleepDialog(); } });
        ctrlRow.addView(sleepB);

        TextView queueB = ctrlBtn("📋", 20);
        queueB.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showQueueDialog(); } });
        ctrlRow.addView(queueB);

        speedLabel = ctrlBtn("1x", 14); speedLabel.setTypeface(null, Typeface.BOLD);
        speedLabel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showSpeedDialog(); } });
        ctrlRow.addView(speedLabel);

        btnPrev = ctrlBtn("⏮", 20);
        btnPrev.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { playAt(curIndex - 1); } });
        ctrlRow.addView(btnPrev);

        btnPlay = ctrlBtn("⏸", 24);
        // Mutates the LayoutParams set by ctrlBtn before addView, so the play button comes out 60
        // dp while keeping its margins.
        ViewGroup.LayoutParams pp = btnPlay.getLayoutParams();
        pp.width = dp(60); pp.height = dp(60);
        btnPlay.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { togglePlay(); } });
        ctrlRow.addView(btnPlay);

        btnNext = ctrlBtn("⏭", 20);
        btnNext.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { playAt(curIndex + 1); } });
        ctrlRow.addView(btnNext);

        TextView fs = ctrlBtn("⛶", 20);
        fs.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { toggleFullscreen(); } });
        ctrlRow.addView(fs);

        bottomBar.addView(ctrlRow);
        root.addView(bottomBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // sleep badge
        sleepBadge = new TextView(this); sleepBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        sleepBadge.setTextColor(GOLD); sleepBadge.setTypeface(null, Typeface.BOLD);
        sleepBadge.setBackground(pill(0xAA000000, 10)); sleepBadge.setPadding(dp(8), dp(4), dp(8), dp(4));
        sleepBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        slp.topMargin = dp(64); slp.rightMargin = dp(12);
        root.addView(sleepBadge, slp);

        // lock overlay
        lockOverlay = new LinearLayout(this);
        lockOverlay.setOrientation(LinearLayout.VERTICAL); lockOverlay.setGravity(Gravity.CENTER);
        // A transparent, full-size layer that is clickable; it is added last, so it lies above
        // every other child and takes every tap while shown.
        lockOverlay.setBackgroundColor(0x00000000); lockOverlay.setVisibility(View.GONE);
        TextView lt = new TextView(this); lt.setText("🔓  Unlock karne ke liye tap karein");
        lt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); lt.setTextColor(WHITE);
        lt.setBackground(pill(0xAA000000, 16)); lt.setPadding(dp(18), dp(12), dp(18), dp(12));
        lt.setGravity(Gravity.CENTER); lockOverlay.addView(lt);
        lockOverlay.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { setLocked(false); } });
        root.addView(lockOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // ───────────────────────── playback ─────────────────────────
    private void loadVideo(int index, boolean auto) {
        // Out-of-range requests, from prev or next at either end of the list or from completion of
        // the last item, only show a toast; the current video keeps playing.
        if (index < 0 || index >= uris.length) { Toast.makeText(this, index < 0 ? "⏮ Pehli video hai" : "⏭ Aakhri video hai", Toast.LENGTH_SHORT).show(); return; }
        // store the position of the video being left before switching
        saveProgress(); curIndex = index;
        titleView.setText(titles[index] == null ? "Video" : titles[index]);
        // Releases the old source first; a failure here does not stop the new URI from loading.
        try { videoView.stopPlayback(); } catch (Exception ignore) {}
        videoView.setVideoURI(Uri.parse(uris[index]));
        // Captured so the prepared callback reads and clears the entry for this URI, not whatever
        // curIndex holds later.
        final String savedKey = uris[index];
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { @Override public void onPrepared(MediaPlayer m) {
            mp = m; applySpeed();
            long saved = getSavedPos(savedKey); int dur = m.getDuration();
            // A resume offer needs a saved position more than 5 s from both ends. For example,
            // with a 600,000 ms video, 120,000 prompts, while 3,000 or 597,000 starts from zero.
            // While the dialog is open the video stays unstarted until a button is chosen.
            if (!seeking && saved > 5000 && saved < dur - 5000) showResumeDialog(savedKey, saved, dur);
            else videoView.start();
            // While locked the bars stay hidden; unlock shows them.
            updatePlayIcon(); if (!locked) setControlsVisible(true); scheduleHide();
        } });
        // Returning true marks the error as handled, so only this toast is shown.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() { @Override public boolean onError(MediaPlayer m, int w, int e) {
            Toast.makeText(PlayerActivity.this, "Ye video nahi chal saki 😔", Toast.LENGTH_LONG).show(); return true; } });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer m) {
            // A video watched to the end loses its resume entry before the next item loads. At the
            // last item playAt shows the end toast and nothing more plays.
            clearSavedPos(uris[curIndex]); playAt(curIndex + 1); } });
        // Removing first stops each track change from stacking another refresh loop onto the one
        // already queued.
        handler.removeCallbacks(progressTick); handler.post(progressTick);
    }
    private void playAt(int index) { loadVideo(index, true); }
    private void togglePlay() {
        if (videoView == null) return;
        // The icon is redrawn from the player's real state after the toggle, not from a guess.
        try { if (videoView.isPlaying()) videoView.pause(); else videoView.start(); updatePlayIcon(); } catch (Exception ignore) {}
        scheduleHide();
    }
    /**
     * Shows pause while playing and play otherwise; if the player throws, it falls back to the
     * play icon.
     */
    private void updatePlayIcon() { boolean p = false; try { p = videoView != null && videoView.isPlaying(); } catch (Exception ignore) {} setBtnIcon(btnPlay, p ? "⏸" : "▶"); }
    private void setBtnIcon(TextView t, String s) { if (t != null) t.setText(s); }

    // ───────────────────────── fullscreen ─────────────────────────
    private void toggleFullscreen() {
        // Switches between landscape and portrait from the current orientation. Any recreation
        // this causes goes through onSaveInstanceState and onCreate, which keep the item, speed,
        // label and sleep deadline.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    // ───────────────────────── lock ─────────────────────────
    private void setLocked(boolean v) {
        locked = v;
        // Locking hides the bars first; because scheduleHide skips posting while locked, no timer
        // reopens them.
        if (v) { setControlsVisible(false); lockOverlay.setVisibility(View.VISIBLE); Toast.makeText(this, "🔒 Controls lock ho gaye", Toast.LENGTH_SHORT).show(); }
        else   { lockOverlay.setVisibility(View.GONE); setControlsVisible(true); scheduleHide(); Toast.makeText(this, "🔓 Unlock", Toast.LENGTH_SHORT).show(); }
    }

    // ───────────────────────── speed ─────────────────────────
    private void showSpeedDialog() {
        final String[] labels = {"0.5x", "0.75x", "1x (Normal)", "1.25x", "1.5x", "2x"};
        // Defaults to the 1x row when the current speed matches no entry within 0.01.
        int sel = 2;
        for (int i = 0; i < SPEEDS.length; i++) if (Math.abs(SPEEDS[i] - speed) < 0.01) { sel = i; }
        new AlertDialog.Builder(this).setTitle("▶ Playback Speed").setSingleChoiceItems(labels, sel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                // Stores the speed for later items, applies it now if a player exists, and drops "
                // (Normal)" from the button, so "1x (Normal)" shows as "1x".
                speed = SPEEDS[w]; applySpeed(); speedLabel.setText(labels[w].replace(" (Normal)", "")); d.dismiss();
            }
        }).show();
        scheduleHide();
    }
    /**
     * Called on every prepare, which is how the chosen speed carries over to each playlist item.
     * Failures are ignored and leave the speed unchanged.
     */
    private void applySpeed() {
        if (mp == null) return;
        try {
            PlaybackParams pp = mp.getPlaybackParams();
            pp.setSpeed(speed); mp.setPlaybackParams(pp);
        } catch (Exception ignore) {}
    }

    // ───────────────────────── sleep timer ─────────────────────────
    private void showSleepDialog() {
        final String[] labels = {"15 minute", "30 minute", "60 minute", "Timer band karein"};
        new AlertDialog.Builder(this).setTitle("⏰ Sleep Timer").setItems(labels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                // Any earlier countdown is cancelled first, so choosing a new timer replaces the
                // old one.
                handler.removeCallbacks(sleepTick);
                if (w < 3) {
                    int[] mins = {15, 30, 60};
                    // The long literal keeps the sum in long; for example, 60 min adds 3,600,000
                    // ms to the current time.
                    sleepEndAt = System.currentTimeMillis() + mins[w] * 60000L;
                    handler.post(sleepTick);
                    updateSleepBadge();
                    Toast.makeText(PlayerActivity.this, "⏰ " + mins[w] + " minute baad playback ruk jayegi", Toast.LENGTH_SHORT).show();
                } else { sleepEndAt = 0; updateSleepBadge(); }
            }
        }).show();
        scheduleHide();
    }
    private void updateSleepBadge() {
        // Uses the same rounding up as sleepTick, with the time left clamped at zero so a passed
        // deadline shows 1m, not a negative number.
        if (sleepEndAt > 0) { sleepBadge.setVisibility(View.VISIBLE); long left = Math.max(0, sleepEndAt - System.currentTimeMillis()); sleepBadge.setText("⏰ " + (left / 60000 + 1) + "m"); }
        else sleepBadge.setVisibility(View.GONE);
    }

    // ───────────────────────── queue dialog ─────────────────────────
    private AlertDialog queueDialog;
    /**
     * Rebuilds the list on every open, so the ▶ mark and gold bold row follow the current
     * curIndex.
     */
    private void showQueueDialog() {
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); int pad = dp(8); list.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < uris.length; i++) {
            final int idx = i;
            TextView row = new TextView(this);
            row.setText((i == curIndex ? "▶ " : "   ") + (titles[i] == null ? "Video" : titles[i]));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); row.setTextColor(i == curIndex ? GOLD : WHITE);
            row.setTypeface(null, i == curIndex ? Typeface.BOLD : Typeface.NORMAL);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            row.setMaxLines(1); row.setEllipsize(TextUtils.TruncateAt.END);
            // queueDialog is assigned before show(), so it is set by the time any row can be
            // tapped.
            row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { queueDialog.dismiss(); playAt(idx); } });
            list.addView(row);
        }
        ScrollView sc = new ScrollView(this); sc.addView(list);
        queueDialog = new AlertDialog.Builder(this).setTitle("📋 Queue (" + uris.length + ")").setView(sc).create();
        queueDialog.show();
        scheduleHide();
    }

    // ───────────────────────── resume ─────────────────────────
    private SharedPreferences prefs() { return getSharedPreferences("videoplayer_progress", MODE_PRIVATE); }
    /**
     * Keys are "pos_" plus the URI's hashCode, in a private preferences file; a missing entry
     * reads as 0, which never passes the 5 s resume check.
     */
    private long getSavedPos(String key) { return prefs().getLong("pos_" + key.hashCode(), 0L); }
    private void saveProgress() {
        try {
            if (videoView == null || uris == null || curIndex >= uris.length) return;
            int pos = videoView.getCurrentPosition(), dur = videoView.getDuration();
            // Only positions more than 5 s from either end are written. A position outside that
            // window leaves any older entry in place, and only clearSavedPos removes it.
            if (pos > 5000 && dur > 0 && pos < dur - 5000) prefs().edit().putLong("pos_" + uris[curIndex].hashCode(), pos).apply();
        } catch (Exception ignore) {}
    }
    private void clearSavedPos(String key) { prefs().edit().remove("pos_" + key.hashCode()).apply(); }
    /**
     * The dialog cannot be cancelled, so one of its two buttons must run and start playback.
     * "Continue" seeks to the saved ms first; "start over" deletes the entry and plays from zero.
     */
    private void showResumeDialog(final String key, final long saved, final int dur) {
        new AlertDialog.Builder(this).setTitle("▶ Continue watching?")
            .setMessage("Pichli dafa aap ne yahan tak dekha tha:\n" + fmt(saved) + " / " + fmt(dur) + "\n\nWahin se jari rakhein?")
            .setPositiveButton("▶ Jari rakhein", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                try { videoView.seekTo((int) saved); } catch (Exception ignore) {} videoView.start(); updatePlayIcon(); } })
            .setNegativeButton("↺ Shuru se", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                clearSavedPos(key); videoView.start(); updatePlayIcon(); } })
            .setCancelable(false).show();
    }

    // ───────────────────────── controls visibility ─────────────────────────
    private void setControlsVisible(boolean v) {
        controlsVisible = v;
        topBar.setVisibility(v ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(v ? View.VISIBLE : View.GONE);
        // The badge text is refreshed when the bars go away, so the time it shows is current.
        if (!v) updateSleepBadge();
    }
    /**
     * Every call cancels any pending hide; the 3.5 s delay is posted again only when unlocked.
     */
    private void scheduleHide() { handler.removeCallbacks(hideControls); if (!locked) handler.postDelayed(hideControls, 3500L); }
    private static String fmt(long ms) {
        // For example, 3,725,000 ms gives s=3725, h=1, m=2, sec=5, shown as "1:02:05"; 65,000 ms
        // gives "1:05". Negative input shows as "0:00".
        if (ms < 0) ms = 0; long s = ms / 1000, h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec) : String.format(Locale.US, "%d:%02d", m, sec);
    }

    // ───────────────────────── full screen ─────────────────────────
    private void goFullscreen() {
        // Sticky immersive mode hides the status and navigation bars while content is laid out
        // full-size behind them.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // On API 28 and above, video may draw into a display cutout on the short edges.
        if (Build.VERSION.SDK_INT >= 28) getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
    /**
     * Applied again whenever the window regains focus, for example after a dialog closes, so the
     * system bars hide again.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) goFullscreen(); }

    // ───────────────────────── lifecycle ─────────────────────────
    @Override protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); saveProgress(); b.putInt("pos", curIndex); b.putFloat("speed", speed); b.putLong("sleepEndAt", sleepEndAt); b.putString("speedLabel", speedLabel.getText().toString()); }
    /**
     * Saves the resume point, stops the refresh and hide tasks, and pauses playback. The sleep
     * countdown keeps running while paused.
     */
    @Override protected void onPause() { super.onPause(); saveProgress(); handler.removeCallbacks(progressTick); handler.removeCallbacks(hideControls); if (videoView != null && videoView.isPlaying()) { try { videoView.pause(); } catch (Exception ignore) {} updatePlayIcon(); } }
    /**
     * Restarts the progress loop that onPause removed, and hides the system bars again.
     */
    @Override protected void onResume() { super.onResume(); goFullscreen(); handler.post(progressTick); }
    /**
     * Clears every pending task on the handler, including the sleep countdown, before releasing
     * the player.
     */
    @Override protected void onDestroy() { super.onDestroy(); saveProgress(); handler.removeCallbacksAndMessages(null); if (videoView != null) try { videoView.stopPlayback(); } catch (Exception ignore) {} }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the bars are shown, any touch on the screen restarts the 3.5 s hide delay; the
        // event is still passed on unchanged.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !locked && controlsVisible) scheduleHide();
        return super.dispatchTouchEvent(ev);
    }
}
