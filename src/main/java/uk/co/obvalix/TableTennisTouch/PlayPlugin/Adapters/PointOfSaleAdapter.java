package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.PointOfSaleService;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.PointOfSaleServiceListener;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

/** An adapter for the Google play sevice providing in-app billing. */
public class PointOfSaleAdapter {
  /** The main game activity. */
  private static Activity activity;

  /** The in-app billing service. */
  private static PointOfSaleService pointOfSaleService;

  /**
   * Initialises a new point of sale adapter.
   * @param context Activity to use as a context.
   */
  public static void InitialiseFromJava(final Activity context) {
    activity = context;
  }

  /**
   * Initialises the point of sale adapter, this must be called from Unity.
   * This is necessary to supply methods to invoke on the managed side as callbacks.
   * @param skus Product ids separated by a | (Pipe)
   */
  public static void InitialiseFromUnity(String skus) {
    // split takes a regex, so the pipe is escaped. "a|b|c" gives three skus, and trailing empty
    // segments are dropped, so "a|b|" gives two.
    String[] splitSkus = skus.split("\\|");
    // Consumables are a subset; the full sku list is still passed to the service.
    List<String> consumables = ExtractConsumables(splitSkus);
    // Each store event is relayed to a fixed Unity handler name, so the managed side must define
    // these exact names.
    pointOfSaleService = new PointOfSaleService(activity, splitSkus, consumables, new PointOfSaleServiceListener() {
      @Override
      public void Connected() {
        PluginHelpers.SendMessageToUnityHandler("StoreConnected");
      }

      @Override
      public void PriceRetrievalFailed() {
        PluginHelpers.SendMessageToUnityHandler("PriceRetrievalFailed");
      }

      @Override
      public void PricesRetrieved(String prices) {
        PluginHelpers.SendMessageToUnityHandler("PricesRetrieved", prices);
      }

      @Override
      public void PurchasesRetrieved(String purchases) {
        PluginHelpers.SendMessageToUnityHandler("PurchasesRetrieved", purchases);
      }

      @Override
      public void TransactionCancelled() {
        PluginHelpers.SendMessageToUnityHandler("TransactionCancelled");
      }

      @Override
      public void TransactionPending() {
        PluginHelpers.SendMessageToUnityHandler("TransactionCancelled");
      }

      @Override
      public void TransactionErrored() {
        // Errors reach Unity as "TransactionFailed", not under the callback's own name.
        PluginHelpers.SendMessageToUnityHandler("TransactionFailed");
      }

      @Override
      public void TransactionSucceeded(String transactionId) {
        PluginHelpers.SendMessageToUnityHandler("TransactionSucceeded", transactionId);
      }

      @Override
      public void UserAlreadyOwnsProduct(String sku) {
        PluginHelpers.SendMessageToUnityHandler("UserAlreadyOwnsProduct", sku);
      }
    });
  }

  /** Connects to Google play. */
  public static void Connect() {
    // Connect, Destroy, IsConnected, RetrievePrices and RetrievePurchases all require
    // InitialiseFromUnity to have created the service.
    pointOfSaleService.Connect();
  }

  /** Destroys the service. */
  public static void Destroy() {
    pointOfSaleService.Destroy();
  }

  /** Can be called to check if the client is connected to Google play. */
  public static boolean IsConnected() {
    return pointOfSaleService.IsConnected();
  }

  /**
   * Invoked to start a purchase of a product.
   * @param sku Sku for the product to purchase
   * @param transactionId The developer payload for the purchase
   */
  public static void Purchase(final String sku, final String transactionId) {
    // Only Purchase is posted to the UI thread; the other calls run on the caller's thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        pointOfSaleService.Purchase(sku, transactionId);
      }
    });
  }

  /** Retrieves all of the prices and names of the products available for purchase. */
  public static void RetrievePrices() {
    pointOfSaleService.RetrieveProducts();
  }

  /** Retrieve all of the existing purchases for the player. */
  public static void RetrievePurchases() {
    pointOfSaleService.RetrievePurchases();
  }

  /**
   * Called from out of play activity.
   * @param requestCode The integer request code originally supplied to
   *                    startActivityForResult(), allowing you to identify who this
   *                    result came from.
   * @param resultCode The integer result code returned by the child activity
   *                   through its setResult().
   * @param data An Intent, which can return result data to the caller
   *               (various data can be attached to Intent "extras").
   */
  public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
    // Results arriving before InitialiseFromUnity are dropped instead of throwing.
    if (pointOfSaleService == null) {
      return;
    }

    pointOfSaleService.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Selects skus starting with "ttt_boost", ignoring case. For example, "TTT_Boost_Small" matches
   * but "ttt_coins" does not. Input order and duplicates are kept.
   */
  private static List<String> ExtractConsumables(String[] skus) {
    List<String> consumables = new ArrayList<String>();

    // Boosts are the only type of consumables that we support.
    String boostPrefix = "ttt_boost";
    for (String sku : skus) {
      if (sku.toLowerCase().startsWith(boostPrefix)) {
        consumables.add(sku);
      }
    }

    return consumables;
  }
}
