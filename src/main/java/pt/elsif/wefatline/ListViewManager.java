/*
 * Shows the rows of an SQL query as a scrollable grid: a header strip of column buttons above a
 * ListView, both inside one horizontal scroll view. Callers describe the grid with ListViewColumn
 * objects, pick a database by name and set a query, then call e_Load. e_Load reads every row on a
 * background task into Record objects that hold one Field per column, in column order, and
 * attaches a fresh adapter when it finishes. The adapter builds each row view from the columns and
 * from the Record's flags and colors, while idMap maps record IDs to list positions so ID-based
 * calls can find their row. Selection, checkboxes, sorting by header taps and per-row colors all
 * work on that shared record list, and listeners report clicks, checks, and the start and end of a
 * load.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;

public class ListViewManager extends LinearLayout {

    /**
     * Sort direction codes passed to e_Sort. CompareRecValue only tests for lvwSort_Ascending, so
     * any other value, including the 1 that header taps pass, sorts descending.
     */
    public static int lvwSort_Descending = -1;
    public static int lvwSort_Ascending = 0;
	/**
	 * Tag (field name) of the header last tapped for sorting. A tap on a different header resets
	 * sortorder to 1 so that column starts ascending.
	 */
	private String mLastSort ="";
    private final Context mctx;
    /**
     * Set in Init only when the context is an EActivity, where it is used to hook resume events.
     */
    private EActivity act;

    public void setOnLongListClickListener(onListLongClickListener listener) {
        this.onLongClicou = listener;
    }

    private onListLongClickListener onLongClicou = null;

    /**
     * When true, onItemClick reports the click through RaiseClicou about 150 ms later instead of
     * at once.
     */
    private boolean mWaitSelect = false;
    public void e_SetWaitSelect(boolean val){
        mWaitSelect = val;
    }

    public void setOnCreatedRowListener(onCreatedRowListener listener) {
        this.onCreatedRow = listener;
    }

    private onCreatedRowListener onCreatedRow = null;

    /**
     * Null while no adapter is attached, for example between LoadListView.onPreExecute and
     * onPostExecute. Methods that notify without a null check need it set.
     */
    private lvwManAdapter madapter = null;

    public void setOnListClickListener(onListClickListener listener) {
        this.onClicou = listener;
    }
    public void setOnCheckListener(onListCheckListener listener) {
        this.onCheck = listener;
    }

    private onListClickListener onClicou = null;

    private onListCheckListener onCheck = null;

    private onContextMenuExecuted mOnContextMenuExecuted = null;

    public void setOnContextMenuExecuted(onContextMenuExecuted listener) {
        mOnContextMenuExecuted = listener;
    }

    private int m_raio;
    /**
     * These four colors are the defaults that each Record copies when it is constructed, so rows
     * built earlier keep their own values after these change.
     */
    private int m_backcolor;
    private int m_textcolor;
    private int m_backcolorsel;
    private int m_textcolorsel;
    /**
     * Header text size in pixels from the attributes; getButtonForCab converts it back to sp.
     */
    private float cabtextsize;

    private HorizontalScrollView hs;
    private LinearLayout loCab;
    private LinearLayout loParent;
    private EPicBotao butNextPage;
    private EPicBotao butPrevPage;
    private EPicBotao butLastPage;
    private EPicBotao butFirstPage;
    private ListView lvw;
    /**
     * Current or last load task; e_Load checks its status so a second load does not start while
     * one runs.
     */
    LoadListView at_loadlvw;
    private LinearLayout loPager;
    private ETextView txRecs;
    /**
     * Sort arrow icons, tinted with cabtextcolor in Init and shown on the header of the sorted
     * column.
     */
    private Drawable sortAscendingDrw;
    private Drawable sortDescendingDrw;

    /**
     * Rows in display order. Each Record's lFields has one Field per entry of columns, at the same
     * index, and every lookup by column name goes through getColIndex to reach that index.
     */
    private ArrayList<Record> mrecs = new ArrayList<Record>();
    private final ArrayList<Record> mrecs_temp = new ArrayList<>();
    private final ArrayList<Record> pagerrecs_temp = new ArrayList<>();
    /**
     * Maps recordID to the row's index in mrecs. ReindexMap rebuilds it after inserts, removals
     * and sorts; if two records share an ID, the later index wins.
     */
    private final Hashtable<Long, Integer> idMap = new Hashtable<>();
    /**
     * Header height in sp. It is only read in Init when the header is laid out, so changing it
     * later does not resize an existing header.
     */
    private int cabHeight = MainMod.config_alturacabvw;
    /**
     * Column definitions in display order. The index here is also the index into every Record's
     * lFields and, plus one, the view ID of that column's text view in a row.
     */
    public final ArrayList<ListViewColumn> columns = new ArrayList<>();
    private String dbName;
    private String sqlStatement = "";
    private String[] sqlWherepars = null;
    /**
     * WRAP_CONTENT lets rows size to their text. Any other value is a fixed row height in sp,
     * converted to pixels in getView and in e_setHeightBasedOnNumRecords_itemHeight.
     */
    private int rowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * -1 leaves row text at the ETextView default; initAttributes replaces it with the attribute
     * value or the app default.
     */
    private float textSize = -1;
    private boolean textBold = false;
    private boolean textBoldOnSelect = false;
    /**
     * Whether rows get a leading checkbox button; it also gates reading fieldForCheckBox during a
     * load.
     */
    private boolean checkBoxes = false;
    private int cabbackcolor = MainMod.ctrls_cor_backcolor_listviewcab();
    private int cabtextcolor = MainMod.ctrls_cor_forecolor_listviewcab();
    private int backcolor = MainMod.ctrls_cor_backcolor_default();
    private int textcolor = MainMod.ctrls_cor_textcolor_default();
    private boolean hideselection = false;
    private Bitmap imgChecked = null;
    private Bitmap imgUnchecked = null;
    /**
     * Query column whose value becomes each Record's recordID. An empty name makes e_LoadLvw_Sync
     * use the current time in milliseconds instead.
     */
    private String fieldForRecordID = "NumRegisto";
    /**
     * Query column read as the initial checked state, where only 1 counts as checked. It is used
     * only when it is non-blank and checkBoxes is on.
     */
    private String fieldForCheckBox = "";
    /**
     * -1 means no selection. _clearAndSelect and e_setSelectedRecordIndex set both of these fields
     * together.
     */
    private int selectedRecordIndex = -1;
    private long selectedRecordID = -1;

    /**
     * Option key preselected in the selection dialog; it starts empty and is set to "1" on first
     * use.
     */
    private String mLastKeyAlert ="";
    /**
     * Header taps sort only while this is true; e_Sort also sets it.
     */
    private boolean sorted = false;
    private String sortkey = "";
    /**
     * Order last passed to e_Sort. Header taps pass 1 minus this value, so repeated taps on one
     * header alternate between 0 (ascending) and 1 (descending).
     */
    private int sortorder = 1;
    /**
     * When true, rows show the selected-record colors on a rounded background. When false, rows
     * use their normal text color and no background is set for selection.
     */
    private boolean m_permanentselector = true;

    /**
     * Optional external progress bar; while it is visible, checkbox taps and the select-all header
     * button are ignored.
     */
    private ProgressBar mPgBar = null;

    public void setOnLoadFinishedListener(onLoadFinishedListener listener) {
        this.onLoad = listener;
    }

    public void setOnLoadStartedListener(onLoadStartedListener listener) {
        this.onLoadStarted = listener;
    }

    private onLoadFinishedListener onLoad;
    private onLoadStartedListener onLoadStarted;

    /**
     * Stops the select-all button from opening a second selection dialog until the first one
     * reports a button.
     */
    private boolean mInverteDialogShown=false;

    public void setProgressBar(ProgressBar value){
        mPgBar = value;
    }

    /**
     * Reads the styled attributes by index from R.styleable.ListViewManager, falling back to
     * MainMod defaults. The TypedArray is recycled in finally even if a read throws.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.ListViewManager);
        try {
            m_raio = attrsArray.getInt(5, MainMod.ctrls_raio_default());
            m_backcolor = attrsArray.getColor(1, MainMod.ctrls_cor_textcolor_default());
            m_textcolor = attrsArray.getColor(4, MainMod.ctrls_cor_backcolor_default());
            m_backcolorsel = attrsArray.getColor(0, MainMod.ctrls_listview_cor_backcolor_default());
            m_textcolorsel = attrsArray.getColor(3, MainMod.ctrls_listview_cor_textcolor_default());
            cabtextsize = attrsArray.getDimension(2, MainMod.ctrls_listview_cabtextsize_default());
            textSize = attrsArray.getDimension(6, MainMod.ctrls_textsize_default());
        } finally {
            attrsArray.recycle();
        }
    }

    /**
     * Creates the adapter once and attaches it; calling this again reuses the same adapter.
     */
    public void e_InitAdapter(){
        if(madapter==null){
            madapter = new lvwManAdapter();
        }
        lvw.setAdapter(madapter);
        lvw.setNestedScrollingEnabled(true);
    }
    /**
     * Detaches the adapter. Notifying methods that don't check for null must not run until an
     * adapter is attached again.
     */
    public void e_DestroyAdapter(){
        if(madapter!=null){
            madapter = null;
            lvw.setAdapter(null);
        }
    }

    /**
     * Attaches a new adapter first if none exists, so this also works after e_DestroyAdapter or
     * before a load has finished.
     */
    public void e_notifyAdapter(){
        if(madapter==null){
            madapter = new lvwManAdapter();
            lvw.setAdapter(madapter);
        }
        madapter.notifyDataSetChanged();
    }
    
    /**
     * Re-reads one row from the database and writes its column values back into the record at pos.
     * A filter on NumRegisto is appended to sqlStatement: with needWhere true it is joined with
     * "and", otherwise a Where clause is added. For example, sqlStatement "SELECT * FROM T WHERE
     * A=1", needWhere true and record ID 42 give "SELECT * FROM T WHERE A=1 and NumRegisto=42".
     * The query runs with null parameters.
     */
    public void e_update1RecordFromDataSource(final int pos, final boolean needWhere){
        long recId = e_getRecIdFromIndex(pos);
        Cursor cc;
        String sql = "";

        sql = sqlStatement;

        DB_Config dbx=null;
        DB_Empresa dbe=null;
        DB_Transf dbt=null;

        if(needWhere) sql += " and NumRegisto=" + recId;
        else sql += " Where NumRegisto=" + recId;

        // Chooses the database by case-insensitive name: the config database, the company
        // database, or else a DB_Transf opened with dbName. The close step below repeats the same
        // test, so the database that was opened is the one that gets closed.
        if (dbName.toLowerCase().equals(MainMod.DB_ConfigName.toLowerCase())) {
            dbx = new DB_Config(mctx, MainMod.DB_ConfigName);
            dbx.open();
            cc = dbx.rawQuery_COLLATE(sql, null);
        } else if (dbName.toLowerCase().equals(MainMod.DB_EmpresaName.toLowerCase())) {
            dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            dbe.open();
            cc = dbe.rawQuery_COLLATE(sql, null);
        } else {
            dbt = new DB_Transf(mctx, dbName);
            dbt.open();
            cc = dbt.rawQuery_COLLATE(sql, null);
        }

        if (cc != null){
            if (cc.moveToFirst()){
                // Each value goes through e_setColumnValue, which also rebuilds the display text
                // and notifies the adapter once per column.
                for (int i = 0; i < columns.size(); i++){
                    ListViewColumn colm = columns.get(i);
                    // String, Date and Lista formats are read as text, Double as double, Integer as int
                    if ((colm.fieldFormat == ListViewColumn.Format_String)||(colm.fieldFormat == ListViewColumn.Format_Date)||(colm.fieldFormat == ListViewColumn.Format_Lista)) {
                        e_setColumnValue(pos, columns.get(i).fieldName, cc.getString(cc.getColumnIndex(colm.fieldName)));
                    } else if (colm.fieldFormat == ListViewColumn.Format_Double) {
                        e_setColumnValue(pos, columns.get(i).fieldName, cc.getDouble(cc.getColumnIndex(colm.fieldName)));
                    } else if (colm.fieldFormat == ListViewColumn.Format_Integer) {
                        e_setColumnValue(pos, columns.get(i).fieldName, cc.getInt(cc.getColumnIndex(colm.fieldName)));
                    }
                }
            }

            cc.close();
        }

        if (dbName.toLowerCase().equals(MainMod.DB_ConfigName.toLowerCase())) {
            dbx.close();
        } else if (dbName.toLowerCase().equals(MainMod.DB_EmpresaName.toLowerCase())) {
            dbe.close();
        } else {
            dbt.close();
        }

    }
    public void e_ShowHideCab(boolean mostra){
        if (mostra){
            loCab.setVisibility(View.VISIBLE);
        } else {
            loCab.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the fKey values of checked records, putting Divisor before each one. Two checked
     * values A and B with Divisor ";" and an excluirLista containing neither give ";A;B". A value
     * is skipped when excluirLista contains it as a substring.
     */
    public String e_getListaFromCheckedRecords(String fKey, String Divisor, String excluirLista){
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < mrecs.size(); i++){
            if (e_getItemChecked(i)){
                if(!excluirLista.contains(e_getStringColumnValue(i,fKey))){
                    sb.append(Divisor).append(e_getStringColumnValue(i,fKey));
                }
            }
        }

        return sb.toString();
    }

    /**
     * Checks every record whose fKey text occurs as a substring of lista. Here the column is
     * matched by exact field name, unlike getColIndex. e_setItemChecked raises no onCheck event
     * and does not notify the adapter.
     */
    public void e_checkRecordsFromLista(String lista, String Divisor, String fKey){
        for (int j = 0; j < mrecs.size(); j++){
            for (int i = 0; i < columns.size(); i++){
                if (columns.get(i).fieldName.equals(fKey)){
                    if (lista.contains(mrecs.get(j).lFields.get(i).StringValue)){
                        e_setItemChecked(j,true);
                    }
                }
            }
        }
    }

    /**
     * Delegates to Funcoes to size the ListView from its children.
     */
    public void e_setHeightBasedOnNumRecords(){
        Funcoes.void_setListViewHeightBasedOnChildren(lvw);
    }

    /**
     * With a fixed rowHeight the height is computed directly: the number of rows times the row
     * height in pixels, plus one divider between each pair. With 5 records, rows of h pixels and a
     * 2-pixel divider, that is 5h + 8. WRAP_CONTENT rows fall back to measuring the children.
     */
    public void e_setHeightBasedOnNumRecords_itemHeight(){
        if (rowHeight == ViewGroup.LayoutParams.WRAP_CONTENT){
            e_setHeightBasedOnNumRecords();
        } else {
            ViewGroup.LayoutParams params = lvw.getLayoutParams();

            int h = Funcoes.sp_to_pixel(mctx, rowHeight);
            int div = lvw.getDividerHeight();

            int itemshei = (h * mrecs.size()) + (div * (mrecs.size() - 1));
            lvw.setLayoutParams(new LayoutParams(params.width, itemshei));
        }
    }

    public void e_setPermanentSelector(boolean newval){
        m_permanentselector = newval;
    }

    public int e_getCabHeight(){
        return cabHeight;
    }
    public void e_setCabHeight(int newval){
        cabHeight = newval;
    }

    public String e_getDbName(){
        return dbName;
    }
    /**
     * Matched case-insensitively against the config and company database names; any other name
     * opens a DB_Transf of that name.
     */
    public void e_setDbName(String newval){
        dbName = newval;
    }

    /**
     * The query that e_LoadLvw_Sync runs with sqlWherepars as bind arguments;
     * e_update1RecordFromDataSource appends a NumRegisto filter to it.
     */
    public String e_getSQLStatement(){
        return sqlStatement;
    }
    public void e_setSQLStatement(String newval){
        sqlStatement = newval;
    }

    /**
     * Bind arguments for sqlStatement in e_LoadLvw_Sync. e_update1RecordFromDataSource does not
     * pass them.
     */
    public void e_setSQLWherePars(String[] newval){
        sqlWherepars = newval;
    }
    public String[] e_getSQLWherePars(){
        return sqlWherepars;
    }

    public int e_getRowHeight(){
        return rowHeight;
    }
    /**
     * Read when getView inflates a new row view. Rows already built keep their height until a
     * fresh adapter replaces them.
     */
    public void e_setRowHeight(int newval){
        rowHeight = newval;
    }

    public float e_getTextSize(){
        return textSize;
    }
    public void e_setTextSize(float newval){
        textSize = newval;
    }

    public boolean e_getTextBold(){ return textBold; }
    public void e_setTextBold(boolean newval){ textBold = newval; }

    public boolean e_getTextBoldOnSelect(){ return textBoldOnSelect; }
    public void e_setTextBoldOnSelect(boolean newval){ textBoldOnSelect = newval; }

    public boolean e_getCheckBoxes(){
        return checkBoxes;
    }
    /**
     * Loads the default checkbox images on the first call, because getView sizes the checkbox
     * button from imgChecked. Only a change from off to on rebuilds the header: it is cleared, the
     * select-all button is added first, then one label per current column. Turning checkboxes off
     * leaves the header as it is. Set this before e_Load so the load reads fieldForCheckBox and
     * the new adapter's rows get the button.
     */
    public void e_setCheckBoxes(boolean newval){
        if (imgChecked == null){
            imgChecked = BitmapFactory.decodeResource(mctx.getResources(), R.drawable.checkbox_64);
        }
        if (imgUnchecked == null){
            imgUnchecked = BitmapFactory.decodeResource(mctx.getResources(), R.drawable.checkbox_unchecked_64);
        }

        if ((checkBoxes==false)&&(newval==true)){
            loCab.removeAllViews();
            EBotao butSelTodos = getButtonForCab("S", ViewGroup.LayoutParams.WRAP_CONTENT,0, false, 5,5, mctx.getColor(android.R.color.transparent), 2, "");
            butSelTodos.setMinimumWidth(imgChecked.getWidth());
            butSelTodos.setOnClickListener(new View.OnClickListener() {
                // Does nothing when there are no rows, while the progress bar is visible, or while
                // its dialog is already open.
                public void onClick(View v) {

                    if (mrecs.size() == 0) {
                        return;
                    }

                    if (mPgBar!=null){
                        if (mPgBar.getVisibility()==View.VISIBLE) return;
                    }

                    if (mInverteDialogShown) return;

                    // The dialog needs an Activity. If mctx is not one, the cast throws and the
                    // last opened activity from MainMod is used instead.
                    Activity act;
                    try{
                        act= (Activity)mctx;
                    } catch (Exception ignored){
                        act = MainMod.Last_OpenedActivity;
                    }
                    EAlert edlg = new EAlert(act);
                    edlg.setDoVibraSounds(false);
                    edlg.setOnClicouListener(new EAlert.onClicouListener() {

                        @Override
                        public void Clicou (Context context,int idButton, String selValue, String optTextCod, String optText, Object extraParams) {

                            // Reset before anything else, so the next tap can open the dialog
                            // again whichever button closed it.
                            mInverteDialogShown=false;

                            // Only button 0 applies the choice: option 1 inverts every check, 2
                            // checks all rows and 3 clears all. The option number is then passed
                            // to mOnContextMenuExecuted.
                            if (idButton == 0) {

                                if (selValue.equals("1")) e_checkInverte();
                                else if (selValue.equals("2")) e_checkTodos(true);
                                else if (selValue.equals("3")) e_checkTodos(false);

                                if (mOnContextMenuExecuted!=null){
                                    int itemSelected = Integer.valueOf(selValue);
                                    mOnContextMenuExecuted.onContextMenuExecuted(itemSelected);
                                }

                            }
                        }
                    });

                    String[] ops= new String[]{"1:Inverter Selec\u00e7\u00e3o;2:Ligar Todos;3:Desligar Todos;"};
                    if (mLastKeyAlert.equals("")) {
                        mLastKeyAlert = "1";
                    }
                    edlg.e_ShowSingleSelDialog("Op\u00e7\u00f5es de Selec\u00e7\u00e3o:","Ok","Cancelar",ops[0],"1",mLastKeyAlert);

                    // Set after the dialog is shown, so a second tap before a button is chosen
                    // returns early.
                    mInverteDialogShown=true;

                }
            });
            loCab.addView(butSelTodos);
            for (int i = 0; i < columns.size(); i++) {
                AddLabelToCab(columns.get(i));
            }

        }
        checkBoxes = newval;
    }

    public Bitmap e_getImgChecked(){
        return imgChecked;
    }
    public void e_setImgChecked(Bitmap newval){
        imgChecked = newval;
    }

    public Bitmap e_getImgUnchecked(){
        return imgUnchecked;
    }
    public void e_setImgUnchecked(Bitmap newval){
        imgUnchecked = newval;
    }

    public int e_getCabBackColor(){ return cabbackcolor; }
    public void e_setCabBackColor(int newval){
        cabbackcolor = newval;
    }

    public int e_getCabTextColor(){
        return cabtextcolor;
    }
    public void e_setCabTextColor(int newval){
        cabtextcolor = newval;
    }

    public int e_getBackColor(){
        return backcolor;
    }
    public void e_setBackColor(int newval){
        backcolor = newval;
    }

    public int e_getTextColor(){ return textcolor; }
    public void e_setTextcolor(int newval){
        textcolor = newval;
    }

    public boolean e_getHideSelection(){
        return hideselection;
    }
    public void e_setHideSelection(boolean newval){
        hideselection = newval;
    }

    public ListView e_getListView(){
        return lvw;
    }

    public String e_getFieldForRecordID(){
        return fieldForRecordID;
    }

    public void e_setFieldForRecordID(String newval){
        fieldForRecordID = newval;
    }

    public void e_SetFieldForCheckbox(String newval){
        fieldForCheckBox = newval;
    }

    public String e_getFieldForCheckBox(){
        return fieldForCheckBox;
    }

    public int e_getSelectedRecordIndex(){ return selectedRecordIndex; }

    /**
     * Moves the selection flag from the old index to newval without raising onListClick or
     * notifying the adapter. newval must be a valid index; a negative or too-large value throws
     * from mrecs.get.
     */
    public void e_setSelectedRecordIndex(int newval){

        if (selectedRecordIndex != -1){
            mrecs.get(selectedRecordIndex).isSelectedItem=false;
        }

        mrecs.get(newval).isSelectedItem=true;
        selectedRecordIndex = newval;
        selectedRecordID = mrecs.get(newval).recordID;
    }

    public long e_getSelectedRecordID(){
        return selectedRecordID;
    }

    /**
     * Acts only when a record is already selected, and then selects the row that idMap gives for
     * newval. An ID missing from idMap makes the unboxing of the null lookup throw.
     */
    public void e_setSelectedRecordID(long newval){

        if (selectedRecordID != -1){
            int idx = idMap.get(newval);

            mrecs.get(selectedRecordIndex).isSelectedItem=false;

            e_setSelectedRecordIndex(idx);
        }

    }

    /**
     * Selects idx through ClearAndSelect, which raises onListClick, then scrolls the ListView to
     * the selected index.
     */
    public void e_setSelectedItemIndex(int idx){
        ClearAndSelect(idx);
        moveToSelectedItem();
    }

    /**
     * Like e_setSelectedItemIndex but without scrolling; raise decides whether onListClick fires.
     */
    public void e_setSelectedItemIndex_NoScroll(int idx, boolean raise){
        ClearAndSelect(idx,raise);
    }

    public void e_setSelectedItemIndex(int idx, boolean raise){
        ClearAndSelect(idx,raise);
        moveToSelectedItem();
    }

    /**
     * An unknown id maps to -1. Every selection flag is then cleared and onListClick may fire with
     * -1, but the selected index and ID keep their old values, so the scroll goes to the old
     * index.
     */
    public void e_setSelectedItemId(long id){
        ClearAndSelect(getPositionFromID(id));
        moveToSelectedItem();
    }

    public boolean e_getSorted(){ return sorted; }

    public void e_setSorted(boolean newval){
        sorted = newval;
    }

    public String e_getSortkey(){
        return sortkey;
    }
    public void e_setSortkey(String newval){
        sortkey = newval;
    }

    public int e_getSortOrder(){ return sortorder; }
    public void e_setSortOrder(int newval){
        sortorder = newval;
    }

    public int e_getRecordCount(){
        return mrecs.size();
    }

    public int e_getCheckedCount(){
        int count=0;
        for (int i=0; i<mrecs.size();i++){
            if (mrecs.get(i).isItemChecked) count++;
        }
        return count;
    }

    public Object e_getRecordTag(int idx){
        return mrecs.get(idx).tag;
    }

    public void e_setTag(Object value, int idx){
        mrecs.get(idx).tag = value;
    }

    /**
     * Adds the column to the definitions and its button to the header. Records already loaded have
     * no Field for it, so add columns before e_Load, or reload afterwards.
     */
    public void e_addColumn(ListViewColumn novo){
        columns.add(novo);
        AddLabelToCab(novo);
    }

    /**
     * Removes all definitions and header buttons, including the select-all button when checkboxes
     * are on.
     */
    public void e_clearColumns(){
        columns.clear();
        loCab.removeAllViews();
    }

    /**
     * Starts a background load unless one is already running; otherwise a new LoadListView
     * replaces the previous task.
     */
    public void e_Load(){
        if (at_loadlvw!=null){
            if (at_loadlvw.getStatus() == EAsyncTask.Status.RUNNING) {
                return;
            }
        }
        at_loadlvw= new LoadListView();
        at_loadlvw.execute();
    }
    
    /**
     * Adds an empty record with one Field per column. pos -1 appends it and writes its index into
     * idMap directly. Any other pos inserts it there and rebuilds idMap, because later rows shift.
     * Both paths return the new row's index: appending to 3 records returns 3, and inserting at 1
     * returns 1. With show true the adapter is notified, so it must be attached.
     */
    public int e_addItem(long id, int pos, boolean show){

        // id 0 asks CreateNewRecord for a time-based ID.
        Record reg = CreateNewRecord(id);

        if (pos == -1){
            mrecs.add(reg);
            pos = mrecs.size();
            idMap.put(reg.recordID, pos-1);
        } else {
            mrecs.add(pos, reg);
            ReindexMap();
            pos++;
        }

        if (show) madapter.notifyDataSetChanged();

        return pos-1;
    }

    public int e_addItem(){
        return e_addItem(0,-1,true);
    }

    public int e_addItem(boolean notify){
        return e_addItem(0,-1,notify);
    }

    public int e_addItemWithId(long id){
        return e_addItem(id, -1,true);
    }

    public int e_addItem(long id, int pos){
        return e_addItem(id, pos, true);
    }

    public int e_addItemWidthPosition(int pos){
        return e_addItem(0, pos,true);
    }

    public void e_setColumnValue(int pos, String fKey, Object novoValor){
        _setColumnValue0(pos, fKey, novoValor, true);
    }

    public void e_setColumnValue(int pos, String fKey, Object novoValor, boolean notify){
        _setColumnValue0(pos,fKey,novoValor, notify);
    }

    /**
     * Stores novoValor in the Field slot that matches its runtime type (String, Double, Integer or
     * Long; other types are not stored), then rebuilds displayValue from the slot that the
     * column's format reads. The value must therefore be passed as that format's Java type, such
     * as a Double for Format_Double or an Integer for Format_Integer. For a Format_Double column
     * with fieldNumDec 2, passing 3.14159 sets DoubleValue and sets displayValue to
     * Funcoes.string_FDNum(3.14159, 2).
     */
    private void _setColumnValue0(int pos, String fKey, Object novoValor, boolean notify){
        int idx = getColIndex(fKey);
        double db;
        int it;
        long lg;

        // getColIndex returns columns.size() for an unknown key, so unknown columns are skipped
        // entirely, including the notify.
        if (idx < columns.size()){
            try{

                if (novoValor instanceof String){
                    mrecs.get(pos).lFields.get(idx).StringValue = (String) novoValor;
                } else if (novoValor instanceof Double){
                    db = (double)novoValor;
                    mrecs.get(pos).lFields.get(idx).DoubleValue = db;
                } else if (novoValor instanceof Integer){
                    it = (int)novoValor;
                    mrecs.get(pos).lFields.get(idx).IntValue = it;
                } else if (novoValor instanceof Long){
                    lg = (long)novoValor;
                    mrecs.get(pos).lFields.get(idx).LongValue = lg;
                }

                if (columns.get(idx).fieldFormat == ListViewColumn.Format_String){
                    mrecs.get(pos).lFields.get(idx).displayValue = mrecs.get(pos).lFields.get(idx).StringValue.replace("\r\n","\n");
                } else if (columns.get(idx).fieldFormat == ListViewColumn.Format_Date){
                    mrecs.get(pos).lFields.get(idx).displayValue = Funcoes.string_gData(mrecs.get(pos).lFields.get(idx).StringValue);
                } else if (columns.get(idx).fieldFormat == ListViewColumn.Format_Integer){
                    mrecs.get(pos).lFields.get(idx).displayValue = String.valueOf(mrecs.get(pos).lFields.get(idx).IntValue);
                } else if (columns.get(idx).fieldFormat == ListViewColumn.Format_Long){
                    mrecs.get(pos).lFields.get(idx).displayValue = String.valueOf(mrecs.get(pos).lFields.get(idx).LongValue);
                } else if (columns.get(idx).fieldFormat == ListViewColumn.Format_Double){
                    mrecs.get(pos).lFields.get(idx).displayValue = Funcoes.string_FDNum(mrecs.get(pos).lFields.get(idx).DoubleValue, columns.get(idx).fieldNumDec);
                } else if (columns.get(idx).fieldFormat == ListViewColumn.Format_Lista){
                    mrecs.get(pos).lFields.get(idx).displayValue = Funcoes.string_eselChave(mrecs.get(pos).lFields.get(idx).StringValue, columns.get(idx).fieldLista);
                }

            } catch (Exception ex){
                ex.printStackTrace();
            }
            // Notifies even when storing failed, as long as the column exists.
            if (notify) madapter.notifyDataSetChanged();
        }

    }

    /**
     * Bold is read only when getView inflates a fresh row view, and this call triggers no refresh.
     */
    public void e_setBold(int pos, String fKey, boolean newval){
        int idx = getColIndex(fKey);
        if (idx < columns.size()){
            try{
                mrecs.get(pos).lFields.get(idx).Bold = newval;
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public void e_setColumnValueByRecId(long id, String fKey, Object novoValor){
        try{
            int pos = getPositionFromID(id);
            e_setColumnValue(pos, fKey, novoValor);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns false for an out-of-range pos instead of throwing.
     */
    public boolean e_getItemChecked(int pos){
        try{
            return mrecs.get(pos).isItemChecked;
        } catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    public int e_getItemForeColor(int pos){
        try{
            return mrecs.get(pos).getForeColor();
        } catch (Exception ex){
            ex.printStackTrace();
            return 0;
        }
    }

    public int e_getItemBackColor(int pos){
        try{
            return mrecs.get(pos).getBackColor();
        } catch (Exception ex){
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the checked flag at the id's position; an unknown id gives position -1 and so false.
     */
    public boolean e_getItemCheckedByRecId(long id, String fKey){
        int pos = getPositionFromID(id);
        return e_getItemChecked(pos);
    }

    public void e_setItemChecked(int pos, boolean isChecked){
        _setItemChecked0(pos, isChecked,false);
    }

    public void e_setItemChecked(int pos, boolean isChecked, boolean raise){
        _setItemChecked0(pos, isChecked,raise);
    }

    /**
     * Sets the flag without notifying the adapter. An invalid pos is logged and nothing is raised.
     * With raise true, onCheck gets the position, its record ID and the new state.
     */
    private void _setItemChecked0(int pos, boolean isChecked, boolean raise){
        try{
            mrecs.get(pos).isItemChecked = isChecked;
        } catch (Exception ex){
            ex.printStackTrace();
            return;
        }

        if (raise){
            if (onCheck != null){
                onCheck.onListCheck(pos, e_getRecIdFromIndex(pos), isChecked);
            }
        }
    }

    /**
     * Changes only the row's normal colors; its selected colors stay as they were copied at
     * creation.
     */
    public void e_setItemColors(int backColor, int foreColor, int pos, boolean notify){
        try{
            mrecs.get(pos).setColors(backColor, foreColor);
            if (notify){
                madapter.notifyDataSetChanged();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void e_setItemCheckedByRecId(long id, boolean isChecked){
        int pos = getPositionFromID(id);
        e_setItemChecked(pos,isChecked);
    }

    /**
     * Uses the selected index. With no selection (-1) the lookup fails and null is returned.
     */
    public String e_getStringColumnValue(String fKey){
        return e_getStringColumnValue(e_getSelectedRecordIndex(),fKey);
    }

    public String e_getStringColumnValue(int line, String fKey){
        try{
            return mrecs.get(line).lFields.get(getColIndex(fKey)).StringValue;
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    public String e_getStringColumnValueByRecId(long id, String fKey){
        int pos = getPositionFromID(id);
        return e_getStringColumnValue(pos,fKey);
    }

    public int e_getIntColumnValue(String fKey){
        return e_getIntColumnValue(e_getSelectedRecordIndex(), fKey);
    }

    /**
     * Integer.MIN_VALUE marks a missing row or column.
     */
    public int e_getIntColumnValue(int line, String fKey){
        try{
            return mrecs.get(line).lFields.get(getColIndex(fKey)).IntValue;
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return Integer.MIN_VALUE;
    }

    public long e_getLongColumnValue(int line, String fKey){
        try{
            return mrecs.get(line).lFields.get(getColIndex(fKey)).LongValue;
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return Long.MIN_VALUE;
    }

    public double e_getDoubleColumnValueByRecId(long id, String fKey){
        int line = getPositionFromID(id);
        return e_getDoubleColumnValue(line,fKey);
    }

    public double e_getDoubleColumnValue(String fKey){
        return e_getDoubleColumnValue(e_getSelectedRecordIndex(),fKey);
    }

    /**
     * Double.MIN_VALUE, the smallest positive double, marks a missing row or column.
     */
    public double e_getDoubleColumnValue(int line, String fKey){
        try{
            return mrecs.get(line).lFields.get(getColIndex(fKey)).DoubleValue;
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return Double.MIN_VALUE;
    }

    public int e_getIntColumnValueByRecId(long id, String fKey){
        int line = getPositionFromID(id);
        return e_getIntColumnValue(line,fKey);
    }

    public long e_getLongColumnValueByRecId(long id, String fKey){
        int line = getPositionFromID(id);
        return e_getLongColumnValue(line,fKey);
    }

    public int e_getIndexFromRecId(long id){
        return getPositionFromID(id);
    }

    /**
     * Returns -1 for an index outside mrecs.
     */
    public long e_getRecIdFromIndex(int pos){
        try{
            return mrecs.get(pos).recordID;
        } catch (Exception ex){
            return -1;
        }
    }

    /**
     * Removes the single record with this ID. An unknown ID makes the unboxing of the null lookup
     * throw, and nothing happens.
     */
    public void e_clearRecordByID(long id){
        try {
            int pos = idMap.get(id);
            e_clearRecords(pos);
        } catch (Exception ignored){}
    }

    /**
     * Clears the sort icons from the header, then removes every record through the whole-range
     * path.
     */
    public void e_clearRecords(){
        e_DefineCab(true);
        e_clearRecords(0, mrecs.size());
    }

    /**
     * Removes only the record at pos, because the range below is inclusive.
     */
    public void e_clearRecords(int pos){
        e_clearRecords(pos,pos);
    }

    /**
     * Removes records pos1 to pos2 inclusive. The full range 0..size clears the list and the map
     * outright. Otherwise rows are removed from pos2 down to pos1 so the indices still to delete
     * don't shift. The map is then rebuilt, and the selection follows the previously selected ID
     * to its new index, or is cleared when that record is gone. Both reselect calls raise
     * onListClick when a listener is set, with -1 and -1 in the cleared case.
     */
    public void e_clearRecords(int pos1, int pos2){

        if ((pos1==0)&&(pos2==mrecs.size())){
            mrecs.clear();
            idMap.clear();
        } else {
            for (int i = pos2; i >= pos1; i--){
                try{
                    mrecs.remove(i);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            ReindexMap();

            if (idMap.containsKey(selectedRecordID)){
                ClearAndSelect(idMap.get(selectedRecordID));
            } else {
                ClearAndSelect(-1);
            }
        }

        if (madapter!=null){
            madapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorts mrecs in place by the column named campoChave and remembers the key and order. The key
     * must name a column; otherwise getColIndex returns columns.size() and CompareRecValue's
     * constructor fails on columns.get. After sorting, the map is rebuilt and selectedRecordIndex
     * follows selectedRecordID. If that ID is not in the map, the old index is kept. The adapter
     * must be attached for the notify.
     */
    public void e_Sort(String campoChave, int order){

        sorted = true;
        sortkey = campoChave;
        sortorder = order;

        int orderby = -1;
        int colIndex = getColIndex(campoChave);

        orderby = order;
        Collections.sort(mrecs, new CompareRecValue(orderby, colIndex));

        ReindexMap();

        try{
            selectedRecordIndex = idMap.get(selectedRecordID);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        madapter.notifyDataSetChanged();

        // Scrolls so the selected row stays on screen after its position has changed.
        e_ensureVisible(selectedRecordIndex);

    }

    /**
     * Scrolls only for indexes from 2 up that exist in the list. An index above the first visible
     * row becomes the top row. An index at or below the last visible row is moved near the bottom:
     * with rows 10 to 19 visible and idx 25, setSelection(25 + 1 - 9) = 17 puts row 17 at the top
     * so row 25 is in view.
     */
    public void e_ensureVisible(int idx) {

        if (lvw==null) return;

        if ((idx>1)&&(idx < lvw.getCount())) {
            int iFirstPos = lvw.getFirstVisiblePosition();
            int iLastPos  = lvw.getLastVisiblePosition();
            if (idx < iFirstPos) {
                lvw.setSelection(idx);
            } else if (idx >= iLastPos) {
                lvw.setSelection(idx+1-(iLastPos-iFirstPos));
            }
        }
    }

    /**
     * Puts the selected index at the top of the list.
     */
    private void moveToSelectedItem(){
        lvw.setSelection(selectedRecordIndex);
    }

    /**
     * Matches trimmed field names case-insensitively; the first matching column wins.
     */
    private int getColIndex(String key){

        String cap;

        cap = key.toLowerCase().trim();

        int i = 0;

        // returns columns.size() when no column matches
        for (i = 0; (i < columns.size()) && (!(columns.get(i).fieldName.trim().toLowerCase().equals(cap))); i++){ }

        return i;

    }

    /**
     * A missing id makes Hashtable.get return null, and unboxing that null throws, so the catch
     * maps any unknown id to -1.
     */
    private int getPositionFromID(long id){
        try{
            return idMap.get(id);
        } catch (Exception ex){
            return -1;
        }
    }

    /**
     * Reports a checkbox change with the row position, its recordID and the new state.
     */
    public interface onListCheckListener {
        void onListCheck(int position, long recid, boolean newval);
    }

    public interface onListClickListener {
        void onListClick(int position, long recid);
    }

    public interface onListLongClickListener {
        void onListLongClick(int position, long recid);
    }

    /**
     * Called at the end of every getView bind with the row view, after values and colors are
     * applied, so the listener's changes to the row take precedence.
     */
    public interface onCreatedRowListener {
        void onCreatedRow(Context ctx, View thisView, int pos);
    }

    /**
     * numRecs is the record count after the load.
     */
    public interface onLoadFinishedListener {
        void onLoadFinished(int numRecs);
    }

    public interface onLoadStartedListener {
        void onLoadStarted();
    }

    /**
     * Receives the option number chosen in the select-all dialog: 1, 2 or 3.
     */
    public interface onContextMenuExecuted {
        void onContextMenuExecuted(int Tag);
    }

    /**
     * Binds mrecs to row views. A row's layout is built when its view is inflated, from the
     * columns, checkBoxes and rowHeight at that moment, and recycled views keep that layout.
     * Changes to those settings therefore need a fresh adapter, as LoadListView.onPostExecute
     * creates. Every bind then updates the text, the colors and the checkbox image.
     */
    private class lvwManAdapter extends BaseAdapter {

        GradientDrawable transpDrw = null;
        public lvwManAdapter(){
            transpDrw = new GradientDrawable();
            transpDrw.setColor(Color.TRANSPARENT);
            transpDrw.setCornerRadius(MainMod.ctrls_raio_default());
        }
        @Override
        public int getCount() {
            return mrecs.size();
        }

        @Override
        public Object getItem(int position) {
            return mrecs.get(position);
        }

        /**
         * Uses recordID as the item ID, so AdapterView callbacks receive it as their id argument.
         */
        @Override
        public long getItemId(int position) {
            return mrecs.get(position).recordID;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup group) {
            View vi = convertView;
            try{

                LinearLayout parent;

                if (convertView == null) {

                    LayoutInflater vinf = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    vi = vinf.inflate(R.layout.gridbase, null);

                    LinearLayout parentt = (LinearLayout)vi.findViewById(R.id.gridbaseparent);
                    // A fixed rowHeight is in sp and converted to pixels; WRAP_CONTENT lets the
                    // row follow its tallest cell.
                    if (rowHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        parentt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Funcoes.sp_to_pixel(mctx, rowHeight)));
                    } else {
                        parentt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }

                    parent = (LinearLayout)vi.findViewById(R.id.gridbase_layoutprincipal);
                    parent.setBackground(null);

                    // The checkbox button gets view ID 0 and each column's text view gets its
                    // index plus one. The bind code below finds them by these IDs.
                    if (checkBoxes == true) {

                        EPicBotao but = new EPicBotao(mctx);
                        but.e_set_border_width(0);
                        but.setId(0);
                        // The button is as wide as the checked image.
                        parent.addView(but, new LinearLayout.LayoutParams(imgChecked.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
                        // The button is not focusable, so the ListView still receives item clicks
                        // on the rest of the row.
                        but.setFocusable(false);
                        but.setFocusableInTouchMode(false);
                        // The tag holds the row position and is refreshed on each bind, because a
                        // recycled view may show a different row.
                        but.setTag(position);
                        but.setPadding(Funcoes.sp_to_pixel(mctx, 5), 0, Funcoes.sp_to_pixel(mctx, 5), 0);

                        but.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (mPgBar!=null){
                                    if (mPgBar.getVisibility()==View.VISIBLE) return;
                                }

                                // Toggles the record at the position held in the tag, reports the
                                // new state to onCheck and redraws.
                                int idx = Integer.valueOf(view.getTag().toString());
                                mrecs.get(idx).isItemChecked = !mrecs.get(idx).isItemChecked;

                                if (onCheck != null) {
                                    long recId = mrecs.get(idx).recordID;
                                    int idx_ = idMap.get(recId);
                                    onCheck.onListCheck(idx, recId, mrecs.get(idx).isItemChecked);
                                }

                                notifyDataSetChanged();
                            }
                        });
                    }

                    // One text view per column, hidden columns included; hidden ones are simply
                    // never filled in below.
                    for (int i = 0; i < columns.size(); i++) {

                        int id = i+1;

                        ETextView tx = new ETextView(mctx);

                        ListViewColumn colm = columns.get(i);

                        tx.setId(id);
                        tx.setEllipsize(null);
                        tx.setMaxLines(20);
                        tx.setBackground(null);
                        tx.setBackgroundColor(mctx.getColor(R.color.transparent));
                        tx.setPadding(Funcoes.sp_to_pixel(mctx, columns.get(i).paddingLeft), 0, 0 , Funcoes.sp_to_pixel(mctx, columns.get(i).paddingRight));

                        boolean permanent_selector = m_permanentselector;

                        tx.setId(id);
                        // Width rules: fillToEnd takes the remaining width, with an optional
                        // minimum; a positive weight shares space by weight with width 0; anything
                        // else gets a fixed width. Fixed widths and minimums are scaled by
                        // mPercent, so fieldWidth 100 with mPercent 1.10 becomes 110 sp in pixels.
                        if (colm.fillToEnd) {
                            LinearLayout.LayoutParams lvp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            lvp.setMarginEnd(0);
                            parent.addView(tx, lvp);
                            if (colm.fieldWidth > 0) {
                                tx.setMinWidth(Funcoes.sp_to_pixel(mctx, colm.fieldWidth * mPercent));
                            }
                        } else {
                            if (colm.fieldWeigth > 0.0f){
                                parent.addView(tx, new LinearLayout.LayoutParams(Funcoes.sp_to_pixel(mctx, colm.fieldWidth), ViewGroup.LayoutParams.MATCH_PARENT));
                                LinearLayout.LayoutParams lpx = (LinearLayout.LayoutParams) tx.getLayoutParams();
                                lpx.height = LayoutParams.MATCH_PARENT;
                                lpx.width = 0;
                                lpx.weight = colm.fieldWeigth;

                                tx.setLayoutParams(lpx);

                            } else {
                                parent.addView(tx, new LinearLayout.LayoutParams(Funcoes.sp_to_pixel(mctx, colm.fieldWidth * mPercent), ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                        }

                        if (textSize != -1) tx.setTextSize((int) textSize);

                        // Row-wide bold applies only when textBoldOnSelect is off. The per-field
                        // Bold flag below adds bold either way.
                        if (!textBoldOnSelect && textBold) {
                            tx.setTypeface(Typeface.DEFAULT_BOLD);
                        }

                        tx.setGravity(colm.fieldGravity);

                        tx.setTag(Integer.toString(position));

                        tx.setPadding(Funcoes.sp_to_pixel(mctx, colm.paddingLeft), 0, Funcoes.sp_to_pixel(mctx, colm.paddingRight), 0);

                        // Per-field bold comes from the record this view is first built for, and a
                        // recycled view keeps it for later rows.
                        if (mrecs.get(position).lFields.get(i).Bold==true){
                            tx.setTypeface(null, Typeface.BOLD);
                        }
                    }

                } else {
                    LinearLayout parentt = (LinearLayout) vi.findViewById(R.id.gridbase_layoutprincipal);

                    // With content-sized rows, clearing text and backgrounds lets the recycled row
                    // measure again for its new record.
                    if (rowHeight==ViewGroup.LayoutParams.WRAP_CONTENT) {
                        int cc = parentt.getChildCount();
                        for (int i = 0; i < cc; i++) {

                            try {
                                // The cast fails for the checkbox button, and the empty catch
                                // skips it.
                                ETextView subview = (ETextView) parentt.getChildAt(i);
                                subview.setText("");
                                subview.setBackground(null);
                                subview.requestLayout();
                            } catch (Exception ex) {
                            }
                        }
                        parentt.setBackground(null);
                        parentt.requestLayout();
                    }
                    parent = parentt;
                }

                GradientDrawable gd;

                // With the permanent selector, the whole row and its checkbox button get a rounded
                // background in the selected or normal back color.
                if (m_permanentselector) {
                    if (mrecs.get(position).isSelectedItem) {
                        gd = new GradientDrawable();
                        gd.setColor(mrecs.get(position).getBackColorSel());
                        gd.setCornerRadius(MainMod.ctrls_raio_default());
                    } else {
                        gd = new GradientDrawable();
                        gd.setColor(mrecs.get(position).getBackColor());
                        gd.setCornerRadius(MainMod.ctrls_raio_default());
                    }
                    parent.setBackground(gd);
                    if (checkBoxes) {
                        EPicBotao eb = (EPicBotao) parent.findViewById(0);
                        eb.setTag(position);
                        eb.setBackground(gd);
                        // The checkbox image is a cached tinted copy that matches this row's state
                        // and colors.
                        eb.setImageBitmap(getBitmapForCheckBox(mrecs.get(position)));
                    }
                } else if (checkBoxes) {
                    EPicBotao eb = (EPicBotao) parent.findViewById(0);
                    eb.setTag(position);
                    eb.setImageBitmap(getBitmapForCheckBox(mrecs.get(position)));
                }

                // Hidden columns keep their empty text view; only visible ones get text and the
                // text color for the row's state.
                for (int i = 0; i < columns.size(); i++) {
                    if (!columns.get(i).hiddenColumn){
                        final ETextView subview = (ETextView) parent.findViewById(i+1);

                        // Text is set only when it differs, so unchanged cells don't trigger a
                        // relayout.
                        if (subview.getText().toString().equals(mrecs.get(position).lFields.get(i).displayValue)==false){
                            subview.setText(mrecs.get(position).lFields.get(i).displayValue);
                        }

                        if (m_permanentselector) {
                            if (mrecs.get(position).isSelectedItem) {
                                subview.setTextColor(mrecs.get(position).getForeColorSel());
                            } else {
                                subview.setTextColor(mrecs.get(position).getForeColor());
                            }
                        } else {
                            subview.setTextColor(mrecs.get(position).getForeColor());
                        }
                    }
                }

                if (onCreatedRow!=null) {
                    onCreatedRow.onCreatedRow(mctx, vi, position);
                }
                // Content-sized rows are laid out again after binding, so their height follows the
                // new text.
                if (rowHeight==ViewGroup.LayoutParams.WRAP_CONTENT) {

                    LinearLayout lv2 = (LinearLayout)vi.findViewById(R.id.gridbase_layoutprincipal);
                    lv2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    lv2.requestLayout();


                    vi.requestLayout();
                }

            }  catch (Exception ex) {
                // Any failure while binding, such as a record with fewer Fields than there are
                // columns, is logged, and the view is returned as far as it got.
                Log.w("Lvw Adapter",ex.getMessage(),ex);
            }

            return vi;
        }
    }

    /**
     * Flips every checked flag, redraws, then reports every row to onCheck, not only the changed
     * ones. Needs an attached adapter.
     */
    public void e_checkInverte(){
        for (Record rec:mrecs){
            rec.isItemChecked ^= true;
        }
        madapter.notifyDataSetChanged();
        if (onCheck != null){
            for (int i = 0; i< mrecs.size(); i++){
                onCheck.onListCheck(i,mrecs.get(i).recordID, mrecs.get(i).isItemChecked);
            }
        }
    }

    /**
     * Same as e_checkInverte, but sets every flag to ligar.
     */
    public void e_checkTodos(boolean ligar){
        for (Record rec:mrecs){
            rec.isItemChecked = ligar;
        }
        madapter.notifyDataSetChanged();
        if (onCheck != null){
            for (int i = 0; i< mrecs.size(); i++){
                onCheck.onListCheck(i,mrecs.get(i).recordID, mrecs.get(i).isItemChecked);
            }
        }
    }


    private void ClearAndSelect(int idx, boolean raise){
        _clearAndSelect(idx, raise);
    }

    private void ClearAndSelect(int idx){
        _clearAndSelect(idx, true);
    }

    /**
     * Clears every selection flag, raises onListClick when asked, then marks idx. The listener
     * runs before selectedRecordIndex and selectedRecordID change, so through the getters it still
     * sees the previous selection. A negative idx leaves both fields as they were, and an idx past
     * the end sets both to -1. Nothing is redrawn here.
     */
    private void _clearAndSelect(int idx, boolean raise){

        long newid=-1;

        for (Record rec:mrecs){
            rec.isSelectedItem = false;
        }

        if (raise){
            if (onClicou != null){
                newid = e_getRecIdFromIndex(idx);
                onClicou.onListClick(idx, newid);
            }
        }

        if (idx >=0){
            try {
                mrecs.get(idx).isSelectedItem = true;
                selectedRecordID = mrecs.get(idx).recordID;
                selectedRecordIndex = idx;
            } catch (Exception ex){
                selectedRecordID = -1;
                selectedRecordIndex = -1;
            }
        }

    }

    private int convertToDIP(int value){
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * Scale factor for column widths, derived in Init from the configured text size.
     */
    private float mPercent = 0;

    /**
     * Builds the view tree: a HorizontalScrollView holding a vertical layout with the header
     * strip, cabHeight sp tall, and the ListView below it. It also hooks restoreSelection to the
     * host. When mctx is an EActivity the hook is its resume events; otherwise it is the keyboard
     * visibility changes of the registered EDialog that shares mctx.
     */
    private void Init(){

        try{
            act = (EActivity)mctx;
            act.setOnPauseResumeListener(new EActivity.onPauseResumeListener(){
                public void onPauseResume(boolean isResumed){
                    if (isResumed==true) restoreSelection();
                }
            });
        } catch (Exception ignored){
            // The cast failed, so the code looks for the EDialog registered with this context. The
            // first one found is used, and a listener is installed only if none is set yet; the
            // empty E_DialogGotFocusListener marks that dialog as taken.
            try {
                for (EDialog.EDialogListeners ed : EDialog.dialog_listeners) {
                    if (ed.instance.getContext() == mctx) {
                        if (ed.listener == null){
                            ed.instance.setOnKeyboardVisibilityChangedListener(new EDialog.OnKeyboardVisibilityChangedListener() {
                                @Override
                                public void onKeyboardVisibilityChanged(boolean KeyboardVisible) {
                                    restoreSelection();
                                }
                            });
                            ed.listener = new EDialog.E_DialogGotFocusListener() {
                                @Override
                                public void E_DialogGotFocus(EDialog ed) {
                                }
                            };
                        }
                        break;
                    }
                }

            }catch (Exception ignored1){}
        }

        setOrientation(VERTICAL);

        float tamAct = Funcoes.sp_to_pixel(mctx, MainMod.config_tamanhoTextoDefault);
        float tamdFin = Funcoes.sp_to_pixel(mctx, MainMod.config_tamanhotexto);

        // Ratio of the configured text size to the default one, both in pixels; for configured
        // sizes 10 to 20 the table below replaces it. With size 16 the factor is 1.10, so a column
        // with fieldWidth 100 is laid out as 110 sp.
        mPercent = (tamdFin/tamAct);

        if ((MainMod.config_tamanhotexto == 10)) mPercent=0.85f;
        if ((MainMod.config_tamanhotexto == 11)) mPercent=0.90f;
        if ((MainMod.config_tamanhotexto == 12)) mPercent=0.95f;
        if ((MainMod.config_tamanhotexto == 13)) mPercent=0.95f;

        if ((MainMod.config_tamanhotexto == 14)) mPercent=1.00f;
        if ((MainMod.config_tamanhotexto == 15)) mPercent=1.05f;
        if ((MainMod.config_tamanhotexto == 16)) mPercent=1.10f;
        if ((MainMod.config_tamanhotexto == 17)) mPercent=1.15f;
        if ((MainMod.config_tamanhotexto == 18)) mPercent=1.19f;
        if ((MainMod.config_tamanhotexto == 19)) mPercent=1.23f;
        if ((MainMod.config_tamanhotexto == 20)) mPercent=1.26f;

        GradientDrawable gd = null;
        gd = new GradientDrawable();
        gd.setCornerRadius(MainMod.ctrls_raio_default());
        gd.setColor(cabbackcolor);

        // The horizontal scroll view wraps both header and list, so they scroll sideways together
        // and header buttons stay over their columns.
        hs = new HorizontalScrollView(mctx);
        hs.setFillViewport(true);
        this.addView(hs, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loParent = new LinearLayout(mctx);
        loParent.setOrientation(VERTICAL);
        loParent.setBackgroundColor(Color.TRANSPARENT);

        hs.addView(loParent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(MainMod.ctrls_raio_default());
        gradientDrawable.setColor(cabbackcolor);
        gradientDrawable.setStroke(MainMod.ctrls_border_width_default_lvwcab(), cabtextcolor);

        Bitmap src = null;

        // Each sort arrow is copied as a mutable bitmap and drawn onto itself through a SRC_IN
        // color filter, so its opaque pixels take the header text color.
        src = BitmapFactory.decodeResource(mctx.getResources(), R.drawable.sort_ascend);

        Bitmap result = src.copy(src.getConfig(), true);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(cabtextcolor, PorterDuff.Mode.SRC_IN));
        Canvas c = new Canvas(result);
        c.drawBitmap(result, 0, 0, paint);
        sortAscendingDrw = new BitmapDrawable(mctx.getResources(),result);

        src = BitmapFactory.decodeResource(mctx.getResources(), R.drawable.sort_descend);
        result = src.copy(src.getConfig(), true);
        paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(cabtextcolor, PorterDuff.Mode.SRC_IN));
        c = new Canvas(result);
        c.drawBitmap(result, 0, 0, paint);
        sortDescendingDrw = new BitmapDrawable(mctx.getResources(),result);

        loCab = new LinearLayout(mctx);
        loCab.setBackground(gd);
        loCab.setOrientation(HORIZONTAL);
        loCab.setPadding(0,0,0,0);
        loCab.setBackground(gradientDrawable);


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Funcoes.sp_to_pixel(mctx,cabHeight));
        lp.setMargins(0, 0, 0, 0);
        loParent.addView(loCab,lp);

        lvw = new ListView(mctx);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        lp2.setMargins(0,5,0, 0);

        loParent.addView(lvw,lp2);

        // The layout editor preview gets two sample columns.
        if (isInEditMode()){
            ListViewColumn col = null;
            col = new ListViewColumn("1","Coluna Exemplo 1", 200, 0, 0,"",0);
            e_addColumn(col);
            col = new ListViewColumn("1","Coluna Exemplo 1", 3000, 0,0,"",0);
            e_addColumn(col);
        }

        // Row taps and long presses go through the listeners defined below.
        lvw.setOnItemClickListener(onItemClick);
        lvw.setOnItemLongClickListener(onItemLongClick);

        GradientDrawable gd2 = null;
        gd2 = new GradientDrawable();
        gd2.setCornerRadius(MainMod.ctrls_raio_default());
        gd2.setColor(mctx.getColor(R.color.white));
        gd2.setStroke(MainMod.ctrls_border_width_default_lvwcab(), cabtextcolor);
        lvw.setBackground(gd2);

    }

    /**
     * Selects the tapped row without raising, redraws, then reports the click, either at once or
     * after a 150 ms delay when mWaitSelect is set. Here the listener runs after the selection
     * fields have changed, unlike ClearAndSelect with raise.
     */
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long arg1) {

            ClearAndSelect(position, false);

            if (mrecs.get(position).isSelectedItem == true) {
                madapter.notifyDataSetChanged();
            }

            if (onClicou != null) {

                if (mWaitSelect == false) {
                    long newid = e_getRecIdFromIndex(position);
                    onClicou.onListClick(position,newid);
                } else {
                    RaiseClicou rs = new RaiseClicou(position,e_getRecIdFromIndex(position));
                    rs.execute();
                }
            }
        }
    };

    /**
     * Returns false, so the long press is not reported as consumed.
     */
    private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {



            if (onLongClicou != null){
                long newid = e_getRecIdFromIndex(position);
                onLongClicou.onListLongClick(position, newid);
            }

            return false;
        }
    };

    private View.OnScrollChangeListener onScrollChangeListener = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        }
    };


    /**
     * Waits 150 ms off the main thread, then calls onClicou in onPostExecute. It is only started
     * when onClicou was set.
     */
    private class RaiseClicou extends EAsyncTask<Void, Void, Void> {

        private int m_pos;
        private long m_id;

        public RaiseClicou(int position,long id) {
            m_pos=position;
            m_id = id;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            onClicou.onListClick(m_pos,m_id);
        }

    }

    /**
     * Builds a header button. Weight 0 with fillToEnd fills the remaining width, using the scaled
     * width as a minimum. Weight 0 otherwise gets a fixed scaled width. A positive weight gets
     * width 0 plus the weight. textgravity maps the ListViewColumn alignments, always centered
     * vertically. The tag carries identificador, which for column headers is the field name that
     * sort taps look up.
     */
    private EBotao getButtonForCab(String titulo, int width, float fieldWeight, boolean fillToEnd, int paddingLeft, int paddingRight, int backcolor, int textgravity, String identificador){
        EBotao but = new EBotao(mctx);
        but.e_set_cor_normal(backcolor);
        but.setTextColor(cabtextcolor);
        but.setText(titulo);
        but.setCompoundDrawables(null,null,null,null);
        // cabtextsize is in pixels, so it is converted back to sp for setTextSize.
        but.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(mctx, cabtextsize));
        but.e_set_border_width(0);

        LinearLayout.LayoutParams lv = null;
        if (fieldWeight == 0.0f) {
            if (fillToEnd) {
                if (width > 0) but.setMinWidth(Funcoes.sp_to_pixel(mctx, width * mPercent));
                lv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lv.setMarginEnd(0);
            } else {
                lv = new LinearLayout.LayoutParams(Funcoes.sp_to_pixel(mctx, width * mPercent), ViewGroup.LayoutParams.MATCH_PARENT);
            }
        } else {
            // The width is then replaced by 0, so the weight alone sets the button's width.
            lv = new LinearLayout.LayoutParams((int) (width * mPercent), ViewGroup.LayoutParams.MATCH_PARENT);
            lv.width = 0;
            lv.weight = fieldWeight;
        }

        but.setLayoutParams(lv);
        if (textgravity == ListViewColumn.Align_Left) {
            but.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else if (textgravity == ListViewColumn.Align_Right) {
            but.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else if (textgravity == ListViewColumn.Align_Center) {
            but.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        } else {
            but.setGravity(Gravity.CENTER_VERTICAL);
        }

        but.setCompoundDrawablePadding(Funcoes.sp_to_pixel(mctx, 1));
        but.setPadding(Funcoes.sp_to_pixel(mctx, paddingLeft), 0, Funcoes.sp_to_pixel(mctx, paddingRight), 0);
        but.setTextColor(cabtextcolor);
        but.setTag(identificador);
        but.setTypeface(Typeface.DEFAULT_BOLD);
        // Max width uses width without the mPercent scale.
        but.setMaxWidth(Funcoes.sp_to_pixel(mctx, width));
        return  but;
    }

    /**
     * Hidden columns get no header button. The button is stored in colm.columnBut so a tap can
     * clear the sort icon on every column.
     */
    private void AddLabelToCab(final ListViewColumn colm) {

        if (colm.hiddenColumn) return;

        EBotao but = getButtonForCab(colm.fieldCaption, colm.fieldWidth, colm.fieldWeigth, colm.fillToEnd, colm.paddingLeft, colm.paddingRight, mctx.getColor(android.R.color.transparent), colm.fieldAlign, colm.fieldName);

        loCab.addView(but);

        colm.columnBut=but;

            but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try{
                        Button b = (Button)v;

                        for (int i=0; i<columns.size(); i++){
                            if (columns.get(i).columnBut != null){
                                try{
                                    columns.get(i).columnBut.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }


                        // Header taps sort only while sorted is on. The first tap on a column
                        // resets sortorder to 1 and sorts with 0 (ascending), the next tap on it
                        // sorts with 1 (descending), and the next with 0 again. Tapping another
                        // column starts that one ascending.
                        if (sorted == true) {
                            String tag = v.getTag().toString();

                            if (!tag.equals(mLastSort)){
                                sortorder = 1;
                                mLastSort = tag;
                            }

                            // The order passed is 1 minus the last applied order. e_Sort stores
                            // it, and the icon code below reads the stored value.
                            e_Sort(tag, (1 - sortorder));

                            try{
                                // sortorder now holds the order just applied. (1 - sortorder) == 0
                                // means a descending sort, which gets the descending icon.
                                // Right-aligned columns (Align_Right) show the icon on the right,
                                // others on the left.
                                if ((1-sortorder)==0){
                                    if (columns.get(getColIndex(tag)).fieldAlign == ListViewColumn.Align_Right)
                                        b.setCompoundDrawablesWithIntrinsicBounds(null, null, sortDescendingDrw, null);
                                    else
                                        b.setCompoundDrawablesWithIntrinsicBounds(sortDescendingDrw, null, null, null);
                                } else {
                                    if (columns.get(getColIndex(tag)).fieldAlign == ListViewColumn.Align_Right)
                                        b.setCompoundDrawablesWithIntrinsicBounds(null, null, sortAscendingDrw, null);
                                    else
                                        b.setCompoundDrawablesWithIntrinsicBounds(sortAscendingDrw, null, null, null);
                                }
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                            // Restores the captions and keeps the icon just set.
                            e_DefineCab(false);
                        }
                    } catch (Exception exc){
                    }

                }
            });
    }

    /**
     * Resets each header button's caption; with clearItens true it also removes the sort icons.
     */
    public void e_DefineCab(boolean clearItens){
        for (ListViewColumn col:columns) {
            if (col.columnBut !=null) {
                col.columnBut.setText(col.fieldCaption);
                if (clearItens){
                    col.columnBut.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                }
            }
        }
    }

    /**
     * Compares two records on one column. lvwSort_Ascending compares lhs to rhs; any other order
     * swaps the operands for a descending result.
     */
    private class CompareRecValue implements Comparator<Record> {

        private int SortOrder;
        private int colIndex;
        private ListViewColumn column;

        public CompareRecValue(int order, int colIndex) {
            this.SortOrder = order;
            this.colIndex = colIndex;
            column = columns.get(colIndex);
        }


        @Override
        public int compare(Record lhs, Record rhs) {

            // Format_Double compares doubles, Format_Integer ints, Format_Lista list captions, anything else text
            if (SortOrder == ListViewManager.lvwSort_Ascending){
                // Doubles that are neither greater, equal nor less, such as NaN, fall through to
                // the final return 0.
                if (column.fieldFormat == ListViewColumn.Format_Double){
                    if (lhs.lFields.get(colIndex).DoubleValue > rhs.lFields.get(colIndex).DoubleValue){
                        return 1;
                    } else if (lhs.lFields.get(colIndex).DoubleValue == rhs.lFields.get(colIndex).DoubleValue){
                        return 0;
                    } else if (lhs.lFields.get(colIndex).DoubleValue < rhs.lFields.get(colIndex).DoubleValue){
                        return -1;
                    }
                } else if (column.fieldFormat == ListViewColumn.Format_Integer){
                    // Ascending integer order by difference: 3 and 7 give -4, so 3 sorts first.
                    return lhs.lFields.get(colIndex).IntValue - rhs.lFields.get(colIndex).IntValue;
                } else if (column.fieldFormat == ListViewColumn.Format_Lista){
                    // List columns sort by the caption shown, not by the stored key, ignoring
                    // case.
                    return Funcoes.string_eselChave(lhs.lFields.get(colIndex).StringValue, column.fieldLista).compareToIgnoreCase(Funcoes.string_eselChave(rhs.lFields.get(colIndex).StringValue, column.fieldLista));
                } else {
                    return lhs.lFields.get(colIndex).StringValue.compareToIgnoreCase(rhs.lFields.get(colIndex).StringValue);
                }
            } else {
                if (column.fieldFormat == ListViewColumn.Format_Double){
                    if (rhs.lFields.get(colIndex).DoubleValue > lhs.lFields.get(colIndex).DoubleValue){
                        return 1;
                    } else if (rhs.lFields.get(colIndex).DoubleValue == lhs.lFields.get(colIndex).DoubleValue){
                        return 0;
                    } else if (rhs.lFields.get(colIndex).DoubleValue < lhs.lFields.get(colIndex).DoubleValue){
                        return -1;
                    }
                } else if (column.fieldFormat == ListViewColumn.Format_Integer){
                    return rhs.lFields.get(colIndex).IntValue - lhs.lFields.get(colIndex).IntValue;
                } else if (column.fieldFormat == ListViewColumn.Format_Lista){
                    return Funcoes.string_eselChave(rhs.lFields.get(colIndex).StringValue, column.fieldLista).compareToIgnoreCase(Funcoes.string_eselChave(lhs.lFields.get(colIndex).StringValue, column.fieldLista));
                } else {
                    return rhs.lFields.get(colIndex).StringValue.compareToIgnoreCase(lhs.lFields.get(colIndex).StringValue);
                }
            }

            return 0;
        }

    }

    /**
     * Rebuilds the recordID-to-index entries from the current order. Needed after any insert,
     * removal or sort that shifts positions.
     */
    private void ReindexMap(){
        idMap.clear();
        for (int i = 0; i < mrecs.size(); i++){
            idMap.put(mrecs.get(i).recordID, i);
        }
    }

    /**
     * Loads every row of sqlStatement synchronously, replacing mrecs and idMap; LoadListView runs
     * it on a background thread while the adapter is detached. If opening or querying throws, the
     * error is logged, the database is closed and mrecs stays empty. Each row becomes a Record
     * whose lFields has one Field per column, in order.
     */
    public void e_LoadLvw_Sync(){
        Cursor cn;

        mrecs.clear();
        idMap.clear();
        // mrecs gets a new list object, so a reference taken to the old list no longer reflects
        // the rows.
        mrecs = new ArrayList<>();

        DB_Config dbx = null;
        DB_Empresa dbe = null;
        DB_Transf dbt = null;

        try {
            if (dbName.toLowerCase().equals(MainMod.DB_ConfigName.toLowerCase())) {
                dbx = new DB_Config(mctx, MainMod.DB_ConfigName);
                dbx.open();
                cn = dbx.rawQuery_COLLATE(sqlStatement,sqlWherepars);
            }  else if (dbName.toLowerCase().equals(MainMod.DB_EmpresaName.toLowerCase())) {
                dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                dbe.open();
                cn = dbe.rawQuery_COLLATE(sqlStatement,sqlWherepars);
            }  else {
                dbt = new DB_Transf(mctx, dbName);
                dbt.open();
                cn = dbt.rawQuery_COLLATE(sqlStatement,sqlWherepars);
            }
        } catch (Exception ex){
            Log.e("ListViewManager", ex.getMessage(),ex);
            cn = null;
            if (dbx != null) dbx.close();
            if (dbe != null) dbe.close();
            if (dbt != null) dbt.close();
            return;
        }

        int numcol;
        boolean getIDFromColumn = (!fieldForRecordID.equals(""));
        boolean hasCheckField = ((fieldForCheckBox.trim().length() >0) && checkBoxes);

        // The cursor starts before the first row, so moveToNext visits each row once.
        while (cn.moveToNext()) {

            Record reg = new Record();

            if (getIDFromColumn){
                numcol = cn.getColumnIndex(fieldForRecordID);
                // A query without the ID column leaves recordID at 0 and logs the column name.
                if (numcol >= 0) {
                    reg.recordID = cn.getLong(numcol);
                } else {
                    Log.w("ListViewManager","ColumnName: "+fieldForRecordID);
                }
            } else {
                // Without an ID column, each row gets the current time in milliseconds as its ID.
                reg.recordID = new GregorianCalendar().getTimeInMillis();
            }

            if (hasCheckField){
                numcol = cn.getColumnIndex(fieldForCheckBox);
                if (numcol >= 0){
                    // Only the integer 1 counts as checked.
                    reg.isItemChecked = (cn.getInt(numcol)==1);
                } else {
                    Log.w("ListViewManager","ColumnName: "+fieldForCheckBox);
                }
            }

            reg.pageNumber = 1;

            for (int i = 0; i < columns.size(); i++) {

                ListViewColumn colm = columns.get(i);

                // A column missing from the query still gets an empty Field, which keeps lFields
                // aligned with columns.
                Field d = new Field();

                numcol = cn.getColumnIndex(colm.fieldName);

                if ((numcol >= 0)) {
                    if (colm.fieldFormat == ListViewColumn.Format_String) {
                        d.StringValue = cn.getString(numcol);
                        // Format_String shows text with CRLF turned into LF. Format_Date goes
                        // through string_gData, Format_Lista shows the fieldLista entry for the
                        // key, Format_Double uses fieldNumDec decimals, Format_Integer and
                        // Format_Long show the integer as is.
                        d.displayValue = (d.StringValue == null) ? "" : d.StringValue.replace("\r\n", "\n");
                    } else if (colm.fieldFormat == ListViewColumn.Format_Date) {
                        d.StringValue = cn.getString(numcol);
                        d.displayValue = Funcoes.string_gData(d.StringValue);
                    } else if (colm.fieldFormat == ListViewColumn.Format_Lista) {
                        d.StringValue = cn.getString(numcol);
                        d.displayValue = Funcoes.string_eselChave(d.StringValue, colm.fieldLista);
                    } else if (colm.fieldFormat == ListViewColumn.Format_Double) {
                        d.DoubleValue = cn.getDouble(numcol);
                        d.displayValue = Funcoes.string_FDNum(d.DoubleValue, colm.fieldNumDec);
                    } else if (colm.fieldFormat == ListViewColumn.Format_Integer) {
                        d.IntValue = cn.getInt(numcol);
                        d.displayValue = String.valueOf(d.IntValue);
                    } else if (colm.fieldFormat == ListViewColumn.Format_Long) {
                        d.LongValue = cn.getLong(numcol);
                        d.displayValue = String.valueOf(d.LongValue);
                    }
                } else {
                    Log.w("ListViewManager","ColumnName: "+colm.fieldName);
                }

                reg.lFields.add(d);
            }

            reg.isSelectedItem = false;

            mrecs.add(reg);
            // The new index is size - 1; a repeated recordID overwrites the earlier entry.
            idMap.put(reg.recordID,mrecs.size()-1);
        }

        // The cursor is closed before the database it came from.
        cn.close();

        if (dbx != null) {
            dbx.close();
        }
        if (dbe != null) {
            dbe.close();
        }
        if (dbt != null) {
            dbt.close();
        }
    }

    /**
     * id 0 means an ID is generated from the current time in milliseconds. The new record has one
     * empty Field per current column, and its displayValue stays null until a value is set.
     */
    private Record CreateNewRecord(long id){

        Record reg = new Record();

        if (id == 0){
            GregorianCalendar cal = new GregorianCalendar();
            reg.recordID = cal.getTimeInMillis();
        } else {
            reg.recordID = id;
        }

        for (int i=0; i < columns.size(); i++){

            Field k = new Field();
            reg.lFields.add(k);
        }
        return reg;
    }

    /**
     * Load lifecycle: onPreExecute clears the selected index, detaches the adapter, raises
     * onLoadStarted and clears the sort icons; doInBackground reads the rows; onPostExecute
     * attaches a new adapter, so row views are rebuilt for the current columns, and raises
     * onLoadFinished with the count.
     */
    private class LoadListView extends EAsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            e_LoadLvw_Sync();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            madapter = new lvwManAdapter();
            lvw.setAdapter(madapter);
            if (onLoad != null) onLoad.onLoadFinished(mrecs.size());

            super.onPostExecute(result);
        }
        @Override
        protected void onPreExecute() {
            selectedRecordIndex = -1;
            madapter = null;
            lvw.setAdapter(madapter);
            if (onLoadStarted != null) onLoadStarted.onLoadStarted();
            e_DefineCab(true);
            super.onPreExecute();
        }
    }

    /**
     * One cell. displayValue is the text the row shows; the other slots hold the raw value, and
     * the column format decides which slot is in use.
     */
    private class Field {

        public boolean Bold = false;
        public String displayValue;

        public String StringValue = "";
        public double DoubleValue = 0.0;
        public int IntValue = 0;
        public long LongValue = 0;

    }

    /**
     * Waits 250 ms off the main thread, then selects mSelIndex through e_setSelectedItemIndex,
     * which raises onListClick and scrolls, and refreshes the adapter.
     */
    private class SetSelectedOnResume extends EAsyncTask<Void, Void, Void> {

        private int mSelIndex = 0;
        private int mPosY = 0;

        public SetSelectedOnResume(int idx, int PosY) {
            mSelIndex = idx;

            if (mrecs.size() > 0){
                e_ensureVisible(0);
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            selectedRecordIndex = mSelIndex;

            e_setSelectedItemIndex(mSelIndex);

            e_notifyAdapter();
        }

    }

    /**
     * Runs on resume and on keyboard visibility changes (see Init). Does nothing when no record is
     * selected, nor while the adapter is detached for a load whose owner attaches a fresh one (a
     * screen resumed while it reloads in the background).
     */
    private void restoreSelection(){

        int sel = e_getSelectedRecordIndex();
        if (sel < 0 || madapter == null) return;

        // Clearing, notifying, then setting the flag and notifying again makes the adapter redraw
        // the rows in both states.
        for (int i = 0; i < mrecs.size(); i++){
            mrecs.get(i).isSelectedItem = false;
        }

        e_notifyAdapter();
        // An index past the end leaves no row flagged.
        for (int i = 0; i < mrecs.size(); i++){
            if (i == sel){
                mrecs.get(i).isSelectedItem = true;
            }
        }
        e_notifyAdapter();

    }

    /**
     * Row state. The four color fields are copied from the control's defaults when the Record is
     * created, and setColors changes only the normal pair.
     */
    private class Record {
        public ArrayList<Field> lFields = new ArrayList<>();
        public long recordID = 0;
        public boolean isSelectedItem = false;
        public boolean isItemChecked = false;
        public int pageNumber = 0;
        public Object tag;
        private int mForeColor = m_textcolor;
        private int mBackColor = m_backcolor;
        private int mForeColorSel = m_textcolorsel;
        private int mBackColorSel = m_backcolorsel;
        public int prevSel = -1;

        public int getForeColor(){
            return mForeColor;
        }
        public int getForeColorSel(){
            return mForeColorSel;
        }
        public int getBackColor(){
            return mBackColor;
        }
        public int getBackColorSel(){
            return mBackColorSel;
        }

        public void setColors(int back, int fore){
            mBackColor=back;
            mForeColor=fore;
        }

        /**
         * Reports a selection change against prevSel. -1 (unknown) always counts as changed, 0
         * means previously unselected and 1 previously selected.
         */
        public boolean isSelDifferent(){
            boolean ret = false;

            if (prevSel==-1) ret=true;
            else {
                if ((prevSel==0)&&(isSelectedItem))  ret = true;
                else if ((prevSel==1)&&(!isSelectedItem)) ret=true;
            }

            return ret;
        }

        public void ResetSel(){
            prevSel = -1;
        }

    }

    private void BuildPagerRecs(){

    };

    /**
     * mctx is set first because initAttributes and Init use it; initAttributes runs before Init so
     * the colors and sizes it reads are in place before any view is built.
     */
    public ListViewManager(Context context, AttributeSet attrs){
        super(context,attrs);
        this.mctx = context;
        initAttributes(context, attrs);
        Init();
    }

    /**
     * Cache of tinted checkbox bitmaps, keyed by state and colors and shared by all rows.
     */
    private HashMap<String, BitmapKeys> m_bitmapKeys = new HashMap<String, BitmapKeys>();

    private class BitmapKeys{
        public String key;
        public Bitmap bitmap;
        public BitmapKeys(){
            key="";
        }
    }

    /**
     * Builds a key from the selected and checked flags plus the back and fore colors of the row's
     * current state, for example "false|true|" followed by the normal back and fore color numbers.
     * A new key gets a copy of the checked or unchecked image, tinted through SRC_IN with that
     * state's fore color. Entries are built from imgChecked and imgUnchecked on first use, so
     * images set later only affect keys not yet cached.
     */
    private Bitmap getBitmapForCheckBox(Record rec){

        String key="";

        key = String.valueOf(rec.isSelectedItem)+"|"+String.valueOf(rec.isItemChecked)+"|";

        if (rec.isSelectedItem){
            key+= String.valueOf(rec.mBackColorSel)+"|"+String.valueOf(rec.mForeColorSel);
        } else {
            key+= String.valueOf(rec.mBackColor)+"|"+String.valueOf(rec.mForeColor);
        }

        if (!m_bitmapKeys.containsKey(key)){
            BitmapKeys bx = new BitmapKeys();
            bx.key = key;

            int newColor = -1;

            if (rec.isSelectedItem){
                newColor = rec.getForeColorSel();
            } else {
                newColor = rec.getForeColor();
            }

            if (rec.isItemChecked){
                bx.bitmap = imgChecked.copy(imgChecked.getConfig(), true);
            } else {
                bx.bitmap = imgUnchecked.copy(imgUnchecked.getConfig(), true);
            }

            Paint paint = new Paint();
            paint.setColorFilter(new PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN));
            Canvas c = new Canvas(bx.bitmap);
            c.drawBitmap(bx.bitmap, 0, 0, paint);

            m_bitmapKeys.put(key, bx);
        }

        return m_bitmapKeys.get(key).bitmap;

    }

}
