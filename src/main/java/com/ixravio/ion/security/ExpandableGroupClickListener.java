/*
 * Consumes every group click on an ExpandableListView, so the list's own expand and collapse
 * handling for groups never runs.
 */
package com.ixravio.ion.security;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * Disables ExpandableListView group collapse functionality by consuming group clicks.
 */
public final class ExpandableGroupClickListener implements ExpandableListView.OnGroupClickListener {

	/**
	 * The listener holds no state, so one shared instance can serve every list.
	 */
	public static final ExpandableGroupClickListener INSTANCE = new ExpandableGroupClickListener();
	
	@Override
	public boolean onGroupClick (ExpandableListView parent, View v, int groupPosition, long id) {
		
		return true;
	}
	
}
