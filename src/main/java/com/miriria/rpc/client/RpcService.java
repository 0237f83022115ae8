package com.miriria.rpc.client;

import java.io.Serializable;

/**
 * The administration client's channel to the server's RPC executors. A configuration panel hands
 * it the executor's class name, the operation and its arguments; the server runs the executor of
 * the named plug-in and returns its result.
 */
public interface RpcService {

	/**
	 * Runs an operation of a plug-in's executor on the server and waits for its result.
	 *
	 * @param executorClass class name of the server-side RpcExecutor
	 * @param operation name of the operation
	 * @param pluginName name of the plug-in (its DestinationHelper) that holds the executor
	 * @param callerClass class name of the calling panel
	 * @param args the operation's arguments
	 * @return the executor's result
	 * @throws RpcException when the call fails; its cause is the server's failure
	 */
	Object executePluginRpcSync(String executorClass, String operation, String pluginName, String callerClass,
			Serializable[] args) throws RpcException;
}
