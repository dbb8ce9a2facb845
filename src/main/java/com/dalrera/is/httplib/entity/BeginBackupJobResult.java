/*
 * Maps the reply that begins a backup job: its JobId and MaxUplSize attributes.
 */
package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;
import com.google.common.base.MoreObjects;

/**
 * @formatter:off
 * <Result
 * DebugMsg="" Status="0" Token="" MaxUplSize="10485760" JobId="24267">
 * </Result>
 * @formatter:on
 */
public class BeginBackupJobResult extends BaseResult {

    @Key("@MaxUplSize")
    private long maxUplSize;

    @Key("@JobId")
    private int jobId;

    /**
     * Starts a fresh helper instead of calling getToStringHelper, so base fields such as Status
     * and Token are left out of the output.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("MaxUplSize", maxUplSize).add("JobId", jobId).toString();
    }

    public long getMaxUplSize() {
        return this.maxUplSize;
    }

    public int getJobId() {
        return this.jobId;
    }
}
