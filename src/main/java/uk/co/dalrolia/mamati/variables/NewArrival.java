/*
 * Holds a newly listed product's id, name, price, description and image URL, assigned directly
 * from the constructor arguments.
 */
package uk.co.dalrolia.mamati.variables;

public class NewArrival {
public NewArrival(int id, String Name, float price, String Description, String imgUrl){
	this.id = id;
	this.Description = Description;
	this.Name = Name;
	this.imgUrl = imgUrl;
	this.price = price;
}
public int id;
public String Description;
public String Name;
public String imgUrl;
public float price;
}
