/*
 * Holds one address record as public mutable fields. Ids default to 0 and text fields to empty
 * strings, so no field starts null.
 */
package uk.co.dalrolia.mamati.variables;

public class Address {
public int id = 0;
public int country_id = 0;
public int state_id = 0;
public String addressline1 = "";
public String addressline2 = "";
public String alias = "";
public String fname = "";
public String lname = "";
public String postcode = "";
public String city = "";
public String company = "";
public String phone = "";
public String mobile = "";
public String name = "";
}
