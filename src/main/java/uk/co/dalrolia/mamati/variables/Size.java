/*
 * Holds one size with its quantity and combination_id; ColorSet keeps a list of these.
 */
package uk.co.dalrolia.mamati.variables;

public class Size {
public Size(int size, int quantity, int combination_id){
	this.size = size;
	this.quantity = quantity;
	this.combination_id = combination_id;
}
public int size;
public int quantity;
public int combination_id;
}
