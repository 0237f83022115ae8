package com.miriria.workflow;

/**
 * An actor that fetches its processes itself through WorkflowEngine.getProcesses. A notifiable
 * one is told when processes become available.
 */
public interface InvokingActor extends Actor {

    boolean isNotifiable();

    void processesAvailable(int count);
}
