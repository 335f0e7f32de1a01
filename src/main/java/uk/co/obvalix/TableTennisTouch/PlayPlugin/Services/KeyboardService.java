/*
 * Drives the soft keyboard through a hidden, zero-sized EditText, validating typed text and
 * reporting it to a KeyboardServiceListener. Initialise must store the activity before any
 * instance is built, since the constructor uses it. Apart from the input method manager, all state
 * is static, so each new instance replaces the listener, rules and EditText reference, and Close
 * tears the view down. Typed characters pass the pattern and length filter, the watcher reports
 * every change, and Done sends Completed only when IsComplete accepts the text.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

public class KeyboardService
{
  private static Activity activity;
  private static Pattern pattern;
  private static KeyboardServiceListener listener;
  private static EditText editText;
  /**
   * Set by any edit and cleared after the initial value, so with requireChange set Done is refused
   * until the text changes.
   */
  private static boolean changed;
  private static boolean requireChange;
  private static int minLength;
  private static int maxLength;

  private final InputMethodManager inputMethodManager;

  public static void Initialise(Activity context)
  {
    activity = context;
  }

  public KeyboardService(KeyboardServiceListener listeningObject, String value,  String pattern, int minimumLength, int maximumLength, boolean mustChange)
  {
    listener = listeningObject;
    minLength = minimumLength;
    maxLength = maximumLength;
    requireChange = mustChange;
    KeyboardService.pattern = Pattern.compile(pattern);
    // activity comes from Initialise; without that call this dereferences null.
    inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    CreateEditText();
    // The initial value runs through the filter and watcher installed by CreateEditText, so
    // disallowed characters are dropped and the listener gets ValueChanged; only later edits
    // count as a change.
    editText.setText(value);
    changed = false;
    // Starts hidden; Show focuses the field and raises the keyboard.
    Hide();
  }

  public void Close()
  {
    if (editText != null)
    {
      Hide();

      // destroy edittext instead and re-recreate when this class gets instantiated
      ViewGroup parent = (ViewGroup)editText.getParent();
      parent.removeView(editText);
      // With the field null, Hide, Show and SetText do nothing and GetText returns an empty string
      // until another instance is constructed.
      editText = null;
    }
    listener = null;
  }

  public void Hide()
  {
    if (editText == null)
    {
      return;
    }
    // HIDE_IMPLICIT_ONLY pairs with the SHOW_IMPLICIT request made in Show.
    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
  }

  public void SetText(String text)
  {
    if (editText == null)
    {
      return;
    }

    editText.setText(text);
  }

  public void Show()
  {
    if (editText == null)
    {
      return;
    }

    editText.requestFocus();
    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
  }

  private static void AddActionListener()
  {
    TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener()
    {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
          if (!IsComplete())
          {
            // Returning true consumes Done so its default handling is skipped and Completed is not
            // sent while the text is invalid.
            return true;
          }
          OnComplete();
        }
        return false;
      }
    };
    editText.setOnEditorActionListener(actionListener);
  }

  private static void AddInputFilter()
  {
    InputFilter inputFilter = new InputFilter()
    {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
      {
        // Start and end of zero mean nothing is inserted, as on a deletion, so deletions pass
        // unfiltered.
        if (start == 0 && end == 0)
        {
          return source;
        }

        // early return if new input would exceed max char count
        if (dest.length() - (dend - dstart) + (end - start) > maxLength)
        {
          // Example with maxLength 10: ten characters present, two selected and replaced by three
          // typed ones gives 10 - 2 + 3 = 11, so the whole insertion is dropped rather than
          // trimmed.
          return "";
        }

        // we are building a filtered string comprised of all the characters that the pattern will allow
        StringBuilder newStringBuilder = new StringBuilder(end - start);
        boolean allAllowed = true;

        // Only disallowed characters are dropped: typing "a1b" with pattern "[a-z]" inserts "ab".
        for (int i = start; i < end; i++)
        {
          char c = source.charAt(i);
          if (IsCharAllowed(c))
          {
            newStringBuilder.append(c);
          }
          else
          {
            allAllowed = false;
          }
        }

        if (allAllowed)
        {
          // yes, all of the characters were allowed, so continue unimpeded
          // null indicates we are not modifying the input
          return null;
        }

        // no, we need to modify the input
        if (source instanceof Spanned)
        {
          SpannableString sp = new SpannableString(newStringBuilder);
          TextUtils.copySpansFrom((Spanned) source, start, newStringBuilder.length(), null, sp, 0);
          return sp;
        }

        return newStringBuilder;
      }
    };
    editText.setFilters(new InputFilter[]{inputFilter});
  }

  private static void AddTextChangedListener()
  {
    TextWatcher textWatcher = new TextWatcher()
    {
      @Override
      public void afterTextChanged(Editable s)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // Any change after the initial value counts, including SetText, and the listener must
        // still be set while the EditText exists.
        changed = true;
        listener.ValueChanged(GetText());
      }
    };
    editText.addTextChangedListener(textWatcher);
  }

  private static void CreateEditText()
  {
    editText = new EditText(activity);
    AddActionListener();
    AddInputFilter();
    AddTextChangedListener();
    // Gives the keyboard a Done key whose press reaches the action listener added above.
    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    // Zero width and height keep the field invisible while it can still hold focus and receive
    // keyboard input.
    activity.getWindow().addContentView(editText, new ActionBar.LayoutParams(0, 0));
  }

  private static boolean IsCharAllowed(char character)
  {
    // find tests the pattern against a one-character string, so a class such as "[a-z0-9]" lets
    // 'q' through and rejects '!'.
    return pattern.matcher(Character.toString(character)).find();
  }

  private static boolean IsComplete()
  {
    if (requireChange && !changed)
    {
      return false;
    }

    int length = GetText().length();
    // Both bounds are inclusive: with minimum 3 and maximum 12, "abc" completes and "ab" does not.
    return length >= minLength && length <= maxLength;
  }

  private static String GetText()
  {
    if (editText == null)
    {
      return "";
    }
    return editText.getText().toString();
  }

  private static void OnComplete()
  {
    listener.Completed(GetText());
  }
}
