package it.calvania.protocol;

public class Pair {
	public Object first,second;

	public Pair(){}
	public Pair(Object first,Object second){
		this.first=first;
		this.second=second;
	}
}
