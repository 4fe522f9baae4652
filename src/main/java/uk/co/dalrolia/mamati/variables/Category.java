/*
 * Holds a category name and id plus two lists, subcats and ids, which the constructor stores by
 * reference without copying.
 */
package uk.co.dalrolia.mamati.variables;

import java.util.ArrayList;

public class Category {
public Category(String name,int id,ArrayList<String> subcats,ArrayList<Integer> ids){
	this.name = name;
	this.id = id;
	this.subcats = subcats;
	this.ids = ids;
}
public String name;
public int id;
public ArrayList<String> subcats;
public ArrayList<Integer> ids;
}
