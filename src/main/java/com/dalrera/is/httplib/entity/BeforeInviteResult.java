/*
 * Maps the reply given before an invitation: the ShareID, ShareName and Path attributes as
 * strings, plus five integer counts, on top of BaseResult's common fields.
 */
package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;

/**
 * <Result
 * DebugMsg="" Status="OK" Token="" Path="ANDROID:" ShareName="ShareNameValue" ShareID="ShareIDValue" NumRcpts="NumRcptsValue" NumRcvrs="NumRcvrsValue"
 * FreeRcvrs="FreeRcvrsValue" NumInv="NumInvValue" FreeInv="FreeInvValue">
 */
public class BeforeInviteResult extends BaseResult {

    @Key("@ShareID")
    private String shareId;

    @Key("@ShareName")
    private String shareName;

    @Key("@Path")
    private String path;

    /**
     * The count attributes are ints; if one is missing from the reply, its field keeps Java's
     * default of 0.
     */
    @Key("@NumRcpts")
    private int numRcpts;

    @Key("@NumRcvrs")
    private int numRcvrs;

    @Key("@FreeRcvrs")
    private int freeRcvrs;

    @Key("@NumInv")
    private int numInv;

    @Key("@FreeInv")
    private int freeInv;

    /**
     * Appends only the three string fields to the base helper; the five counts are not printed.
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

    public int getNumRcpts() {
        return numRcpts;
    }

    public int getNumRcvrs() {
        return numRcvrs;
    }

    public int getFreeRcvrs() {
        return freeRcvrs;
    }

    public int getNumInv() {
        return numInv;
    }

    public int getFreeInv() {
        return freeInv;
    }
}
