package com.talrivel.biduzzapp;

import java.util.Date;

/**
 * Plain holder for one auction as listed; fields are package-private and filled directly by code
 * in this package.
 */
public class Auction {
	//Title, subtitulo, imagen y patrocinador
	String			id,title, subtitle, image_url,start_bid,last_bid,last_bidder,direct_purchase,sponsor;
	
	//Las fechas de inicio y fin enviadas por el servidor
	Date			start,finish;
	
	//Gestion del tiempo
	Temporizador	timer;
	boolean			isRunning=false;
	
	//Gestion de la puja del usuario
	Double			my_bid = 0.0;
	Integer			max_bid = 0;
	Integer			nbids = 0;
	
	//Gestion de la puja del usuario para articulos multiwinner
	Integer stock = 0;
	Integer	nwinners =0;	
	boolean	isMultiWinner = false;
	
}
