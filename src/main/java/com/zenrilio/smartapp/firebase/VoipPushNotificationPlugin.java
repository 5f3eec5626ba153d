/*
 * Bridges a Flutter method channel to push-token registration and to the audio call controller.
 * registerWith creates the channel and a handler, and onMethodCall routes "register",
 * "startVoipCall" and "endVoipCall" to their methods. Notification data given to setStartupBundle
 * before any instance exists is held until register succeeds; after that it is forwarded at once.
 * Status changes from the controller come back through onStatusChanged and, like forwarded
 * notifications, are invoked on the channel from the activity's UI thread. The channel, activity,
 * context and instance are static and shared by all of these.
 */
package com.zenrilio.smartapp.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zenrilio.smartapp.voip.AudioCallController;
import com.zenrilio.smartapp.voip.AudioCallControllerDelegate;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public class VoipPushNotificationPlugin implements MethodChannel.MethodCallHandler, AudioCallControllerDelegate
{
  AudioCallController _audioCallController;
  private static MethodChannel _channel;
  private static Activity _activity;
  private static Context _context;
  /**
   * Set by the constructor, so it refers to the last instance built; setStartupBundle tests it to
   * choose between holding and forwarding.
   */
  private static VoipPushNotificationPlugin instance;

  private static Map<String, String> _startupBundle;

  public static VoipPushNotificationPlugin getInstance() 
  {
    return instance;
  }


  /**
   * Copies every key with its string value; Bundle.getString gives null for a value that is not a
   * String, so such keys end up mapped to null.
   */
  public static void setStartupBundle(Bundle bundle) 
  {
    Map<String, String> map = new HashMap<String, String>();
    for (String key: bundle.keySet()) 
    {
      map.put(key, bundle.getString(key));
    }
    if (instance == null) 
    {
      _startupBundle = map;
    } 
    else 
    {
      // Forwarding needs the static activity and channel that registerWith set.
      forwardNotification(map);
    }
  }

  public VoipPushNotificationPlugin() 
  {
    // Each construction replaces the shared instance.
    instance = this;
  }


  public static void registerWith(PluginRegistry.Registrar registrar) 
  {
    _channel = new MethodChannel(registrar.messenger(), "plugin:oryx:voip_push_notification");
    _context = registrar.activeContext();
    _activity = registrar.activity();
    _channel.setMethodCallHandler(new VoipPushNotificationPlugin());
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) 
  {
    if (call.method.equals("register")) 
    {
      register();
      result.success(null);
    } 
    else if (call.method.equals("startVoipCall")) 
    {
      // call.argument yields null for a missing key, and the value is passed on unchanged.
      final String handle = call.argument("handle");
      final String name = call.argument("name");
      startVoipCall(handle,name,result);
    }
    else if (call.method.equals("endVoipCall")) 
    {
      endVoipCall(result);
    }

    else 
    {
      result.notImplemented();
    }
  }

  void register() 
  {
    // The token fetch is asynchronous, and onMethodCall has already answered with null before this
    // listener runs. The outcome reaches Dart separately, as "onSuccess" with the token or
    // "onFailure" with the exception message.
    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() 
    {
      @Override
      public void onComplete(@NonNull Task<InstanceIdResult> task) 
      {
        if (task.isSuccessful()) 
        {
          _channel.invokeMethod("onSuccess", task.getResult().getToken());
          // The held startup map is sent after the token, once: it is cleared when sent.
          if (_startupBundle != null) 
          {
            VoipPushNotificationPlugin.forwardNotification(_startupBundle);
            _startupBundle = null;
          }
        } 
        else 
        {
          _channel.invokeMethod("onFailure", task.getException().getMessage());
        }
      }
    });
  }

  void startVoipCall(String handle, String name, MethodChannel.Result result) 
  {
    // An existing controller is told to end its call and is disposed before a new one is built, so
    // at most one call is held. The reply map carries the mobile number and the uuid from
    // requestOutGoingCall, with an empty ipAddress and port 0. A SocketException from building the
    // controller or from binding replies with an error instead.
    try {
      if (_audioCallController != null)
      {
        _audioCallController.requestEndCall();
        _audioCallController.dispose();
      }
      _audioCallController = new AudioCallController();
      _audioCallController.setDelegate(this);

      var uuid = _audioCallController.requestOutGoingCall(handle,name);
      var data = new HashMap();
      data.put("ipAddress","");
      data.put("port",0);
      data.put("mobileNumber",handle);
      data.put("uuid",uuid);

      // The connecting status is posted to the UI thread before the result is returned.
      onStatusChanged("connecting",null);
      result.success(data);
    }
    catch (SocketException e)
    {
      result.error("Voip Error","cound not start connection",null);
    }
  }
  void endVoipCall(MethodChannel.Result result)
  {
    // The end request goes out before dispose closes the socket. The controller is then dropped,
    // so the next startVoipCall builds a fresh one. With no call in progress there is nothing to end.
    if (_audioCallController != null)
    {
      _audioCallController.requestEndCall();
      _audioCallController.dispose();
      _audioCallController = null;
    }

    result.success(true);
  }


  public static void forwardNotification(final Map<String, String> notificationMap) 
  {
    // Posting to the UI thread lets this be called from any thread.
    _activity.runOnUiThread(new Runnable() {
            @Override
        public void run() 
      {
        _channel.invokeMethod("onMessage", notificationMap);
      }
    });
  }

  @Override
    public void onStatusChanged(String status, HashMap<String, Object> data) 
  {
      // Wraps the status and its data (null when sent from startVoipCall) under the keys "status"
      // and "data", and sends the map as "onStatusChanged".
      var map = new HashMap<String,Object>();
      map.put("status",status);
      map.put("data",data);
      _activity.runOnUiThread(new Runnable() 
      {
          @Override
        public void run() 
        {
            _channel.invokeMethod("onStatusChanged", map);
        }
      });
    }
}
