/*
 * Lists four outcomes for an operation, including lack of network access.
 */
package uk.co.dalrolia.mamati.variables;

public enum RESULT {
	SUCCESS,
	CANCELLED,
	FAILED,
	NO_NETWORK_ACCESS
}
