/*
 * Shows a raw contact without editors, after the base class has bound the header, colours and
 * photo. setState writes a warning that names the source's display label, and puts the display
 * name of visible structured-name rows into the name field. It then adds one label and text line
 * for each visible row of every other kind except photo. sect_general is cleared first, so
 * rebinding replaces the lines instead of adding to them.
 */
package org.dmfs.android.contacteditor.ui.widget;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.model.ContactsSource;
import org.dmfs.android.contacteditor.model.ContactsSource.DataKind;
import org.dmfs.android.contacteditor.model.ContactsSource.EditField;
import org.dmfs.android.contacteditor.model.EntityDelta;
import org.dmfs.android.contacteditor.model.EntityDelta.ValuesDelta;

/**
 * Shows a raw contact of a read-only source: a warning, the photo, the display name and one line
 * per visible data row.
 */
public class ReadOnlyContactEditorView extends BaseContactEditorView
{
	public ReadOnlyContactEditorView(Context context)
	{
		super(context);
	}

	public ReadOnlyContactEditorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setState(EntityDelta state, ContactsSource source, int expandMore)
	{
		super.setState(state, source, expandMore);

		Context context = getContext();
		((TextView) findViewById(R.id.read_only_warning)).setText(context.getString(R.string.contact_read_only, source.getDisplayLabel(context)));

		ViewGroup general = (ViewGroup) findViewById(R.id.sect_general);
		general.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(context);
		for (DataKind kind : source.getSortedDataKinds())
		{
			// Photos are already shown by the base class's photo editor.
			if (Photo.CONTENT_ITEM_TYPE.equals(kind.mimeType))
			{
				continue;
			}
			for (ValuesDelta entry : state.getMimeEntries(kind.mimeType))
			{
				if (!entry.isVisible())
				{
					continue;
				}
				// Every visible name row overwrites the name text, so the last one is shown.
				if (StructuredName.CONTENT_ITEM_TYPE.equals(kind.mimeType))
				{
					((TextView) findViewById(R.id.read_only_name)).setText(entry.getAsString(StructuredName.DISPLAY_NAME));
					continue;
				}
				// The values of the kind's fields, one per line.
				StringBuilder text = new StringBuilder();
				for (EditField field : kind.fieldList)
				{
					String value = entry.getAsString(field.column);
					if (!TextUtils.isEmpty(value))
					{
						// Empty values are skipped and the separator goes only between values.
						// Example: fields "Main St", "", "Springfield" give "Main
						// St\nSpringfield".
						text.append(text.length() > 0 ? "\n" : "").append(value);
					}
				}
				// A row whose fields are all empty adds no line.
				if (text.length() > 0)
				{
					View row = inflater.inflate(R.layout.item_read_only_field, general, false);
					((TextView) row.findViewById(R.id.label)).setText(kind.titleRes);
					((TextView) row.findViewById(R.id.data)).setText(text);
					general.addView(row);
				}
			}
		}
	}
}
