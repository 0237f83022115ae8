/*
 * Lets actors work through the engine: it registers actors, creates and fetches processes, takes
 * reports of a process starting, resuming, finishing, suspending or failing at its step, reads and
 * saves the process' node, images and files, and tracks tasks. Most calls name the acting actor by
 * the id it was registered under.
 */
package com.miriria.workflow;

import com.miriria.tc.model.object.INode;
import com.miriria.tc.model.object.IPage;
import com.miriria.tc.model.object.UnmodifiableException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scanclient.model.NodeMetaData;

import daltetec.model.workflow.TaskImpl;

/**
 * Moves processes from step to step and gives their actors access to the nodes and files.
 */
public interface WorkflowEngine {

    /**
     * The actor is given by class name; props are the properties its initialize method receives
     * before it is registered.
     */
    void registerActor(String actorClassName, String actorId, Map props) throws WorkflowException;

    Process newProcess(String actorId, SecurityContext secCtx, long jobId);

    /**
     * How an InvokingActor fetches its work, at most maxProcesses at a time.
     */
    List<Process> getProcesses(String actorId, int maxProcesses);

    void actorResumingWithProcess(String actorId, SecurityContext secCtx, Process process) throws WorkflowException;

    void actorStartingWithProcess(String actorId, SecurityContext secCtx, Process process) throws WorkflowException;

    void actorFinishedWithProcess(String actorId, Process process) throws WorkflowException;

    void actorSuspendedProcess(String actorId, Process process) throws WorkflowException;

    /**
     * Unlike the other progress reports, this one declares no checked exception.
     */
    void actorHitErrorWithProcess(String actorId, Process process, Object errorDetailObj);

    INode getNode(String actorId, Process process);

    InputStream getImage(String actorId, Process process, IPage page) throws WorkflowException;

    InputStream getNodeMetaDataStream(NodeMetaData data, long batchId) throws IOException;

    /**
     * Throws UnmodifiableException when the page's context does not allow it to change.
     */
    void saveImage(String actorId, Process process, IPage page, InputStream imgData)
            throws WorkflowException, UnmodifiableException;

    void saveDataOnNode(String actorId, Process process, INode inode, InputStream inp, String fileName, String knownHash);

    void deleteFile(String actorId, Process process, INode node, String fileName);

    INode saveNode(String actorId, Process process, INode node) throws WorkflowException, UnmodifiableException;

    void actorStartingTask(String actorId, Process process, TaskImpl task) throws WorkflowException;

    void actorEndedTask(String actorId, TaskImpl task) throws WorkflowException;

    void actorDoneWithTask(String actorId, TaskImpl task) throws WorkflowException;

    /**
     * The union of activities that registered actors offer, as steps name them.
     */
    Set<String> getRegisteredActorActivities();
}
