package com.zenmelix.shou.base;

import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * Success callback for load(). It replaces items, sets the fragment as adapter on the first
 * result, and only notifies observers after that.
 */
class DialogListFragment$1 implements Action1
{

	DialogListFragment$1(DialogListFragment dialoglistfragment)
	{
		fragment = dialoglistfragment;
	}

	public void onItemsLoaded(List list)
	{
		// A null result becomes an empty list, so getCount() is 0 and the empty view shows.
		if(list == null)
			list = new ArrayList(0);
		fragment.items = list;
		if(fragment.listView instanceof ListView)
		{
			ListAdapter listadapter = ((ListView)fragment.listView).getAdapter();
			if(listadapter == null)
				((ListView)fragment.listView).setAdapter(fragment);
			else
				fragment.notifyDataChanged();
		} else
		if(fragment.listView instanceof GridView)
		{
			ListAdapter listadapter1 = ((GridView)fragment.listView).getAdapter();
			if(listadapter1 == null)
				((GridView)fragment.listView).setAdapter(fragment);
			else
				fragment.notifyDataChanged();
		}
		// Cleared so the next load() runs. showError(null) then chooses the list or the empty
		// view.
		fragment.loading = false;
		fragment.showError(null);
	}

	public void call(Object obj)
	{
		onItemsLoaded((List)obj);
	}

	final DialogListFragment fragment;
}
