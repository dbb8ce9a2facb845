/*
 * Plain holder that pairs an IsFile tree root with a list of RcvdFile entries and a status string;
 * setters store the given references and getters return them as they are, null included.
 */
package com.dalrera.is.httplib.entity;

import java.util.List;

public class BackupContent {

    private IsFile rootDir;
    private List<RcvdFile> receivedShares;
    private String status;


    public IsFile getRootDir() {
        return rootDir;
    }

    public void setRootDir(IsFile rootDir) {
        this.rootDir = rootDir;
    }

    public List<RcvdFile> getReceivedShares() {
        return receivedShares;
    }

    public void setReceivedShares(List<RcvdFile> receivedShares) {
        this.receivedShares = receivedShares;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
