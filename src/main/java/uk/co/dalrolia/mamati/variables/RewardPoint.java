/*
 * Holds one reward entry: order and date as strings, a status, and the points count in point.
 */
package uk.co.dalrolia.mamati.variables;

public class RewardPoint {
public RewardPoint(String order, String date, String status, int points)
{
	this.order = order;
	this.Date = date;
	this.status = status;
	this.point = points;
}
public String order;
public String Date;
public String status;
public int point;
}
