package daltetec.model.extraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import scanclient.util.Pair;

/**
 * The entities (typed values) extracted from the pages of a document, each with the 0-based index
 * of its page. Stored as JSON in a node's metadata file.
 */
public class EntityExtractionData implements Serializable {

    public static class Entity implements Serializable {
        public String type;
        public String value;
        public int pageIndex;
    }

    private List<Entity> entities = new ArrayList<>();

    public List<Entity> getEntities() {
        return entities;
    }

    public void setEntities(List<Entity> entities) {
        this.entities = entities;
    }

    public int getExtractedEntityCount() {
        return entities.size();
    }

    /**
     * Builds the data of a document from the data its pages came with. Source i stands for page i
     * of the document: the data the page was in and the page's index there (null for a page
     * without data). The entities of that page are taken over with index i. Null when no entity
     * is left.
     */
    public static EntityExtractionData pickAndMergeExtractionData(List<Pair<EntityExtractionData, Integer>> sources) {
        EntityExtractionData res = new EntityExtractionData();
        for (int i = 0; i < sources.size(); i++) {
            Pair<EntityExtractionData, Integer> src = sources.get(i);
            if (src == null || src.getA() == null) {
                continue;
            }
            for (Entity e : src.getA().entities) {
                if (e.pageIndex == src.getB()) {
                    Entity copy = new Entity();
                    copy.type = e.type;
                    copy.value = e.value;
                    copy.pageIndex = i;
                    res.entities.add(copy);
                }
            }
        }
        return res.entities.isEmpty() ? null : res;
    }
}
