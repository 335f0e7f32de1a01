/*
 * Callback contract for a product lookup: detail strings on success, or failure.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import java.util.ArrayList;

public interface ProductRetrievingTaskListener {

    void ProductsRetrieved(ArrayList<String> products);

    void ProductRetrievalFailed();
}
