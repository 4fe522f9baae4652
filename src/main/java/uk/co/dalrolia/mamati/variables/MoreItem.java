/*
 * Stores a title, a subtitle and the int res argument as imageres.
 */
package uk.co.dalrolia.mamati.variables;

public class MoreItem {
public MoreItem(String title, String subtitle, int res){
	this.title = title;
	this.subtitle = subtitle;
	this.imageres = res;
}
public String title;
public String subtitle;
public int imageres;
}
