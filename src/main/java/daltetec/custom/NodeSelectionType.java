package daltetec.custom;

/**
 * What a batch-menu entry does with the nodes it gets: show them as a list, or open the next one.
 */
public enum NodeSelectionType {
	SHOW_LIST,
	OPEN_NEXT
}
