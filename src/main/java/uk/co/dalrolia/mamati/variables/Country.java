/*
 * Plain country record: numeric fields default to 0 and name to empty.
 */
package uk.co.dalrolia.mamati.variables;

public class Country {
public int id = 0;
public int zone_id = 0;
public int states = 0;
public int postcode = 0;
public String name = "";
}
