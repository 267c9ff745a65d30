/*
 * Finds the device's IP address by walking every network interface and its addresses.
 */
package com.ixravio.ion.operations;

import android.annotation.SuppressLint;
import android.util.Log;

import com.ixravio.ion.log.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * This class provides network information about the device.
 */
public class NetworkUtil
{
    /**
     * Gets the IP address of the device, preferring an IPv4 address.
     *
     * @return The device's IP address, or an empty string if none was found.
     */
    public @SuppressLint("DefaultLocale")
    String getIpAddress()
    {
        try
        {
            String ipString = "";
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interfaces exist, so an empty list is
            // used instead.
            List<NetworkInterface> interfaces = networkInterfaces == null
                ? new ArrayList<NetworkInterface>() : Collections.list(networkInterfaces);
            for (NetworkInterface intf : interfaces)
            {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs)
                {
                    String hostAddress = addr.getHostAddress();
                    if (!addr.isLoopbackAddress())
                    {
                        // The first non-loopback IPv4 address found ends the search immediately.
                        if (addr instanceof Inet4Address)
                        {
                            return hostAddress.toUpperCase();
                        }
                        // Non-IPv4 addresses are kept only as a fallback, and a later one
                        // overwrites an earlier one; with only fe80::a found, the result is
                        // "FE80::A".
                        ipString = hostAddress.toUpperCase();
                    }
                }
            }
            return ipString;
        }
        catch (SocketException ex)
        {
            Logger.log(Log.ERROR, "com.ixravio.ion.operations.NetworkUtil", "Couldn't determine IP Address", ex);
        }

        // Reached only after a SocketException has been logged, giving the same empty string as
        // finding no address.
        return "";
    }
}
