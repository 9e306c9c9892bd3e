package com.alnolia.phone.player;

public interface PlaySourceProvider {
	PlaySource getCurrent();
	PlaySource getNext();
	PlaySource getFirst();
	
	boolean hasNext();
	boolean hasPrevious();
	
	boolean isSingle();
	boolean isEmpty();
}
