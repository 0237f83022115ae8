package scanserver.model;

import scanclient.model.auth.Group;
import scanclient.model.auth.User;
import scanclient.model.auth.perm.Permission;

import daltetec.model.release.ReleaseDestination;

/**
 * What publishing a job copies: the job's own entities are copied, the ones all jobs share (users,
 * groups, permissions, release destinations) are not.
 */
public final class JobPublishEntities {

    public interface IJobPublisher {
        /**
         * True when the object is shared, so the published job refers to it instead of a copy.
         */
        boolean doNotCopyEntity(Object entity);
    }

    private static final IJobPublisher PUBLISHER = entity -> entity instanceof User || entity instanceof Group
            || entity instanceof Permission || entity instanceof ReleaseDestination;

    private JobPublishEntities() {
    }

    public static IJobPublisher jobPublisher() {
        return PUBLISHER;
    }
}
