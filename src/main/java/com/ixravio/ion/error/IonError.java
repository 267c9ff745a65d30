package com.ixravio.ion.error;

import com.ixravio.ion.log.Logger;

import java.net.HttpURLConnection;

/**
 * Enum representing the possible types of errors. Allows for matching errors with the appropriate message and icon.
 */
public enum IonError
{
    /**
     * any error case that is not a http error
     */
    SYSTEM_ERROR(0),
    /**
     * a non success http status due to connectivity
     */
    NO_CONNECTION(HttpURLConnection.HTTP_CLIENT_TIMEOUT);

    /**
     * the http status code
     */
    public int code;

    /**
     * Constructor for IonError.
     * @param code the HTTP status code
     */
    IonError(final int code)
    {
        this.code = code;
    }

    /**
     * takes a status code from the network and matches it with one of ion's values
     *
     * @param httpStatusCode returned form the network
     * @return SYSTEM ERROR if nothing could be matched, or your error if it could be
     */
    public static IonError fromCode(final int httpStatusCode)
    {
        if (httpStatusCode < HttpURLConnection.HTTP_BAD_REQUEST)
        {
            Logger.w("IonError", "non error http status passed in " + httpStatusCode);
        }
        for (final IonError error : IonError.values())
        {
            if (httpStatusCode == error.code)
            {
                return error;
            }
        }
        return SYSTEM_ERROR;
    }
}
