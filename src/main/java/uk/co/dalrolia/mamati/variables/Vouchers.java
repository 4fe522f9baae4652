/*
 * Holds one voucher: created date, code, validity dates and status as strings, a float price, and
 * a list of OrderInfo entries.
 */
package uk.co.dalrolia.mamati.variables;

import java.util.ArrayList;

public class Vouchers {
/**
 * The list argument is stored as orderlist by reference, so later changes to the caller's list
 * show here.
 */
public Vouchers(String createddate,float price,String code, String validfrom,String validuntil,String status, ArrayList<OrderInfo> list){
	this.createddate = createddate;
	this.price = price;
	this.code = code;
	this.validfrom = validfrom;
	this.validuntil = validuntil;
	this.status = status;
	this.orderlist = list;
}
public String createddate;
public float price;
public String code;
public String validfrom;
public String validuntil;
public String status;
public ArrayList<OrderInfo> orderlist;
}
