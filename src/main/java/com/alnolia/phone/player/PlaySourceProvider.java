/*
 * Supplies the current PlaySource of a list, steps between episodes and reports whether the list
 * holds one item or none.
 */
package com.alnolia.phone.player;

public interface PlaySourceProvider {
	PlaySource getCurrent();
	PlaySource moveToPreviousEpisode();
	PlaySource moveToNextEpisode();
	
	boolean hasPreviousEpisode();
	boolean hasNextEpisode();
	
	boolean isSingle();
	boolean isEmpty();
}
