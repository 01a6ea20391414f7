/*
 * Drives PlayService under Robolectric. Each test starts it with a music file, sends it the
 * player-control broadcasts a UI would send, and counts what it broadcasts back. setUp prepares a
 * host device and a song file, and sent and broadcast are the two halves of each exchange. Counts
 * are cumulative over a test because the application shadow keeps every broadcast sent so far, so
 * each expected count includes the earlier ones.
 */
package com.galnovio.aring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galnovio.aring.service.PlayService;
import com.galnovio.host.Device;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest {
    private Application app;
    private File song;

    @Before
    public void setUp() throws Exception {
        Device.install();
        app = RuntimeEnvironment.getApplication();
        song = Device.putMusic("Music/Song.mp3", 400);
    }

    /**
     * Counts every broadcast with this action sent since the test began, not since the last call.
     * An intent with no action never matches, because the comparison is made from the expected
     * action's side.
     */
    private int sent(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /**
     * Idling the main looper lets the registered receivers run before the caller asserts; without
     * it the service would not yet have reacted.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTheHostsFileAndFollowsThePlayerBroadcasts() {
        Intent start = new Intent(app, PlayService.class).putExtra(Constant.EXTRA_MUSIC_FILE, song);
        // Start id 1 goes with the intent that carries the song as a File extra. Idling afterwards
        // lets any work the service posted while starting finish.
        Robolectric.buildService(PlayService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        broadcast(Constant.BROADCAST_PLAYER_FORWARD);
        // So far there is exactly one progress update, the one produced by the forward step.
        assertEquals(1, sent(Constant.BROADCAST_PB_UPDATE));
        Intent update = null;
        // Keeps the last matching intent. If none was sent, update stays null and the assertion
        // below fails with a NullPointerException.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            update = Constant.BROADCAST_PB_UPDATE.equals(intent.getAction()) ? intent : update;
        }
        assertEquals(10000, update.getIntExtra(Constant.EXTRA_PB_PARAMETER, -1));
        // Pause and play add no update, so the count rises only by the one from backward, from 1
        // to 2.
        broadcast(Constant.BROADCAST_PLAYER_PAUSE);
        broadcast(Constant.BROADCAST_PLAYER_PLAY);
        broadcast(Constant.BROADCAST_PLAYER_BACKWARD);
        assertEquals(2, sent(Constant.BROADCAST_PB_UPDATE));
        // Stopping is reported as completion exactly once.
        broadcast(Constant.BROADCAST_PLAYER_STOP);
        assertEquals(1, sent(Constant.BROADCAST_PLAY_ONCOMPLETE));

        // The preview request names the song by its path string rather than by File, and the drag
        // that follows brings the cumulative update count to 3.
        Intent preview = new Intent(Constant.BROADCAST_PLAY_PREVIEW).putExtra(Constant.EXTRA_MUSIC_PATH, song.getPath());
        app.sendBroadcast(preview);
        shadowOf(Looper.getMainLooper()).idle();
        broadcast(Constant.BROADCAST_PLAYER_DRAG);
        assertEquals(3, sent(Constant.BROADCAST_PB_UPDATE));
    }

    @Test
    public void aRestartWithoutIntentAFileThatWillNotOpenAndAPlayerErrorLeaveTheServiceRunning() throws Exception {
        // The service is created and its onStartCommand is called directly, so the null intent of
        // a restart reaches the method unchanged.
        PlayService service = Robolectric.buildService(PlayService.class).create().get();
        service.onStartCommand(null, 0, 1);

        File broken = Device.putMusic("Music/Broken.mp3", 10);
        // Registers an IOException for the broken file's data source, so the shadow player throws
        // when the service sets that source. A forward afterwards must produce no progress update
        // at all.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(broken)), new IOException("unsupported"));
        service.onStartCommand(new Intent(app, PlayService.class).putExtra(Constant.EXTRA_MUSIC_FILE, broken), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        broadcast(Constant.BROADCAST_PLAYER_FORWARD);
        assertEquals(0, sent(Constant.BROADCAST_PB_UPDATE));

        // The create listener collects the shadow of every MediaPlayer made from here on, so index
        // 0 is the player opened for the song under start id 3.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        service.onStartCommand(new Intent(app, PlayService.class).putExtra(Constant.EXTRA_MUSIC_FILE, song), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Raising a player error (what 1, extra 0) and idling leaves the player in END, the state
        // the shadow enters once release() has been called.
        players.get(0).invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
