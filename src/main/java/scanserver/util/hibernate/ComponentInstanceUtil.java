package scanserver.util.hibernate;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.type.StringType;

import scanclient.model.meta.EntityPropertySetters;

import daltetec.util.SafeMethods;

import scanserver.model.ComponentInstance;

public class ComponentInstanceUtil {

    private static Logger logger = LogManager.getLogger(ComponentInstanceUtil.class);

    /**
     * Finds the instance by uuid. A new one is inserted; an existing one is merged under its db
     * id, keeping its stored name and description.
     */
    public static <T extends ComponentInstance> T saveOrUpdateComponentInstance(T inst) {

        Session hbSession = HibernateUtil.getSession();
        try {
            hbSession.beginTransaction();

            // The heartbeat comes from the database clock, not the JVM clock, so instances on
            // different hosts are stamped from one source.
            Timestamp dbNow = HibernateUtil.getDbTime(hbSession);

            inst.setLastHeartbeat(dbNow);

            // uniqueResult throws if more than one row has this uuid.
            @SuppressWarnings("unchecked")
            T dbInst = (T) hbSession.createQuery("from ComponentInstance ci where uuid = :uuid")
                    .setParameter("uuid", inst.getUuid(), StringType.INSTANCE)
                    .uniqueResult();

            if (dbInst == null) {
                hbSession.save(inst);
                hbSession.getTransaction().commit();
                logger.debug("Saved new Component instance in DB with id={}: {}",
                        inst.getId(), inst.detailsString());
                return inst;
            } else {
                logger.debug("Found Component instance in DB with id={}: {}",
                        dbInst.getId(), dbInst.detailsString());
                //Update the instance ID in the given object to the one we found in the db
                EntityPropertySetters.setId(inst, dbInst.getId());

                //Override name/description in given object with what we found in the db
                //in case admin has modified those config settings (persisted in db)
                inst.setName(dbInst.getName());
                inst.setDescription(dbInst.getDescription());

                //Save object values to same id (the id of the pre-existing component in the db)
                dbInst = (T) hbSession.merge(inst);

                hbSession.getTransaction().commit();
                logger.debug("Merged Component instance in DB with id={}: {}",
                        dbInst.getId(), dbInst.detailsString());
                return dbInst;
            }
        } catch (Exception ex) {
            logger.error("Error in saveOrUpdateComponentInstance", ex);
            SafeMethods.rollback(hbSession.getTransaction());
            // Logged, then rethrown unwrapped after rollback.
            throw ex;
        } finally {
            HibernateUtil.closeSession(hbSession);
        }
    }
}
