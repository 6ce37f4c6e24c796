/*
 * Parses an item-list reply once, in the constructor, into an ordered map from code to points;
 * every query method reads that map.
 */
package game.kemco.billing.gplay.inapp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The item-list reply, "code=price=point" entries comma separated. An item worth more than 0
 * points is a consumable.
 */
public class SyronorInventory {

	/** Item code to points, in the order received. */
	private final Map<String, Integer> items = new LinkedHashMap<String, Integer>();

	/**
	 * A null reply leaves the inventory empty. An entry must split into exactly three fields, and
	 * its price must parse but is then dropped. For example, "p=120=100" stores p with 100 points,
	 * while "bad" and "x=y=1" are skipped. A repeated code keeps its first position and takes the
	 * last points.
	 */
	public SyronorInventory(String itemList) {
		if (itemList == null) return;
		for (String entry : itemList.split(",")) {
			String[] fields = entry.split("=");
			if (fields.length != 3) continue;
			try {
				Integer.parseInt(fields[1]);
				items.put(fields[0], Integer.parseInt(fields[2]));
			} catch (NumberFormatException e) {
			}
		}
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public boolean exists(String sku) {
		return items.containsKey(sku);
	}

	public boolean isConsumable(String sku) {
		return getConsumablePoint(sku) > 0;
	}

	public int getConsumablePoint(String sku) {
		Integer point = items.get(sku);
		// An unknown code counts as 0 points, so isConsumable is false for it.
		return point == null ? 0 : point;
	}

	public String[] getAllItems() {
		return items.keySet().toArray(new String[0]);
	}

	public String[] getConsumableItems() {
		List<String> consumables = new ArrayList<String>();
		for (String sku : items.keySet()) {
			if (isConsumable(sku)) consumables.add(sku);
		}
		return consumables.toArray(new String[0]);
	}
}
