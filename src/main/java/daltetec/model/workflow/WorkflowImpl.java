package daltetec.model.workflow;

import java.util.HashSet;
import java.util.Set;

/**
 * A workflow (table WFWorkflows): its steps and the step a new process starts at.
 */
public class WorkflowImpl {

    private long id;
    private StepImpl startStep;
    private Set<StepImpl> steps = new HashSet<>();

    WorkflowImpl() {
    }

    public long getId() {
        return id;
    }

    // private accessors: the copy that publishes a job (HbHelpers.copyJobForPublishing) goes by them
    private StepImpl getStartStep() {
        return startStep;
    }

    private Set<StepImpl> getSteps() {
        return steps;
    }

    private void setSteps(Set<StepImpl> steps) {
        this.steps = steps;
    }

    void setStartStep(StepImpl startStep) {
        this.startStep = startStep;
    }

    void addStep(StepImpl step) {
        step.setWorkflow(this);
        steps.add(step);
    }

    /**
     * @return the Join step that closes the given Fork step's section, or null when the workflow
     * has none
     */
    public JoinStepImpl findJoinForFork(ForkStepImpl fork) {
        for (StepImpl step : steps) {
            if (step instanceof JoinStepImpl && fork.equals(((JoinStepImpl) step).getForkStep())) {
                return (JoinStepImpl) step;
            }
        }
        return null;
    }
}
