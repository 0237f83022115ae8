package daltetec.custom;

/**
 * One "get next nodes" entry of the custom batch menu: the node type it fetches (its type key,
 * e.g. 'S' or 'I') and what is done with the nodes found.
 */
public class CustomGetNodesDefinition {

	private char nodeType;
	private NodeSelectionType selectionType;

	/**
	 * The default entry for the node type: all nodes of that type, handled as selectionType says.
	 */
	public static CustomGetNodesDefinition createDefault(char nodeType, NodeSelectionType selectionType) {
		CustomGetNodesDefinition def = new CustomGetNodesDefinition();
		def.nodeType = nodeType;
		def.selectionType = selectionType;
		return def;
	}
}
