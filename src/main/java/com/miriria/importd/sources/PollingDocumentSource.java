package com.miriria.importd.sources;

/**
 * A document source that the daemon's polling timer calls every poll period.
 */
public abstract class PollingDocumentSource<C extends PollingDocumentSourceConfiguration> extends DocumentSource<C> {

	public PollingDocumentSource(ImportEngine engine) {
		super(engine);
	}

	public abstract void poll() throws DocumentSourceException;
}
