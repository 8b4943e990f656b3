// The start: does the host's part and no more. It runs the app under Robolectric, creates
// MainActivity, sends each method call given on the command line as the Dart side would, keeps
// Android's clock and main looper moving while it waits, and prints each reply.
//
// Usage: host.Host [--ssid NAME] [--printer NAME,MAC] [--transport spp|ble|usb] [--out DIR]
//                  [--wait SECONDS] CHANNEL METHOD JSON [CHANNEL METHOD JSON ...]
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.symevan.gs25store.manager.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {

    /** The reply to one method call, printed as the Dart side would see it. */
    public static final class Reply implements MethodChannel.Result {
        private volatile String text = null;

        @Override
        public void success(Object result) {
            text = String.valueOf(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // errorDetails is dropped, though the Dart side would get it as the
            // PlatformException's details.
            text = "error " + errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            text = "notImplemented";
        }

        public String text() {
            return text;
        }
    }

    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the arguments go by a property.
        System.setProperty("host.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File out = new File("target/labels");
        String printer = null;
        String transport = "spp";
        long waitMillis = 60000;
        List<String> calls = new ArrayList<>();
        String[] arguments = System.getProperty("host.args", "").split("\n");
        for (int i = 0; i < arguments.length; i++) {
            switch (arguments[i]) {
                case "--ssid": setWifiSsid(arguments[++i]); break;
                case "--printer": printer = arguments[++i]; break;
                case "--transport": transport = arguments[++i]; break;
                case "--out": out = new File(arguments[++i]); break;
                case "--wait": waitMillis = Long.parseLong(arguments[++i]) * 1000; break;
                default: calls.add(arguments[i]);
            }
        }
        LabelPrinterDevice device = printer == null ? null
                : LabelPrinterDevice.attach(transport, printer.split(",")[0], printer.split(",")[1], out);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        for (int i = 0; i + 2 < calls.size(); i += 3) {
            String reply = send(messenger, calls.get(i), calls.get(i + 1), toMap(new JSONObject(calls.get(i + 2))), waitMillis);
            System.out.println(calls.get(i) + "/" + calls.get(i + 1) + " -> " + (reply == null ? "(no reply)" : reply));
        }
        controller.destroy();
        if (device != null) {
            for (File label : device.labels()) {
                System.out.println("printed " + label.getPath());
            }
            device.close();
        }
    }

    /** Sends one method call and keeps the app running until it replies or the wait ends. */
    public static String send(BinaryMessenger messenger, String channel, String method, Object args, long waitMillis) {
        Reply reply = new Reply();
        messenger.send(channel, new MethodCall(method, args), reply);
        pumpUntil(() -> reply.text() != null, waitMillis);
        return reply.text();
    }

    /** Keeps the app running until done holds or the wait ends. */
    public static void pumpUntil(BooleanSupplier done, long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            pump();
        }
    }

    /** One step of the host: Android's clock moves 10 ms and the main looper runs what is due. */
    public static void pump() {
        // Android's clock moves only in these 10 ms steps, not with wall time as on a device,
        // while the limit in pumpUntil counts wall time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The Wi-Fi network the device is connected to. */
    public static void setWifiSsid(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build();
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values go in as org.json gives them: nested objects and arrays stay JSONObject and
            // JSONArray, and null arrives as JSONObject.NULL, where Flutter's standard codec would
            // hand the app Maps, Lists and null.
            map.put(key, json.get(key));
        }
        return map;
    }
}
