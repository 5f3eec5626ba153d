/*
 * Wraps a DatagramSocket with a background thread that hands each received datagram to an
 * AsyncUdpSocketDelegate, plus sends that only print their errors. The expected order is
 * construct, bindToPort, beginReceiving, then close, which stops the loop and drops the socket.
 */
package com.zenrilio.smartapp.voip;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class AsyncUdpSocket 
{
  /**
   * Loop flag read by the receiver thread; close clears it.
   */
  private boolean _mustlisten;
  private DatagramSocket _socket;
  private String _host;
  private AsyncUdpSocketDelegate _delegate;

  public AsyncUdpSocket(AsyncUdpSocketDelegate delegate) throws SocketException
  {
    _delegate = delegate;
    // Created unbound so bindToPort can choose the port; after close nulls the socket, bindToPort
    // makes a new bound one.
    _socket = new DatagramSocket(null);
  }
  /**
   * Safe to call repeatedly: an already bound socket is left as it is. Port 0 picks a free
   * ephemeral port.
   */
  public void bindToPort(int port) throws SocketException
  {
    if (_socket == null) 
    {
      _socket = new DatagramSocket(port);
    }
    if (!_socket.isBound()) 
    {
      _socket.bind(new InetSocketAddress(port));
    }
  }
  public void beginReceiving()
  {
    _mustlisten = true;
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // One 512-byte buffer is reused for every packet and longer datagrams are truncated to it;
        // the delegate runs synchronously and must copy any bytes it keeps.
        byte[] message = new byte[512];
        while (_mustlisten) 
        {
          try
          {
            var packet = new DatagramPacket(message, message.length);
            // Blocks until a datagram arrives; any exception is swallowed and the loop goes on
            // while the flag stays set.
            _socket.receive(packet);
            _delegate.didReceiveData(packet.getData(),packet.getLength(),packet.getAddress());
          }
          catch (Exception e)
          {
          }
        }
      }
    }).start(); 
  }
  public void sendData(byte[] message, String host, int port)
  {
    try 
    {
      // The host is resolved again on every send.
      InetAddress address = InetAddress.getByName(host);
      DatagramPacket packet = new DatagramPacket(message, message.length, address, port);
      _socket.send(packet);
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  }
  public void close() 
  {
    _mustlisten = false;
    if (_socket != null) 
    {
      _socket.close();
      _socket = null;
    }
  }
}
