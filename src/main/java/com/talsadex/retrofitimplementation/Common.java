package com.talsadex.retrofitimplementation;

/**
 * Helpers shared by the request classes.
 */
public class Common {

    /**
     * Creates an instance through the public no-argument constructor, or returns null when the
     * class is null or cannot be instantiated.
     */
    public static Object createObjectForClass(Class c) {
        if (c == null) {
            return null;
        }
        try {
            return c.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
