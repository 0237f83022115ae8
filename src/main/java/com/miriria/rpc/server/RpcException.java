package com.miriria.rpc.server;

/**
 * A failure of an executor's operation, returned to the client as the cause of its RpcException.
 */
public class RpcException extends Exception {

	private static final long serialVersionUID = 1L;

	public RpcException(String message) {
		super(message);
	}

	public RpcException(String message, Throwable cause) {
		super(message, cause);
	}
}
