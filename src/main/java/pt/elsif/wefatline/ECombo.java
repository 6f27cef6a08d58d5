/*
 * A composite drop-down control: a text box shows the current choice, and a button opens a dialog
 * that lists ComboRecord entries. Records come from a separator-delimited string, a supplied list,
 * e_addItem, or a database query run by CarregaCombo. All of them land in m_recs, which the
 * dialog's adapter, the key lookups and the selection all read. Picking a row sets m_selected,
 * rewrites the text box through ShowSelected and calls the onClicou listener. Styling starts from
 * MainMod defaults or XML attributes, and AplicaAttrs pushes it to the child views; those views
 * exist only after Init has inflated the layout.
 */
package pt.elsif.wefatline;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ECombo extends LinearLayout {
	private ETextBox m_txt;
	LinearLayout m_layout_pagina;
	private EBotao m_but;
	/**
	 * Row layout for the adapter; it stays 0 until PrepareDialog sets it, which always happens
	 * before an adapter is created.
	 */
	int	layout_res_base_row = 0;
	boolean m_bigscr = false;

	private String m_sepreg = "";
	private String m_sepfield = "";
	private String m_title = "";
	/**
	 * Fraction of the display width given to the dialog when it is shown.
	 */
	private float m_dialogwidth = (float) 0.7;

	private onClicouListener onClicou = null;
	/**
	 * When true, both the text box and the list rows show entries as "[key] value" instead of the
	 * value alone.
	 */
	boolean m_show_key = false;

	/**
	 * Shared by the dialog adapter, the selection lookups and the loaders; e_setData replaces it
	 * with the caller's list rather than copying it.
	 */
	ArrayList<ComboRecord> m_recs = new ArrayList<ComboRecord>();
	public interface onClicouListener
	{
		public void onClicou(ComboRecord sel);
	}

	public void setOnClicouListener(onClicouListener listener)
	{
		onClicou = listener;
	}

	TabelaAdapter m_adapter;
	ListView m_listview;
	Context m_ctx;
	Dialog m_dialog;
	/**
	 * Kept so the anonymous listeners can reach the listener field of this control.
	 */
	ECombo thisInstance;
	/**
	 * Raw list string from the XML attribute, parsed once in Init; it is null when the attribute
	 * is absent.
	 */
	String m_lista = "";

	/**
	 * Each styling setter stores its value and then reapplies every attribute through AplicaAttrs,
	 * so it needs the children that Init creates.
	 */
	public void e_set_raio(int raio)
	{
		m_raio = raio;
		AplicaAttrs();
	}
	public void e_set_cor_normal(int cor)
	{
		m_cor_normal = cor;
		AplicaAttrs();
	}
	public void e_set_cor_sel(int cor)
	{
		m_cor_sel = cor;
		AplicaAttrs();
	}
	public void e_set_shape(int shape)
	{
		m_shape = shape;
		AplicaAttrs();
	}
	public void e_set_cor_border(int cor_border)
	{
		m_cor_border = cor_border;
		AplicaAttrs();
	}
	public void e_set_border_width(int width)
	{
		m_border_width = width;
		AplicaAttrs();
	}

	private int m_cor_sel;
	private int m_textcolor;
	private int	m_cor_normal;
	private int m_cor_border;
	private int m_border_width;
	private int	m_raio;
	private int	m_shape;
	private int m_cor_gra_ini;
	private int m_cor_grad_fim;
	GradientDrawable.Orientation m_grad_ori;
	/**
	 * Tamanho do texto para o componente
	 */
	private float m_textsize;

	/**
	 * Incremento somado ao tamanho do texto.
	 */
	private float m_encremento_tsize;

	/**
	 * Focusability is mirrored onto the inner text box so the control and its editable part change
	 * together.
	 */
	@Override
	public void setFocusable (boolean on)
	{
		this.m_txt.setFocusable(on);
		super.setFocusable(on);
	}

	public void e_set_encremento_tsize(float encremento)
	{
		// This call reapplies the stored size with the new increment.
		m_encremento_tsize = encremento;
		e_setTextSize(m_textsize);
	}
	/**
	 * The visible size is the base plus the increment, for example base 14 and increment 2 give
	 * setTextSize(16) in scaled pixels.
	 */
	public void e_setTextSize(float tsize)
	{
		m_textsize = tsize;
		m_txt.setTextSize(m_textsize + m_encremento_tsize);
	}
	/**
	 * Replaces any existing input filters on the text box with a single length limit.
	 */
	public void e_setMaxLength(int i)
	{
		InputFilter filters[] = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(i);
		this.m_txt.setFilters(filters);
	}
	/**
	 * The list must hold at least one record, because its first entry becomes the selection and
	 * get(0) throws on an empty list.
	 */
	public void e_setData(ArrayList<ComboRecord> lista)
	{
		this.m_recs = lista;
		m_selected = m_recs.get(0);
		ShowSelected(m_selected);
	}
	/**
	 * Fires the listener with the current selection without opening the dialog; the selection may
	 * still be null if nothing was ever loaded.
	 */
	public void e_RaiseSelClick()
	{
		if (thisInstance.onClicou != null)
		{
			thisInstance.onClicou.onClicou(this.m_selected);
		}
	}

	public void e_setDialogWidthPerc(float percentagem)
	{
		m_dialogwidth = percentagem;
	}
	public void e_setTitle(String nome, boolean show_key)
	{
		m_show_key = show_key;
		m_title = nome;
	}
	public void e_setSeparadores(String sepfield, String sepreg)
	{
		m_sepfield = sepfield;
		m_sepreg = sepreg;
	}

	/**
	 * Code-only constructor: styling comes entirely from MainMod defaults, and the border colour
	 * starts equal to the background.
	 */
	public ECombo(Context context) {
		super(context);
		m_ctx = context;
		thisInstance = this;
		m_cor_sel = MainMod.ctrls_cor_backcolor_selector_default();
		m_textcolor = MainMod.ctrls_cor_textcolor_default();
		m_cor_normal = MainMod.ctrls_cor_backcolor_default();
		m_cor_border = m_cor_normal;
		m_border_width = MainMod.ctrls_border_width_default_cmb();
		m_raio = MainMod.ctrls_raio_default();
		m_shape = MainMod.ctrls_shape_default();
		m_cor_gra_ini = MainMod.ctrls_gradiente_cor_ini_default();
		m_cor_grad_fim = MainMod.ctrls_gradiente_cor_fim_default();
		m_grad_ori = Funcoes.mapGradientOrientation(MainMod.ctrls_gradient_orientation_default());
		m_textsize = MainMod.ctrls_textsize_default();
		m_encremento_tsize = 0;
		
		DesignView();
		Init();
	}


	/**
	 * Only in the layout editor is the layout inflated here, so the preview has something to draw;
	 * at run time Init does the inflation.
	 */
	private void DesignView()
	{
		if (isInEditMode()) {
			inflate(getContext(),R.layout.ecombo, this);       	
		}
	}

	/**
	 * XML constructor; in the layout editor it stops after the preview inflation, so no attributes
	 * are read and Init is skipped.
	 */
	public ECombo(Context context, AttributeSet attrs) {
		super(context, attrs);
        DesignView();

        if (isInEditMode()) return;
		m_ctx = context;
		thisInstance = this;
		initAttributes(context, attrs);		
		Init();
	}


	private void initAttributes(Context context, AttributeSet attrs) {
		
		// The numeric arguments below are indices into the ECombo styleable array. Each getter
		// falls back to the MainMod default when its attribute is absent.
		final TypedArray values = context.obtainStyledAttributes(attrs,
				R.styleable.ECombo);
		try
		{
			m_cor_sel = values.getColor(8, MainMod.ctrls_cor_backcolor_selector_default());
			m_textcolor = values.getColor(1, MainMod.ctrls_cor_textcolor_default());
			m_cor_normal = values.getColor(0, MainMod.ctrls_cor_backcolor_default());
			m_cor_border = m_cor_normal;
			m_border_width = MainMod.ctrls_border_width_default_cmb();
			m_raio = values.getInt(7, MainMod.ctrls_raio_default());
			m_shape = values.getInt(9, MainMod.ctrls_shape_default());
			m_lista = values.getString(6);
			m_title = values.getString(11);
			m_cor_gra_ini = values.getColor(4, MainMod.ctrls_gradiente_cor_ini_default());
			m_cor_grad_fim = values.getColor(3, MainMod.ctrls_gradiente_cor_fim_default());
			m_grad_ori = Funcoes.mapGradientOrientation(values.getInt(5, MainMod.ctrls_gradient_orientation_default()));
			m_textsize = values.getDimension(10, MainMod.ctrls_textsize_default());
			m_encremento_tsize = values.getDimension(2, 0);
		}
		finally
		{
			// Styled attribute arrays must be recycled once read, which is why the reads sit in
			// try/finally.
			values.recycle();
		}
	}
	
	private void Init()
	{
		if (isInEditMode())
		{
			return;
		}
		inflate(m_ctx,R.layout.ecombo, this);       

		new ViewID();
		// The returned value is stored in m_bigscr.
		m_bigscr = Funcoes.boolean_IsBigDisplay();

		m_txt = (ETextBox) findViewById(R.id.txt);
		m_but = (EBotao) findViewById(R.id.but);
		m_but.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_down, 0, 0, 0);

		// A list given in XML fills the records and selects the first one right away.
		if (m_lista != null) setLista0(m_lista);
		m_txt.setOnTouchListener(new OnTouchListener() {
			// Tapping selects all the text; returning false lets the text box continue its normal
			// touch handling.
			public boolean onTouch(View v, MotionEvent event) {
				m_txt.selectAll();
				return false;
			}
		});

		m_but.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				m_but.setFocusable(true);
				m_but.requestFocusFromTouch();
				// A new dialog and adapter are built on every press, so changes to colours, title,
				// width or records since the last opening all show up.
				PrepareDialog();
				m_adapter = new TabelaAdapter(m_ctx, m_recs);
				m_listview.setAdapter(m_adapter);
				m_dialog.show();
			}
		});
	}

	private void AplicaAttrs()
	{
		m_but.e_set_cor_normal(m_cor_normal);
		m_but.e_set_raio(m_raio);
		m_but.e_set_shape(m_shape);
		// Padding values are raw pixels.
		m_but.setPadding(20, 5, 25, 0);

		m_txt.e_set_cor_background(m_cor_normal);
		m_txt.e_set_cor_border(m_cor_border);
		m_txt.e_set_border_width(m_border_width);
		m_txt.e_set_raio(m_raio);
		m_txt.setTextColor(m_textcolor);
		m_txt.setTextSize(m_textsize+ m_encremento_tsize);
	}



	/* PUBLIC PROPERTIES */
	public void e_clear()
	{
		this.m_recs.clear();
	}
	public void e_addItem(String chave, String valor)
	{
		ComboRecord rec = new ComboRecord();
		rec.key = chave;
		rec.value = valor;
		this.m_recs.add(rec);
	}
	ComboRecord m_selected;

	public String e_getText()
	{
		return m_txt.getText().toString();
	}
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		m_but.setEnabled(enabled);
	}
	public void e_setLista(String lista)
	{
		setLista0(lista);
	}
	public void e_setLista(String lista, String sepfield, String sepreg)
	{
		this.m_sepfield = sepfield;
		this.m_sepreg = sepreg;
		setLista0(lista);
	}
	public String e_getChave()
	{			
		if (m_selected != null) return m_selected.key;
		else return "";
	}
	public String e_getTexto()
	{
		if (m_selected != null) return m_selected.value;
		else return "";		
	}
	/**
	 * The selection changes only on an exact key match; with no match the previous selection is
	 * shown again. A null selection makes ShowSelected throw.
	 */
	public void e_setChave(String chave_choose)
	{
		for(ComboRecord r : this.m_recs)
		{
			if (r.key.equals(chave_choose))
			{
				this.m_selected = r;
				break;
			}
		}
		ShowSelected(m_selected);
	}
	public void e_setChaveByValue(String value_to_choose)
	{
		for(ComboRecord r : this.m_recs)
		{
			// Values are compared case-insensitively by lower-casing both sides.
			if (r.value.toLowerCase().equals(value_to_choose.toLowerCase()))
			{
				this.m_selected = r;
				break;
			}
		}
		ShowSelected(m_selected);
	}

	private void setLista0(String lista)
	{
		// Blank separators fall back to the MainMod defaults and are stored, so later calls reuse
		// them.
		if (this.m_sepfield.trim().length()==0) this.m_sepfield = MainMod.Esel_SepField;
		if (this.m_sepreg.trim().length()==0)	this.m_sepreg = MainMod.Esel_SepReg;
		if (lista.trim().length()==0) return;
		// String.split treats both separators as regular expressions. With record separator "#"
		// and field separator ";", "1;Lisboa#2;Porto" gives keys 1 and 2 with values Lisboa and
		// Porto, and the first record is selected.
		String[] registos = lista.split(this.m_sepreg);
		// A string made only of record separators, such as "##", splits to an empty array and
		// leaves the existing records in place.
		if (registos.length == 0) return;
		if (this.m_recs != null) 
		{
			this.m_recs.clear();
		}
		else
		{
			this.m_recs = new ArrayList<ComboRecord>();
		}
		for(int i=0;i<registos.length;i++)	
		{			
			// Each record must contain the field separator, since campos[1] is read
			// unconditionally; any text after a second separator is ignored.
			String[] campos = registos[i].split(m_sepfield);
			ComboRecord r = new ComboRecord();
			r.key = campos[0];
			r.value = campos[1];
			this.m_recs.add(r);
		}
		m_selected = m_recs.get(0);
		ShowSelected(this.m_selected);
	}
	/**
	 * Records arrive later in onPostExecute and are appended; the current selection and the text
	 * box are not updated.
	 */
	public void e_LoadCombo(String nomebd, String sql, String nomecampo)
	{
		CarregaCombo task = new CarregaCombo(nomebd, sql, nomecampo);
		task.execute();
	}

	/**
	 * The argument must not be null; its text replaces whatever the user typed in the box.
	 */
	private void ShowSelected(ComboRecord sel)
	{
		String displayed = "";
		if (this.m_show_key)
			displayed = "[" + sel.key + "] " + sel.value;
		else
			displayed = sel.value;
		m_txt.setText(displayed);
	}
	private void PrepareDialog()
	{
		m_dialog  = new Dialog(m_ctx);
		m_dialog.setTitle(this.m_title);
		// The window title is suppressed because the title is drawn in txtTitulo; the feature
		// request has to come before setContentView.
		m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_dialog.setContentView(R.layout.ecombodlg);

		m_listview = (ListView) m_dialog.findViewById(R.id.lvwLista);
		m_listview.setCacheColorHint(Color.TRANSPARENT); 
		m_listview.setBackgroundColor(Color.TRANSPARENT);
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(m_cor_sel));
		selector.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(m_cor_sel));
		// The empty state set matches every state, so it must come after the selected and pressed
		// entries, since StateListDrawable uses the first match.
		selector.addState(new int[] { }, new ColorDrawable(Color.TRANSPARENT));
		m_listview.setSelector(selector);

		Window window = m_dialog.getWindow();
		if (window!=null)
		{
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}
		RelativeLayout layout =  (RelativeLayout)m_dialog.findViewById(R.id.dlgEcombo);
		if (layout != null)
		{				
			// The dialog background is a gradient between the two configured colours, with corners
			// rounded by the same radius as the control.
			GradientDrawable draw2 = new GradientDrawable(m_grad_ori, new int[] { m_cor_gra_ini, m_cor_grad_fim});  
			draw2.setCornerRadius(m_raio);
			layout.setBackground(draw2);
		}
		else
		{
			System.err.println("Dialog root layout not found!");
		}

		ETextView txtTitulo =  (ETextView)m_dialog.findViewById(R.id.txtTitulo);
		if (txtTitulo != null)
		{
			txtTitulo.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			txtTitulo.setTextColor(m_textcolor);
			txtTitulo.setText(m_title);
		}
		this.layout_res_base_row = R.layout.gridbase;

		m_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				// Sizing happens once the dialog is shown. On a 1080 by 1920 display with the
				// default 0.7 width, the window becomes 756 by 1728 pixels.
				WindowManager wm = (WindowManager) m_ctx.getSystemService(Context.WINDOW_SERVICE);
				Display d = wm.getDefaultDisplay(); 
				Rect rect = new Rect(0, 0, d.getWidth(), d.getHeight());  
				WindowManager.LayoutParams params = m_dialog.getWindow().getAttributes(); 
				params.height = (int)(rect.height() * 0.9F);
				params.width = (int) (rect.width() * m_dialogwidth);
				m_dialog.getWindow().setAttributes(params);
			}
		});


		EBotao close = (EBotao) m_dialog.findViewById(R.id.butClose);
		// The close button's top icon is the drawable MainMod picks for the button's caption.
		int res_img = MainMod.getImagemFromCaption(close.getText().toString());
		close.setCompoundDrawablesWithIntrinsicBounds(0, res_img, 0, 0);

		close.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				m_dialog.dismiss();
			}
		});

		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes m_recs directly, which matches because the adapter wraps
				// that same list.
				m_selected = m_recs.get(position);
				m_dialog.dismiss();
				ShowSelected(m_selected);
				// notifica o listener do utilizador da nova seleção
				if (thisInstance.onClicou != null)
				{
					thisInstance.onClicou.onClicou(m_selected);
				}
			}
		});

	}
	/**
	 * Adapter over the record list that builds one text row per record with the control's text
	 * colour, size and key display mode.
	 */
	public class TabelaAdapter extends BaseAdapter {

		private Context c;
		private ArrayList<ComboRecord> elements;
		public TabelaAdapter(Context c, ArrayList<ComboRecord> elements) {
			this.elements = elements;
			this.c = c;
		}
		public int getCount() {
			return this.elements.size();
		}
		public Object getItem(int position) {
			return this.elements.get(position);
		}
		public long getItemId(int position) {
			return position;
		} 
		/**
		 * Removes nothing from the list; it only asks the list view to redraw.
		 */
		public void Remove(int position)
		{
			notifyDataSetChanged();
		}

		@SuppressWarnings("static-access")
		public View getView(int position, View convertView, ViewGroup parent) {
			ComboRecord sel = this.elements.get(position); 
			View row = convertView;
			if (row==null)
			{
				LayoutInflater layoutInflater = (LayoutInflater)c.getSystemService(c.LAYOUT_INFLATER_SERVICE);
				row = layoutInflater.inflate(layout_res_base_row, null);
			}
			// o texto da linha é criado uma vez e reencontrado pelo id gerado
			ViewID idgen = new ViewID();
			int id = idgen.getUniqueId();
			TextView txt = (TextView) row.findViewById(id);
			if (txt==null)
			{
				txt = new TextView(m_ctx);
				txt.setId(id);
				// The control's size is treated as pixels here and converted to scaled pixels for
				// the row text.
				txt.setTextSize( TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize+ m_encremento_tsize));
				LinearLayout layout = (LinearLayout) row;
				layout.addView(txt, new LayoutParams(LayoutParams.MATCH_PARENT, -1));
			}
			// Layout params, gravity and text are set on every call because recycled rows may
			// still hold another record's content.
			LayoutParams par = new LayoutParams(LayoutParams.MATCH_PARENT, -1);
			par.setMargins(20, 0, 0, 0);
			txt.setLayoutParams(par);
			txt.setGravity(Gravity.CENTER_VERTICAL);
			String txtcaption = "";
			if (m_show_key)
			{
				txtcaption = "[" + sel.key + "] " + sel.value;
			}
			else
				txtcaption = sel.value;
			txt.setText(txtcaption);
			txt.setTextColor(m_textcolor);
			txt.setMinHeight((int)MainMod.ctrls_lists_min_height());
			return row;	
		}
	}
	/**
	 * Runs the query through the EAsyncTask methods: doInBackground gathers one column into
	 * m_vals, and onPostExecute adds each value as both key and text.
	 */
	class CarregaCombo  extends EAsyncTask<Void, Void, Void> {
		String m_dbname;
		String m_sql;
		String m_field;
		ArrayList<String> m_vals = new ArrayList<String>();
		
		public CarregaCombo(String dbname, String sql, String field) 
		{	
			m_dbname = dbname; m_sql =sql; m_field = field;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			for (String v : m_vals) e_addItem(v, v);
			// The adapter exists only if the dialog has been opened; notifying it refreshes an
			// open list.
			if (m_adapter != null) m_adapter.notifyDataSetChanged();
		}
		@Override
		protected Void doInBackground(Void... params) {
			DB_Empresa db = new DB_Empresa(m_ctx, m_dbname);
			try
			{
				db.open();
				Cursor rs = db.rawQuery_COLLATE(m_sql, null);
				if (rs != null)
				{
					try
					{
						while(rs.moveToNext())
						{
							String v = FuncoesDB.cs(rs, m_field);
							m_vals.add(v);
						}
					}
					finally
					{
						rs.close();
					}
				}
			}
			catch (Exception ex)
			{}
			finally
			{
				// The database is closed only if it is still open, whether or not the query
				// succeeded.
				if (db.Database().isOpen()) db.close();
			}
			return null;
		}
	}



}
