/*
 * Collects the arguments of an Android ContentResolver query and runs it through the static query
 * methods. The resolver call has no group-by or limit parameters. The stored group-by is therefore
 * appended to the selection by getSelection, and the limit is appended to the sort order by
 * getSortOrder. Setters can be called in any order, because both merges happen only when the
 * getters run.
 */
package com.pribenix.upnp.log;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import java.util.Locale;

public class QueryBuilder
{
	private Uri			uri				= null;
	private String[]	projection		= null;
	private String		selection		= null;
	private String[]	selectionArgs	= null;
	private String		groupBy			= null;
	private String		sortOrder		= null;
	/**
	 * Raw clause text such as "LIMIT 20 OFFSET 40", appended after the sort order.
	 */
	private String		limit			= null;

	public QueryBuilder(Uri uri, String[] projection, String selection, String[] selectionArgs, String groupBy, String sortOrder)
	{
		this(uri, projection, selection, selectionArgs, groupBy, sortOrder, null);
	}

	public QueryBuilder(Uri uri, String[] projection, String selection, String[] selectionArgs, String groupBy, String sortOrder, String limit)
	{
		super();
		setUri(uri);
		setProjection(projection);
		setSelection(selection);
		setSelectionArgs(selectionArgs);
		setGroupBy(groupBy);
		setSortOrder(sortOrder);
		setLimitClause(limit);
	}

	public static Cursor query(Context context, QueryBuilder qb) throws SQLException
	{
		return query(context, qb, null);
	}
	/**
	 * A non-null columns array replaces the builder's projection for this call only; a null
	 * context, builder or URI skips the query and returns null.
	 */
	public static Cursor query(Context context, QueryBuilder qb, String[] columns) throws SQLException
	{
		Cursor cursor = null;
		
		if (context != null && qb != null && qb.getUri() != null)
		{
			Uri uri = qb.getUri();
			columns = (columns != null) ? columns : qb.getProjection();
			String selection = qb.getSelection();
			String[] selectionArgs = qb.getSelectionArgs();
			String order = qb.getSortOrder();
			cursor = context.getContentResolver().query(uri, columns, selection, selectionArgs, order);
		}

		return cursor;
	}

	public Uri getUri()
	{
		return uri;
	}

	/**
	 * setLimitOffset(20, 40) stores "LIMIT 20 OFFSET 40"; a limit of 0 or below, or a negative
	 * offset, clears any limit.
	 */
	public void setLimitOffset(long limit, long offset)
	{
		if (limit > 0 && offset >= 0)
		{
			this.limit = String.format(Locale.US, "LIMIT %d OFFSET %d", limit, offset);
		}
		else
		{
			this.limit = null;
		}
	}

	public void setUri(Uri uri)
	{
		this.uri = uri;
	}

	public void setSelection(String selection)
	{
		this.selection = selection;
	}

	public void setProjection(String[] projection)
	{
		this.projection = projection;
	}

	/**
	 * Conditions are joined with " AND " and no parentheses: "a=1" then "b=2" gives "a=1 AND b=2",
	 * and an existing empty selection takes the new text as is.
	 */
	public void addSelection(String selection)
	{
		if (selection != null && !selection.isEmpty())
		{
			if (this.selection != null)
			{
				if (!this.selection.isEmpty())
				{
					this.selection += " AND ";
				}
				this.selection += selection;
			}
			else
			{
				this.selection = selection;
			}
		}
	}

	public void setSelectionArgs(String[] selectionArgs)
	{
		this.selectionArgs = selectionArgs;
	}

	public String[] getProjection()
	{
		return projection;
	}

	public String getSelection()
	{
		if (groupBy != null && !groupBy.isEmpty())
		{
			if (selection != null && !selection.isEmpty())
			{
				// For example, selection "a=1" with group-by "album" yields "a=1) GROUP BY
				// (album".
				return selection + groupBy;
			}

			// An always-true condition keeps the provider's WHERE (...) wrapping non-empty.
			return "1" + groupBy;
		}
		return selection;
	}

	public void setGroupBy(String groupBy)
	{
		if (groupBy != null && !groupBy.isEmpty())
		{
			// Appended to the selection; the parentheses close and reopen the provider's WHERE (...) wrapping
			this.groupBy = String.format(") GROUP BY (%s", groupBy);
		}
		else
		{
			this.groupBy = null;
		}
	}

	public void setSortOrder(String sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	public String[] getSelectionArgs()
	{
		return selectionArgs;
	}

	/**
	 * With sort "title" and limit "LIMIT 20 OFFSET 40" the order becomes "title LIMIT 20 OFFSET
	 * 40"; with no sort order, only the limit clause is returned.
	 */
	public String getSortOrder()
	{
		if (limit != null && !limit.isEmpty())
		{
			if (sortOrder != null && !sortOrder.isEmpty())
			{
				return sortOrder + " " + limit;
			}
			
			return limit;
		}

		return sortOrder;
	}

	public void setLimitClause(String limit)
	{
		this.limit = limit;
	}

	@Override
	public String toString()
	{
		String result = "[Uri] " + getUri().toString();
		result += ", [selection] " + getSelection(); 
		result += ", [sortOrder] " + getSortOrder();
		return result;
	}
}
