/*
 * Holds one summary row: name, a combined sizecolor string, quantity and price. Each field has a
 * default that the constructor then overwrites.
 */
package uk.co.dalrolia.mamati.variables;

public class SummaryProductItem {
public SummaryProductItem(String name, String sizecolor, int quantity, float price){
	this.name = name;
	this.quantity = quantity;
	this.sizecolor = sizecolor;
	this.price = price;
}
public String name = "";
public String sizecolor = "";
public int quantity = 0;
public float price = 0; 
}
