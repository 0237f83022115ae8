package scanserver.util.hibernate;

import org.hibernate.Session;

/**
 * Upgrade step that changes nothing but the schema version, for versions whose schemas are the
 * same (e.g. a patch version and its base).
 */
public class DummyUpgradeJob extends BaseUpgradeJob {

    public static final String CLASS_NAME = DummyUpgradeJob.class.getName();

    public DummyUpgradeJob(String targetVersion, String newVersion) {
        super(targetVersion, newVersion);
    }

    @Override
    protected void doUpgrade(Session hbs) {
    }
}
