/*
 * Builds and shows modal dialogs from one shared alert_dlg layout: a one-button info alert, a row
 * of equally wide buttons, and list-based single or multiple selection with OK and cancel buttons.
 * Each e_Show method fills the title and message views, appends its own buttons to the layout's
 * button row and wires each click to report through the one onClicouListener and then dismiss.
 * Each e_Show method ends by calling show(). Text sizes and the listener must be set before the
 * e_Show call, because the views read them while being built.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

public class EAlert extends EDialog 
{ 
	/**
	 * A single callback serves all dialog kinds. pos is the 1-based button number for button
	 * alerts, 0 for OK in the selection dialogs, and 1 for cancel in the single-selection one.
	 * caption and selec_id carry the chosen key in single selection, selec_ids carries the
	 * ";"-joined checked keys in multiple selection, and tag is handed back as given.
	 */
	public interface onClicouListener { void Clicou(Context ctx, int pos, String caption, String selec_id, String selec_ids, Object tag); }

	EAlert thisInstance;
    Context ctx;

	private float	  m_textsize;
	/**
	 * The constructor overwrites these three initial sizes, so only setter calls made after
	 * construction change them.
	 */
	private float	  m_titulo_textsize = 30;
	private boolean   mDoVibraSounds = true;
	private float	  m_msg_textsize = 20;
	private float	  m_but_textsize = MainMod.ctrls_textsize_default();

	private String	  mselkey="";
	private String	  mseltext="";


	LinearLayout lo_buts;
	LinearLayout lo_chk;
	/**
	 * 1-based number for the next button built by the multi-button alert, reset at the start of
	 * each build so a button's tag matches its position.
	 */
	int m_index_botoes = 1;

    /**
     * While this is null, every button only dismisses the dialog.
     */
    private onClicouListener onClicou = null;    

	private String mTit = "";
	private String mMsg = "";

	public void setDoVibraSounds(boolean mDoVibraSounds) {this.mDoVibraSounds = mDoVibraSounds;}
	public boolean getDoVibraSounds() {return this.mDoVibraSounds;}

	public void e_setCancelable(boolean m)   {
		setCancelable(m);
	}
	
	public void setM_titulo_textsize(float textsize) {
		this.m_titulo_textsize = textsize;
	}
	
	public void setM_msg_textsize(float textsize) {
		this.m_msg_textsize = textsize;
	}
	
	public void setM_but_textsize(float textsize) {
		this.m_but_textsize = textsize;
	}
	
    public void setOnClicouListener(onClicouListener o) {
    	onClicou = o;
	}

	/**
	 * Buttons and toasts use the passed context when it is an EActivity. Any other context makes
	 * the cast throw, and the most recently opened activity is used instead.
	 */
	public EAlert(final Context ctx_) 
	{ 
		super(ctx_); 

		e_DO_setLayout(false);
		// A back press does not close the dialog, so it ends through one of its buttons unless
		// e_setCancelable(true) is called.
		setCancelable(false);
		
		this.thisInstance = this;
		
		try {
			final EActivity ctx = (EActivity) ctx_;
			this.ctx = ctx;
		} catch (Exception e) {
			this.ctx = MainMod.Last_OpenedActivity;
		}
		
		m_index_botoes = 1;
		
		this.setContentView(R.layout.alert_dlg); 
		WindowManager.LayoutParams layoutParams;
		
		
		// The final width is a fraction of the screen width in pixels. For example, 1080 px with a
		// fraction of 0.9 gives 972 px; the MATCH_PARENT value is replaced on the next line.
		int screen_w = ctx_.getResources().getDisplayMetrics().widthPixels; 
		layoutParams = this.getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT; 
		layoutParams.width = (int) (screen_w * MainMod.dlg_width_perc()); 
		this.getWindow().setAttributes(layoutParams);
		
		// Sizes are kept in pixels and converted to sp when applied. The title is 5 sp larger than
		// the default control size, and buttons are 5 sp smaller.
		m_textsize = MainMod.ctrls_textsize_default();
		m_titulo_textsize = MainMod.ctrls_textsize_default() + Funcoes.sp_to_pixel(ctx_, 5);
		m_msg_textsize = MainMod.ctrls_textsize_default();
		m_but_textsize = MainMod.ctrls_textsize_default() - Funcoes.sp_to_pixel(ctx_, 5);
		
	}

	/**
	 * Shows the title, the centred message and one button. A click reports pos 1 with the given
	 * tag.
	 */
	public void e_ShowInfoAlert(String tit, String msg, String but, Object tag)
	{
		mTit=tit;
		mMsg=msg;
		if (mTit.equals("Atenção"))
			mMsg.equals(".");

		
		e_set_cor_grad_fim(Color.WHITE);
		
		lo_buts = findViewById(R.id.login_lo_buts);
		
		ETextView ecaption = findViewById(R.id.alert_titulo);        
		ecaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(ctx,m_titulo_textsize));
		ecaption.setText(tit);
		
		ETextView emsg = findViewById(R.id.alert_msg);
		emsg.setText(msg);
		emsg.setGravity(Gravity.CENTER_HORIZONTAL);
		emsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(ctx,m_msg_textsize));
		
		EBotao btn = new EBotao(ctx); 
		btn.setId(View.generateViewId());
		btn.setMinimumWidth(200);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(ctx,MainMod.ctrls_textsize_default()));
		btn.setTextColor(MainMod.ctrls_cor_textcolor_default());
		// The icon looked up from the caption is drawn above the button text.
		btn.setCompoundDrawablesWithIntrinsicBounds( 0, MainMod.getImagemFromCaption(but), 0, 0);
		btn.e_set_encremento_tsize(5);
		lo_buts.addView(btn, LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
		
		btn.setText(but);
		
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				if (onClicou != null) onClicou.Clicou(ctx, 1, "", "", "", tag);
				dismiss();
			}
		});
		
		show();
	}
	
	@Override
	public void dismiss()
	{
		if (mTit.equals("Atenção"))
			mMsg.equals(".");

		super.dismiss();
	}
	
	/**
	 * Adds one button per caption in the order given. A click reports the button's 1-based
	 * position, so "Ok", "Cancelar" report 1 and 2.
	 */
	public void e_ShowMultiButtonAlert(String tit, String msg, Object tag, String...  buts)
	{
		e_set_cor_grad_fim(Color.WHITE);
		lo_buts = findViewById(R.id.login_lo_buts);
		
		TextView caption = findViewById(R.id.alert_titulo);
		caption.setText(tit);
		caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(ctx,m_titulo_textsize));
		
		TextView emsg = findViewById(R.id.alert_msg);
		emsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(ctx,m_msg_textsize));
		emsg.setText(msg);
		emsg.setGravity(Gravity.CENTER_HORIZONTAL);
		
		m_index_botoes = 1;
		
		// each button gets an equal share of the row width
		float pws = 1.0f / buts.length;
		
		for(String but: buts)
		{	
			EBotao btn = new EBotao(ctx); 
			btn.setId(View.generateViewId());
			btn.setMinimumWidth(250);
			// The position is stored on the view so the shared click code can read it back.
			btn.setTag(Integer.valueOf(m_index_botoes));
			btn.setTextColor(MainMod.ctrls_cor_textcolor_default());
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(ctx,MainMod.ctrls_textsize_default()));
			btn.setGravity(Gravity.CENTER);
			int imagem = MainMod.getImagemFromCaption(but);
			// The icon is set only when the caption maps to a real image, so plain captions get no
			// empty space above the text.
			if (imagem!=R.drawable.vazio)
				btn.setCompoundDrawablesWithIntrinsicBounds( 0, imagem, 0, 0);
			
			// Width 0 with weight pws lets the weights split the row. For example, three captions
			// get a third each, minus 10 px margins on both sides.
			LayoutParams lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, pws);
			lparams.setMargins(10, 0, 10, 0);
			lo_buts.addView(btn, lparams);
			
			btn.setText(but);
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					EBotao but = (EBotao)v;

					// The tag is read from the clicked view rather than the loop variable, so each
					// handler reports its own number.
					if (onClicou != null) onClicou.Clicou(ctx, (Integer) but.getTag(), "", "", "", tag);
					dismiss();
				}
			});
			m_index_botoes++;
		}
		show();
	}	 

	/**
	 * Kept as fields because the OK and cancel handlers read the list after the dialog is built.
	 */
	ListViewManager lvwOps;
	LinearLayout lo_opt;
	/**
	 * Fills the option list from lista, whose ";"-separated entries are "key:text". Only the key
	 * before the first ":" is stored as the row value. An entry without ":" makes indexOf return
	 * -1, and substring then throws.
	 */
	private void SetListView(boolean checkb, String lista, String eselkey)
	{
		lvwOps = findViewById(R.id.lvwOps);
		lvwOps.setVisibility(View.VISIBLE);
		lvwOps.e_setCheckBoxes(checkb);
		lvwOps.e_setPermanentSelector(true);
		lvwOps.e_addColumn(new ListViewColumn("Op", "Seleção", 240, 2, 3, lista, 0, false, true));
		
		lvwOps.e_setRowHeight(50);
		lvwOps.e_setCabHeight(MainMod.config_alturacabvw);
		lvwOps.e_ShowHideCab(false);
		
		// For example, "A:Alpha;B:Beta" produces two rows with values A and B.
		String[] ops = lista.split(";");
		for (int i = 0; i < ops.length; i++) 
		{
			lvwOps.e_addItem(false);
			lvwOps.e_setColumnValue(i, "Op", ops[i].substring(0, ops[i].indexOf(":")), false);
		}
		lvwOps.e_notifyAdapter();
		
		// In checkbox mode every key in the ";" list eselkey is checked, and an empty eselkey
		// leaves all rows unchecked. Otherwise the first row equal to eselkey is selected.
		if (checkb && eselkey.length()>0) lvwOps.e_checkRecordsFromLista(eselkey, ";", "Op");
		else for (int i = 0; i < lvwOps.e_getRecordCount(); i++) 
			if (lvwOps.e_getStringColumnValue(i, "Op").equals(eselkey)) { lvwOps.e_setSelectedItemIndex(i); break; }

	}
	
	/**
	 * OK reports pos 0 with the checked keys joined by ";" in selec_ids. Cancel dismisses without
	 * calling the listener.
	 */
	public void e_ShowMultiSelDialog(String titulo, String butOK, String butCancel, final String lista, String eselkey, final Object tag)
	{
		e_set_cor_grad_fim(Color.WHITE);
		lo_buts = findViewById(R.id.login_lo_buts);

		TextView caption = findViewById(R.id.alert_titulo);
		caption.setText(titulo);
		TextView emsg = findViewById(R.id.alert_msg);
		emsg.setVisibility(View.GONE);

		lo_chk = findViewById(R.id.login_lo_chk);
		SetListView(true, lista, eselkey);
		
		m_index_botoes = 1;
		
		EBotao btnok = new EBotao(ctx); 
		btnok.setId(View.generateViewId());
		btnok.setMinimumWidth(200);
		btnok.setTextColor(MainMod.ctrls_cor_textcolor_default());
		btnok.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(ctx,MainMod.ctrls_textsize_default()));
		btnok.setText(butOK);
		btnok.setCompoundDrawablesWithIntrinsicBounds( 0, MainMod.getImagemFromCaption(butOK), 0, 0);
		
		LayoutParams lparamsok = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparamsok.setMargins(0, 0, 10, 0);
		lo_buts.addView(btnok, lparamsok);
		btnok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				String ops = lvwOps.e_getListaFromCheckedRecords("Op", ";", "");

				if (onClicou != null) onClicou.Clicou(ctx, 0, "", "", ops, tag);
				dismiss();
			}
		});

		EBotao btncancel = new EBotao(ctx); 
		btncancel.setId(View.generateViewId());
		btncancel.setMinimumWidth(200);
		btncancel.setTextColor(MainMod.ctrls_cor_textcolor_default());
		btncancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(ctx,MainMod.ctrls_textsize_default()));
		btncancel.setText(butCancel);
		btncancel.setCompoundDrawablesWithIntrinsicBounds( 0, MainMod.getImagemFromCaption(butCancel), 0, 0);
		LayoutParams lparamscancel = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparamscancel.setMargins(0, 0, 10, 0);
		lo_buts.addView(btncancel, lparamscancel);
		btncancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				dismiss();
			}
		});
		show();
	}
	
	/**
	 * Single-choice list with OK and cancel buttons, each taking half the button row.
	 */
	public void e_ShowSingleSelDialog(String titulo, String butOK, String butCancel, final String lista, String eselkey, final Object tag)
	{
		e_set_cor_grad_fim(Color.WHITE);
		lo_buts = findViewById(R.id.login_lo_buts);

		TextView caption = findViewById(R.id.alert_titulo);
		caption.setText(titulo);
		caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(ctx,m_titulo_textsize));
		TextView emsg = findViewById(R.id.alert_msg);
		emsg.setVisibility(View.GONE);
		emsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(ctx,m_msg_textsize));

		lo_opt = findViewById(R.id.login_lo_opts);
		SetListView(false, lista, eselkey);
		
		EBotao btnok = new EBotao(ctx); 
		btnok.setId(View.generateViewId());
		btnok.setMinimumWidth(200);
		btnok.setTextColor(MainMod.ctrls_cor_textcolor_default());
		btnok.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(ctx,MainMod.ctrls_textsize_default()));
		btnok.setText(butOK);
		btnok.setCompoundDrawablesWithIntrinsicBounds( 0, MainMod.getImagemFromCaption(butOK), 0, 0);
		
		LayoutParams lparamsok = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
		lparamsok.setMargins(10, 0, 10, 0);
		lo_buts.addView(btnok, lparamsok);
		btnok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// With no row selected, OK shows a toast and returns, so the dialog stays open
				// until a choice is made or cancel is pressed.
				if (lvwOps.e_getSelectedRecordIndex() < 0) {
					Toast.makeText(ctx, "Não selecionou nenhuma opção", Toast.LENGTH_SHORT).show();
					return;
				}

				// caption gets the selected row's key, and selec_id gets the value that
				// Funcoes.string_eselChave derives from that key and lista.
				if (onClicou != null) onClicou.Clicou(ctx, 0, lvwOps.e_getStringColumnValue("Op"), Funcoes.string_eselChave(lvwOps.e_getStringColumnValue("Op"), lista), "", tag);
				dismiss();
			}
		});

		EBotao btncancel = new EBotao(ctx); 
		btncancel.setId(View.generateViewId());
		btncancel.setMinimumWidth(200);
		btncancel.setTextColor(MainMod.ctrls_cor_textcolor_default());
		btncancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(ctx,MainMod.ctrls_textsize_default()));
		btncancel.setText(butCancel);
		btncancel.setCompoundDrawablesWithIntrinsicBounds( 0, MainMod.getImagemFromCaption(butCancel), 0, 0);

		LayoutParams lparamscancel = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
		lparamscancel.setMargins(0, 0, 10, 0);
		lo_buts.addView(btncancel, lparamscancel);
		btncancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Cancel also calls the listener, with pos 1 and the same fields as OK.
				if (onClicou != null) onClicou.Clicou(ctx, 1, lvwOps.e_getStringColumnValue("Op"), Funcoes.string_eselChave(lvwOps.e_getStringColumnValue("Op"), lista), "", tag);
				dismiss();
			}
		});

		show();
	}

	/**
	 * "Ok" reports pos 1 and "Cancelar" reports pos 2, with a null tag.
	 */
	public void e_ShowOkCancelAlert(String tit, String msg)
	{ 
		e_ShowMultiButtonAlert(tit, msg, null, "Ok", "Cancelar");
	}
	
    @Override
    public void  show() 
    {
       super.show();
       
       // Every e_Show method ends here, so the failure vibration/sound plays on each display
       // unless setDoVibraSounds(false) was called before. It uses the last opened activity, not
       // ctx.
       if (mDoVibraSounds)
       	VibraSounds.Play_Fail(MainMod.Last_OpenedActivity);
    }
	
}
