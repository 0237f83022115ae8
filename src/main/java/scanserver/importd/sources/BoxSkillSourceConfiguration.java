package scanserver.importd.sources;

import com.miriria.importd.sources.DocumentSourceConfiguration;

import java.io.File;

import scanclient.util.EncryptUtils;

public class BoxSkillSourceConfiguration extends DocumentSourceConfiguration {

    private int port;
    private String downloadDirectory;
    private boolean addMetadata;
    private String[] ignoreFromUsers;
    private String primarySignatureKey;
    private String secondarySignatureKey;

    public BoxSkillSourceConfiguration() {
    }

    @Override
    public String getUniqueResourceId() {
        boolean onWindows = File.separatorChar == '\\';
        return onWindows ? downloadDirectory.toLowerCase() : downloadDirectory;
    }

    @Override
    public String getDocumentSourceClassName() {
        return "scanserver.importd.sources.BoxSkillSource";
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return the ignoreFromUsers
     */
    public String[] getIgnoreFromUsers() {
        return ignoreFromUsers;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @param users the users to ignore events from
     */
    public void setIgnoreFromUsers(String users) {
        if (users == null) {
            ignoreFromUsers = new String[0];
            return;
        }
        ignoreFromUsers = users.split(",");
    }

    public String getDownloadDirectory() {
        return downloadDirectory;
    }

    public void setDownloadDirectory(String downloadDirectory) {
        this.downloadDirectory = downloadDirectory;
    }

    public boolean shouldAddMetadata() {
        return addMetadata;
    }

    public void setAddMetadata(boolean addMetadata) {
        this.addMetadata = addMetadata;
    }

    /**
     * The primary key with which Box signs the skill invocations it posts. Stored encrypted. An
     * unset key reads back as "".
     */
    public String getPrimarySignatureKey() {
        return primarySignatureKey != null ? EncryptUtils.decryptString(primarySignatureKey) : "";
    }

    public void setPrimarySignatureKey(String primarySignatureKey) {
        this.primarySignatureKey = primarySignatureKey != null ? EncryptUtils.encryptString(primarySignatureKey) : null;
    }

    /**
     * The secondary signature key of the skill. Stored encrypted. An unset key reads back as "".
     */
    public String getSecondarySignatureKey() {
        return secondarySignatureKey != null ? EncryptUtils.decryptString(secondarySignatureKey) : "";
    }

    public void setSecondarySignatureKey(String secondarySignatureKey) {
        this.secondarySignatureKey = secondarySignatureKey != null ? EncryptUtils.encryptString(secondarySignatureKey) : null;
    }

}
