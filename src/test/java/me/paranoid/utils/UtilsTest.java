/*
 * Checks the utils helpers under Robolectric. It covers HttpHelper's form post, reply and progress
 * reporting, both against a local HttpServer and against a port with nothing listening. It also
 * covers utils.dialog's HTML text, link spans and optional neutral button, MessageDialog's title,
 * items and click hooks, and utils.log's tag together with utils.wifi_ip.
 */
package me.paranoid.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** Posts the form to url; returns the status, the body and every progress call in order. */
    static List<Object> post(String url, HashMap<String, String> form) throws InterruptedException {
        final List<Object> got = new ArrayList<Object>();
        new HttpHelper(url, form, new HttpHelper.HttpRequestListener() {
            public void onRequestCompleted(int statusCode, byte[] output) {
                // Completion inserts at the front, body first and then status, so the list reads
                // status, body, then the progress arrays in the order they were appended.
                got.add(0, output);
                got.add(0, statusCode);
            }

            public void onDataReceived(long bytesReadSinceLastCall, long totalBytesRead, long contentLength) {
                got.add(new long[] {bytesReadSinceLastCall, totalBytesRead, contentLength});
            }
        }).execute();
        // Stops once an Integer is at index 0, which only the completion callback puts there,
        // since progress entries are long arrays.
        for (int i = 0; i < 100 && (got.isEmpty() || !(got.get(0) instanceof Integer)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got;
    }

    @Test
    public void httpHelperPostsFormAndReportsProgress() throws Exception {
        // A 1300-byte body of one repeated byte gives the progress checks a known total.
        final byte[] reply = new byte[1300];
        Arrays.fill(reply, (byte) 'x');
        final String[] form = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            form[0] = new String(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("name", "a b");
            List<Object> got = post("http://127.0.0.1:" + server.getAddress().getPort() + "/", fields);
            // The space in a b must arrive as +, as form URL encoding requires.
            assertEquals("name=a+b", form[0]);
            assertEquals(200, got.get(0));
            assertArrayEquals(reply, (byte[]) got.get(1));
            long total = 0;
            for (Object progress : got.subList(2, got.size())) {
                long[] p = (long[]) progress;
                total += p[0];
                // Each call must carry its own chunk size, the running total and the full length;
                // e.g. chunks of 1024 and 276 give {1024,1024,1300} then {276,1300,1300}.
                assertArrayEquals(new long[] {p[0], total, reply.length}, p);
            }
            // The chunk sizes must add up to the whole body, so no bytes go unreported.
            assertEquals(reply.length, total);
        } finally {
            server.stop(0);
        }

        // Binding port 0 and closing at once leaves a loopback port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        List<Object> refused = post("http://127.0.0.1:" + closed.getLocalPort() + "/", null);
        // A refused connection must report status -1 with a null body and no progress calls, since
        // the list holds exactly those two entries.
        assertEquals(Arrays.asList(-1, null), refused);
    }

    @Test
    public void dialogShowsHtmlWithLinksAndSecondButtonOnlyWithListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        utils.dialog(activity, "Title", "<b>Help</b> at http://forum.gesture-app.example/", "OK", null, "More", (d, w) -> { }, null, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        CharSequence text = ((TextView) shadowOf(dialog).getView()).getText();
        // The bold tag is rendered away, leaving its text, and the address in the text becomes a
        // URLSpan.
        assertEquals("Help at http://forum.gesture-app.example/", text.toString());
        URLSpan[] links = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
        assertEquals("http://forum.gesture-app.example/", links[0].getURL());
        assertEquals("More", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        utils.dialog(activity, "Plain", "text", "OK", null, "More", null, null, null);
        // The same call without the neutral listener still has a More button, but it is hidden.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void messageDialogShowsTitleAndReportsClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> clicks = new ArrayList<String>();
        MessageDialog message = new MessageDialog(activity, "Choose") {
            protected void positiveClick() {
                clicks.add("OK");
            }

            protected void negativeClick() {
                clicks.add("Cancel");
            }

            public void onClick(android.content.DialogInterface dialog, int position) {
                clicks.add("item " + position);
            }
        };
        message.setItems();
        message.show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose", shadowOf(dialog).getTitle());
        // setItems with no arguments must put def at index 1, and clicking that item reaches
        // onClick with position 1.
        assertEquals("def", shadowOf(dialog).getItems()[1]);
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Showing the dialog again after the positive click brings the buttons back so the
        // negative one can be pressed; idling lets any posted click handling finish before the
        // order is checked.
        message.show();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("item 1", "OK", "Cancel"), clicks);
    }

    @Test
    public void logTagsCallerAndWifiIpIsDotted() throws Exception {
        utils.log("hello");
        // The tag is built from the calling class, here UtilsTest, and the message must end with
        // the text right after a closing bracket.
        assertTrue(ShadowLog.getLogsForTag("app.example_UtilsTest").get(0).msg.endsWith("] hello"));

        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.1.2.3"));
        shadowOf(wifi).setConnectionInfo(info);
        // With Wi-Fi enabled the address comes back in dotted form; with it disabled wifi_ip
        // returns null even though the connection info is still set.
        wifi.setWifiEnabled(true);
        assertEquals("10.1.2.3", utils.wifi_ip(context));
        wifi.setWifiEnabled(false);
        assertNull(utils.wifi_ip(context));
    }
}
