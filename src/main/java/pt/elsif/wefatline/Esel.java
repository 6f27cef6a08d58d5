/*
 * Custom LinearLayout that shows the current choice on a button. When the button is tapped it
 * opens a dialog listing key/value records, and picking a row stores it as the selection, writes
 * it on the button and calls the registered onClicouListener. Records come either from a delimited
 * string split by e_setLista or from e_add, and all of them live in m_recs, which the dialog
 * adapter reads directly. Style values come from XML attributes or MainMod defaults; they are
 * applied to the button in Init and to the dialog each time it is built. Init creates the button,
 * so methods that touch it, such as e_clear, e_setTextSize and setEnabled, need Init to have run
 * outside edit mode.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Esel extends LinearLayout {

    public interface onClicouListener {
        void onClicou(Record record);
    }

    /**
     * Self reference used inside the anonymous listeners to reach this view's listener field.
     */
    Esel thisInstance;
    Context m_ctx;
    ListView m_listview;
    /**
     * Rebuilt by PrepareDialog on every button tap, so it is null until the first tap.
     */
    EDialog m_dialog;

    /**
     * Created only in Init, so it stays null in the layout editor, where Init returns early.
     */
    private EBotao m_but;
    LinearLayout m_layout_pagina;

    private int m_cor_sel;  // cor do item selecionado
    private int m_textcolor;  // cor do texto
    private int m_cor_normal;  // cor de fundo normal
    private int m_cor_pressed;  // cor do fundo quado pressionado
    private int m_raio;
    private int m_shape;
    private int m_cor_gra_ini;
    private int m_cor_grad_fim;
    GradientDrawable.Orientation m_grad_ori;
    private float m_textsize;  // tamanho base do texto
    private float m_encremento_tsize; // ajuste de tamanho do texto

    private float m_dialogwidth = 0.7f; // 70%

    private Esel.onClicouListener onClicou = null;
    int layout_res_base_row = 0;

    private String m_title = "";
    String m_titulo = "";

    TabelaAdapter m_adapter;

    /**
     * Null until a list is parsed, a matching key is set or a row is tapped. While it is null,
     * e_getChave and e_getTexto return "".
     */
    Record m_selected;  // linha selecionada

    /**
     * Blank separators are replaced with MainMod.Esel_SepField and MainMod.Esel_SepReg the next
     * time setLista0 runs.
     */
    private String m_sepreg = "";
    private String m_sepfield = "";


    /**
     * When true, the button and each dialog row show "[key] value", for example "[1] Armazem 1"
     * instead of "Armazem 1".
     */
    boolean m_show_key = false;

    ArrayList<Record> m_recs = new ArrayList<Record>();

    boolean m_bigscr = false;

    /**
     * Last list string given. It is null when the XML attribute was absent, which Init checks
     * before parsing.
     */
    String m_lista = "";

    public void setOnClicouListener(Esel.onClicouListener onClicou) {
        this.onClicou = onClicou;
    }



    /**
     * Constructor Esta vista é inicializada quando do setcontentview
     *
     * @param context
     * @param set
     */
    public Esel(Context context, AttributeSet set) {
        // Attributes must be read before Init, because Init parses m_lista and sizes and colours
        // the button from the fields that initAttributes fills.
        super(context, set);
        m_ctx = context;
        thisInstance=this;

        initAttributes(context, set);

        DesignView();
        Init();

    }



     /**
      * Instance built in code: every style value comes from a MainMod default and the text size
      * increment is 0. No list is parsed until e_setLista or e_add is called.
      */
     public Esel(Context context) {
        super(context);
        m_ctx = context;
        thisInstance=this;

        m_cor_sel = MainMod.ctrls_cor_backcolor_selector_default();
        m_textcolor = MainMod.ctrls_cor_textcolor_default();
        m_cor_normal = MainMod.ctrls_cor_backcolor_default();
        m_cor_pressed = MainMod.ctrls_cor_pressed_default();
        m_raio= MainMod.ctrls_raio_default();
        m_shape = MainMod.ctrls_shape_default();
        m_cor_gra_ini=MainMod.ctrls_gradiente_cor_ini_default();
        m_cor_grad_fim=MainMod.ctrls_gradiente_cor_fim_default();
        m_grad_ori = Funcoes.mapGradientOrientation(MainMod.ctrls_gradient_orientation_default());
        m_textsize= MainMod.ctrls_textsize_default();
        m_encremento_tsize=0;


        DesignView();
        Init();
    }




    /**
     * Attributes are read by index from the Esel styleable. Every colour, radius, shape, gradient
     * and size falls back to a MainMod default and the size increment falls back to 0; the list
     * and the title have no fallback and are null when absent.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // inicializar os atributos tirando partido dos atributos globais
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Esel);
        // The recycle call in finally returns the TypedArray even if a read throws.
        try {
            m_cor_sel = array.getColor(9, MainMod.ctrls_cor_backcolor_selector_default());
            m_textcolor = array.getColor(2, MainMod.ctrls_cor_textcolor_default());
            m_cor_normal = array.getColor(0, MainMod.ctrls_cor_backcolor_default());
            m_cor_pressed = array.getColor(1, MainMod.ctrls_cor_pressed_default());
            m_raio= array.getInt(8,MainMod.ctrls_raio_default());
            m_shape = array.getInt(10,MainMod.ctrls_shape_default());
            m_lista=array.getString(7);
            m_title=array.getString(12);
            m_cor_gra_ini=array.getColor(5,MainMod.ctrls_gradiente_cor_ini_default());
            m_cor_grad_fim=array.getColor(4,MainMod.ctrls_gradiente_cor_fim_default());
            m_grad_ori = Funcoes.mapGradientOrientation(array.getInt(6, MainMod.ctrls_gradient_orientation_default()));
            m_encremento_tsize=array.getDimension(3,0);
            m_textsize=array.getDimension(11,MainMod.ctrls_textsize_default());

        } finally {
            array.recycle();
        }
    }




    /**
     * Runs only in the layout editor, where it adds a placeholder button showing the view id and
     * tag, since Init builds nothing there.
     */
    private void DesignView() {
        if (isInEditMode()) {
            Button b = new Button(m_ctx);
            b.setText("Esel " + getId() + " " + getTag());

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            addView(b, lp);  // adiciona ao layout de fundo
        }

    }





    /**
     * Appends one record without touching the selection or the button text, so a caller that wants
     * something shown must follow with e_setChave.
     */
    public void e_add(String key, String value) {
        Esel.Record record = new Esel.Record();
        record.key = key;
        record.value = value;
        m_recs.add(record);
    }

    /**
     * m_selected is left as it was, so e_getChave and e_getTexto keep returning the previous
     * record after the list is emptied.
     */
    public void e_clear() {
        m_recs.clear();
        m_but.setText("");
    }

    /**
     * Passes the current selection to the listener, which receives null when nothing has been
     * selected yet.
     */
    public void e_RaiseSelClick() {
        if (thisInstance.onClicou != null) {
            onClicou.onClicou(m_selected);  // quando se implementar na vista
        }
    }


    public void e_setDialogWidthPerc(float value) {
        m_dialogwidth = value;
    }

    /**
     * Caption da barra de título
     *
     * @param caption text for caption
     * @param show_key if show key value e.g. [1] Armazem 1 True , show; False don't show
     */
    public void e_setTitle(String caption, boolean show_key) {
        m_show_key = show_key;
        m_title = caption;
    }


    public void e_setSeparadores(String sepfield, String sepreg) {
        m_sepfield = sepfield;
        m_sepreg = sepreg;
    }



    /**
     * Splits the list first by the record separator and then splits each record by the field
     * separator; String.split treats both separators as regular expressions. Example with sepfield
     * "=" and sepreg ";": "1=A;2=B" gives records (1, A) and (2, B), selects "1" and shows "A" on
     * the button.
     */
    private void setLista0(String lista){
        m_lista = lista; //guarda a lista
        if (m_sepfield.trim().length()==0) m_sepfield = MainMod.Esel_SepField;
        if (m_sepreg.trim().length()==0) m_sepreg = MainMod.Esel_SepReg;

        // A blank list returns here before clearing, so the previous records and selection stay in
        // place, though m_lista has already been overwritten.
        if (lista.trim().length() == 0) return;
        String[] regs = lista.split(m_sepreg);
        // Reached when the string consists only of record separators, e.g. ";;" with ";", because
        // split drops trailing empty strings.
        if (regs.length == 0) return;

        // preenche a lista com valores
        if (m_recs != null)
            m_recs.clear();
        else
            m_recs = new ArrayList<Record>();
        for (int i = 0; i < regs.length; i++) {
            // An empty record yields one empty field, so "1=A;;2=B" adds a middle record whose key
            // and value are both "".
            String[] fld = regs[i].split(m_sepfield);
            Record rec = new Record();

            // fld is empty only when a record is made of field separators alone; the catch then
            // leaves key as "".
            try {
                rec.key = fld[0];
            } catch (Exception e) { // erro de indice
                e.printStackTrace();
            }

            // Fields after the second are dropped, so "1=A=x" keeps value "A".
            if (fld.length > 1)
                try {
                    rec.value = fld[1];
                } catch (Exception e) { // erro de indice
                    e.printStackTrace();
                }
            else {
                rec.value = "";  //no value defined yet!
            }

            m_recs.add(rec);
        }


        // selecciona item 0 para que ja haja um selecionado
        m_selected = m_recs.get(0);
        // m_recs is non-empty here because regs had at least one entry, so the first record is
        // always selected and shown. This needs m_but to exist.
        e_setChave(m_selected.key);

    }




    /**
     * Stores the increment and reapplies the current base size, so the button shows base plus
     * increment.
     */
    public void e_set_encremento_tsize(int value){
        m_encremento_tsize=value;
        e_setTextSize(m_textsize);
    }



    /**
     * TextView.setTextSize(float) takes the sum in sp, with no pixel conversion such as Init
     * applies.
     */
    public void e_setTextSize(float tamanho){
        m_textsize=tamanho;
        m_but.setTextSize(m_textsize+m_encremento_tsize);
    }


    /**
     * Needs m_but from Init. The button is disabled together with the layout, so taps no longer
     * open the dialog.
     */
    @Override
    public void setEnabled(boolean enabled) {
        m_but.setEnabled(enabled);
        super.setEnabled(enabled);
    }


    public void e_setLista(String lista) {
        setLista0(lista);
    }

    /**
     * The separators stay stored for later calls, because setLista0 only replaces blank ones.
     */
    public void e_setLista(String lista, String sepfld,String sepreg) {
        m_sepfield=sepfld;
        m_sepreg=sepreg;
        setLista0(lista);
    }





    /**
     * return the list string as it was set, or "" if none
     *
     * @return
     */
    public String e_GetLista() {
        // m_lista holds the last string given, even a blank one; it is null only when the XML
        // attribute was missing.
        if (m_lista == null) return "";
        return m_lista;
    }


    /**
     * Return the selected key
     *
     * @return String selected key
     */
    public String e_getChave() {
        if (m_selected != null)
            return m_selected.key;
        else
            return "";
    }


    /**
     * Return the selected value text
     *
     * @return String value text
     */
    public String e_getTexto() {
        if (m_selected != null)
            return m_selected.value;
        else
            return "";
    }

    /**
     * Selects an item from the list whose key equals the given key
     *
     * @param key
     */
    public void e_setChave(String key) {
        // Exact, case-sensitive match. With duplicate keys the first one wins, and when no key
        // matches, the previous selection is kept and shown again.
        for (Record rec : m_recs) {
            if (rec.key.equals(key)) {
                //achou registo com o código
                m_selected = rec;
                break;
            }
        }
        if (m_selected != null){
            // mostra o item seleccionado
            ShowSelected(m_selected);
        }
    }



    /**
     * Inicializa tudo
     */
    private void Init() {
        // In the layout editor the placeholder from DesignView is enough, so m_but stays null.
        if (this.isInEditMode()) return;

        m_bigscr=Funcoes.boolean_IsBigDisplay();

        ViewID idgen = new ViewID();

        m_but = new EBotao(m_ctx);
        m_but.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigate_close_32, 0);
        // Height comes from the altura_def_ctrls dimension resource; width fills the parent.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.altura_def_ctrls));

        m_but.setLayoutParams(lp);
        m_but.setId(idgen.getUniqueId());

        // Parsing needs m_but, created above, because setLista0 ends by writing the selection on
        // it. The separators are still blank here, so a list from XML always uses the MainMod
        // defaults.
        if (m_lista!=null){
           setLista0(m_lista);
        }

        // m_textsize and the increment are in pixels from getDimension, so their sum is converted
        // to sp.
        m_but.setTextSize(TypedValue.COMPLEX_UNIT_SP,Funcoes.pixel_to_sp(m_ctx,m_textsize+m_encremento_tsize));
        m_but.e_set_raio(m_raio);
        m_but.e_set_cor_normal(m_cor_normal);
        m_but.e_set_cor_pressed(m_cor_pressed);
        m_but.e_set_shape(m_shape);
        m_but.setGravity(Gravity.CENTER_VERTICAL);
        m_but.setTextColor(m_textcolor);


        addView(m_but);

        // cria evento (load) e dados
        m_but.setOnClickListener(new OnClickListener() {
            // Each tap builds a new dialog and adapter. The adapter reads m_recs itself, so
            // records added since the last tap appear.
            @Override
            public void onClick(View v) {

                m_but.setFocusable(true);
                PrepareDialog();

                m_adapter = new TabelaAdapter(m_ctx, m_recs);
                m_listview.setAdapter(m_adapter);


                // posiciona
                if (e_getChave().trim().length()!=0){
                    // Scrolls the list to the first record whose key equals the current selection;
                    // this is skipped when the selected key is blank.
                    for (int i=0;i<m_recs.size();i++){
                        if (m_recs.get(i).key.equals(e_getChave())){
                            m_listview.setSelection(i);
                            break;
                        }
                    }
                }
                
                m_dialog.show();  // show dialog
            }
        });

    }

    /**
     * Uses the same "[key] value" rule as the dialog rows.
     */
    private void ShowSelected(Record record) {
        String text;
        if (m_show_key)
            text = "[" + record.key + "] " + record.value;
        else
            text = record.value;
        m_but.setText(text);
    }




    /**
     * Builds the dialog from R.layout.eseldlg with a title, a list, a gradient background, a close
     * button and row click handling. The list selector is coloured m_cor_sel when a row is
     * selected or pressed and transparent otherwise.
     */
    private void PrepareDialog() {
         m_dialog = new EDialog(m_ctx);
        m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_dialog.setContentView(R.layout.eseldlg);

        ETextView txtTitulo_dlgEsel = (ETextView)  m_dialog.findViewById(R.id.txtTitulo);
        txtTitulo_dlgEsel.setText(m_title);

        m_listview = (ListView) m_dialog.findViewById(R.id.lvwLista);
        m_listview.setCacheColorHint(0);
        m_listview.setBackgroundColor(Color.TRANSPARENT);

        // listview seleccionador
        StateListDrawable res = new StateListDrawable();
        res.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(m_cor_sel));
        res.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(m_cor_sel));
        res.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        m_listview.setSelector(res);

        // define a tranparencia do fundo da dialog se não dá uma linha cinzenta
        Window window = m_dialog.getWindow();
        // A transparent window background leaves only the rounded gradient of the root layout
        // visible.
        if (window != null){
           window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        RelativeLayout root_dlg = (RelativeLayout) m_dialog.findViewById(R.id.dlgEsel);
        if (root_dlg != null) {
            // Two-colour gradient from m_cor_gra_ini to m_cor_grad_fim along m_grad_ori, with
            // corners rounded by m_raio.
            GradientDrawable gradientDrawable = new GradientDrawable(m_grad_ori, new int[]{
                    m_cor_gra_ini, m_cor_grad_fim
            });
            gradientDrawable.setCornerRadius(m_raio);
            root_dlg.setBackground(gradientDrawable);
        } else {
            // Handle the case where the root layout is not found
            System.err.println("Dialog root layout not found!");
        }

        ETextView titulo = m_dialog.findViewById(R.id.txtTitulo);
        if (titulo != null) {
            titulo.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            titulo.setTextColor(m_textcolor);
            titulo.setText(m_title);
        }

        // Set here because getView inflates every row from this layout.
        layout_res_base_row = R.layout.gridbase;  // layout base de cada linha da lista
        EBotao handle = (EBotao) m_dialog.findViewById(R.id.butClose);
        // The close button's top icon is looked up from its own caption text.
        handle.setCompoundDrawablesWithIntrinsicBounds(0, MainMod.getImagemFromCaption(handle.getText().toString()), 0, 0);
        handle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                m_dialog.dismiss();  // escondr dialog
            }
        });

        m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes m_recs directly, since the adapter holds the same list. The
                // dialog closes before the button and the listener are updated.
                m_selected = m_recs.get(position);
                m_dialog.dismiss();  // hide dialog
                ShowSelected(m_selected);
                if (thisInstance.onClicou != null) {
                    onClicou.onClicou(m_selected);  // quando se implementar na vista
                }
            }
        });


    }


    /**
     * adapter for getting data and then displays that in the listview.
     *
     */
    public class TabelaAdapter extends BaseAdapter {
        /**
         * Holds the list reference it is given, which is m_recs, rather than its own copy of the
         * records.
         */
        private ArrayList<Record> elements;
        private Context c;

        public TabelaAdapter(Context c, ArrayList<Record> elements) {
            this.elements = elements;
            this.c = c;

        }




        public int getCount() {
            return elements.size();
        }

        public Object getItem(int position) {
            return elements.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public void Remove(int idx) {
            notifyDataSetChanged();
        }

        /**
         * Rows are reused when Android passes one back; otherwise the gridbase layout is inflated.
         * The row must be a LinearLayout for the text view to be added to it.
         */
        public View getView(int index, View rowView, ViewGroup parent) {
            Record b_item = elements.get(index);

            // get the view object of the current row
            if (rowView == null) {
                // if row view is null, create the view hierarchy from the xml layout
                LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(layout_res_base_row, null);
            }




            //get the linear layout
            // restore the TextView in it
            ViewID iobj = new ViewID();
            // A TextView is looked up by an id from ViewID. When none is found, one is created
            // with that id and a size 2 above the button's, converted from pixels to sp, and
            // appended to the row.
            int idobj = iobj.getUniqueId();
            TextView txt = (TextView) rowView.findViewById(idobj);
            if (txt == null) {  // could not find
                txt = new TextView(m_ctx);
                txt.setId(idobj);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP,Funcoes.pixel_to_sp(m_ctx,m_textsize+m_encremento_tsize+2));
                LinearLayout ll = (LinearLayout) rowView;
                ll.addView(txt, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }

            // Layout params, gravity, text, colour and minimum height are set on every call, so
            // reused rows are refreshed too.
            LinearLayout.LayoutParams txt_lpm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            txt_lpm.setMargins(20, 0, 0, 0);
            txt.setLayoutParams(txt_lpm);

            txt.setGravity(Gravity.CENTER_VERTICAL);

            String text;
            if (m_show_key)
                text = "[" + b_item.key + "] " + b_item.value;
            else
                text = b_item.value;
            txt.setText(text);  // põe texto
            txt.setTextColor(m_textcolor);

            // altura mínima da linha
            int minh_lista = (int) MainMod.ctrls_lists_min_height();
            // Minimum row height comes from MainMod.ctrls_lists_min_height, cast to int.
            txt.setMinHeight(minh_lista);

            // return the row view.
            return rowView;
        }
    }

    /**
     * Both fields start as "", so a record built from a list never has a null key or value.
     */
    class Record {
        public String key = "";
        public String value = "";
    }


    /// métodos para pôr os atributos
    private void e_set_cor_sel(int cor) {
        // Each private setter stores one style value and then calls AplicaAttr to repaint the
        // button. The dialog takes the new values the next time PrepareDialog runs.
        m_cor_sel = cor;
        AplicaAttr();
    }



    private void e_set_cor_normal(int cor) {
        m_cor_normal = cor;
        AplicaAttr();
    }

    private void e_set_cor_pressed(int cor) {
        m_cor_pressed = cor;
        AplicaAttr();
    }

    private void e_set_textcolor(int cor){
        m_textcolor = cor;
        AplicaAttr();
    }

    private void e_set_raio(int raio){
        m_raio = raio;
        AplicaAttr();
    }

    private void e_set_shape(int shape){
        m_shape = shape;
        AplicaAttr();
    }

    private void e_set_cor_gradiente_ini(int cor){
        m_cor_gra_ini = cor;
        AplicaAttr();
    }

    private void e_set_cor_gradiente_fim(int cor){
        m_cor_grad_fim = cor;
        AplicaAttr();
    }

    private void e_set_gradient_orientation(int orientat){
        m_grad_ori = Funcoes.mapGradientOrientation(orientat);
        AplicaAttr();
    }



    /**
     * Reapplies radius, colours, shape, padding, gravity and text colour to the button in one
     * pass; m_but must already exist.
     */
    private void AplicaAttr() {
    // Define attributes para o botão
        m_but.e_set_raio(m_raio);
        m_but.e_set_cor_normal(m_cor_normal);
        m_but.e_set_cor_pressed(m_cor_pressed);
        m_but.e_set_shape(m_shape);

        m_but.setPadding(20, 5, 20,  0);
        m_but.setGravity(Gravity.CENTER_VERTICAL);
        m_but.setTextColor(m_textcolor);

    }



}
