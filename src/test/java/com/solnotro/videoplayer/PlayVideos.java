/*
 * Drives PlayerActivity from the command line under Robolectric. It turns the comma-separated
 * -Dvideos list into URIs and titles, builds the launch intent, and starts the activity. It then
 * acts as the media framework: it registers media info for the loaded URI, prepares a MediaPlayer
 * on it and fires the video view's prepared listener. After one second of simulated main-looper
 * time it prints the loaded URI, each visible row of text and seek-bar progress, and whether
 * playback runs. If the activity finishes during setup, only its latest toast is printed.
 */
package com.solnotro.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: launches PlayerActivity inside Robolectric, which is its Android host, as another app
 * would, and prints what the screen shows. Robolectric decodes no video, so this class plays the
 * media framework's part: it reports the loaded video prepared, with the length given in seconds.
 * Not a test; surefire's default includes skip it. Run it as the README says:
 *   mvn -q test -Dtest=PlayVideos -Dvideos=a.mp4,b.mp4 [-Dlength=95]
 */
@RunWith(RobolectricTestRunner.class)
public class PlayVideos {

    @Test public void play() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String given = System.getProperty("videos", "").trim();
        // An empty or missing property gives zero paths, which launches the activity with no
        // extras at all.
        String[] paths = given.isEmpty() ? new String[0] : given.split(",");
        String[] uris = new String[paths.length], titles = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            String p = paths[i].trim();
            // Anything containing :// is used as a URI unchanged; anything else is a local path
            // made absolute, so a.mp4 becomes a file URI under the working directory with title
            // a.mp4, its last path segment.
            Uri u = p.contains("://") ? Uri.parse(p) : Uri.fromFile(new File(p).getAbsoluteFile());
            uris[i] = u.toString(); titles[i] = u.getLastPathSegment();
        }

        Intent intent;
        if (paths.length == 1) {
            // as a file manager opens one video: resolved through the package manager from the manifest
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uris[0]), "video/*").putExtra("title", titles[0]);
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            // Setting the resolved class explicitly makes Robolectric start exactly the activity
            // the manifest filter chose.
            intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        } else {
            intent = new Intent(app, PlayerActivity.class);
            // Two or more videos go as parallel uris and titles arrays, starting at index 0.
            if (paths.length > 1) intent.putExtra("uris", uris).putExtra("titles", titles).putExtra("idx", 0);
        }
        // setup() runs the activity through create, start and resume and makes it visible before
        // anything is inspected.
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // A launch the activity cannot use makes it finish during setup, and the reason is only in
        // the toast.
        if (a.isFinishing()) { System.out.println("toast: " + ShadowToast.getTextOfLatestToast()); return; }

        // The player layout is taken as the content frame's first child, with the VideoView as its
        // first child; these positions are fixed, not looked up.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        VideoView video = (VideoView) root.getChildAt(0);
        ShadowVideoView sv = shadowOf(video);
        // Length is given in seconds and kept in milliseconds, so -Dlength=95 gives 95000; without
        // the property the video reports 0.
        int length = Integer.getInteger("length", 0) * 1000;
        Uri loaded = Uri.parse(sv.getVideoURIString());
        // ShadowMediaPlayer needs MediaInfo registered for a data source before it can be set and
        // prepared; the second argument is the preparation delay, here none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, loaded), new ShadowMediaPlayer.MediaInfo(length, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(app, loaded);
        player.prepare();
        // The shadow's duration is set as well, so the video view reports the same length as the
        // player.
        sv.setDuration(length);
        // Handing the prepared player to the activity's own listener is what starts playback, as
        // the framework would.
        sv.getOnPreparedListener().onPrepared(player);
        // One second of looper time lets posted UI updates run before the screen is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("loaded: " + loaded);
        print(root);
        System.out.println("playing: " + (video.isPlaying() ? "yes" : "no"));
    }

    /** One line for each shown row of the screen. */
    private static void print(View v) {
        // Hidden views and non-groups print nothing. A group prints its shown direct TextView and
        // SeekBar children on one line joined by two spaces, a bar as e.g. [65000/3725000 ms],
        // then recurses, so nested rows follow their parent's row.
        if (!(v instanceof ViewGroup) || !v.isShown()) return;
        ViewGroup g = (ViewGroup) v;
        List<String> row = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (!c.isShown()) continue;
            if (c instanceof TextView) row.add(((TextView) c).getText().toString());
            else if (c instanceof SeekBar) row.add("[" + ((SeekBar) c).getProgress() + "/" + ((SeekBar) c).getMax() + " ms]");
        }
        if (!row.isEmpty()) System.out.println(String.join("  ", row));
        for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
    }
}
