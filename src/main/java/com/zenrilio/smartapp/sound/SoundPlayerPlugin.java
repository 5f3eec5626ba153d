/*
 * Handles a Flutter method channel with two calls. "play" plays a sound packaged as a raw app
 * resource, and "openAndroidSettingsSounds" opens the system settings screen for one notification
 * channel. registerWith creates the channel and stores the active context that both methods use,
 * so it must run first. Each handled call answers with null once the work has started, and unknown
 * methods get notImplemented.
 */
package com.zenrilio.smartapp.sound;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.IOException;

public class SoundPlayerPlugin implements MethodChannel.MethodCallHandler {


  private static MethodChannel _channel;
  private static Context _context;

  public static void registerWith(PluginRegistry.Registrar registrar) 
  {
		_channel = new MethodChannel(registrar.messenger(), "plugin:oryx:sound_player");
    _context = registrar.activeContext();
    _channel.setMethodCallHandler(new SoundPlayerPlugin());
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) 
  {
    if (call.method.equals("play")) 
    {
      final String soundName = call.argument("soundName");
      play(soundName);
      result.success(null);
    } 
    else if (call.method.equals("openAndroidSettingsSounds"))
    {
      final String channelId = call.argument("channelId");
      openAndroidSettingsSounds(channelId);
      result.success(null);
    }
    else 
    {
      result.notImplemented();
    }
  }

  /**
   * Opens Settings for Custom Channel
   * @param channelId the Channel ID
   */
  void openAndroidSettingsSounds(String channelId) 
  {
    // Per-channel notification settings exist from Android O on; on older versions nothing opens
    // and the call still replies with success.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
    {
      var intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, _context.getPackageName());
      intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
      _context.startActivity(intent);
    }
  }


  void play(String soundName)
  {
    if (soundName.equals("none")) return;
    if (soundName.equals("default")) soundName = "door_bell";
    soundName = soundName.replace(".mp3","").replace(".wav","");
    var soundUri = Uri.parse("android.resource://" + _context.getPackageName() + "/raw/" + soundName);

    // Each call gets its own player, so overlapping sounds do not share state. The completion
    // listener releases it once it finishes, and a failure to prepare releases it at once.
    var ringingMediaPlayer = new MediaPlayer();
    try 
    {
      var audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build();
      ringingMediaPlayer.setDataSource(_context.getApplicationContext(), soundUri);
      // prepare is synchronous, so this call blocks until the resource is loaded. An IOException
      // from setDataSource or prepare goes to the catch.
      ringingMediaPlayer.prepare();
      ringingMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
      {
        @Override
        public void onCompletion(MediaPlayer player)
        {
          player.release();
        }
      });
      ringingMediaPlayer.start();
    } 
    catch (IOException e) 
    {
      ringingMediaPlayer.release();
    }
  }
}
