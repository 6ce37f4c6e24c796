/*
 * Subclass that runs purchases through the syronorBillingV3Act activity instead of HTTP. payInfo,
 * and so start_Billing and getGplayItemList, launch that activity with item as SYRONOR_ITEM_ID.
 * pay_result() reads the saved backup string and parses it into a point total and a list of item
 * codes. pay_result(int, String, String) reports no payment when there are no points and every
 * code is already held, and otherwise stores the codes and calls item_Get; both paths clear the
 * saved check flag and backup.
 */
package game.kemco.billing.gplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import game.kemco.billing.common.http.httpres;
import game.kemco.billing.gplay.inapp.syronorBillingV3Act;
import game.kemco.billing.gplay.inapp.savePreData;
import game.kemco.billing.gplay.util.SkuDetails;

import java.util.Map;

public class BillingV3Main extends BillingMain{
	/**
	 * These fields have the same names as BillingMain's private fields but are separate copies;
	 * the overridden methods here use only these.
	 */
	private Activity act;
	private String item="";
	private httpres http;
	private boolean http_flag;
	private String pacName;
	private String dlContent;
	static final String TAG = "BillingV3Main";
	
	public BillingV3Main(Activity act,String st){
		super(act,st);

		this.act=act;
		http_flag=true;
		dlContent=st;
		pacName = this.act.getPackageName();
	}
	@Override
	public void access_Activity(){
		Intent intent = new Intent(act.getApplicationContext(), syronorBillingV3Act.class);
		intent.putExtra("SYRONOR_ITEM_ID",item);
		// Request code 0; the result is delivered to the launching activity's onActivityResult.
		act.startActivityForResult(intent, 0);
	}
	@Override
	public void biillingError(String error){
		
	}

	/**
	 * Checks whether every item in inItem is already contained in nowItem.
	 * @param nowItem comma separated items already held
	 * @param inItem comma separated items received
	 * @return true when all received items are already held
	 */
	public boolean dlItemCheck(String nowItem,String inItem){
		// With nowItem "A,B", inItem "B" gives true and "B,C" gives false because C is not held;
		// an empty inItem gives true, and an empty nowItem with a non-empty inItem gives false.
		boolean flag = true;
		if(inItem.equals("") || inItem==null){
			flag = true;
		}else{
			if(nowItem.equals("") || nowItem==null){
				flag = false;
			}else{
				String[] nowd = nowItem.split(",", 0);
				String[] ind = inItem.split(",", 0);
				for(String in:ind){
					// Empty entries, as in "A,,B", are skipped on both sides.
					if(!in.equals("")){
						for(String n:nowd){
							if(!n.equals("")){
								flag=false;
								if(in.equals(n)){
									flag = true;
									break;
								}
							}
						}
						if(!flag){
							break;
						}
					}
				}
			}
		}
		
		return flag;
	}
	
	public void getGplayItem(Map<String,SkuDetails> map){
	}
	
	@Override
	public void getGplayItemList(String[] itemList){
		// For itemList {"a","b"} the item becomes "GET_ITEM_LIST,a,b," with a trailing comma.
		item="GET_ITEM_LIST,";
		for(int i=0;i<itemList.length;i++){
			item+=itemList[i]+",";
		}
		
    	ConnectivityManager cm = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		if(ni != null && ni.isConnected()){
			access_Activity();
		}else{
			// biillingError is empty in this class, so without a network nothing further is
			// reported from here.
			payInfo_error("NOTACCESS");
		}
	}
	@Override
	public void item_Get(int size,String[] SKU,String item,String[] paymentPointNum){
		savePreData save = new savePreData(act,pacName);
		// Both outcomes clear the same saved state, so a result is handled once.
		save.savChackFlag(false);
		save.savBackClear();
	}
	@Override
	public void notBilling(){
		savePreData save = new savePreData(act,pacName);
		save.savChackFlag(false);
		save.savBackClear();
	}
	
	@Override
	public void start_Billing(String item) {
		this.item = item;
		payInfo();
	}

	@Override
	public void payInfo(){
		// Unlike the base class, this opens the purchase activity on every call, including each
		// call from start_Billing.
		access_Activity();
	}
	@Override
	public void payInfo_error(String stg){
		http_flag = true;	
		biillingError(stg);
	}
	@Override
	public int payPoint_re(String stg){
		int pointNum =-1;	
		try {
		    pointNum = Integer.parseInt(stg);
		} catch (NumberFormatException e) {
		}
		return pointNum;
	}
	@Override
	public void pay_result(){
		
		savePreData save = new savePreData(act,pacName);
		String getitem = save.resBackup();
		Log.i(TAG,"pay result="+getitem);
		Log.i(TAG,"dlContent="+dlContent);
		// Entries "code=points" add to the point total, plain entries are item codes
		String[] spGet = getitem.split(",", 0);
		
		int pointNum=0;
		String getItem_code="";

		// "p1=100,x1,p2=50,x2" gives pointNum 150 and code "x1,x2"; a non-numeric value after '='
		// adds 0.
		for(String in:spGet){
			if(in.indexOf("=")!=-1){
				String[] spItem = in.split("=", 0);
				int add =0;
				try {
					add = Integer.parseInt(spItem[1]);
				} catch (NumberFormatException e){
				}
				pointNum+=add;
			}else{
				if(getItem_code.equals("")){
					getItem_code += in;
				}else{
					getItem_code+=","+in;
				}
			}
		}
		// An empty response_str is passed, so the split in the two-argument pay_result yields
		// {""}.
		pay_result(pointNum,getItem_code,"");
	}

	@Override
	public void pay_result(int pointNum,String getItemCode,String response_str){
		Log.i(TAG,"pay result="+Integer.toString(pointNum)+",item1-"+getItemCode+",item2-"+response_str);
		// There is no retry step here: if no points arrived and dlItemCheck finds every code
		// already held, for example dlContent "x1,x2" and code "x2", notBilling is called.
		if(pointNum==0 && dlItemCheck(dlContent,getItemCode) && response_str.equals("")){
			notBilling();
		}else{
			dlContent = getItemCode;
			String[] splite_item = getItemCode.split(",", 0);
			String[] splite_payitem = response_str.split(",", 0);
			http_flag = true;
			item_Get(pointNum,splite_item,getItemCode,splite_payitem);
		}
	}
}
