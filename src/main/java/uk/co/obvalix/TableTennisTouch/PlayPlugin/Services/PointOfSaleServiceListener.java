/*
 * Callbacks through which PointOfSaleService reports connection, prices, owned purchases and the
 * outcome of each transaction.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

public interface PointOfSaleServiceListener {
    void TransactionSucceeded(String data);

    void TransactionErrored();

    void TransactionCancelled();

    void Connected();

    void PricesRetrieved(String pricesString);

    void PriceRetrievalFailed();

    void PurchasesRetrieved(String purchasesString);

    void UserAlreadyOwnsProduct(String sku);

    void TransactionPending();
}
