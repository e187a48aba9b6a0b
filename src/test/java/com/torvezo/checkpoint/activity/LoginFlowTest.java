/*
 * Covers the app's entry path: the splash routing by stored token and event, and its single
 * permission request. It also covers login checks and what a good login stores, the event
 * selection chain that loads locations and participants and opens the main screen, answers of 500
 * without a body, and back on event selection.
 */
package com.torvezo.checkpoint.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;
import com.torvezo.checkpoint.AppTestBase;
import com.torvezo.checkpoint.MainActivity;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginFlowTest extends AppTestBase {

    /** Builds the splash with what is stored and returns the screen it routes to after 5 s. */
    private static Class<?> splashRoute() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 4.9 s the splash is still open and at 5.1 s it is finishing, so routing happens
        // between the two.
        advance(4900);
        assertFalse(splash.isFinishing());
        advance(200);
        assertTrue(splash.isFinishing());
        // Before routing, the splash asks the system for permissions: skip those requests.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Intents outside the app's package are the permission requests; the first one inside it
        // is the route, or null if there is none.
        while (next != null && !next.getComponent().getPackageName().equals(splash.getPackageName())) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next == null ? null : classOf(next);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class name that doesn't load fails the test instead of being returned.
            throw new AssertionError(e);
        }
    }

    @Test
    public void splashRoutesByStoredTokenAndEvent() {
        // Each call builds a new splash from the stored state: nothing gives Login, a token alone
        // gives event selection, and a token plus an event gives Main.
        assertEquals(LoginActivity.class, splashRoute());
        app().saveToken("a-token");
        assertEquals(SelectEventActivity.class, splashRoute());
        app().saveLastEvent(1, "City Marathon 2026");
        assertEquals(MainActivity.class, splashRoute());
    }

    @Test
    public void splashAsksForAllMissingPermissionsInOneRequest() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // All three missing permissions go out in one request, in this order.
        assertEquals(Arrays.asList(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions));
    }

    private static LoginActivity submit(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(com.torvezo.checkpoint.R.id.editTextUsername)).setText(username);
        ((EditText) login.findViewById(com.torvezo.checkpoint.R.id.editTextPassword)).setText(password);
        login.findViewById(com.torvezo.checkpoint.R.id.buttonLogin).performClick();
        return login;
    }

    @Test
    public void loginRefusesEmptyAndWrongAndStoresGoodCredentials() throws Exception {
        // An empty password only shows a toast: the progress dialog is not shown.
        LoginActivity empty = submit("crew1", "");
        assertEquals("Username and password are required", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.dialog.isShowing());

        LoginActivity wrong = submit("crew1", "wrong");
        // A wrong password shows the server's refusal as a toast, keeps the screen open and stores
        // no token.
        waitUntil(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wrong.isFinishing());
        assertEquals("", app().getToken());

        LoginActivity good = submit("crew1", "secret1");
        waitUntil(good::isFinishing);
        assertEquals(SelectEventActivity.class, classOf(shadowOf(good).getNextStartedActivity()));
        assertFalse(app().getToken().isEmpty());
        // Crew id, name and username come from the login answer, and the answer is also stored
        // whole, with its two roles.
        assertEquals(7, app().getCrewId());
        assertEquals("Andi Pratama", app().getCrewName());
        assertEquals("crew1", app().getCrewUsername());
        assertEquals(2, new JSONObject(app().getAuthResponse()).getJSONArray("roles").length());
    }

    @Test
    public void eventChainFillsLocationsAndParticipantsThenOpensMain() throws Exception {
        signIn(1, "City Marathon 2026");
        // Clearing the event makes the selection screen start without one.
        app().saveLastEvent(-1, "");
        SelectEventActivity select = Robolectric.buildActivity(SelectEventActivity.class).setup().get();
        Spinner spinner = select.findViewById(com.torvezo.checkpoint.R.id.spinnerEvent);
        assertEquals(2, spinner.getAdapter().getCount());
        spinner.setSelection(1);
        // Position 1 gives item id 2, so the item id is the event id and not the position.
        assertEquals(2, spinner.getSelectedItemId());

        select.findViewById(com.torvezo.checkpoint.R.id.buttonContinue).performClick();
        waitUntil(select::isFinishing);
        assertEquals(MainActivity.class, classOf(shadowOf(select).getNextStartedActivity()));
        assertEquals(2, app().getEventId());
        assertEquals("Mountain Relay 2026", app().getEventName());
        // Continuing stores the second event's three locations and its participants.
        assertEquals(3, count("SELECT COUNT(*) FROM locations"));
        // The relay pair of group 7 is one participant with bib 0007; the solo runner keeps his.
        assertEquals(2, count("SELECT COUNT(*) FROM participants"));
        assertEquals(1, count("SELECT COUNT(*) FROM participants WHERE bib='0007'"));
        assertEquals(1, count("SELECT COUNT(*) FROM participants WHERE bib='203'"));
    }

    @Test
    public void errorsWithoutBodyAreRefusalsOnLoginAndEventSelection() throws Exception {
        signIn(1, "City Marathon 2026");
        app().saveLastEvent(-1, "");
        SelectEventActivity select = Robolectric.buildActivity(SelectEventActivity.class).setup().get();
        // With a latch count of 0, every request to the new base URL is answered at once with 500
        // and no body.
        HttpServer errors = bodilessErrors(new AtomicInteger(), new CountDownLatch(0));
        select.findViewById(com.torvezo.checkpoint.R.id.buttonContinue).performClick();
        // The test waits until the 500 is logged; the screen must stay open afterwards.
        waitUntil(() -> ShadowLog.getLogsForTag("ApiResponse").stream().anyMatch(log -> log.msg.startsWith("Status Code : 500")));
        assertFalse(select.isFinishing());

        submit("crew1", "secret1");
        // A 500 without a body on login shows "Login failed", not the wrong-credentials message.
        waitUntil(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
        errors.stop(0);
    }

    @Test
    public void backOnEventSelectionAsksBeforeExiting() {
        Activity select = Robolectric.buildActivity(SelectEventActivity.class).setup().get();
        select.onBackPressed();
        // Back shows a confirmation dialog and leaves the screen open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(select.isFinishing());
    }
}
