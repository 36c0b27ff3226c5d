/*
 * Routes each message row to one of the registered row delegates. getViewType checks the message's
 * content in a fixed order (text, images, video, audio) and returns the view type of the delegate
 * at position 0 to 3. getView then looks up a delegate by using that view type as a list index.
 * Each delegate's view type must therefore equal its registration position, and all four delegates
 * must be added in that order before either method is called.
 */
package com.talsadex.therapist.ui.adapters.delegate;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talsadex.therapist.model.Message;

import java.util.ArrayList;
import java.util.List;

public class AdapterDelegateManager {

    /**
     * Filled only through addDelegate; the list position doubles as the view type.
     */
    private List<ListViewAdapterDelegate> delegates;
    private Context context;

    public AdapterDelegateManager(Context context){
        this.delegates = new ArrayList<>();
        this.context = context;
    }

    public void addDelegate(ListViewAdapterDelegate delegate){
        this.delegates.add(delegate);
    }

    // Delegates are expected in the order: text, image, video, audio
    public int getViewType(Message messageItem) {
        // Text takes priority over any attachment. A null or empty string counts as no text, so a
        // message with both text and images is shown as a text row.
        if(messageItem.getText() != null && !messageItem.getText().equals("")){
            return delegates.get(0).getViewType();
        } else if(this.arrayIsEmpty(messageItem.getImages()) == false){
            return delegates.get(1).getViewType();
        } else if(this.arrayIsEmpty(messageItem.getVideo()) == false){
            return delegates.get(2).getViewType();
        } else if(this.arrayIsEmpty(messageItem.getAudio()) == false){
            return delegates.get(3).getViewType();
        } else
            throw new IllegalArgumentException("No view type found");
    }

    public View getView(int viewType, Context context, View convertView, ViewGroup parent, Message messageItem, int position){
        ListViewAdapterDelegate delegate = this.getDelegateForViewType(viewType);
        return delegate.getView(context, convertView, parent, messageItem, position);
    }

    private ListViewAdapterDelegate getDelegateForViewType(int viewType){
        // The view type is used directly as the index, so a type with no delegate at that position
        // throws IndexOutOfBoundsException.
        return delegates.get(viewType);
    }

    private boolean arrayIsEmpty(String[] array){
        // Null and zero-length arrays are both treated as having no attachment.
        if(array == null || array.length == 0){
            return true;
        } else {
            return false;
        }
    }

}
