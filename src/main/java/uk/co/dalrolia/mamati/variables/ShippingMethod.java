/*
 * Shipping option with id, name, info and float price, all defaulted.
 */
package uk.co.dalrolia.mamati.variables;

public class ShippingMethod {
public ShippingMethod(){
	
}
public int id = 0;
public String name = "";
public String info = "";
public float price = 0;
}
