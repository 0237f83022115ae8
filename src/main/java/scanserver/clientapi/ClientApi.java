package scanserver.clientapi;

import com.miriria.workflow.InvokingActor;
import com.miriria.workflow.WorkflowEngine;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.hibernate.type.StringType;

import scanclient.model.auth.User;

import daltetec.error.ScanAppErrorCode;

import scanserver.ExceptionBuilder;
import scanserver.ScanAppException;
import scanserver.util.hibernate.HibernateUtil;
import scanserver.workflow.WorkflowEngineImpl;

/**
 * The REST API of the client components (import daemon, its configuration tool), under the
 * namespace "client". Its calls run in the HTTP session of a client component logged in through
 * {@link ClientComponentResource}; batches are made through the workflow engine as the actor of
 * this API.
 */
public class ClientApi implements RestApi {

    static final String ATTR_USER_NAME = "clientapi.userName";
    static final String ATTR_TRANSACTIONS = "clientapi.transactions";
    static final String ATTR_GLOBAL_SCRIPT = "clientapi.globalScript";

    private final Map<Class<?>, Object> resources = new LinkedHashMap<>();

    public ClientApi(WorkflowEngineImpl engine, String instanceUuid) {
        String actorId = "ClientApiActor-" + instanceUuid;
        engine.registerActorIntern(new ClientApiActor(), ClientApiActor.class.getName(), actorId);
        resources.put(ClientComponentResource.class, new ClientComponentResource());
        resources.put(JobResource.class, new JobResource());
        resources.put(BatchTransactionResource.class, new BatchTransactionResource(engine, actorId));
    }

    @Override
    public String getNameSpace() {
        return "client";
    }

    @Override
    public Iterable<Class<?>> getResourceClasses() {
        return resources.keySet();
    }

    @Override
    public Object getInstanceForResourceClass(Class<?> resourceClass) {
        return resources.get(resourceClass);
    }

    /** The session of the logged-in client component; INVALID_SESSION without one. */
    static HttpSession session(RestCallContext ctx) throws ScanAppException {
        HttpSession s = ctx.getRequest().getSession(false);
        if (s == null || s.getAttribute(ATTR_USER_NAME) == null) {
            throw new ExceptionBuilder().errorCode(ScanAppErrorCode.INVALID_SESSION).message("No client component logged in").buildChecked();
        }
        return s;
    }

    /** The logged-in user with its groups and their permissions. */
    static User sessionUser(RestCallContext ctx) throws ScanAppException {
        String userName = (String) session(ctx).getAttribute(ATTR_USER_NAME);
        return HibernateUtil.execHbAction(s -> s.createQuery("select distinct u from User u left join fetch u.groups g "
                + "left join fetch g.permissions where u.userName = :name", User.class)
                .setParameter("name", userName, StringType.INSTANCE).uniqueResult());
    }

    /** The actor under which this API creates batches. */
    private static class ClientApiActor implements InvokingActor {

        @Override
        public void register(WorkflowEngine engine, String actorId) {
        }

        @Override
        public Set<String> getActivities() {
            return Collections.unmodifiableSet(new HashSet<>(Arrays.asList("com.miriria.batch.create")));
        }

        @Override
        public boolean isNotifiable() {
            return false;
        }

        @Override
        public void processesAvailable(int count) {
        }

        @Override
        public void shutdown() {
        }
    }
}
