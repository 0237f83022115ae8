package com.miriria.importd.box.skill;

import com.miriria.importd.box.skill.db.BoxSkillDAO;

/**
 * Hands each downloaded skill (and each whose batch is retried) to the callback that makes its
 * batch; the callback records the outcome.
 */
public class BoxSkillBatcher extends SkillWorker {

    public interface CreateBatchCallback {
        boolean createBatch(BoxSkillDAO skill);
    }

    private final CreateBatchCallback callback;

    public BoxSkillBatcher(CreateBatchCallback callback) {
        super("Box Skill Batcher", BoxSkillDAO.Status.DOWNLOADED, true);
        this.callback = callback;
    }

    @Override
    void work(BoxSkillDAO skill) {
        callback.createBatch(skill);
    }
}
