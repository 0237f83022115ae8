/*
 * Holds one image entry of a posted application: an external id, a URL and a MIME type, read from
 * and written to JSON through its private fields.
 */
package com.miriria.importd.http.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Image {

    /**
     * The serialized names equal the field names, so Genson's field-based binding in HttpJsonUtils
     * and the Gson annotations agree.
     */
    @SerializedName("externalImageId")
    @Expose
    private String externalImageId;
    @SerializedName("awsImageUrl")
    @Expose
    private String awsImageUrl;
    @SerializedName("mimeType")
    @Expose
    private String mimeType;

    public String getExternalImageId() {
        return externalImageId;
    }

    public void setExternalImageId(String externalImageId) {
        this.externalImageId = externalImageId;
    }

    public String getAwsImageUrl() {
        return awsImageUrl;
    }

    public void setAwsImageUrl(String awsImageUrl) {
        this.awsImageUrl = awsImageUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

}
