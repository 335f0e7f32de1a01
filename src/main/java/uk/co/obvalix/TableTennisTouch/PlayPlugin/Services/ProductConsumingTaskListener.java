/*
 * Callback contract for a consume attempt: success, or failure carrying the RemoteException.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import android.os.RemoteException;

public interface ProductConsumingTaskListener {

    void ProductConsumed();

    void ProductFailedToConsume(RemoteException exception);
}
