package com.talsadex.therapist.model;

/**
 * The paging cursor last received for one episode's message thread of one type.
 */
public class MessageResume {

    private String episodeId;
    private String resume;
    private String resumeType;

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public String getResume() {
        return resume;
    }

    public void setResume(String resume) {
        this.resume = resume;
    }

    public String getResumeType() {
        return resumeType;
    }

    public void setResumeType(String resumeType) {
        this.resumeType = resumeType;
    }
}
