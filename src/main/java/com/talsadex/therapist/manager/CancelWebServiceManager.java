/*
 * Keeps in-flight Retrofit calls in a CallStore keyed by URL so they can be cancelled one at a
 * time or all together, behind a lazily created singleton. Callers register each call with
 * storeCall and drop it with removeCall.
 */
package com.talsadex.therapist.manager;

import com.talsadex.therapist.model.CallStore;

import java.util.Iterator;

import retrofit2.Call;

public class CancelWebServiceManager
{
    private static CancelWebServiceManager cancelWebServiceManager = null;
    private CallStore callStore;

    private CancelWebServiceManager()
    {
        callStore = new CallStore();
    }

    public static CancelWebServiceManager getInstance()
    {
        if (cancelWebServiceManager == null)
        {
            cancelWebServiceManager = new CancelWebServiceManager();
        }
        return cancelWebServiceManager;
    }

    public void storeCall(String urlKey, Call call)
    {
        callStore.storeCall(urlKey, call);
    }

    public void removeCall(String urlKey)
    {
        callStore.removeCall(urlKey);
    }

    public void cancelWebServiceCall(String urlKey)
    {
        // A key with no stored call is skipped.
        if (callStore.retrieveCall(urlKey) != null)
            callStore.retrieveCall(urlKey).cancel();
    }

    /**
     * Cancelling does not remove entries from the store; only removeCall does, so cancelled calls
     * stay listed until they are removed.
     */
    public void cancelOngoingRequests()
    {
        Iterator<String> keyIterator = callStore.getKeyIterator();

        while (keyIterator.hasNext())
        {
            String key = keyIterator.next();
            cancelWebServiceCall(key);
        }
    }
}
