/*
 * Holds a contact heading's id, name and description, stored exactly as passed.
 */
package uk.co.dalrolia.mamati.variables;

public class ContactUsHeading {
public ContactUsHeading(int id,String Name, String Description){
	this.name = Name;
	this.id = id;
	this.Description = Description;
}
public String name;
public int id;
public String Description;
}
