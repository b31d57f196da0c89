/*
 * Stand-in for the app store's billing service. The store it asks answers every purchase unpaid;
 * only test code may put another store in its place.
 */
package billing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {

    public interface Store {
        boolean purchase(String sku);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(String sku, boolean paid);
    }

    /** The store that answers purchases: unpaid. */
    public static Store store = sku -> false;

    private final Set<String> owned = new HashSet<>();

    public boolean isOwned(String sku) {
        return owned.contains(sku);
    }

    /** Asks the store and answers the listener on the main thread, as the store's dialog would. */
    public void launchPurchaseFlow(String sku, PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean paid = store.purchase(sku);
            if (paid) {
                owned.add(sku);
            }
            listener.onPurchaseFinished(sku, paid);
        });
    }
}
