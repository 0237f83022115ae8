package com.miriria.workflow;

import com.miriria.tc.model.object.BatchEnums;

/**
 * A node's way through a workflow: its current step and the state it is in there.
 */
public interface Process {

    enum StepState {
        READY, PROCESSING, SUSPENDED, ERROR;

        /**
         * The batch mode of the same name, as statistics record it.
         */
        public BatchEnums.Mode toMode() {
            return BatchEnums.Mode.valueOf(name());
        }
    }

    long getId();

    long getNodeId();

    Step getCurrentStep();
}
