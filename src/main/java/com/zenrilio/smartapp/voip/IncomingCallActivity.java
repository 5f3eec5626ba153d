/*
 * Shows an incoming VoIP call screen. onCreate reads the caller details from the launching intent,
 * reports the call to an AudioCallController, wakes and unlocks the screen, and builds the views,
 * timers and ringtone; onStart then rings and animates a "Connecting" label. The accept, reject
 * and end buttons, the microphone permission result, and a "disconnected" status from the
 * controller each lead either to starting the call with a running mm:ss counter or to endCall,
 * which stops the ring and timers and finishes the activity two seconds later. onDestroy releases
 * the wake lock, disposes the controller and stops the timers and ringtone.
 */
package com.zenrilio.smartapp.voip;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrilio.smartapp.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallActivity extends Activity implements AudioCallControllerDelegate {
    /**
     * Call states meant for _status; its default zero means onStart has not rung yet.
     */
    private final int INCOMING_CALL_STARTED = 1;
    private final int OUTGOING_CALL_STARTED = 2;
    private final int ENDING_INCOMING_CALL = 3;
    private final int ACCEPTED_INCOMING_CALL = 4;
    private final int OUTGOING_CALL_ACCEPTED = 5;
    private final int CALL_ENDED = 6;

    AudioCallController _audioCallController;
    String _type;
    String _uuid;
    String _mobileNumber;
    String _name;
    String _ipAddress;
    /**
     * Set from the "port" extra, or 0 when the intent carries none.
     */
    int _port;

    TextView _txtStatus;
    TextView _txtName;
    TextView _txtTime;
    ImageButton _btnEnd;
    ImageButton _btnReject;
    ImageButton _btnAccept;
    RelativeLayout _cntOnCall;
    RelativeLayout _cntBeforeCall;

    //region Connecting
    Timer _connectingTimer;
    TimerTask _connectingTask;

    Ringtone _ringtone;
    TimerTask _timeCounterTask;
    Timer _timeCounter;
    //endregion

    //region Ring
    int _status; // Call status
    //endregion

    //region WakeLock
    PowerManager.WakeLock _wakeLock;
    //endregion

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_incoming);

        // Set fields
        try {
            _audioCallController = new AudioCallController();
            _audioCallController.setDelegate(this);
        }
        catch (Exception e) {
            finish();
        }

        // check the mode of AudioManager. E.g., another app is already in a call.
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // When the device is already in a call, the activity closes before reading the intent or
        // building views; Android then skips onStart and goes to onDestroy, whose null checks
        // cover the fields left unset.
        if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
            finish();
            return;
        }

        // retrieves intent values from IncomingCallReceiver
        Intent intent = getIntent();
        _type = intent.getStringExtra("type");
        _uuid = intent.getStringExtra("uuid");
        _mobileNumber = intent.getStringExtra("mobileNumber");
        _name = intent.getStringExtra("name");
        _ipAddress = intent.getStringExtra("ipAddress");
        _port = intent.getIntExtra("port", 0);

        try {
            // The controller learns of the call before the screen is woken, so a failed report
            // closes the activity without taking the wake lock.
            _audioCallController.reportIncomingCall(_uuid, _mobileNumber, _name, _ipAddress, _port);
        }
        catch (Exception ex) {
            finish();
            return;
        }

        wakeUpDevice();

        // Set fields
        _txtStatus = findViewById(R.id.txtStatus);
        _txtName =  findViewById(R.id.txtName);
        _txtTime = findViewById(R.id.txtTime);
        _cntOnCall = findViewById(R.id.cntOnCall);
        _cntBeforeCall = findViewById(R.id.cntBeforeCall);
        _btnEnd = findViewById(R.id.btnEnd);
        _btnAccept = findViewById(R.id.btnAccept);
        _btnReject = findViewById(R.id.btnReject);


        _connectingTimer = new Timer();
        // Runs on the Timer thread and posts only the text change to the UI thread; the ellipsis
        // grows by one dot per tick and resets on reaching four, so the label cycles through zero
        // to three dots.
        _connectingTask = new TimerTask() {
            String ellipsis = "";
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _txtStatus.setText("Connecting" + ellipsis);
                    }
                });

                ellipsis += ".";
                if (ellipsis.length() >= 4) {
                    ellipsis = "";
                }

            }
        };

        // A java.util.Timer cannot take new tasks once cancelled, and a TimerTask can be scheduled
        // only once, so this counter can run for a single call only.
        _timeCounter = new Timer();
        _timeCounterTask = new TimeCounter(_txtTime);
        _cntOnCall.setVisibility(View.INVISIBLE);

        _cntBeforeCall.setVisibility(View.VISIBLE);
        _txtStatus.setText("Connecting...");
        _txtName.setText(_name);
        _txtTime.setText("00:00");

        _ringtone = RingtoneManager.getRingtone(IncomingCallActivity.this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

        // Set click listeners
        _btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCallEnd();
            }
        });

        _btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCallReject();
            }
        });

        _btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCallAccept();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rings from the first start only; a return to the screen leaves the call as it is.
        if (_status != 0)
            return;
        // The first dot animation tick fires after 500 ms, then every 750 ms until accept, reject
        // or end cancels the timer.
        _status = INCOMING_CALL_STARTED;
        _ringtone.play();
        _connectingTimer.scheduleAtFixedRate(_connectingTask, 500, 750);
    }

    private void wakeUpDevice() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken; the lock releases itself
        // after five minutes if onDestroy has not released it first.
        _wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "zenrilio:Conan");
        _wakeLock.acquire(5*60*1000L /*5 minutes*/);

        // wake up your device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Android 27 & up
            IncomingCallActivity.this.setShowWhenLocked(true);
            IncomingCallActivity.this.setTurnScreenOn(true);
        }
        else {
            // Before API 27 the same effect comes from window flags, which also dismiss the
            // keyguard and keep the screen on.
            IncomingCallActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void onCallEnd() {
        endCall(true);
    }

    private void onCallAccept() {

        // Ringing and the dot animation stop before the permission check, so they stay stopped
        // while the permission dialog is shown; in that case the call continues in
        // onRequestPermissionsResult.
        _ringtone.stop();
        _connectingTimer.cancel();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            // Request code 198 is the one onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, 198);
            return;
        }

        _cntOnCall.setVisibility(View.VISIBLE);
        _cntBeforeCall.setVisibility(View.INVISIBLE);

        _audioCallController.startIncomingCall();

        // The first counter tick comes one second after acceptance and shows 00:00.
        _txtStatus.setText("Connected");

        // Starts timer for time-counter
        _timeCounter.scheduleAtFixedRate(_timeCounterTask, 1000, 1000);
    }

    private void onCallReject() {
        _ringtone.stop();
        // endCall stops and cancels these again; both calls have no effect the second time.
        _connectingTimer.cancel();

        endCall(true);
    }

    /**
     * notifyRemote is false when the remote side has already disconnected, so no end request is
     * sent back. The status shows "Disconnecting...", then "Disconnected" after one second, and
     * the activity finishes after two; both are posted to the view, so they run on the UI thread.
     */
    private void endCall(boolean notifyRemote) {
        _ringtone.stop();

        if (_connectingTimer != null)
            _connectingTimer.cancel();

        if (_timeCounter != null)
            _timeCounter.cancel();

        if (notifyRemote)
            _audioCallController.requestEndCall();

        _txtStatus.setText("Disconnecting...");
        _txtStatus.postDelayed(() -> _txtStatus.setText("Disconnected"), 1000);
        _txtStatus.postDelayed(this::finish, 2000);
    }

    //region AudioCallControllerDelegate
    @Override
    public void onStatusChanged(String status, HashMap<String, Object> userInfo) {
        // The delegate may be called off the UI thread, so ending the call is posted to it; any
        // other status is ignored.
        if ("disconnected".equals(status)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endCall(false);
                }
            });
        }
    }
    //endregion

    @Override
    protected void onDestroy() {
        Log.i("Voip", "ondestroy");
        // The five-minute timeout may already have released the lock, and releasing a lock that is
        // not held throws, hence the isHeld check.
        if (_wakeLock != null && _wakeLock.isHeld()) {
            _wakeLock.release();
        }

        if (_audioCallController != null)
            _audioCallController.dispose();

        if (_connectingTimer != null)
            _connectingTimer.cancel();

        if (_timeCounter != null)
            _timeCounter.cancel();

        if (_ringtone != null)
            _ringtone.stop();
        super.onDestroy();
    }

    /**
     * Counts one-second ticks and shows the time before incrementing. For example, tick 1 shows
     * 00:00 and tick 60 shows 00:59; on tick 61 seconds has reached 60, so it rolls over and shows
     * 01:00. Past 99 minutes the minutes field grows to three digits.
     */
    public class TimeCounter extends TimerTask {

        TextView _txtView;

        public TimeCounter(TextView textView) {
            _txtView = textView;
        }

        int seconds;
        int minutes;

        @Override
        public void run() {

            if (seconds == 60) {
                minutes++;
                seconds = 0;
            }

            String minutesString = Integer.toString(minutes);
            String secondsString = Integer.toString(seconds);

            // Numbers with a single digit get a leading zero, so 5 becomes "05".
            minutesString = minutesString.length() == 1 ? "0" + minutesString : minutesString;
            secondsString = secondsString.length() == 1 ? "0" + secondsString : secondsString;

            String text = minutesString + ":" + secondsString;

            IncomingCallActivity.this.runOnUiThread(new Runnable(){
                @Override
                public void run()
                {
                    _txtView.setText(text);
                }
            });

            seconds++;
        }
    }

    //region Permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denied request, or an empty result when the dialog was dismissed, ends the call and
        // tells the remote side.
        if (requestCode == 198 &&
                (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            endCall(true);
            return;
        }

        // A granted microphone permission starts the call in the same steps onCallAccept uses when
        // the permission was already present.
        _cntOnCall.setVisibility(View.VISIBLE);
        _cntBeforeCall.setVisibility(View.INVISIBLE);

        // Record permission granted. start call here
        _audioCallController.startIncomingCall();

        _txtStatus.setText("Connected");

        // Starts timer for time-counter
        _timeCounter.scheduleAtFixedRate(_timeCounterTask, 1000, 1000);
    }
    //endregion
}
