package scanserver.importd.sources.providers;

/**
 * The keys of the settings map a batch provider is started with.
 */
public enum BatchProviderConfigurationName {
	jobInstanceId, watchDirectory, description, batchProviderImplClassName, enabled, batchPriority, fileMaskMatchCase,
	successAction, successMoveToFolder, documentSourceClassName, pollPeriodSec, confFile, lookInSubDirs,
	failureMoveToFolder, failureAction, errorHistoryDays, fileMask, modificationThreshold, maxRetries, name,
	batchStatus, uniqueResourceId, batchProviderCustomConfig
}
