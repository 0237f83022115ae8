package com.miriria.rpc.client;

/**
 * A failed RPC as the client sees it; the cause is the server's failure.
 */
public class RpcException extends Exception {

	private static final long serialVersionUID = 1L;

	public RpcException(String message, Throwable cause) {
		super(message, cause);
	}
}
