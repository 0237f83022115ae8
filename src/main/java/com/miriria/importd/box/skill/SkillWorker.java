package com.miriria.importd.box.skill;

import com.miriria.importd.box.skill.db.BoxSkillDAO;
import com.miriria.importd.persist.HibernateUtil;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * A thread that works through the skills of the local store that are at one step, then waits for
 * a wakeup() or at most PERIOD_MS before it looks again. A skill that is RETRYING waits
 * RETRY_DELAY_MS after its last try.
 */
abstract class SkillWorker {

    static final long PERIOD_MS = 5000;
    static final long RETRY_DELAY_MS = 30000;

    private final Logger log = Logger.getLogger(getClass());
    private final String threadName;
    private final BoxSkillDAO.Status step;
    private final boolean downloaded;
    private final Object lock = new Object();
    private boolean running;
    private boolean wakeupPending;
    private Thread thread;

    /**
     * @param step the status of the skills this worker takes
     * @param downloaded whether it takes skills whose file is downloaded, or those whose is not
     */
    SkillWorker(String threadName, BoxSkillDAO.Status step, boolean downloaded) {
        this.threadName = threadName;
        this.step = step;
        this.downloaded = downloaded;
    }

    abstract void work(BoxSkillDAO skill);

    public void start() {
        synchronized (lock) {
            running = true;
        }
        thread = new Thread(this::run, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws InterruptedException {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
        thread.join(PERIOD_MS);
    }

    public void wakeup() {
        synchronized (lock) {
            wakeupPending = true;
            lock.notifyAll();
        }
    }

    private void run() {
        for (;;) {
            synchronized (lock) {
                long waitUntil = System.currentTimeMillis() + PERIOD_MS;
                long now;
                while (running && !wakeupPending && (now = System.currentTimeMillis()) < waitUntil) {
                    try {
                        lock.wait(waitUntil - now);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                wakeupPending = false;
            }
            try {
                long now = System.currentTimeMillis();
                List<BoxSkillDAO> skills = HibernateUtil.doWork(session -> session.createQuery("from BoxSkillDAO where downloadPath is "
                        + (downloaded ? "not null" : "null") + " and (status = :step"
                        + " or (status = :retrying and lastRetryTimestamp < :retryBefore)) order by id", BoxSkillDAO.class)
                        .setParameter("step", step)
                        .setParameter("retrying", BoxSkillDAO.Status.RETRYING)
                        .setParameter("retryBefore", now - RETRY_DELAY_MS)
                        .list(), threadName + ": list skills");
                for (BoxSkillDAO skill : skills) {
                    synchronized (lock) {
                        if (!running) {
                            return;
                        }
                    }
                    work(skill);
                }
            } catch (RuntimeException e) {
                log.error(threadName + ": error while working through the skills", e);
            }
        }
    }
}
