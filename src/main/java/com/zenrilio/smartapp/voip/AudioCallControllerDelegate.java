/*
 * Receives call status strings with optional extra data, which may be null.
 */
package com.zenrilio.smartapp.voip;

import java.util.HashMap;

public interface AudioCallControllerDelegate
{
  void onStatusChanged(String status, HashMap<String, Object> data);
}
