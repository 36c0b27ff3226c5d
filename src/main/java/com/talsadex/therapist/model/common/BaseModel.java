/*
 * Base type holding an integer identifier that subclasses can read and write directly or through
 * the accessors.
 */
package com.talsadex.therapist.model.common;

public class BaseModel {
    protected int identifier;

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }
}
