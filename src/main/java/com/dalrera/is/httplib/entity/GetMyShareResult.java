/*
 * Maps a share reply. The MyShare, Rcvrs and Invitations child elements each parse into a separate
 * object, exposed through getter and setter pairs next to the common BaseResult fields.
 */
package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;

/**
 * <is:Result
 * DebugMsg="" Status="OK" Token="TOKEN_VALUE"
 * LiCu="" ApiMsg="" Limit="" PaidLimit="">
 * <is:MyShare
 *  ShareID="MyShareID_value" ShareName="MyShareName_value"
 * Path="MyShare_Path_value" Perms="MyShare_Perms_value"
 * NumUsed="MyShare_NumUsed_value" NumFiles="MyShare_NumFiles_value" />
 * <is:Invitations
 * ShInv="Invite_ShInv_value" Rcvrs="Invite_Rcvrs_value" />
 * <is:Rcvrs>
 * Rcvr_SharID="Rcvr_SharID_value" Rcvr_LoID="Rcvr_LoID_value"
 * Rcvr_SharedAt="Rcvr_SharedAt_value"
 * Rcvr_AcceptedAt="Rcvr_AcceptedAt_value"
 * Rcvr_Perms="Rcvr_Perms_value" />
 * </is:Rcvrs>
 * </is:Result>
 */
public class GetMyShareResult extends BaseResult {

    @Key("is:MyShare")
    private MyShareResult myShare;

    /**
     * RcvrsResult in turn reads its list from the CReceiver children of this element.
     */
    @Key("is:Rcvrs")
    private RcvrsResult rcvrs;

    @Key("is:Invitations")
    private InvitationsResult invitations;


    /**
     * Prints the base fields first, then each nested object through its own toString.
     */
    @Override
    public String toString() {
        return getToStringHelper().add("myShare", myShare).add("rcvrs", rcvrs).add("invitations", invitations).toString();
    }

    public RcvrsResult getRcvrs() {
        return this.rcvrs;
    }

    /**
     * Setters replace the stored reference; a field left unset after parsing stays null.
     */
    public void setRcvrs(RcvrsResult rcvrs) {
        this.rcvrs = rcvrs;
    }

    public InvitationsResult getInvitations() {
        return this.invitations;
    }

    public void setInvitations(InvitationsResult invitations) {
        this.invitations = invitations;
    }

    public MyShareResult getMyShare() {
        return this.myShare;
    }

    public void setMyShare(MyShareResult myShare) {
        this.myShare = myShare;
    }

}
