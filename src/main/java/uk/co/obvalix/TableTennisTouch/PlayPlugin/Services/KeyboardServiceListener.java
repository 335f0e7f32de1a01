/*
 * Callbacks from KeyboardService: ValueChanged on every edit, Completed when Done passes
 * validation.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

public interface KeyboardServiceListener
{
  public void Completed(String value);
  public void ValueChanged(String value);
}
