/*
 * Base billing flow whose hooks (access_Activity, biillingError, item_Get, notBilling and the item
 * list methods) do nothing here and are overridden by subclasses. start_Billing records the item
 * and calls payInfo, which only releases a pending request. pay_result(int, String, String)
 * chooses between opening the purchase screen, reporting no payment and delivering bought items.
 * It uses http_flag to remember whether the purchase screen was already opened.
 */
package game.kemco.billing.gplay;

import android.app.Activity;

import game.kemco.billing.common.http.httpres;

public class BillingMain {
	private Activity act;
	private String item="";
	private httpres http;
	/**
	 * True means the next nothing-bought result opens the purchase screen; false means it was
	 * opened and the next such result reports no payment.
	 */
	private boolean http_flag;
	private String pacName;
	private String dlContent;
	
	public BillingMain(Activity act,String st){
		this.act=act;
		http_flag=true;
		dlContent=st;
		pacName = this.act.getPackageName();
	}
	public void access_Activity(){
	}
	public void biillingError(String error){	
	}
	public void getGplayItemList(String[] itemList){		
	}

	public void getGplayItemList(){
		
	}
	public void item_Get(int size,String[] SKU,String item,String[] paymentPointNum){
	}
	public void notBilling(){
	}
	
	public void start_Billing(String item) {
		this.item = item;
		payInfo();
	}

	public void payInfo(){
		if(http!=null){
			http.free_httpres();
			http=null;
		}
	}
	public void payInfo_error(String stg){
		http_flag = true;	
		biillingError(stg);
	}
	/**
	 * Parses a point value, returning -1 when it is not a number.
	 */
	public int payPoint_re(String stg){
		// For example "30" gives 30, while "abc" or null gives -1.
		int pointNum =-1;	
		try {
		    pointNum = Integer.parseInt(stg);
		} catch (NumberFormatException e) {
		}
		return pointNum;
	}
	public void pay_result(){
		
	}

	public void pay_result(int pointNum,String getItemCode,String response_str){

		// Nothing new was bought: start the purchase once, otherwise report no payment
		if(pointNum==0 && getItemCode.equals(dlContent) && response_str.equals("")){
			if(http_flag){
				http_flag=false;
				access_Activity();
			}else{
				http_flag=true;
				notBilling();
			}
		}else{
			// Recorded so that the same codes arriving later count as nothing new.
			dlContent = getItemCode;
			String[] splite_item = getItemCode.split(",", 0);
			// "A,B" gives {"A","B"}; an empty response_str gives a one-element array holding "".
			String[] splite_payitem = response_str.split(",", 0);
			http_flag = true;
			item_Get(pointNum,splite_item,getItemCode,splite_payitem);
		}
	}
}
