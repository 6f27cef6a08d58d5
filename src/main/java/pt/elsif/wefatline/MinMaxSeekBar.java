/*
 * Compound control that shows a caption above a SeekBar, with an optional edit button on the
 * right. The SeekBar's 0-based progress is offset by m_min, so the public getter and setter work
 * in the range min to max. The caption, made of prefix, value and suffix, is rewritten on every
 * progress change. The edit button opens a dialog with a numeric field, and OK or the keyboard
 * action writes the entered value back through _setValue. Because m_withedit is false, the button
 * is created but left GONE.
 */
package pt.elsif.wefatline;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class MinMaxSeekBar extends RelativeLayout {
	TextView m_cap;
	SeekBar m_seek;
	Dialog m_dlgEdit;
	EBotao butEdit;
	MinMaxSeekBar thisInstance;
	
    private OnMinMaxSeekBarChangeListener onMinMaxSeekBarChangeListener=null;
	RelativeLayout.LayoutParams lp;
	Context m_ctx;
	/**
	 * m_min is added to the SeekBar progress and m_amplitude (max minus min) becomes the SeekBar
	 * max. For example, min 10 and max 60 give amplitude 50.
	 */
	int m_min=0, m_amplitude=100, m_textSize=0;
	String m_textoPre="", m_textoPost="";
	String m_dialog_title="Editar:";
	/**
	 * m_bigscr is set during Init. m_withedit is read only once in Init to decide whether the edit
	 * button is visible.
	 */
	boolean m_bigscr=true, m_withedit=false;
	
	public MinMaxSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx=context;
		Init();
	}	
	
	public MinMaxSeekBar(Context context) {
		super(context);
		m_ctx=context;
		Init();
	}
	
    public interface OnMinMaxSeekBarChangeListener
    {
    	void onStartTrackingTouch(SeekBar mSeek);
    	void onStopTrackingTouch(SeekBar mSeek);
    	void onMinMaxSeekProgressChanged(SeekBar mSeek,int progress, boolean fromUser);
    }
    
    public void setOnMinMaxSeekBarChangeListener(OnMinMaxSeekBarChangeListener listener)
    {
    	this.onMinMaxSeekBarChangeListener=listener;
    }
    

    /**
     * Needs Init to have built m_cap. In the layout editor m_cap is null and this call would
     * throw.
     */
    public void _setTextSize(int textSize){
    	m_cap.setTextSize(textSize);
    }

    /**
     * Example: _setMinMax(10,60) sets m_min to 10 and the seek max to 50, so progress 0..50 maps
     * to 10..60. The current progress is not moved, so the reported value shifts with the new min,
     * and the caption is not rewritten here.
     */
    public void _setMinMax(int min, int max){
    	m_min=min;
    	m_amplitude=max-m_min;
    	m_seek.setMax(m_amplitude);
    }

    public void _setEditDialogTitle(String title){
    	m_dialog_title=title;
    }

    /**
     * When m_cap does not exist yet, the new texts only appear at the next value change.
     */
    public void _setTexto(String pre, String post){
    	m_textoPre=pre;    	
    	m_textoPost=post;    	
    	if (m_cap!=null) atualizaCaption();
    }

    private void atualizaCaption(){
    	// The value comes through _getValue, so the offset is applied. For example, prefix "Qtd",
    	// suffix "un", progress 5 and min 10 give "Qtd 15 un".
    	m_cap.setText(m_textoPre+" "+_getValue()+" "+m_textoPost);
    }
        
	/**
	 * The children are disabled explicitly because ViewGroup.setEnabled does not pass the state
	 * down to child views.
	 */
	public void setEnabled(boolean enabled)  {	
		m_seek.setEnabled(enabled);
		butEdit.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	
    /**
     * Example: min 10 and value 25 give progress 15. Out-of-range values are clamped by SeekBar to
     * 0..max. The caption is refreshed here because setProgress does not report a change when the
     * progress already equals the target.
     */
    public void _setValue(int value){
    	value=value-m_min;
    	m_seek.setProgress(value);
    	atualizaCaption();
    }

    public int _getValue(){
    	return m_seek.getProgress()+m_min;
    }
    
    private void Init(){
    	
    	// In the layout editor only a placeholder button is added. m_cap, m_seek and butEdit stay
    	// null there.
    	if (isInEditMode()){
    		Button a = new Button(m_ctx);
    		a.setText("MinMaxSeekBar "+this.getId()+" "+this.getTag());
	    	addView(a, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
	    	return;
    	}
		
		thisInstance=this;

    	// The assignment inside the condition stores the big-display result in m_bigscr and sets
    	// the caption text size to 25 or 15.
    	if(m_bigscr=Funcoes.boolean_IsBigDisplay())
			m_textSize=25;
		else
			m_textSize=15;
    	
		// Unique ids let the later RelativeLayout rules (LEFT_OF, BELOW) refer to the caption and
		// the button.
		ViewID ids= new ViewID();		

		lp= new  RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		setLayoutParams(lp);
		setGravity(Gravity.CENTER_VERTICAL);

		m_cap= new TextView(m_ctx);
		m_cap.setId(ids.getUniqueId());
		m_cap.setTextSize(m_textSize);
		
		
		// These first params are replaced further down, once butEdit exists and its id can be
		// referenced.
		lp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.setMargins(0,15, 0, 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(m_cap, lp);

		m_seek=new SeekBar(m_ctx);
		m_seek.setMax(m_amplitude);
		lp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,50);
		
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(m_seek, lp);
		
		this.butEdit= new EBotao(m_ctx);
		butEdit.setId(ids.getUniqueId());
		butEdit.setBackgroundColor(0X00000000);
		if(m_bigscr) 
			butEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_64,0,0,0);
		else
			butEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_64,0,0,0);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		if(!m_bigscr) lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.setMargins(0, 10, 0, 0);
		if(!m_withedit){
			butEdit.setVisibility(View.GONE);
		} else {
			butEdit.setVisibility(View.VISIBLE);
		}
		addView(butEdit, lp);
		
		// Final seek params place it left of the edit button and below the caption, replacing the
		// ALIGN_PARENT_BOTTOM params given to addView.
		lp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,40);
		lp.addRule(RelativeLayout.LEFT_OF, butEdit.getId());
		lp.addRule(RelativeLayout.BELOW, m_cap.getId());
		lp.setMargins(0,15, 0, 40);
		m_seek.setLayoutParams(lp);
		
		lp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.LEFT_OF, butEdit.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.setMargins(0,15, 0, 0);
		m_cap.setLayoutParams(lp);
		

		// Changes made from code also pass through here, so the caption stays in step with
		// _setValue as well as with touches.
		this.m_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				 if (onMinMaxSeekBarChangeListener!=null) {// pode ser null, pode nem estar assign...
					 onMinMaxSeekBarChangeListener.onStopTrackingTouch(seekBar);
				 }

			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				 if (onMinMaxSeekBarChangeListener!=null) {// pode ser null, pode nem estar assign...
					 onMinMaxSeekBarChangeListener.onStartTrackingTouch(seekBar);
				 }
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Converts progress back to the public range. For example, progress 15 with min 10
				// gives 25 for both the caption and the listener.
				int newprog=progress+m_min;
				m_cap.setText(m_textoPre+" "+newprog+" "+m_textoPost);
				 if (onMinMaxSeekBarChangeListener!=null) {// pode ser null, pode nem estar assign...
					 onMinMaxSeekBarChangeListener.onMinMaxSeekProgressChanged(seekBar, newprog, fromUser);
				 }

				
			}
		});
		

  		this.butEdit.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				// A new dialog is built on every click. m_dlgEdit is overwritten, so OK and Cancel
				// dismiss the most recently opened one.
				m_dlgEdit = new Dialog(m_ctx);
				m_dlgEdit.setTitle(m_dialog_title);

				LinearLayout ll = new LinearLayout(m_ctx);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setGravity(Gravity.CENTER_VERTICAL);

				// The editor starts at the current value with zero decimals.
				final EValor vl = new EValor(m_ctx);
				vl.e_setAlertValue(false);
				vl.e_setNumDec(0);
				vl.e_setValor(_getValue());
				vl.setTextSize(22);
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				ll.addView(vl, lparams);
				
				
				LinearLayout lb = new LinearLayout(m_ctx);
				lb.setOrientation(LinearLayout.HORIZONTAL);
				lb.setGravity(Gravity.CENTER_VERTICAL);
				final Button bo = new Button(m_ctx);
				bo.setText("OK");
				bo.setTextSize(20);
				bo.setHeight(75);
				lb.addView(bo, new LinearLayout.LayoutParams(160,LayoutParams.MATCH_PARENT));
				bo.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						// The entered value is truncated to int and then offset and clamped by
						// _setValue. For example, 99 with min 10 and max 60 ends as 60.
						_setValue((int)vl.e_getValor());
						Funcoes.void_FechaTeclado(m_ctx,vl);
						m_dlgEdit.dismiss();
					}
				});

				Button bc = new Button(m_ctx);
				bc.setText("Cancelar");
				bc.setTextSize(20);
				bc.setHeight(75);
				lb.addView(bc, new LinearLayout.LayoutParams(160,LayoutParams.MATCH_PARENT));
				bc.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						Funcoes.void_FechaTeclado(m_ctx,vl);
						m_dlgEdit.dismiss();
					}
				});
				
				lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				
				lparams.setMargins(0, 20, 0, 20);
				
				ll.addView(lb, lparams);
				
				// a ação do teclado confirma o valor como o botão OK
				vl.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		            @Override
		            public boolean onEditorAction(TextView actView, int actId, KeyEvent keyevent) {
							// Any editor action acts as OK. Returning false lets the default
							// handling continue.
							bo.performClick(); 
							return false;
		            }
		        });			
				m_dlgEdit.addContentView(ll,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

				m_dlgEdit.show();
				
				// The keyboard is requested after show() so that the numeric field can receive
				// typing at once.
				Funcoes.void_MostraTeclado(m_ctx);
			}
		});
  		
  		// Init ends with progress 0, which equals m_min, so the caption is written once before any
  		// user input.
  		_setValue(m_min);
    }
    

	
}
