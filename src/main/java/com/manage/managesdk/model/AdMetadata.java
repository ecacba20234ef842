package com.manage.managesdk.model;

/**
 * The ad server's last answer as received, how long the request took, and the video it names.
 */
public class AdMetadata {
    private String adResponse;
    private int requestUsedTime;
    private String vastMediaFile;

    public String getAdResponse() {
        return adResponse;
    }

    public void setAdResponse(String adResponse) {
        this.adResponse = adResponse;
    }

    public int getRequestUsedTime() {
        return requestUsedTime;
    }

    public void setRequestUsedTime(int requestUsedTime) {
        this.requestUsedTime = requestUsedTime;
    }

    public String getVastMediaFile() {
        return vastMediaFile;
    }

    public void setVastMediaFile(String vastMediaFile) {
        this.vastMediaFile = vastMediaFile;
    }
}
