package scanserver.released;

/**
 * Life cycle of a {@link ReleaseHandler}. CONFIGURING, STARTING and STOPPING are interim states.
 */
public enum ReleaseHandlerState {
	INITIAL, CONFIGURING, STARTING, STARTED, STOPPING, STOPPED, ERROR
}
