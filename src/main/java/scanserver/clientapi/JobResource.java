package scanserver.clientapi;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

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
        String name = ctx.getParameterNotNull("name");
        sendJob(ctx, "name = :p", name, HibernateUtil.execHbAction(s -> HbHelpers.toDTO(s.createQuery(
                "from JobTpl where published = true and name = :p order by id desc", Job.class)
                .setParameter("p", name, StringType.INSTANCE).setMaxResults(1).uniqueResult())));
    }

    @GET
    @Path("instance/{instanceId}")
    public void jobByInstanceId(RestCallContext ctx) throws Exception {
        long instanceId = ctx.getParameterAsLong("instanceId");
        sendJob(ctx, "instanceId = :p", instanceId, HibernateUtil.execHbAction(s -> HbHelpers.toDTO(s.createQuery(
                "from JobTpl where published = true and instanceId = :p order by id desc", Job.class)
                .setParameter("p", instanceId, LongType.INSTANCE).setMaxResults(1).uniqueResult())));
    }

    private static void sendJob(RestCallContext ctx, String condition, Object value, Job job) throws Exception {
        ClientApi.session(ctx);
        if (job == null) {
            throw new ExceptionBuilder().errorCode(ScanAppErrorCode.OTHER_ERROR)
                    .message(String.format("No published job with %s", condition.replace(":p", String.valueOf(value)))).buildChecked();
        }
        ctx.setReturnObject(ObjUtils.objToXml(job));
    }
}
