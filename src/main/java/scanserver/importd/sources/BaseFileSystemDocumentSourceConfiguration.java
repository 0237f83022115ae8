package scanserver.importd.sources;

import com.miriria.importd.sources.PollingDocumentSourceConfiguration;

import java.io.File;

/** Common base class for filesystem-based document source configuration.  
 * 
 */
public abstract class BaseFileSystemDocumentSourceConfiguration extends PollingDocumentSourceConfiguration {

    public static final int MIN_MODIFICATION_THRESHOLD_SEC = 1;
    public static final int MAX_MODIFICATION_THRESHOLD_SEC = 3600;
   
    public static final int DEFAULT_MODIFICATION_THRESHOLD_SEC = 5;
    
    /** Path to directory that will be regularly scanned for new files. */
    private String watchDirectory;

    /** Mask matched against file names to determine if files should be processed. */
    private String fileMask;

    /** Flag that tells whether to include sub-directories in the search. */
    private boolean lookInSubDirs;

    /** Flag that tells if <code>fileMask</code> matching should be case-sensitive. */
    private boolean fileMaskMatchCase = false;
    
    /**
     * Number of seconds that a file should be unchanged in order to be imported. 
     */
    private int modificationThreshold = DEFAULT_MODIFICATION_THRESHOLD_SEC;
   

    /** Default ctor. */
    public BaseFileSystemDocumentSourceConfiguration() {
        
    }
       
    @Override
    public String getUniqueResourceId() {
        boolean onWindows = File.separatorChar == '\\';
        return onWindows ? watchDirectory.toLowerCase() : watchDirectory;
    }
    
    
    public String getWatchDirectory() {
        return watchDirectory;
    }

    /**
     * @param watchDirectory the watchDirectory to set
     */
    public void setWatchDirectory(String watchDirectory) {
        this.watchDirectory = watchDirectory;
    }

    /**
     * @return the lookInSubDirs
     */
    public boolean isLookInSubDirs() {
        return lookInSubDirs;
    }

    /**
     * @param lookInSubDirs the lookInSubDirs to set
     */
    public void setLookInSubDirs(boolean lookInSubDirs) {
        this.lookInSubDirs = lookInSubDirs;
    }

    /**
     * @return the fileMask
     */
    public String getFileMask() {
        return fileMask;
    }

    /**
     * @param fileMask the fileMask to set
     */
    public void setFileMask(String fileMask) {
        this.fileMask = fileMask;
    }

    /**
     * @return the fileMaskMatchCase
     */
    public boolean isFileMaskMatchCase() {
        return fileMaskMatchCase;
    }

    /**
     * @param fileMaskMatchCase the fileMaskMatchCase to set
     */
    public void setFileMaskMatchCase(boolean fileMaskMatchCase) {
        this.fileMaskMatchCase = fileMaskMatchCase;
    }
    
    /**
     * @return the modificationThreshold
     */
    public int getModificationThreshold() {
        return modificationThreshold;
    }

    /**
     * @param thold the modification threshold value to set
     */
    public void setModificationThreshold(int thold) {
        this.modificationThreshold = thold;
    }
    
}
