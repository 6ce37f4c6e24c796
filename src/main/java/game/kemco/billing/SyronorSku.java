package game.kemco.billing;

/**
 * One item of the billing screen. Price and point come from the item-list server; an item the
 * server does not list is unavailable.
 */
public class SyronorSku {
	public final String itemCode;
	public final String name;
	public int price;
	public int point;
	public boolean isAvailable = true;

	public SyronorSku(String itemCode, String name) {
		this.itemCode = itemCode;
		this.name = name;
	}
}
