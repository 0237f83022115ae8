package daltetec.model.workflow;

/**
 * The process of one document or folder in the section of a Fork step of its parent's process.
 */
public class SubprocessImpl extends ProcessImpl {

    private ProcessImpl parentProcessImpl;
    private ForkStepImpl forkStepImpl;

    protected SubprocessImpl() {
    }

    public SubprocessImpl(ProcessImpl parent, ForkStepImpl fork) {
        super(parent.getWorkflowUsed());
        this.parentProcessImpl = parent;
        this.forkStepImpl = fork;
    }

    public ProcessImpl getParentProcessImpl() {
        return parentProcessImpl;
    }

    public ForkStepImpl getForkStepImpl() {
        return forkStepImpl;
    }

    public void setForkStepImpl(ForkStepImpl forkStepImpl) {
        this.forkStepImpl = forkStepImpl;
    }
}
