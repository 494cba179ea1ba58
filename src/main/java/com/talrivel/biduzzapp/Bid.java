/*
 * One bid entry: bidder id and name, date text, amount, units, winner flag.
 */
package com.talrivel.biduzzapp;

import java.io.Serializable;

public class Bid implements Serializable {
	private static final long serialVersionUID = 1L;
	int			user_id;
	String		user,bid_date;
	double		amount;
	int			product_amount = 0;
	boolean		iswinner = false;
	
}
