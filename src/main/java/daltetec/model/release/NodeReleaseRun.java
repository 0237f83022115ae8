/*
 * Persistent record of releasing one node's items: how many are expected, which finished or
 * failed, how many attempts were made, and when the run started and ended. The run becomes
 * finished when the number of released entries reaches itemsToRelease, or through forceFinished; a
 * run created with zero items is finished at once. Failed entries are kept apart and can be
 * cleared, after which those items count as remaining again. Entries compare by item id only, so
 * recording the same item twice leaves a set unchanged.
 */
package daltetec.model.release;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import scanclient.model.AbstractVersionedEntity;
import scanclient.model.WNode;

public class NodeReleaseRun extends AbstractVersionedEntity {
    private WNode releaseNode;
    private Object error;
    private long nodeId;
    /**
     * Expected item count, compared against the sizes of releasedItems and failedItems.
     */
    private int itemsToRelease;
    private Timestamp releaseStartTime;
    private Timestamp releaseEndTime;
    private boolean finished;
    /**
     * Changed here only by increaseAttemptCount; nothing in this class resets it.
     */
    private int attempts;

    private Set<ItemRunEntry> releasedItems; // entries of released items
    private Set<ItemRunEntry> failedItems;

    private long releaseInstanceId;

    public WNode getReleaseNode() {
        return releaseNode;
    }

    public void setReleaseNode(WNode releaseNode) {
        this.releaseNode = releaseNode;
    }

    //Hibernate Only Constructor
    NodeReleaseRun() {
    }

    /**
     * itemsToRelease also sets the initial capacity of the released set.
     */
    public NodeReleaseRun(WNode node, int itemsToRelease, long releaseInstanceId) {
        this.releaseNode = node;
        this.error = null;
        this.nodeId = node.getId();
        this.itemsToRelease = itemsToRelease;
        this.releaseStartTime = new Timestamp(System.currentTimeMillis());
        // With zero items there is nothing to wait for, so the run is finished and its end time is
        // set immediately.
        this.finished = itemsToRelease == 0;
        this.releaseEndTime = finished ? new Timestamp(System.currentTimeMillis()) : null;
        this.attempts = 0;
        this.releasedItems = new HashSet<ItemRunEntry>(itemsToRelease);
        this.failedItems = new HashSet<ItemRunEntry>();
        this.releaseInstanceId = releaseInstanceId;
    }

    public long getNodeId() {
        return nodeId;
    }

    private void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public int getItemsToRelease() {
        return itemsToRelease;
    }

    private void setItemsToRelease(int itemsToRelease) {
        this.itemsToRelease = itemsToRelease;
    }

    public Timestamp getReleaseStartTime() {
        return releaseStartTime;
    }

    private void setReleaseStartTime(Timestamp releaseTime) {
        this.releaseStartTime = releaseTime;
    }

    public Timestamp getReleaseEndTime() {
        return releaseEndTime;
    }

    private void setReleaseEndTime(Timestamp releaseEndTime) {
        this.releaseEndTime = releaseEndTime;
    }

    public boolean isFinished() {
        return finished;
    }

    private void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Passing false clears the end time, so the run reads as in progress again and the counts
     * decide what remains.
     */
    public void forceFinished(boolean finished) {
        this.finished = finished;
        this.releaseEndTime = finished ? new Timestamp(System.currentTimeMillis()) : null;
    }

    public int getAttempts() {
        return attempts;
    }

    public void increaseAttemptCount() {
        this.attempts++;
    }

    private void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    /**
     * Callers get a read-only view of the live set, so they see later changes but cannot add or
     * remove entries.
     */
    public Set<ItemRunEntry> getBatchReleasedItems() {
        return Collections.unmodifiableSet(this.releasedItems);
    }

    private Set<ItemRunEntry> getReleasedItems() {
        return releasedItems;
    }

    private void setReleasedItems(Set<ItemRunEntry> releasedNodes) {
        this.releasedItems = releasedNodes;
    }

    /**
     * Example: with itemsToRelease 3, the third distinct item finishes the run. A repeated item
     * does not increase the size, so it cannot finish the run early. An item recorded here is not
     * removed from failedItems.
     */
    public void itemReleaseFinished(WNode item) {
        this.releasedItems.add(new ItemRunEntry(item));
        if (this.releasedItems.size() == this.itemsToRelease) {
            this.finished = true;
            this.releaseEndTime = new Timestamp(System.currentTimeMillis());
        }
    }

    public void itemReleaseFailed(WNode item) {
        this.failedItems.add(new ItemRunEntry(item));
    }

    public boolean hasFailedItems() {
        return !this.failedItems.isEmpty();
    }

    boolean hasMoreItemsToRelease() {
        // Example: 5 expected, 2 released and 1 failed gives true here and 2 from
        // getRemainingItemsToRelease. Once finished, both report nothing left, whatever the
        // counts.
        return this.finished ? false : this.itemsToRelease > this.releasedItems.size() + this.failedItems.size();
    }

    public int getRemainingItemsToRelease() {
        return this.finished ? 0 : this.itemsToRelease - this.releasedItems.size() - this.failedItems.size();
    }

    /**
     * Clearing the failures makes those items count as remaining again in hasMoreItemsToRelease
     * and getRemainingItemsToRelease.
     */
    public void clearFailedItems() {
        this.failedItems.clear();
    }

    public Set<ItemRunEntry> getBatchFailedItems() {
        return Collections.unmodifiableSet(this.failedItems);
    }

    private Set<ItemRunEntry> getFailedItems() {
        return failedItems;
    }

    private void setFailedItems(Set<ItemRunEntry> failedItems) {
        this.failedItems = failedItems;
    }

    public long getReleaseInstanceId() {
        return releaseInstanceId;
    }

    private void setReleaseInstanceId(long releaseInstanceId) {
        this.releaseInstanceId = releaseInstanceId;
    }

    public Object getError() {
        return error;
    }

    public void setError(Object error) {
        this.error = error;
    }

    /**
     * Identity is the item id alone. The timestamp records when the entry was created but takes no
     * part in equality, so a later entry for the same item does not replace the earlier one in a
     * set.
     */
    public static class ItemRunEntry {
        private long itemId;
        private Timestamp timestamp;

        ItemRunEntry() {
        }

        ItemRunEntry(WNode item) {
            this.itemId = item.getId();
            this.timestamp = new Timestamp(System.currentTimeMillis());
        }

        private long getItemId() {
            return itemId;
        }

        private void setItemId(long itemId) {
            this.itemId = itemId;
        }

        public Timestamp getTimestamp() {
            return timestamp;
        }

        private void setTimestamp(Timestamp timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;

            return ((ItemRunEntry)obj).itemId == this.itemId;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(this.itemId);
        }
    }
}
