/*
 * Holds an int status and a float value, both 0 until set.
 */
package uk.co.dalrolia.mamati.variables;

public class VoucherValue {
public VoucherValue(){
	
}
public int status = 0;
public float value = 0;
}
