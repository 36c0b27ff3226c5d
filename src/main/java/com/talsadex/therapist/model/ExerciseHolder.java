/*
 * Keeps one Exercise in a static field, shared across the whole process.
 */
package com.talsadex.therapist.model;

public class ExerciseHolder
{
    public static Exercise exercise;
}
