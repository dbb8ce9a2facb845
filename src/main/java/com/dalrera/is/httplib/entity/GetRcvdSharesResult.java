package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;

/**
 * <is:Result
 * DebugMsg="" Status="OK" Token="TOKEN_VALUE"
 * LiCu="" ApiMsg="" Limit="" PaidLimit="">
 * <is:RcvdShares
 * ShareID="ShareID1_value" ShareName="ShareName1_value"
 * MyPath="MyPath1_value" MyLoginName="MyLoginName1_value"
 * SharedAt="SharedAt1_value" AcceptedAt="AcceptedAt1_value"
 * Perms="Perms1_value" >
 * <is:CRcvdShare ShareID="ShareID2_value" ShareName="ShareName2_value"
 * MyPath="MyPath2_value" MyLoginName="MyLoginName2_value"
 * SharedAt=" SharedAt2_value" AcceptedAt="AcceptedAt2_value"
 * Perms="Perms2_value" />
 * <is:CRcvdShare ShareID="ShareID3_value" ShareName=" ShareName3_value"
 * MyPath="MyPath3_value" MyLoginName="MyLoginName3_value"
 * SharedAt="SharedAt3_value" AcceptedAt="AcceptedAt3_value"
 * Perms="Perms3_value" />
 * </is:RcvdShares>
 * </is:Result>
 */
public class GetRcvdSharesResult extends BaseResult {

    /**
     * RcvdShares maps to RcvdsResult, which reads only its is:CRcvdShare children, not the
     * attributes on RcvdShares itself.
     */
    @Key("is:RcvdShares")
    private RcvdsResult rcvrs;

    @Override
    public String toString() {
        // Appends the nested list holder to the inherited fields.
        return getToStringHelper().add("rcvrs", rcvrs).toString();
    }

    public RcvdsResult getRcvrs() {
        return this.rcvrs;
    }

    public void setRcvrs(RcvdsResult rcvrs) {
        this.rcvrs = rcvrs;
    }

}
