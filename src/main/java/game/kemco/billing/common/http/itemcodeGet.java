/*
 * Fetches the app's item list by GET, sending its package name as pname, and reports the result
 * through three abstract callbacks. listGet_start checks for an active network first and reports
 * "NOTACCESS" without one. An empty body reports "ACCESSERROR", a body of exactly "ERR" is passed
 * on as the error, and any other body is split on commas and parsed by item_chack. item_chack
 * calls itemList with every parsed entry, then itemPointList with only the entries that carry
 * points.
 */
package game.kemco.billing.common.http;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class itemcodeGet {
	private Activity act;
	private httpres http;
	private String pacname;
	private static final String ITEM_LIST_URL
			= "https://api.vendor.example/app/item/getitemlist.php?";

	public itemcodeGet(Activity act){
		this.act=act;
		pacname = this.act.getPackageName();
	}
	// Parses "code=price=point" entries from the item list response
	private void item_chack(String[] sp){
		boolean okFlag = true;
		int getNum = sp.length;

		// entries whose point value is above zero, packed from the start
		String[] item = new String[getNum];
		int[] itemPrice = new int[getNum];
		int[] itemPoint = new int[getNum];
		// all entries, at the index they were received
		String[] dell = new String[getNum];
		int[] dellPrice = new int[getNum];
		int[] dellPoint = new int[getNum];

		int num_point = 0;

		for(int i=0;i<sp.length;i++){
			// "A01=120=50" becomes code A01, price 120, point 50 and goes into both lists, while
			// "B02=100=0" goes only into dell; an entry without exactly two '=' leaves a null code
			// and zeros at its index.
			String[] spit = sp[i].split("=", 0);
			if(spit.length==3){
				// A non-numeric price or point throws NumberFormatException out of this method,
				// and no callback is made.
				if(Integer.parseInt(spit[2]) > 0){
					item[num_point]=spit[0];
					itemPrice[num_point]=Integer.parseInt(spit[1]);
					itemPoint[num_point]=Integer.parseInt(spit[2]);
					num_point++;
				}
				dell[i] = spit[0];
				dellPrice[i] = Integer.parseInt(spit[1]);
				dellPoint[i] = Integer.parseInt(spit[2]);
			}
		}
		
		if(okFlag){
			// itemList gets the count of all comma entries, malformed ones included, while
			// itemPointList gets only the packed count num_point.
			itemList(getNum, dell, dellPrice, dellPoint);
			itemPointList(num_point, item, itemPrice, itemPoint);
		} else {
			itemListError("ACCESSERROR");
		}
		
	}
	public abstract void itemList(int size,String[] item,int[] price,int[] pointNum);
	public abstract void itemListError(String error);
	public abstract void itemPointList(int size,String[] SKU,int[] price,int[] pointNum);
	public void listGet_start(){
		String geturl=ITEM_LIST_URL+"pname="+pacname;

		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni != null && ni.isConnected()){
			// The request runs asynchronously, so the callbacks fire later from dataLoad on the UI
			// thread, not during listGet_start.
			http = new httpres(act,geturl,false){
				@Override
				public void dataLoad(String st){
					if(st==null || st.equals("")){
						itemListError("ACCESSERROR");
					}else if(st.equals("ERR") && !st.equals("=")){
						itemListError(st);
					}else{
						String[] item = st.split(",", 0);	
						item_chack(item);
					}				
				}
			};
			http.execute("start");
		}else{
			itemListError("NOTACCESS");
		}	
	}

}
