package scanserver.clientapi;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;

import scanclient.comm.JobInfo;
import scanclient.model.Job;
import scanclient.util.ObjUtils;

import daltetec.error.ScanAppErrorCode;

import scanserver.ExceptionBuilder;
import scanserver.util.hibernate.HbHelpers;
import scanserver.util.hibernate.HibernateUtil;

/**
 * The published jobs: their list, and one job by name or by instance id, each the newest published
 * version (a template once published is flagged too), detached from the database with everything
 * it holds (scan profile, scripts, index classes).
 */
@Path("/jobs")
public class JobResource {

    @GET
    @Path("published")
    public void publishedJobs(RestCallContext ctx) throws Exception {
        ClientApi.session(ctx);
        List<JobInfo> infos = new ArrayList<>();
        HibernateUtil.execHbAction(s -> {
            for (Job job : s.createQuery("from JobTpl j where j.published = true and j.id = (select max(p.id) from JobTpl p "
                    + "where p.instanceId = j.instanceId and p.published = true) order by j.name", Job.class).list()) {
                infos.add(new JobInfo(job.getName(), job.getInstanceId(), job.getDefaultBatchPriority(),
                        new ArrayList<>(job.getBatchStatuses()), job.getDefaultBatchStatus()));
            }
            return null;
        });
        ctx.setReturnObject(ObjUtils.objToXml(infos));
    }

    @GET
    @Path("name/{name}")
    public void jobByName(RestCallContext ctx) throws Exception {
        sendJob(ctx, "name", ctx.getParameterNotNull("name"), StringType.INSTANCE);
    }

    @GET
    @Path("instance/{instanceId}")
    public void jobByInstanceId(RestCallContext ctx) throws Exception {
        sendJob(ctx, "instanceId", ctx.getParameterAsLong("instanceId"), LongType.INSTANCE);
    }

    /** The newest published job whose property (a constant of the caller) has the value. */
    private static void sendJob(RestCallContext ctx, String property, Object value, Type type) throws Exception {
        ClientApi.session(ctx);
        Job job = HibernateUtil.execHbAction(s -> HbHelpers.toDTO(s.createQuery(
                "from JobTpl where published = true and " + property + " = :p order by id desc", Job.class)
                .setParameter("p", value, type).setMaxResults(1).uniqueResult()));
        if (job == null) {
            throw new ExceptionBuilder().errorCode(ScanAppErrorCode.OTHER_ERROR)
                    .message(String.format("No published job with %s = %s", property, value)).buildChecked();
        }
        ctx.setReturnObject(ObjUtils.objToXml(job));
    }
}
