package com.miriria.rpc.server;

/**
 * A server-side executor of named operations, called by the server on behalf of an RpcService of
 * the client. The server creates it, initializes it, invokes the operation and shuts it down.
 */
public interface RpcExecutor {

	void initialize() throws RpcException;

	void shutdown();

	/**
	 * @return the result handed back to the client
	 */
	Object invoke(RpcContext rpcCtx, String operation, Object[] args) throws RpcException;
}
