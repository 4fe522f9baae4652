/*
 * Names a color with an int value; both fields are public and mutable.
 */
package uk.co.dalrolia.mamati.variables;

public class Color {
public Color(String name,int value){
	this.name = name;
	this.value = value;
}
public String name = "";
public int value = 0;
}
