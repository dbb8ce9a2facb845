package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;

/**
 * <Result
 * DebugMsg="" Status="OK" Token="" Limit="" Path="ABC/folder2" NewName="folder2"
 * ChangeCounter="" Nlf="" Ftr="" UrlBase="">
 */
public class CopyFileResult extends BaseResult {

    /**
     * NewName is read as an attribute. Other attributes in the sample beyond BaseResult are not
     * mapped.
     */
    @Key("@NewName")
    private String newName;

    public String getNewName() {
        return this.newName;
    }
}
