/*
 * Ends the shared fade-out by sending handler message 1, which removes the row held by the owning
 * RemoveFieldListener.
 */
package app.category;

import android.os.Message;
import android.view.animation.Animation;

class RemoveAnimationListener implements Animation.AnimationListener {
	
	final RemoveFieldListener owner;
	RemoveAnimationListener(RemoveFieldListener own) {
		owner = own;
	}
	
	@Override
	public void onAnimationEnd(Animation paramAnimation) {
		owner.fragment.handler.sendMessage(Message.obtain(null, 1, owner.itemView));			
	}	
	
	@Override
	public void onAnimationRepeat(Animation paramAnimation) {
	}
	
	@Override
	public void onAnimationStart(Animation paramAnimation) {			
	}
}
