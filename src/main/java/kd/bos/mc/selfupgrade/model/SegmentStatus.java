/*
 * The state of one upgrade stage inside an upgrade's status record: its process code, its status
 * and, for the data center update, the progress of its DMs. Stored as JSON in the status record.
 */
package kd.bos.mc.selfupgrade.model;

import kd.bos.mc.selfupgrade.ProcessCode;

public class SegmentStatus {

    public enum Status {
        WAITING,

        RUNNING,

        SUCCESS,

        FAILURE
    }

    private ProcessCode processCode;
    private Status status;
    private Integer progress;

    public SegmentStatus() {
    }

    public SegmentStatus(ProcessCode processCode) {
        this.processCode = processCode;
        this.status = Status.WAITING;
    }

    public ProcessCode getProcessCode() {
        return processCode;
    }

    public void setProcessCode(ProcessCode processCode) {
        this.processCode = processCode;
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
}
