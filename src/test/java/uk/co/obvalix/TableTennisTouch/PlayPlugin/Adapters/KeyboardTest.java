/*
 * Robolectric tests for the on-screen keyboard that the game opens through KeyboardAdapter with
 * start text, a character mask and minimum and maximum lengths. Each keystroke is filtered, and
 * changes and Done presses reach the game as GameServiceAdapter messages that Game.unityReceived
 * records.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.obvalix.TableTennisTouch.Game;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    /**
     * The editor is taken as the last child of the content view, so InitialiseFromUnity must add
     * it there; the last argument is true in every test here.
     */
    private EditText open(String text, String mask, int min, int max) {
        MainActivity activity = Game.launch();
        KeyboardAdapter.InitialiseFromUnity("KeyboardDone", "KeyboardChanged", text, mask, min, max, true);
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (EditText) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void maskFiltersTypingAndDoneCompletesWithinTheLengths() {
        EditText input = open("", "[a-z]", 3, 5);
        // Each character is checked against the mask [a-z] on its own, so from "aB1" only "a" is
        // kept.
        input.append("aB1");
        assertEquals("a", input.getText().toString());
        assertTrue(Game.unityReceived().contains("GameServiceAdapter.KeyboardChanged(a)"));

        // "a" has 1 character, below the minimum of 3, so Done is not reported.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(Game.unityReceived().contains("GameServiceAdapter.KeyboardDone(a)"));

        input.append("bc");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // "abc" has 3 characters, within 3 to 5, so Done is reported with the text.
        assertTrue(Game.unityReceived().contains("GameServiceAdapter.KeyboardDone(abc)"));
    }

    @Test
    public void doneWaitsForAChangeWhenOneIsRequired() {
        // Done on the unchanged start text "Pat" is not reported, even though its length is within
        // range.
        EditText input = open("Pat", "[a-zA-Z]", 1, 10);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(Game.unityReceived().contains("GameServiceAdapter.KeyboardDone(Pat)"));

        KeyboardAdapter.SetText("Pam");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(Game.unityReceived().contains("GameServiceAdapter.KeyboardDone(Pam)"));
    }

    @Test
    public void inputBeyondTheMaximumIsRejectedWhole() {
        EditText input = open("abc", "[a-z]", 1, 5);
        // "abc" plus "xyz" would be 6 characters, over the maximum of 5, so the whole insert is
        // dropped rather than cut to fit.
        input.append("xyz");
        assertEquals("abc", input.getText().toString());
        // "abc" plus "xy" is exactly 5, so it is accepted.
        input.append("xy");
        assertEquals("abcxy", input.getText().toString());

        // Text set from Unity replaces what is there, so only its own length counts.
        KeyboardAdapter.SetText("defg");
        // "defg" is 4 characters and within 1 to 5, so it shows as set.
        assertEquals("defg", input.getText().toString());
    }
}
