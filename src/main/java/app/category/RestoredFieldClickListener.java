/*
 * Handles the remove button of a row rebuilt by loadCategory: it starts the owner's shared fade on
 * that CategoryField and attaches the listener that removes it once the fade ends.
 */
package app.category;

import android.view.View;

import com.dv.pv.CategoryField;

class RestoredFieldClickListener implements View.OnClickListener {

    final AddEditCategoryFragment owner;
    final CategoryField field;

    RestoredFieldClickListener(AddEditCategoryFragment owner, CategoryField field) {
        this.owner = owner;
        this.field = field;
    }

    @Override
    public void onClick(View v) {
        field.startAnimation(owner.fadeOut);
        owner.fadeOut.setAnimationListener(new RestoredFieldAnimationListener(this));
    }

}
