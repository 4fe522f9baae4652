/*
 * Holds one cart line: product id, name, price, description, image, chosen color and size, and
 * combination_id. Each of the three constructors repeats the previous one's arguments and adds
 * more at the end.
 */
package uk.co.dalrolia.mamati.variables;

public class ShoppingCartItem {
/**
 * Leaves databaseid, weight and quantity at 0, since no field has an initializer.
 */
public ShoppingCartItem(int id, String name, float price,String Description,String imgUrl,String color, int size,int combination_id){
	this.id = id;
	this.Description = Description;
	this.Name = name;
	this.imgUrl = imgUrl;
	this.price = price;
	this.color = color;
	this.size = size;
	this.combination_id = combination_id;
}
/**
 * Adds weight and databaseid; quantity still stays 0.
 */
public ShoppingCartItem(int id, String name, float price,String Description,String imgUrl,String color, int size,int combination_id,float weight,int databaseid){
	this.databaseid = databaseid;
	this.id = id;
	this.Description = Description;
	this.Name = name;
	this.imgUrl = imgUrl;
	this.price = price;
	this.color = color;
	this.size = size;
	this.combination_id = combination_id;
	this.weight = weight;
}
/**
 * This is the only constructor that sets quantity.
 */
public ShoppingCartItem(int id, String name, float price,String Description,String imgUrl,String color, int size,int combination_id,float weight,int databaseid,int quantity){
	this.databaseid = databaseid;
	this.id = id;
	this.Description = Description;
	this.Name = name;
	this.imgUrl = imgUrl;
	this.price = price;
	this.color = color;
	this.size = size;
	this.combination_id = combination_id;
	this.weight = weight;
	this.quantity = quantity;
}
public int databaseid;
public int id;
public String Description;
public String Name;
public String imgUrl;
public float price;
public int size;
public int combination_id;
public String color;
public float weight;
/**
 * Stays 0 unless the eleven-argument constructor is used. For example, an item priced 5.0 from
 * either shorter constructor gives price times quantity of 0.
 */
public int quantity;
}
