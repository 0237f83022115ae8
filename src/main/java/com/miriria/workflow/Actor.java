package com.miriria.workflow;

import java.util.Map;
import java.util.Set;

/**
 * Does the work of the steps whose activities it offers.
 */
public interface Actor {

    /**
     * Receives the properties the actor was registered with, before it is registered.
     */
    default void initialize(Map props) {
    }

    void register(WorkflowEngine engine, String actorId);

    Set<String> getActivities();

    void shutdown();
}
