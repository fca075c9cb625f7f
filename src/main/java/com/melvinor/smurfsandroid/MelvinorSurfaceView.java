/*
 * A GL view that hosts MelvinorRenderer and connects the soft keyboard to the game. The setters
 * store the keyboard type, return key and preset text; these take effect in
 * onCreateInputConnection, which ShowKeyboard triggers through restartInput. SetKeyboardText also
 * updates a connection that is already open. Return and delete key codes go straight to
 * SmurfsAndroid.
 */
package com.melvinor.smurfsandroid;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

// GLSurfaceView that hosts the MelvinorRenderer.
class MelvinorSurfaceView extends GLSurfaceView 
{
	// The game's keyboard settings, given as Android input type and IME action values.
	private int mKeyboardType = InputType.TYPE_CLASS_TEXT;
	private int mKeyboardReturnKeyType = EditorInfo.IME_ACTION_DONE;
	private String mKeyboardText = "";
	private KeyInputConnection mInputConnection = null;

	public MelvinorSurfaceView(SmurfsAndroid activity, int width, int height) 
	{
		super(activity);

		setEGLContextClientVersion(1);
		setRenderer(new MelvinorRenderer(activity, width, height));
		setFocusableInTouchMode(true);
	}

	public void SetKeyboardType(int keyboardType)
	{
		// A value of 0 falls back to plain text input.
		mKeyboardType = keyboardType != 0 ? keyboardType : InputType.TYPE_CLASS_TEXT;
	}

	public void SetKeyboardReturnKeyType(int keyboardReturnKeyType)
	{
		mKeyboardReturnKeyType = keyboardReturnKeyType;
	}

	public void SetKeyboardText(String text)
	{
		// Null becomes an empty string, so Preset never receives null.
		mKeyboardText = text != null ? text : "";
		if (mInputConnection != null)
		{
			mInputConnection.Preset(mKeyboardText);
		}
	}

	public void ShowKeyboard()
	{
		// post runs the work on the view's UI thread, so this method can be called from another
		// thread.
		post(new Runnable() {
			@Override
			public void run() {
				requestFocus();
				// restartInput makes the keyboard ask for a new connection, so the current type,
				// return key and text apply.
				getInputMethodManager().restartInput(MelvinorSurfaceView.this);
				getInputMethodManager().showSoftInput(MelvinorSurfaceView.this, 0);
			}
		});
	}

	public void HideKeyboard()
	{
		post(new Runnable() {
			@Override
			public void run() {
				// The connection is marked closed before the keyboard is hidden.
				if (mInputConnection != null)
				{
					mInputConnection.SetOpen(false);
				}
				getInputMethodManager().hideSoftInputFromWindow(getWindowToken(), 0);
			}
		});
	}

	private InputMethodManager getInputMethodManager()
	{
		return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public boolean onCheckIsTextEditor()
	{
		// Returning true tells the input method that this view accepts text.
		return true;
	}

	// The return and delete keys reach the game as key codes; typed characters arrive through
	// KeyInputConnection.commitText.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DEL)
		{
			SmurfsAndroid.KeyboardInputCode(keyCode);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// The soft keyboard's edits reach the game through KeyInputConnection.
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		outAttrs.inputType = mKeyboardType;
		// IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its fullscreen editor, for
		// example in landscape.
		outAttrs.imeOptions = mKeyboardReturnKeyType | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		// Each new connection replaces the stored one, which SetKeyboardText and HideKeyboard then
		// act on.
		mInputConnection = new KeyInputConnection(this, false);
		mInputConnection.Preset(mKeyboardText);
		mInputConnection.SetOpen(true);
		return mInputConnection;
	}
}
