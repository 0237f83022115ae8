package daltetec.model.workflow;

/**
 * The settings of a classification step.
 */
public class ClassificationStepConfiguration extends StepConfiguration {
}
