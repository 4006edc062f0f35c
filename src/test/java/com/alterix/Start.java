package com.alterix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start (README): runs the app from its manifest under Robolectric, then plays its JavaScript
 * side from the file -Dscript names, one call of the module im a line (`joinRoom 1001 lobby`,
 * `sendRoomMsg 1 1 "hello there" "" 0`, `wait 5`), printing each result and each event.
 * -DdeviceId is the phone's device id. The test command never runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    @Test
    public void start() throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(System.getProperty("deviceId", "000000000000000"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactApplicationContext js = ((ReactApplication) activity.getApplication()).getReactNativeHost()
                .getReactApplicationContext();
        js.setJsListener((name, data) -> System.out.println("event " + name + " " + data));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            List<String> words = new ArrayList<>();
            Matcher matcher = WORD.matcher(line);
            while (matcher.find()) {
                words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            }
            if (words.isEmpty()) {
                continue;
            }
            String method = words.remove(0);
            if (method.equals("wait")) {
                Thread.sleep(Long.parseLong(words.get(0)) * 1000);
            } else {
                try {
                    System.out.println(method + " -> " + js.callMethod("im", method, words));
                } catch (Exception e) {
                    System.out.println(method + " -> " + e);
                }
            }
        }
    }
}
