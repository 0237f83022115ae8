package daltetec.custom;

import java.util.ArrayList;
import java.util.List;

/**
 * The batch menu of the clients: its "get next nodes" entries, in menu order. An entity; the
 * entries are stored with it as one XML value.
 */
public class CustomBatchMenuDefinition {

	private long id;
	private List<CustomGetNodesDefinition> nextNodesDefs = new ArrayList<>();

	public List<CustomGetNodesDefinition> getNextNodesDefs() {
		return nextNodesDefs;
	}
}
