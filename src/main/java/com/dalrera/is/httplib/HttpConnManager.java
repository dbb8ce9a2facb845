/*
 * Builds and sends the client's requests to the backup and sharing server through one shared
 * google-http-client request factory. Most public doMethod* calls gather their parameters into a
 * CryptU-encrypted string. They put it, usually with the session Token, into the query of a GET on
 * a fixed endpoint path and hand the URL to doGetRequest, which maps the body onto a result class
 * through the parser registered for the response's content type. File chunks instead go as a
 * multipart SOAP POST built by createUploadContent and sent by doPostUploadRequest, while
 * doMethodDownload returns the raw body stream. Every call that touches the network locks the one
 * factory, so requests run one at a time, and HTTP and I/O failures surface as
 * ConnectionException.
 */
package com.dalrera.is.httplib;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.xml.XmlHttpParser;
import com.google.api.client.xml.GenericXml;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.dalrera.cryptu.CryptU;
import org.apache.commons.lang.StringEscapeUtils;
import com.dalrera.is.httplib.entity.AuthResult;
import com.dalrera.is.httplib.entity.AuthShareResult;
import com.dalrera.is.httplib.entity.BackupContent;
import com.dalrera.is.httplib.entity.BackupSetResult;
import com.dalrera.is.httplib.entity.BaseResult;
import com.dalrera.is.httplib.entity.BeforeInviteResult;
import com.dalrera.is.httplib.entity.BeginBackupJobResult;
import com.dalrera.is.httplib.entity.CopyFileResult;
import com.dalrera.is.httplib.entity.GetMyShareResult;
import com.dalrera.is.httplib.entity.GetRcvdSharesResult;
import com.dalrera.is.httplib.entity.InviteResult;
import com.dalrera.is.httplib.entity.UploadDirResult;
import com.dalrera.is.httplib.entity.UploadResult;
import com.dalrera.is.httplib.utils.BackupContentStatusParser;
import com.dalrera.is.httplib.utils.CancelStateHelper;
import com.dalrera.is.httplib.utils.ProgressHelper;
import com.dalrera.is.utils.HelperUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * All members are static. The request factory and date formatter below are shared by every caller
 * on any thread, so each use of them is guarded by a lock on that object.
 */
public class HttpConnManager {

    private static final String TAG  = "HttpConnManager";

    //////// URL Endpoint ////////

    // Server methods list
    public static final String URL_METHOD_GET_BACKUP_CONTENT = "api/bcont.aspx/GetBackupContent";
    /**
     * Relative paths like this one have no leading slash and are joined onto each call's baseUrl
     * with GenericUrl.appendRawPath, which glues the first new segment onto the last existing one.
     * The base URL's path must therefore end with '/'. With a trailing slash this gives
     * /api/scont.aspx/GetShareContent; without it the segments run together.
     */
    public static final String URL_METHOD_GET_SHARE_CONTENT = "api/scont.aspx/GetShareContent";
    /**
     * These three URLs are absolute and are computed once, when the class is first initialized,
     * from the base server URL HttpLibConfig holds at that moment. That configuration must be in
     * place before this class is first used, and later changes to it never reach these constants.
     * The methods using them take no baseUrl argument.
     */
    public static final String URL_METHOD_AUTH = HttpLibConfig.SINGLETON.getBaseServerUrl() + "api/client.asmx/Auth";
    public static final String URL_METHOD_SHARE_AUTH = HttpLibConfig.SINGLETON.getBaseServerUrl() + "api/client.asmx/ShareAuth";
    public static final String URL_METHOD_REGISTER = HttpLibConfig.SINGLETON.getBaseServerUrl() + "api/client.asmx/FreeReg";
    /**
     * Used only by doMethodUpload2, which POSTs a multipart body to it instead of sending a GET
     * with a query.
     */
    public static final String URL_METHOD_UPLOAD = "api/upl.svc";
    /**
     * Used by both download methods, which put their encrypted parameters under TBCU rather than
     * CU.
     */
    public static final String URL_METHOD_DOWNLOAD = "dnl.aspx";
    /**
     * Absolute like Auth. doMethodDailyHit sends its encrypted parameters here under CR and sends
     * no Token.
     */
    public static final String URL_METHOD_LOG = HttpLibConfig.SINGLETON.getBaseServerUrl() + "api/client.asmx/SendLog";
    /**
     * doMethodGetBackupSet and doMethodCheckBackupSet both send the same parameters to this one
     * path.
     */
    public static final String URL_METHOD_GET_BACKUP_SET = "api/client.asmx/GetBackupSet";
    public static final String URL_METHOD_END_BACKUP_JOB = "api/client.asmx/EndBackupJob";
    public static final String URL_METHOD_BEGIN_BACKUP_JOB = "api/client.asmx/BeginBackupJob";
    public static final String URL_METHOD_UPLOAD_DIR = "api/client.asmx/UploadDir";
    /**
     * Used by doMethodUpdateFile.
     */
    public static final String URL_METHOD_UDATE_FILE = "api/client.asmx/UpdateFile";
    public static final String URL_METHOD_DELETE_FILE = "api/client.asmx/DeleteFile";
    public static final String URL_METHOD_COPY_FILE = "api/client.asmx/CopyFile";
    public static final String URL_METHOD_GET_MY_SHARE = "api/client.asmx/GetMyShare";
    public static final String URL_METHOD_UPDATE_MY_SHARE = "api/client.asmx/UpdateMyShare";
    public static final String URL_METHOD_GET_RCVD_SHARES = "api/client.asmx/GetRcvdShares";
    public static final String URL_METHOD_REJECT_RCVD_SHARE = "api/client.asmx/RejectRcvdShare";
    public static final String URL_METHOD_UPDATE_RCVD_SHARE = "api/client.asmx/UpdateRcvdShare";
    public static final String URL_METHOD_RESEND_INVITATION = "api/client.asmx/ResendInvitation";
    /**
     * Used by doMethodSetServerAccess, although the server method in the path is
     * SetReceiverAccess.
     */
    public static final String URL_METHOD_SET_SERVER_ACCESS = "api/client.asmx/SetReceiverAccess";
    public static final String URL_METHOD_CANCEL_INVITATION = "api/client.asmx/CancelInvitation";
    public static final String URL_METHOD_BEFORE_INVITE = "api/client.asmx/BeforeInvite";
    public static final String URL_METHOD_INVITE = "api/client.asmx/Invite";
    /**
     * Used by doMethodDeleteShare.
     */
    public static final String URL_METHOD_DELETE_SHARE = "api/client.asmx/Unshare";
    public static final String URL_METHOD_DELETE_RECEIVER = "api/client.asmx/DeleteReceiver";
    public static final String URL_METHOD_RENAME_SHARE = "api/client.asmx/RenameShare";

    /////// Other constants ///////
    public static final String PARAM_CU = "CU";
    /**
     * Query parameter names. CU carries the encrypted parameters of most GET calls, CR those of
     * doMethodDailyHit, TBCU those of the download URL, and Token the session token.
     */
    public static final String PARAM_LOG_CR = "CR";
    public static final String PARAM_TOKEN = "Token";
    public static final String PARAM_TBCU = "TBCU";

    /**
     * Namespace URIs that the static block binds to short prefixes for response parsing. The SOAP
     * and addressing URIs are also written literally into the upload envelope, so they must be
     * changed in both places.
     */
    public static final String XMLNS_SOAP = "http://www.w3.org/2003/05/soap-envelope";
    public static final String XMLNS_XMLSCHEMA = "http://www.w3.org/2001/XMLSchema";
    public static final String XMLNS_XMLSCHEMAINSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XMLNS_ADDRESSING = "http://www.w3.org/2005/08/addressing";
    public static final String XMLNS_IS = "http://api.ovb.dalrera.com/";
    public static final String XMLNS_DC = "http://schemas.datacontract.org/2004/07/";

    /** Content types of the responses that can be parsed */
    public static final String CONTENT_TYPE_XML = "text/xml; charset=utf-8";
    /**
     * Each content-type string here is the key under which the request initializer registers one
     * parser. The exact string, charset suffix included, decides which parser maps a response.
     */
    public static final String CONTENT_TYPE_BACKUP_TXT = "X-OVB/BackupContentTxt; charset=utf-8";
    public static final String CONTENT_TYPE_BACKUP_STATUS = "X-OVB/Status; charset=utf-8";
    public static final String CONTENT_TYPE_BACKUP_DIFFTXT = "X-OVB/BackupContentDiffTxt; charset=utf-8";
    public static final String CONTENT_TYPE_BACKUP_SHARE = "X-OVB/BackupContentTxt+Share";
    public static final String CONTENT_TYPE_BACKUP_SHARE_DIFFTXT = "X-OVB/BackupContentDiffTxt+Share";
    public static final String CONTENT_TYPE_SHARE_CONTENT = "X-IS/ShareContentTxt";
    public static final String CONTENT_TYPE_SHARE_CONTENT_DIFFTXT = "X-IS/ShareContentDiffTxt";

    /**
     * One transport for the whole process. Every request in this class is built from the factory
     * it creates.
     */
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    /**
     * The pattern prints eight date digits, a space, then the hour without a leading zero, so hour
     * 9, minute 7 and second 3 prints as 9:07:03 after the date. doMethodUpload2 builds its own
     * formatter with the same pattern instead of using this one.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd H:mm:ss");

    /**
     * When set, doGetRequest also writes each response body as text to the debug log. Nothing in
     * this class sets it.
     */
    private static boolean sIsDebugParseAsString = false;

    /**
     * Prefix-to-namespace map shared by the XML parser of every request and by each
     * UploadContentParser. It is filled once in the static block and only read afterwards.
     */
    private static XmlNamespaceDictionary sXmlNameSpaceResponse = new XmlNamespaceDictionary();
    /**
     * Created once in the static block. It also serves as the lock object for every method that
     * sends a request, so at most one request from this class is in flight at a time.
     */
    private static HttpRequestFactory sRequestFactory;

    static {
        // Binds the prefixes xsd, xsi, is, a, s and b to the URIs above, so response elements
        // written with those prefixes resolve to the right namespaces when mapped onto result
        // classes.
        sXmlNameSpaceResponse.set("xsd", XMLNS_XMLSCHEMA);
        sXmlNameSpaceResponse.set("xsi", XMLNS_XMLSCHEMAINSTANCE);
        sXmlNameSpaceResponse.set("is", XMLNS_IS);
        sXmlNameSpaceResponse.set("a", XMLNS_ADDRESSING);
        sXmlNameSpaceResponse.set("s", XMLNS_SOAP);
        sXmlNameSpaceResponse.set("b", XMLNS_DC);

        // The initializer runs for every request the factory builds. Each request therefore gets
        // fresh parser instances, one per content type.
        sRequestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {

            @Override
            public void initialize(HttpRequest request) {
                // Plain SOAP and XML replies, declared as text/xml in UTF-8, go through the
                // generic XML parser using the shared namespace map.
                XmlHttpParser.Builder builder = XmlHttpParser.builder(sXmlNameSpaceResponse);
                builder.setContentType(CONTENT_TYPE_XML);
                request.addParser(builder.build());

                // Backup listing text is read by BackupContentParser. The same class is registered
                // again below for the diff and share variants, with a separate instance for each
                // content type.
                BackupContentParser bcp = new BackupContentParser();
                bcp.setContentType(CONTENT_TYPE_BACKUP_TXT);
                request.addParser(bcp);

                // Status replies use their own parser class instead of the listing parser.
                BackupContentStatusParser bcsp = new BackupContentStatusParser();
                bcsp.setContentType(CONTENT_TYPE_BACKUP_STATUS);
                request.addParser(bcsp);

                BackupContentParser bcp1 = new BackupContentParser();
                bcp1.setContentType(CONTENT_TYPE_BACKUP_DIFFTXT);
                request.addParser(bcp1);

                BackupContentParser bcp2 = new BackupContentParser();
                bcp2.setContentType(CONTENT_TYPE_BACKUP_SHARE);
                request.addParser(bcp2);

                BackupContentParser bcp3 = new BackupContentParser();
                bcp3.setContentType(CONTENT_TYPE_BACKUP_SHARE_DIFFTXT);
                request.addParser(bcp3);

                // Both share-content types also map to BackupContentParser. This is why
                // doMethodGetShareContent can return BackupContent just as the backup listing call
                // does.
                BackupContentParser bcp4 = new BackupContentParser();
                bcp4.setContentType(CONTENT_TYPE_SHARE_CONTENT);
                request.addParser(bcp4);

                BackupContentParser bcp5 = new BackupContentParser();
                bcp5.setContentType(CONTENT_TYPE_SHARE_CONTENT_DIFFTXT);
                request.addParser(bcp5);
            }
        });
    }

    /**
     * perform a get request against the given url with the params obtained from cryptu calculation
     * @param url request url, including the encrypted CU param
     * @param dataClass the pojo type to map the response from server as
     * @param <T> return type
     * @return
     * @throws ConnectionException on an http error response or a network error
     */
    private static <T> T doGetRequest(GenericUrl url, Class<T> dataClass) throws ConnectionException {
        // the query holds the token and the encrypted params, so it is not logged
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@@ doGetRequest() - " + url.buildAuthority() + url.getRawPath());

        // With default settings, a non-2xx status makes execute throw HttpResponseException,
        // caught first below. Any other IOException from building, executing or mapping becomes a
        // NETWORK_ERROR.
        try {
            // The lock covers building, executing and mapping the response. A slow server or a
            // large body therefore holds up every other request in the class until this one has
            // been parsed.
            synchronized (sRequestFactory) {
                HttpRequest request = sRequestFactory.buildGetRequest(url);
                HttpResponse response = request.execute();

                // Only the status code and message are logged here. The body is not logged unless
                // the debug switch is set.
                int code = response.getStatusCode();
                String msg = response.getStatusMessage();
                HttpLibConfig.SINGLETON.getLogger().v(TAG, "Response[" + code + " - " + msg + "]");

                // for debugging
                if(sIsDebugParseAsString) {
                    HttpLibConfig.SINGLETON.getLogger().d(TAG, response.parseAsString());
                }
                // parseAs picks the parser registered for the response's content type and maps the
                // body onto dataClass. For example, an XML Auth reply is mapped onto AuthResult.
                return response.parseAs(dataClass);
            }
        } catch (HttpResponseException e) {
            // The error body is read only for the warning log. If reading it fails, that second
            // error is printed and the original status error is still the one turned into the
            // thrown exception.
            try {
                String msg = e.getResponse().parseAsString();
                HttpLibConfig.SINGLETON.getLogger().w(TAG, msg);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // HttpResponseException extends IOException, so this catch has to stay before the
            // IOException one. The status error becomes ErrorType.HTTP_ERROR with the original
            // exception kept as the cause.
            throw new ConnectionException(e.getMessage(), e, ConnectionException.ErrorType.HTTP_ERROR);
        } catch (IOException e) {
            // Connection failures, timeouts and read errors end here as NETWORK_ERROR, also with
            // the cause kept.
            throw new ConnectionException(e.getMessage(), e, ConnectionException.ErrorType.NETWORK_ERROR);
        }
    }

    /**
     * perform upload method to server specified in url
     * @param url
     * @param dataClass pojo class to map to the result
     * @param cuContent
     * @param contentType
     * @return
     */
    private static <T> T doPostUploadRequest(GenericUrl url, Class<T> dataClass, HttpContent cuContent, String contentType) throws ConnectionException {
        // Unlike doGetRequest, this logs the whole URL. The upload URL has no query, because CU
        // and Token travel in the SOAP header of the body.
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@@ doPostRequest() - " + url.toString());

        try {
            // The lock is held while the whole multipart body is streamed. A large chunk or a slow
            // link blocks every other request in the class for the length of the upload.
            synchronized (sRequestFactory) {

                HttpRequest request = sRequestFactory.buildPostRequest(url, cuContent);
                // The multipart content type, with its boundary, is set on the headers here
                // because the HttpContent from createUploadContent reports no type of its own.
                request.getHeaders().setContentType(contentType);

                // A fresh UploadContentParser is registered under the same content-type string as
                // the request body and given the shared namespaces. A reply declaring that type is
                // parsed by it; other reply types fall to the parsers added by the factory
                // initializer.
                UploadContentParser parser = new UploadContentParser();
                parser.setContentType(contentType);
                parser.setNamespaceDictionary(sXmlNameSpaceResponse);

                request.addParser(parser);

                // execute calls the content's writeTo. Progress callbacks and cancel checks
                // therefore run on this thread, inside the lock.
                HttpResponse response = request.execute();

                int code = response.getStatusCode();
                String msg = response.getStatusMessage();
                HttpLibConfig.SINGLETON.getLogger().v(TAG, "Response[" + code + " - " + msg + "]");

                return response.parseAs(dataClass);
            }
        } catch (HttpResponseException e) {
            try {
                String msg = e.getResponse().parseAsString();
                HttpLibConfig.SINGLETON.getLogger().w(TAG, msg);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // Same mapping as doGetRequest: a status error becomes HTTP_ERROR and any other I/O
            // failure becomes NETWORK_ERROR, both with the cause kept.
            throw new ConnectionException(e.getMessage(), e, ConnectionException.ErrorType.HTTP_ERROR);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e, ConnectionException.ErrorType.NETWORK_ERROR);
        }
    }

    /**
     * Uploads one chunk of a file. It describes the file and the chunk in an encrypted CU, posts
     * the bytes of chunkToUpload with CU and token in a multipart SOAP request, and returns the
     * server's UploadResult. size and chunkSize are sent as given as Size and ChunkSize. uploadId,
     * offset and isFinal are added only when present, so null uploadId, offset 0 and isFinal false
     * send none of the three. progressInputAdapter and cancelHelper may be null, but cancel is
     * checked only while an adapter is set.
     */
    public static UploadResult doMethodUpload2(/** base url to be used */
                                               String baseUrl, String token,
                                               String bsi,
                                               String md5,
                                               long size,
                                               String path,
                                               byte[] chunkToUpload,
                                               long chunkSize,
                                               long lastModified,
                                               String uploadId,
                                               long offset,
                                               boolean isFinal,
                                               ProgressHelper.ProgressInputAdapter progressInputAdapter,
                                               CancelStateHelper cancelHelper) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodUpload()");

        // setup CU
        String boundary = UUID.randomUUID().toString();

        // The random boundary appears in this Content-Type, in every part separator of the body
        // and as the SOAP MessageID, so each call uses one new value throughout. start names the
        // first part's Content-ID, and createUploadContent writes that same value in the first
        // part's headers.
        String reqContentType = "multipart/related; type=\"application/xop+xml\";start=\"<http://tempuri.org/0>\";boundary=\""
                + boundary + "\";start-info=\"application/soap+xml\"";

        // A local formatter with the same pattern as DATE_FORMATTER, so no lock is needed.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd H:mm:ss");
        // java.sql.Date keeps the full millisecond value, so the formatted text still includes the
        // time of day. The same lastModified is sent as both CDate and MDate.
        Date mDate = new Date(lastModified);
        String cuResult = null;

        // Path is HTML-escaped before encryption, so a path containing a&b is sent as a&amp;b.
        // Attrs is always sent empty, and BSI, MD5 and AppType go in unchanged.
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("BSI", bsi)
                .add("AppType", "IS")
                .add("MD5", md5)
                .add("Path", StringEscapeUtils.escapeHtml(path))
                .add("CDate", formatter.format(mDate))
                .add("MDate", formatter.format(mDate))
                .add("Attrs", "")
                .add("ChunkSize", String.valueOf(chunkSize))
                .add("Size", String.valueOf(size));
        // An empty or null uploadId, an offset of 0 or below, and isFinal false each leave their
        // key out of CU entirely, rather than sending an empty value.
        if(!Strings.isNullOrEmpty(uploadId)) {
            helper.add("UploadId", uploadId);
        }
        if(offset > 0) {
            helper.add("Offset", String.valueOf(offset));
        }
        if(isFinal) {
            helper.add("Final", "1");
        }

        // With debug on, the plain parameters are written to the verbose log before encryption.
        // This includes the path and MD5.
        if(HttpLibConfig.SINGLETON.isDebugOn()) {
            HttpLibConfig.SINGLETON.getLogger().v(TAG, "Crypt params: " + helper.toString());
            HttpLibConfig.SINGLETON.getLogger().v(TAG, "Base URL: " + baseUrl);
        }

        cuResult = helper.encrypt();
        // Only the endpoint path is appended. No query parameters are set, since CU and Token go
        // into the body.
        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_UPLOAD);

        Class<UploadResult> c = UploadResult.class;

        // The content only captures these values. The body is produced when doPostUploadRequest
        // executes the request, so the chunk array must not change until the call returns.
        HttpContent content = createUploadContent(cuResult, baseUrl, token, boundary, chunkToUpload, progressInputAdapter, cancelHelper);
        UploadResult response = doPostUploadRequest(url, c, content, reqContentType);

        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }



    /**
     *
     * @param login
     * @param psw
     * @return
     * @throws ConnectionException
     */
    public static AuthResult doMethodAuth(String login, String psw, String idCfg, String clientType) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodAuth(login, psw)");

        // setup CU
        Map<String, String> cuParams = new HashMap<String, String>();
        // L is the login as given and P the HTML-escaped password, so a password containing & is
        // sent with &amp;. CfgId and CL_T pass through unchanged.
        cuParams.put("L", login);
        cuParams.put("P", StringEscapeUtils.escapeHtml(psw));
        cuParams.put("CfgId", idCfg);
        cuParams.put("CL_T", clientType);

        // The map is encrypted directly, and the resulting string is exactly what the other
        // doMethodAuth overload puts under CU. A caller holding such a string can use that
        // overload without the plain credentials.
        String cuResult = CryptU.encrypt(cuParams);

        return doMethodAuth(cuResult);
    }

    /**
     *
     * @param hash
     * @return
     * @throws ConnectionException
     */
    public static AuthResult doMethodAuth(String hash) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodAuth(hash)");

        // Auth uses the absolute URL fixed at class initialization and sends no Token parameter,
        // only CU.
        GenericUrl url = new GenericUrl(URL_METHOD_AUTH);
        url.set(PARAM_CU, hash);

        Class<AuthResult> c = AuthResult.class;

        AuthResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());
        return response;
    }

    /**
     *
     * @param shareId
     * @param token
     * @return
     * @throws ConnectionException
     */
    public static AuthShareResult doMethodShareAuth(String shareId, String token) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodShareAuth(shareId)");

        // setup CU
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("SHARE_ID", shareId);

        // Unlike Auth, this call sends both CU, which holds only SHARE_ID, and the caller's Token.
        String cuResult = helper.encrypt();
        GenericUrl url = new GenericUrl(URL_METHOD_SHARE_AUTH);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);

        Class<AuthShareResult> c = AuthShareResult.class;

        AuthShareResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param login
     * @param psw
     * @return
     * @throws ConnectionException
     */
    public static BaseResult doMethodRegister(String login, String psw, boolean isNewsletter, String idCfg, String clientType) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodRegister(login, psw)");

        // setup CU
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("L", login)
                .add("P", StringEscapeUtils.escapeHtml(psw))
                .add("CfgId", idCfg)
                .add("CL_T", clientType)
                .add("NL", String.valueOf(HelperUtils.booleanToInt(isNewsletter)));

        // NL carries whatever number HelperUtils.booleanToInt returns for isNewsletter, as decimal
        // text. Like Auth, the request goes to an absolute URL and carries no Token.
        String cuResult = helper.encrypt();
        GenericUrl url = new GenericUrl(URL_METHOD_REGISTER);
        url.set(PARAM_CU, cuResult);
        Class<BaseResult> c = BaseResult.class;

        BaseResult response = doGetRequest(url, c);

        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());
        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param bsi
     * @param jobId
     * @return
     */
    public static BaseResult doMethodEndBackupJob(String baseUrl, String token, String bsi, int jobId) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodEndBackupJob()");

        // setup CU
        Map<String, String> cuParams = new HashMap<String, String>();
        // BJI is the job id as decimal text, so 42 is sent as "42". EReas is always sent as 1 and
        // AppType as IS.
        cuParams.put("BSI", bsi);
        cuParams.put("BJI", String.valueOf(jobId));
        cuParams.put("EReas", "1");
        cuParams.put("AppType", "IS");

        String cuResult = CryptU.encrypt(cuParams);
        // baseUrl here is the caller's server address, not the configured base server URL, and the
        // relative endpoint is appended to its path.
        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_END_BACKUP_JOB);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);

        Class<BaseResult> c = BaseResult.class;
        BaseResult response = doGetRequest(url, c);

        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());
        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param bsi
     * @return
     * @throws ConnectionException
     */
    public static BeginBackupJobResult doMethodBeginBackupJob(String baseUrl, String token, String bsi) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodBeginBackupJob()");

        // setup CU
        Map<String, String> cuParams = new HashMap<String, String>();
        cuParams.put("BSI", bsi);
        cuParams.put("AppType", "IS");

        // The map form of CryptU.encrypt is used here, as in doMethodEndBackupJob. The other
        // methods use the chained helper; both produce the string put under CU.
        String cuResult = CryptU.encrypt(cuParams);
        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_BEGIN_BACKUP_JOB);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);

        Class<BeginBackupJobResult> c = BeginBackupJobResult.class;

        BeginBackupJobResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param uuid
     * @param cfgId
     * @param login
     * @param daysInstallCount
     * @param versionName
     * @throws ConnectionException
     */
    public static void doMethodDailyHit(String uuid, String cfgId, String login, int daysInstallCount, String versionName) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodDailyHit");

        Random r = new Random();
        // Each call adds four extra keys whose names and values are random, for example RAND0_417
        // with value 83021. The name suffix runs from 0 to 999 and the value from 0 to 999999, so
        // two calls with identical inputs encrypt different parameter sets. VER is sent as APP=
        // followed by versionName.
        CryptU.ToCryptHelper cryptHelper = CryptU.toCryptHelper()
                .add("RAND0_" + r.nextInt(1000), String.valueOf(r.nextInt(1000000)))
                .add("CFG", cfgId)
                .add("UID", uuid)
                .add("VER", "APP=" + versionName)
                .add("RAND1_" + r.nextInt(1000), String.valueOf(r.nextInt(1000000)))
                .add("LOG", login)
                .add("RAND2_" + r.nextInt(1000), String.valueOf(r.nextInt(1000000)))
                .add("INS", String.valueOf(daysInstallCount))
                .add("RAND3_" + r.nextInt(1000), String.valueOf(r.nextInt(1000000)));

        String cuResult = cryptHelper.encrypt();
        // The log endpoint is absolute and takes the encrypted text under CR with no Token. The
        // reply is mapped onto GenericXml only so it can be logged, and the method returns
        // nothing.
        GenericUrl url = new GenericUrl(URL_METHOD_LOG);
        url.set(PARAM_LOG_CR, cuResult);
        Class<GenericXml> c = GenericXml.class;

        GenericXml response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param bsi
     * @param md5
     * @param size
     * @param path
     * @return
     * @throws ConnectionException
     */
    public static BaseResult doMethodDeleteFile(String baseUrl, String token, int bsi, String md5, long size, String path) throws ConnectionException{
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodDeleteFile");

        // Preconditions throws NullPointerException with this message when baseUrl or token is
        // null, before anything is encrypted. Empty strings still pass.
        Preconditions.checkNotNull(baseUrl, "BASE_URL has to be set before requesting server.");
        Preconditions.checkNotNull(token, "TOKEN has to be set before requesting server.");
        // bsi is an int here and is turned into decimal text. Only the path is HTML-escaped; MD5
        // and Size go in unchanged.
        String cuResult = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("BSI", String.valueOf(bsi))
                .add("MD5", md5)
                .add("Path", StringEscapeUtils.escapeHtml(path))
                .add("Size", String.valueOf(size))
                .encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_DELETE_FILE);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<BaseResult> c = BaseResult.class;

        BaseResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param dirPath
     * @param bsi
     * @return
     * @throws ConnectionException
     */
    public static UploadDirResult doMethodUploadDir(String baseUrl, String token, String dirPath, String bsi) throws ConnectionException{
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodUploadDir()");

        // The creation date sent for the directory is the device clock at the moment of the call,
        // not a timestamp taken from the directory itself.
        Date cDate = new Date(System.currentTimeMillis());
        String cDateText;
        // SimpleDateFormat is not thread-safe, so the shared formatter is used under its lock.
        synchronized (DATE_FORMATTER) {
            cDateText = DATE_FORMATTER.format(cDate);
        }
        // Attrs is sent empty and only CDate is set. doMethodUpdateFile also sends MDate, MD5 and
        // Size.
        String cuResult = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("BSI", bsi)
                .add("Path", StringEscapeUtils.escapeHtml(dirPath))
                .add("CDate", cDateText)
                .add("Attrs", "")
                .encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_UPLOAD_DIR);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        // The same result class is used by doMethodUpdateFile.
        Class<UploadDirResult> c = UploadDirResult.class;

        UploadDirResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param path
     * @param md5
     * @param length
     * @param bsi
     * @param attrs
     * @return
     */
    public static UploadDirResult doMethodUpdateFile(String baseUrl, String token, String path,String md5, long length, String bsi, String attrs) throws ConnectionException{
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodUdateFile()");

        // Both CDate and MDate are set to the time of this call, formatted once under the shared
        // formatter's lock.
        Date cDate = new Date(System.currentTimeMillis());
        String cDateText;
        synchronized (DATE_FORMATTER) {
            cDateText = DATE_FORMATTER.format(cDate);
        }
        // attrs is passed through unescaped while path is HTML-escaped. length goes out as Size in
        // decimal.
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("BSI", bsi)
                .add("Path", StringEscapeUtils.escapeHtml(path))
                .add("CDate", cDateText)
                .add("MDate", cDateText)
                .add("MD5", md5)
                .add("Size", String.valueOf(length))
                .add("Attrs", attrs);

        String cuResult = helper.encrypt();
        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_UDATE_FILE);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<UploadDirResult> c = UploadDirResult.class;

        UploadDirResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param shareId
     * @param shareAbsPath fullpath of share dir (/{bsi}/public/{shareid}/{dir_name}). required when shareid was not specified
     * @param bsi
     * @return
     * @throws ConnectionException
     */
    public static BaseResult doMethodDeleteShare(String baseUrl, String token, String shareId, String shareAbsPath, String bsi) throws ConnectionException{
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodDeleteShare()");

        // setup CU
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("AppType","IS")
                .add("BSI", bsi);

        // ShareID takes priority when given. Only a null or empty shareId falls back to the
        // escaped absolute path, so passing both sends just ShareID.
        if(!Strings.isNullOrEmpty(shareId)) {
            helper.add("ShareID", shareId);
        } else {
            helper.add("Path", StringEscapeUtils.escapeHtml(shareAbsPath));
        }
        String cuResult = helper.encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_DELETE_SHARE);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<BaseResult> c = BaseResult.class;

        BaseResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param shareId
     * @param newName new share name, excluding the path/folder
     * @param bsi
     * @return
     * @throws ConnectionException
     */
    public static BaseResult doMethodRenameShare(String baseUrl, String token, String shareId, String newName, String bsi) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodRenameShare()");

        // setup CU
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("BSI", bsi)
                .add("NewName", StringEscapeUtils.escapeHtml(newName))
                .add("ShareID", shareId);

        // NewName is HTML-escaped, so Q&A is sent as Q&amp;A. There is no path fallback here;
        // shareId is sent as given.
        String cuResult = helper.encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_RENAME_SHARE);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<BaseResult> c = BaseResult.class;

        BaseResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param shareId
     * @param shareAbsPath fullpath of share dir (/{bsi}/public/{shareid}/{dir_name}). required when shareid was not specified
     * @param bsi
     * @return
     * @throws ConnectionException
     */
    public static GetMyShareResult doMethodGetMyShare(String baseUrl, String token, String shareId, String shareAbsPath, String bsi) throws ConnectionException{
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodGetMyShare()");
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("AppType","IS")
                .add("BSI", bsi);

        // Same ShareID-or-Path choice as doMethodDeleteShare: a non-empty shareId wins and the
        // path is used otherwise.
        if(!Strings.isNullOrEmpty(shareId)) {
            helper.add("ShareID", shareId);
        } else {
            helper.add("Path", StringEscapeUtils.escapeHtml(shareAbsPath));
        }
        String cuResult = helper.encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_GET_MY_SHARE);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<GetMyShareResult> c = GetMyShareResult.class;

        GetMyShareResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     * Gets list of incoming / received shares for this bsi
     * @param baseUrl
     * @param token
     * @param bsi
     * @return
     */
    public static GetRcvdSharesResult doMethodGetRcvdShares(String baseUrl, String token, String bsi) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodGetRcvdShares()");

        // The request names no share; only AppType and BSI are encrypted.
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("BSI", bsi);
        String cuResult = helper.encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_GET_RCVD_SHARES);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<GetRcvdSharesResult> c = GetRcvdSharesResult.class;

        GetRcvdSharesResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param shareId
     * @param bsi
     * @return
     * @throws ConnectionException
     */
    public static BaseResult doMethodRejectRcvdShare(String baseUrl, String token, String shareId, String bsi) throws ConnectionException{
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodRejectRcvdShare()");

        // setup CU
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("ShareID", shareId)
                .add("BSI", bsi);
        // Only AppType, ShareID and BSI are encrypted for a rejection.
        String cuResult = helper.encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_REJECT_RCVD_SHARE);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<BaseResult> c = BaseResult.class;

        BaseResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param shareId
     * @param bsi
     * @param notify1 notify when some added or updated content
     * @param notify2 notify when some content deleted
     * @return
     * @throws ConnectionException
     */
    public static BaseResult doMethodUpdateMyShare(String baseUrl, String token, String shareId, String bsi, String notify1, String notify2) throws ConnectionException{
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodUpdateMyShare()");

        // setup CU
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("ShareID", shareId)
                .add("BSI", bsi)
                .add("Notify2", notify2)
                .add("Notify", notify1);
        // notify1 goes out under the key Notify and notify2 under Notify2. Both strings are passed
        // through unchanged, with no escaping.
        String cuResult = helper.encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_UPDATE_MY_SHARE);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<BaseResult> c = BaseResult.class;

        BaseResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param shareId
     * @param bsi
     * @param notify1
     * @param notify2
     * @return
     * @throws ConnectionException
     */
    public static BaseResult doMethodUpdateRcvdShare(String baseUrl, String token, String shareId, String bsi, String notify1, String notify2) throws ConnectionException{
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodUpdateRcvdShare()");

        // setup CU
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("ShareID", shareId)
                .add("BSI", bsi)
                .add("Notify2", notify2)
                .add("Notify", notify1);
        // Same keys and mapping as doMethodUpdateMyShare, sent to the UpdateRcvdShare path
        // instead.
        String cuResult = helper.encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_UPDATE_RCVD_SHARE);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<BaseResult> c = BaseResult.class;

        BaseResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param shareId
     * @param bsi
     * @param email
     * @return
     * @throws ConnectionException
     */
    public static BaseResult doMethodResendInvitation(String baseUrl, String token, String shareId, String bsi, String email) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodResendInvitation()");

        // setup CU
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("ShareID", shareId)
                .add("BSI", bsi)
                .add("Email", email);
        // Email is sent unescaped, unlike paths and share names.
        String cuResult = helper.encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_RESEND_INVITATION);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<BaseResult> c = BaseResult.class;

        BaseResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param shareId
     * @param bsi
     * @param email
     * @param access
     * @return
     */
    public static BaseResult doMethodSetServerAccess(String baseUrl, String token, String shareId, String bsi, String email, String access) throws ConnectionException{
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodSetServerAccess()");

        // setup CU
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("ShareID", shareId)
                .add("BSI", bsi)
                .add("Access", access)
                .add("Email", email);
        // access is sent unchanged as Access. The request goes to the SetReceiverAccess server
        // method.
        String cuResult = helper.encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_SET_SERVER_ACCESS);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<BaseResult> c = BaseResult.class;

        BaseResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param shareId
     * @param bsi
     * @param email
     * @return
     */
    public static BaseResult doMethodCancelInvitation(String baseUrl, String token, String shareId, String bsi, String email) throws ConnectionException{
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodCancelInvitation()");

        // setup CU
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("ShareID", shareId)
                .add("BSI", bsi)
                .add("Email", email);
        // Same four keys as doMethodResendInvitation and doMethodDeleteReceiver; only the endpoint
        // path differs.
        String cuResult = helper.encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_CANCEL_INVITATION);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<BaseResult> c = BaseResult.class;

        BaseResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param shareId
     * @param bsi
     * @param email
     * @return
     */
    public static BaseResult doMethodDeleteReceiver(String baseUrl, String token, String shareId, String bsi, String email) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodDeleteReceiver()");
        // setup CU
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("ShareID", shareId)
                .add("BSI", bsi)
                .add("Email", email);
        // Same parameters as doMethodCancelInvitation, sent to the DeleteReceiver path.
        String cuResult = helper.encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_DELETE_RECEIVER);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<BaseResult> c = BaseResult.class;

        BaseResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param shareId
     * @param shareAbsPath fullpath of share dir (/{bsi}/public/{shareid}/{dir_name}). required when shareid was not specified
     * @param bsi
     * @return
     * @throws ConnectionException
     */
    public static BeforeInviteResult doMethodBeforeInvite(String baseUrl, String token, String shareId, String shareAbsPath, String bsi) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodBeforeInvite()");
        // setup CU
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("BSI", bsi);
        // Same ShareID-or-Path choice as doMethodDeleteShare. The reply is mapped onto
        // BeforeInviteResult.
        if(!Strings.isNullOrEmpty(shareId)) {
            helper.add("ShareID", shareId);
        } else {
            helper.add("Path", StringEscapeUtils.escapeHtml(shareAbsPath));
        }
        String cuResult = helper.encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_BEFORE_INVITE);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<BeforeInviteResult> c = BeforeInviteResult.class;

        BeforeInviteResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param shareId
     * @param shareAbsPath fullpath of share dir (/{bsi}/public/{shareid}/{dir_name})
     * @param bsi
     * @param rcpts email addresses of every rcpt, separated by semi-colon
     * @param accRights Access rights as two chars, ‘a’ and ‘b’, separated by a semi-colon. ‘a’ indicates server access right and ‘b’ indicates client access right. For instance, "0;1" means that for the server the access right is 0 and for the client the access right is 1.
     * @param psswd hash of the pwd that the sender's going to protect sharing with. can be set null.
     * @return
     */
    public static InviteResult doMethodInvite(String baseUrl, String token, String shareId, String shareAbsPath, String bsi, String rcpts, String accRights, String psswd) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodInvite()");

        // setup CU
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("Access", accRights)
                .add("Rcpts", rcpts)
                .add("BSI", bsi);
        // A null or empty psswd leaves Pwd out of CU altogether. The value is sent as given, with
        // no further hashing here.
        if(!Strings.isNullOrEmpty(psswd)) {
            helper.add("Pwd", psswd);
        }
        // ShareID-or-Path choice as above. Rcpts and Access are encrypted exactly as given, with
        // no escaping or splitting of the semicolon-separated lists.
        if(!Strings.isNullOrEmpty(shareId)) {
            helper.add("ShareID", shareId);
        } else {
            helper.add("Path", StringEscapeUtils.escapeHtml(shareAbsPath));
        }
        String cuResult = helper.encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_INVITE);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<InviteResult> c = InviteResult.class;

        InviteResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param bsi
     * @param md5
     * @param size
     * @param path
     * @param trgPath
     * @return
     * @throws ConnectionException
     */
    public static CopyFileResult doMethodCopyFile(String baseUrl, String token, int bsi, String md5, long size, String path, String trgPath) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodCopyFile");

        // Same null checks as the other calls that take a caller base URL: a null baseUrl or token
        // throws NullPointerException before any request is built.
        Preconditions.checkNotNull(baseUrl, "BASE_URL has to be set before requesting server.");
        Preconditions.checkNotNull(token, "TOKEN has to be set before requesting server.");

        // MarkSrcDeleted is always 1. SrcPath and TrgPath are both HTML-escaped, while MD5 and
        // Size are sent unchanged and bsi goes as decimal text.
        String cuResult = CryptU.toCryptHelper()
                .add("AppType", "IS")
                .add("BSI", String.valueOf(bsi))
                .add("SrcPath", StringEscapeUtils.escapeHtml(path))
                .add("MD5", md5)
                .add("Size", String.valueOf(size))
                .add("TrgPath", StringEscapeUtils.escapeHtml(trgPath))
                .add("MarkSrcDeleted", "1")
                .encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_COPY_FILE);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);

        Class<CopyFileResult> c = CopyFileResult.class;
        CopyFileResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @param hwid
     * @param host
     * @param user
     * @return
     */
    public static BackupSetResult doMethodGetBackupSet(String baseUrl, String token, String hwid, String host, String user) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodGetBackupSet");

        Preconditions.checkNotNull(baseUrl, "BASE_URL has to be set before requesting server.");
        Preconditions.checkNotNull(token, "TOKEN has to be set before requesting server.");

        // hwid, host and user are each HTML-escaped before encryption, so a host name containing &
        // is sent with &amp;. AppType is fixed to IS.
        Map<String, String> cuParams = new HashMap<String, String>();
        cuParams.put("HWID", StringEscapeUtils.escapeHtml(hwid));
        cuParams.put("Host", StringEscapeUtils.escapeHtml(host));
        cuParams.put("User", StringEscapeUtils.escapeHtml(user));
        cuParams.put("AppType", "IS");

        String cuResult = CryptU.encrypt(cuParams);

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_GET_BACKUP_SET);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);

        Class<BackupSetResult> c = BackupSetResult.class;
        BackupSetResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     *
     * @return
     * @throws ConnectionException
     */
    public static BackupSetResult doMethodCheckBackupSet(String baseUrl, String token, String hwid, String host, String user) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodCheckBackupSet");

        Preconditions.checkNotNull(baseUrl, "BASE_URL has to be set before requesting server.");
        Preconditions.checkNotNull(token, "TOKEN has to be set before requesting server.");

        // Builds the same parameters and calls the same GetBackupSet path as doMethodGetBackupSet,
        // so for equal inputs the two send identical requests.
        Map<String, String> cuParams = new HashMap<String, String>();
        cuParams.put("HWID", StringEscapeUtils.escapeHtml(hwid));
        cuParams.put("Host", StringEscapeUtils.escapeHtml(host));
        cuParams.put("User", StringEscapeUtils.escapeHtml(user));
        cuParams.put("AppType", "IS");
        String cuResult = CryptU.encrypt(cuParams);

        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_GET_BACKUP_SET);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);

        Class<BackupSetResult> c = BackupSetResult.class;
        BackupSetResult response = doGetRequest(url, c);
        HttpLibConfig.SINGLETON.getLogger().v(TAG, response.toString());

        return response;
    }

    /**
     * @param baseUrl
     * @param bsi
     * @param fmt
     * @param changeCounter
     * @param timeStamp
     * @return
     * @throws ConnectionException
     */
    public static BackupContent doMethodGetBackupContent(String baseUrl, String token, int bsi, String fmt, long changeCounter, long timeStamp) throws ConnectionException {
        // Delegates with a null root, so neither NR nor Root is sent.
        return doMethodGetBackupContent(baseUrl, token, bsi, fmt, changeCounter, timeStamp, null);
    }

    /**
     *
     * @param baseUrl
     * @param contentTypeUrl
     * @param token
     * @param bsi
     * @param fmt
     * @param changeCounter
     * @param timeStamp
     * @param shareValue
     * @param root
     * @return
     * @throws ConnectionException
     */
    public static BackupContent doMethodGetBackupContent(String baseUrl, String contentTypeUrl, String token, int bsi, String fmt, long changeCounter, long timeStamp, String shareValue, String root) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodGetServerContent");

        // The same null checks as the other calls: a null baseUrl or token throws
        // NullPointerException before encryption.
        Preconditions.checkNotNull(baseUrl, "BASE_URL has to be set before requesting server.");
        Preconditions.checkNotNull(token, "TOKEN has to be set before requesting server.");

        // Share carries shareValue, and both public wrappers pass "0". TimeStamp and ChangeCounter
        // are sent as decimal text, so a changeCounter of 0 is sent as "0".
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("Fmt", fmt)
                .add("Share", shareValue)
                .add("AppType", "IS")
                .add("BSI", String.valueOf(bsi))
                .add("TimeStamp", String.valueOf(timeStamp))
                .add("ChangeCounter", String.valueOf(changeCounter));

        // A non-empty root adds NR=0 together with the HTML-escaped Root. A null or empty root
        // leaves both keys out.
        if(!Strings.isNullOrEmpty(root)) {
            helper.add("NR", "0");
            helper.add("Root", StringEscapeUtils.escapeHtml(root));
        }
        String cuResult = helper.encrypt();

        GenericUrl url = new GenericUrl(baseUrl);
        // contentTypeUrl selects the backup or share content endpoint. It is appended like the
        // fixed paths, so it must be relative and the base URL must end with '/'.
        url.appendRawPath(contentTypeUrl);
        url.set(PARAM_CU, cuResult);
        url.set(PARAM_TOKEN, token);
        Class<BackupContent> c = BackupContent.class;

        // The reply's content type decides which registered parser fills BackupContent. Unlike
        // most calls here, the result is returned without being logged.
        return doGetRequest(url, c);
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param bsi
     * @param fmt
     * @param changeCounter
     * @param timeStamp
     * @param root
     * @return
     * @throws ConnectionException
     */
    public static BackupContent doMethodGetBackupContent(String baseUrl, String token, int bsi, String fmt, long changeCounter, long timeStamp, String root) throws ConnectionException {
        // Lists backup content from the backup-content endpoint with Share set to "0".
        return doMethodGetBackupContent(baseUrl, URL_METHOD_GET_BACKUP_CONTENT, token, bsi, fmt, changeCounter, timeStamp, String.valueOf(0), root);
    }

    /**
     *
     * @param baseUrl
     * @param token
     * @param bsi
     * @param fmt
     * @param changeCounter
     * @param timeStamp
     * @param root
     * @return
     * @throws ConnectionException
     */
    public static BackupContent doMethodGetShareContent(String baseUrl, String token, int bsi, String fmt, long changeCounter, long timeStamp, String root) throws ConnectionException {
        // Identical to the backup-content call except for the share-content endpoint path.
        return doMethodGetBackupContent(baseUrl, URL_METHOD_GET_SHARE_CONTENT, token, bsi, fmt, changeCounter, timeStamp, String.valueOf(0), root);
    }

    /**
     * Builds the same download URL as doMethodDownload, with the encrypted Path and BSI under TBCU
     * and the token in the query. It sends no request and returns the URL as text. The returned
     * string carries the token and the encrypted parameters in its query.
     */
    public static String doMethodGetDownloadUrl(String absolutePath,
                                       String token,
                                       String baseUrl,
                                       int bsi,
                                       File tmpFile) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodDownload");

        Preconditions.checkNotNull(baseUrl, "BASE_URL has to be set before requesting server.");
        Preconditions.checkNotNull(token, "TOKEN has to be set before requesting server.");

        // The path is HTML-escaped first, so a&b becomes a&amp;b. Only Path and BSI are encrypted;
        // AppType is not sent for downloads.
        String path = StringEscapeUtils.escapeHtml(absolutePath);
        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
                .add("Path", path)
                .add("BSI", String.valueOf(bsi));

        String cuResult = helper.encrypt();
        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_DOWNLOAD);
        url.set(PARAM_TBCU, cuResult);
        url.set(PARAM_TOKEN, token);

        // toString builds the full URL with the query parameters encoded.
        return url.toString();
    }

    /**
     *
     * @param absolutePath path to be downloaded
     * @param token
     * @param baseUrl
     * @param bsi
     * @return
     * @throws ConnectionException
     */
    public static InputStream doMethodDownload(String absolutePath,
                                       String token,
                                       String baseUrl,
                                       int bsi,
                                       File tmpFile) throws ConnectionException {
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@ doMethodDownload");

        Preconditions.checkNotNull(baseUrl, "BASE_URL has to be set before requesting server.");
        Preconditions.checkNotNull(token, "TOKEN has to be set before requesting server.");
        // The escaping and parameters are the same as in doMethodGetDownloadUrl, so both produce
        // the same TBCU for the same input.
        String path = StringEscapeUtils.escapeHtml(absolutePath);

        CryptU.ToCryptHelper helper = CryptU.toCryptHelper()
            .add("Path", path)
            .add("BSI", String.valueOf(bsi));

        String cuResult = helper.encrypt();
        GenericUrl url = new GenericUrl(baseUrl);
        url.appendRawPath(URL_METHOD_DOWNLOAD);
        url.set(PARAM_TBCU, cuResult);
        url.set(PARAM_TOKEN, token);

        // Only scheme, host and path are logged, leaving TBCU and the token out of the log.
        HttpLibConfig.SINGLETON.getLogger().v(TAG, "@@@ doGetRequest() - " + url.buildAuthority() + url.getRawPath());

        try {
            // The lock covers only sending the request and reading the status. The body stream is
            // returned as the block exits, so the caller reads it outside the lock. The caller
            // owns the stream and closes it when done.
            synchronized (sRequestFactory) {
                HttpRequest request = sRequestFactory.buildGetRequest(url);
                HttpResponse response = request.execute();
                int code = response.getStatusCode();
                String msg = response.getStatusMessage();
                HttpLibConfig.SINGLETON.getLogger().v(TAG, "Response[" + code + " - " + msg + "]");

                // The raw body is handed back unparsed; none of the registered parsers are used
                // for downloads.
                return response.getContent();
            }
        } catch (HttpResponseException e) {
            try {
                String msg = e.getResponse().parseAsString();
                HttpLibConfig.SINGLETON.getLogger().w(TAG, msg);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // As in doGetRequest, an error status becomes HTTP_ERROR. Here it is built from the
            // message alone.
            throw new ConnectionException(e.getMessage(), ConnectionException.ErrorType.HTTP_ERROR);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e, ConnectionException.ErrorType.NETWORK_ERROR);
        }
    }

    /**
     * Returns an HttpContent that writes one multipart body when the request executes. The body
     * holds a SOAP 1.2 envelope part with cu and token as header elements, then a binary part with
     * all of chunkToUpload, then the closing boundary. boundary must equal the value in the
     * request's Content-Type, and chunkToUpload must be non-null, since its length and bytes are
     * read.
     */
    private static HttpContent createUploadContent(final String cu, final String baseUrl,
                                                   final String token, final String boundary,
                                                   final byte[] chunkToUpload,
                                                   final ProgressHelper.ProgressInputAdapter progressInputAdapter,
                                                   final CancelStateHelper cancelHelper) {
        return new HttpContent() {
            @Override
            public void writeTo(OutputStream outstream) throws IOException {
                try {
                    HttpLibConfig.SINGLETON.getLogger().v(TAG, "#### START WRITE TO");

                    // Text goes through this UTF-8 writer while the chunk bytes go straight to
                    // outstream. The writer buffers, so it is flushed before each switch to raw
                    // bytes; without the flush the part headers would reach the stream after the
                    // binary data.
                    Writer writer = new OutputStreamWriter(outstream, "UTF-8");

                    writer.write("");
                    writer.write("\r\n");
                    // Each part starts with -- plus the boundary, lines end in CRLF, and an empty
                    // line separates the part headers from the part content, as multipart framing
                    // requires.
                    writer.write("--" + boundary);
                    writer.write("\r\n");
                    // This Content-ID must match the start value in the Content-Type built by
                    // doMethodUpload2, which marks this part as the root.
                    writer.write("Content-ID: <http://tempuri.org/0>");
                    writer.write("\r\n");
                    writer.write("Content-Transfer-Encoding: 8bit");
                    writer.write("\r\n");
                    writer.write("Content-Type: application/xop+xml;charset=utf-8;type=\"application/soap+xml\"");
                    writer.write("\r\n");
                    writer.write("");
                    writer.write("\r\n");
                    writer.write("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">");
                    writer.write("\r\n");
                    writer.write("  <s:Header>");
                    writer.write("\r\n");
                    writer.write("    <a:Action s:mustUnderstand=\"1\">http://api.ovb.dalrera.com/Iupl/UploadFile</a:Action>");
                    writer.write("\r\n");
                    // CU and Token travel as SOAP header elements in the service namespace. They
                    // take the place of the query parameters used by the GET calls.
                    writer.write("    <h:CU xmlns:h=\"http://api.ovb.dalrera.com/\">" + cu + "</h:CU>");
                    writer.write("\r\n");
                    writer.write("    <h:Token xmlns:h=\"http://api.ovb.dalrera.com/\">" + token + "</h:Token>");
                    writer.write("\r\n");
                    // The boundary UUID also serves as the message id, written after urn:.
                    writer.write("    <a:MessageID>urn:" + boundary + "</a:MessageID>");
                    writer.write("\r\n");
                    writer.write("    <a:ReplyTo>");
                    writer.write("\r\n");
                    writer.write("      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>");
                    writer.write("\r\n");
                    writer.write("    </a:ReplyTo>");
                    writer.write("\r\n");
                    // The To address is built by plain string concatenation, so baseUrl needs its
                    // trailing slash here as well.
                    writer.write("    <a:To s:mustUnderstand=\"1\">" + baseUrl + "api/upl_d.svc</a:To>");
                    writer.write("\r\n");
                    writer.write("  </s:Header>");
                    writer.write("\r\n");
                    writer.write("  <s:Body>");
                    writer.write("\r\n");
                    writer.write("    <UplPars xmlns=\"http://api.ovb.dalrera.com/\">");
                    writer.write("\r\n");
                    writer.write("      <Data>");
                    writer.write("\r\n");
                    // The href is the URL-encoded form of the second part's Content-ID written
                    // below. The two must change together for the envelope to point at the data
                    // part.
                    writer.write("        <xop:Include href=\"cid:http%3A%2F%2Ftempuri.org%2F1%2F634221475308161570\" xmlns:xop=\"http://www.w3.org/2004/08/xop/include\"/>");
                    writer.write("\r\n");
                    writer.write("      </Data>");
                    writer.write("\r\n");
                    writer.write("    </UplPars>");
                    writer.write("\r\n");
                    writer.write("  </s:Body>");
                    writer.write("\r\n");
                    writer.write("</s:Envelope>");
                    writer.write("\r\n");
                    writer.write("");
                    writer.write("\r\n");
                    writer.write("--" + boundary);
                    writer.write("\r\n");
                    writer.write("Content-ID: <http://tempuri.org/1/634221475308161570>");
                    writer.write("\r\n");
                    // The data part is declared as binary octets, so the chunk bytes are written
                    // as they are, with no text encoding.
                    writer.write("Content-Transfer-Encoding: binary");
                    writer.write("\r\n");
                    writer.write("Content-Type: application/octet-stream");
                    writer.write("\r\n");
                    writer.write("");
                    writer.write("\r\n");
                    writer.flush();

                    // With a progress adapter, the chunk is written in slices of at most 100 KiB,
                    // with a cancel check before each slice and a progress callback after it.
                    // Without an adapter it is written in one call with no cancel check.
                    if(progressInputAdapter != null) {
                        int buffSize = 100 * 1024; // 100Kb
                        // A chunk smaller than 100 KiB becomes a single slice. An empty chunk
                        // gives a slice size of 0, and the loop below does not run.
                        if(chunkToUpload.length < buffSize) {
                            buffSize = chunkToUpload.length;
                        }

                        int offsetX = 0;
                        int bytesToUpload = 0;
                        while(offsetX < chunkToUpload.length) {

                            // check if cancelled?
                            if(cancelHelper != null && cancelHelper.isCancel()) {
                                // A cancel closes the writer, which also closes outstream. writeTo
                                // then returns normally before the rest of the bytes and the
                                // closing boundary are written.
                                HttpLibConfig.SINGLETON.getLogger().v(TAG, "#### TERMINATING STREAMING");
                                writer.close();
                                return;
                            }

                            // The test uses the previous slice size, which after the first pass is
                            // always buffSize, so it is true exactly when fewer than buffSize
                            // bytes remain. For a 256000-byte chunk: slice 1 writes 102400
                            // (bytesToUpload starts at 0), slice 2 another 102400, then 204800 +
                            // 102400 exceeds 256000, so slice 3 writes the last 51200.
                            if(offsetX + bytesToUpload > chunkToUpload.length) {
                                bytesToUpload = (chunkToUpload.length - offsetX);
                            } else {
                                bytesToUpload = buffSize;
                            }

                            outstream.write(chunkToUpload, offsetX, bytesToUpload);
                            // The adapter is told each slice size after the slice is written, so
                            // for a chunk that is not cancelled the reported sizes add up to
                            // chunkToUpload.length.
                            progressInputAdapter.onChunkProccessed(bytesToUpload);
                            offsetX += bytesToUpload;
                        }
                    } else {
                        outstream.write(chunkToUpload);
                    }
                    // Flushes the raw bytes before the closing text is written through the writer,
                    // keeping the order on the wire.
                    outstream.flush();

                    writer.write("\r\n");
                    // The closing delimiter is the boundary followed by --, which ends the
                    // multipart body.
                    writer.write("--" + boundary + "--");
                    writer.write("\r\n");
                    writer.write("");
                    writer.write("\r\n");
                    // The writer is flushed but not closed on this path, so the stream stays open
                    // for the code that called writeTo.
                    writer.flush();

                    HttpLibConfig.SINGLETON.getLogger().v(TAG, "#### STOP WRITE TO");

                } catch (IOException e) {
                    // IO errors while writing are logged and rethrown, so the request fails as a
                    // network error instead of sending a partly written body.
                    HttpLibConfig.SINGLETON.getLogger().v(TAG, "IO Write exception", e);
                    throw e;
                }
            }

            @Override
            public boolean retrySupported() {
                // Returning false tells the library this body cannot be written a second time, so
                // a failed upload is not resent with this content. The caller has to call
                // doMethodUpload2 again.
                return false;
            }

            @Override
            public String getType() {
                // No type is reported by the content itself; doPostUploadRequest sets the
                // multipart Content-Type header instead.
                return null;
            }

            @Override
            public long getLength() throws IOException {
                // -1 means the length is unknown, so the body's size is not declared up front from
                // this object.
                return -1;
            }

            @Override
            public String getEncoding() {
                // No content encoding is declared, so the body is sent exactly as written, without
                // compression.
                return null;
            }
        };
    }
}
