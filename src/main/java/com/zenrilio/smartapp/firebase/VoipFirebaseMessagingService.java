/*
 * Handles Firebase Cloud Messaging pushes and token refreshes for the app. The numeric "f" field
 * of each data message picks the path. Type 5 schedules a broadcast to IncomingCallReceiver
 * through AlarmManager. Other types may add a sound from Flutter's shared preferences, report
 * delivery to the backend, and then either forward the data to VoipPushNotificationPlugin (when
 * the app is in the foreground and a plugin instance exists) or post a system notification on a
 * per-type channel. Token refreshes are posted to the backend on a worker thread along with the
 * device's ANDROID_ID.
 */
package com.zenrilio.smartapp.firebase;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrilio.smartapp.MainActivity;
import com.zenrilio.smartapp.ZenriLioApplication;
import com.zenrilio.smartapp.voip.IncomingCallReceiver;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class VoipFirebaseMessagingService extends FirebaseMessagingService {

    private final static String TAG = "VoipFirebaseMsgService";
    private static final String LIST_IDENTIFIER = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu";
    /**
     * Maps each "f" message type to its channel settings. It is static, so each construction of
     * the service puts the same keys again and replaces the earlier entries.
     */
    private static final HashMap<Integer, ChannelConfig> Channels = new HashMap<>();

    /**
     * Channel settings for one message type; id serves both as the Android channel id and as the
     * channel passed to NotificationCompat.Builder, while name and description are what the user
     * sees in system settings.
     */
    private class ChannelConfig {
        private String id;
        private String name;
        private String description;
        private String defaultTone;

        public ChannelConfig(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDefaultTone() {
            return defaultTone;
        }

        public void setDefaultTone(String defaultTone) {
            this.defaultTone = defaultTone;
        }
    }

    /**
     * Keys 0 to 5 match the "f" values; key 5 never reaches createNotification because
     * onMessageReceived sends type 5 to handleVoipNotification first.
     */
    public VoipFirebaseMessagingService() {
        Channels.put(0, new ChannelConfig("InfoMessage","Information Messages","Information messages"));
        Channels.put(1, new ChannelConfig("AlarmActivationMessage","Alarm Activation Messages","Alarm panel activation messages"));
        Channels.put(2, new ChannelConfig("AlarmInfoMessages","Alarm Info Messages","Alarm panel info messages"));
        Channels.put(3, new ChannelConfig("ProfileUpdates","Site Updates","Site update messages"));
        Channels.put(4, new ChannelConfig("AlarmTest","Alarm Test Messages","Alarm test messages"));
        Channels.put(5, new ChannelConfig("VoipCall","Voip Calls","Incoming voip calls"));
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.d(TAG, "Device Id to update: " + deviceId);

        String packageName = "";
        PackageManager pm = getPackageManager();
        try {
            packageName = pm.getPackageInfo(getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sendRegistrationToServer(packageName, deviceId, token);
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Log.i("Voip","onMessageReceived");
        Map<String, String> data = remoteMessage.getData();

        // "f" is required; a missing or non-numeric value makes Integer.parseInt throw and the
        // message is dropped.
        int messageType = Integer.parseInt(data.get("f"));

        // Type 5 returns before informDelivery, so call pushes are not reported to
        // message/delivered.
        if(messageType == 5) {
            handleVoipNotification(data);
            return;
        } else {
            // Type 1 reads the "flutter.Alarm" preference and every other type reads
            // "flutter.Message"; an empty result leaves any "sound" sent in the payload unchanged.
            String soundTone = getNotificationSound(messageType);
            if(soundTone != null && !soundTone.isEmpty()) {
                data.put("sound", soundTone);
            }
        }

        // "b" is the message id; it goes into the delivery URL and later becomes the notification
        // id, so it must parse as an int.
        String id = data.get("b");
        informDelivery(id);
        // When forwarded to the plugin, no system notification is posted.
        if (ZenriLioApplication.isInForeground() && VoipPushNotificationPlugin.getInstance() != null)
            VoipPushNotificationPlugin.forwardNotification(data);
        else
            createNotification(data, messageType, id);
    }

    /**
     * Delivers the call details one second later with an exact RTC_WAKEUP alarm so the receiver
     * runs even if the device is asleep. The fixed request code 1234 with FLAG_UPDATE_CURRENT
     * means a second call before the alarm fires refreshes the extras of the same PendingIntent
     * and replaces the pending alarm.
     */
    private void handleVoipNotification(Map<String, String> data) {
        Intent intent = new Intent(this, IncomingCallReceiver.class);
        intent.putExtra("type", "incoming");
        intent.putExtra("uuid", data.get("uuid"));
        intent.putExtra("mobileNumber", data.get("number"));
        intent.putExtra("name", data.get("name"));
        intent.putExtra("ipAddress", data.get("ipAddress"));
        // "port" is parsed here so the receiver gets an int extra; a non-numeric value throws
        // before the alarm is set.
        intent.putExtra("port", Integer.parseInt(data.get("port")));
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1234, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Set exact timing for notification when device is asleep.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
        Log.i("Voip","handleVoipNotification");
    }


    /**
     * Reports receipt to the backend with a GET on a new thread; the response body is ignored and
     * exceptions are only printed.
     */
    private void informDelivery(final String messageID) {

        final String uri = ((ZenriLioApplication) getApplication()).getEndpoint() + "message/delivered?id=" + messageID;
        Thread worker = new Thread() {
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    //set URL for request.
                    URL url = new URL(uri);
                    urlConnection = (HttpURLConnection) url.openConnection();

                    // Reading the response code is what actually sends the request.
                    urlConnection.getResponseCode();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    urlConnection.disconnect();
                }

            }
        };
        worker.start();
    }

    /**
     * Copies every data entry into a Bundle that MainActivity receives under "NOTIFICATION":
     * tapping delivers it as is, and dismissing delivers a copy with DISMISSED set to true. Random
     * request codes keep each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not overwrite
     * the extras of other pending notifications.
     */
    private void createNotification(Map<String, String> data, int messageType, String notifId) {
        // Missing values show as "null" in the title, e.g. "Gate - null".
        String title = data.get("title") + " - " + data.get("subtitle");
        String message = data.get("message");
        String soundStr = data.get("sound");

        Bundle notificationBundle = new Bundle();
        for(Map.Entry<String, String> entry : data.entrySet()) {
            notificationBundle.putString(entry.getKey(), entry.getValue());
        }

        Intent intent = new Intent(this, MainActivity.class);
        // Reuse the running activity instead of starting a new one
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Put the bundle
        intent.putExtra("NOTIFICATION", notificationBundle);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, new Random()
                .nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The copy keeps the same extras and flags, adding only the DISMISSED marker.
        Intent dismissedIntent = new Intent(intent);
        dismissedIntent.putExtra("DISMISSED", true);

        PendingIntent dismissedPendingIntent = PendingIntent.getActivity(this, new Random()
                .nextInt(), dismissedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        ChannelConfig channelConfig = Channels.get(messageType);

        // Types without an entry share an ALL_MESSAGES channel.
        if(channelConfig == null) {
            channelConfig = new ChannelConfig("ALL_MESSAGES", "All Messages", "All incoming notifications");
        }

        // A missing sound plays the default notification sound.
        Uri soundTone = getSoundUri(soundStr);
        // The channel must exist before notify on Android 8 and later, where the channel's sound
        // is what plays; once a channel exists, the system keeps the sound it was created with.
        setupChannels(channelConfig, soundTone);

        // On versions before Android 8, the builder's sound, vibration and priority take effect
        // instead of the channel's.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelConfig.id)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentPendingIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setNumber(1)
                .setSmallIcon(getApplicationInfo().icon)
                .setDeleteIntent(dismissedPendingIntent)
                .setSound(soundTone)
                .setAutoCancel(true);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The app label is the tag and "b" is the id, so a second push with the same id replaces
        // the shown notification.
        notificationManager.notify(getAppName(this), Integer.parseInt(notifId), mBuilder.build());
    }

    /**
     * Returns the element at index 1 of a string list saved by the Flutter side, or "" when
     * nothing is stored or decoding fails.
     */
    private String getNotificationSound(int messageType) {
        String key = "flutter." + (messageType == 1 ? "Alarm" : "Message");
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        String sound =  prefs.getString(key, "");
        if(!sound.isEmpty()) {
            // Strips the list prefix. Values without the prefix are decoded whole.
            String listStr = sound.startsWith(LIST_IDENTIFIER) ? sound.substring(LIST_IDENTIFIER.length()) : sound;
            try {
                List<String> list = decodeList(listStr);
                return list.get(1);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Used as the notification tag, so all notifications from this service share one tag.
     */
    private static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();
        return (String) packageManager.getApplicationLabel(appInfo);
    }

    /**
     * Posts the token as JSON to device/updatepushid. Only UDID, PushID and Make carry values from
     * the device; the other fields are fixed zeros or empty strings. The status is logged, and
     * failures are printed without a retry.
     */
    private void sendRegistrationToServer(final String packageName, final String deviceId, final String pushID) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String path = ((ZenriLioApplication) getApplication()).getEndpoint() + "device/updatepushid";
                    URL url = new URL(path);


                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("ID", 0);
                    jsonParam.put("UserID", 0);
                    jsonParam.put("UDID", deviceId);
                    jsonParam.put("OSVersion", "");
                    jsonParam.put("Platform", 0);
                    jsonParam.put("PushID", pushID);
                    jsonParam.put("PushStatusID", 0);
                    jsonParam.put("Make", packageName);
                    jsonParam.put("Model", "");
                    jsonParam.put("ApplicationVersion", "");
                    jsonParam.put("BuildVersion", 0);
                    jsonParam.put("DeviceError", "");
                    jsonParam.put("AppID", 0);

                    Log.i("JSON", jsonParam.toString());
                    // Getting the output stream opens the connection and starts the POST.
                    DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                    os.writeBytes(jsonParam.toString());

                    os.flush();
                    os.close();

                    Log.i("STATUS", String.valueOf(conn.getResponseCode()));
                    Log.i("MSG", conn.getResponseMessage());

                    conn.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        worker.start();
    }

    /**
     * Decodes Base64 (DEFAULT flags) into a Java-serialized List<String>. ClassNotFoundException
     * is rethrown as IOException so callers catch a single type.
     */
    private List<String> decodeList(String listStr) throws IOException {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(listStr, Base64.DEFAULT)));
            return (List<String>) ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            if (ois != null) {
                // Closes the stream in both the success and the failure cases.
                ois.close();
            }
        }
    }

    private Uri getSoundUri(String sound) {
        // sound : none - default - ringtone.mp3
        Uri soundUri = null;
        if (!"none".equals(sound)) {
            if (sound == null || sound.equals("default"))
                soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            else {
                String filename = sound.replace(".mp3", "").replace(".wav", "");
                soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + filename);
            }
        }
        return soundUri;
    }

    /**
     * Does nothing below Android 8. On later versions, it creates or updates the channel with high
     * importance, red light and vibration; a null sound makes the channel silent.
     */
    public void setupChannels(ChannelConfig channelConfig, Uri sound) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(channelConfig.id, channelConfig.name, importance);
            mChannel.setDescription(channelConfig.description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // The notification usage attributes make the sound play on the notification audio
            // stream, not on the ringer or media stream.
            mChannel.setSound(sound, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }

        }
    }
}
