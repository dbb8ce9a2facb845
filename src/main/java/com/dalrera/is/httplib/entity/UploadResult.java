/*
 * Maps a SOAP-style upload reply in three layers: UploadResult holds the s:Body element, Body
 * holds is:UploadFileResult, and UploadFileResult reads its values from child element text.
 * getResult reaches through the body to that inner result. It does not extend BaseResult, whose
 * keys mostly read attributes of a Result element.
 */
package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;
import com.google.common.base.MoreObjects;

/**
 * <?xml version="1.0" encoding="UTF-8" standalone="true"?>
 * <s:Body
 * xsi:schemaLocation="http://schemas.xmlsoap.org/soap/envelope/"
 * xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
 * xmlns:s="http://schemas.xmlsoap.org/soap/envelope/">
 * <is:UploadFileResult>
 * <is:DebugMsg>adsfasdfadfadg</is:DebugMsg>
 * <is:Status>Logininvalid</is:Status>
 * <is:Token>server_test_token_1234</is:Token>
 * <is:NewName>FileName</is:NewName>
 * <is:ChangeCounter>12345678</is:ChangeCounter>
 * <is:UploadId>123456789118192288199</is:UploadId>
 * </is:UploadFileResult>
 * </s:Body>
 */
public class UploadResult {

    @Key("s:Body")
    private Body body;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("Body", body).toString();
    }

    /**
     * Needs a parsed s:Body: if body is null this throws NullPointerException, and if the body had
     * no UploadFileResult it returns null.
     */
    public UploadResult.UploadFileResult getResult() {
        return this.body.uploadResult;
    }


    public static class Body {

        @Key("is:UploadFileResult")
        private UploadResult.UploadFileResult uploadResult;

        /**
         * The no-argument constructors on both nested classes let the parser create them.
         */
        public Body() {

        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("UploadFileResult", uploadResult).toString();
        }
    }


    public static class UploadFileResult {

        @Key("is:DebugMsg")
        private String debugMsg;

        @Key("is:NewName")
        private String newName;

        @Key("is:Token")
        private String token;

        @Key("is:Status")
        private String status;

        /**
         * Kept as text because the sample id 123456789118192288199 has 21 digits, more than a
         * long's 19-digit range.
         */
        @Key("is:UploadId")
        private String uploadId;

        public UploadFileResult() {

        }

        /**
         * Lists all five mapped values in one string.
         */
        @Override
        public String toString() {
            //@formatter:off
			return MoreObjects.toStringHelper(this)
				.add("DebugMsg", debugMsg)
				.add("Status", status)
				.add("Token", token)
				.add("NewName", newName)
				.add("UploadId", uploadId)
				.toString();
			//@formatter:on
        }

        public String getDebugMsg() {
            return this.debugMsg;
        }

        public String getNewName() {
            return this.newName;
        }

        public String getStatus() {
            return this.status;
        }

        public String getToken() {
            return this.token;
        }

        public String getUploadId() {
            return this.uploadId;
        }

    }

}
