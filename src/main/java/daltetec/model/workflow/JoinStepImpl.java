package daltetec.model.workflow;

/**
 * Ends the section of its Fork step. Sub-processes stop here; the parent goes on at the step
 * following the Join.
 */
public class JoinStepImpl extends StepImpl {

    private StepImpl stepFollowing;
    private ForkStepImpl forkStep;

    protected JoinStepImpl() {
    }

    public StepImpl getStepFollowing() {
        return stepFollowing;
    }

    ForkStepImpl getForkStep() {
        return forkStep;
    }
}
