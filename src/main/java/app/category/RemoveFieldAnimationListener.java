/*
 * When a row's fade-out ends, posts message 1 carrying that row to the fragment's handler, which
 * removes the row from fieldHolder.
 */
package app.category;

import android.os.Message;
import android.view.animation.Animation;

class RemoveFieldAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationEnd(Animation animation) {
        clickListener.owner.handler.sendMessage( Message.obtain(null, 1, clickListener.row) );
    }

    /**
     * Only the end of the animation matters here; the start and repeat callbacks do nothing.
     */
    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
    
    final RemoveFieldClickListener clickListener;
    
    RemoveFieldAnimationListener(RemoveFieldClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
