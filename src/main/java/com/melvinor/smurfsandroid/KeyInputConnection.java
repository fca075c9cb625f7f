/*
 * Mirrors the soft keyboard's edits into a string copy and sends the game only the difference: one
 * backspace per removed code point and one UTF-32 code point per added one. Each editing callback
 * follows the same sequence. BeginKeyboardEditing snapshots mEditedString, AddKeyboardChars or
 * RemoveKeyboardChars changes it, then EndKeyboardEditing compares the snapshot with the result by
 * common prefix and emits keys. The composing text and composing region decide how much of the
 * mirror's tail is replaced. The other overrides only log and delegate to BaseInputConnection, and
 * mIsOpen is read and written under the object's lock.
 */
package com.melvinor.smurfsandroid;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import com.cyreria.Log;

/**
 * Captures soft keyboard text input and forwards it to the game
 * as key codes and UTF-32 characters.
 */
public class KeyInputConnection extends BaseInputConnection
{
	final String TAG = "KeyInputConnection";
	private MelvinorSurfaceView	mGlView = null;

	private boolean		mIsOpen = false;
	/**
	 * Composing text as last applied to the mirror; the next composing or commit call is diffed
	 * against it.
	 */
	private String		mComposingString = "";
	/**
	 * Copy of the text the game has been sent, as the keyboard sees it.
	 */
	private String		mEditedString = "";
	/**
	 * Snapshot taken before an edit, compared with mEditedString afterwards.
	 */
	private String		mPreviousString = "";
	/**
	 * Region set by setComposingRegion, stored with start <= end; its length is what
	 * setComposingText removes before adding new text.
	 */
	private int			mComposingStart = 0;
	private int			mComposingEnd = 0;
	
	// ===========================================================
	// Constructors
	// ===========================================================
	public KeyInputConnection(MelvinorSurfaceView targetView, boolean fullEditor) 
	{
		super(targetView, fullEditor);
		mGlView = targetView;
		mIsOpen = false;
		mComposingString = "";
		mEditedString = "";
		mPreviousString = "";
		mComposingStart = 0;
		mComposingEnd = 0;
	}

	/**
	 * Sends no keys: the mirror simply becomes setVal, and later edits are diffed against it.
	 */
	public void Preset(String setVal)
	{
		Log.d(TAG, "KeyInputConnection::Preset():" + setVal);
		Editable edit = getEditable();
		edit.replace(0, edit.length(), setVal);
		mComposingString = "";
		mEditedString = setVal;
		mPreviousString = "";
		mComposingStart = 0;
		mComposingEnd = 0;
	}

	@Override
	public boolean beginBatchEdit() 
	{
		Log.d(TAG, "KeyInputConnection::beginBatchEdit()");
		return super.beginBatchEdit();
	}

	@Override
	public boolean clearMetaKeyStates(int states) 
	{
		Log.d(TAG, "KeyInputConnection::clearMetaKeyStates(): " + states);
		return super.clearMetaKeyStates(states);
	}

	@Override
	public boolean commitCompletion(CompletionInfo text) 
	{
		if( text != null)
		{
			Log.d(TAG, "KeyInputConnection::commitCompletion(): " + text.toString());
		}
		else
		{
			Log.d(TAG, "KeyInputConnection::commitCompletion()");
		}
		return super.commitCompletion(text);
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) 
	{
		Log.d(TAG, "KeyInputConnection::setComposingText(): " + GetString(text) + " " + newCursorPosition);
		
		BeginKeyboardEditing();
		
		// Example: mirror "ca", composing "ca", new text "cat" with no region set: nothing is
		// removed, AddKeyboardChars appends "t", and EndKeyboardEditing sends a single 't'.
		int removeLen = mComposingEnd - mComposingStart;
		
		if( removeLen > 0)
		{
			RemoveKeyboardChars(removeLen);
			// With the region already removed, clearing this makes AddKeyboardChars append the
			// whole new text.
			mComposingString = "";
		}
		AddKeyboardChars(mComposingString, GetString(text));
		
		
		EndKeyboardEditing();
		// Saved after the diff so the next call compares against what was just applied.
		mComposingString = GetString(text);
		mComposingStart = 0;
		mComposingEnd = 0;
		
		return super.setComposingText(text, newCursorPosition);
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) 
	{
		Log.d(TAG, "KeyInputConnection::commitText(): " + GetString(text) + " " + newCursorPosition);
		
		BeginKeyboardEditing();
		// Diffing against the composing text means committing the same word that was being
		// composed sends nothing. Example: composing "teh", commit "the" turns the mirror into
		// "the", and the game gets two backspaces and then 'h', 'e'.
		AddKeyboardChars(mComposingString, GetString(text));
		EndKeyboardEditing();
		mComposingString = "";
		mComposingStart = 0;
		mComposingEnd = 0;
		
		return super.commitText(text, newCursorPosition);
	}

	@Override
	public boolean deleteSurroundingText(int leftLength, int rightLength) 
	{
		Log.d(TAG, "KeyInputConnection::deleteSurroundingText(): " + leftLength + " " + rightLength);
		
		BeginKeyboardEditing();
		// Only leftLength is applied to the mirror, taken from its end; rightLength only reaches
		// the superclass.
		RemoveKeyboardChars(leftLength);
		EndKeyboardEditing();
		
		return super.deleteSurroundingText(leftLength, rightLength);
	}

	private void BeginKeyboardEditing()
	{
		mPreviousString = mEditedString;
	}
	/**
	 * After the first loop, charCount is the UTF-16 offset of the first differing code point, and
	 * the last loop reuses it to walk the new text. Example: "abc" to "abd" gives similarCount 2,
	 * one backspace, then 'd'.
	 */
	private void EndKeyboardEditing()
	{
		String prevStr = mPreviousString;
		String editedStr = mEditedString;
		int prevLen = prevStr.codePointCount(0, prevStr.length());
		int editedLen = editedStr.codePointCount(0, editedStr.length());
		int similarCount = 0;
		int lenToCheck = Math.min(prevLen, editedLen);
		int i;
		int charCount;
		for( i=0, charCount=0; i<lenToCheck; i++)
		{
			int codePoint = prevStr.codePointAt(charCount);
			if( codePoint != editedStr.codePointAt(charCount))
			{
				break;
			}
			charCount += Character.charCount(codePoint);
			similarCount++;
		}
		// Counts code points, not UTF-16 units, so a character stored as a surrogate pair costs
		// one backspace.
		for( i=similarCount; i<prevLen; i++)
		{
			//This is one backspace worth, so just send code to SmurfsAndroid
			SmurfsAndroid.KeyboardInputCode(KeyEvent.KEYCODE_DEL);
		}
		for( i=similarCount; i<editedLen; i++)
		{
			int codePoint = editedStr.codePointAt(charCount);
			//This is one new keyboard character, so just send it directly to smurfsandroid
			SmurfsAndroid.KeyboardInputUTF32(codePoint);
			charCount += Character.charCount(codePoint);
		}
		Log.d(TAG, "KeyInputConnection::EndKeyboardEditing(): " + mEditedString);
	}
	
	/**
	 * Finds the shared prefix of oldText and newText. It then cuts oldText's unmatched UTF-16
	 * units from the end of the mirror and appends newText's unmatched tail. keepLen is clamped at
	 * 0 for when the mirror is shorter than that tail.
	 */
	private void AddKeyboardChars(String oldText, String newText)
	{
		int oldLen = oldText.codePointCount(0, oldText.length());
		int newLen = newText.codePointCount(0, newText.length());
		int similarCount = 0;
		int lenToCheck = Math.min(oldLen, newLen);
		int charCount;
		int i;
		for( i=0, charCount=0; i<lenToCheck; i++)//find how many characters match at the beginning of the string
		{
			int codePoint = oldText.codePointAt(charCount);
			if( codePoint != newText.codePointAt(charCount))
			{
				break;
			}
			charCount += Character.charCount(codePoint);//go the number of UTF16 units to get this character
			similarCount++;//count the number of matching characters
		}
		int removeStart = oldText.length() - charCount;
		int keepLen = Math.max((mEditedString.length()-removeStart), 0);
		mEditedString = mEditedString.substring(0, keepLen);//remove the non-matching UTF16 units of oldText from the right
		mEditedString += newText.substring(charCount, newText.length());//append the characters at the end of newText that didn't match oldText
	}
	/**
	 * charsToRemove counts UTF-16 units, but whole code points are removed, so asking for 1 on a
	 * trailing surrogate pair removes both units and ends the loop.
	 */
	private void RemoveKeyboardChars(int charsToRemove)
	{
		if( mEditedString.length() > 0)
		{
			while( charsToRemove > 0 && mEditedString.length() > 0 )
			{
				int utf16Len = Character.charCount(mEditedString.codePointBefore(mEditedString.length()));
				if( utf16Len == 0)
				{
					break;
				}
				mEditedString = mEditedString.substring(0, mEditedString.length() - utf16Len);
				charsToRemove -= utf16Len;
			}
		}
	}

	/**
	 * Null and empty both become "", so callers can count code points without null checks.
	 */
	private String GetString(CharSequence text)
	{
		String retStr;
		if( text == null)
		{
			retStr = "";
		}
		else
		{
			if( text.length() != 0 )
			{
				retStr = text.toString();
			}
			else
			{
				retStr = "";
			}
		}
		return retStr;
	}
	@Override
	public boolean endBatchEdit() 
	{
		Log.d(TAG, "KeyInputConnection::endBatchEdit()");
		return super.endBatchEdit();
	}

	@Override
	public boolean finishComposingText() 
	{
		Log.d(TAG, "KeyInputConnection::finishComposingText()");
		// Ends composition without touching the mirror, so committed text stays and the next
		// composition starts fresh.
		mComposingString = "";
		mComposingStart = 0;
		mComposingEnd = 0;
		synchronized(this){mIsOpen = false;};
		return super.finishComposingText();
	}

	public void SetOpen(boolean state)
	{
		synchronized(this){this.mIsOpen = state;};
	}
	
	synchronized public boolean IsOpen()
	{
		return mIsOpen;
	}
	
	@Override
	public int getCursorCapsMode(int reqModes) 
	{
		Log.d(TAG, "KeyInputConnection::getCursorCapsMode(): " + reqModes);
		return super.getCursorCapsMode(reqModes);
	}

	@Override
	public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) 
	{
		if( request != null)
		{
			Log.d(TAG, "KeyInputConnection::getExtractedText(): " + request.toString() + " " + flags);
		}
		else
		{
			Log.d(TAG, "KeyInputConnection::getExtractedText(): " + flags);
		}
		return super.getExtractedText(request, flags);
	}

	@Override
	public CharSequence getTextAfterCursor(int n, int flags) 
	{
		Log.d(TAG, "KeyInputConnection::getTextAfterCursor(): " + n + " " + flags);
		return super.getTextAfterCursor(n, flags);
	}

	@Override
	public CharSequence getTextBeforeCursor(int n, int flags) 
	{
		Log.d(TAG, "KeyInputConnection::getTextBeforeCursor(): " + n + " " + flags);
		return super.getTextBeforeCursor(n, flags);
	}

	@Override
	public boolean performContextMenuAction(int id) 
	{
		Log.d(TAG, "KeyInputConnection::performContextMenuAction(): " + id);
		return super.performContextMenuAction(id);
	}

	@Override
	public boolean performEditorAction(int actionCode) 
	{
		Log.d(TAG, "KeyInputConnection::performEditorAction(): " + actionCode);
		return super.performEditorAction(actionCode);
	}

	@Override
	public boolean performPrivateCommand(String action, Bundle data) 
	{
		if( data != null)
		{
			Log.d(TAG, "KeyInputConnection::performPrivateCommand(): " + action + " " + data.toString());
		}
		else
		{
			Log.d(TAG, "KeyInputConnection::performPrivateCommand(): " + action);
		}
		return super.performPrivateCommand(action, data);
	}

	@Override
	public boolean reportFullscreenMode(boolean enabled) 
	{
		Log.d(TAG, "KeyInputConnection::reportFullscreenMode(): " + enabled);
		return super.reportFullscreenMode(enabled);
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) 
	{
		if( event != null )
		{
			Log.d(TAG, "KeyInputConnection::sendKeyEvent(): " + event.toString());
		}
		else
		{
			Log.d(TAG, "KeyInputConnection::sendKeyEvent()");
		}
		return super.sendKeyEvent(event);
	}
	
	@Override
	public boolean setSelection(int start, int end) 
	{
		Log.d(TAG, "KeyInputConnection::setSelection(): " + start + " " + end);
		return super.setSelection(start, end);
	}

	@Override
	public boolean setComposingRegion(int start, int end) 
	{
		Log.d(TAG, "KeyInputConnection::setComposingRegion(): " + start + " " + end);
		// Orders the bounds and clears the composing string, so the next setComposingText removes
		// the region's length and then adds the whole text.
		if( start < end)
		{
			mComposingStart = start;
			mComposingEnd = end;
		}
		else
		{
			mComposingStart = end;
			mComposingEnd = start;
		}
		mComposingString = "";
		return super.setComposingRegion(start, end);
	}
}
