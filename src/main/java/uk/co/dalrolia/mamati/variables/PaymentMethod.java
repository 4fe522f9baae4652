/*
 * Names a payment method by id; the constructor overwrites both defaults.
 */
package uk.co.dalrolia.mamati.variables;

public class PaymentMethod {
public PaymentMethod(int id, String name){
	this.id = id;
	this.name = name;
}
public int id = 0;
public String name = "";
}
