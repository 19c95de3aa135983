/*
 * Fades out a field row when its remove button is tapped, and the row is removed once the fade
 * ends.
 */
package app.category;

import android.view.View;

class RemoveFieldListener implements View.OnClickListener {
	
	final AddEditRecordFragment fragment;
	final View itemView;
	
	
	RemoveFieldListener(AddEditRecordFragment owner, View view) {
		fragment = owner;
		itemView = view;
	}
	
	
	@Override
	public void onClick(View v) {
		itemView.startAnimation(fragment.fadeOut);
		// The listener is set just after the fade starts; the end event comes later, so it still
		// fires.
		fragment.fadeOut.setAnimationListener(new RemoveAnimationListener(this));
	}
}
