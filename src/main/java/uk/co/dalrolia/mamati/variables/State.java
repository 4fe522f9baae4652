/*
 * State record with id, name and zone_id, which default to 0 and empty.
 */
package uk.co.dalrolia.mamati.variables;

public class State {
public State(){
	
}
public int id = 0;
public String name = "";
public int zone_id = 0;
}
