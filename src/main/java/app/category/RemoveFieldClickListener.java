/*
 * Handles the remove button of a row made by addFieldRow: it fades the row with the owner's shared
 * animation and attaches a listener that removes the row afterwards.
 */
package app.category;

import android.view.View;

class RemoveFieldClickListener implements View.OnClickListener {
    
    final AddEditCategoryFragment owner;
    final View row;
    
    RemoveFieldClickListener(AddEditCategoryFragment owner, View v) {
        this.owner = owner;
        this.row = v;
    }

    @Override
    public void onClick(View v) {
        row.startAnimation(owner.fadeOut);
        owner.fadeOut.setAnimationListener(new RemoveFieldAnimationListener(this));
    }
    
}
