package com.solnotro.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /** The media framework's part: a player of a given length that records the speed it is set to. */
    static class Player extends MediaPlayer {
        /**
         * params stays null until the activity sets a speed, so reading params.getSpeed() also
         * proves setPlaybackParams was called.
         */
        final int duration; PlaybackParams params;
        Player(int duration) { this.duration = duration; }
        @Override public int getDuration() { return duration; }
        /**
         * A fresh PlaybackParams on every get means a speed the activity sets is seen only through
         * params.
         */
        @Override public PlaybackParams getPlaybackParams() { return new PlaybackParams(); }
        @Override public void setPlaybackParams(PlaybackParams p) { params = p; }
    }

    static VideoView video(PlayerActivity a) {
        return (VideoView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Reports the loaded video as prepared, as Android's media framework would. */
    static Player prepared(PlayerActivity a, int duration) {
        Player p = new Player(duration);
        // The shadow's duration is set before the listener fires, so code run from onPrepared
        // already sees the length.
        shadowOf(video(a)).setDuration(duration);
        shadowOf(video(a)).getOnPreparedListener().onPrepared(p);
        return p;
    }

    /** The first TextView under v whose text is the given one, or null. */
    static TextView view(View v, String text) {
        // contentEquals compares against any CharSequence, so styled text still matches; the
        // search is depth-first, so the first match in child order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = view(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Launches the player on a playlist of the given titles, with URIs content://videos/0, /1 ... */
    static PlayerActivity playlist(int idx, String... titles) {
        String[] uris = new String[titles.length];
        for (int i = 0; i < uris.length; i++) uris[i] = "content://videos/" + i;
        return Robolectric.buildActivity(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("uris", uris).putExtra("titles", titles).putExtra("idx", idx)).setup().get();
    }

    /**
     * Runs every main-looper task due within ms of simulated time; idle(0) runs only what is due
     * now.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void opensAndPlaysAVideoFromAViewIntent() {
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Movies/trip.mp4"), "video/mp4")
                .putExtra("title", "trip.mp4");
        // Resolving first checks that the manifest filter accepts ACTION_VIEW of video/mp4 on a
        // file URI.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0);
        assertEquals(PlayerActivity.class.getName(), ri.activityInfo.name);

        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, open.setClassName(ri.activityInfo.packageName, ri.activityInfo.name)).setup().get();
        assertTrue(view(a.getWindow().getDecorView(), "trip.mp4").isShown());
        assertEquals("file:///sdcard/Movies/trip.mp4", shadowOf(video(a)).getVideoURIString());
        prepared(a, 60000);
        assertTrue(video(a).isPlaying());
        assertTrue(view(a.getWindow().getDecorView(), "⏸").isShown());

        // The error listener returns true, marking the error handled, and shows a toast.
        assertTrue(shadowOf(video(a)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals("Ye video nahi chal saki 😔", ShadowToast.getTextOfLatestToast());

        // A launch with no intent data has nothing to play, so the activity toasts and finishes
        // during setup.
        PlayerActivity none = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals("Video nahi khul saki", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test public void playlistStepsQueuesAndMovesOnWhenAVideoEnds() {
        PlayerActivity a = playlist(7, "One", null, "Three");
        View screen = a.getWindow().getDecorView();
        assertEquals("content://videos/2", shadowOf(video(a)).getVideoURIString());
        // Next on the last entry keeps the same URI and only toasts.
        view(screen, "⏭").performClick();
        assertEquals("⏭ Aakhri video hai", ShadowToast.getTextOfLatestToast());
        assertEquals("content://videos/2", shadowOf(video(a)).getVideoURIString());
        view(screen, "⏮").performClick();
        assertEquals("content://videos/1", shadowOf(video(a)).getVideoURIString());
        assertTrue(view(screen, "Video").isShown());

        SharedPreferences prefs = a.getSharedPreferences("videoplayer_progress", 0);
        prefs.edit().putLong("pos_" + "content://videos/1".hashCode(), 20000).apply();
        prepared(a, 60000);
        // Reaching 60000 of 60000 and then completing clears that entry's saved position and moves
        // on to the next entry.
        video(a).seekTo(60000);
        shadowOf(video(a)).getOnCompletionListener().onCompletion(null);
        assertFalse(prefs.contains("pos_" + "content://videos/1".hashCode()));
        assertEquals("content://videos/2", shadowOf(video(a)).getVideoURIString());

        view(screen, "📋").performClick();
        AlertDialog queue = ShadowAlertDialog.getLatestAlertDialog();
        // The queue title counts the entries; the current row is prefixed ▶ and bold in
        // 0xFFF5B301, and the other rows are prefixed with three spaces.
        assertEquals("📋 Queue (3)", shadowOf(queue).getTitle().toString());
        TextView current = view(queue.getWindow().getDecorView(), "▶ Three");
        assertEquals(0xFFF5B301, current.getCurrentTextColor());
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
        // Picking a row closes the dialog and loads that index.
        view(queue.getWindow().getDecorView(), "   One").performClick();
        assertFalse(queue.isShowing());
        assertEquals("content://videos/0", shadowOf(video(a)).getVideoURIString());
        assertTrue(view(screen, "One").isShown());
    }

    @Test public void controlsPauseSeekHideAndClose() {
        PlayerActivity a = playlist(0, "Long");
        View screen = a.getWindow().getDecorView();
        // 3725000 ms is 1:02:05, so the length label shows hours while the 65000 ms position shows
        // as 1:05.
        prepared(a, 3725000);
        TextView play = view(screen, "⏸");
        // Pausing turns the button label from ⏸ to ▶.
        play.performClick();
        assertFalse(video(a).isPlaying());
        assertEquals("▶", play.getText().toString());

        video(a).seekTo(65000);
        // Half a second of looper time lets the position and length labels refresh.
        idle(500);
        assertTrue(view(screen, "1:05").isShown());
        assertTrue(view(screen, "1:02:05").isShown());

        // The seek bar is the second child of the row that holds the position label.
        SeekBar bar = (SeekBar) ((ViewGroup) view(screen, "1:05").getParent()).getChildAt(1);
        float y = bar.getHeight() / 2f, x = bar.getWidth() / 2f;
        // Touch-down mid-bar moves the progress and the label, e.g. a progress of 1862500 would
        // read 31:02, but the video stays at 65000 until touch-up seeks it.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        int dragged = bar.getProgress();
        assertTrue(dragged > 65000);
        assertNull(view(screen, "1:05"));
        assertTrue(view(screen, String.format("%d:%02d", dragged / 60000, dragged / 1000 % 60)).isShown());
        assertEquals(65000, video(a).getCurrentPosition());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(dragged, video(a).getCurrentPosition());

        // After 3.5 s without input the controls, top bar included, are hidden.
        idle(3500);
        assertFalse(view(screen, "⏭").isShown());
        assertFalse(view(screen, "‹").isShown());
        long now = SystemClock.uptimeMillis();
        // A short tap at the screen's centre, down and up 50 ms apart, shows them again.
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        idle(100);
        assertTrue(view(screen, "⏭").isShown());

        view(screen, "‹").performClick();
        assertTrue(a.isFinishing());
    }

    @Test public void speedIsSetOnThePlayerAndKeptForTheNextVideo() {
        PlayerActivity a = playlist(0, "One", "Two");
        View screen = a.getWindow().getDecorView();
        Player first = prepared(a, 60000);
        // The speed label opens the list with 1x checked at index 2; index 5 sets 2x on the
        // prepared player and relabels the button.
        view(screen, "1x").performClick();
        AlertDialog speeds = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("▶ Playback Speed", shadowOf(speeds).getTitle().toString());
        assertEquals(2, speeds.getListView().getCheckedItemPosition());
        shadowOf(speeds).clickOnItem(5);
        assertEquals(2f, first.params.getSpeed(), 0f);
        assertTrue(view(screen, "2x").isShown());

        // The next video's player gets the same 2x once prepared, and the dialog reopens with
        // index 5 checked.
        view(screen, "⏭").performClick();
        assertEquals(2f, prepared(a, 60000).params.getSpeed(), 0f);
        view(screen, "2x").performClick();
        assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Config(instrumentedPackages = "com.solnotro.videoplayer.PlayerActivity")
    @Test public void sleepTimerPausesPlaybackAtTheEndAndCanBeTurnedOff() {
        PlayerActivity a = playlist(0, "One");
        View screen = a.getWindow().getDecorView();
        prepared(a, 3600000);
        view(screen, "⏰").performClick();
        // Item 0 starts a 15-minute timer; the badge counts down in whole minutes, 15m and then
        // 14m one minute later.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(0);
        TextView badge = view(screen, "⏰ 15m");
        assertTrue(badge.isShown());
        assertEquals(0xFFF5B301, badge.getCurrentTextColor());
        idle(60000);
        assertEquals("⏰ 14m", badge.getText().toString());
        // With 15.5 minutes gone in all, playback has paused, the toast has shown and the badge is
        // hidden.
        idle(14 * 60000 + 30000);
        assertFalse(video(a).isPlaying());
        assertEquals("⏰ Sleep timer: playback ruk gayi", ShadowToast.getTextOfLatestToast());
        assertFalse(badge.isShown());

        // Playback resumes and a new 15-minute timer starts; item 3 then turns it off, so the
        // badge hides and the video still plays 20 minutes later.
        view(screen, "▶").performClick();
        view(screen, "⏰").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        view(screen, "⏰").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertFalse(badge.isShown());
        idle(20 * 60000);
        assertTrue(video(a).isPlaying());
    }

    @Test public void lockHidesTheControlsUntilTheOverlayIsTapped() {
        PlayerActivity a = playlist(0, "One", "Two");
        View screen = a.getWindow().getDecorView();
        prepared(a, 60000);
        // Locking toasts, shows the unlock overlay and hides the play button.
        view(screen, "🔒").performClick();
        assertEquals("🔒 Controls lock ho gaye", ShadowToast.getTextOfLatestToast());
        TextView overlay = view(screen, "🔓  Unlock karne ke liye tap karein");
        assertTrue(overlay.isShown());
        assertFalse(view(screen, "⏸").isShown());

        ((View) video(a).getParent()).performClick();
        assertFalse(view(screen, "‹").isShown());
        idle(5000);
        shadowOf(video(a)).getOnCompletionListener().onCompletion(null);
        prepared(a, 60000);
        assertFalse(view(screen, "‹").isShown());
        assertTrue(overlay.isShown());

        ((View) overlay.getParent()).performClick();
        assertEquals("🔓 Unlock", ShadowToast.getTextOfLatestToast());
        assertFalse(overlay.isShown());
        assertTrue(view(screen, "⏸").isShown());
        assertTrue(view(screen, "‹").isShown());
    }

    @Test public void resumeOffersTheSavedPositionInsideTheMargins() {
        // The same explicit intent is reused for every launch, so all of them share one saved
        // position for film.mp4.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/film.mp4"), RuntimeEnvironment.getApplication(), PlayerActivity.class);
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, open).setup();
        prepared(c.get(), 600000);
        video(c.get()).seekTo(125000);
        // Pausing at 125000 of 600000 ms stores the position.
        c.pause();

        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        prepared(a, 600000);
        // The next launch, once prepared, asks before playing and shows 2:05 / 10:00; the positive
        // button seeks to 125000 and plays.
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("▶ Continue watching?", shadowOf(resume).getTitle().toString());
        assertTrue(shadowOf(resume).getMessage().toString().contains("2:05 / 10:00"));
        assertFalse(video(a).isPlaying());
        resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(125000, video(a).getCurrentPosition());
        assertTrue(video(a).isPlaying());

        ActivityController<PlayerActivity> again = Robolectric.buildActivity(PlayerActivity.class, open).setup();
        prepared(again.get(), 600000);
        // The negative button plays from the start and drops the saved position.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(video(again.get()).isPlaying());
        SharedPreferences prefs = a.getSharedPreferences("videoplayer_progress", 0);
        assertFalse(prefs.contains("pos_" + "file:///sdcard/film.mp4".hashCode()));

        // Pausing at 596000, 4 s before the 600000 end, stores nothing, so the last launch opens
        // no dialog and just plays.
        video(again.get()).seekTo(596000);
        again.pause();
        assertFalse(prefs.contains("pos_" + "file:///sdcard/film.mp4".hashCode()));
        // Comparing the count of shown dialogs before and after proves that no new dialog
        // appeared.
        int shown = ShadowDialog.getShownDialogs().size();
        PlayerActivity last = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        prepared(last, 600000);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(video(last).isPlaying());
    }

    @Test public void fullscreenFlipsTheOrientationHidesTheSystemBarsAndSurvivesRecreation() {
        PlayerActivity a = playlist(0, "One");
        // The immersive flags are set at launch and put back whenever the window regains focus.
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, a.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        view(a.getWindow().getDecorView(), "⛶").performClick();
        // From portrait, ⛶ requests landscape; under a land configuration it requests portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        a.getWindow().getDecorView().setSystemUiVisibility(0);
        a.onWindowFocusChanged(true);
        assertEquals(immersive, a.getWindow().getDecorView().getSystemUiVisibility() & immersive);

        RuntimeEnvironment.setQualifiers("land");
        PlayerActivity landscape = playlist(0, "One", "Two");
        view(landscape.getWindow().getDecorView(), "⛶").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, landscape.getRequestedOrientation());

        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, landscape.getIntent()).setup();
        view(c.get().getWindow().getDecorView(), "⏭").performClick();
        view(c.get().getWindow().getDecorView(), "1x").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        view(c.get().getWindow().getDecorView(), "⏰").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RuntimeEnvironment.setQualifiers("port");
        View screen = c.recreate().get().getWindow().getDecorView();
        assertEquals("content://videos/1", shadowOf(video(c.get())).getVideoURIString());
        assertTrue(view(screen, "1.5x").isShown());
        assertEquals(1.5f, prepared(c.get(), 60000).params.getSpeed(), 0f);
        assertTrue(view(screen, "⏰ 15m").isShown());
    }
}
