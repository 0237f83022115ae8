package com.miriria.workflow;

/**
 * On whose behalf an actor works with a process: the system, or a user session.
 */
public interface SecurityContext {
}
