/*
 * Abstract one-way converter from U to V, applied through Common.map.
 */
package com.talsadex.therapist.utility;

public abstract class DataMapper<U, V> {
	protected abstract V map(U u);
}
