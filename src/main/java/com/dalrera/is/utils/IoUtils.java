/*
 * Holds file I/O helpers for cached downloads. copyToFile writes a stream to disk and can be
 * stopped by a CancelStateHelper. fileEqualsLengthAndHash decides whether a cached copy matches a
 * server file, calling getMd5ForFile only when the lengths agree. sizeOf and sizeOfDir call each
 * other to total a directory tree.
 */
package com.dalrera.is.utils;

import android.text.TextUtils;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.dalrera.is.httplib.entity.IsFile;
import com.dalrera.is.httplib.utils.CancelStateHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {
    
    private static final String TAG = "IoUtils";
    
    /**
     * Any existing file is replaced and missing parent directories are created first. The cancel
     * check runs before each write, so a cancel stops the copy with the bytes written so far left
     * in the file. The input stream is not closed here, so closing it is the caller's job.
     */
    public static void copyToFile(InputStream inputStream, File destFile, CancelStateHelper cancelHelper) throws IOException {
        if (destFile.exists()) {
            destFile.delete();
        } 
        
        File parent = destFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        
        FileOutputStream out = new FileOutputStream(destFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            // read returns -1 only at end of stream, so a read of 0 bytes keeps the loop going.
            while ((bytesRead = inputStream.read(buffer)) >= 0) {
                if (cancelHelper != null && cancelHelper.isCancel()) { 
                    break;
                }
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            // Being in finally, the flush and close run even when a read or write throws.
            out.flush();            
            out.close();
        } 
    }
    
    public static boolean fileEqualsLengthAndHash(File cachedFile, IsFile serverFile) {
        IsLog.v(TAG, "@@ fileEqualsLengthAndHash");
        boolean result;
        long cachedFileLength = cachedFile.length();
        // Comparing lengths first skips the costly hash whenever the sizes differ.
        if (cachedFileLength != serverFile.getLength()) {
            IsLog.v(TAG, "Lengths DO NOT MATCH [" + serverFile.getLength() + " != " + cachedFileLength + "]");
            result = false;
        } else {
            IsLog.v(TAG, "Lengths MATCH -> compare MD5 hashes");
            String thisMd5  = IoUtils.getMd5ForFile(cachedFile);
            IsLog.v(TAG, "Compating MD5 [" + serverFile.getMd5() + ", " + thisMd5 + "]");
            // A hash that is missing on either side counts as not equal.
            if (TextUtils.isEmpty(thisMd5) || TextUtils.isEmpty(serverFile.getMd5())) {
                IsLog.v(TAG, "Can not compare hashes -> returning NOT EQUAL");
                result = false;
            } else {
                // Case is ignored, so "AB12..." matches "ab12...".
                result = thisMd5.equalsIgnoreCase(serverFile.getMd5());
            }
        }
        return result;
    }
    
    public static String getMd5ForFile(File f) {
        IsLog.v(TAG, "@@ getMd5ForFile");
        String result = null;
        byte[] digest = null;
        try {
            digest = Files.asByteSource(f).hash(Hashing.md5()).asBytes();
            // Set to "" only after hashing succeeds, so the loop below can append to it; on
            // failure the result stays null.
            result = "";
        } catch (IOException e) {
            IsLog.w(TAG, "Can not create md5 for file: " + f.getAbsolutePath(), e);
        }
        if (digest == null) {
            result = null;
        } else {
            for (int i=0; i<digest.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, which
                // zero-pads each byte: 0x0a gives 266, then "10a", then "0a". The result is 32
                // lowercase hex characters.
                result += Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );
            }
            IsLog.v(TAG, "MD5 result: " + result);
        }
        return result;
    }
    
    public static long sizeOf(File file) {
        long result;
        // A missing file counts as 0; a directory is summed recursively.
        if (!file.exists()) {
            result = 0; 
        } else {
            if (file.isDirectory()) {
                result = sizeOfDir(file);
            } else {
                result = file.length();
            }
        }
        return result;
    }
    
    public static long sizeOfDir(File dir) {
        long result = 0; 
        if (dir.exists() && dir.isDirectory()) {
            // listFiles returns null on an I/O error, in which case the directory counts as 0.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    result += sizeOf(file);
                }
            }
        } else {
            result = 0;
        }
        return result;
    }

}
