/*
 * A two-state image button built on EPicBotao, where m_Status is 0 for off and 1 for on and
 * setImagens shows m_off_res or m_on_res to match. A click flips the state, redraws the image and
 * then calls the registered onClicouListener. e_setChecked sets the state directly and calls the
 * listener only when asked.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

public class EToggleButton extends EPicBotao {

    Context mctx;
    int m_Status = 0;
    EToggleButton thisInstance;
    /**
     * Drawable resource ids for the on and off images: the scanner icons unless XML or e_setImg
     * supply others.
     */
    int m_on_res, m_off_res;

    public interface onClicouListener {
        void onClicou();
    }

    /**
     * Notified after each click toggle; it may stay null.
     */
    private onClicouListener onClicou = null;
    public void setOnClicouListener(onClicouListener pOnClicouListener) {
        onClicou = pOnClicouListener;
    }

    public EToggleButton(Context context) {
        super(context);
        mctx = context;
        thisInstance = this;
        m_on_res = R.drawable.scanner_on_64;
        m_off_res = R.drawable.scanner_off_64;
        Init();
    }

    public EToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mctx = context;
        thisInstance = this;

        initAttributes(context, attrs);
        Init();
    }

    public EToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mctx = context;
        thisInstance = this;

        initAttributes(context, attrs);
        Init();
    }

    private void initAttributes(final Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EToggleButton);
        try {
            // Styleable index 1 holds the on image and index 0 the off image.
            m_on_res = a.getResourceId(1, R.drawable.scanner_on_64);
            m_off_res = a.getResourceId(0, R.drawable.scanner_off_64);
        }
        finally {
            a.recycle();
        }
    }

    private void Init() {
        setImagens();

        thisInstance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 - m_Status swaps 0 and 1, so the listener sees the new state.
                m_Status = 1 - m_Status;
                setImagens();
                if(thisInstance.onClicou != null) thisInstance.onClicou.onClicou();
            }
        });

    }

    public void e_setImg(int on, int off) {
        m_on_res = on;
        m_off_res = off;
        setImagens();
    }

    private void setImagens() {
        if(m_Status == 0) {
            thisInstance.setImageResource(m_off_res);
        }
        else {
            thisInstance.setImageResource(m_on_res);
        }
    }

    /**
     * Sets the state without a click. With chama_click true, the listener runs as if clicked,
     * after the image is updated.
     */
    public void e_setChecked(boolean checked, boolean chama_click) {
        if(checked) {
            m_Status = 1;
        }
        else {
            m_Status = 0;
        }
        setImagens();
        if(chama_click) if(thisInstance.onClicou != null) thisInstance.onClicou.onClicou();
    }

    public boolean e_isChecked() {
        if(m_Status == 1) return true;
        else return false;
    }

    @Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Touch-mode focus stays off even when enabled, so a tap clicks without first taking
		// focus.
		if(enabled) {
		    setAlpha(1);
		    setClickable(true);
		    setFocusable(true);
		    setFocusableInTouchMode(false);
		}
		else {
            setAlpha((float) 0.5);
            setClickable(false);
            setFocusable(false);
            setFocusableInTouchMode(false);
		}
		invalidate();
	}

}
