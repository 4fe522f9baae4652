/*
 * Groups a color name and value with image URLs and a list of Size entries. The no-argument
 * constructor leaves name, imageUrls and size null and value 0.
 */
package uk.co.dalrolia.mamati.variables;

import java.util.ArrayList;

public class ColorSet {
public ColorSet(String name,int value,String[] imgUrls,ArrayList<Size> size){
	this.name = name;
	this.value = value;
	this.imageUrls = imgUrls;
	this.size = size;
}
public ColorSet(){
	
}
public String name;
public int value;
public String[] imageUrls;
public ArrayList<Size> size;
}
