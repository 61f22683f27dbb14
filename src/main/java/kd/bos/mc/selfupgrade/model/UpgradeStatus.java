/*
 * The status record of one upgrade: its id, status, overall progress and the state of each stage.
 */
package kd.bos.mc.selfupgrade.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted by UpgradeStatusLogger, which stores the status by its enum name and the segment list
 * as JSON.
 */
public class UpgradeStatus {

    public enum Status {
        RUNNING,

        SUCCESS,

        FAILURE,

        /**
         * Like SUCCESS and FAILURE, this is not RUNNING, so updateStatus stamps an end time for
         * it.
         */
        CANCELED
    }

    private long id;
    private Status status;
    /**
     * Boxed, so it may be null, and the status record then stores null.
     */
    private Integer progress;
    /**
     * Starts empty so a new status serializes to an empty JSON array; setSegmentStatuses can
     * replace the list, even with null.
     */
    private List<SegmentStatus> segmentStatuses = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public List<SegmentStatus> getSegmentStatuses() {
        return segmentStatuses;
    }

    public void setSegmentStatuses(List<SegmentStatus> segmentStatuses) {
        this.segmentStatuses = segmentStatuses;
    }
}
