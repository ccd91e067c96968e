package it.calvania.protocol;

public class Pair {
	// Volatile, so a value set on one thread is seen by another that polls it.
	public volatile Object first,second;

	public Pair(){}
	public Pair(Object first,Object second){
		this.first=first;
		this.second=second;
	}
}
