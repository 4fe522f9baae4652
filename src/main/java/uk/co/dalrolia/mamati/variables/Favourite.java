/*
 * Holds a favourited product: name, description, id, price, image URL, a list of colors, a chosen
 * Color string and a size.
 */
package uk.co.dalrolia.mamati.variables;

import java.util.ArrayList;

public class Favourite {
public Favourite(String name,String description,int id,float price,String ImageUrl,ArrayList<Color> colors,String Color,int size){
	this.name = name;
	this.description = description;
	this.id = id;
	this.price = price;
	this.imgUrl = ImageUrl;
	this.colors = colors;
	this.size = size;
	this.Color = Color;
}
/**
 * Leaves reference fields null and numbers 0, so readers must check colors and the strings for
 * null.
 */
public Favourite(){
	
}
public String name;
public String description;
public int id;
public float price;
public String imgUrl;
public ArrayList<Color> colors;
public int size;
/**
 * The field Color is a String, separate from the Color type held in colors.
 */
public String Color;
}
