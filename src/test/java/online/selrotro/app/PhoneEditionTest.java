/*
 * Checks the phone edition's start under Robolectric. The activity loads the home page without
 * waiting for an update check, and the user agent ends with the app version tokens. After a page
 * load, one evaluated script holds the bundled logo asset as a base64 PNG data URI.
 */
package online.selrotro.app;

import static online.selrotro.app.TestPage.HOME;
import static online.selrotro.app.TestPage.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.InputStream;

import online.selrotro.stubs.VarsRunner;
import online.selrotro.stubs.server.StandInServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The phone edition starts the page at once and puts the premium logo in it. */
@RunWith(VarsRunner.Phone.class)
public class PhoneEditionTest {
    @Test public void phoneLoadsTheAppAtOnceAndBrandsTrustedPages() throws Exception {
        StandInServer server = TestPage.server();
        MainActivity activity = TestPage.open();
        assertEquals("online.selrotro.app.premium", activity.getPackageName());
        assertEquals(HOME, web(activity).getUrl());
        assertTrue(server.requests("/api/app/android/tv/update").isEmpty());
        assertTrue(web(activity).getSettings().getUserAgentString().endsWith(" VARSApp/1.1.37 VARSCode/12"));

        TestPage.load(activity, HOME);
        byte[] logo;
        try (InputStream in = activity.getAssets().open("selrotro-premium-logo.png")) { logo = in.readAllBytes(); }
        // quote turns the data URI into a JavaScript string literal, so the search matches the
        // exact assignment text.
        String dataUri = JSONObject.quote("data:image/png;base64," + Base64.encodeToString(logo, Base64.NO_WRAP));
        assertTrue(TestPage.script(activity, "const logo=" + dataUri + ";") != null);
    }
}
