/*
 * Holds an offer's name, style, image URL, price and color list. The constructor's Style argument
 * is stored in the lowercase style field.
 */
package uk.co.dalrolia.mamati.variables;

import java.util.ArrayList;

public class OfferItem {
public OfferItem(String name, String Style, String imageUrl, float price, ArrayList<Color> colors){
	this.name = name;
	this.style = Style;
	this.imageUrl = imageUrl;
	this.price = price;
	this.colors = colors;
}
public String name;
public String style;
public String imageUrl;
public float price;
public ArrayList<Color> colors;
}
