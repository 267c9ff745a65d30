package com.ixravio.ion.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for keeping track of all requests, and giving a way to cancel requests based on a key. This class also provides utility methods that downstream apps can use with Volley requests.
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public final class RequestHelper
{
    public static final Set<CernRequest<?>> primaryRequests = new HashSet<>();
    public static final Set<CernRequest<?>> secondaryRequests = new HashSet<>();

    /**
     * Utility method that is meant to help downstream projects. This is used to check to make sure that there was a network response from the server.
     * This method returns true when no network response is present on the VolleyError.
     *
     * @param error the volley error to check the response of
     *
     * @return true when there is no network response of the VolleyError
     */
    public static boolean hasNoNetworkResponse(VolleyError error)
    {
        return error == null || error.networkResponse == null;
    }

    /**
     * Utility method that is meant to help downstream projects. This is used to check if the server has given the code indicating it encountered an error. Server Errors are response codes in the 500s
     *
     * @param error the volley error to check the response of
     *
     * @return true when there is a server error present on the VolleyError
     */
    public static boolean isServerError(VolleyError error)
    {
        return error.networkResponse != null && error.networkResponse.statusCode > 499;
    }

    /**
     * Checks if the phone has a network connection.
     *
     * @param context context of the activity or application
     *
     * @return true if network connected, false otherwise
     */
    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr != null)
        {
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        else
        {
            // Without a connectivity service, report no connection
            return false;
        }

    }

    public static void cancelRequestsByTag(String tag)
    {
        synchronized (secondaryRequests)
        {
            Iterator<CernRequest<?>> iterator = secondaryRequests.iterator();
            while (iterator.hasNext())
            {
                CernRequest<?> request = iterator.next();
                if (tag.equals(request.getTag()))
                {
                    request.cancel();
                    if (request.isCanceled())
                    {
                        iterator.remove();
                    }
                }
            }

            synchronized (primaryRequests)
            {
                Iterator<CernRequest<?>> primaryIterator = primaryRequests.iterator();
                while (primaryIterator.hasNext())
                {
                    CernRequest<?> request = primaryIterator.next();
                    if (tag.equals(request.getTag()))
                    {
                        request.cancel();
                        if (request.isCanceled())
                        {
                            primaryIterator.remove();
                        }
                    }
                }
            }
        }
    }

    public static ArrayList<CernRequest> drainRequests()
    {
        ArrayList<CernRequest> requestList = new ArrayList<>();

        synchronized (primaryRequests)
        {
            if (!primaryRequests.isEmpty())
            {
                requestList.addAll(primaryRequests);
                primaryRequests.clear();
            }
        }

        return requestList;
    }

}
