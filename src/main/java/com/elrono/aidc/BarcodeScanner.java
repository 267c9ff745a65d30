/*
 * Runs the internal scanner as one live object. Construction registers a listener adapter with the
 * shared data-collection service, and enabling is sent as a binary command through ScannerJsonRpc.
 * Incoming barcode notifications are unpacked and passed to every registered BarcodeListener. A
 * static counter blocks a second instance until release() unregisters the adapter, resets the
 * counter and drops all listeners.
 */
package com.elrono.aidc;

import android.os.RemoteException;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import barcode.BarcodeListener;
import barcode.BarcodeReadEvent;
import barcode.DataCollectionConnection;
import barcode.ExceptionMessageFormatter;
import barcode.JsonErrorFormatter;
import barcode.ScannerException;
import barcode.ScannerListenerAdapter;
import barcode.SymbologyConfig;
import listener.DataCollectionListener;

public class BarcodeScanner
{
  /**
   * Count of live instances; the constructor refuses to run while it is above zero, and release()
   * sets it back to zero.
   */
  public static int instanceCount;

  public DataCollectionListener listener = null;

  public String deviceName = null;

  /**
   * Vector methods lock the vector itself, and dispatchBarcode holds that same lock for the whole
   * delivery, so adds and removes wait until it finishes.
   */
  public Vector<BarcodeListener> barcodeListeners = new Vector<BarcodeListener>();

  public final SymbologyConfig settings;

  public BarcodeScanner()
    throws ScannerException
  {
    this.deviceName = "Internal";
    // Both checks run before the adapter is registered, so a rejected construction leaves nothing
    // registered; the counter is only raised after registration succeeds.
    if (instanceCount > 0)
    {
      throw new ScannerException(-4, ScannerJsonRpc.errorMessage(-4), 0);
    }
    if (DataCollectionConnection.dataCollectionService == null)
    {
      throw new ScannerException(-10, "The dataCollectionService is not connected.", 0);
    }
    this.listener = new ScannerListenerAdapter(this);
    try
    {
      DataCollectionConnection.dataCollectionService.addDataCollectionListener(this.listener);
    }
    catch (RemoteException exc)
    {
      throw new ScannerException(-10, ExceptionMessageFormatter.appendMessage(exc, new StringBuilder().append("Failed on addDataCollectionListener:")), 0);
    }
    instanceCount += 1;

    this.settings = new SymbologyConfig(this.deviceName);
  }

  public void setDeviceEnabled(boolean enable)
    throws ScannerException
  {
    try
    {
      // Sends code 112, field 65 and the flag as 1 or 0; a RemoteException becomes
      // ScannerException code -10 and a JSONException becomes code -11.
      ScannerJsonRpc.sendIscpCommand(this.deviceName, (byte) 112, (byte) 65, enable);
    }
    catch (android.os.RemoteException exc)
    {
      throw new ScannerException(-10, ExceptionMessageFormatter.appendMessage(exc, new StringBuilder().append("Failed on setDeviceEnable:")), 0);
    }
    catch (org.json.JSONException exc)
    {
      throw new ScannerException(-11, JsonErrorFormatter.appendMessage(exc, new StringBuilder().append("Failed on setBooleanValue: ")), 0);
    }
  }
    
  // Reads the barcode fields of a notification and hands them to every registered listener.
  public static void dispatchBarcode(BarcodeScanner scanner, JSONObject message)
  {
    synchronized (scanner.barcodeListeners)
    {
      // The count is read once under the lock; with no listeners the message is never parsed.
      int count = scanner.barcodeListeners.size();
      if (count > 0)
      {
        String data = "";
        String symbologyId = "";
        String symbology = "";
        String udsi = "";
        String aim = "";
        String codemark = "";
        String deviceId = "";
        String timestamp = "";
        // Defaults to an empty object, so a message without "barcode" leaves data empty and no
        // event fires.
        JSONObject barcode=new JSONObject();
        // A JSONException, such as a "barcode" value that is not an object, is printed and stops
        // parsing, but fields read before it are kept.
        try
        { 
          
          if (message.has("device"))
          {
            deviceId = message.getString("device");
          }
          if (message.has("barcode"))
          {
              barcode = message.getJSONObject("barcode");
          }
        if (barcode.has("data"))
	     {
		       data = barcode.getString("data");
	     } 
	    if (barcode.has("symbologyId"))
	     {
		        symbologyId = barcode.getString("symbologyId");
	     }
	    if (barcode.has("symbology"))
	     {
		        symbology = barcode.getString("symbology");
	     }
	    if (barcode.has("udsi"))
	     {
		        udsi = barcode.getString("udsi");
	     }   
	    if (barcode.has("aim"))
	     {
		        aim = barcode.getString("aim");
	     }   
	    if (barcode.has("codemark"))
	     {
		        codemark = barcode.getString("codemark");
	     }
        if (barcode.has("timestamp"))
	     {
		        timestamp = barcode.getString("timestamp");
	     }	    
        }
         catch (JSONException e) {e.printStackTrace();}
        
        // Only non-empty data produces an event; one event object is shared by all listeners,
        // which are called in registration order.
        if (data.length() > 0)
        {
          BarcodeReadEvent barcodeEvent = new BarcodeReadEvent(scanner, deviceId, data, symbologyId, symbology, udsi, aim, codemark, timestamp);
          for (int i = 0; i < count; i++)
          {
            scanner.barcodeListeners.elementAt(i).barcodeRead(barcodeEvent);
          }
        }
      }
    }
  }

  public void release()
  {
    try
    {
      if (this.listener != null)
      {
        // A RemoteException here is only printed, and the local cleanup below still runs.
        DataCollectionConnection.dataCollectionService.removeDataCollectionListener(this.listener);
      }
    }
    catch (android.os.RemoteException exc)
    {
      exc.printStackTrace();
    }
    this.listener = null;
    instanceCount = 0;
    this.barcodeListeners.clear();
  }
}
