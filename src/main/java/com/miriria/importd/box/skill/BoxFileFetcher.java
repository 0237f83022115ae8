/*
 * SkillWorker calls work on its own thread, once for each matching skill. work streams the Box
 * content to disk, saves the skill's new state through update, and only then calls the listener.
 * If the download fails, the failure is recorded on the skill and the listener is not called.
 */
package com.miriria.importd.box.skill;

import com.miriria.importd.box.BoxMetadataUtils;
import com.miriria.importd.box.skill.db.BoxSkillDAO;
import com.miriria.importd.persist.HibernateUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.log4j.Logger;

/**
 * Downloads the file of each new skill (and of each whose download is retried) from Box into the
 * download directory as fileId_name, marks it DOWNLOADED and tells the listener. A failed download
 * is tried MAX_DOWNLOAD_TRIES times in all, then the skill is FAILED.
 */
public class BoxFileFetcher extends SkillWorker {

    /**
     * Called on the fetcher's thread after the DOWNLOADED state has been saved, with the same
     * absolute path that was stored on the skill.
     */
    public interface OnFileDownloadedListener {
        void onFileDownloaded(BoxSkillDAO skill, String path);
    }

    /**
     * Compared with retryCount after it is incremented: the first and second failures leave the
     * skill RETRYING, and the third makes it FAILED.
     */
    static final int MAX_DOWNLOAD_TRIES = 3;
    private static final Logger LOG = Logger.getLogger(BoxFileFetcher.class);

    private final OkHttpClient httpClient = new OkHttpClient();
    private final String downloadDir;
    private final OnFileDownloadedListener listener;

    public BoxFileFetcher(String downloadDir, OnFileDownloadedListener listener) {
        // With false, SkillWorker picks skills whose downloadPath is null that are PENDING, or
        // RETRYING after the retry delay.
        super("Box File Fetcher", BoxSkillDAO.Status.PENDING, false);
        this.downloadDir = downloadDir;
        this.listener = listener;
    }

    @Override
    void work(BoxSkillDAO skill) {
        // getName drops any directories from the filename, so file 42 named "a/b/report.pdf" is
        // saved as "42_report.pdf". The id prefix keeps two Box files with the same name apart.
        File target = new File(downloadDir, skill.getFileId() + "_" + new File(skill.getFilename()).getName());
        Request request = new Request.Builder()
                .url(BoxMetadataUtils.getApiUrl() + "/files/" + skill.getFileId() + "/content")
                .addHeader("Authorization", "Bearer " + skill.getAccessToken())
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            // An error status or a missing body becomes an IOException, so it takes the same retry
            // path as a network failure.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            try (InputStream in = response.body().byteStream()) {
                // REPLACE_EXISTING lets a new attempt overwrite a file left by an earlier attempt.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOG.error(String.format("Download of file %s (%s) failed: %s", skill.getFileId(), skill.getFilename(), e.getMessage()));
            skill.setRetryCount(skill.getRetryCount() + 1);
            skill.setLastRetryTimestamp(System.currentTimeMillis());
            skill.setStatus(skill.getRetryCount() >= MAX_DOWNLOAD_TRIES ? BoxSkillDAO.Status.FAILED : BoxSkillDAO.Status.RETRYING);
            update(skill);
            return;
        }
        skill.setDownloadPath(target.getAbsolutePath());
        skill.setStatus(BoxSkillDAO.Status.DOWNLOADED);
        // The counter starts again from zero once the download succeeds.
        skill.setRetryCount(0);
        update(skill);
        listener.onFileDownloaded(skill, target.getAbsolutePath());
    }

    /**
     * The label is built before doWork runs, so it names the status the skill has at the moment of
     * the call.
     */
    static void update(BoxSkillDAO skill) {
        HibernateUtil.doWork(session -> {
            session.update(skill);
            return null;
        }, String.format("Updating status to %s for file with file id %s", skill.getStatus(), skill.getFileId()));
    }
}
