/*
 * Robolectric tests for in-app purchases through PointOfSaleAdapter, which reports to the game as
 * GameServiceAdapter messages, and PointOfSaleService, driven here with a listener that records
 * events. Before each test the billing store is reset and seeded with two products, then the game
 * is launched. Connecting succeeds only once the store package is installed, and a failed connect
 * is retried with a growing delay.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import uk.co.obvalix.TableTennisTouch.Game;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.PointOfSaleAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Set afresh by store before each test.
     */
    private MainActivity activity;

    @Before
    public void store() {
        // The store is seeded before launch so the launched game sees these products.
        BillingClient.resetStore();
        BillingClient.addProduct("ttt_boost_small", 990000, "GBP");
        BillingClient.addProduct("ttt_full_game", 2990000, "GBP");
        activity = Game.launch();
    }

    private void connect() {
        // com.android.vending is installed before connecting because the connection needs the
        // store package.
        Game.install("com.android.vending");
        // Product ids are passed as one string split on "|".
        PointOfSaleAdapter.InitialiseFromUnity("ttt_boost_small|ttt_full_game");
        PointOfSaleAdapter.Connect();
        Game.idle();
    }

    @Test
    public void connectsAndGivesThePrices() {
        connect();
        assertTrue(PointOfSaleAdapter.IsConnected());
        assertEquals("GameServiceAdapter.StoreConnected()", Game.lastReceived());
        PointOfSaleAdapter.RetrievePrices();
        Game.idle();
        // Each product is id`price`currency followed by "|", the last one too; 990000 shows as 99
        // and 2990000 as 299, a division by 10000.
        assertEquals("GameServiceAdapter.PricesRetrieved(ttt_boost_small`99`GBP|ttt_full_game`299`GBP|)", Game.lastReceived());
    }

    @Test
    public void theUnpaidStoreCancelsAndPaidPurchasesAreConsumedOrAcknowledged() {
        connect();
        PointOfSaleAdapter.Purchase("ttt_full_game", "t1");
        Game.idle();
        // Without payNextFlow the purchase flow ends cancelled.
        assertEquals("GameServiceAdapter.TransactionCancelled()", Game.lastReceived());

        // payNextFlow is called before each purchase that should be paid.
        BillingClient.payNextFlow();
        PointOfSaleAdapter.Purchase("ttt_full_game", "t2");
        Game.idle();
        // Only the start of the message is checked, since the rest of it varies.
        assertTrue(Game.lastReceived().startsWith("GameServiceAdapter.TransactionSucceeded(ttt_full_game|GPA."));
        BillingClient.payNextFlow();
        PointOfSaleAdapter.Purchase("ttt_boost_small", "t3");
        Game.idle();
        assertTrue(Game.lastReceived().startsWith("GameServiceAdapter.TransactionSucceeded(ttt_boost_small|GPA."));

        // The boost was consumed; the game stays owned, acknowledged.
        PointOfSaleAdapter.RetrievePurchases();
        Game.idle();
        assertEquals("GameServiceAdapter.PurchasesRetrieved(ttt_full_game|)", Game.lastReceived());
        List<Purchase> owned = new ArrayList<>();
        // A separate client queries the store directly to check that the owned purchase was
        // acknowledged.
        BillingClient.newBuilder(activity).build().queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, list) -> owned.addAll(list));
        Game.idle();
        assertTrue(owned.get(0).isAcknowledged());

        PointOfSaleAdapter.Purchase("ttt_full_game", "t4");
        Game.idle();
        // Buying a product already owned gives UserAlreadyOwnsProduct with its id rather than a
        // new flow.
        assertEquals("GameServiceAdapter.UserAlreadyOwnsProduct(ttt_full_game)", Game.lastReceived());
    }

    /**
     * A result with the given code and an empty debug message.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void storeAnswersReachTheGame() throws Exception {
        List<String> events = new ArrayList<>();
        PointOfSaleService service = new PointOfSaleService(activity, new String[] {"ttt_full_game"}, null, new Recorder(events));
        // An OK result with no purchase list is reported as an error.
        service.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), null);
        assertEquals("errored", events.get(0));

        // The private billingFlowInProcess field holds the product id of the flow in progress; it
        // is set before each call so the service has a product to report.
        Field inFlight = PointOfSaleService.class.getDeclaredField("billingFlowInProcess");
        inFlight.setAccessible(true);
        MutableLiveData<String> sku = (MutableLiveData<String>) inFlight.get(service);
        // Each code is sent in turn with a pending purchase: USER_CANCELED gives "cancelled",
        // ITEM_ALREADY_OWNED gives "owns" with the in-flight id, DEVELOPER_ERROR gives "errored",
        // and OK with a pending purchase gives "pending".
        int[] codes = {BillingClient.BillingResponseCode.USER_CANCELED, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
                BillingClient.BillingResponseCode.DEVELOPER_ERROR, BillingClient.BillingResponseCode.OK};
        for (int code : codes) {
            sku.setValue("ttt_full_game");
            List<Purchase> pending = Collections.singletonList(new Purchase(Collections.singletonList("ttt_full_game"), "o", "t", Purchase.PurchaseState.PENDING));
            service.onPurchasesUpdated(result(code), pending);
        }
        assertEquals(Arrays.asList("errored", "cancelled", "owns ttt_full_game", "errored", "pending"), events);
        Game.idle();
        // Once the main looper has run, the in-flight product has been cleared.
        assertEquals(null, sku.getValue());
    }

    @Test
    public void reconnectsWithABackOffUntilTheStoreIsThere() {
        List<String> events = new ArrayList<>();
        PointOfSaleService service = new PointOfSaleService(activity, new String[] {"ttt_full_game"}, null, new Recorder(events));
        // The store package is not yet installed, so the first attempt fails.
        service.Connect();
        Game.idle();
        // Retried after 1 s, then after 2 s more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // This ends at 2999 ms in all, 1 ms before the second retry, which comes 2000 ms after the
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        Game.install("com.android.vending");
        assertEquals(Collections.emptyList(), events);
        // At 1000 + 2000 = 3000 ms the second retry runs, finds the store installed and connects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Collections.singletonList("connected"), events);
    }

    /**
     * Turns each listener callback into a short string, with any payload appended, kept in call
     * order.
     */
    private static final class Recorder implements PointOfSaleServiceListener {
        private final List<String> events;

        Recorder(List<String> events) {
            this.events = events;
        }

        public void TransactionSucceeded(String data) { events.add("succeeded " + data); }
        public void TransactionErrored() { events.add("errored"); }
        public void TransactionCancelled() { events.add("cancelled"); }
        public void Connected() { events.add("connected"); }
        public void PricesRetrieved(String prices) { events.add("prices " + prices); }
        public void PriceRetrievalFailed() { events.add("prices failed"); }
        public void PurchasesRetrieved(String purchases) { events.add("purchases " + purchases); }
        public void UserAlreadyOwnsProduct(String sku) { events.add("owns " + sku); }
        public void TransactionPending() { events.add("pending"); }
    }
}
