package daltetec.model.workflow;

/**
 * The settings of a step for its activity (table WFStepConfigs). Its kind is the subclass.
 */
public abstract class StepConfiguration {

    private long id;
}
