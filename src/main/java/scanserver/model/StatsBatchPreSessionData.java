/*
 * Keeps per-document records of a node's state before a session, in a map keyed by uuid. The
 * constructor takes a node but stores nothing from it, so records exist only after addNodeRec
 * creates them; callers then fill the public NodeRec fields directly.
 */
package scanserver.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import scanclient.model.WNode;

/**
 * The stored state of the documents of a node before a session changed them, by document uuid.
 */
public class StatsBatchPreSessionData {
    private final Map<String, NodeRec> nodeRecs = new HashMap<>();

    public static class NodeRec {
        public long id;
        public long parentId;
        public int index;
        public String parentUuid;
        public long indexClassId;
        public long formTypeId;
        public long parentIndexClassId;
        public String nodeType;
        public String parentNodeType;
        public int invalidFieldCount;
        /**
         * Starts empty for each record, so callers can add page uuids without a null check.
         */
        public List<String> pageUUIDs = new ArrayList<>();
    }

    public StatsBatchPreSessionData(WNode node) {
    }

    public NodeRec getNodeRec(String uuid) {
        // Returns null for any uuid no record was added under.
        return nodeRecs.get(uuid);
    }

    /**
     * Replaces any record already stored under the uuid and returns the new, empty one.
     */
    public NodeRec addNodeRec(String uuid) {
        NodeRec rec = new NodeRec();
        nodeRecs.put(uuid, rec);
        return rec;
    }
}
