package daltetec.model.workflow;

/**
 * A step with one following step; null ends the workflow.
 */
public class LinearStepImpl extends StepImpl {

    private StepImpl stepFollowing;

    protected LinearStepImpl() {
    }

    LinearStepImpl(String name, String activity) {
        super(name, activity);
    }

    public StepImpl getStepFollowing() {
        return stepFollowing;
    }

    void setStepFollowing(StepImpl stepFollowing) {
        this.stepFollowing = stepFollowing;
    }
}
