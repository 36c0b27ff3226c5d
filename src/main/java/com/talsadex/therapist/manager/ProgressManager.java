package com.talsadex.therapist.manager;

import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.model.ProgressItem;
import com.talsadex.therapist.model.ProgressSection;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Turns an episode's progress messages into dated sections of photos and videos, keeps the
 * images of the last build for the time-lapse, and holds the compare selection of ProgressActivity.
 */
public class ProgressManager {

    private static final String SECTION_DATE_FORMAT = "MMMM dd, yyyy";
    private static ProgressManager progressManager = null;
    private boolean selectionModeActive;
    private final ArrayList<ProgressItem> selectedProgressItemsList = new ArrayList<>();
    private final ArrayList<String> timeLapseImages = new ArrayList<>();

    private ProgressManager() {}

    public static ProgressManager getSharedInstance() {
        if (progressManager == null) {
            progressManager = new ProgressManager();
        }
        return progressManager;
    }

    /**
     * Messages come newest first. Messages of the same day share one section, labelled with the
     * day; each image and video becomes an item labelled with the message text. Messages without
     * media are skipped. The images, oldest first, become the time-lapse.
     */
    public List<ProgressSection> getSectionItems(List<Message> messages) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SECTION_DATE_FORMAT, Locale.getDefault());
        List<ProgressSection> sections = new ArrayList<>();
        ArrayList<String> images = new ArrayList<>();
        ProgressSection section = null;
        for (Message message : messages) {
            Date date = new Date(message.getTimestamp());
            String day = dateFormat.format(date);
            String label = message.getText() != null && !message.getText().isEmpty() ? message.getText() : day;
            List<String> urls = new ArrayList<>();
            List<ProgressItem.MediaType> types = new ArrayList<>();
            if (message.getImageUrls() != null) {
                // Each older message's images go in front, in their own order.
                int at = 0;
                for (String url : message.getImageUrls()) {
                    urls.add("https:" + ThumbnailUrlGenerator.generateUrlForPicasso(url));
                    types.add(ProgressItem.MediaType.IMAGE);
                    images.add(at++, "https:" + url);
                }
            }
            if (message.getVideoUrls() != null) {
                for (String url : message.getVideoUrls()) {
                    urls.add("https:" + ThumbnailUrlGenerator.generateUrl(url));
                    types.add(ProgressItem.MediaType.VIDEO);
                }
            }
            // Media sent from this device and not yet uploaded is shown from its local file.
            if (urls.isEmpty() && message.getLocalMediaUrl() != null && !message.getLocalMediaUrl().isEmpty()) {
                urls.add(message.getLocalMediaUrl());
                types.add(message.getVideo() != null && message.getVideo().length > 0 ? ProgressItem.MediaType.VIDEO : ProgressItem.MediaType.IMAGE);
            }
            if (urls.isEmpty()) {
                continue;
            }
            if (section == null || !section.getSectionLabel().equals(day)) {
                section = new ProgressSection(day, date, new ArrayList<ProgressItem>());
                sections.add(section);
            }
            for (int i = 0; i < urls.size(); i++) {
                ArrayList<ProgressItem> items = section.getItemArrayList();
                items.add(new ProgressItem(label, urls.get(i), types.get(i), items.size(), day));
            }
        }
        timeLapseImages.clear();
        timeLapseImages.addAll(images);
        return sections;
    }

    /**
     * @return the image URLs of the last getSectionItems, oldest first
     */
    public List<String> getTimeLapseImages() {
        return timeLapseImages;
    }

    /**
     * A time-lapse needs at least two images.
     */
    public boolean shouldShowTimeLapseButton() {
        return timeLapseImages.size() > 1;
    }

    public boolean isSelectionModeActive() {
        return selectionModeActive;
    }

    /**
     * Entering or leaving selection mode starts from an empty selection.
     */
    public void setSelectionModeActive(boolean selectionModeActive) {
        this.selectionModeActive = selectionModeActive;
        selectedProgressItemsList.clear();
    }

    public ArrayList<ProgressItem> getSelectedProgressItemsList() {
        return selectedProgressItemsList;
    }

    /**
     * Items are matched by media URL, so a selection survives a rebuild of the sections.
     */
    public boolean doesItemExistInTheSelectedProgressItemsList(ProgressItem item) {
        return indexOfSelected(item) != -1;
    }

    public void addOrRemoveItemFromSelectedProgressItemsList(ProgressItem item) {
        int index = indexOfSelected(item);
        if (index == -1) {
            selectedProgressItemsList.add(item);
        } else {
            selectedProgressItemsList.remove(index);
        }
    }

    private int indexOfSelected(ProgressItem item) {
        for (int i = 0; i < selectedProgressItemsList.size(); i++) {
            if (selectedProgressItemsList.get(i).getMediaURL().equals(item.getMediaURL())) {
                return i;
            }
        }
        return -1;
    }
}
