/*
 * Holds the settings for a file-system import source: how files are grouped into batches and
 * documents, a per-batch limit, and whether to continue after errors. The continue flag is
 * optional; when unset, its value follows from the batch creation method. The source class is
 * always the fixed FileSystemDocumentSource name.
 */
package scanserver.importd.sources;

import scanclient.util.translate.Translator;

public class FileSystemDocumentSourceConfiguration extends BaseFileSystemDocumentSourceConfiguration{
	public enum BatchCreationMethod
	{
		OneWithAllContents, OneForEverySubDirectory;
		
		public static Translator translator=null; 
		@Override
		public String toString() {
			return translator==null?super.toString():translator.enumToString(this);
		}
	}
	public enum DocumentCreationMethod
	{
		OneWithAllContents, OneForEveryFile, OneForEverySubDirectory, UseJobSeparationDefinition;
		
		public static Translator translator=null; 
		@Override
		public String toString() {
			return translator==null?super.toString():translator.enumToString(this);
		}
	}

    private BatchCreationMethod batchCreationMethod = BatchCreationMethod.OneWithAllContents;
    private DocumentCreationMethod documentCreationMethod = DocumentCreationMethod.OneWithAllContents;
    /**
     * Left at 0 unless set.
     */
    private int maxFilesOrDocsPerBatch;
	/**
	 * Null means not configured, which isContinueOnError resolves from the batch creation method.
	 */
	private Boolean onErrorContinue=null;


	@Override
	public String getDocumentSourceClassName() {

		return "scanserver.importd.sources.FileSystemDocumentSource";
	}
	public BatchCreationMethod getBatchCreationMethod() {
		return batchCreationMethod;
	}

	public void setBatchCreationMethod(BatchCreationMethod batchCreationMethod) {
		this.batchCreationMethod = batchCreationMethod;
	}

	public DocumentCreationMethod getDocumentCreationMethod() {
		return documentCreationMethod;
	}

	public void setDocumentCreationMethod(DocumentCreationMethod documentCreationMethod) {
		this.documentCreationMethod = documentCreationMethod;
	}


	public int getMaxFilesOrDocsPerBatch() {
		return maxFilesOrDocsPerBatch;
	}

	public void setMaxFilesOrDocsPerBatch(int maxFilesOrDocsPerBatch) {
		this.maxFilesOrDocsPerBatch = maxFilesOrDocsPerBatch;
	}
	
	
	public void setOnErrorContinue(Boolean onErrorContinue) {
		this.onErrorContinue = onErrorContinue;
	}

	public Boolean getOnErrorContinue() {
		return onErrorContinue;
	}
	
	public boolean isContinueOnError() {
		// With no explicit value, OneWithAllContents gives true and OneForEverySubDirectory gives
		// false; an explicit true or false always wins.
		return onErrorContinue==null?batchCreationMethod == BatchCreationMethod.OneWithAllContents:onErrorContinue;
	}

}
