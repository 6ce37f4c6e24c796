// Stand-in for the store's in-app billing service (see IabHelper): an item's store listing, which
// the code only names as a type.
package game.kemco.billing.gplay.util;

public class SkuDetails {
}
