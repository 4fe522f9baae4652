/*
 * Holds a securekey and the user's first and last name, all empty initially.
 */
package uk.co.dalrolia.mamati.variables;

public class UserInfo {
public UserInfo(){
	
}
public String securekey = "";
public String firstname = "";
public String lastname = "";
}
