/*
 * Builds JSON-RPC 2.0 requests for the scanner, sends them synchronously through the shared
 * data-collection service, and checks each reply, turning any failure into a JSONException.
 * sendIscpCommand wraps a four-byte binary frame, while setDeviceEnabled sends a plain boolean
 * state. Both map the logical device name to a service id with toDeviceId. errorMessage turns
 * numeric codes into text for callers such as BarcodeScanner.
 */
package com.elrono.aidc;

import android.os.RemoteException;

import barcode.DataCollectionConnection;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class ScannerJsonRpc
{
  // Sends a four-byte ISCP frame (65, code, field, state) to the scanner as a JSON-RPC call.
  public static void sendIscpCommand(String deviceName, byte code, byte field, boolean state)
    throws RemoteException, JSONException
  {
    int data;
    data = state == true ? 1 : 0;
    byte[] message = { 65, code, field, (byte) data };

    JSONArray iscpMessage = new JSONArray();
    for (int i = 0; i < message.length; i++)
    {
      // Masking with 0xFF writes each byte as an unsigned number from 0 to 255; e.g. (byte) 200
      // would otherwise appear as -56.
      iscpMessage.put(message[i] & 0xFF);
    }

    String strDeviceId = toDeviceId(deviceName);
    JSONObject jsonParams = new JSONObject();
    jsonParams.put("device", strDeviceId);
    jsonParams.put("iscp", iscpMessage);

    JSONObjectInstrumentation.toString(jsonParams);

    JSONObject jsonRpc = new JSONObject();
    // Every request uses id 2, and the reply check below rejects any reply with a different id,
    // reporting errorMessage(-1).
    jsonRpc.put("id", 2);
    jsonRpc.put("jsonrpc", "2.0");
    jsonRpc.put("method", "scanner.iscp");
    jsonRpc.put("params", jsonParams);

    String strJsonRpc = JSONObjectInstrumentation.toString(jsonRpc);
    String strReply = DataCollectionConnection.dataCollectionService.sendJsonRpc(strJsonRpc);
    JSONObject jsonReply = new JSONObject(strReply);
    if (jsonReply.getInt("id") != 2)
    {
      throw new JSONException(errorMessage(-1));
    }
    JSONArray results;
    // A successful reply carries a result array whose first element must be 81 and whose second is
    // a status where 0 means success; e.g. [81, 0] passes, while [81, 3] throws "Failed on
    // setting. Result error code: 3".
    if (jsonReply.has("result"))
    {
      results = jsonReply.getJSONArray("result");
      JSONArrayInstrumentation.toString(results);
      if (results.getInt(0) != 81)
      {
        throw new JSONException(errorMessage(-2));
      }
      int error = results.getInt(1);
      if (error != 0)
      {
        String msg = "Failed on setting. Result error code: ".concat(Integer.toString(error));
        throw new JSONException(msg);
      }
    }
    else
    {
      // Without a result, the message and code of an error object are joined into the exception
      // text; a reply with neither result nor error is reported as no result.
      if (jsonReply.has("error"))
      {
        JSONObject jsonError = jsonReply.getJSONObject("error");
        int errorCode = jsonError.getInt("code");
        String msg = jsonError.getString("message");
        String err = msg + ". Result error code: " + errorCode;
        throw new JSONException(err);
      }
      throw new JSONException("No result returned.");
    }
  }

  public static void setDeviceEnabled(String deviceName, boolean enabled)
    throws JSONException, RemoteException
  {
    String deviceId = toDeviceId(deviceName);

    JSONObject jsonParams = new JSONObject();
    jsonParams.put("device", deviceId);
    // Unlike sendIscpCommand, the state is sent as a JSON boolean, and the reply's result must
    // echo that same boolean.
    jsonParams.put("state", enabled);

    JSONObject jsonRpc = new JSONObject();
    jsonRpc.put("id", 2);
    jsonRpc.put("jsonrpc", "2.0");
    jsonRpc.put("method", "device.setEnabled");
    jsonRpc.put("params", jsonParams);

    String strJsonRpc = JSONObjectInstrumentation.toString(jsonRpc);
    String strReply = DataCollectionConnection.dataCollectionService.sendJsonRpc(strJsonRpc);
    JSONObject jsonReply = new JSONObject(strReply);
    JSONObjectInstrumentation.toString(jsonReply);
    if (jsonReply.has("result"))
    {
      boolean response = jsonReply.getBoolean("result");
      // This reads as (!response) == enabled, so it throws exactly when the returned state differs
      // from the requested one; e.g. requesting true and getting false throws.
      if (!response == enabled)
      {
        throw new JSONException("Failed on setDeviceEnable. Set state = " + enabled + ", returned state = " + response + ".");
      }
    }
    else if (jsonReply.has("error"))
    {
      JSONObject jsonError = jsonReply.getJSONObject("error");
      int code = jsonError.getInt("code");
      String message = jsonError.getString("message");
      throw new JSONException(message + " Result error code: " + code);
    }
    else
    {
      throw new JSONException("Failed on setDeviceEnable. No result returned.");
    }
  }

    public static String errorMessage(int errorCode)
  {
    String message;
    // Codes -1 to -5 are raised by this code itself, -32600 to -32603 and -32700 are the standard
    // JSON-RPC 2.0 error codes, and any code not listed gets the generic set/get failure text.
    switch (errorCode)
    {
    case 1: 
      message = "The type of frame received is unknown to the scanner.";
      break;
    case 2: 
      message = "The type of frame received is invalid.";
      break;
    case -1: 
      message = "Wrong request Id returned.";
      break;
    case -2: 
      message = "Wrong frame type returned.";
      break;
    case -3: 
      message = "Invalid scanner name.";
      break;
    case -4: 
      message = "Multiple simultaneous instances of this class are not supported.";
      break;
    case -5: 
      message = "Invalid parameter value.";
      break;
    case -32600: 
      message = "Invalid Request.";
      break;
    case -32601: 
      message = "Method not found.";
      break;
    case -32602: 
      message = "Invalid params.";
      break;
    case -32603: 
      message = "Internal error.";
      break;
    case -32700: 
      message = "Parse error.";
      break;
    case 129: 
      message = "One or more GID's requested by the host are invalid.";
      break;
    case 130: 
      message = "One or more FID's requested by the host are invalid.";
    
      break;
    case 131: 
      message = "One or more parameters requested by the host are invalid.";
      break;
    default: 
      message = "Failed on set/get request.";
    }
    return message;
  }

  public static String toDeviceId(String deviceName)
  {
    String deviceId = null;
    // Only "Internal" and "wedge" are mapped, and any other name returns null; a null deviceName
    // throws NullPointerException from equals.
    if (deviceName.equals("Internal")) {
      deviceId = "dcs.scanner.imager";
    } else if (deviceName.equals("wedge")) {
      deviceId = "dcs.wedge";
    }
    return deviceId;
  }
}
