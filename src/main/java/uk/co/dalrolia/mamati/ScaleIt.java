package uk.co.dalrolia.mamati;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery that shrinks, shifts and fades each item by its distance from the selected one, and
 * draws the selected item on top.
 */
public class ScaleIt extends Gallery {
	public static final int ITEM_SPACING = -20; // spacing between items
	//adjust these to change our scaling of the items.
	private static final float SIZE_SCALE_MULTIPLIER = .25f, ALPHA_SCALE_MULTIPLIER = .5f;
	private static final float X_OFFSET = 20.0f;
	private int mLastDrawnPosition; //tracks the last position drawn for proper z ordering

	public ScaleIt(Context context, AttributeSet attrs) {
		super(context, attrs);

		setStaticTransformationsEnabled(true); // true if transformations will be applied to the children through getChildStaticTransformation.
		setChildrenDrawingOrderEnabled(true); // true if child drawing order will be determined by getChildDrawingOrder(int, int).
	}


	// Scales, offsets and fades each child according to its distance from the selected item,
	// and hands the child its resulting hit box.
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		child.invalidate();

		t.clear();
		t.setTransformationType(Transformation.TYPE_BOTH);

		int curPosition = getSelectedItemPosition();
		// Positive for items before the selected one, negative for items after it.
		int childPosition = curPosition - getPositionForView(child);
		int absChildPosition = Math.abs(childPosition);
		RectF r;

		float l = child.getLeft(),
				t2 = child.getTop(),
				ri = child.getRight(),
				b = child.getBottom();
		Matrix transform = t.getMatrix();

		r = new RectF();	
		if (childPosition != 0) {
			int height = child.getMeasuredHeight();
			int width = child.getMeasuredWidth();

			//figure out the height based on the difference from center
			float scale = 1 - SIZE_SCALE_MULTIPLIER * absChildPosition;
			// Each step away shrinks the item by 0.25 (0.75, 0.5, 0.25), reaching 0 from four
			// steps on.
			scale = scale < 0 ? 0 : scale;
			transform.setScale(scale, scale);
			float transX = 0, transY;
			if(childPosition>=0){
				// Items before the selection shift by a running sum. At distance 2 with width 200:
				// 0.25*2*200 + 0.25*1*200 + 20 = 170.
				for(int i=absChildPosition;i>0;i--){
					transX += SIZE_SCALE_MULTIPLIER * i *width ;	
				}
				transX+=X_OFFSET;
			}else{
				// Items after the selection shift left by one fewer step. At distance 2 with width
				// 200: -(0.25*1*200 + 20) = -70. At distance 1 the shift is -20.
				transX = SIZE_SCALE_MULTIPLIER * (absChildPosition-1) *width + X_OFFSET;
				transX*=-1;
			}
			// Centres the shrunk item vertically. At distance 1 with height 400, the item is 300
			// tall, shifted by 50.
			transY= SIZE_SCALE_MULTIPLIER*absChildPosition*height/2;
			transform.postTranslate(transX , transY );

			//make smaller items transparent
			float alpha = (1 / (float)absChildPosition) * ALPHA_SCALE_MULTIPLIER;

			// Alpha is 0.5 at distance 1 and 0.25 at distance 2. Distance is never 0 in this
			// branch, so there is no division by zero.
			t.setAlpha(alpha);
			// The hit box follows the drawn bounds so taps land on what is shown.
			l+=transX;
			t2+=transY;
			ri=l+width*scale;
			b=t2+height*scale;
			r = new RectF(l, t2, ri, b);
		}else{
			// The selected item keeps its untransformed bounds. Every child view must implement
			// SetHitRectInterface for the cast below.
			r = new RectF(l, t2, ri, b);
		}
		((SetHitRectInterface) child).setHitRect(r);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int visible = this.getLastVisiblePosition() - this.getFirstVisiblePosition();
		//only lay out again while at most one item is visible.
		if (visible <= 0) {
			super.onLayout(changed, l, t, r, b);
		}   
	}

	// Here we track the last drawn child's position so we know what to draw next, this allows us to do our
	// our z ordering correctly and in an efficient manner.
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		if (i == 0) {
			mLastDrawnPosition = 0; // reset
		}

		int center = getSelectedItemPosition() - getFirstVisiblePosition();
		int order;

		// The last draw slot goes to the selected child, so it is drawn on top.
		if (i == childCount - 1) {
			order = center;
		} else if (i >= center) {
			mLastDrawnPosition++;
			order = childCount - mLastDrawnPosition;
		} else {
			order = i;
		}

		return order;
	}

	public interface SetHitRectInterface{
		public void setHitRect(RectF r);  
	}
}
