package com.torvezo.checkpoint;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.torvezo.checkpoint.stubserver.RestServer;
import com.torvezo.checkpoint.utils.ApiResponse;
import com.torvezo.checkpoint.utils.Constants;
import com.torvezo.checkpoint.utils.DbHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test against the stand-in server of stubs/server, started once per sandbox on a free
 * port, with the app's own start (MyApplication.onCreate) done by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static RestServer server;

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            server = RestServer.start(0, "stubs/server/data.json");
        }
        Constants.BASE_URL = server.baseUrl();
    }

    /**
     * Requests still running finish within their own test, whose database is then still open. The
     * sandbox keeps statics between tests while each test gets a new app and database.
     */
    @After
    public void finishRequestsAndForgetSharedHelper() throws Exception {
        requestsDone();
        idle();
        Field field = DbHelper.class.getDeclaredField("dbHelper");
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static MyApplication app() {
        return MyApplication.getInstance();
    }

    /** Logs in as the login screen does, then sets the event as the event selection does. */
    protected static JSONObject signIn(int eventId, String eventName) throws Exception {
        ApiResponse login = ApiResponse.post(Constants.BASE_URL + Constants.ENDPOINT_LOGIN, null,
                "{\"username\":\"crew1\",\"password\":\"secret1\"}");
        JSONObject answer = new JSONObject(login.getJsonResponse());
        app().saveAuthResponse(login.getJsonResponse());
        app().saveToken(answer.getString("token"));
        app().saveAttribute(answer.getInt("id"), answer.getString("name"), answer.getString("description"), answer.getString("username"));
        ApiResponse patch = ApiResponse.post(Constants.BASE_URL + Constants.ENDPOINT_PATCH_EVENT, answer.getString("token"),
                "{\"event_id\":" + eventId + "}");
        assertTrue(patch.getStatusCode() == 200);
        app().saveLastEvent(eventId, eventName);
        return answer;
    }

    /**
     * Points the app at a server that counts its requests and, once `answer` is open, answers each
     * with status 500 and no body.
     */
    protected static HttpServer bodilessErrors(AtomicInteger requests, CountDownLatch answer) throws IOException {
        HttpServer errors = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        errors.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        errors.start();
        Constants.BASE_URL = "http://127.0.0.1:" + errors.getAddress().getPort() + "/";
        return errors;
    }

    /** Waits until no request of the app is running or queued. */
    protected static void requestsDone() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock, which runs the scheduled jobs that fall due. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets background requests finish and their results reach the main thread. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met in 10 s", condition.getAsBoolean());
    }

    protected static int count(String sql, String... args) {
        Cursor cursor = app().getHelper().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    protected static String text(String sql, String... args) {
        Cursor cursor = app().getHelper().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Measures and lays the list out on a 480 x 800 screen, which binds its visible rows. */
    protected static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The radio as Robolectric stands in for it: every running LE scan sees the device. */
    protected static void sight(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice(address), -60, new byte[0]);
        }
    }
}
