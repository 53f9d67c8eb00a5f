/*
 * A contract between an edit view and the model. The view is given one row, its kind and the whole
 * raw contact, and it reports taps, value changes and deletions back through its listener.
 */
package org.dmfs.android.contacteditor.model;

import org.dmfs.android.contacteditor.model.ContactsSource.DataKind;
import org.dmfs.android.contacteditor.model.EntityDelta.ValuesDelta;

/**
 * A view that edits one {@link ValuesDelta} of a {@link DataKind}.
 */
public interface Editor
{
	/**
	 * Told of requests and deletes of an editor. Request 1 means the photo was tapped, request 2 that a value changed.
	 */
	public interface EditorListener
	{
		public void onRequest(int request);


		public void onDeleted(Editor editor);
	}


	public void setEditorListener(EditorListener listener);


	public void setValues(DataKind kind, ValuesDelta values, EntityDelta state, boolean readOnly);
}
