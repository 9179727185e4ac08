package com.solnotro.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /** The media framework's part: a player of a given length that records the speed it is set to. */
    static class Player extends MediaPlayer {
        final int duration; PlaybackParams params;
        Player(int duration) { this.duration = duration; }
        @Override public int getDuration() { return duration; }
        @Override public PlaybackParams getPlaybackParams() { return new PlaybackParams(); }
        @Override public void setPlaybackParams(PlaybackParams p) { params = p; }
    }

    static VideoView video(PlayerActivity a) {
        return (VideoView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Reports the loaded video as prepared, as Android's media framework would. */
    static Player prepared(PlayerActivity a, int duration) {
        Player p = new Player(duration);
        shadowOf(video(a)).setDuration(duration);
        shadowOf(video(a)).getOnPreparedListener().onPrepared(p);
        return p;
    }

    /** The shown TextView whose text is the given one, or null. */
    static TextView view(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = view(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    @Test public void opensAndPlaysAVideoFromAViewIntent() {
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Movies/trip.mp4"), "video/mp4")
                .putExtra("title", "trip.mp4");
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0);
        assertEquals(PlayerActivity.class.getName(), ri.activityInfo.name);

        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, open.setClassName(ri.activityInfo.packageName, ri.activityInfo.name)).setup().get();
        assertTrue(view(a.getWindow().getDecorView(), "trip.mp4").isShown());
        assertEquals("file:///sdcard/Movies/trip.mp4", shadowOf(video(a)).getVideoURIString());
        prepared(a, 60000);
        assertTrue(video(a).isPlaying());
        assertTrue(view(a.getWindow().getDecorView(), "⏸").isShown());

        assertTrue(shadowOf(video(a)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals("Ye video nahi chal saki 😔", ShadowToast.getTextOfLatestToast());

        PlayerActivity none = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals("Video nahi khul saki", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }
}
