/*
 * Builds the XML request bodies the app sends and parses the XML replies, updating shared
 * singletons and calling back into the calling screen. Each GenerateRequest method fills a flat
 * key-to-text map with a command and its fields and hands it to generateXML. generateXML adds user
 * id, timestamp, language and an MD5 token, then serializes every non-null entry as a child of a
 * talrivel root element. ParseResponse reads a reply back into the same kind of flat map, checks
 * its userid against the logged-in user and maps its command onto Comando. It then rebuilds lists
 * from numbered keys such as id_auction0, id_auction1 and either stores the result in
 * User.INSTANCE, CategoryList.INSTANCE or Utils or passes it to the Activity f, cast to the class
 * that command expects. Login requests store email and password in User before generateXML runs,
 * because the later tokens are hashed from those stored values.
 */
package com.talrivel.biduzzapp;

import android.app.Activity;
import android.text.Html;
import android.util.Log;
import android.util.Xml;

import com.talrivel.biduzzapp.util.Book;
import com.talrivel.biduzzapp.util.Servicio;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class TalrivelXml {
	
/**
 * Parses server times in replies, such as timestamp, start_auction and end_auction; day comes
 * first and kk is the hour of day from 1 to 24. One instance is shared by every ParseResponse
 * call, unlike the yyyy-MM-dd HH:mm:ss format generateXML uses for outgoing timestamps.
 */
static final DateFormat df = new SimpleDateFormat("dd-MM-yyyy kk:mm:ss");
/**
 * Parses day-only dates written with slashes, used for the availability window and its exception
 * dates in detail replies.
 */
static final DateFormat df_simple = new SimpleDateFormat("dd/MM/yyyy");
	
/**
 * Constant names must match the command text of a reply exactly, because ParseResponse maps it
 * with valueOf, which is case-sensitive; a reply whose command is not listed is rejected.
 * Constants with no case in the switch, such as remember or winnerclub, are accepted and
 * ParseResponse returns true without doing anything else.
 */
public enum Comando{
	login,login_facebook,remember,register,categories,running,alloffer,detail,get_user_data,update_user_data,bid,bidders,update_gcm_id,winnerclub,grafic_conf,multiwinners_winners_list,reload_bids,booking_init,booking_config,booking_titular,booking_briefing,booking_payment_result,user_all_activity,reset_password,booking_payment,direct_purchase}

	
	/**
	 * Serializes a request map into a talrivel root element with one child per entry and returns
	 * an empty string if anything throws. It writes userid, timestamp, language, token and
	 * sometimes fb_log into the caller's map, so the map is changed on return and any of these
	 * keys set by the caller is overwritten. Children follow HashMap iteration order, not
	 * insertion order, and entries whose value is null are left out, so a null field simply
	 * vanishes from the request.
	 */
	private String generateXML(HashMap<String, String> tabla){
		String salida="";
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		// Outgoing timestamps are year-first with a 24-hour clock; a new format instance is made
		// on each call, unlike the shared df used for replies.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date();
		try {
			
			// No startDocument call is made, so the output begins directly with the root element
			// and carries no XML declaration.
			xmlSerializer.setOutput(writer);
			xmlSerializer.startTag("", "talrivel");
			// When getId() returns an empty string it is still sent, as an empty element, because
			// only null values are skipped.
			tabla.put("userid", User.INSTANCE.getId());
			tabla.put("timestamp", dateFormat.format(d));
			tabla.put("language", User.INSTANCE.getLang());
			//comprobar el login local de facebook
			if ( User.INSTANCE.getFBLog().equals("1")) tabla.put("fb_log", "1");
			
			
			String token;
			
			// The command key must already be in the map; without it get returns null and the call
			// throws, which the catch below turns into an empty result. Register signs with the
			// password, email and command from the request itself, so pass abc, email e1 and
			// command register hash the text abce1register; every other command signs with the
			// password stored in User followed by the command.
			if (tabla.get("command").equalsIgnoreCase("register")){
				/*
				 * REGISTER hash: password + email + command md5
				 */
				token = Crypto.INSTANCE.getMD5(tabla.get("pass")+tabla.get("email")+tabla.get("command"));
			}else{
				/*
				 * otras peticiones: Token + comando md5
				 */
				token = Crypto.INSTANCE.getMD5(User.INSTANCE.getPass()+tabla.get("command"));
				
			}
			// The token is added only after it is computed, so it never feeds its own hash; it is
			// then serialized like any other entry.
			tabla.put("token", token);
			
			// Each entry becomes an element named by its key, with the value written as escaped
			// text, so keys must be valid XML element names.
			for (Map.Entry<String, String> s : tabla.entrySet()) {
				String valor = s.getValue();
				if(valor != null){
					xmlSerializer.startTag("", s.getKey());
					
					xmlSerializer.text(valor);
					
					xmlSerializer.endTag("", s.getKey());
				}
			}
			// writer.toString() is read only after endDocument so that the closing root tag is
			// already in the buffer.
			xmlSerializer.endTag("", "talrivel");
			xmlSerializer.endDocument();
			salida = writer.toString();
			
		} catch (Exception e) {
			// Errors are only printed to stderr; callers get an empty string and must treat it as
			// a failed build.
			System.err.println("ERROR creando XML: "+e.getMessage());
		}
		return salida;
	}
	
	
	/**
	 * Same envelope as the single-argument version, but appends extraData as raw text inside the
	 * root element after the generated children. It never adds fb_log, and its token is the MD5 of
	 * the email stored in User followed by the command, not of the password.
	 */
	private String generateXML(HashMap<String, String> tabla, String extraData){
		String salida="";
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date();
		try {
			
			xmlSerializer.setOutput(writer);
			xmlSerializer.startTag("", "talrivel");
			tabla.put("userid", User.INSTANCE.getId());
			tabla.put("timestamp", dateFormat.format(d));
			tabla.put("language", User.INSTANCE.getLang());
			
			String token;
			
			if(extraData == null || extraData.isEmpty()){
				token = Crypto.INSTANCE.getMD5(User.INSTANCE.getEmail()+tabla.get("command"));
			}else{
				token = Crypto.INSTANCE.getMD5(User.INSTANCE.getEmail()+tabla.get("command"));
			}
			
			tabla.put("token", token);
			
			for (Map.Entry<String, String> s : tabla.entrySet()) {
				String valor = s.getValue();
				if(valor != null){
					xmlSerializer.startTag("", s.getKey());
					
					xmlSerializer.text(valor);
					
					xmlSerializer.endTag("", s.getKey());
				}
			}
			
			// flush pushes the serializer's pending output into writer before the raw write, so
			// extraData lands after the last generated child and before the closing root tag.
			// extraData is not escaped, so it must already be well-formed XML for the request to
			// parse.
			xmlSerializer.flush();
			writer.write(extraData);
			
			xmlSerializer.endTag("", "talrivel");
			xmlSerializer.endDocument();
			salida = writer.toString();
			
		} catch (Exception e) {
			System.err.println("ERROR creando XML: "+e.getMessage());
		}
		return salida;
	}
	
	/**
	 * Requests the catalogue named in nombre_catalogo, signed like every other non-register
	 * command.
	 */
	public String GenerateRequestCatalogo(String nombre_catalogo){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "catalogo");
		tabla.put("nombre_catalogo", nombre_catalogo);
		return generateXML(tabla);
	}
	
	/**
	 * Screen density, width and height are sent as decimal text; the grafic_conf reply hands every
	 * one of its fields to Utils.loadCfg.
	 */
	public String GenerateRequestGRAPHICCONFIG(int density, int width, int height ){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "grafic_conf");
		tabla.put("density", ""+density);
		tabla.put("height", ""+height);
		tabla.put("width",  ""+width);
		return generateXML(tabla);
	}
	
	/**
	 * Returns an empty string, without touching User, when email or pass is empty; a null email or
	 * pass throws. Otherwise both are stored in User before generateXML runs, because the token
	 * there is hashed from the stored password, so this order must be kept. The password itself is
	 * not sent as a field, only through the token.
	 */
	public String GenerateRequestLOGIN(String email, String pass,String GCM_id ){
		String s = "";//validar parametros
		if(!email.isEmpty() && !pass.isEmpty()){
			User.INSTANCE.setEmail(email);
			User.INSTANCE.setPass(pass);
			HashMap<String, String> tabla = new HashMap<String, String>();
			tabla.put("command", "login");
			tabla.put("email", email);
			// A null GCM_id drops the appid element, since generateXML skips null values.
			tabla.put("appid", GCM_id);	//parametro GCM id
			s= generateXML(tabla);
		}
		return s;
	}
	
	/**
	 * All bid values are passed through as given text and bid_origin is a fixed value; the reply
	 * goes to ConfirmBid through the bid case.
	 */
	public String GenerateRequestBID(String amount, String incremental, String id_auction, String userPhone){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "bid");
		tabla.put("amount", amount);
		tabla.put("incremental", incremental);
		tabla.put("id_auction", id_auction);
		tabla.put("bid_origin", "3");
		
		
		return generateXML(tabla);
	}
	
	/**
	 * Same bid command as GenerateRequestBID, but sends adicionales in place of incremental; the
	 * reply is handled by the same bid case in ParseResponse.
	 */
	public String GenerateRequestBIDMULTI(String amount, String adicionales, String id_auction, String userPhone){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "bid");
		tabla.put("amount", amount);
		tabla.put("adicionales", adicionales);
		tabla.put("id_auction", id_auction);
		tabla.put("bid_origin", "3");
		
		
		return generateXML(tabla);
	}
	
	/**
	 * The reply is handled by the bidders case, which picks its target from the class name of the
	 * Activity passed to ParseResponse.
	 */
	public String GenerateRequestBIDDERS(int id_auction){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "bidders");
		tabla.put("id_auction", id_auction+"");
		return generateXML(tabla);
	}
	
	public String GenerateRequestREMEMBER(String email){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "remember");
		tabla.put("email", email);
		return generateXML(tabla);
	}
	
	/**
	 * Copies each RegData field into the map, and null fields are left out of the XML. Because the
	 * command is register, generateXML hashes the token from regdata.pass, regdata.email and the
	 * command instead of from User, so no prior login is needed.
	 */
	public String GenerateRequestREGISTER(RegData regdata){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "register");
		tabla.put("email", regdata.email);
		tabla.put("pass", regdata.pass);
		tabla.put("nick", regdata.nick);
		tabla.put("name", regdata.name);
		tabla.put("surname", regdata.surname);
		tabla.put("mobile", regdata.mobile);
		tabla.put("country", regdata.country);
		tabla.put("postal", regdata.postal);
		tabla.put("address", regdata.address);
		tabla.put("birthday", regdata.birthday);
		return generateXML(tabla);
	}
	
	/**
	 * The reply is turned into Category objects for CategoryList.INSTANCE in the categories case.
	 */
	public String GenerateRequestCATEGORIES(){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "categories");
		return generateXML(tabla);
	}
	

	
	/**
	 * 
	 * @param category : si es vacia, todas las categorias
	 */
	public String GenerateRequestRUNNING(String category,int page,int resolution){
		// Pages are requested ten elements at a time and page is sent as given, with no range
		// check. category must not be null, and an empty one leaves the key out entirely.
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "running");
		tabla.put("page", String.valueOf(page));
		tabla.put("elements_by_page", "10");
		tabla.put("resolution", resolution+"");
		if(!category.isEmpty()) tabla.put("category", category);
		return generateXML(tabla);
	}
	
	/**
	 * 
	 * @param category si es vacio, todas las categorias
	 */
	public String GenerateRequestALL(String category,int page,int resolution){
		// Same fields as the running request but with the alloffer command; ParseResponse handles
		// both replies in one shared case.
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "alloffer");
		tabla.put("page", String.valueOf(page));
		tabla.put("elements_by_page", "10");
		tabla.put("resolution", resolution+"");
		if(!category.isEmpty()) tabla.put("category", category);
		return generateXML(tabla);
	}
	
	/**
	 * isWinnersClub is sent as its decimal text, so 1 becomes winnerclub 1; the reply fills an
	 * AuctionDetails in the detail case.
	 */
	public String GenerateRequestDETAILS(String id_bid,int isWinnersClub,int resolution){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "detail");
		tabla.put("id_auction", id_bid);
		tabla.put("winnerclub",""+isWinnersClub);
		tabla.put("resolution", resolution+""); 
		return generateXML(tabla);
	}
	

	

	
/**
 * Returns true once a known command has been handled; returns false on null or empty input, XML or
 * IO errors, a userid that does not match the logged-in user, or a missing or unknown command.
 * Other exceptions are not caught here and reach the caller, such as a NumberFormatException from
 * a malformed number or a ClassCastException when f is not the Activity a command expects.
 */
public boolean ParseResponse(Activity f,String xml_response){
		// A null reply returns false without calling Cargando.STOP(), unlike the empty case below.
		if(xml_response == null)return false;
		// Encodes the text as UTF-8 bytes and decodes them again with the platform default
		// charset; the parser reads the result.
		String xml_response1 = new String(xml_response.getBytes(Charset.forName("UTF-8")));
		if(xml_response1.isEmpty()){
			Cargando.STOP();
			return false;
		}
		// Flat map from element name to decoded text; a name seen twice keeps its last value,
		// which is why replies carry lists as numbered keys such as id_auction0, id_auction1.
		HashMap<String, String> tabla = new HashMap<String, String>();
			try{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			    factory.setNamespaceAware(true);
			    XmlPullParser xpp = factory.newPullParser();
			    xpp.setInput( new StringReader(xml_response1 ));
			    int eventType = xpp.getEventType();
			    while (eventType != XmlPullParser.END_DOCUMENT) {
			         if(eventType == XmlPullParser.START_TAG){
			        	String name = xpp.getName();
			        
			        	// The root element is skipped; every other start tag's text is read by
			        	// safeNextText and URL-decoded, so a plus sign becomes a space and percent
			        	// escapes are expanded, turning a+b%2C into a b,. The single-argument
			        	// decode uses the platform default charset.
			        	if( !name.equalsIgnoreCase("talrivel")){
			        		tabla.put(name, URLDecoder.decode(safeNextText(xpp)));
			        		}
			         }
			         // safeNextText leaves the parser on the element's end tag, so next() moves on
			         // to the following sibling.
			         eventType = xpp.next();
			    }
				} catch (XmlPullParserException e) {
				// Malformed XML rejects the whole reply, and fields read before the error are
				// discarded.
				e.printStackTrace();
				return false;
				} catch (IOException e) {
				e.printStackTrace();
				return false;
				}
			
			
			// A reply with no userid element falls through to the final return false.
			if(tabla.containsKey("userid")){// todas las respuestas tienen userID 
				
				String elid = tabla.get("userid");
				// While a user is logged in, the reply's userid must equal the stored id exactly,
				// and an empty or different id rejects the reply. With no stored id any userid is
				// accepted, which lets the login cases below adopt it.
				if(!User.INSTANCE.getId().isEmpty()){//usuario logueado
					if(elid.isEmpty()){
						return false;			//usuario logueado tiene que coincidir con userid
					}
					if(elid.compareTo(User.INSTANCE.getId()) != 0){
						return false;
					}
				}
				
				if(tabla.containsKey("command")){
					
					String elcomando = tabla.get("command");
					boolean winnersRequest = false;
					// winnersRequest is true whenever the reply contains a winnerclub element,
					// whatever its value; only the running and alloffer case passes it on.
					if(tabla.containsKey("winnerclub")==true) winnersRequest = true;
					
					
					/* Comandos de servidor
					 * 
					 */
					
					Comando comando;
					try {
						// valueOf throws for any text that is not a constant name, including the
						// same name in a different letter case.
						comando = Comando.valueOf(elcomando);
					} catch (IllegalArgumentException e) {
						return false;	// comando que esta version no conoce
					}
					switch (comando) {
					
					case login:
						// Acts only when no user is stored yet and the reply carries a non-empty
						// userid; it then stores id and nick and sets locked when the locked text
						// equals 1. The reply must contain locked, since its text is compared
						// directly. Any other combination returns false.
						if(User.INSTANCE.getId().isEmpty()){	//usuario no logueado
							if(!elid.isEmpty()){	
								User.INSTANCE.setId(elid);
								User.INSTANCE.setNick(tabla.get("nick"));
								boolean locked = tabla.get("locked").equals("1");
								User.INSTANCE.setLocked(locked);
								
								}else return false;
							}else return false;
						break;
					case login_facebook:
						// Same as login but also calls setPass with an empty string; locked must
						// still be present in the reply.
						if(User.INSTANCE.getId().isEmpty()){	//usuario no logueado
							if(!elid.isEmpty()){	
								User.INSTANCE.setId(elid);
								User.INSTANCE.setNick(tabla.get("nick"));
								User.INSTANCE.setPass("");
								boolean locked = false;
								if(tabla.get("locked").equals("1")) locked= true;
								User.INSTANCE.setLocked(locked);
								
								}else return false;
							}else return false;
						break;
						
					// f must be a RegisterActivity; it receives the code and error texts, either
					// of which is null when absent.
					case register:
						((RegisterActivity) f).RegisterRESULT(tabla.get("code"), tabla.get("error"));
						break;
						
					case categories:
						
						// Logs every received key and value at verbose level before the list is
						// built.
						for (String k : tabla.keySet()) {
							String v = tabla.get(k);
							Log.v("categories INFO","clave:" + k + "=" + v);
						}
						
						int i;
						List<Category> category_list = new ArrayList<Category>(); 
						//obtener categorias
						for (i = 0; tabla.containsKey("id_category" + i); i++) {
							Category category = new Category();
							category.id = tabla.get("id_category" + i);
							String name = tabla.get("name_category" + i);
							name = name.substring(0, 1).toUpperCase()+name.substring(1).toLowerCase();
							category.name = name;
							category.icon = tabla.get("icon_category" + i);
							category_list.add(category);
						}
						// The list handed over may be empty when the reply held no categories.
						CategoryList.INSTANCE.setList(category_list);

						break;
					// alloffer and running replies share this parsing; f must be a MainActivity.
					case alloffer:
					case running:
						Calendar tss = Calendar.getInstance();
						int total_auctions = 0;
						int total_auctions_per_page = 0;
						// Totals default to 0 when absent; a present value that is not a whole
						// number throws NumberFormatException.
						if(tabla.get("total_auctions") != null){
							total_auctions = Integer.parseInt(tabla.get("total_auctions"));
						}
						if(tabla.get("total_auctions_page") != null){
							total_auctions_per_page = Integer.parseInt(tabla.get("total_auctions_page"));
						}
						
						// If the timestamp text cannot be parsed, tss keeps the device's current
						// time, so MainActivity receives local time as the server time.
						try {
							tss.setTime(df.parse(tabla.get("timestamp")));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						((MainActivity)f).setTimestampServer(tss.getTimeInMillis());
						//obtener subastas
						List<Auction> auction_list = new ArrayList<Auction>();
						int i2;
						// Auctions are read by index from 0 until id_auction with the next number
						// is missing, the same gap rule as categories. Text fields are copied as
						// received, and last_bid has a euro sign appended.
						for (i2 = 0; tabla.containsKey("id_auction" + i2); i2++) {
							Auction auction = new Auction();
							auction.id = tabla.get("id_auction" + i2);
							auction.title = tabla.get("title_auction" + i2);
							auction.subtitle = tabla.get("subtitle_auction" + i2);
							auction.last_bid = tabla.get("lastbid_auction" + i2) + "€";
							auction.last_bidder = tabla.get("winner_auction" + i2);
							auction.image_url = tabla.get("image_auction" + i2);
							auction.sponsor = tabla.get("sponsor_auction" + i2);
							auction.start_bid = tabla.get("startbid_auction" + i2);
							auction.direct_purchase = tabla.get("dp_price_auction" + i2);
							
							//datos de multiganador
							auction.isMultiWinner = false;
							// isMultiWinner is true only when multiwinner with this index is
							// exactly 1; each numeric field below keeps its default when absent.
							if(tabla.get("multiwinner"+i2) != null) if(tabla.get("multiwinner"+i2).equals("1"))	auction.isMultiWinner = true;
							if(tabla.get("limit_bid_auction" + i2)!= null){
								auction.max_bid = Integer.parseInt(tabla.get("limit_bid_auction" + i2));
							}
							
							if(tabla.get("my_bid_auction" + i2)!= null){
								auction.my_bid = Double.parseDouble(tabla.get("my_bid_auction" + i2));
							}
							
							if(tabla.get("n_bids_auction" + i2) != null){
								auction.nbids = Integer.parseInt(tabla.get("n_bids_auction" + i2));
							}
							
							if(tabla.get("stock_auction" + i2) != null){
								auction.stock = Integer.parseInt(tabla.get("stock_auction" + i2));
							}
							
							if(tabla.get("n_winner_auction" + i2)!= null){
								auction.nwinners = Integer.parseInt(tabla.get("n_winner_auction" + i2));
							}
							
							
							
							
							// isRunning is true only when now is strictly later than the start,
							// since Calendar.compareTo returns 1 only for a later time. If either
							// date fails to parse, the auction is still added with the fields set
							// before the failure.
							try {
								auction.start = df.parse(tabla.get("start_auction" + i2));
								auction.finish = df.parse(tabla.get("end_auction" + i2));
				    			Calendar now = Calendar.getInstance();	//momento actual
				    			Calendar sc = Calendar.getInstance();
				    			sc.setTime(auction.start);
				    			auction.isRunning = false;
				    			if(now.compareTo(sc)==1){	//la subasta ya ha comenzado
				    				auction.isRunning=true;
				    			}
							
							} catch (ParseException e) {
								e.printStackTrace();
							}

							auction_list.add(auction);
						}
						
						((MainActivity)f).loadAuctionList(auction_list, total_auctions_per_page, total_auctions, winnersRequest);
						
						break;
						
					case detail:
						// A detail reply without id_auction is ignored, though ParseResponse still
						// returns true.
						if(tabla.containsKey("id_auction")){
							
							int j;
							// image_path is the prefix joined to each image_auction name below, so
							// the prefix /img/ and a.jpg give /img/a.jpg.
							String image_path = tabla.get("image_path");
							
							AuctionDetails ad = new AuctionDetails();
							ad.images = new ArrayList<String>();
							ad.servicios = new ArrayList<String>();
							ad.summary = new ArrayList<SummaryItem>();
							ad.history = new ArrayList<>();
							
							ad.id = tabla.get("id_auction");
							ad.title = tabla.get("title_auction");
							ad.subtitle = tabla.get("subtitle_auction");
							ad.last_bid = tabla.get("currentbid_auction")+"€";
							ad.last_bidder = tabla.get("winner_auction");
							ad.condiciones = tabla.get("conditions");
							// Coordinates default to the text 0 and are replaced only when both
							// lat_auction and lon_auction are present.
							ad.latitud = "0";
							ad.longitud = "0";
							if(tabla.get("lat_auction") != null && tabla.get("lon_auction")!= null){
								ad.latitud = tabla.get("lat_auction");
								ad.longitud = tabla.get("lon_auction");
								}
							//multiganador
							ad.isMultiWinner= false;
							if(tabla.get("multiwinner") != null)
								if (tabla.get("multiwinner").equals("1")){
									//si multiganador
									ad.isMultiWinner = true;
								}
							
							if(tabla.get("multiwinner_info_text") != null){
								ad.multiwinner_info_text = tabla.get("multiwinner_info_text");
							}
							
							// Each numeric field is set only when present; a present value that is
							// not a whole number throws, for limits, counts and extension amounts
							// alike, while my_bid_auction accepts decimals.
							if(tabla.get("limit_bid_auction") != null){
								ad.max_bid = Integer.parseInt(tabla.get("limit_bid_auction"));
								
							}
							if(tabla.get("min_bid_auction") != null){
								ad.min_bid = Integer.parseInt(tabla.get("min_bid_auction"));
							}
							
							if(tabla.get("my_bid_auction")!= null){
								ad.my_bid = Double.parseDouble(tabla.get("my_bid_auction"));
							}
							
							if(tabla.get("n_bids_auction") != null){
								ad.nbids = Integer.parseInt(tabla.get("n_bids_auction"));
							}
							
							if(tabla.get("stock_auction") != null){
								ad.stock = Integer.parseInt(tabla.get("stock_auction"));
							}
							
							if(tabla.get("n_winner_auction") != null){
								ad.nwinners = Integer.parseInt(tabla.get("n_winner_auction"));
							}
							
							if(tabla.get("amount_extend_auction") != null){
								ad.cantidad_a_ampliar = Integer.parseInt(tabla.get("amount_extend_auction"));
							}
							
							if(tabla.get("number_extend_auction") != null){
								ad.cantidad_seleccionada = Integer.parseInt(tabla.get("number_extend_auction"));
							}
								
							
							//summary
							ad.briefing = tabla.get("summary_auction");
							// Summary items come in pairs img_icon and text_icon with the same
							// index, read until img_icon with the next number is missing.
							for (i = 0; tabla.containsKey("img_icon" + i); i++) {
								SummaryItem si = new SummaryItem();
								si.icon = tabla.get("img_icon" + i);
								si.text = tabla.get("text_icon" + i);
								ad.summary.add(si);
							}
							
							// Dates are parsed in the order end, server time, start, availability
							// start and availability end; the first one that fails skips every
							// later step in this block, including the exception dates and
							// isRunning.
							try {
								ad.finish = df.parse(tabla.get("end_auction"));
								ad.server_time = df.parse(tabla.get("timestamp"));
								ad.start = df.parse(tabla.get("begin_auction"));
							
								ad.avail_start = df_simple.parse(tabla.get("begin_availability"));
								ad.avail_end = df_simple.parse(tabla.get("end_availability"));
								
								//fechas no disponibles
								int i4 = 0;
								ad.avail_exceptions = new ArrayList<Date>();
								
								// Unavailable days exc_availability0, exc_availability1 and so on
								// use the dd/MM/yyyy format; a bad one aborts the block like the
								// dates above.
								while(tabla.containsKey("exc_availability" + i4)){
									ad.avail_exceptions.add(df_simple.parse(tabla.get("exc_availability" + i4)));
									i4++;
								}
								
								Calendar cl = Calendar.getInstance();	//momento actual
								
								Calendar sc = Calendar.getInstance();
								sc.setTime(ad.start);
								
								ad.isRunning = false;
								// Same strict comparison as the list case: the auction counts as
								// running only once now is after its start.
								if(cl.compareTo(sc)==1){	//la subasta ya ha comenzado
									ad.isRunning=true;
									}

							
							} catch (ParseException e) {
								e.printStackTrace();
							}
							
							// Full image paths are built by plain concatenation, with no separator
							// added between prefix and name.
							for (i = 0; tabla.containsKey("image_auction" + i); i++) {
								String i_path = image_path + tabla.get("image_auction" + i);
								ad.images.add(i_path); //add al array la ruta completa
							}
							
							
							// Provider info titles are map keys, so two entries with the same
							// title keep only the last text.
							for (j = 0; tabla.containsKey("title_info" + j); j++) {
								ad.tinfoProveedores.put(tabla.get("title_info" + j), tabla.get("text_info" + j));
							}

							// Each service adds one map entry and two HTML fragments to servicios,
							// a bold title with a line break and then the text with a line break,
							// so the list holds twice as many items as services.
							for (j = 0; tabla.containsKey("title_service" + j); j++) {
								ad.tservicios.put(tabla.get("title_service" + j), tabla.get("text_service" + j));
								
								ad.servicios.add("<b>"+tabla.get("title_service" + j)+"</b><br/>");
								ad.servicios.add(tabla.get("text_service" + j)+"<br/>");
							}
							
							
							
							((DetailActivity)f).loadActionDetails(ad);
						}
						break;
						
					// f must be an Md_personal_data; it receives the code and error texts.
					case update_user_data: 
						((Md_personal_data)f).updateRESULT(tabla.get("code"), tabla.get("error"));
						break;
						
					// The whole flat map goes to MainActivity, which reads the fields by their
					// element names.
					case get_user_data:

						((MainActivity)f).loadUserData(tabla);
						break;
					case bid:

						// Logs the raw reply before ConfirmBid reads the map; f must be a
						// ConfirmBid.
						Log.v("Respuesta BID", xml_response1);
						((ConfirmBid)f).manageBidResponse(tabla);
						break;
					case bidders:
						
						// Rows are read while name_bid with the next index exists; a row with an
						// empty id_bid is skipped but the index still advances. id_bid is parsed
						// as the bidder's user id and compared with the stored user id, so
						// isWinner becomes true if any row belongs to this user. nwinners counts
						// rows whose is_winner_bid is 1.
						List<Bid> bids = new ArrayList<Bid>();
						i = 0;
						int nwinners=0;
						boolean isWinner=false;
						while (tabla.containsKey("name_bid" + i)) {
							String id_bid = tabla.get("id_bid"+i);
							if(!id_bid.isEmpty()){
								Bid bid = new Bid();
								bid.user_id = Integer.parseInt(id_bid);
								if( User.INSTANCE.getId().equals(id_bid)) isWinner = true;
								bid.user = tabla.get("name_bid"+i);
								bid.amount = Double.parseDouble(tabla.get("amount_bid"+i));
								bid.bid_date = tabla.get("date_bid"+i);
								
								//multiganador
								if(tabla.get("product_amount_bid"+i)!= null){
									bid.product_amount = Integer.parseInt(tabla.get("product_amount_bid"+i));
								}
								
								//es ganador (multiganador)
								bid.iswinner = false;
								if(tabla.get("is_winner_bid"+i) != null){
									if(tabla.get("is_winner_bid"+i).equals("1")){
										bid.iswinner = true;
										nwinners++;
									}
								}
								
								bids.add(bid);
								}
							i++;
							}
						// The target is chosen by whether the Activity's class name contains a
						// given text, checked in this order, and the first match wins; an Activity
						// matching none of them gets nothing. MainActivity, DetailActivity and
						// Md_listadosActivity are called only when at least one bid was read, and
						// the last two receive the first row.
						String clase = f.getClass().getName();
						if( clase.indexOf("ListBiddersActivity") != -1 ) ((ListBiddersActivity)f).manageXMLResponse(bids);
						else{
							if( clase.indexOf("ListMultiWinnerBiddersActivity") != -1 ) ((ListMultiWinnerBiddersActivity)f).manageXMLResponse(bids);
							else{
								if( clase.indexOf("MainActivity") != -1 ){
									if(bids.size()>0)
										((MainActivity)f).setAuctionWinner(Integer.parseInt(tabla.get("id_auction")), isWinner);
								}
									
								else{
									if( clase.indexOf("DetailActivity") != -1 ){
										if(bids.size()>0) ((DetailActivity)f).setAuctionWinner(bids.get(0),Integer.parseInt(tabla.get("id_auction")), isWinner);
									}
									else 
										if( clase.indexOf("Md_listadosActivity") != -1 ){
											if(bids.size()>0){
												// Md_listadosActivity always receives isWinner as
												// true, whatever the rows say.
												isWinner = true;
												((Md_listadosActivity)f).setAuctionWinner(bids.get(0),Integer.parseInt(tabla.get("id_auction")), nwinners, isWinner);
												}
										}
								}
							}
						}
						
						break;
					// f must be a MainActivity, which reads the map itself.
					case update_gcm_id:
						((MainActivity)f).manageUpdateGCM(tabla);
						break;
					case grafic_conf:
						// Every reply field goes to Utils.loadCfg, including userid, command and
						// timestamp.
						Utils.loadCfg(tabla);
						break;
					case reload_bids:
						// Collects bid0, bid1 and so on as plain strings until the first gap.
						// Unlike the bidders case these two class-name checks are independent, so
						// an Activity whose class name contains both texts receives both calls.
						i = 0;
						List<String> last_bids = new ArrayList<>();
						while (tabla.containsKey("bid"+i)){
							last_bids.add(tabla.get("bid"+i));
							i++;
						}
						Activity a = f;
						String claseX = f.getClass().getName();
						if( claseX.indexOf("MainActivity") != -1 )
							((MainActivity)a).upgradeBids(last_bids);
						if( claseX.indexOf("DetailActivity") != -1 )
							((DetailActivity)a).upgradeBids(last_bids);
						break;
					case booking_init:
						// Booking dates are year-first in the default locale, unlike the day-first
						// formats used for other reply dates.
						SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
						
						Book objBook= new Book();
						String msg ="";
						// code must be present. On 0000 the booking fields are read, and a parse
						// failure leaves objBook partly filled but still passed on; on any other
						// code only the error text is taken. The code is then parsed as an
						// integer, so 0000 reaches startBooking as 0 and a non-numeric code
						// throws.
						if (tabla.get("code").equals("0000")){
							try {
								objBook.id_book = Integer.parseInt(tabla.get("booking_id_booking"));
								objBook.id_auction = Integer.parseInt(tabla.get("booking_id_auction"));
								objBook.from.setTime(sdf.parse(tabla.get("booking_from")));
								objBook.to.setTime(sdf.parse(tabla.get("booking_to")));
								objBook.dates_to_select = Integer.parseInt(tabla.get("booking_dates_to_select"));
								objBook.additional_dates_to_select = Integer.parseInt(tabla.get("booking_additional_dates_to_select"));
								objBook.euros_amount = Double.parseDouble(tabla.get("booking_euros_amount"));
								objBook.price = Double.parseDouble(tabla.get("booking_price"));
								objBook.extension_amount = Integer.parseInt(tabla.get("booking_extension_amount"));
								objBook.localizador = tabla.get("booking_localizador");
								
								// isDelivery is set only on the text 1, and the element must be
								// present.
								if(tabla.get("booking_is_delivery").equals("1")){
									objBook.isDelivery = true;
								}
								
								int contador = 0;
								// Mandatory and excluded dates are kept as raw strings, each list
								// read by suffix from 0 until its first gap.
								while(tabla.containsKey("booking_mandatory_date_"+contador)){
									objBook.mandatory_dates.add(tabla.get("booking_mandatory_date_"+contador));
									contador++;
								}
								contador = 0;
								while(tabla.containsKey("booking_exception_date_"+contador)){
									objBook.excluded_dates.add(tabla.get("booking_exception_date_"+contador));
									contador++;
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}else{
							msg = tabla.get("error");
						}
						((Md_listadosActivity)f).startBooking(Integer.parseInt(tabla.get("code")),objBook,msg);
						break;
					case booking_config:
						// On 0000 the total_price text is parsed as a double for ReservaActivity;
						// otherwise error_0, error_1 and so on are gathered and passed with the
						// integer code.
						if (tabla.get("code").equals("0000")){
							((ReservaActivity)f).updatePrecioReserva(Double.parseDouble(tabla.get("total_price")));
						}else{
							ArrayList<String> terrores = new ArrayList<String>();
							int i3 = 0;
							while(tabla.containsKey("error_"+i3)){
								terrores.add(tabla.get("error_"+i3));
								i3++;
							}
							((ReservaActivity)f).updateReserva(Integer.parseInt(tabla.get("code")),terrores);
						}
						break;
					case booking_titular:
						// On 0000 TitularReservaActivity moves to the booking details; otherwise
						// the numbered error texts are passed to showError.
						if (tabla.get("code").equals("0000")){
							((TitularReservaActivity)f).goToBookingDetails();
						}else{
							ArrayList<String> terrores = new ArrayList<>();
							int i6 = 0;
							while(tabla.containsKey("error_"+i6)){
								terrores.add(tabla.get("error_"+i6));
								i6++;
							}
							((TitularReservaActivity)f).showError(terrores);
						}
						break;
					case booking_briefing:
						// Service rows are read by servicio_titulo with a first index, and each
						// row's dates use a second index, so the second service's dates are
						// servicio_fechas_1_0, servicio_fechas_1_1 and so on.
						if (tabla.get("code").equals("0000")){
							SimpleDateFormat sdf1= new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
							//datos resumen de reserva
							ArrayList<Servicio> servicios = new ArrayList<Servicio>();
							int i3 = 0;
							while(tabla.containsKey("servicio_titulo_"+i3)){
								Servicio sv= new Servicio();
								sv.setConcepto1(tabla.get("servicio_titulo_"+i3));
								sv.setConcepto2(tabla.get("servicio_concepto_"+i3));
								sv.setShowProv(tabla.get("servicio_show_prov_"+i3));
								sv.setAmount(tabla.get("servicio_cantidad_"+i3));
								sv.setSupplierDetails(tabla.get("servicio_prov_"+i3));
								ArrayList<Calendar> fechas = new ArrayList<Calendar>();
								int i5 = 0;
								while(tabla.containsKey("servicio_fechas_"+i3+"_"+i5)){
									Calendar cl = Calendar.getInstance();
									try {
										// A date that fails to parse is skipped and the inner
										// index still advances, so the later dates of that service
										// are kept.
										cl.setTime(sdf1.parse(tabla.get("servicio_fechas_"+i3+"_"+i5)));
										fechas.add(cl);
									} catch (ParseException e) {
										e.printStackTrace();
									}
									i5++;
								}
								
								sv.setFechas(fechas);
								servicios.add(sv);
								i3++;
							}
							
							//titular
							HashMap <String,String> titular = new HashMap<String,String>(); 
							// The holder and booking maps are rebuilt under shorter keys, and
							// absent fields are stored as null values.
							titular.put("nombre",tabla.get("titular_nombre"));
							titular.put("apellidos",tabla.get("titular_apellidos"));
							titular.put("direccion",tabla.get("titular_direccion"));
							titular.put("cp",tabla.get("titular_cp"));
							titular.put("pais",tabla.get("titular_pais"));
							titular.put("ciudad",tabla.get("titular_ciudad"));
							titular.put("email",tabla.get("titular_email"));
							titular.put("telefono",tabla.get("titular_telefono"));
							titular.put("dni",tabla.get("titular_dni"));
							
							//datos reserva
							HashMap <String,String> reserva = new HashMap<String,String>();
							reserva.put("reserva_total",tabla.get("reserva_total"));
							reserva.put("reserva_pvp",tabla.get("reserva_pvp"));
							reserva.put("reserva_ampliacion",tabla.get("reserva_ampliacion"));
							reserva.put("reserva_forma_pago",tabla.get("reserva_forma_pago"));
							reserva.put("reserva_descuento",tabla.get("reserva_descuento"));
							
							((DetallesReservaActivity)f).LoadBookingDetails(servicios, tabla.get("titulo_subasta"), titular, reserva);
						}else{
							// Errors are joined with a newline after each one, so errors A and B
							// give A, newline, B, newline; the text is shown through Utils rather
							// than the Activity.
							ArrayList<String> terrores = new ArrayList<String>();
							String msg_a = "";
							i = 0;
							while(tabla.containsKey("error_"+i)){
								terrores.add(tabla.get("error_"+i));
								msg_a = msg_a+tabla.get("error_"+i)+"\n";
								i++;
							}
							Utils.showMessage(msg_a);
						}
						break;
					case user_all_activity:
						// Only a 0000 reply is handled; any other code does nothing and
						// ParseResponse still returns true. f must be a MiCuentaActivity.
						if (tabla.get("code").equals("0000")){
							String nAdjudicadas= tabla.get("n_adjudicadas");
							String nPujasActivas = tabla.get("n_pujas_activas");
							String eurosAcumulados = tabla.get("euros_acumulados");
							
							Activity AA = (Activity)f;
							((MiCuentaActivity)AA).loadUserBriefingData(nAdjudicadas, nPujasActivas, eurosAcumulados);
							
							//pujas activas
							int contador = 0;
							ArrayList<HashMap<String,String>> dataset = new ArrayList<HashMap<String,String>>();
							// Active auctions come from aa_ keys, and each row is stamped with the
							// reply's timestamp as servertime.
							while(tabla.containsKey("aa_titulo_"+contador)){
								//datos de la subasta
								HashMap<String,String> datos = new HashMap<String,String>();
								datos.put("id", tabla.get("aa_auction_id_"+contador));
								datos.put("img", tabla.get("aa_img_"+contador));
								datos.put("estado", tabla.get("aa_auction_estado_"+contador));
								datos.put("titulo", tabla.get("aa_titulo_"+contador));
								datos.put("subtitulo", tabla.get("aa_subtitulo_"+contador));
								datos.put("mi_puja", tabla.get("aa_mi_puja_"+contador));
								datos.put("puja_actual", tabla.get("aa_puja_actual_"+contador));
								datos.put("fecha", tabla.get("aa_fecha_caducidad_"+contador));
								
								datos.put("estado", tabla.get("aa_auction_estado_"+contador));
								datos.put("multiwinner", tabla.get("aa_multiwinner_"+contador));
								datos.put("amount_mw", tabla.get("aa_num_productos_multiwinner_"+contador));
								datos.put("end_time", tabla.get("aa_end_auction_"+contador));
								
								datos.put("servertime",tabla.get("timestamp"));

								dataset.add(datos);
								
								contador ++;
							}
							// The stored list is replaced only when at least one row was read, so
							// an empty section leaves whatever User held before.
							if(contador>0)
								User.INSTANCE.setActiveAuctions(dataset);	//almacenar las subastas activas
							
							//pujas adjudicadas
							contador = 0;
							dataset = new ArrayList<HashMap<String,String>>();
							// Awarded auctions come from aad_ keys; the title must be present
							// because toString is called on it.
							while(tabla.containsKey("aad_titulo_"+contador)){
								//datos de la subasta
								HashMap<String,String> datos = new HashMap<String,String>();
								datos.put("id", tabla.get("aad_auction_id_"+contador));
								datos.put("img", tabla.get("aad_img_"+contador));
								datos.put("estado", tabla.get("aad_auction_estado_"+contador));
								datos.put("titulo", tabla.get("aad_titulo_"+contador).toString());
								datos.put("subtitulo", tabla.get("aad_subtitulo_"+contador));
								datos.put("colectiva", tabla.get("aad_colectiva_"+contador));
								datos.put("puja_actual", tabla.get("aad_puja_actual_"+contador));
								datos.put("fecha", tabla.get("aad_fecha_caducidad_"+contador));
								datos.put("fecha_pago", tabla.get("aad_fecha_pago_"+contador));
								
								datos.put("estado", tabla.get("aad_auction_estado_"+contador));
								
								dataset.add(datos);
								
								contador ++;
							}
							if(contador>0)
								User.INSTANCE.setAwardAuctions(dataset);	//subastas adjudicadas
							
							//reservas
							contador = 0;
							dataset = new ArrayList<HashMap<String,String>>();
							// Bookings are read while ar_localizador with the next index exists,
							// and the holder's contact fields are copied into each row.
							while(tabla.containsKey("ar_localizador_"+contador)){
								//datos de la subasta
								HashMap<String,String> datos = new HashMap<String,String>();
								datos.put("id", tabla.get("ar_auction_id_"+contador));
								datos.put("idReserva", tabla.get("ar_booking_id_"+contador));
								datos.put("img", tabla.get("ar_img_"+contador));
								datos.put("localizador", tabla.get("ar_localizador_"+contador));
								datos.put("titulo", tabla.get("ar_titulo_"+contador));
								datos.put("subtitulo", tabla.get("ar_subtitulo_"+contador));
								datos.put("fecha", tabla.get("ar_fecha_"+contador));
								datos.put("precio", tabla.get("ar_precio_"+contador));
								
								datos.put("apellidos", tabla.get("ar_apellidos_"+contador));
								datos.put("nombre", tabla.get("ar_nombre_"+contador));
								datos.put("direccion", tabla.get("ar_direccion_"+contador));
								datos.put("cp", tabla.get("ar_cp_"+contador));
								
								datos.put("ciudad", tabla.get("ar_ciudad_"+contador));
								datos.put("pais", tabla.get("ar_pais_"+contador));
								datos.put("email", tabla.get("ar_email_"+contador));
								datos.put("telefono", tabla.get("ar_telefono_"+contador));
								
								datos.put("estado", tabla.get("ar_auction_estado_"+contador));
								datos.put("pdf", tabla.get("ar_bono_pdf_"+contador));
								
								datos.put("dni", tabla.get("ar_dni_"+contador));	//DNI
								datos.put("forma_de_pago", tabla.get("ar_forma_de_pago_"+contador));	//forma de pago
								
								dataset.add(datos);
								
								contador ++;
							}
							if(contador>0)
								User.INSTANCE.setBookings(dataset);	//almacena las reservas
						}
						break;
					
					// f must be a ResetPasswordActivity, which reads the map itself.
					case reset_password:
						((ResetPasswordActivity)f).showResult(tabla);
						break;
					// f must be a DetallesReservaActivity, which reads the payment fields from the
					// map.
					case booking_payment:
						((DetallesReservaActivity)f).loadTpvData(tabla);
						break;
					case direct_purchase:
						// The auction element's text is passed to DetailActivity as it stands.
						String s = tabla.get("auction");
						((DetailActivity)f).LoadBookingDirectPurchase(tabla.get("auction"));
						break;
					}
					// Reached after any handled command, including the constants that have no case
					// above.
					return true;
				}else{
					return false;	//no hay comando pa parsear
				}
			}
			return false;
	}
	
	/**
	 * Builds three hard-coded active-auction rows and passes them to User.setActiveAuctions, the
	 * same target the user_all_activity case fills.
	 */
	private void fakeLoadActiveAuctions(){
		ArrayList<HashMap<String,String>> dataset = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> datos;
		
		datos = new HashMap<String,String>();
		datos.put("id", "1820");
		datos.put("img", "");
		datos.put("estado", "1");
		datos.put("titulo", "fake 000");
		datos.put("subtitulo", "subfake 000");
		datos.put("mi_puja", "321");
		datos.put("puja_actual", "322");
		datos.put("fecha", "2014-09-10");
		datos.put("multiwinner", "0");
		datos.put("end_auction", "19-03-2014 17:56:05");
		datos.put("servertime", "19-03-2014 13:56:00");
		datos.put("timestamp", "19-03-2014 13:46:00");
		dataset.add(datos);
		
		datos = new HashMap<String,String>();
		datos.put("id", "1792");
		datos.put("img", "");
		datos.put("estado", "1");
		datos.put("titulo", "fake 1");
		datos.put("subtitulo", "subfake 1");
		datos.put("mi_puja", "12");
		datos.put("puja_actual", "12");
		datos.put("fecha", "2014-09-09");
		datos.put("multiwinner", "1");
		datos.put("amount_mw","4");
		datos.put("end_auction", "19-03-2014 17:56:05");
		datos.put("servertime", "19-03-2014 15:56:00");
		datos.put("timestamp", "19-03-2014 13:46:00");
		dataset.add(datos);
			
		datos = new HashMap<String,String>();
		datos.put("id", "1813");
		datos.put("img", "");
		datos.put("estado", "1");
		datos.put("titulo", "fake 2");
		datos.put("subtitulo", "subfake 2");
		datos.put("mi_puja", "10");
		datos.put("puja_actual", "120");
		datos.put("fecha", "2014-09-19");
		datos.put("multiwinner", "0");
		datos.put("amount_mw","4");
		datos.put("end_auction", "19-03-2014 15:56:00");
		datos.put("servertime", "19-03-2014 13:56:00");
		datos.put("timestamp", "19-03-2014 13:46:00");
		dataset.add(datos);
		
		User.INSTANCE.setActiveAuctions(dataset);
	}
	
	/**
	 * Collects an element's text token by token, so that text split around entity references and
	 * CDATA sections is joined into one string. Each entity reference is resolved by rendering it
	 * as HTML, so the amp reference becomes &. The loop stops at the first other token, normally
	 * the end tag, and an empty element returns an empty string. If it stopped on any other token,
	 * such as a child start tag or a comment, nextTag is called to move on.
	 */
	private String safeNextText(XmlPullParser parser)throws XmlPullParserException, IOException{
		  StringBuilder buf = new StringBuilder();
		  loop:
		  while(true){
		    int type = parser.nextToken();
		    switch(type){
		      case XmlPullParser.TEXT :
		      case XmlPullParser.CDSECT :
		        buf.append(parser.getText());
		        break;
		      case XmlPullParser.ENTITY_REF :
		        buf.append(Html.fromHtml("&" + parser.getName() + ";").toString());
		        break;
		      default :// breaks the loop on any other event type
		      break loop;
		      }
		  }
		  String result = buf.toString();
		  if(parser.getEventType() != XmlPullParser.END_TAG) parser.nextTag();
		  
		  return result;
	}
	
	public String GenerateRequestUSERACTIVITYINFO(){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "user_all_activity");
		// resolution comes from the stored configuration that the grafic_conf reply loads; the
		// reply fills User's active, awarded and booking lists.
		tabla.put("resolution", String.valueOf(Utils.getCfg("resolution")));
		return generateXML(tabla);
	}
	
	public String GenerateRequestUSERINFO(){
		HashMap<String, String> tabla = new HashMap<String, String>();
		
		tabla.put("command", "get_user_data");
		
		return generateXML(tabla);
	}
	
	/**
	 * Profile fields are always put in, and null ones are dropped by generateXML. The three
	 * password fields are added only when all three are non-empty, so a partly filled password
	 * change is left out.
	 */
	public String GenerateRequestUPDATE(EditaUsuario fc){
		HashMap<String, String> tabla = new HashMap<String, String>();
		
		tabla.put("command", "update_user_data");
		tabla.put("nick", fc.getNick());
		tabla.put("name", fc.getName());
		tabla.put("surname", fc.getSurname());
		tabla.put("mobile", fc.getMobile());
		tabla.put("country", fc.getCountry());
		tabla.put("postal", fc.getPostal());
		tabla.put("address", fc.getAddress());
		tabla.put("birthday", fc.getBirthday());
		tabla.put("email", fc.getEmail());
		
		if (!fc.getOld_password().equals("") && !fc.getNew_password().equals("") && !fc.getNew2_password().equals("")){
			tabla.put("current_password", fc.getOld_password());
			tabla.put("new_password", fc.getNew_password());
			tabla.put("new2_password", fc.getNew2_password());
		}
		
		return generateXML(tabla);
	}
	
	/**
	 * Reuses the running command. category and q are sent only with non-empty search text, so
	 * categoria alone is ignored; winnersClub adds winnerclub 1, and no resolution is sent.
	 */
	public String GenerateRequestSEARCH(String categoria, String search_text, int page, boolean winnersClub){
		HashMap<String, String> tabla = new HashMap<String, String>();
		
		tabla.put("command", "running");
		tabla.put("elements_by_page", "10");
		tabla.put("page", String.valueOf(page));
		
		if(winnersClub){
			tabla.put("winnerclub", "1");
		}
		
		if(!search_text.isEmpty()){
			tabla.put("category", categoria);
			tabla.put("q", search_text);
			}
		return generateXML(tabla);
	}
	
	/**
	 * Running command with winnerclub 1; the reply's winnerclub element sets winnersRequest in
	 * ParseResponse.
	 */
	public String GenerateRequestWINNERSCLUB(int page){
		HashMap<String, String> tabla = new HashMap<String, String>();
		
		tabla.put("command", "running");
		tabla.put("elements_by_page", "10");
		tabla.put("winnerclub", "1");
		tabla.put("page", String.valueOf(page));
		
		return generateXML(tabla);
	}
	
	public String generateRequestUPDATE_GCM_ID(String gCM_id){
		HashMap<String, String> tabla = new HashMap<String, String>();
		// The reply is handed to MainActivity.manageUpdateGCM through the update_gcm_id case.
		tabla.put("command", "update_gcm_id");
		tabla.put("gcm_id", gCM_id);
		return generateXML(tabla);
	}
	
	/**
	 * @param FBData	ir añadiendo "fb_" según sea necesario en el XML
	 */
	public String GenerateRequestFACEBOOKLOGIN(String email, String pass,String GCM_id, String FBData){
		// Same guard and User updates as GenerateRequestLOGIN, but built with the extra-data
		// variant, which appends FBData raw inside the root and signs with the stored email
		// instead of the password.
		String s = "";//validar parametros
		if(!email.isEmpty() && !pass.isEmpty()){
			User.INSTANCE.setEmail(email);
			User.INSTANCE.setPass(pass);
			HashMap<String, String> tabla = new HashMap<String, String>();
			tabla.put("command", "login_facebook");
			tabla.put("email", email);
			tabla.put("appid", GCM_id);	//parametro GCM id
			s= generateXML(tabla, FBData);
		}
		return s;
	}
	

	
	/**
	 * ids is sent as a single string; the reply lists the latest bids as bid0, bid1 and so on.
	 */
	public String GenerateRequestRELOADBIDS(String ids){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "reload_bids");
		tabla.put("ids", ids);
		return generateXML(tabla);
	}
	
	public String GenerateRequestDIRECT_PURCHASE(String id_auction){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "direct_purchase");
		tabla.put("id_auction", String.valueOf(id_auction));
		return generateXML(tabla);
	}
	
	/**
	 * The userid put here is replaced by generateXML with User.INSTANCE.getId(), so id_user does
	 * not reach the request.
	 */
	public String GenerateRequestBOOKING_BRIEFING(int id_auction, int id_reserva, int id_user){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "booking_briefing");
		tabla.put("id_auction", String.valueOf(id_auction));
		tabla.put("id_reserva", String.valueOf(id_reserva));
		tabla.put("userid", String.valueOf(id_user));
		return generateXML(tabla);
	}
	
	/**
	 * Holder fields are copied first and shipping fields second, so a key present in both ends up
	 * with the shipping value; either map can also replace fields set above, such as command or
	 * id_auction.
	 */
	public String GenerateRequestBOOKING_TITULAR(int id_auction,int id_reserva,HashMap<String,String> datos_titular, HashMap<String,String> datos_envio){
		
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "booking_titular");
		tabla.put("id_auction", String.valueOf(id_auction));
		tabla.put("id_reserva", String.valueOf(id_reserva));
		tabla.put("payment_way", "1");
		
		Iterator<String> k_datos_titular = datos_titular.keySet().iterator();
		while(k_datos_titular.hasNext()){
			String key = k_datos_titular.next();
			tabla.put(key, datos_titular.get(key));
		}
		
		Iterator<String> k_datos_envio = datos_envio.keySet().iterator();
		while(k_datos_envio.hasNext()){
			String key = k_datos_envio.next();
			tabla.put(key, datos_envio.get(key));
		}
		
		return generateXML(tabla);
	}
	
	public String GenerateRequestDetailsBooking(int id_reserva){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "booking_details");
		tabla.put("id_reserva", String.valueOf(id_reserva));
		return generateXML(tabla);
	}
	
	/**
	 * id_user travels under its own key, which generateXML does not touch, next to the userid it
	 * adds.
	 */
	public String GenerateRequestTPV(int id_auction, int id_reserva, int id_user){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "booking_payment");
		tabla.put("id_auction", String.valueOf(id_auction));
		tabla.put("id_reserva", String.valueOf(id_reserva));
		tabla.put("id_user", String.valueOf(id_user));
		
		return generateXML(tabla);
	}
	
	/**
	 * configurar fechas solicitadas para un periodo concreto en una reserva concreta
	 */
	public String GenerateRequestBOOKING_CONFIG(int id_auction, int cantidad_a_ampliar, boolean usar_credito, 
			List<Date> fechas_incluidas, List<Date> fechas_seleccionadas){
		// usar_credito is sent as the text true or false. Each date list is numbered from 0 in its
		// own key series, so three selected dates give fecha_seleccionada0 to fecha_seleccionada2;
		// a null or empty list adds no keys.
		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "booking_config");
		tabla.put("id_auction", String.valueOf(id_auction));
		tabla.put("cantidad_a_ampliar", String.valueOf(cantidad_a_ampliar));
		tabla.put("usar_credito", String.valueOf(usar_credito));
		int c;
		//recorre las listas incluidas 
		if(fechas_incluidas != null && fechas_incluidas.size()>0){
			c=0;
			for(Date fecha:fechas_incluidas){
				tabla.put("fecha_incluida"+c, sdf.format(fecha));
				c++;
			}
		}
		if(fechas_seleccionadas != null && fechas_seleccionadas.size()>0){
			c=0;
			for(Date fecha:fechas_seleccionadas){
				tabla.put("fecha_seleccionada"+c, sdf.format(fecha));
				c++;
			}
		}
		return generateXML(tabla);
	}
	
	/**
	 * The booking_init reply is turned into a Book and handed to Md_listadosActivity.startBooking.
	 */
	public String generateRequestBOOKINGINIT(int id_auction){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "booking_init");
		tabla.put("id_auction", String.valueOf(id_auction));
		return generateXML(tabla);
	}
	
	/**
	 * The reply goes to ResetPasswordActivity through the reset_password case.
	 */
	public String generateRequestRESETPASSWORD(String email){
		HashMap<String, String> tabla = new HashMap<String, String>();
		tabla.put("command", "reset_password");
		tabla.put("email", email);
		return generateXML(tabla);
	}
	
	
	
}
