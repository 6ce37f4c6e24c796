/*
 * Connects the activity's purchase flow to a billing main object and to a server item list.
 * initializeBilling builds the billing object, whose error, no-payment and item callbacks are
 * routed to the activity before the superclass handling runs. It then requests the item list,
 * which fills each SKU's price and point, flags SKUs the server did not return as unavailable and
 * shows the billing list. startBilling, startRestore and onResume all use billingMainSyronor, so
 * initializeBilling must run before them. A completed purchase shows a toast, saves the download
 * response, rebuilds the billing object and credits points and items.
 */
package game.kemco.billing;

import android.content.Intent;
import android.util.Log;

import game.kemco.billing.common.http.itemcodeGet;
import game.kemco.billing.teikoku.BillingMain_kemco;

import java.util.HashSet;

public class TeikokuBillingObserver extends BillingObserverBase{
	/**
	 * Created by createBillingMain and replaced after every completed purchase, so callers must
	 * not keep their own reference to an older instance.
	 */
	private BillingMain_kemco billingMainSyronor;

	public TeikokuBillingObserver(SyronorBillingBaseActivity activity) {
		super(activity);
	}

	/**
	 * Each call builds a new billing object with the current getDlResponse and getPurchaseID
	 * values, dropping the previous instance.
	 */
	private void createBillingMain(){
    	Log.d(TAG, "PurchaseID="+ getPurchaseID(activity));
		// Forward the billing callbacks to this observer before the default handling
		billingMainSyronor = new BillingMain_kemco(activity, getDlResponse(),
				getPurchaseID(activity)){
			@Override
	        public void biillingError(String str) {
	        	activity.handleBillingError(str);
				super.biillingError(str);
	        }

	        @Override
	        public void item_Get(int pointNum, String[] itemNum,
					String dlitemNum, String[] paymentPointNum) {
	            handleItemGet(pointNum, itemNum, dlitemNum, paymentPointNum);
	            super.item_Get(pointNum, itemNum, dlitemNum, paymentPointNum);
	        }
	        @Override
	        public void notBilling() {
				activity.handleBillingError("NOTPAY");
	            super.notBilling();
	        }
	    };
	}

	// Fetches price and point data for the SKUs and marks unlisted ones unavailable
    private String[] getItemList_syronor() {
        new itemcodeGet(activity){
        	// Shared by both callbacks; itemcodeGet calls itemList before itemPointList, so an SKU
        	// returned with zero points is still added here and stays available.
        	private final HashSet<SyronorSku> availItem =
        			new HashSet<SyronorSku>();

            @Override
            public void itemList(int size, String[] SKU, int[] price, int[] pointNum) {
                // The inner break stops at the first SKU whose code matches, so if two SKUs share
                // a code only the first is updated.
                for(int i=0;i < size;i++){
                	for (SyronorSku item : activity.skuList) {
                		if(item.itemCode.equals(SKU[i])){
        					item.price = price[i];
        					item.point = pointNum[i];
        					availItem.add(item);
        					break;
        				}
                	}
                }
            }

            @Override
            public void itemListError(String str) {
            	activity.showErrorDialog(
            			activity.getString(R.string.kbt_error_failed_itemdata), true, "");
            }

            @Override
            public void itemPointList(int size, String[] SKU, int[] price, int[] pointNum) {
            	for (SyronorSku item : activity.skuList) {
            		for(int i=0;i < size;i++){
        				if(item.itemCode.equals(SKU[i])){
        					item.price = price[i];
        					item.point = pointNum[i];
        					availItem.add(item);
        					break;
        				}
    				}
            	}

            	// Runs only after both callbacks have filled availItem; an SKU set unavailable
            	// here is never set back to available by this code.
            	for (SyronorSku item : activity.skuList) {
	                if (!availItem.contains(item)) {
	                    item.isAvailable = false;
	                }
	            }
            	activity.showBillingList();
            }
        }.listGet_start();
        // Results arrive later through the callbacks above; the returned value is always null.
        return null;
    }
    
    protected void handleItemGet(int pointNum, String[] itemNum,
			String dlitemNum, String[] paymentPointNum) {
		String msg = activity.getString(R.string.kb_purchase_thanks);
		String point_msg = activity.pointUnitFront+pointNum+activity.pointUnit;
	    // With pointNum 0 the toast holds only the thanks text; with a positive count the point
	    // text and the add-point text are appended.
	    if(pointNum>0){
	    	msg = activity.getString(R.string.kb_purchase_thanks)+point_msg+" "+activity.getString(R.string.kb_add_point);
	    }else{
	    	msg = activity.getString(R.string.kb_purchase_thanks);
	    }
	    activity.showToast(msg);
	    
	    // Saved before createBillingMain so the rebuilt billing object is constructed with the
	    // value getDlResponse returns after this save.
	    saveDlResponse(dlitemNum);
		createBillingMain();
	    SyronorBilling.appendPoint(pointNum,activity);
	    SyronorBilling.appendMonthlyPoint(pointNum,activity);
	    SyronorBilling.appendEntitledItem(itemNum,activity);
	    activity.onSuccess("");
	}
	
	@Override
	public void initializeBilling() {
		createBillingMain();
		getItemList_syronor();
	}
	
	@Override
	public void startBilling(String pname) {
		// Throws NullPointerException if initializeBilling has not created billingMainSyronor yet.
		billingMainSyronor.start_Billing(pname);
	}
	@Override
	public void startRestore() {
		// A restore is a purchase call with an empty item name.
		billingMainSyronor.start_Billing("");
	}
	
	@Override
	public void onResume() {
		// A false flag means the purchase screen was opened and no result has been handled yet, so
		// payment info is checked again on return.
		if (billingMainSyronor.http_flag == false) {
			billingMainSyronor.payInfo();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
