/*
 * Collects the literal key names of request parameters as public string constants. Callers refer
 * to a key through its constant, so changing a value here changes that key in every request built
 * from it. The class holds no state or logic.
 */
package com.dalrera.is.httplib.constants;

public class CryptUrlParams {
    /**
     * Each value is the exact key text, with its own case and spelling, which often differs from
     * the constant's name.
     */
    public static final String PARAMETER_APP_TYPE = "AppType";
    public static final String PARAMETER_CFGID = "CfgId";
    public static final String PARAMETER_CHANGECOUNTER = "ChangeCounter";
    public static final String PARAMETER_OFFSET = "Offset";
    public static final String PARAMETER_FMT = "Fmt";
    public static final String PARAMETER_HOST = "Host";
    public static final String PARAMETER_PATH = "Path";
    public static final String PARAMETER_MDATE = "MDate";
    public static final String PARAMETER_TIMESTAMP = "TimeStamp";
    public static final String PARAMETER_CDATE = "CDate";
    public static final String PARAMETER_SIZE = "Size";
    public static final String PARAMETER_CHUNK_SIZE = "ChunkSize";
    public static final String PARAMETER_UPLOAD_ID = "UploadId";
    public static final String PARAMETER_FINAL = "Final";
    public static final String PARAMETER_FU = "FU";
    public static final String PARAMETER_BSI = "BSI";
    public static final String PARAMETER_ROOT = "Root";
    public static final String PARAMETER_SRC_PATH = "SrcPath";
    public static final String PARAMETER_TRG_PATH = "TrgPath";
    public static final String PARAMETER_CLT = "CL_T";
    public static final String PARAMETER_FN = "FN";
    public static final String PARAMETER_NR = "NR";
    public static final String PARAMETER_NL = "NL";
    /**
     * PARAMETER_PSW and PARAMETER_LOGIN are the one-letter keys "P" and "L".
     */
    public static final String PARAMETER_PSW = "P";
    public static final String PARAMETER_LOGIN = "L";
    public static final String PARAMETER_MD5 = "MD5";
    public static final String PARAMETER_TRG_MD5 = "TrgMD5";
    public static final String PARAMETER_TRG_SIZE = "TrgSize";
    /**
     * The value has no Trg prefix, although the constant's name has one.
     */
    public static final String PARAMETER_TRG_MARK_SRC_DELETED = "MarkSrcDeleted";
    public static final String PARAMETER_USER = "User";
    public static final String PARAMETER_EREAS = "EReas";
    public static final String PARAMETER_BJI = "BJI";
    public static final String PARAMETER_HWID = "HWID";
    public static final String PARAMETER_NOTIFY = "Notify";
    public static final String PARAMETER_NOTIFY2 = "Notify2";
    public static final String PARAMETER_ATTRS = "Attrs";
    /**
     * These are two distinct keys: PARAMETER_SHARE_ID is "SHARE_ID" while PARAMETER_SHARE_ID_2 is
     * "ShareID", so pick the one the request needs.
     */
    public static final String PARAMETER_SHARE_ID = "SHARE_ID";
    public static final String PARAMETER_SHARE_PWD = "Pwd";
    public static final String PARAMETER_SHARE_RCPTS = "Rcpts";
    public static final String PARAMETER_SHARE = "Share";
    public static final String PARAMETER_SHARE_ACCESS = "Access";
    public static final String PARAMETER_SHARE_ID_2 = "ShareID";

    public static final String PARAMETER_EMAIL = "Email";

    //Logging parameters
    public static final String PARAMETER_LOG_LOGIN = "LOG";
    /**
     * These short keys are separate from the longer ones; for example, PARAMETER_LOG_CFGID is
     * "CFG" while PARAMETER_CFGID is "CfgId".
     */
    public static final String PARAMETER_LOG_UUID = "UID";
    public static final String PARAMETER_LOG_CFGID = "CFG";
    public static final String PARAMETER_LOG_INS = "INS";

    /**
     * It is declared after the logging group but is not part of it; the order of the constants has
     * no effect.
     */
    public static final String PARAMETER_SHARE_NEW_NAME = "NewName";
}
