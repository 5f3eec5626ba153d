/*
 * Runs the app under Robolectric as a scripted session. Each line of standard input names a host
 * action: a Firebase token or push, a Dart channel call, a notification tap, a lifecycle change, a
 * click, a permission answer, a wait, or a packet from the call's far end. After each action,
 * report prints every new effect. The controllers main and call, together with the flags
 * background and covered, track which screen is in front, so that lifecycle commands reach the
 * right activity and MainActivity is paused or resumed around the call screen. The seen set and
 * the counters let each report print only what is new since the previous one.
 */
package com.zenrilio.smartapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrilio.smartapp.firebase.VoipFirebaseMessagingService;
import com.zenrilio.smartapp.voip.IncomingCallActivity;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import server.WebService;

/**
 * The start example (README): runs the app under Robolectric with the stand-ins on loopback, does
 * the hosts' part for each line of standard input, then prints what the app did. Not run by
 * mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener set in run; playersSeen indexes the first entry not yet
     * reported.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Holds notifications, "delivered <id>" strings and device JSON texts already printed, so each
     * is printed once.
     */
    private final Set<Object> seen = new HashSet<>();
    /**
     * Total bytes written to AudioTracks, as counted by the listener set in run; report compares
     * it with audioSeen.
     */
    private final AtomicInteger audioWritten = new AtomicInteger();
    private ActivityController<MainActivity> main;
    /**
     * Non-null only while an IncomingCallActivity is open; front() prefers it.
     */
    private ActivityController<IncomingCallActivity> call;
    /** Whether the user left the screen in front; whether the call screen covers MainActivity. */
    private boolean background, covered;
    private FarEnd far;
    private Notification latest;
    private WebService web;
    /**
     * How far into each list the previous report has already printed.
     */
    private int sentSeen, farSeen, playersSeen, audioSeen;

    @Test
    public void run() throws Exception {
        web = AppHost.web();
        AppHost.relay();
        AppHost.device();
        // Any data source without registered info gets a 1000 ms duration, so players on URIs not
        // listed in advance can still be created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> audioWritten.addAndGet(audio.length));
        // Runs after the device setup and before the first launch, so the plugin and application
        // statics start empty.
        AppHost.freshProcess();
        launch(null);
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Blank lines and lines starting with # are skipped without a report.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 2 keeps the rest of the line, JSON included, as one argument; for
            // example, push {"f":"2"} gives command push and rest {"f":"2"}.
            String[] words = line.trim().split(" ", 2);
            // A failing command is printed and the session goes on; report still runs for it.
            try {
                handle(words[0], words.length > 1 ? words[1] : "");
            } catch (Exception e) {
                System.out.println("  error: " + e);
            }
            report();
        }
    }

    /**
     * main is now a new activity whose messenger keeps its own list of sent calls, so sentSeen
     * starts again at zero.
     */
    private void launch(Bundle notification) {
        main = AppHost.launch(notification);
        sentSeen = 0;
        background = false;
        System.out.println("  launched MainActivity" + (notification == null ? "" : " with NOTIFICATION " + notification));
    }

    /**
     * The call screen, while open, is the activity in front.
     */
    private ActivityController<? extends Activity> front() {
        return call != null ? call : main;
    }

    private void handle(String command, String rest) throws Exception {
        switch (command) {
            case "start":
                // start simulates a cold start from a notification: it stops the front activity,
                // destroys MainActivity, clears the process statics, and relaunches with the
                // JSON's fields as string entries of the NOTIFICATION bundle.
                front().pause().stop();
                main.destroy();
                AppHost.freshProcess();
                Bundle bundle = new Bundle();
                strings(new JSONObject(rest)).forEach(bundle::putString);
                launch(bundle);
                break;
            case "dart":
                // The form is "channel method [json]", for example dart sound_player play
                // {"soundName":"chime"}; a channel without a colon gets the plugin:oryx: prefix.
                String[] words = rest.split(" ", 3);
                Map<String, Object> arguments = null;
                if (words.length > 2) {
                    JSONObject json = new JSONObject(words[2]);
                    arguments = new HashMap<>();
                    for (String key : iterable(json)) {
                        arguments.put(key, json.get(key));
                    }
                }
                Answer answer = new Answer();
                main.get().getMessenger().call(words[0].contains(":") ? words[0] : "plugin:oryx:" + words[0],
                        words[1], arguments, answer);
                // notImplemented and error are checked before answered, because neither of them
                // sets answered.
                System.out.println("  answer: " + (answer.notImplemented ? "notImplemented"
                        : answer.error != null ? "error " + answer.error : answer.answered ? answer.value : "none"));
                // A reply map carrying a uuid means a call was set up, so a far end is opened for
                // that call id.
                if (answer.value instanceof Map && ((Map<?, ?>) answer.value).get("uuid") != null) {
                    farEndOf(((Map<?, ?>) answer.value).get("uuid").toString());
                }
                break;
            case "token":
                // Each token or push goes to a freshly set-up service instance.
                Robolectric.setupService(VoipFirebaseMessagingService.class).onNewToken(rest);
                break;
            case "push":
                Map<String, String> data = strings(new JSONObject(rest));
                Robolectric.setupService(VoipFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
                // Type "5" is a call push, so a far end is opened on its uuid.
                if ("5".equals(data.get("f"))) {
                    farEndOf(data.get("uuid"));
                }
                // Each scheduled alarm is fired once its trigger time has passed in real time; for
                // example, an alarm 1000 ms ahead makes the loop sleep about that long first.
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                for (ShadowAlarmManager.ScheduledAlarm alarm; (alarm = alarms.peekNextScheduledAlarm()) != null; ) {
                    Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis()));
                    alarms.fireAlarm(alarm);
                    System.out.println("  alarm fired");
                }
                break;
            case "tap-notification":
                // This is the content intent of the newest notification a report printed; the
                // activity it starts is opened by the next report.
                latest.contentIntent.send();
                break;
            case "background":
                front().pause().stop();
                background = true;
                break;
            case "foreground":
                front().restart().resume();
                background = false;
                break;
            case "click":
                Activity activity = front().get();
                // rest is a view id's resource name, resolved at run time in the front activity's
                // package.
                activity.findViewById(activity.getResources().getIdentifier(rest, "id", activity.getPackageName())).performClick();
                break;
            case "permission":
                // Only "yes" grants RECORD_AUDIO, and it does so before the callback so the app's
                // own check sees it. The answer goes to the front activity's last request as a
                // single result code.
                boolean yes = rest.equals("yes");
                if (yes) {
                    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
                }
                ShadowActivity.PermissionsRequest request = shadowOf(front().get()).getLastRequestedPermission();
                front().get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[] {yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                break;
            case "wait":
                AppHost.pass(Long.parseLong(rest));
                break;
            case "far":
                String[] packet = rest.split(" ", 2);
                // For example, "far 4 hello" sends operation 4 with the text hello to the far end
                // of the current call.
                far.send(Integer.parseInt(packet[0]), packet.length > 1 ? packet[1] : "");
                break;
            default:
                System.out.println("  unknown command: " + command);
        }
    }

    /** Lets background work land, opens the activities the app started, then prints what it did. */
    private void report() throws Exception {
        // 400 ms of both real and looper time lets background threads and posted work finish
        // before anything is read.
        AppHost.pass(400);
        // Started intents are taken off the queue one at a time and opened, so a call screen the
        // app starts actually runs.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("  started: " + intent + " " + intent.getExtras());
            open(intent);
        }
        // A call screen that finished on its own is torn down. MainActivity resumes only if the
        // call screen had covered it; otherwise the app was behind it in the background.
        if (call != null && call.get().isFinishing()) {
            call.pause().stop().destroy();
            call = null;
            System.out.println("  closed IncomingCallActivity");
            if (covered) {
                main.restart().resume();
            }
            background = !covered;
        }
        // The list holds the calls made to Dart from index sentSeen on; adding its size keeps the
        // next report from repeating them.
        List<MethodCall> sent = main.get().getMessenger().sent(sentSeen);
        sentSeen += sent.size();
        for (MethodCall methodCall : sent) {
            System.out.println("  dart <- " + methodCall.method + " " + methodCall.arguments);
        }
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // add returns false for a notification already printed; the newest new one becomes
            // latest, for tap-notification.
            if (seen.add(notification)) {
                latest = notification;
                System.out.println("  notification: " + notification.getChannelId() + " | "
                        + notification.extras.get(Notification.EXTRA_TITLE) + " | " + notification.extras.get(Notification.EXTRA_TEXT));
            }
        }
        // playersSeen ends at the list's size, so the next report starts with the first new
        // player.
        for (; playersSeen < players.size(); playersSeen++) {
            System.out.println("  sound: " + players.get(playersSeen).getSourceUri() + " " + players.get(playersSeen).getState());
        }
        if (audioWritten.get() != audioSeen) {
            audioSeen = audioWritten.get();
            System.out.println("  audio played: " + audioSeen + " bytes");
        }
        List<String> texts = new ArrayList<>();
        // Collects the texts of the shown TextViews of the front activity, in view-tree order.
        collectTexts(front().get().getWindow().getDecorView(), texts);
        System.out.println("  screen: " + front().get().getClass().getSimpleName() + (background ? " (background)" : "") + " " + texts);
        if (far != null) {
            int audio = 0;
            StringBuilder received = new StringBuilder();
            // Packets of operation 2 (audio) are only counted, not printed; for example, one 4
            // "ok" and three audio packets print: far end received: 4 "ok" 2 x3.
            for (; farSeen < far.received.size(); farSeen++) {
                Object[] packet = far.received.get(farSeen);
                if ((int) packet[0] == 2) {
                    audio++;
                } else {
                    received.append(" ").append(packet[0]).append(" \"").append(new String((byte[]) packet[1])).append("\"");
                }
            }
            if (received.length() > 0 || audio > 0) {
                System.out.println("  far end received:" + received + (audio > 0 ? " 2 x" + audio : ""));
            }
        }
        // The "delivered " prefix keeps these ids from matching other entries in seen.
        for (String id : web.delivered()) {
            if (seen.add("delivered " + id)) {
                System.out.println("  web service: delivered " + id);
            }
        }
        // The whole JSON text is the key, so a device prints again whenever its registration
        // changes.
        for (JSONObject device : web.devices().values()) {
            if (seen.add(device.toString())) {
                System.out.println("  web service: device " + device);
            }
        }
    }

    /** The far end of a new call; the last call's closes. */
    private void farEndOf(String callId) throws Exception {
        if (far != null) {
            far.close();
        }
        far = new FarEnd(callId);
        farSeen = 0;
    }

    private void open(Intent intent) {
        // An intent without a component matches neither branch below and is only printed.
        String target = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (target.equals(IncomingCallActivity.class.getName())) {
            // covered is true when MainActivity was in front as the call screen arrives; only then
            // is MainActivity paused, and later stopped or resumed.
            covered = !background;
            if (covered) {
                main.pause();
            }
            // The call screen is only created first, so that one which calls finish during
            // onCreate can be destroyed at once and MainActivity resumed if it was paused for it.
            call = Robolectric.buildActivity(IncomingCallActivity.class, intent).create();
            if (call.get().isFinishing()) {
                call.destroy();
                call = null;
                System.out.println("  IncomingCallActivity closed at once");
                if (covered) {
                    main.resume();
                }
            } else {
                // Otherwise the rest of the lifecycle brings the call screen to the front, and the
                // app counts as in the foreground.
                call.start().postCreate(null).resume().visible();
                if (covered) {
                    main.stop();
                }
                background = false;
            }
        } else if (target.equals(MainActivity.class.getName())) {
            // A backgrounded MainActivity is brought back first, then the intent is delivered to
            // the same instance through newIntent.
            if (background) {
                main.restart().resume();
                background = false;
            }
            main.newIntent(intent);
        }
    }

    /**
     * Walks the tree depth first; isShown is false if the view or any ancestor is hidden.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Each value is read with getString, so JSON numbers become their text; for example, {"f":5}
     * gives "5".
     */
    private static Map<String, String> strings(JSONObject json) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String key : iterable(json)) {
            map.put(key, json.getString(key));
        }
        return map;
    }

    /**
     * keys returns a one-shot iterator; the lambda makes a fresh one for each for-each loop.
     */
    private static Iterable<String> iterable(JSONObject json) {
        return json::keys;
    }
}
