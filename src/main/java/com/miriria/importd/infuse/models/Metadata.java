package com.miriria.importd.infuse.models;

import java.util.List;

/**
 * The metadata.json of a document held by the INFuse destination service: its images and the
 * token that feedback about the document is sent with.
 */
public class Metadata {

    public List<Image> images;
    public String feedbackToken;

    public static class Image {
        public String imageName;
    }
}
