package daltetec.model.workflow;

/**
 * Builds the predefined workflows.
 */
public class WorkflowUtils {

    private static final String ACT_BATCH_CREATE = "com.miriria.batch.create";
    private static final String ACT_RELEASE = "com.miriria.release";

    /**
     * A batch is scanned, then exported by the release daemon with its index classes' own release
     * configurations.
     */
    public static WorkflowImpl createWorkflow_ScanExport() {
        WorkflowImpl wflow = new WorkflowImpl();
        LinearStepImpl scan = new LinearStepImpl("Scan", ACT_BATCH_CREATE);
        LinearStepImpl export = new LinearStepImpl("Export", ACT_RELEASE);
        export.setConfiguration(new ExportStepConfiguration());
        scan.setStepFollowing(export);
        wflow.addStep(scan);
        wflow.addStep(export);
        wflow.setStartStep(scan);
        return wflow;
    }
}
