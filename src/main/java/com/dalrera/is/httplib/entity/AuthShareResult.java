package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;
import com.google.common.base.MoreObjects;

/**
 * <is:Result
 * DebugMsg="" Token="" Limit="5368709120" PaidLimit="" ShareToken="SHARE_TOKEN" Access="0"
 * Status="0">
 * <is:LiCu>LIMIT CURRENTLY USED</is:LiCu>
 * <is:ApiMsg Type="0">
 * <is:Url>
 * API MESSAGE URL 1
 * <![CDATA[ api message ]]>
 * </is:Url>
 * <is:Url>
 * API MESSAGE URL 2
 * <![CDATA[ api message ]]>
 * </is:Url>
 * </is:ApiMsg>
 * </is:Result>
 */
public class AuthShareResult extends AuthResult {

    /**
     * Read from the ShareToken attribute of the result element, alongside the inherited
     * attributes.
     */
    @Key("@ShareToken")
    private String shareToken;
    /**
     * Parsed as an int, so it stays 0 when the Access attribute is absent.
     */
    @Key("@Access")
    private int access;

    @Override
    public String toString() {
        return this.getToStringHelper().toString();
    }

    /**
     * Extends the inherited helper, so toString lists the base fields plus these two.
     */
    @Override
    public MoreObjects.ToStringHelper getToStringHelper() {
        return super.getToStringHelper().add("shareToken", shareToken).add("access", access);
    }

    public String getShareToken() {
        return this.shareToken;
    }

    public int getAccess() {
        return this.access;
    }

}
