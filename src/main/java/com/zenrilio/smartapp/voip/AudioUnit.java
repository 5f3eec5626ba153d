/*
 * Runs the audio of a call on two threads. A recorder captures 8 kHz mono 16-bit PCM from the
 * voice-communication source and hands each chunk, as little-endian bytes, to the callback. A
 * player writes received chunks to a voice-call AudioTrack. startAudio builds a fresh recorder and
 * player and starts both; stopAudio clears their run flags and drops them, and each thread then
 * stops and releases its own audio object. addToBuffer passes incoming bytes to the current
 * player, so startAudio must have run first.
 */
package com.zenrilio.smartapp.voip;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Process;

import org.apache.commons.collections4.queue.CircularFifoQueue;

public class AudioUnit 
{

  public static interface RecorderCallback
  {
    public void recording(byte[] data);
  }

  private Recorder recorder;
  private Player player;
  private RecorderCallback callback;
  public AudioUnit(RecorderCallback rc){callback = rc;}
  public void addToBuffer(byte[] input)
  {
    player.addToBuffer(input); 
  }
  public void startAudio()
  {
    // This applies to the thread that calls startAudio.
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    recorder = new AudioUnit.Recorder(callback);
    player = new AudioUnit.Player();
    recorder.Start();
    player.Start();
  }

  public void stopAudio()
  {
    // The null checks let stopAudio run before startAudio, or a second time, without error.
    if (recorder != null) 
    {
      recorder.Stop();
    }
    if (player != null) 
    {
      player.Stop();
    }
    recorder = null;
    player = null;
  }

  private class Recorder extends Thread
  {
    AudioRecord recorder;
    volatile boolean mustRun;
    RecorderCallback callback;
    public Recorder(RecorderCallback callback)
    {
      this.callback = callback;
      var bufferSize = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
      // The recording buffer is twice the minimum size reported for this format.
      recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,8000,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,bufferSize*2);
    }
    public void Start()
    {
      mustRun = true;
      start();
    }
    public void Stop()
    {
      mustRun = false;
    }
    @Override
    public void run()
    {
      // Any exception ends the loop. The recorder is then stopped and released on this thread.
      recorder.startRecording();
      while (mustRun)
      {
        try 
        {
          // Each pass reads 93 samples, which become 186 bytes: about 11.6 ms of audio at 8000
          // samples per second.
          short[] shortSamples = new short[93];
          recorder.read(shortSamples,0,shortSamples.length);
          byte[] data = toLittleEndianBytes(shortSamples);
          callback.recording(data);
        }catch (Exception e)
        {
          mustRun = false;
        }
      }
      recorder.stop();
      recorder.release();
    }
    // Converts 16-bit samples to little-endian bytes
    byte[] toLittleEndianBytes(short [] input)
    {
      int index;
      int iterations = input.length;
      var buffer = new byte[input.length * 2];

      int pos = 0;
      for (index = 0; index != iterations; ++index) 
      {
        // The low byte goes first, so 0x1234 gives 0x34 then 0x12. For a negative sample the mask
        // and shift still keep the high byte: -2 (0xFFFE) gives 0xFE, 0xFF.
        buffer[pos] = (byte) (input[index] & 0x00ff);
        buffer[pos + 1] = (byte) ((input[index] & 0xff00) >> 8);
        pos = pos + 2;
      }
      return buffer;
    }

  }




  private class Player extends Thread
  {
    AudioTrack track;
    // Volatile: the playback loop must see the changes that other threads make.
    volatile boolean mustRun;
    int bufferLength;
    volatile boolean dequeue;
    CircularFifoQueue<byte[]> fifo;

    public Player()
    {
      var bufferSize = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
      // The playback buffer is ten times the minimum record buffer size for the same format.
      track =  new AudioTrack(AudioManager.STREAM_VOICE_CALL,8000,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT,bufferSize*10,AudioTrack.MODE_STREAM);
      // The queue holds up to 1024 packets; CircularFifoQueue drops the oldest one when it is
      // full.
      fifo = new CircularFifoQueue<>(1024);
    }
    public synchronized void addToBuffer(byte[] input)
    {
      fifo.add(input); 
      bufferLength++;
      // Playback starts once more than ten packets are buffered, so from the 11th. The flag is
      // set again on every add from the current count.
      if (bufferLength > 10) 
      {
        dequeue = true;
      }
      else
      {
        dequeue = false;
      }
    }
    public synchronized void Start()
    {
      // Resets the queue, the count and the flag before the thread begins, under the same lock as
      // addToBuffer.
      mustRun = true;
      fifo.clear();
      bufferLength = 0;
      dequeue = false;
      start();
    }
    public void Stop()
    {
      mustRun = false;
    }
    @Override
    public void run()
    {
      track.play();
      while(mustRun) 
      {
        try 
        {
          if (dequeue && !fifo.isEmpty())  
          { 
            byte[] buffer;
            // The removal and the decrement are taken under the lock that addToBuffer holds, so
            // they do not interleave with an add.
            synchronized (this)
            {
              buffer = fifo.remove();
              bufferLength--;
            }
            if (buffer != null) {
              track.write(buffer,0,buffer.length);
            }
          } 
        } 
        catch (Exception e)
        {
          mustRun = false;
        }
      }
      // After the loop the track is stopped and released on this thread. A Player therefore runs
      // only once, and startAudio builds a new one each time.
      fifo.clear();
      track.stop();
      track.release();
    }
  }
}
