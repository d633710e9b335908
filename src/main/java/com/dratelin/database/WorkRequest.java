package com.dratelin.database;

/**
 * Queued upload unit, serialized whole to JSON by MNWorkQueue. _id is set from the database row
 * after reading.
 */
public class WorkRequest {

    private long _id;
    private String postBody;
    private String eventType;
    private long timestamp;
    private boolean isSentry = false;
    private boolean isCustom = false;

    /**
     * Only the factory methods create instances in code; Gson uses this constructor when
     * deserializing.
     */
    private WorkRequest() {
    }

    /**
     * Event type refers to a single event's type. The eventType represents if the event is an attendance event,
     * beacon event, etc.
     *
     * @param event        String event type
     * @param requestBody  String postBody
     * @param isCustomType whether the request is a custom event request or not
     * @return the new work request
     */
    public static WorkRequest getNewEventRequest(String event, String requestBody, boolean isCustomType) {
        WorkRequest workRequest = new WorkRequest();
        workRequest.postBody = requestBody;
        workRequest.eventType = event;
        // Creation time in epoch milliseconds, not the time of upload.
        workRequest.timestamp = System.currentTimeMillis();
        workRequest.isCustom = isCustomType;
        return workRequest;
    }

    /**
     * Sentry requests leave eventType null and isCustom false.
     */
    public static WorkRequest getNewSentryRequest(String request) {
        WorkRequest workRequest = new WorkRequest();
        workRequest.postBody = request;
        workRequest.timestamp = System.currentTimeMillis();
        workRequest.isSentry = true;
        return workRequest;
    }

    public String getPostBody() {
        return postBody;
    }

    public void setPostBody(String postBody) {
        this.postBody = postBody;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public boolean isSentry() {
        return isSentry;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public String getEventType() {
        return eventType;
    }
}
