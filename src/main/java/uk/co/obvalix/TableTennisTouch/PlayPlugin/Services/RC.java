/*
 * Request codes; PointOfSaleService.onActivityResult matches BUY to report a cancelled purchase.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

public class RC {
    public static final int BUY = 1001;
    public static final int SAMPLE_DOWNLOADER = 2001;
}
