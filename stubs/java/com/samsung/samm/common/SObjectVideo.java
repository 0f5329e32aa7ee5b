// Stand-in for the SAMM SDK's SObjectVideo: a video object, a local file (style 0) or a URL (style 1).
package com.samsung.samm.common;

public class SObjectVideo extends SObject {

    private String videoPath;
    private String videoURL;

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String path) {
        videoPath = path;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String url) {
        videoURL = url;
    }
}
