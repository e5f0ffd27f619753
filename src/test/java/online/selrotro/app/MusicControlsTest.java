/*
 * Tests the loop between the page's audio state and MusicControlsService. The activity polls the
 * page about once a second with a script that mentions musicAudio and turns the JSON answer into
 * "update" intents for the service. The service's commands, timers and the noisy-audio broadcast
 * come back as scripts evaluated on the page. The service is built by hand from a recorded intent,
 * because Robolectric only records startService. stopService destroys that service after each
 * test.
 */
package online.selrotro.app;

import static online.selrotro.app.TestPage.script;
import static online.selrotro.app.TestPage.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import online.selrotro.stubs.VarsRunner;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/** The page's audio state drives the music controls, whose buttons drive the page. */
@RunWith(VarsRunner.class)
public class MusicControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView web;
    /**
     * Stays null until a test builds the service, which is why stopService checks it.
     */
    private ServiceController<MusicControlsService> service;

    @Before public void openPage() throws Exception {
        activity = TestPage.openTrusted();
        web = web(activity);
        // Clears the services recorded while opening, so later asserts see only those caused by
        // the test's own polls.
        shadowOf(app).clearStartedServices();
    }

    @After public void stopService() {
        if (service != null) service.destroy();
    }

    /** Lets the next one-second poll run and answers it as the page's script would. */
    private void answerPoll(String state) {
        // Idling one second lets the activity's poll evaluate its script. The answer is passed as
        // a JSON-quoted string, the form evaluateJavascript delivers, and a null state is passed
        // as the literal "null".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("musicAudio"));
        shadowOf(web).getLastEvaluatedJavascriptCallback()
                .onReceiveValue(state == null ? "null" : JSONObject.quote(state));
    }

    private void command(String action) {
        // Start id 2 follows the first start id 1. Idling afterwards runs the script evaluation
        // the command posts to the page.
        service.withIntent(new Intent(app, MusicControlsService.class).setAction(action)).startCommand(0, 2);
        TestPage.idle();
    }

    /**
     * A playing state with a title starts an "update" intent. The service's foreground
     * notification uses id 31 and the MediaStyle template. Because paused is false, its middle
     * action, index 1, is the pause label "Pausar".
     */
    @Test public void audioStateShowsControlsWhoseButtonsDriveThePage() {
        answerPoll("{\"title\":\"Canção\",\"artist\":\"Banda\",\"paused\":false,\"buffering\":false,\"position\":1000,\"duration\":180000}");
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("update", update.getAction());
        assertEquals("Canção", update.getStringExtra("title"));
        service = Robolectric.buildService(MusicControlsService.class, update).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Canção", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Banda", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEMPLATE).contains("MediaStyle"));
        assertEquals("Pausar", notification.actions[1].title.toString());
        assertTrue(shadowOf(service.get()).getLastForegroundNotificationId() == 31);

        command("next");
        assertNotNull(script(activity, "getElementById('musicNext')?.click()"));
        command("previous");
        assertNotNull(script(activity, "getElementById('musicPrev')?.click()"));
        // play clicks the button only if the audio element is paused, so it never toggles a page
        // that is already playing.
        command("play");
        assertNotNull(script(activity, "if(a?.paused)document.getElementById('musicPlayPause')?.click()"));
        int before = TestPage.scripts(activity).size();
        // Only scripts evaluated after the noisy-audio broadcast are searched, so the pause must
        // come from that broadcast.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        TestPage.idle();
        assertTrue(TestPage.scripts(activity).subList(before, TestPage.scripts(activity).size())
                .contains("document.getElementById('musicAudio')?.pause()"));

        // Without updates the service pauses the page and ends itself after 30 s.
        before = TestPage.scripts(activity).size();
        // 31 s runs past the 30 s limit with no updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(TestPage.scripts(activity).subList(before, TestPage.scripts(activity).size())
                .contains("document.getElementById('musicAudio')?.pause()"));
    }

    /**
     * A paused state never starts the controls. A null state stops a running service, and a paused
     * state keeps it updating until the clock passes 300 s.
     */
    @Test public void controlsStopWithoutAudioOrAfterFiveMinutesPaused() {
        answerPoll("{\"title\":\"Canção\",\"paused\":true}");
        assertNull("a pause never starts the controls", shadowOf(app).getNextStartedService());

        answerPoll("{\"title\":\"Canção\",\"paused\":false}");
        service = Robolectric.buildService(MusicControlsService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        answerPoll(null);
        assertNotNull(shadowOf(app).getNextStoppedService());

        answerPoll("{\"title\":\"Canção\",\"paused\":true}");
        assertNull(shadowOf(app).getNextStoppedService());
        assertNotNull("a short pause keeps updating", shadowOf(app).getNextStartedService());
        // 301 s on the system clock passes the five-minute limit, so the next paused answer stops
        // the service while the activity keeps running.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(301));
        answerPoll("{\"title\":\"Canção\",\"paused\":true}");
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(activity.isFinishing());
    }
}
