/*
 * Starts an upload of either the thumbnail or the main media file of the resource material
 * currently held by the shared ResourceManager. The local path is read at execute time rather than
 * at construction, so the command uses whatever material is current when it runs.
 */
package com.talsadex.therapist.command;

import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.manager.ResourceManager;

public class PostResourceMediaCommand implements Command {

    private WebServiceListener webServiceListener;
    private boolean isThumbnail;
    private String mediatype;

    public PostResourceMediaCommand(WebServiceListener webServiceListener, boolean isThumbnail, String mediatype) {
        this.webServiceListener = webServiceListener;
        this.isThumbnail = isThumbnail;
        this.mediatype = mediatype;
    }

    @Override
    public void execute() {
        // A thumbnail upload ignores mediatype; only the media branch passes it on.
        if(isThumbnail) {
            ResourceManager.getSharedInstance().postResourceThumbnail(ResourceManager.getSharedInstance().getResourceMaterial().getThumbnailLocalPath(), webServiceListener);
        } else {
            ResourceManager.getSharedInstance().postResourceMedia(ResourceManager.getSharedInstance().getResourceMaterial().getMediaLocalPath(), mediatype, webServiceListener);
        }
    }
}
