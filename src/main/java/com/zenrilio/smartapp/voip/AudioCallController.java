package com.zenrilio.smartapp.voip;

import android.util.Log;

import com.zenrilio.smartapp.ZenriLioApplication;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class AudioCallController implements AsyncUdpSocketDelegate
{
  AudioUnit.RecorderCallback recorderCallback = new AudioUnit.RecorderCallback()
  {
    public void recording(byte[] data)
    {
      _socket.sendData(constructMessage(2,data),_serverIP,_serverPort);
    }
  };


  AudioUnit _audioUnit;
  AsyncUdpSocket _socket;
  byte[] _messageTerminator;

  String _uuidStr;
  byte[] _uuidData;
  UUID _uuid;

  String _name;
  String _number;
  String _type;
  String _status;

  String _serverIP;
  int _serverPort; 
  private InetAddress[] _serverAddresses;

  AudioCallControllerDelegate _delegate;

  public void setDelegate(AudioCallControllerDelegate delegate)
  {
    _delegate = delegate;
  }

  public AudioCallController() throws SocketException
  {
    _serverIP = ZenriLioApplication.getInstance().getHost();
    _serverPort = 3478;
    _socket = new AsyncUdpSocket(this);
    _messageTerminator = "\r\n\u000b\n".getBytes(); 
    _audioUnit = new AudioUnit(recorderCallback); 
  }

  public void reportIncomingCall(String uuid, String number, String name, String ipAddress, int port) throws Exception
  {
    _uuid = UUID.randomUUID();
    _uuidStr = uuid;
    _uuidData = uuid.getBytes();
    _status = "connecting";
    _type = "incoming";
    _number = number;
    _name = name;
   
    _socket.bindToPort(0);
    try 
    {
      _socket.beginReceiving();
    }
    catch (Exception e)
    {
      sendMessage(-1,"error");
      throw new Exception(""); 
    }
    sendMessage(_serverPort,"connecting");
  }

  public String requestOutGoingCall(String number, String name) throws SocketException
  {
    _uuid = UUID.randomUUID();
    _uuidStr = _uuid.toString().substring(0,10);
    _uuidData = _uuidStr.getBytes();
    _status = "connecting";
    _type = "outgoing";
    _number = number;
    _name = name;
   
    _socket.bindToPort(0);
    _socket.beginReceiving();
    sendMessage(0,"connect");
    return _uuidStr; 
  }

  public void startIncomingCall()
  {
    sendMessage(1,"accepted");
    _audioUnit.startAudio(); 
  }

  public void requestEndCall()
  {
    sendMessage(-1,"rejected");    
  }

  @Override
  public void didReceiveData(byte[] data, int length, InetAddress address)
  {
    if (!isFromServer(address)) return;

    var msg = deconstructMessage(data, length);
    if (msg == null) return;

    switch (msg.getOperation()) 
    {
      case 0:
      {
        var str = new String(msg.getMessage());
        Log.i("Audio", "didReceiveData: " + str);
      }
      break;
      case -1:
      {
        _socket.close();
        _audioUnit.stopAudio();
        _status = "disconnected";
        _delegate.onStatusChanged(_status,null);
      }
      break;
      case 1:
      {
        _status = "connected";
        _delegate.onStatusChanged(_status,null);
        _audioUnit.startAudio(); 
      }
      break;
      case 2:
      {
        _audioUnit.addToBuffer(msg.getMessage()); 
      }
      break;
      default:
      if (msg.getOperation() == _serverPort) 
      {
        var str = new String(msg.getMessage());
        Log.i("Audio", "didReceiveData: " + str);
      }
      break;
    }
  }

  private boolean isFromServer(InetAddress address)
  {
    if (address == null) return false;
    try
    {
      if (_serverAddresses == null)
      {
        _serverAddresses = InetAddress.getAllByName(_serverIP);
      }
    }
    catch (UnknownHostException e)
    {
      return false;
    }
    for (InetAddress known : _serverAddresses)
    {
      if (known.equals(address)) return true;
    }
    return false;
  }

  private MessageReturnType deconstructMessage(byte[] data, int length)
  {
    try 
    {
      var operation = ByteBuffer.wrap(Arrays.copyOfRange(data, 10, 14)).order(ByteOrder.LITTLE_ENDIAN).getInt();
      var inText = Arrays.copyOfRange(data, 14, length - _messageTerminator.length);
      return new MessageReturnType(operation,inText);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }

  private void sendMessage(int operation, String message)
  {
    try
    {
      Thread t = new Thread(new Runnable() 
      {
        @Override
        public void run() 
        {
        try
        { 
          _socket.bindToPort(0);
          byte[] messageBytes = constructMessage(operation,message.getBytes());
          _socket.sendData(messageBytes,_serverIP,_serverPort); 
        } 
        catch (SocketException e)
        {
        }
        }
      });
      t.start();
      t.join();
    } catch (InterruptedException e) 
    {
      System.out.println("Interrupt Occurred");
      e.printStackTrace();
    }
  }

  private byte[] constructMessage(int op, byte[] content)
  {
    var opBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(op).array();
		var message = new byte[14 + content.length + _messageTerminator.length];
		System.arraycopy(_uuidData, 0, message, 0, 10); 
		System.arraycopy(opBytes, 0, message, 10, 4); 
		System.arraycopy(content, 0, message, 14, content.length);
		System.arraycopy(_messageTerminator, 0, message, 14 + content.length, _messageTerminator.length);
    return message;
  }
  public void dispose()
  {
    if (_socket != null) 
    {
      _socket.close();
      _socket = null;
    }
    if (_audioUnit != null) 
    {
      _audioUnit.stopAudio();
      _audioUnit = null;
    }
  }
}
