/*
 * Runs the update check against a local release server: a newer tag shows the update text, the
 * current version shows up to date, and a stopped server shows the error text.
 */
package io.meltano.hyperdesktop;

import static io.meltano.hyperdesktop.SettingsAppTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import releases.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test public void updateCheckComparesTheLatestTag() throws Throwable {
        // Port 0 lets the system pick a free port; the URL is built from the one actually bound.
        HttpServer server = ReleaseServer.start(0, "v1.12.15");
        String api = "http://127.0.0.1:" + server.getAddress().getPort() + "/repos/x/y/releases/latest";
        try {
            System.setProperty("hyperdesktop.releases_api", api);
            SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals("Update available: v1.12.15. Tap to open.", waitForText(a, "Update available"));
            server.stop(0);
            server = ReleaseServer.start(0, "1.12.14");
            // Only the port in the URL changes, pointing the check at the second server.
            System.setProperty("hyperdesktop.releases_api", api.replaceFirst(":\\d+/",
                    ":" + server.getAddress().getPort() + "/"));
            a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals("Version 1.12.14 is up to date.", waitForText(a, "Version"));
        } finally {
            // Stops whichever server is current, even when an assertion fails.
            server.stop(0);
        }
        // The server is down: the error text.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(waitForText(a, a.getString(R.string.updates_error)));
        System.clearProperty("hyperdesktop.releases_api");
    }
}
