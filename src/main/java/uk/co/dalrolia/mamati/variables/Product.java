/*
 * Holds a product summary. Three constructors set progressively more fields, and any field a
 * constructor skips keeps its default.
 */
package uk.co.dalrolia.mamati.variables;

import java.util.ArrayList;

public class Product {
/**
 * Leaves newproduct false and onsale 0.
 */
public Product(String name,String style,int id,float price,String ImageUrl,ArrayList<Color> colors){
	this.name = name;
	this.style = style;
	this.id = id;
	this.price = price;
	this.imgUrl = ImageUrl;
	this.colors = colors;
}
public Product(String name,String style,int id,float price,String ImageUrl,ArrayList<Color> colors, boolean newarrivals,float onsale){
	this.name = name;
	this.style = style;
	this.id = id;
	this.price = price;
	this.imgUrl = ImageUrl;
	this.colors = colors;
	this.newproduct = newarrivals;
	this.onsale = onsale;
}
/**
 * Keeps every default: empty strings, zeros, false, and colors null.
 */
public Product(){
	
}
public String name = "";
public String style = "";
public int id = 0;
public float price = 0;
public String imgUrl = "";
/**
 * Defaults to null, not an empty list, so check for null before iterating.
 */
public ArrayList<Color> colors = null;
public boolean newproduct = false;
public float onsale = 0;
}
