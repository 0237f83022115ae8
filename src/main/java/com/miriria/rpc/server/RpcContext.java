package com.miriria.rpc.server;

/**
 * The server's context of one RPC, handed to the executor with the call.
 */
public interface RpcContext {
}
