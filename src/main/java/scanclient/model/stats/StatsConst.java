package scanclient.model.stats;

/**
 * Constants of the statistics records.
 */
public final class StatsConst {

    /** Why a StatsBatch record was written. */
    public enum StatsBatchReason {
        CLOSE,
        EXPORT,
        FINISHED
    }

    private StatsConst() {
    }
}
