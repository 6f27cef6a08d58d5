/*
 * ScrollView with an optional mode for screens with scrollable lists inside it. When
 * _setScrollableListviews(true) is set, it never intercepts touches, so child lists get every
 * gesture. On API levels above 27, each interception first clears focus from the focused child.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {

    public VerticalScrollView(Context context) {
        super(context);
    }

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalScrollView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    boolean m_withscrollablelistviews = false;

    public void _setScrollableListviews(boolean yesorno){
        m_withscrollablelistviews = yesorno;
    }

    double startY = 0;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if(Build.VERSION.SDK_INT>27){
        View view =findFocus();
        try{
        // findFocus returns null when nothing inside has focus, and the resulting exception is
        // swallowed.
        view.clearFocus();
        }catch(Exception e){};
        }


        if (!m_withscrollablelistviews) {
            return super.onInterceptTouchEvent(ev);
        }

        // Returning false leaves every event with the children. Only DOWN and CANCEL go to the
        // ScrollView's own touch handling, which starts and resets its touch state without any
        // MOVE reaching it.
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return false;

    }

}
