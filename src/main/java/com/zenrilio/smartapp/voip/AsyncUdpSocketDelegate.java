/*
 * Callback for each received datagram: buffer, valid byte count and sender.
 */
package com.zenrilio.smartapp.voip;

import java.net.InetAddress;

public interface AsyncUdpSocketDelegate
{
  void didReceiveData(byte[] data, int length, InetAddress address);
}
