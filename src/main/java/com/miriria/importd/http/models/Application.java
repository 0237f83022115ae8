package com.miriria.importd.http.models;

import java.util.List;

/**
 * The JSON body of a batch request to the HTTP source.
 */
public class Application {

    private String applicationId;
    private String jobName;
    private List<Metadata> metadata;
    private List<Image> images;

    public String getApplicationId() {
        return applicationId;
    }

    public String getJobName() {
        return jobName;
    }

    public List<Metadata> getMetadata() {
        return metadata;
    }

    public List<Image> getImages() {
        return images;
    }
}
