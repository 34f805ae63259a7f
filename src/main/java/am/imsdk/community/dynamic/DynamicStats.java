package am.imsdk.community.dynamic;

public final class DynamicStats {
    private long uid;
    public final long getUid() {
        return uid;
    }

    public final void setUid(long uid) {
        this.uid = uid;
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
