/*
 * Maps the common result element of server replies. The google-http-client XML parser fills each
 * @Key field: a key starting with "@" reads an attribute, and one starting with "is:" reads a
 * child element. Subclasses add their own keyed fields and extend getToStringHelper, so one
 * toString shows base and subclass values together. The fields are private and have getters only,
 * so their values come from parsing.
 */
package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;
import com.google.api.client.xml.GenericXml;
import com.google.common.base.MoreObjects;

/**
 * @formatter:off
 * <is:Result
 * DebugMsg="" Token="" Limit="5368709120" PaidLimit=""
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
 * @formatter:on
 */
public class BaseResult extends GenericXml {

    @Key("@DebugMsg")
    private String debugMsg;

    @Key("@Status")
    private String status;

    /**
     * Held as long because the sample Limit of 5368709120 exceeds int's maximum of 2147483647.
     */
    @Key("@Limit")
    private long limit;

    /**
     * Kept as text, so an empty attribute such as PaidLimit="" stays an empty string instead of
     * being read as a number.
     */
    @Key("@PaidLimit")
    private String paidLimit;

    @Key("@PaidMFee")
    private String paidMFee;

    @Key("@Token")
    private String token;

    @Key("@UrlBase")
    private String urlBase;

    /**
     * Text content of the LiCu child element, not an attribute.
     */
    @Key("is:LiCu")
    private String liCu;

    @Key("@FreeTrial")
    private String freeTrial;

    @Key("is:ApiMsg")
    private ApiMsg apiMsg;

    @Override
    public String toString() {
        return getToStringHelper().toString();
    }

    /**
     * Returns the helper unfinished, so subclasses can append their own fields before calling
     * toString.
     */
    public MoreObjects.ToStringHelper getToStringHelper() {
        //@formatter:off
		return MoreObjects.toStringHelper(this)
			.add("DebugMsg", debugMsg)
			.add("Status", status)
			.add("Token", token)
			.add("UrlBase", urlBase)
			.add("Limit", limit)
			.add("LiCu", liCu)
			.add("PaidLimit", paidLimit)
			.add("FreeTrial", freeTrial)
			.add("PaidMFee", paidMFee)
			.add("ApiMsg", apiMsg);
		//@formatter:on
    }

    public String getToken() {
        return this.token;
    }

    public String getUrlBase() {
        return this.urlBase;
    }

    public String getStatus() {
        return this.status;
    }

    public ApiMsg getApiMsg() {
        return this.apiMsg;
    }

    public long getLimit() {
        return this.limit;
    }

    public String getPaidLimit() {
        return this.paidLimit;
    }

    public String getPaidMFee() {
        return this.paidMFee;
    }

    public String getLiCu() {
        return this.liCu;
    }

    public String getFreeTrial() {
        return this.freeTrial;
    }


    public static class ApiMsg extends GenericXml {

        @Key("@Type")
        private int type;

        @Key("is:Url")
        private String url;

        /**
         * The public no-argument constructor lets the parser create the nested element object.
         */
        public ApiMsg() {

        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("Type", type).toString();
        }

        public int getType() {
            return this.type;
        }

        public String getUrl() {
            return this.url;
        }
    }

}
