/*
 * Runs a non-cancelable dialog that steps one by one through the rows of a Mensagens table in the
 * database named by m_dbname. Each row gives a title, a message, an optional password and optional
 * button captions. ShowMensagem marks the current row as seen, loads the next unseen row and fills
 * the views. When no unseen row is left, it tells the listener whether no row still has
 * Continua=0, then closes the dialog. m_numregisto and m_password carry the current row from
 * ShowMensagem to the two button handlers.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Dlg_Validacoes extends EDialog {
    ETextBox txtPassword;
    /**
     * Every DB_Transf opened here uses this name, so set_DBName must be called before the dialog
     * is first shown, because onCreate runs the first query.
     */
    String m_dbname="Validacoes.db3";
    Context m_ctx;
    ImageView m_ivImagem;
    ETextView m_tvTitulo;
    ETextView m_tvMsg;
    LinearLayout m_llPassword;
    ETextBox m_txtPassword;
    EBotao m_butvoltar;
    EBotao m_butContinuar;
    Esel eselUtilizador;
    /**
     * NumRegisto of the row on screen; 0 means no row yet, so both update statements are skipped
     * on the first load.
     */
    int m_numregisto=0;
    /**
     * Password of the row on screen; an empty value hides the password field.
     */
    String m_password="";

    private onValidouListener onValidou=null;
    public void setOnValidouListener(onValidouListener listener) {
        onValidou=listener;
    }

    public void set_DBName(String nome)
    {
        m_dbname=nome;
    }

    public Dlg_Validacoes(Context context) {
        super(context);
        m_ctx=context;
        setContentView(R.layout.frmvalidacoes);
        e_DO_setLayout(true);
        // With cancel disabled, the dialog ends only through the back button or when the messages
        // run out.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        e_set_Perc_height(0.65f);
        e_set_Perc_width(0.8f);
        m_ivImagem =(ImageView)findViewById(R.id.frmvalidacoes_iv_imagem);
        m_tvTitulo=(ETextView)findViewById(R.id.frmvalidacoes_tv_titulo);
        m_tvMsg=(ETextView)findViewById(R.id.frmvalidacoes_tv_mensagem);
        m_txtPassword=(ETextBox)findViewById(R.id.frmvalidacoes_tb_Password);
        m_llPassword=(LinearLayout)findViewById(R.id.frmvalidacoes_ll_password);
        m_butvoltar=(EBotao)findViewById(R.id.frmvalidacoes_but_voltar);
        m_butContinuar=(EBotao)findViewById(R.id.frmvalidacoes_but_continuar);
        m_butvoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports false whatever messages remain unseen.
                if (onValidou!=null)
                    onValidou.onValidou(false);
                Dlg_Validacoes.this.dismiss();
            }
        });
        m_butContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password layout is visible only for a row with a non-empty password.
                if (m_llPassword.getVisibility()==View.VISIBLE)
                {
                    // Exact string match; on mismatch the same row stays shown and nothing is
                    // written.
                    if (!m_txtPassword.getText().toString().equals(m_password))
                    {
                        new EAlert(m_ctx).e_ShowInfoAlert("Atenção","Password inválida!","Ok",null);
                        return;
                    }
                    DB_Transf DB=new DB_Transf(m_ctx,m_dbname);
                    DB.open();
                    // Records that the user passed this row before ShowMensagem marks it seen and
                    // moves on.
                    if(m_numregisto>0)
                        DB.Database().execSQL("Update Mensagens  Set Continua=1 Where NumRegisto="+m_numregisto);
                    DB.close();
                    ShowMensagem();
                }
                else
                    ShowMensagem();
            }
        });
        // If no unseen row exists, the listener fires and the dialog dismisses from within
        // onCreate.
        ShowMensagem();
    }

    @Override
    public void show() {
        super.show();
        // The fail sound plays on every show, tied to the last activity that was opened or
        // resumed.
        VibraSounds.Play_Fail(MainMod.Last_OpenedActivity);
    }

    /**
     * Because the current row is set to Vista=1 before the query, each call moves forward. For
     * example, with rows 3 and 5 unseen, the first call shows 3, the next shows 5, and the third
     * finds none.
     */
    private void ShowMensagem()
    {
        // b turns true only when the query succeeds and finds no row; an exception leaves it false
        // and the dialog stays open.
        boolean b=false;
        DB_Transf DB=null;
        try{
            DB=new DB_Transf(m_ctx,m_dbname);
            DB.open();
            if(m_numregisto>0)
                DB.Database().execSQL("Update Mensagens  Set Vista=1 Where NumRegisto="+m_numregisto);
            Cursor cursor=DB.rawQuery_COLLATE("Select * from Mensagens Where Vista=0 Order by NumRegisto Limit 1",null);
            if (cursor!=null)
            {
                if (cursor.moveToFirst())
                {
                    // Continua=1 shows the info image; any other value shows the stop image.
                    if (cursor.getInt(cursor.getColumnIndex("Continua"))==1)
                        m_ivImagem.setImageResource(R.drawable.alert_info_110);
                    else
                        m_ivImagem.setImageResource(R.drawable.alert_stop_110);
                    m_numregisto=cursor.getInt(cursor.getColumnIndex("NumRegisto"));
                    m_tvTitulo.setText(cursor.getString(cursor.getColumnIndex("Titulo")));
                    m_tvMsg.setText(cursor.getString(cursor.getColumnIndex("Msg")));

                    m_password=cursor.getString(cursor.getColumnIndex("Password"));
                    String cap1=cursor.getString(cursor.getColumnIndex("B1_Cap"));
                    String cap2=cursor.getString(cursor.getColumnIndex("B2_Cap"));
                    if (m_password.length()>0)
                    {
                        m_llPassword.setVisibility(View.VISIBLE);
                        m_txtPassword.setText("");
                    }
                    else
                        m_llPassword.setVisibility(View.GONE);
                    // An empty caption keeps the button's current text, which may come from the
                    // previous row.
                    if (cap1.length()>0)
                        m_butvoltar.setText(cap1);
                    if (cap2.length()>0)
                        m_butContinuar.setText(cap2);
                }
                else
                    b=true;
                cursor.close();
            }
            DB.close();
            // Nulling DB keeps the finally block from closing it a second time.
            DB=null;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (DB!=null)
                DB.close();
        }
        if (b) {
            DB=new DB_Transf(m_ctx,m_dbname);
            DB.open();
            b=true;
            // b now means no row has Continua=0. Only the password path sets Continua=1, so a row
            // stored with Continua=0 and no password makes the result false.
            Cursor cursor = DB.rawQuery_COLLATE("Select * from Mensagens Where Continua=0 Limit 1", null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    b=false;
                cursor.close();
            }
            DB.close();
            if (onValidou!=null)
                onValidou.onValidou(b);
            Dlg_Validacoes.this.dismiss();
        }
    }

    /**
     * Receives false from the back button or when a row still has Continua=0, and true otherwise
     * once the messages run out.
     */
    public interface onValidouListener {
        void onValidou(boolean isValidated);
    }

}
