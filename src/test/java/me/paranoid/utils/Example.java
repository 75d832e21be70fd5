/*
 * Starts a JDK HttpServer that answers with the request body it received and posts a one-field
 * form to it through HttpHelper. It polls until the completion callback sets a flag, then builds
 * an activity, shows a MessageDialog subclass and prints the dialog's title, items and
 * positive-button text.
 */
package me.paranoid.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The libraries' example: posts a form with HttpHelper to a server on 127.0.0.1, then shows a
 * MessageDialog with its items. Run with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void example() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reports back when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = ("Thanks, got " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();

        HashMap<String, String> form = new HashMap<String, String>();
        form.put("user", "demo");
        // A one-element array lets the anonymous listener set the flag, since a captured local
        // must be effectively final.
        final boolean[] done = {false};
        new HttpHelper("http://127.0.0.1:" + server.getAddress().getPort() + "/", form, new HttpHelper.HttpRequestListener() {
            public void onDataReceived(long bytesReadSinceLastCall, long totalBytesRead, long contentLength) {
                System.out.println("progress: " + totalBytesRead + " of " + contentLength + " bytes");
            }

            public void onRequestCompleted(int statusCode, byte[] output) {
                System.out.println("reply: " + statusCode + " " + (output == null ? null : new String(output)));
                done[0] = true;
            }
        }).execute();
        // Idling the main looper lets queued callbacks run; the loop gives up after 100 rounds of
        // 100 ms, about 10 seconds.
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageDialog dialog = new MessageDialog(activity, "Pick one") {
        };
        dialog.setItems();
        dialog.show();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(shown).getTitle() + " " + String.join(", ", shadowOf(shown).getItems())
                + " [" + shown.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
    }
}
