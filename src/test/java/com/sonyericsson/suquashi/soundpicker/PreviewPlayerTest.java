/*
 * Checks PreviewPlayer's call rules and its timed stop under Robolectric. start needs an init that
 * returned true, and a second start is refused. A preview of a long sound stops by itself and
 * tells its stopped listener exactly once.
 */
package com.sonyericsson.suquashi.soundpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreviewPlayerTest {
    private static final Uri SOUND = Uri.parse("content://media/internal/audio/media/1");

    private PreviewPlayer player(int durationMs) {
        // Registers SOUND with the media player shadow for durationMs, so that init can open it.
        SoundPickerStart.playable(SOUND, durationMs);
        return new PreviewPlayer(RuntimeEnvironment.getApplication(), SOUND, 20);
    }

    @Test(expected = IllegalStateException.class)
    public void startAfterFailedInitThrows() {
        // Built without player(), so this test registers no duration for SOUND and init is
        // expected to return false.
        PreviewPlayer player = new PreviewPlayer(RuntimeEnvironment.getApplication(), SOUND, 20);
        assertFalse(player.init());
        player.start();
    }

    @Test(expected = IllegalStateException.class)
    public void secondStartThrows() {
        PreviewPlayer player = player(1000);
        assertTrue(player.init());
        player.start();
        player.start();
    }

    @Test
    public void timedStopNotifiesTheListenerOnce() {
        PreviewPlayer player = player(60000);
        AtomicInteger stops = new AtomicInteger();
        assertTrue(player.init());
        player.setOnStoppedListener(stops::incrementAndGet);
        player.start();
        // The sound lasts 60 s, so a stop seen after idling 20 s comes from the player's own
        // timer. The explicit stop afterwards must not add a second call.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        player.stop();
        assertEquals(1, stops.get());
    }
}
