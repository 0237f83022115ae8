package daltetec.model.workflow;

import com.miriria.workflow.ForkStep;

/**
 * Splits the process into one sub-process per document or folder of its node. The sub-processes
 * start at the following step; the parent waits at the Fork until all of them reach the Join.
 */
public class ForkStepImpl extends StepImpl implements ForkStep {

    private StepImpl stepFollowing;
    private ForkLevel forkLevel;

    protected ForkStepImpl() {
    }

    public StepImpl getStepFollowing() {
        return stepFollowing;
    }

    @Override
    public ForkLevel getForkLevel() {
        return forkLevel;
    }
}
