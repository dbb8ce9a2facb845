package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;
import com.google.common.base.MoreObjects;

import java.util.List;

/**
 * @formatter:off
 * <Result
 * BkpLmt="100000000" BkpCU="4703301" BkpRuse="95296699" Comment="-"
 * DebugMsg="-" Status="OK" Used="85068373">
 * <BackupSet
 * Id="1" ChangeCounter="594123" Nfiles="145" Size="5605371"
 * TimeStamp="129804417000000000" />
 * <BackupSet
 * Id="2" ChangeCounter="0" Nfiles="0" Size="0" TimeStamp="0" />
 * <BackupSet
 * Id="3" ChangeCounter="0" Nfiles="1" Size="52428800" TimeStamp="0" />
 * </Result>
 * @formatter:on
 */
public class BackupSetResult extends BaseResult {

    /**
     * Used is a long like the other byte counts, so values above 2147483647 still parse.
     */
    @Key("@Used")
    private long used;

    /**
     * Every BackupSet element of the response, in the order the server lists them.
     */
    @Key("is:BackupSet")
    private List<BackupSet> backupSets;

    /**
     * Prints the inherited fields, then Used and the nested BackupSet.
     */
    @Override
    public String toString() {
        return getToStringHelper().add("Used", used).add("BackupSet", backupSets).toString();
    }

    public long getUsed() {
        return this.used;
    }

    /**
     * The first backup set listed, or null when there is none.
     */
    public BackupSet getBackupSet() {
        return this.backupSets == null || this.backupSets.isEmpty() ? null : this.backupSets.get(0);
    }


    /**
     * Attributes of one BackupSet element. A missing attribute leaves its number field at 0.
     */
    public static class BackupSet {

        @Key("@Id")
        private int id;

        /**
         * ChangeCounter and TimeStamp are long because values such as the sample timestamp
         * 129804417000000000 are far beyond the int range.
         */
        @Key("@ChangeCounter")
        private long changeCounter;

        @Key("@Nfiles")
        private int nfiles;

        @Key("@Size")
        private long size;

        @Key("@TimeStamp")
        private long timeStamp;

        /**
         * Public no-argument constructor for reflective creation during parsing.
         */
        public BackupSet() {

        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("Id", id).add("ChangeCounter", changeCounter).add("NFiles", nfiles)
                    .add("Size", size).add("TimeStamp", timeStamp).toString();
        }

        public long getChangeCounter() {
            return this.changeCounter;
        }

        public int getId() {
            return this.id;
        }

        public int getNfiles() {
            return this.nfiles;
        }

        public long getSize() {
            return this.size;
        }

        public long getTimeStamp() {
            return this.timeStamp;
        }
    }

}
