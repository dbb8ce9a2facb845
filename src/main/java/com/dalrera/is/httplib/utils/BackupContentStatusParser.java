/*
 * Parses an HTTP response body into a BackupContent by scanning it line by line, and sets the
 * status to "Expired" when any trimmed line equals "Invalid Token", ignoring case. When debug
 * logging is on, the whole body is first read into a string and logged, then parsed from that
 * string.
 */
package com.dalrera.is.httplib.utils;

import com.google.api.client.http.HttpParser;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.util.Types;
import com.dalrera.is.httplib.HttpLibConfig;
import com.dalrera.is.httplib.entity.BackupContent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

public class BackupContentStatusParser implements HttpParser {
    private static final String TAG = "BackupContentStatusParser";

    private String contentType = "X-OVB/BackupContentTxt; charset=utf-8";
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd H:mm:ss");

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @SuppressWarnings("unchecked")
    public <T> T parse(HttpResponse response, Class<T> dataClass) throws IOException {
        // The caller's class is instantiated before the type check, so any class other than
        // BackupContent is constructed and then rejected with IllegalArgumentException.
        T result = Types.newInstance(dataClass);
        if (!(result instanceof BackupContent))
            throw new IllegalArgumentException("[BackupContentParser] can return only type of [BackupContent]");

        BackupContent backupContent = (BackupContent) result;
        InputStream is;

        // Reading the body as a string consumes the response content, so the stream parsed below
        // has to be rebuilt from those bytes.
        if (HttpLibConfig.SINGLETON.isDebugOn()) {
            String s = response.parseAsString();
            HttpLibConfig.SINGLETON.getLogger().d(TAG, s);
            is = new ByteArrayInputStream(s.getBytes());
        } else {
            is = response.getContent();
        }

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String line = in.readLine();

            while (line != null) {
                line = line.trim();
                // Other lines are ignored, and with no match the status keeps whatever value the
                // new instance starts with.
                if ("Invalid Token".equalsIgnoreCase(line)) {
                    backupContent.setStatus("Expired");
                }

                line = in.readLine();
            }
        } finally {
            // Closing in finally releases the body even when a read throws.
            is.close();
        }

        return (T) backupContent;
    }
}
