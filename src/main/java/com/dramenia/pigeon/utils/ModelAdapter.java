/*
 * Binds a list of models to list rows: getView reuses a recycled row or inflates the layout
 * resource given to the constructor, takes the item at that position and passes both to the
 * subclass's bindModelToView. The lookup helpers let subclasses find child views inside a row.
 */
package com.dramenia.pigeon.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramenia.pigeon.views.ViewQuery;

import java.util.List;

public abstract class ModelAdapter<T> extends ArrayAdapter<T> {
	private final int resource;
	private final List<T> objects;
	private final LayoutInflater inflater;
	protected int itemClick;
	
	public ModelAdapter(Context context, int resource,List<T> objects) {
		super(context, resource, objects);
		this.objects = objects;
		this.resource = resource;
		inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}
	// Private Methods ////////////////////////////////////////////////
	private View createViewFromResource(View currentView, ViewGroup parent,
			int resource) {
		View view;
		if (currentView == null) {
			// Inflated with no parent, so the row is built from the layout alone; later calls for
			// the same slot get this view back as currentView and skip inflation.
			view = inflater.inflate(resource, null);
		} else {
			view = currentView;
		}
		return view;
	}
	// Override ////////////////////////////////////////////////////////
	@Override
	public View getView(int position, View currentView, ViewGroup parent) {
		final View view = createViewFromResource(currentView, parent, resource);
		final T model = getItem(position);
		// Runs for recycled rows too, so the subclass must set every field of the row, or values
		// from the row's previous item stay visible.
		bindModelToView(model, view);
		return view;
	}

	// View Queries //////////////////////////////////////////////////////////////
	public ViewQuery $(View view) {
		return new ViewQuery(view);
	}
	public ImageView findImageViewById(View view, int resourceId) {
		return (ImageView) view.findViewById(resourceId);
	}
	public TextView findTextViewById(View view, int resourceId) {
		return (TextView) view.findViewById(resourceId);
	}
	// This is a stub. Fill for each library you include.
	public void setImageViewUrl(View view, int resourceId, String url) {
	}
	//设置item的监听事件 跟据它的position 来判断是那个item
	public void setItemClick(int itemClick) {
		this.itemClick = itemClick;
	}
	// 绑定数据到view上
	protected abstract void bindModelToView(T model, View view);
}
