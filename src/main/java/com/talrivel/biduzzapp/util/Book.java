/*
 * Plain public-field holder for a date range, two amounts, a delivery flag, several ids and
 * counts, a string code and two lists of date strings.
 */
package com.talrivel.biduzzapp.util;

import java.util.ArrayList;
import java.util.Calendar;

public class Book {
	public Calendar from, to;
	public double euros_amount, price;
	public boolean isDelivery = false;
        public int id_auction;
        public int id_book;
        public int dates_to_select;
	public int additional_dates_to_select;
        public int extension_amount;
		public ArrayList<String> mandatory_dates, excluded_dates;
        public String localizador = "";

        /**
         * Both dates start at the current time and both lists start empty, so a new instance has
         * no null dates or lists.
         */
        public Book(){
        	super();
	        from =  Calendar.getInstance();
	        to =  Calendar.getInstance();
                mandatory_dates = new ArrayList<String>();
                excluded_dates = new ArrayList<String>();

            }
    }
