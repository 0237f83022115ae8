package daltetec.model.workflow;

import com.miriria.workflow.Step;

import java.util.HashMap;
import java.util.Map;

/**
 * A step of a workflow (table WFSteps). Its kind is the subclass, stored in column stepType.
 */
public abstract class StepImpl implements Step {

    private long id;
    private String name;
    private String activity;
    private WorkflowImpl workflow;
    private Map<String, String> parameters = new HashMap<>();
    private StepConfiguration configuration;

    protected StepImpl() {
    }

    protected StepImpl(String name, String activity) {
        this.name = name;
        this.activity = activity;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getActivity() {
        return activity;
    }

    /**
     * @return the value of the named step parameter, or null when the step does not set it
     */
    public String getParameter(String paramName) {
        return parameters.get(paramName);
    }

    public StepConfiguration getConfiguration() {
        return configuration;
    }

    void setConfiguration(StepConfiguration configuration) {
        this.configuration = configuration;
    }

    // private accessors: the copy that publishes a job (HbHelpers.copyJobForPublishing) goes by them
    private void setName(String name) {
        this.name = name;
    }

    private void setActivity(String activity) {
        this.activity = activity;
    }

    private WorkflowImpl getWorkflow() {
        return workflow;
    }

    private Map<String, String> getParameters() {
        return parameters;
    }

    private void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    void setWorkflow(WorkflowImpl workflow) {
        this.workflow = workflow;
    }

    /**
     * Steps are equal when they are the same row; a step not saved yet is only equal to itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StepImpl) || id == 0) {
            return false;
        }
        return id == ((StepImpl) obj).getId();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
