/*
 * A deferred action run by execute; each command class wraps one manager call.
 */
package com.talsadex.therapist.command;

public interface Command {
    void execute();
}
