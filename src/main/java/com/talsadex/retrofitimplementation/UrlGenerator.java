/*
 * Builds a relative URL from a template by putting path parameter values into their placeholders
 * and then appending a query string. getUrl URL-encodes the path values and query values, while
 * toString fills placeholders only. The path parameters are also exposed through part of the Map
 * interface.
 */
package com.talsadex.retrofitimplementation;

import android.util.Log;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UrlGenerator implements Map
{

    /**
     * Keys listed here keep their query values unencoded; while the array is empty,
     * isKeyEncodeNeeded returns true for every key.
     */
    private static final String[] ENCODE_SKIP_KEYS = new String[]{};
    HashMap<String, String> pathParams, queryParams;
    String                  subUrl;

    public UrlGenerator(String input, HashMap<String, String> pathParameter, HashMap<String, String> queryParameter)
    {
        // Keeps the caller's maps themselves, so later changes to them show up in getUrl.
        this.pathParams = pathParameter;
        this.queryParams = queryParameter;
        this.subUrl = input;
    }

    /**
     * For subUrl "users/{id}/posts", pathParams {id="7"} and queryParams {q="a b"}, it returns
     * "users/7/posts?q=a+b".
     */
    public String getUrl()
    {
        String returnURL = subUrl;

        if (pathParams == null && queryParams == null)
        {
            return returnURL;
        }

        if (pathParams != null)
        {
            Set<String> keys = pathParams.keySet();

            for (String key : keys)
            {
                // The first occurrence of the key must be its placeholder, with one character on
                // each side. In "users/{id}" the key "id" is found at index 7, so characters 6 to
                // 9 give "{id}", and replace then swaps every copy of it.
                if (returnURL.contains(key))
                {
                    int index = returnURL.indexOf(key);
                    int keyLength = key.length() + 2;
                    int startIndex = index - 1;
                    int endIndex = startIndex + keyLength;
                    String matchedKey = returnURL.substring(startIndex, endIndex);

                    String value = pathParams.get(key);

                    try
                    {
                        // URLEncoder uses form encoding, so a space becomes '+' and '/' becomes
                        // %2F, even inside a path segment.
                        value = URLEncoder.encode(value, "utf-8");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    returnURL = returnURL.replace(matchedKey, value);
                }
            }
        }

        // QueryParams
        if (queryParams != null)
        {
            String searchQuery = "";
            Set<String> keys = queryParams.keySet();
            for (String key : keys)
            {
                boolean encodeNeeded = isKeyEncodeNeeded(key);

                String value = queryParams.get(key);

                try
                {
                    if (encodeNeeded)
                    {
                        value = URLEncoder.encode(value, "utf-8");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                String query = key + "=" + value;
                // Pairs follow HashMap iteration order, which is unspecified. The first pair gets
                // '?' and the rest '&', keys go in unencoded, and an empty map adds nothing.
                searchQuery = searchQuery + (searchQuery.equals("") ? "?" : "&") + query;
            }

            returnURL = returnURL + searchQuery;
        }

        Log.d("URL GENERATOR", returnURL);

        return returnURL;
    }

    private boolean isKeyEncodeNeeded(String key)
    {
        if(ENCODE_SKIP_KEYS.length == 0)
        {
            return true;
        }

        for(String skipKey : ENCODE_SKIP_KEYS)
        {
            if(skipKey.equals(key))
            {
                return false;
            }
        }

        return true;
    }

    @Override public void clear()
    {

    }

    @Override public boolean containsKey(Object object)
    {
        // Requires non-null pathParams, as do the other Map methods that read it.
        return pathParams.containsKey(object);
    }

    @Override public boolean containsValue(Object object)
    {
        return false;
    }

    @Override public Set<Entry> entrySet()
    {
        return null;
    }

    @Override public boolean equals(Object object)
    {
        return false;
    }

    @Override public Object get(Object object)
    {
        return pathParams.get(object);
    }

    @Override public int hashCode()
    {
        return 0;
    }

    @Override public boolean isEmpty()
    {
        return false;
    }

    @Override public Set keySet()
    {
        return pathParams.keySet();
    }

    @Override public Object put(Object key, Object value)
    {
        return null;
    }

    @Override public void putAll(Map map)
    {
        // Writes into the caller's pathParameter map, since pathParams is that same object.
        pathParams.putAll(map);
    }

    @Override public Object remove(Object object)
    {
        return null;
    }

    @Override public int size()
    {
        return pathParams.size();
    }

    @Override public Collection values()
    {
        return pathParams.values();
    }

    /**
     * Returns subUrl with unencoded path values, leaving subUrl itself as it is for getUrl.
     */
    @Override public String toString()
    {
        String url = subUrl;
        if (pathParams == null)
        {
            return url;
        }
        Set<String> keySet = pathParams.keySet();

        for (String key : keySet)
        {
            // Uses the same placeholder match as getUrl and ignores queryParams.
            if (url.contains(key))
            {
                int index = url.indexOf(key);
                int keyLength = key.length() + 2;
                int startIndex = index - 1;
                int endIndex = startIndex + keyLength;
                String matchedKey = url.substring(startIndex, endIndex);
                url = url.replace(matchedKey, pathParams.get(key));
            }
        }

        return url;
    }
}
