/*
 * Callback contract for an owned-purchases lookup: purchase strings, or failure.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import java.util.ArrayList;

public interface PurchaseRetrievingTaskListener {

    void PurchasesRetrieved(ArrayList<String> purchases);

    void PurchaseRetrievalFailed();
}
