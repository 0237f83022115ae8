package scanserver.util;

import com.jolbox.bonecp.hooks.AbstractConnectionHook;

/**
 * Base of the connection hooks of the server's BoneCP pools: BoneCP's defaults, with the reaction
 * to connection errors given by the subclass (see BoneCPDelegatingDataSource).
 */
public class BoneCPConnectionHookImpl extends AbstractConnectionHook {
}
