package com.miriria.workflow;

/**
 * A step of a workflow. The activity names the kind of work an actor must offer to take a
 * process at this step.
 */
public interface Step {

    String getActivity();
}
