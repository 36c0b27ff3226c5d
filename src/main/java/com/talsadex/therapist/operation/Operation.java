/*
 * Base for units of work that compute one result of type E in performOperation; subclasses typed
 * Void return null.
 */
package com.talsadex.therapist.operation;

public abstract class Operation<E> {

    public abstract E performOperation();
}
