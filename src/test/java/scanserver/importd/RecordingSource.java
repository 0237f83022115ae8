package scanserver.importd;

import com.miriria.importd.sources.ImportEngine;
import com.miriria.importd.sources.PollingDocumentSource;
import com.miriria.importd.sources.PollingDocumentSourceConfiguration;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import scanserver.importd.sources.FileSystemDocumentSourceConfiguration;

/**
 * A document source that only records which configurations run, for the tests of the daemon's
 * own jobs (loading, starting, stopping and purging), which do not depend on what a source reads.
 */
public class RecordingSource extends PollingDocumentSource<PollingDocumentSourceConfiguration> {

	/** The names of the configurations whose source is started. */
	static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

	public RecordingSource(ImportEngine engine) {
		super(engine);
	}

	@Override
	public void start() {
		RUNNING.add(getConfiguration().getName());
	}

	@Override
	public void stop() {
		RUNNING.remove(getConfiguration().getName());
	}

	@Override
	public void poll() {
	}

	@Override
	protected File getIgnoreFile() {
		return null;
	}

	@Override
	protected List<String> getIgnoreFileCommentLines() {
		return List.of();
	}

	/** A watch-folder configuration run by this source. */
	public static class Folder extends FileSystemDocumentSourceConfiguration {
		@Override
		public String getDocumentSourceClassName() {
			return RecordingSource.class.getName();
		}
	}

	/** A configuration of neither files nor mail. */
	public static class Other extends PollingDocumentSourceConfiguration {
		@Override
		public String getUniqueResourceId() {
			return getName();
		}

		@Override
		public String getDocumentSourceClassName() {
			return RecordingSource.class.getName();
		}
	}
}
