/*
 * Collects what one client session changed in a batch: a count of pages added and a list of
 * per-document StatsNodeSession records, which add themselves to the list when constructed.
 */
package scanserver.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a client session changed in a batch: pages added and per-document records.
 */
public class StatsBatchSession implements Serializable {
    private long id;
    private int pagesAdded;
    /**
     * Starts as an empty list so new StatsNodeSession objects can append to it right away.
     */
    private List<StatsNodeSession> nodeStats = new ArrayList<>();

    public StatsBatchSession() {
    }

    private long getId() { return id; }
    private void setId(long id) { this.id = id; }

    public int getPagesAdded() {
        return pagesAdded;
    }

    public void setPagesAdded(int pagesAdded) {
        this.pagesAdded = pagesAdded;
    }

    /**
     * Returns the live list rather than a copy, which is how StatsNodeSession registers itself.
     */
    public List<StatsNodeSession> getNodeStats() {
        return nodeStats;
    }

    private void setNodeStats(List<StatsNodeSession> nodeStats) {
        this.nodeStats = nodeStats;
    }

    public Map<String, StatsNodeSession> getNodeStatsMappedToNodeUuid() {
        // Builds a fresh map on each call; if two records share a node uuid, the later one in the
        // list wins.
        Map<String, StatsNodeSession> res = new HashMap<>();
        for (StatsNodeSession sns : nodeStats) {
            res.put(sns.getNodeUuid(), sns);
        }
        return res;
    }
}
