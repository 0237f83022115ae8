package scanserver.model;

import scanclient.model.auth.Group;
import scanclient.model.auth.User;

/**
 * What publishing a job copies: the job's own entities are copied, shared ones (users and groups)
 * are not.
 */
public final class JobPublishEntities {

    public interface IJobPublisher {
        /**
         * True when the object is shared, so the published job refers to it instead of a copy.
         */
        boolean doNotCopyEntity(Object entity);
    }

    private static final IJobPublisher PUBLISHER = entity -> entity instanceof User || entity instanceof Group;

    private JobPublishEntities() {
    }

    public static IJobPublisher jobPublisher() {
        return PUBLISHER;
    }
}
