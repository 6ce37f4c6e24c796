// Stand-in for the store's in-app billing service (see IabHelper): one purchase, with the signed
// data and signature that the purchase check verifies.
package game.kemco.billing.gplay.util;

public class Purchase {
	private final String sku;
	private final long purchaseTime;
	private final String originalJson;
	private final String signature;

	public Purchase(String sku, long purchaseTime, String originalJson, String signature) {
		this.sku = sku;
		this.purchaseTime = purchaseTime;
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase:" + originalJson;
	}
}
