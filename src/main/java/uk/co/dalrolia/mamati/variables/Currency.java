/*
 * Holds a currency's id, name, code, sign and float conversion factor. The empty constructor keeps
 * the field defaults of 0 and empty strings.
 */
package uk.co.dalrolia.mamati.variables;

public class Currency {
public Currency(int id, String name, String Code, String Sign, float conversion) {
this.Code = Code;
this.conversion = conversion;
this.id = id;
this.name = name;
this.Sign = Sign;
}
public Currency() {

}
public int id = 0;
public String name = "";
public String Code = "";
public String Sign = "";
public float conversion = 0;
}
