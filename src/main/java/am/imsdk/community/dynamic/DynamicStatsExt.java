/*
 * A plain mutable holder for community-level dynamic statistics: community ID, status, timestamp,
 * count and page number. Each field has a getter and setter with no validation, so callers choose
 * the ranges themselves. Unlike DynamicStats it carries a community ID instead of a topic ID, and
 * adds a page number for paged queries.
 */
package am.imsdk.community.dynamic;

public final class DynamicStatsExt {
    /**
     * 话题id
     */
    private long communityId;
    public final long getCommunityId() {
        return communityId;
    }
    public final void setCommunityId(long communityId) {
        this.communityId = communityId;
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

    /**
     * 页码
     */
    private int pageNo;
    public final int getPageNo() {
        return pageNo;
    }
    public final void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }
}
