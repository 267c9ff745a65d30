package com.ixravio.ion.apiclient.versioning;

import com.ixravio.ion.gson.IonModel;
import com.google.gson.annotations.SerializedName;

public class VersioningResponse extends IonModel
{

    /**
     * days_till_expired
     */
    @SerializedName("days_till_expired")
    private int daysTillExpired;

    /**
     * latest_version
     */
    @SerializedName("latest_version")
    private boolean latestVersion;

    /**
     * update_url
     */
    @SerializedName("update_url")
    private String updateUrl;

    /**
     * returns an integer value of the number of days till the application
     * expires
     */
    public int getDaysTillExpired()
    {
        return daysTillExpired;
    }

    /**
     * returns true if the latest version on file for this client is this
     * version
     */
    public boolean isLatestVersion()
    {
        return latestVersion;
    }

    /**
     * returns a url for updating the app if there is a newer version
     */
    public String getUpdateUrl()
    {
        return updateUrl;
    }

    /**
     * sets the number of days till the application expires
     */
    public void setDaysTillExpired(final int daysTillExpired)
    {
        this.daysTillExpired = daysTillExpired;
    }

    /**
     * sets whether this is the latest version
     */
    public void setLatestVersion(final boolean latestVersion)
    {
        this.latestVersion = latestVersion;
    }

    /**
     * sets the update url
     */
    public void setUpdateUrl(final String updateUrl)
    {
        this.updateUrl = updateUrl;
    }

    /**
     * the version
     */
    private String version;

    /**
     * gets the version
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * sets the version
     */
    public void setVersion(final String version)
    {
        this.version = version;
    }

    /**
     * returns this object as a string
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("VersioningResponse{");
        sb.append("daysTillExpired='").append(daysTillExpired).append('\'');
        sb.append(", latestVersion=").append(latestVersion);
        sb.append(", updateUrl=").append(updateUrl);
        sb.append(", version=").append(version);
        sb.append('}');
        return sb.toString();
    }
}
