/*
 * Text field that shows a clear icon at its right edge while it holds text, removes the icon when
 * the field is empty, and reports text changes and taps on that icon to optional listeners.
 * onTextChanged notifies the change listener, then swaps the compound drawables through the
 * setCompoundDrawables override, which keeps drawableRight in step with the shown icon.
 * onTouchEvent hit-tests each touch-down against that drawable's bounds.
 */
package com.belvadex.a1km;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ClearableEditText extends AppCompatEditText {

    public ClearableEditText(Context context) {
        super(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs){
        super(context, attrs );
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private String sText = "";
    private Drawable drawableRight;
    private Drawable drawableTemp;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom){
        // The right drawable is stored for hit-testing; clearing the drawables clears it, so a tap
        // on the empty field is a plain text touch.
        drawableRight= right;
        super.setCompoundDrawables(left, top,right,bottom);
    }

    public interface ChangeListener {
        void onChange();
    }

    private ChangeListener changeListener;

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        if (changeListener != null) {
            changeListener.onChange();
        }

        // setCompoundDrawablesWithIntrinsicBounds sizes the icon to its intrinsic bounds, so its
        // Rect starts at 0,0, and then passes it through the override that records drawableRight.
        if( text.toString().length() > 0 ){
            this.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_close_clear_cancel, 0);
        }
        else
        {
            drawableTemp= drawableRight;
            this.setCompoundDrawables(null, null, null, null);
        }
        sText= text.toString();
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }



    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            actionX = (int)event.getX();
            actionY = (int)event.getY();

            if (drawableRight != null) {
                Rect bounds = drawableRight.getBounds();

                // The tap is mapped into the icon's own 0-based bounds: x becomes width minus (x +
                // 13), and y is shifted up by 13. Example: width 500 and a tap at 470,40 give
                // 17,27, inside a 48-pixel icon. A tap at x 490 gives -3, which is raised to 10. A
                // tap at y 10 gives -3, so y reverts to 10.
                int x= actionX + 13;
                int y= actionY - 13;
                if( (x= getWidth() - x) <= 0)
                    x+= 13;
                if( y <= 0)
                    y= actionY;

                if (bounds.contains(x, y)) {
                    if (clickListener != null) {
                        clickListener.onClick();
                        // A hit with a listener set marks the event cancelled and returns without
                        // calling super, so the text view skips this press. Without a listener,
                        // the tap is handled normally.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return false;
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }


    /**
     * Position of the latest touch-down, overwritten on each ACTION_DOWN.
     */
    int actionX, actionY;
    @Override
    protected void finalize() throws Throwable {
        drawableRight= null;
        super.finalize();
    }

    // *********************************************
    //                  Listeners
    // *********************************************

    private DrawableClickListener clickListener;

    public void setDrawableClickListener(DrawableClickListener listener ){
        this.clickListener = listener;
    }
    public interface DrawableClickListener{
        void  onClick();
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }


}
