package com.miriria.workflow;

/**
 * An actor the engine hands processes to, from a queue served by up to maxConcurrentThreads
 * threads.
 */
public interface InvokableActor extends Actor {

    int maxConcurrentThreads();

    void workOn(Process process, boolean resume);

    /**
     * The process changed or vanished in the database while the actor worked on it.
     */
    void terminateWork(Process process);
}
