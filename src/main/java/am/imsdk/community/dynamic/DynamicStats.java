/*
 * A plain mutable holder for one topic's dynamic statistics: topic ID, status, timestamp and
 * count. The setters do no checking, so any value a caller passes is stored as given.
 */
package am.imsdk.community.dynamic;

public final class DynamicStats {
    private long topicId;
    public final long getTopicId() {
        return topicId;
    }

    public final void setTopicId(long topicId) {
        this.topicId = topicId;
    }
    private int status;
    public final int getStatus() {
        return status;
    }
    public final void setStatus(int status) {
        this.status = status;
    }
    private long timestamp;
    public final long getTimestamp() {
        return timestamp;
    }
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    private int count;
    public final int getCount() {
        return count;
    }
    public final void setCount(int count) {
        this.count = count;
    }
}
