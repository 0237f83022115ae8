package scanserver.util.hibernate;

import org.hibernate.Session;

/**
 * An upgrade step with nothing to change but the recorded schema version.
 */
public class DummyUpgradeJob extends BaseUpgradeJob {

    public static final String CLASS_NAME = DummyUpgradeJob.class.getName();

    public DummyUpgradeJob(String targetVersion, String newVersion) {
        super(targetVersion, newVersion);
    }

    @Override
    protected void doUpgrade(Session hbs) {
        // nothing to upgrade
    }
}
