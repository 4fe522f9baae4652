/*
 * Holds the full details of one product, including each ColorSet with its sizes and image URLs.
 */
package uk.co.dalrolia.mamati.variables;

import java.util.ArrayList;

public class ProductDetails {
	public ProductDetails(int id, String name,String Details, float price , float onsaleprice, float weight, boolean newarrival, String link_rewrite,ArrayList<ColorSet> colors){
	this.name = name;
	this.Details = Details;
	this.price = price;
	this.colors = colors;
	this.id = id;
	this.onSalePrice = onsaleprice;
	this.newarrival = newarrival;
	this.weight = weight;
	this.link_rewrite = link_rewrite;
}
	/**
	 * Sets only name, Details, price and colors. The rest stay at their defaults: id, onSalePrice
	 * and weight are 0, newarrival is false, and link_rewrite is empty.
	 */
	public ProductDetails(String name, String Details,float price,ArrayList<ColorSet> colors){
		this.name = name;
		this.Details = Details;
		this.price = price;
		this.colors = colors;
	}
	public String name;
	public String Details;
	public float price;
	public int id;
	public float onSalePrice;
	public boolean newarrival;
	public float weight;
	public ArrayList<ColorSet> colors;
	/**
	 * This is the only field with an initializer, so it is empty rather than null when the shorter
	 * constructor is used.
	 */
	public String link_rewrite = "";
}
