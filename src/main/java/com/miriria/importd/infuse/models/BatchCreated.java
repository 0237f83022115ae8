/*
 * Mutable bean pairing a numeric batch id with a feedback message; the no-argument constructor
 * leaves the id at 0 and the message null until the setters run.
 */
package com.miriria.importd.infuse.models;

public class BatchCreated {

    private long batchId;
    String feedbackMessage;

    public BatchCreated() {
        super();
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(final long batchId) {
        this.batchId = batchId;
    }

    public String getFeedbackMessage() {
        return feedbackMessage;
    }

    public void setFeedbackMessage(final String feedbackMessage) {
        this.feedbackMessage = feedbackMessage;
    }

}
