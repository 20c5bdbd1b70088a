/*
 * Exercises the sPlayer plugin's pool of media players, keyed by sound, on Robolectric's
 * ShadowMediaPlayer. Each player created is appended to players, so players.get(i) is the i-th
 * sound loaded. The play, stop and release actions give no answer, so run() waits on the player's
 * state. until() advances the main looper clock in steps until a condition holds.
 */
package com.telbevex.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class SPlayerTest extends HostTestBase {
    private static final String ONE = "sound/2/1.mp3";
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void fakeMedia() {
        // Every source reports a duration of 1000 ms and a preparation delay of 0. Preparing
        // finishes at once, and playback completes 1000 ms of looper time after starting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // a call in a state that a device rejects fails the test
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
    }

    private void load(String... ids) throws Exception {
        // The cast spreads the ids as separate arguments instead of passing the array as a single
        // element.
        assertEquals("load Complete", answer("sPlayer", "addMathList", (Object[]) ids).getStrMessage());
    }

    /** Runs an action that gives no answer and waits, with a bound, for the player to reach the state. */
    private void run(String action, String key, ShadowMediaPlayer player, State state) throws Exception {
        exec("sPlayer", action, key);
        // A step of 0 only runs tasks already due and does not move the clock.
        until(() -> player.getState() == state, 0);
        assertEquals(state, player.getState());
    }

    /** Runs the main looper's clock on in steps of stepMs until the condition holds, with a bound. */
    private static void until(BooleanSupplier condition, long stepMs) throws InterruptedException {
        // The loop is capped at 1000 rounds of at least 10 ms each. The sleep gives other threads
        // time to do the plugin's work between idles.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    @Test
    public void addMathListLoadsAssetsAndPlayReportsCompletionToThePage() throws Exception {
        load("1");
        assertEquals(1, players.size());
        // The test uses the key "sound/2/n.mp3" for the asset loaded with id n.
        run("play", ONE, players.get(0), State.STARTED);
        WebView page = (WebView) webView.getView();
        // the player schedules its completion just after it reports STARTED: run the clock until the page hears
        until(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:"), 1500);
        assertEquals("javascript:S.getComplete('" + ONE + "');", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void addListWritesTheListedSoundsOfAPackageAndKeysTheirPlayers() throws Exception {
        File folder = activity.getExternalFilesDir(null);
        // The package holds three sounds, but the list below names only a and b.
        Files.write(new File(folder, "lesson_3.spackage").toPath(),
                soundPackage("a", "first sound", "b", "second sound", "c", "third sound"));
        // An existing b.mp3 is left as it is, and c is never written because it is not listed.
        Files.write(new File(folder, "b.mp3").toPath(), "kept".getBytes("UTF-8"));

        // Keys take the form "package|sound name".
        PluginResult result = answer("sPlayer", "addList", "lesson_3|a", "lesson_3|b");
        assertEquals("load Complete", result.getStrMessage());
        assertArrayEquals("first sound".getBytes("UTF-8"), Files.readAllBytes(new File(folder, "a.mp3").toPath()));
        assertArrayEquals("kept".getBytes("UTF-8"), Files.readAllBytes(new File(folder, "b.mp3").toPath()));
        assertFalse(new File(folder, "c.mp3").exists());
        // One player is made per listed key, in list order, so players.get(1) belongs to b.
        assertEquals(2, players.size());
        run("play", "lesson_3|b", players.get(1), State.STARTED);
    }

    @Test
    public void missingAssetOrPackageAnswersAnError() throws Exception {
        int error = PluginResult.Status.ERROR.ordinal();
        assertEquals(error, answer("sPlayer", "addMathList", "404").getStatus());
        // One call names an asset that does not exist, and the other names a package that was
        // never saved.
        assertEquals(error, answer("sPlayer", "addList", "nothing|a").getStatus());
    }

    @Test
    public void stopPausesAndRewindsOnePlayerOrAllAndPlayStartsAgain() throws Exception {
        load("1", "2");
        ShadowMediaPlayer one = players.get(0), two = players.get(1);
        run("play", ONE, one, State.STARTED);
        // The empty queue shows that stop gives no answer. With ASSERT behaviour, pausing the
        // unplayed second player would have failed the test.
        assertTrue("stopping all passes over a sound never played", exec("sPlayer", "stop", "all").isEmpty());
        assertEquals(State.PAUSED, one.getState());
        run("play", ONE, one, State.STARTED);
        run("play", "sound/2/2.mp3", two, State.STARTED);
        // 100 ms steps advance the clock so that both players report a position above 0.
        until(() -> one.getCurrentPositionRaw() > 0 && two.getCurrentPositionRaw() > 0, 100);
        assertTrue(one.getCurrentPositionRaw() > 0);

        run("stop", ONE, one, State.PAUSED);
        // Idling applies the rewind, so the position reads 0 afterwards.
        ShadowLooper.idleMainLooper();
        assertEquals(0, one.getCurrentPositionRaw());
        // Stopping one key leaves the other player running.
        assertEquals(State.STARTED, two.getState());
        run("stop", "all", two, State.PAUSED);
        ShadowLooper.idleMainLooper();
        assertEquals(0, two.getCurrentPositionRaw());
    }

    @Test
    public void releaseEndsThePlayerAndLoadingAgainMakesANewOne() throws Exception {
        load("1");
        run("release", ONE, players.get(0), State.END);
        load("1");
        // Loading the same id again after release creates a second player rather than reusing the
        // ended one.
        assertEquals(2, players.size());
        run("play", ONE, players.get(1), State.STARTED);
    }

    @Test
    public void clearEmptiesThePool() throws Exception {
        load("1");
        exec("sPlayer", "clear");
        load("1");
        assertEquals("the cleared key gets a new player", 2, players.size());
    }
}
