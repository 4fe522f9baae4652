/*
 * Holds an order id with its points and float price. Vouchers keeps a list of these.
 */
package uk.co.dalrolia.mamati.variables;

public class OrderInfo {
public OrderInfo(int id, int points, float price){
	this.id = id;
	this.points = points;
	this.price = price;
}
public int id;
public int points;
public float price;
}
