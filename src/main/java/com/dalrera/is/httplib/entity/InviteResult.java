/*
 * Maps an invitation reply: the ShareID, ShareName and Path attributes as strings, alongside the
 * common BaseResult fields.
 */
package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;

/**
 * <Result ShareID="ShareIDValue" ShareName="ShareNameValue"
 * DebugMsg="" Status="OK" Token="" Path="ANDROID:">
 * </Result>
 */
public class InviteResult extends BaseResult {

    @Key("@ShareID")
    private String shareId;

    @Key("@ShareName")
    private String shareName;

    @Key("@Path")
    private String path;

    /**
     * Appends the three share fields to the base helper, so one string shows status and share
     * identity together.
     */
    @Override
    public String toString() {
        return getToStringHelper()
                .add("shareId", shareId)
                .add("shareName", shareName)
                .add("path", path)
                .toString();
    }

    public String getShareId() {
        return shareId;
    }

    public String getShareName() {
        return shareName;
    }

    public String getPath() {
        return path;
    }
}
