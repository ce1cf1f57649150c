/*
 * Shows a single-line, non-editable text field that opens a dialog listing the adapter's item
 * labels when touched or focused. Picking a label stores its index, shows the label in the field,
 * clears any error and passes the chosen item to the adapter's onItemSelected. Setting an adapter
 * reports a null selection to it instead.
 */
package com.garlavo.android.sportsnet.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Used in place of a <code>Spinner</code>: a non-editable text field that lets the user
 * pick one of the adapter's items from a dialog.
 */
public class DialogSpinner extends TextView {

	/**
	 * May be null; while it is, no dialog opens and selectIndex changes no text.
	 */
	private DropdownAdapter<?> mDropdownAdapter;
	/**
	 * Starts at 0 before any choice, and setAdapter does not reset it.
	 */
	private int selectedIndex = 0;

	public DialogSpinner(Context context) {
		super(context);
		init();
	}

	public DialogSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DialogSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Clears the shown label and error and passes null to the new adapter's onItemSelected, but
	 * keeps selectedIndex.
	 */
	public void setAdapter(DropdownAdapter<?> dropdownAdapter) {
		mDropdownAdapter = dropdownAdapter;
		setError(null);
		setText(null);
		if (mDropdownAdapter != null) {
			mDropdownAdapter.onItemSelected(null);
		}
	}

	public DropdownAdapter<?> getAdapter() {
		return mDropdownAdapter;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void selectIndex(int index) {
		// A negative index leaves both the selection and the text unchanged.
		if (index >= 0) {
			selectedIndex = index;
			if (mDropdownAdapter != null) {
				setText(mDropdownAdapter.getText(selectedIndex));
			}
		}
	}

	private void init() {
		setEnabled(true);
		setCursorVisible(false);
		setLongClickable(false);
		setFocusable(false);
		setSingleLine(true);

		if (mDropdownAdapter != null) {
			setText(mDropdownAdapter.getText(selectedIndex));
		}

		// The inner listener's touch handler is what opens the dialog on a tap.
		setOnTouchListener(new DropdownsListener());
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Lets keyboard or programmatic focus open the dialog as well as touch.
		if (focused) {
			showDialog();
		}
	}

	private void showDialog() {
		if (mDropdownAdapter != null) {
			String[] texts = mDropdownAdapter.getTexts();
			// getTexts returns null for null or empty data, so no dialog appears then.
			if (texts != null) {
				new AlertDialog.Builder(getContext()).setTitle(getHint()).setItems(texts, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						selectedIndex = item;
						setError(null);
						setText(mDropdownAdapter.getText(item));
						mDropdownAdapter.setSelected(item);
						// Keeps the view from taking focus again and reopening the dialog through
						// onFocusChanged.
						setFocusable(false);
					}
				}).setCancelable(true).show();
			}
		}
	}

	private class DropdownsListener implements View.OnClickListener, View.OnTouchListener {
		@Override
		public void onClick(View v) {
			showDialog();
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Opens only when the finger lifts; returning true consumes every touch event,
			// including down and move.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				showDialog();
			}
			return true;
		}
	}

	/**
	 * Subclasses must supply onItemSelected and may override getText(T) to change labels; reset
	 * swaps the data array and returns this so calls can be chained.
	 */
	public abstract static class DropdownAdapter<T> {
		private T[] mData;

		public DropdownAdapter(T[] data) {
			reset(data);
		}

		public final DropdownAdapter<T> reset(T[] data) {
			mData = data;
			return this;
		}

		protected String getText(T item) {
			return item.toString();
		}

		protected T getItem(int position) {
			return mData[position];
		}

		private void setSelected(int position) {
			onItemSelected(mData != null ? mData[position] : null);
		}

		private String getText(int position) {
			// Null data gives a null label, which setText shows as empty.
			return mData != null ? getText(mData[position]) : null;
		}

		private String[] getTexts() {
			String[] list = null;
			if (mData != null && mData.length > 0) {
				list = new String[mData.length];
				for (int i = 0; i < mData.length; i++) {
					list[i] = getText(mData[i]);
				}
			}
			return list;
		}

		protected abstract void onItemSelected(T selected);
	}
}
