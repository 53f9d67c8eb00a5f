/*
 * Describes what an account type can hold. Subclasses fill the kind table in inflate, and callers
 * call ensureInflated with the level they need before they read kinds. Kinds are kept twice: in a
 * list that keeps the order they were added, and in a map keyed by mime type. addKind keeps the
 * two in step and rejects a second kind with the same mime type. Display helpers turn the resource
 * ids into a label, an icon and fixed colors.
 */
package org.dmfs.android.contacteditor.model;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The kinds of data an account type offers, with their types and fields, inflated on demand.
 */
public abstract class ContactsSource
{
	/**
	 * The account type, null for the phone account.
	 */
	public String accountType;
	public String resPackageName;
	public String summaryResPackageName;
	public int titleRes;
	public int iconRes;
	public boolean readOnly;

	/**
	 * 0 means nothing is inflated yet. The value changes only through setInflatedLevel, which
	 * ensureInflated itself never calls.
	 */
	private int mInflatedLevel = 0;
	private final ArrayList<DataKind> mKinds = new ArrayList<DataKind>();
	private final HashMap<String, DataKind> mMimeKinds = new HashMap<String, DataKind>();


	/**
	 * Adds the kinds of this source. Called with the level asked for: 1 for labels and read-only checks, 3 for editing.
	 */
	protected abstract void inflate(Context context, int inflateLevel);


	/**
	 * Inflates this source unless it is inflated to at least the given level already.
	 */
	public synchronized void ensureInflated(Context context, int inflateLevel)
	{
		// An implementation that never records its level is therefore inflated again on every
		// call. The method is synchronized on the source, so two threads never run inflate on it
		// at the same time.
		if (mInflatedLevel < inflateLevel)
		{
			inflate(context, inflateLevel);
		}
	}


	protected void setInflatedLevel(int inflateLevel)
	{
		mInflatedLevel = inflateLevel;
	}


	/**
	 * Returns the label of this source, or the account type when it has no label resource.
	 */
	public CharSequence getDisplayLabel(Context context)
	{
		// With titleRes 0 and accountType null, the label is null.
		return titleRes != 0 ? context.getText(titleRes) : accountType;
	}


	public Drawable getDisplayIcon(Context context)
	{
		// Null when no icon resource is set.
		return iconRes != 0 ? context.getResources().getDrawable(iconRes) : null;
	}


	public int getHeaderColor(Context context)
	{
		// A fixed opaque gray; subclasses can override this method and getSideBarColor.
		return 0xffd0d0d0;
	}


	public int getSideBarColor(Context context)
	{
		return 0xffa0a0a0;
	}


	/**
	 * Adds the kind, unless a kind of the same mime type exists, and returns the kind kept.
	 */
	protected DataKind addKind(DataKind kind)
	{
		// The first kind added for a mime type wins, so callers must go on with the returned kind,
		// not the one they passed in.
		DataKind existing = mMimeKinds.get(kind.mimeType);
		if (existing != null)
		{
			return existing;
		}
		mKinds.add(kind);
		mMimeKinds.put(kind.mimeType, kind);
		return kind;
	}


	/**
	 * Returns the kind of the given mime type, or null if this source has none.
	 */
	public DataKind getKindForMimetype(String mimeType)
	{
		return mMimeKinds.get(mimeType);
	}


	/**
	 * Returns the kinds sorted by weight.
	 */
	public ArrayList<DataKind> getSortedDataKinds()
	{
		// Sorts a copy, so mKinds keeps its order of adding. The sort is stable, so kinds of equal
		// weight keep that order, and weights 20, 10, 10 come out as 10, 10, 20.
		ArrayList<DataKind> kinds = new ArrayList<DataKind>(mKinds);
		Collections.sort(kinds, new Comparator<DataKind>()
		{
			@Override
			public int compare(DataKind one, DataKind two)
			{
				return one.weight - two.weight;
			}
		});
		return kinds;
	}

	/**
	 * A kind of data, such as phone numbers, with its types and editable fields.
	 */
	public static class DataKind
	{
		public String mimeType;
		public int titleRes;
		public int weight;
		public boolean secondary;
		/**
		 * The column that holds the type, null when the kind has no types.
		 */
		public String typeColumn;
		/**
		 * The most rows of this kind, -1 for no limit.
		 */
		public int typeOverallMax = -1;
		/**
		 * Null or empty means the kind has no types, which is what hasEditTypes checks.
		 */
		public List<EditType> typeList;
		/**
		 * Trimming never drops a row of a kind whose field list is empty.
		 */
		public List<EditField> fieldList = new ArrayList<EditField>();
		/**
		 * Copied into every new row that insertChild makes for this kind.
		 */
		public ContentValues defaultValues = new ContentValues();


		public DataKind(String mimeType, int titleRes, int weight)
		{
			this.mimeType = mimeType;
			this.titleRes = titleRes;
			this.weight = weight;
		}
	}

	/**
	 * A type of a {@link DataKind}, such as a home phone number.
	 */
	public static class EditType
	{
		/**
		 * The value stored in the kind's typeColumn; getCurrentType matches rows to types by it.
		 */
		public int rawValue;
		public int labelRes;
		public boolean secondary;
		/**
		 * The most rows of this type, -1 for no limit.
		 */
		public int specificMax = -1;
		/**
		 * The column of a custom label, null when the type has none.
		 */
		public String customColumn;


		public EditType(int rawValue, int labelRes)
		{
			this.rawValue = rawValue;
			this.labelRes = labelRes;
		}


		/**
		 * The setters return this, so a type can be built in one chained expression.
		 */
		public EditType setSecondary(boolean secondary)
		{
			this.secondary = secondary;
			return this;
		}


		public EditType setSpecificMax(int specificMax)
		{
			this.specificMax = specificMax;
			return this;
		}


		public EditType setCustomColumn(String customColumn)
		{
			this.customColumn = customColumn;
			return this;
		}
	}

	/**
	 * An editable column of a {@link DataKind}.
	 */
	public static class EditField
	{
		public String column;
		public int titleRes;
		public int inputType;
		public int minLines;
		public boolean optional;


		public EditField(String column, int titleRes, int inputType)
		{
			this.column = column;
			this.titleRes = titleRes;
			this.inputType = inputType;
		}


		public EditField setOptional(boolean optional)
		{
			this.optional = optional;
			return this;
		}


		public EditField setMinLines(int minLines)
		{
			this.minLines = minLines;
			return this;
		}
	}
}
