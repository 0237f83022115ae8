package daltetec.model.workflow;

import java.util.HashSet;
import java.util.Set;

/**
 * A step whose actor selects one of its branches; the process goes on at that branch's step.
 */
public class BranchingStepImpl extends StepImpl {

    private Set<BranchImpl> branches = new HashSet<>();

    protected BranchingStepImpl() {
    }

    /**
     * A branch of a Branching step (table WFBranches).
     */
    public static class BranchImpl {
        private long id;
        private StepImpl branchStep;

        protected BranchImpl() {
        }

        public StepImpl getBranchStep() {
            return branchStep;
        }
    }
}
