/*
 * An Android screen for the open document of one client, document type, warehouse and date. It
 * lists the document's product lines and lets the user add, edit, delete, import, discount and
 * apply bonuses through a remote service, then drives the closing checks. Almost every change ends
 * in a CarregaDocAberto task: it asks the service to rebuild Documento.db3, lists its MovProduto
 * rows, and hands over to postLoadDoc, which fills the totals panel from the Totalizadores table.
 * Closing runs either through PreparaFechoDoc or through the chain GetMovProGuias, Validacoes0,
 * Validacoes1 and continua_para_ecran_fecho, which opens frmFaturaCli1_Fecho. Shared state lives
 * in fields: the client, type and warehouse records, m_data, the m_total figures and the one
 * m_pgDialog reused by every task.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

/**
 * The activity expects the extras written by GetBaseIntent. onCreate dereferences the client and
 * type records and the date at once, so starting it without them stops it before the first load.
 * Each action button first asks isBusy and returns quietly while a load or a child screen is in
 * progress.
 */
public class frmFaturaCli1 extends EActivity {


  /**
   * Busy means either the shared EProgressDialog reports itself shown, or pgLoading is visible.
   * Click handlers make pgLoading visible before they start a child screen, and GetTotais does the
   * same while it runs. The screen therefore counts as busy from the moment a child screen is
   * launched until onActivityResult or the task's onPostExecute hides the bar again.
   */
  private boolean isBusy() {
    if (EProgressDialog.E_IsShown()) {
      return true;
    } else {
      if (pgLoading.getVisibility() == View.VISIBLE) {
        return true;
      } else {
        return false;
      }
    }
  };

  /**
   * The extras are stored under the keys "cliente", "tipo", "armazem" and "data", and onCreate
   * reads them back under the same names. The date string must have at least four characters,
   * because every reload passes its first four characters as the ano argument.
   */
  public static Intent GetBaseIntent(Context ctx, TBL_Clientes cliente, TBL_TabTipoMov tipo, String data_estadistica, TBL_Armazens armazem) {
    Intent i = new Intent(ctx, frmFaturaCli1.class);
    Bundle extras = new Bundle();
    extras.putSerializable("cliente", cliente);
    extras.putSerializable("tipo", tipo);
    extras.putSerializable("armazem", armazem);
    extras.putString("data", data_estadistica);
    i.putExtras(extras);
    return i;
  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // The bar is hidden before any branch is taken. The add and edit handlers showed it when they
    // launched the child screen, and isBusy would otherwise keep every button blocked after the
    // user returns.
    super.onActivityResult(requestCode, resultCode, intent);
    pgLoading.setVisibility(View.GONE);
    // Results for any other request code are ignored apart from the bar being hidden.
    if (requestCode == MainMod.FRMFATURACLI1_INS || requestCode == MainMod.FRMFATURACLI1_FECHO) {
      if (requestCode == MainMod.FRMFATURACLI1_FECHO) {
        // When the closing screen reports success, its result and intent are passed up to this
        // activity's caller, and the activity ends.
        if (resultCode == RESULT_OK) {
          setResult(resultCode, intent);
          this.finish();
        } else if (resultCode == -99) {
          Bundle extras = intent.getExtras();
          if (extras != null) {
            if (extras.containsKey("Cliente")) {
              m_cliente = (TBL_Clientes)extras.getSerializable("Cliente");
              m_txtCliente.setText(m_cliente.Codigo + " - " + m_cliente.Descricao);
              new CarregaDocAberto(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data).execute();
            };

          };
        };
      } else {

        // mLastModo holds the mode of the last insert-screen launch. After a new-line launch ("N")
        // the document is reloaded whatever the result code is. After an edit launch ("A") it is
        // reloaded only on RESULT_OK, so a cancelled edit keeps the current list.
        if (!mLastModo.equals("A")) {
          new CarregaDocAberto(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data).execute();
        } else if (requestCode == MainMod.FRMFATURACLI1_INS && resultCode == RESULT_OK) {
          new CarregaDocAberto(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data).execute();
        };
      };
    };
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    m_ctx = this;
    setTitle("Faturação de Clientes");
    setContentView(R.layout.frmfaturacli1);
    MainMod.Aplica_Gradientes_Activity(this, R.id.frmfaturacli1_lo_base, true);

    // Without extras the four fields keep their declared values (null for the records), and the
    // dereferences that follow then fail.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      m_cliente = (TBL_Clientes)extras.getSerializable("cliente");
      m_tipo = (TBL_TabTipoMov)extras.getSerializable("tipo");
      m_armazem = (TBL_Armazens)extras.getSerializable("armazem");
      m_data = extras.getString("data");
    };

    m_txtCliente = (ETextView)findViewById(R.id.frmFaturaCli1_txtCliente);
    // The client and type labels take the form "Codigo - Descricao" from the records passed in.
    m_txtCliente.setText(m_cliente.Codigo + " - " + m_cliente.Descricao);
    m_txtTipoMovimento = (ETextView)findViewById(R.id.frmFaturaCli1_txtTipoMovimento);
    m_txtTipoMovimento.setText(m_tipo.Codigo + " - " + m_tipo.Descricao);

    // The totals grid has six rows of five labels each (IVA table, rate, discounts, incidences,
    // amounts). CarregaTotalizadores fills them from the first six Totalizadores rows, and
    // LimpaTotalizadores empties them.
    txtTipoRetencao = (ETextView)findViewById(R.id.frmFaturaCli1_txtTipoRetencao);
    lblTotalIncide = (ETextView)findViewById(R.id.frmFaturaCli1_lblTotalIncide);
    lblTotalDesc = (ETextView)findViewById(R.id.frmFaturaCli1_lblTotalDesc);
    lblTotalIva = (ETextView)findViewById(R.id.frmFaturaCli1_lblTotalIva);
    lblTotalOutImpostos = (ETextView)findViewById(R.id.frmFaturaCli1_lblTotalOutImpostos);
    lblTotalDoc = (ETextView)findViewById(R.id.frmFaturaCli1_lblTotalDoc);
    lblIva1 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblIva1);
    lblTaxa1 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblTaxa1);
    lblDescontos1 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblDescontos1);
    lblIncidencias1 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblIncidencias1);
    lblMontantes1 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblMontantes1);
    lblIva2 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblIva2);
    lblTaxa2 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblTaxa2);
    lblDescontos2 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblDescontos2);
    lblIncidencias2 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblIncidencias2);
    lblMontantes2 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblMontantes2);
    lblIva3 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblIva3);
    lblTaxa3 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblTaxa3);
    lblDescontos3 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblDescontos3);
    lblIncidencias3 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblIncidencias3);
    lblMontantes3 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblMontantes3);
    lblIva4 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblIva4);
    lblTaxa4 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblTaxa4);
    lblDescontos4 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblDescontos4);
    lblIncidencias4 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblIncidencias4);
    lblMontantes4 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblMontantes4);
    lblIva5 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblIva5);
    lblTaxa5 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblTaxa5);
    lblDescontos5 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblDescontos5);
    lblIncidencias5 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblIncidencias5);
    lblMontantes5 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblMontantes5);
    lblIva6 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblIva6);
    lblTaxa6 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblTaxa6);
    lblDescontos6 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblDescontos6);
    lblIncidencias6 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblIncidencias6);
    lblMontantes6 = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblMontantes6);
    lblTotalIRS = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblTotalIRS);
    lblDescontoFinanceiro = (ETextView)findViewById(R.id.frmFaturaCli1_incidencias_lblDescontoFinanceiro);

    lo_Rodape = (LinearLayout)findViewById(R.id.frmFaturaCli1_lo_Rodape);
    lo_Total = (LinearLayout)findViewById(R.id.frmFaturaCli1_lo_lblTotal);
    lo_Totais = (LinearLayout)findViewById(R.id.frmFaturaCli1_lo_Totalizadores);
    // The totals panel starts hidden.
    lo_Totais.setVisibility(View.GONE);
    // Tapping the total bar toggles the panel between GONE and VISIBLE. The toggle does not check
    // isBusy, so it still works during a load.
    lo_Total.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v) {
                                    if (lo_Totais.getVisibility() == View.GONE) {
                                      lo_Totais.setVisibility(View.VISIBLE);
                                    } else {
                                      lo_Totais.setVisibility(View.GONE);
                                    };
                                  };
                                });

    // Editing needs a free screen, access granted by MainMod.CheckAcesso, at least one line and a
    // selected line. Otherwise the click does nothing, or shows "Acesso negado!" when access is
    // refused.
    butAlteraProd = (EBotao)findViewById(R.id.frmFaturaCli1_butAltProdutos);
    butAlteraProd.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                         if (isBusy()) {
                                           return ;
                                         };
                                         if (MainMod.CheckAcesso("frmFaturaCli1","Faturação de Clientes","butAlteraProd") == false) {
                                           new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
                                           return;
                                         };
                                         if (m_lvwLista.e_getRecordCount() == 0) return ;
                                         if (m_lvwLista.e_getSelectedRecordIndex() < 0) return ;
                                         // The bar is shown before the child screen starts, so
                                         // isBusy blocks a second click until onActivityResult
                                         // hides it.
                                         pgLoading.setVisibility(View.VISIBLE);
                                         int numregisto = m_lvwLista.e_getIntColumnValue("NumRegisto");
                                         // Edit mode "A" passes the NumRegisto of the selected row
                                         // and the current line count. The promotion code is left
                                         // empty here, unlike in new-line mode.
                                         Intent i = frmFaturaCli1_Ins.GetBaseIntent(m_ctx, "A", m_cliente, m_tipo, m_data, m_armazem.Codigo, "", numregisto, m_lvwLista.e_getRecordCount());
                                         startActivityForResult(i, MainMod.FRMFATURACLI1_INS);
                                         // This is recorded for onActivityResult, which decides
                                         // from it whether a cancelled result still triggers a
                                         // reload.
                                         mLastModo = "A";
                                       };
                                     });
    butAdicionaProdutos = (EBotao)findViewById(R.id.frmFaturaCli1_butAdicionarProdutos);
    butAdicionaProdutos.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                               if (isBusy()) {
                                                 return ;
                                               };
                                               if (MainMod.CheckAcesso("frmFaturaCli1","Faturação de Clientes","butAdicionaProdutos") == false) {
                                                 new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
                                                 return;
                                               };
                                               pgLoading.setVisibility(View.VISIBLE);
                                               // New-line mode "N" passes record number 0, a
                                               // position one past the current line count, and
                                               // m_codpromocao. That code stays empty unless the
                                               // promotion dialog in postLoadDoc supplied one.
                                               Intent i = frmFaturaCli1_Ins.GetBaseIntent(m_ctx, "N", m_cliente, m_tipo, m_data, m_armazem.Codigo, m_codpromocao, 0, m_lvwLista.e_getRecordCount() + 1);
                                               startActivityForResult(i, MainMod.FRMFATURACLI1_INS);
                                               mLastModo = "N";
                                             };
                                           });
    butImportDocs = (EBotao)findViewById(R.id.frmFaturaCli1_butImpProf);
    butImportDocs.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                         if (isBusy()) {
                                           return ;
                                         };
                                         if (MainMod.CheckAcesso("frmFaturaCli1","Faturação de Clientes","butImportDocs") == false) {
                                           new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
                                           return;
                                         };
                         // The import dialog receives the whole type record but only the codes of
                         // the client and warehouse. Choosing something in it reloads the
                         // document. Closing it without a choice leaves the list unchanged.
                         final frmFaturaCli1_dlgImportDocs d = new frmFaturaCli1_dlgImportDocs(m_ctx, m_tipo, m_data, m_cliente.Codigo, m_armazem.Codigo);
                         d.SetOnSelectListener(new frmFaturaCli1_dlgImportDocs.onSelectListener() {
                                                 @Override public void onSelect() {
                                                   new CarregaDocAberto(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data).execute();
                                                 };
                                               });
                         d.show();
                                       };
                                     });
    butDescontos = (EBotao)findViewById(R.id.frmFaturaCli1_butDescValor);
    butDescontos.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                        if (isBusy()) {
                                          return ;
                                        };
                                        if (MainMod.CheckAcesso("frmFaturaCli1","Faturação de Clientes","butDescontos") == false) {
                                          new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
                                          return;
                                        };
                                        // The discount dialog needs at least one line but, unlike
                                        // editing, no selected line. A choice in it reloads the
                                        // document.
                                        if (m_lvwLista.e_getRecordCount() == 0) return ;
                                        frmFaturaCli1_dlgDescontos d = new frmFaturaCli1_dlgDescontos(m_ctx, m_tipo.Codigo, "", m_data.substring(0, 4), "", m_cliente.Codigo);
                                        d.SetOnSelectListener(new frmFaturaCli1_dlgDescontos.onSelectListener() {
                                                                @Override public void onSelect() {
                                                                  new CarregaDocAberto(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data).execute();
                                                                };
                                                              });
                                        d.show();
                                      };
                                    });
    butBonus = (EBotao)findViewById(R.id.frmFaturaCli1_butBonus);
    butBonus.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v) {
                                    if (isBusy()) {
                                      return ;
                                    };
                                    if (MainMod.CheckAcesso("frmFaturaCli1","Faturação de Clientes","butBonus") == false) {
                                      new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
                                      return;
                                    };
                                    if (m_lvwLista.e_getRecordCount() == 0) return ;
                                    // Bonus is decided from the local Documento.db3 copy that the
                                    // last CarregaDocAberto wrote, not from the server.
                                    DB_Transf dbt = new DB_Transf(m_ctx, "Documento.db3");
                                    dbt.open();
                                    boolean mbonus_permitido = false;
                                    // Bonus is only offered when the first TabBonus row has a
                                    // nonzero AplicaPercDeduz_Conta. If the table is empty or the
                                    // flag is zero, the database is closed and the click does
                                    // nothing, with no message.
                                    Cursor dbcursor = dbt.rawQuery_COLLATE("Select AplicaPercDeduz_Conta from TabBonus Limit 1", null);
                                    if (dbcursor != null) {
                                      if (dbcursor.moveToFirst()) {
                                        if (dbcursor.getInt(dbcursor.getColumnIndex("AplicaPercDeduz_Conta")) != 0) {
                                          mbonus_permitido = true;
                                        };
                                      };
                                      dbcursor.close();
                                    };
                                    if (mbonus_permitido == false) {
                                      dbt.close();
                                      return ;
                                    };
                                    boolean tem_bonus = false;
                                    // Any MovProduto line whose bonus column is 1 (a null value
                                    // counts as 0) blocks a new bonus run, and the user is told to
                                    // delete the existing bonuses first.
                                    dbcursor = dbt.rawQuery_COLLATE("Select NumRegisto from MovProduto Where ifnull(bonus,0)=1 Limit 1", null);
                                    if (dbcursor != null) {
                                      if (dbcursor.moveToFirst()) {
                                        tem_bonus = true;
                                      };
                                      dbcursor.close();
                                    };
                                    dbt.close();
                                    if (tem_bonus) {
                                      new EAlert(m_ctx).e_ShowInfoAlert("Aplicação de Bónus!", "Já existem bónus aplicados neste documento!\nDeve primeiro eliminar os bónus existentes e reprocessar novamente.", "Ok", null);
                                    } else {
                                      // The bonus request uses origin 0, empty order number,
                                      // document number and reference date, and the first four
                                      // characters of m_data as the year. Its result goes into the
                                      // database named by MainMod.DB_TransfName2.
                                      new GetBonus(m_ctx, MainMod.DB_TransfName2, 0, "", m_tipo.Codigo, "", m_data.substring(0, 4), m_cliente.Codigo, "").execute();
                                    };
                                  };
                                });
    butEliminarProd = (EBotao)findViewById(R.id.frmFaturaCli1_butEliminarProd);
    butEliminarProd.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                           if (isBusy()) {
                                             return ;
                                           };
                                           if (MainMod.CheckAcesso("frmFaturaCli1","Faturação de Clientes","butEliminarProd") == false) {
                                             new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
                                             return;
                                           };
                                           // The branches treat which 1 as the "Sim" choice. The
                                           // row is identified by its hidden Identifica value,
                                           // read from the row selected when the user confirms.
                                           if (m_lvwLista.e_getRecordCount() == 0) return ;
                                           EAlert ea = new EAlert(m_ctx);
                                           ea.e_ShowMultiButtonAlert("Eliminar", "Deseja eliminar o produto selecionado?", null, "Sim", "Não");
                                           ea.setOnClicouListener(new EAlert.onClicouListener() {
                                                                    @Override public void Clicou(Context ctx, int which, String caption, String selec_id, String selec_ids, Object obj) {
                                                                      if (which == 1) {
                                                                        // Elimina a Linha de Produto
                                                                        String identifica = m_lvwLista.e_getStringColumnValue("Identifica");
                                                                        new EliminaLinhaProduto(m_ctx, identifica).execute();
                                                                      };
                                                                    };
                                                                  });
                                         };
                                       });
    butEliminarTudo = (EBotao)findViewById(R.id.frmFaturaCli1_butEliminarTudo);
    butEliminarTudo.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                           if (isBusy()) {
                                             return ;
                                           };
                                           if (MainMod.CheckAcesso("frmFaturaCli1","Faturação de Clientes","butEliminarTudo") == false) {
                                             new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
                                             return;
                                           };
                                           if (m_lvwLista.e_getRecordCount() == 0) return ;
                                           EAlert ea = new EAlert(m_ctx);
                                           ea.e_ShowMultiButtonAlert("Eliminar", "Deseja eliminar todos os produto lançados?", null, "Sim", "Não");
                                           ea.setOnClicouListener(new EAlert.onClicouListener() {
                                                                    @Override public void Clicou(Context ctx, int which, String caption, String selec_id, String selec_ids, Object obj) {
                                                                      if (which == 1) {
                                                                        // Deleting all lines passes the shared m_pgDialog,
                                                                        // the configured user, the type and client codes,
                                                                        // and true. The document is reloaded when the task
                                                                        // ends, whether it reports success or not.
                                                                        EliminaTodosProdutosFtAberto e = new EliminaTodosProdutosFtAberto(m_ctx, m_pgDialog, MainMod.config_Utilizador, m_tipo.Codigo, m_cliente.Codigo, true);
                                                                        e.setOnEliminouListener(new EliminaTodosProdutosFtAberto.onEliminouListener() {
                                                                                                  @Override public void onTerminou(boolean terminou) {
                                                                                                    new CarregaDocAberto(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data).execute();
                                                                                                  };
                                                                                                });
                                                                        e.execute();
                                                                      };
                                                                    };
                                                                  });
                                         };
                                       });
    butTrataDoc = (EBotao)findViewById(R.id.frmFaturaCli1_butTrataDoc);
    butTrataDoc.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                       if (isBusy()) {
                                         return ;
                                       };
                                       if (MainMod.CheckAcesso("frmFaturaCli1","Faturação de Clientes","butTrataDoc") == false) {
                                         new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
                                         return;
                                       };
                                       // Closing through this button needs at least one checked
                                       // line. The checkboxes are bound to the SelecFecha field of
                                       // each row.
                                       if (m_lvwLista.e_getCheckedCount() == 0) {
                                         new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não pode encerrar um documento sem produtos selecionados!", "Ok", null);
                                         return;
                                       };
                                       // PreparaFechoDoc is handed the bar, the shared dialog and
                                       // mode "F". onSai with true ends this activity without
                                       // setting a result. With false the document is reloaded so
                                       // the list shows the state the closing attempt left.
                                       PreparaFechoDoc p = new PreparaFechoDoc(m_ctx, pgLoading, m_pgDialog, m_cliente, m_tipo, m_data, m_armazem.Codigo, "F");
                                       p.setOnSaiListener(new PreparaFechoDoc.onSaiListener() {
                                                            @Override public void onSai(boolean ret, int childorder, int childno) {
                                                              if (ret) {
                                                                finish();
                                                              } else {
                                                                new CarregaDocAberto(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data).execute();
                                                              };
                                                            };
                                                          });
                                       // When PreparaFechoDoc asks for fresh totals, GetTotais
                                       // runs with destination 0 and no checkbox list. Only the
                                       // totals panel is refreshed, and no further step follows.
                                       p.setOnActTotaisListener(new PreparaFechoDoc.onActTotaisParentListener() {
                                                                  @Override
                                                                  public void onActTotais(PreparaFechoDoc sender) {
                                                                    new GetTotais(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data, 0, false).execute();
                                                                  };
                                                                });
                                       p.InitFechoDoc();
                                     };
                                   });



    // Column order here fixes the order of the list. Each column takes a field name of the SELECT
    // result, a caption, a width and formatting arguments.
    m_lvwLista = (ListViewManager)findViewById(R.id.frmFaturaCli1_lvwLista);
    m_lvwLista.e_setCabHeight(MainMod.config_alturacabvw);
    m_lvwLista.e_setRowHeight(50);
    // NumRegisto, ChaveDevolucao and Identifica have width 0 but stay in the row data. The
    // handlers read NumRegisto for editing and Identifica for deleting.
    ListViewColumn c1 = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
    m_lvwLista.e_addColumn(c1);
    ListViewColumn c2 = new ListViewColumn("Codigo", "Produto", 170, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c2);
    ListViewColumn c3 = new ListViewColumn("Descricao", "Descrição", 250, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c3);
    // Quantity, price and amount columns take their decimal places from the global parameters.
    // Discount percentages use 4 places and tax rates 2.
    ListViewColumn c4 = new ListViewColumn("QuantNormal", "Quantidade", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
    m_lvwLista.e_addColumn(c4);
    ListViewColumn c5 = new ListViewColumn("Unidade", "Unid.", 80, 2, 0, "", 0);
    m_lvwLista.e_addColumn(c5);
    ListViewColumn c6 = new ListViewColumn("Preco", "Preço", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco);
    m_lvwLista.e_addColumn(c6);
    ListViewColumn c7 = new ListViewColumn("DescontoPer1", "Dsc.1 %", 90, 1, 2, "", 4);
    m_lvwLista.e_addColumn(c7);
    ListViewColumn c8 = new ListViewColumn("DescontoPer2", "Dsc.2 %", 90, 1, 2, "", 4);
    m_lvwLista.e_addColumn(c8);
    ListViewColumn c9 = new ListViewColumn("DescontoPer3", "Dsc.3 %", 90, 1, 2, "", 4);
    m_lvwLista.e_addColumn(c9);
    ListViewColumn c10 = new ListViewColumn("IvaTaxa", "IVA %", 90, 1, 2, "", 2);
    m_lvwLista.e_addColumn(c10);
    ListViewColumn c11 = new ListViewColumn("IvaTabela", "Tb.IVA", 90, 2, 0, "", 0);
    c11.paddingLeft = 10;
    m_lvwLista.e_addColumn(c11);
    ListViewColumn c12 = new ListViewColumn("PrecoAplicado", "Preço Aplic.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco);
    m_lvwLista.e_addColumn(c12);
    ListViewColumn c13 = new ListViewColumn("PVPAplicado", "Preço V.P.", 100, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c13);
    ListViewColumn c14 = new ListViewColumn("TotalDesconto", "Val. Desc.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
    m_lvwLista.e_addColumn(c14);
    ListViewColumn c15 = new ListViewColumn("ValorIva", "Val. IVA", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
    m_lvwLista.e_addColumn(c15);
    ListViewColumn c16 = new ListViewColumn("MTOTAL", "Val. Linha", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
    m_lvwLista.e_addColumn(c16);
    ListViewColumn c17 = new ListViewColumn("TaxaIRS", "Tx.Ret.", 120, 1, 2, "", 2);
    m_lvwLista.e_addColumn(c17);
    ListViewColumn c18 = new ListViewColumn("IncidIRS", "Incid.Ret.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
    m_lvwLista.e_addColumn(c18);
    ListViewColumn c19 = new ListViewColumn("ValorIRS", "Valor Ret.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
    m_lvwLista.e_addColumn(c19);
    ListViewColumn c20 = new ListViewColumn("MImp_IncidIVA", "O.I.Suj.IVA", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
    m_lvwLista.e_addColumn(c20);
    ListViewColumn c21 = new ListViewColumn("MImp_IVA", "Iva O.I.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
    m_lvwLista.e_addColumn(c21);
    ListViewColumn c22 = new ListViewColumn("MImp_NaoSujIVA", "O.I.n/S IVA", 140, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
    m_lvwLista.e_addColumn(c22);
    ListViewColumn c23 = new ListViewColumn("ObsLinha", "Obs.Linha", 200, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c23);
    // postLoadDoc reads Armazem from the first row to decide whether the warehouse record must be
    // replaced.
    ListViewColumn c24 = new ListViewColumn("Armazem", "Arm.", 50, 0, 0, "", 0, false);
    m_lvwLista.e_addColumn(c24);
    ListViewColumn c25 = new ListViewColumn("Localizacao", "Localização", 150, 0, 0, "", 0);
    c25.paddingLeft = 10;
    m_lvwLista.e_addColumn(c25);
    ListViewColumn c26 = new ListViewColumn("Lote", "Lote", 180, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c26);
    ListViewColumn c27 = new ListViewColumn("DataFabrico", "Dt.Fabrico", 120, 0, 1, "", 0);
    m_lvwLista.e_addColumn(c27);
    ListViewColumn c28 = new ListViewColumn("DataValidade", "Dt.Validade", 120, 0, 1, "", 0);
    m_lvwLista.e_addColumn(c28);
    ListViewColumn c29 = new ListViewColumn("Vendedor", "Vend.", 80, 2, 0, "", 0);
    c29.paddingLeft = 10;
    m_lvwLista.e_addColumn(c29);
    ListViewColumn c30 = new ListViewColumn("TipoGuia", "Tp.Guia", 100, 0, 0, "", 0);
    c30.paddingLeft = 10;
    m_lvwLista.e_addColumn(c30);
    ListViewColumn c31 = new ListViewColumn("NumGuia", "Nº.Guia", 100, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c31);
    ListViewColumn c32 = new ListViewColumn("DataGuia", "Dt.Guia", 100, 0, 1, "", 0);
    m_lvwLista.e_addColumn(c32);
    // The captions of these seven columns come from names set in the global parameters, not from
    // fixed text.
    ListViewColumn c33 = new ListViewColumn("Estacao", MainMod.config_ParamGeral.NomeEstacao, 180, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c33);
    ListViewColumn c34 = new ListViewColumn("Sexo", MainMod.config_ParamGeral.NomeSexo, 180, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c34);
    ListViewColumn c35 = new ListViewColumn("Referencia", MainMod.config_ParamGeral.NomeReferencia, 180, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c35);
    ListViewColumn c36 = new ListViewColumn("Modelo", MainMod.config_ParamGeral.NomeModelo, 180, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c36);
    ListViewColumn c37 = new ListViewColumn("Cor", MainMod.config_ParamGeral.NomeCor, 180, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c37);
    ListViewColumn c38 = new ListViewColumn("Tamanho", MainMod.config_ParamGeral.NomeTamanho, 180, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c38);
    ListViewColumn c39 = new ListViewColumn("Comprimento", MainMod.config_ParamGeral.NomeComprimento, 180, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c39);
    ListViewColumn c40 = new ListViewColumn("Fornece", "Fornecedor", 180, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c40);
    ListViewColumn c41 = new ListViewColumn("DataDisposicao", "Dt.Disp.", 120, 0, 1, "", 0);
    m_lvwLista.e_addColumn(c41);
    ListViewColumn c42 = new ListViewColumn("ChaveDevolucao", "Chave Devol.", 0, 0, 0, "", 0);
    m_lvwLista.e_addColumn(c42);
    ListViewColumn m_col_Identifica = new ListViewColumn("Identifica", "identifica", 0, 0, 0, "", 0);
    m_lvwLista.e_addColumn(m_col_Identifica);
	ListViewColumn c50 = new ListViewColumn("Ordem_EDI", "Or.EDI", 60, 1, 4, "", 0);
    m_lvwLista.e_addColumn(c50);
	
	

    m_lvwLista.e_setPermanentSelector(true);

    // Rows are keyed and sorted by NumRegisto, the same order the SQL in CarregaDocAberto uses.
    // Index 0 is therefore the lowest record number, the row the warehouse check and the date
    // refresh rely on.
    m_lvwLista.e_setFieldForRecordID("NumRegisto");
    m_lvwLista.e_setSorted(true);
    m_lvwLista.e_setSortkey("NumRegisto");

    // The checkbox of each row maps to its SelecFecha field. getListaSelFecha reads the checked
    // state back from the list to send to the server.
    m_lvwLista.e_setCheckBoxes(true);
    m_lvwLista.e_SetFieldForCheckbox("SelecFecha");

    pgLoading = (ProgressBar)findViewById(R.id.frmFaturaCli1_pgLoading);
    pgLoading.setVisibility(View.GONE);

    // Each check toggle asks the server for new totals. It passes the current NumRegisto:flag
    // list, and destination 0 only refreshes the panel. While busy the toggle is not followed by a
    // refresh.
    m_lvwLista.setOnCheckListener(new ListViewManager.onListCheckListener() {
                                    @Override
                                    public void onListCheck(int position, long id, boolean checked) {
                                      if (isBusy()) {
                                        return ;
                                      };
                                      new GetTotais(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data, 0, true).execute();
                                    };
                                  });

    m_lvwLista.setOnContextMenuExecuted(new ListViewManager.onContextMenuExecuted() {
                                          @Override
                                          public void onContextMenuExecuted(int ctxmenuindex) {
                                            // The EDialog shown flag is reset before the busy
                                            // check, so a closed context menu does not leave the
                                            // screen marked busy.
                                            EDialog.E_IsShown = false;
                                            if (isBusy()) {
                                              return ;
                                            };
                                            new GetTotais(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data, 0, true).execute();
                                          };
                                        });
    m_lvwLista.setProgressBar(pgLoading);
    // The first load uses the date from the intent. CarregaDocAberto may replace m_data with the
    // date of the first stored line.
    new CarregaDocAberto(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data).execute();
  }

  /**
   * Rows of Totalizadores in Totais.db3 are scanned in table order. Each row is tested for a
   * negative rate, then a negative incidence, then a negative IVA amount, and the scan stops at
   * the first hit, so only one message is built. Any exception while reading is swallowed, and the
   * method then reports no negatives. When one is found, an alert is shown here and true is
   * returned so Validacoes0 stops.
   */
  private boolean VerValoresNegativos() {
    boolean hasneg = false;
    StringBuilder sb = new StringBuilder();
    DB_Transf dbt = null;
    try {
      dbt = new DB_Transf(m_ctx, "Totais.db3");
      dbt.open();
      Cursor dbcursor = dbt.rawQuery_COLLATE("Select * from Totalizadores", null);
      if (dbcursor != null) {
        while (dbcursor.moveToNext()) {
          double TaxaIva = dbcursor.getDouble(dbcursor.getColumnIndex("TaxaIva"));
          double Incidencia = dbcursor.getDouble(dbcursor.getColumnIndex("Incidencia"));
          double ValorIva = dbcursor.getDouble(dbcursor.getColumnIndex("ValorIva"));
          if (TaxaIva < 0) {
            hasneg = true;
            sb.append("Existem taxas de IVA negativas\r\nNão pode continuar.");
            break;
          } else if (Incidencia < 0) {
            sb.append("Existem incidências de IVA negativas\r\nNão pode continuar.");
            hasneg = true;
            break;
          } else if (ValorIva < 0) {
            sb.append("Existem montantes de IVA negativas\r\nNão pode continuar.");
            hasneg = true;
            break;
          };
        };
        dbcursor.close();
      };
    } catch (Exception e) {
    } finally {
      dbt.close();
    };
    if (hasneg) {
      new EAlert(m_ctx).e_ShowInfoAlert("Atenção", sb.toString(), "Ok", null);
    };
    return hasneg;
  }

  /**
   * With no lines the activity returns RESULT_OK and ends without any closing step. Otherwise
   * GetMovProGuias fetches the transport-guide data into mpguias.db3 and continues the closing
   * chain from there.
   */
  private void click_butTrataDoc() {
    if (m_lvwLista.e_getRecordCount() == 0) {
      setResult(RESULT_OK);
      this.finish();
      return;
    } else {
      GetMovProGuias download = new GetMovProGuias(m_ctx, "mpguias.db3", m_tipo.Codigo, m_cliente.Codigo);
      download.execute();
    };
  }

  /**
   * These checks use the m_total figures left by the last CarregaTotalizadores and stop at the
   * first that fails, each with its own alert. A zero total is accepted only when PermiteDocZero
   * is 1. Incidence is tested as m_totaliliq minus m_totaldesconto: with 100 and 120 the result is
   * -20 and closing is refused. The per-row scan in VerValoresNegativos comes last.
   */
  private void Validacoes0() {
    if (MainMod.config_UtilConfGeral.PermiteDocZero != 1 && m_totaldoc == 0) {
      new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não pode encerrar o documento com o total igual a zero!", "Ok", null);
      return;
    } else if (m_totalirs < 0) {
      new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não pode encerrar com valor de retenção negativo!", "Ok", null);
      return;
    } else if (m_totaliliq - m_totaldesconto < 0) {
      new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não pode encerrar com valor de incidência negativo!", "Ok", null);
      return;
    } else if (m_totaldesconto < 0) {
      new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não pode encerrar com valor de descontos negativos!", "Ok", null);
      return;
    } else if (m_totaliva < 0) {
      new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não pode encerrar com valor de IVA negativo!", "Ok", null);
      return;
    } else if (m_totaldoc < 0) {
      new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não pode encerrar com TOTAL negativo!", "Ok", null);
      return;
    } else if (VerValoresNegativos()) {
      return;
    };
    // The withholding threshold is checked only for clients with ClienteIRS equal to 1 and a
    // positive withholding total. Every other case goes straight to Validacoes1.
    if (m_cliente.ClienteIRS == 1 && m_totalirs > 0) {
      DB_Transf dbt = new DB_Transf(m_ctx, "Totais.db3");
      dbt.open();
      double tot_irs = 0;
      String TIPO_RETENCAO = "";
      try {
        // Only the first Totalizadores row of Totais.db3 is read for TOT_IRS and TIPO_RETENCAO. If
        // the query fails, tot_irs stays 0 and the type stays empty, which counts as at or below
        // any non-negative minimum.
        Cursor dbcursor = dbt.rawQuery_COLLATE("Select TOT_IRS, TIPO_RETENCAO from Totalizadores Limit 1", null);
        if (dbcursor != null && dbcursor.moveToFirst()) {
          tot_irs = dbcursor.getDouble(dbcursor.getColumnIndex("TOT_IRS"));
          TIPO_RETENCAO = dbcursor.getString(dbcursor.getColumnIndex("TIPO_RETENCAO"));
          dbcursor.close();
        };
      } catch (Exception e) {

      };
      dbt.close();
      String wEncerraData = m_data;
      // Limite de retenção na fonte em vigor na data do documento
      TBL_ParamGeral_LimRetFonte limiteretfonte = null;
      // The first configured limit whose DataIni is not after the document date applies, provided
      // its DataFim is empty (open-ended) or not before that date. The comparison is by
      // characters, so both dates must use the same fixed-width, year-first form that m_data uses.
      // If no limit matches, closing continues to Validacoes1.
      for (int i = 0 ; i < MainMod.config_ParamGeral_LimRetFonte.size() ; i++) {
        String DataInicio = MainMod.config_ParamGeral_LimRetFonte.get(i).DataIni;
        String DataFim = MainMod.config_ParamGeral_LimRetFonte.get(i).DataFim;
        boolean mencontrou = false;
        if (DataInicio.compareTo(wEncerraData) <= 0 && DataFim.equals("")) {
          mencontrou = true;
        }
        else if (DataInicio.compareTo(wEncerraData) <= 0 && DataFim.compareTo(wEncerraData) >= 0) {
          mencontrou = true;
        };
        if (mencontrou) {
          limiteretfonte = MainMod.config_ParamGeral_LimRetFonte.get(i);
          break;
        };
      };
      if (limiteretfonte != null) {
        String DataInicio = limiteretfonte.DataIni;
        String DataFim = limiteretfonte.DataFim;
        // A total at or below ValMinimo starts a question. With ValMinimo 50, a total of 30 asks
        // whether to cancel the withholding, and a total of 60 skips the question. "Sim" runs
        // VerificaRetencoesFonte, whose success recomputes totals with destination 2 and so
        // reaches Validacoes1. "Não" goes to Validacoes1 directly.
        if (tot_irs <= limiteretfonte.ValMinimo) {
          String msg = "";
          // An empty DataFim phrases the message from the start date only. Otherwise it names both
          // dates, each formatted by Funcoes.string_gData.
          if (DataFim.equals("")) {
            msg = String.format("A partir de %s ", Funcoes.string_gData(DataInicio));
          } else {
            msg = String.format("Entre %s e %s ", Funcoes.string_gData(DataInicio), Funcoes.string_gData(DataFim));
          };
          msg = String.format("%s os montantes de retenção na fonte de %s inferiores a %s€ estão dispensados de retenção.", msg, TIPO_RETENCAO, Funcoes.string_FDNum2(limiteretfonte.ValMinimo, 2));
          msg = String.format("%s\r\n\r\nCaso pretenda reverter a anulação deve alterar e gravar os lançamentos sujeitos ou anulá-los e lançá-los de novo.", msg);
          msg = String.format("%s\r\n\r\nPretende anular a retenção na fonte?", msg);

          EAlert eal = new EAlert(m_ctx);
          eal.setOnClicouListener(new EAlert.onClicouListener() {
                                    @Override public void Clicou(Context ctx, int which, String caption, String selec_id, String selec_ids, Object obj) {
                                      if (which == 1) {
                                        new VerificaRetencoesFonte(m_ctx, m_tipo.Codigo, m_cliente.Codigo, m_armazem.Codigo, m_data, m_cliente.TipoRetencao).execute();
                                      };
                                      if (which == 2) {
                                        Validacoes1();
                                      };
                                    };
                                  });
          eal.e_ShowMultiButtonAlert("Controlo dos valores de retenção na fonte", msg, null, "Sim", "Não");
        } else {
          Validacoes1();
        };
      } else {
        Validacoes1();
      };
    } else {
      Validacoes1();
    };
  }

  private String CriaListaValidaFaturaSimplificada() {
    StringBuilder sb = new StringBuilder();
    DB_Transf dbt = new DB_Transf(m_ctx, "Totais.db3");
    sb.append(Funcoes.double2String_SOAP(m_totaldoc));
    sb.append(";");
    sb.append(Funcoes.double2String_SOAP(m_totaliva));
    sb.append(";");
    dbt.open();
    int i = 0;
    Cursor dbcursor = dbt.rawQuery_COLLATE("Select * from Totalizadores", null);
    if (dbcursor != null) {
      while (dbcursor.moveToNext()) {
        sb.append(dbcursor.getString(dbcursor.getColumnIndex("TabIva")));
        sb.append(";");
        i++;
      };
      dbcursor.close();
    };
    dbt.close();
    for (int y = i ; y < 6 ; y++) {
      sb.append(";");
    };
    String ret = sb.toString();
    if (ret.endsWith(";")) {
      ret = ret.substring(0, ret.length() - 1);
    };
    return ret;
  }

  /**
   * The service runs the named checks in the semicolon list for this document. Closing continues
   * only when the listener receives optvalida true. Otherwise the chain stops here, and any
   * message is left to ServiceValidacoes.
   */
  private void Validacoes1() {
    ServiceValidacoes s = new ServiceValidacoes(m_ctx);
    s.setOnValidouListener(new ServiceValidacoes.onValidouListener() {
                             @Override public void onValidou(String result, boolean optvalida) {
                               if (optvalida) {
                                 continua_para_ecran_fecho();
                               };
                             };
                           });
    // All arguments are positional. Apart from the type, warehouse, client, date and m_totaldoc,
    // the call passes empty strings and zeros. The list of check names ends with a separator.
    s.Valida("Encerramento do documento", m_tipo.Codigo, "", m_armazem.Codigo, m_cliente.Codigo, m_data, m_totaldoc, "", "", "", "", 0, 0, 0, 0, 0, "", "", "", "", "sujeitopassivo_obrig;consignacao_vertipos;vertipomovimento;verprefatura_guiasenc;lancamentonegativo;prodsemquant;limitedebito;prodnaopermitidos;veredi_produtosnaoconfig;alertaproddivguia;tipoentidade_tipomov;ivacaixa_validaintervenientes;verlotebloqueado;passa6ivas;verarmazemcliente;consignacaoctrlquantidades;chavedevolucao_encerra;validacontribuinte;podeimprimirdoc;", 0, "", "", "", "", "", "", "", "", "", "", 0, "", "", "", "", "", "", "", "", "");
  }

  private void continua_para_ecran_fecho() {
    // Any non-blank authorisation message stops the chain here, even when the user sends the
    // approval request. The closing screen is not opened in that case.
    String msg = PedeAprovacao();
    if (msg.trim().length() > 0) {
      return ;
    };
    String listaivas = CriaListaValidaFaturaSimplificada();
    // The closing screen receives mode "F", the full client, type and warehouse records, the
    // document date, the three totals and the table list. Its result comes back to
    // onActivityResult under FRMFATURACLI1_FECHO.
    Intent i = frmFaturaCli1_Fecho.GetBaseIntent(m_ctx, "F", m_cliente, m_tipo, "", m_data, m_armazem, m_totaldoc, m_totaliliq, m_totaldesconto, listaivas);
    startActivityForResult(i, MainMod.FRMFATURACLI1_FECHO);
  }

  /**
   * The first Autoriza row of Validacoes.db3 supplies the message. When it is non-empty the user
   * is asked whether to send it for approval, and "Sim" starts PedeAutorizacaoLimiteCredito with
   * that text. The message is returned in every case so the caller can stop. An SQLException
   * leaves it empty, and then closing continues.
   */
  private String PedeAprovacao() {
    DB_Transf dbt = new DB_Transf(m_ctx, "Validacoes.db3");
    String msg = "";
    boolean mostrapergunta = false;
    try {
      dbt.open();
      Cursor dbcursor = dbt.rawQuery_COLLATE("SELECT mensagem FROM Autoriza Limit 1", null);
      if (dbcursor.moveToFirst()) {
        msg = dbcursor.getString(dbcursor.getColumnIndex("mensagem"));
        if (dbcursor.getCount() > 0) {
          mostrapergunta = true;
        };
      };
      dbcursor.close();
    } catch (SQLException e) {
      e.getMessage();
    } finally {
      dbt.close();
    }
    // A final copy is needed so the anonymous listener can capture the message.
    final String msg1 = msg;
    if (mostrapergunta && msg.length() > 0) {
      EAlert ea = new EAlert(m_ctx);
      ea.setOnClicouListener(new EAlert.onClicouListener() {
                               @Override public void Clicou(Context ctx, int which, String caption, String selec_id, String selec_ids, Object obj) {
                                 if (which == 1) {
                                   new PedeAutorizacaoLimiteCredito(m_ctx, m_tipo.Codigo, m_cliente.Codigo, msg1).execute();
                                 };
                               };
                             });
      ea.e_ShowMultiButtonAlert("Atenção", msg + "\r\nEnviar para Aprovação?", null, "Sim", "Não");
    };
    return msg;
  }

  /**
   * Each row adds "NumRegisto:flag;", with flag 1 for checked and 0 otherwise. Two rows, number 1
   * checked and number 2 not, give "1:1;2:0;". An empty list gives an empty string.
   */
  private String getListaSelFecha() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0 ; i < m_lvwLista.e_getRecordCount() ; i++) {
      int NumRegisto = m_lvwLista.e_getIntColumnValue(i, "NumRegisto");
      int SelecFecha = 0;
      if (m_lvwLista.e_getItemChecked(i)) {
        SelecFecha = 1;
      };
      sb.append(NumRegisto + ":" + SelecFecha + ";");
    };
    return sb.toString();
  }

  /**
   * Asks the service to cancel the withholding for the document. On success totals are recomputed
   * with destination 2, so the chain resumes at Validacoes1 with the new figures. On failure the
   * server text is shown without a leading "exp_", and closing stops.
   */
  private class VerificaRetencoesFonte extends EAsyncTask<Void, Void, RetDiversos> {
    Context mctx;
    String mtipo;
    String mcliente;
    String marmazem;
    String mdata;
    String mtiporetencao;
    public VerificaRetencoesFonte(Context ctx, String tipo, String cliente, String armazem, String data, String tiporetencao) {
      mctx = ctx;
      mtipo = tipo;
      mcliente = cliente;
      marmazem = armazem;
      mdata = data;
      mtiporetencao = tiporetencao;
    };
    @Override protected void onPreExecute() {
      super.onPreExecute();
      // The shared dialog field is replaced by this task's dialog, which onPostExecute dismisses.
      m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Verificando Retenções na Fonte", "Aguarde por favor...");
    };
    @Override protected RetDiversos doInBackground(Void... params) {
      ServiceConnect s = new ServiceConnect(frmFaturaCli1.this, m_ctx, MainMod.WS_Service_ServerAddress);
      return s.WeFatLine_FaturaCli1_AnulaRetencaoFonte(marmazem, mtipo, mdata, mcliente, mtiporetencao);
    };
    @Override protected void onPostExecute(RetDiversos result) {
      super.onPostExecute(result);
      if (m_pgDialog != null) {
        m_pgDialog.e_dismiss();
      };
      if (result.boolResult) {
        new GetTotais(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data, 2, false).execute();
      } else {
        new EAlert(m_ctx).e_ShowInfoAlert("Ocorreu uma falha", result.strResult.startsWith("exp_") ? result.strResult.substring(4) : result.strResult, "Ok", null);
      };
    };
  }

  /**
   * Sends the authorisation message for the client to the service. The fields m_tipo and m_cliente
   * are Strings that hide the activity's record fields of the same names, so inside this class
   * they hold codes, not records.
   */
  private class PedeAutorizacaoLimiteCredito extends EAsyncTask<Void, Void, RetDiversos> {
    Context mctx;
    String m_tipo;
    String m_cliente;
    String m_msg;
    public PedeAutorizacaoLimiteCredito(Context ctx, String tipo, String cliente, String msg) {
      mctx = ctx;
      m_tipo = tipo;
      m_cliente = cliente;
      m_msg = msg;
    };
    @Override protected void onPreExecute() {
      super.onPreExecute();
      m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Pedindo Autorização de Limite de Crédito", "Aguarde por favor...");
    };
    @Override protected RetDiversos doInBackground(Void... params) {
      ServiceConnect s = new ServiceConnect(frmFaturaCli1.this, m_ctx, MainMod.WS_Service_ServerAddress);
      return s.WeFatLine_FaturaCli1_PedeAutorizacaoLimiteCredito(m_tipo, m_cliente, m_msg);
    };
    @Override protected void onPostExecute(RetDiversos result) {
      super.onPostExecute(result);
      if (m_pgDialog != null) {
        m_pgDialog.e_dismiss();
      };
      // Success needs no further step, because the closing chain already stopped in
      // continua_para_ecran_fecho. A failure message is shown only when it is longer than four
      // characters, and its first four characters are dropped.
      if (result.boolResult) {
        // Nada a fazer se for ok
      } else {
        if (result.strResult.length() > 4) {
          new EAlert(m_ctx).e_ShowInfoAlert("Atenção", result.strResult.substring(4) + ".", "Ok", null);
        };
      };
    };
  }


  /**
   * Asks the server to rebuild Totais.db3 for the document, optionally with the current checkbox
   * states, and then continues according to the destination code.
   */
  private class GetTotais extends EAsyncTask<Void, Void, RetDiversos> {
    Context mctx;
    String mtipo;
    String mcliente;
    String mano;
    String marmazem;
    String mdata;
    boolean mPassaListaSelFecha;
    int mdestino_final; // 0 Update listagem 1 -> ClickButTrata 2 -> Validacoes1
    public GetTotais(Context ctx, String tipo, String ano, String cliente, String armazem, String data, int destino_final, boolean pPassaListaSelFecha) {
      mctx = ctx;
      mtipo = tipo;
      mcliente = cliente;
      mano = ano;
      marmazem = armazem;
      mdata = data;
      mdestino_final = destino_final;
      mPassaListaSelFecha = pPassaListaSelFecha;
    };
    @Override protected void onPreExecute() {
      super.onPreExecute();
      // Disabling the list and showing the bar makes isBusy true for the whole request, so check
      // toggles and buttons cannot start overlapping requests.
      m_lvwLista.setEnabled(false);

      pgLoading.setVisibility(View.VISIBLE);
    };
    @Override protected RetDiversos doInBackground(Void... params) {
      String listaselfecha = "";
      // Only the check-toggle and context-menu refreshes send the selection list. Other callers
      // send an empty string.
      if (mPassaListaSelFecha) {
        listaselfecha = getListaSelFecha();
      };
      ServiceConnect s = new ServiceConnect(frmFaturaCli1.this, m_ctx, MainMod.WS_Service_ServerAddress);
      return s.Get_Server_GetTotais("Totais.db3", mtipo, mcliente, marmazem, mdata, listaselfecha);
    };
    @Override protected void onPostExecute(RetDiversos result) {
      super.onPostExecute(result);
      // Destination 0 only refreshes the panel. Destination 1 refreshes and then runs
      // click_butTrataDoc. Destination 2 refreshes and then re-runs Validacoes1. Any other code
      // leaves the list disabled and the bar visible.
      if (result.boolResult) {
        if (mdestino_final == 0) {
          CarregaTotalizadores("Totais.db3");
          m_lvwLista.setEnabled(true);
          pgLoading.setVisibility(View.GONE);
        } else if (mdestino_final == 1) {
          CarregaTotalizadores("Totais.db3");
          pgLoading.setVisibility(View.GONE);
          click_butTrataDoc();
        } else if (mdestino_final == 2) {
          CarregaTotalizadores("Totais.db3");
          m_lvwLista.setEnabled(true);
          pgLoading.setVisibility(View.GONE);
          Validacoes1();
        };
      } else {
        // On failure the list is re-enabled, the message is shown without its first four
        // characters (only when longer than four), and the whole document is reloaded.
        m_lvwLista.setEnabled(true);
        pgLoading.setVisibility(View.GONE);
        EAlert ea = new EAlert(m_ctx);
        if (result.strResult.length() > 4) {
          ea.e_ShowInfoAlert("Atenção", result.strResult.substring(4) + ".", "Ok", null);
        };
        new CarregaDocAberto(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data).execute();
      };
    };
  }

  /**
   * Downloads the transport-guide data for the type and client into mdbname, then reads its
   * MovProGuias table back by the fixed name "mpguias.db3". That is the name the caller passes.
   */
  private class GetMovProGuias extends EAsyncTask<Void, Void, RetDiversos> {
    Context mctx;
    String mdbname;
    String mtipo;
    String mcliente;
    public GetMovProGuias(Context ctx, String dbname, String tipo, String cliente) {
      mctx = ctx;
      mdbname = dbname;
      mtipo = tipo;
      mcliente = cliente;
    };
    @Override protected void onPreExecute() {
      super.onPreExecute();
      m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Guias Transporte", "Aguarde por favor...");
    };
    @Override protected RetDiversos doInBackground(Void... params) {

      ServiceConnect s = new ServiceConnect(frmFaturaCli1.this, mctx, MainMod.WS_Service_ServerAddress);
      return s.Get_MovProGuias(mdbname, mtipo, mcliente);
    };
    @Override protected void onPostExecute(RetDiversos result) {
      super.onPostExecute(result);
      if (result.boolResult) {
        if (m_pgDialog != null) {
          m_pgDialog.e_dismiss();
        };
        Cursor dbcursor;
        DB_Transf dbt = null;
        try {
          dbt = new DB_Transf(mctx, "mpguias.db3");
          dbt.open();
          // Only the first MovProGuias row is used. An empty table leaves intMostraSelGuias at 0,
          // and the chain continues to Validacoes0.
          int intMostraSelGuias = 0;
          String strTipo = "";
          String strNumero = "";
          String strAno = "";
          int ChkPropoeDadosNoPrxDoc = 0;
          dbcursor = dbt.rawQuery_COLLATE("Select * from MovProGuias", null);
          if (dbcursor != null) {
            if (dbcursor.moveToFirst()) {
              intMostraSelGuias = dbcursor.getInt(dbcursor.getColumnIndex("intMostraSelGuias"));
              strTipo = dbcursor.getString(dbcursor.getColumnIndex("strTipo"));
              strNumero = dbcursor.getString(dbcursor.getColumnIndex("strNumero"));
              strAno = dbcursor.getString(dbcursor.getColumnIndex("strAno"));
              ChkPropoeDadosNoPrxDoc = dbcursor.getInt(dbcursor.getColumnIndex("chkPropoeDadosNoPrxDoc"));
            };
            dbcursor.close();
          };

          // Final copies are needed so the confirmation listener can capture the values.
          final String finalTiposave = strTipo;
          final String finalNumerosave = strNumero;
          final String finalAnosave = strAno;
          final int finalChkvalue = ChkPropoeDadosNoPrxDoc;
          // A value of 1 opens the guide dialog at once, and 2 first asks whether to give guide
          // references, with "Não" going on to Validacoes0. Any other value skips the dialog.
          if (intMostraSelGuias == 1) {
            mostradlg_guias(strTipo, strNumero, strAno, ChkPropoeDadosNoPrxDoc);
          } else if (intMostraSelGuias == 2) {
            EAlert ea = new EAlert(mctx);
            ea.setOnClicouListener(new EAlert.onClicouListener() {
                                     @Override public void Clicou(Context ctx, int which, String caption, String selec_id, String selec_ids, Object obj) {
                                       if (which == 1) {
                                         mostradlg_guias(finalTiposave, finalNumerosave, finalAnosave, finalChkvalue);
                                       } else {
                                         Validacoes0();
                                       };
                                     };
                                   });
            ea.e_ShowMultiButtonAlert("Guias de Transporte", "Indicar referências a documentos de transporte/outros?", null, "Sim", "Não");
          } else {
            Validacoes0();
          };
        } catch (Exception e) {
          if (m_pgDialog != null) {
            m_pgDialog.e_dismiss();
          };
          EAlert ea = new EAlert(mctx);
          ea.e_ShowInfoAlert("Atenção", e.getMessage(), "Ok", null);
        } finally {
          if (dbt != null) {
            dbt.close();
          };
        };
      } else {
        if (m_pgDialog != null) {
          m_pgDialog.e_dismiss();
        };
        EAlert ea = new EAlert(mctx);
        // As in the other tasks, a failure message is shown only when longer than four characters,
        // and its first four characters are dropped.
        if (result.strResult.length() > 4) {
          ea.e_ShowInfoAlert("Atenção", result.strResult.substring(4) + ".", "Ok", null);
        };
      };
    };
  }

  /**
   * The guide dialog works from mpguias.db3 with the client and type codes. Validacoes0 runs only
   * when the dialog reports true, and any other outcome ends the closing attempt.
   */
  private void mostradlg_guias(String strTipo, String strNumero, String strAno, int ChkPropoeDadosNoPrxDoc) {
    frmFaturaCli1_dlgSelGuias tl = new frmFaturaCli1_dlgSelGuias(m_ctx, "mpguias.db3", m_cliente.Codigo, m_tipo.Codigo, "", "", "", 0);
    tl.SetOnSelectListener(new frmFaturaCli1_dlgSelGuias.onSelectListener() {
                             @Override public void onSelect(boolean ret, String deselected) {
                               if (ret) {
                                 Validacoes0();
                               };
                             };
                           });
    tl.show();
  };

  /**
   * Asks the service to compute bonuses into the named database, then opens the bonus dialog for
   * the same type, year, client, number and order number. A choice in the dialog reloads the
   * document.
   */
  private class GetBonus extends EAsyncTask<Void, Void, RetDiversos> {
    Context mctx;
    String mdbname;
    int morigem;
    String mnumencom;
    String mtipo;
    String mnumero;
    String mano;
    String mcliente;
    String mpdataref;
    public GetBonus(Context ctx, String dbname, int origem, String numencom, String tipo, String numero, String ano, String cliente, String pdataref) {
      mctx = ctx;
      mdbname = dbname;
      mpdataref = pdataref;
      mnumero = numero;
      mnumencom = numencom;
      morigem = origem;
      mtipo = tipo;
      mcliente = cliente;
      mano = ano;
    };
    @Override protected void onPreExecute() {
      super.onPreExecute();
      m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Bónus", "Aguarde por favor...");
    };
    @Override protected RetDiversos doInBackground(Void... params) {
      ServiceConnect s = new ServiceConnect(frmFaturaCli1.this, m_ctx, MainMod.WS_Service_ServerAddress);
      return s.Get_Server_GET_Bonus(mdbname, mtipo, mcliente, morigem, mnumencom, mnumero, mano, mpdataref);
    };
    @Override protected void onPostExecute(RetDiversos result) {
      super.onPostExecute(result);
      if (result.boolResult) {
        if (m_pgDialog != null) {
          m_pgDialog.e_dismiss();
        };
        final frmFaturaCli1_dlgBonus d = new frmFaturaCli1_dlgBonus(m_ctx, mtipo, mano, mcliente, mnumero, mnumencom);
        d.SetOnSelectListener(new frmFaturaCli1_dlgBonus.onSelectListener() {
                                @Override public void onSelect(ListViewManager lstbonusselecionados) {
                                  new CarregaDocAberto(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data).execute();
                                };
                              });
        d.show();
      } else {
        if (m_pgDialog != null) {
          m_pgDialog.e_dismiss();
        };
        EAlert ea = new EAlert(m_ctx);
        if (result.strResult.length() > 4) {
          ea.e_ShowInfoAlert("Atenção", result.strResult.substring(4) + ".", "Ok", null);
        };
      };
    };
  }

  /**
   * Deletes one product line on the server by its Identifica value. Success reloads the whole
   * document, so the list and totals come again from the server.
   */
  private class EliminaLinhaProduto extends EAsyncTask<Void, Void, RetDiversos> {
    Context mctx;
    String midentifica;
    public EliminaLinhaProduto(Context ctx, String identifica) {
      mctx = ctx;
      midentifica = identifica;
    };
    @Override protected void onPreExecute() {
      super.onPreExecute();
      m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Eliminando Movimento", "Aguarde por favor...");
    };
    @Override protected RetDiversos doInBackground(Void... params) {

      ServiceConnect s = new ServiceConnect(frmFaturaCli1.this, m_ctx, MainMod.WS_Service_ServerAddress);
      return s.WeFatLine_FaturaCli1_Elimina_Prod(midentifica);
    };
    @Override protected void onPostExecute(RetDiversos result) {
      super.onPostExecute(result);
      if (m_pgDialog != null) {
        m_pgDialog.e_dismiss();
      };
      if (result.boolResult) {
        new CarregaDocAberto(m_ctx, m_tipo.Codigo, m_data.substring(0, 4), m_cliente.Codigo, m_armazem.Codigo, m_data).execute();
      } else {
        if (result.strResult.length() > 4) {
          new EAlert(m_ctx).e_ShowInfoAlert("Atenção", result.strResult.substring(4) + ".", "Ok", null);
        };
      };
    };
  }

  /**
   * Rebuilds the local copy of the open document and reloads the list. Every change on this screen
   * funnels into this task.
   */
  private class CarregaDocAberto extends EAsyncTask<Void, Void, RetDiversos> {
    Context mctx;
    String mtipo;
    String mcliente;
    String mano;
    String marmazem;
    String mdata;
    public CarregaDocAberto(Context ctx, String tipo, String ano, String cliente, String armazem, String data) {
      mctx = ctx;
      mtipo = tipo;
      mcliente = cliente;
      mano = ano;
      marmazem = armazem;
      mdata = data;
    };
    @Override protected void onPreExecute() {
      super.onPreExecute();
      m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Carregando Dados", "Aguarde por favor...");
      // The list's adapter is destroyed before the service rewrites Documento.db3, so no old rows
      // stay on screen while the file is replaced.
      m_lvwLista.e_DestroyAdapter();
    };
    @Override protected RetDiversos doInBackground(Void... params) {

      ServiceConnect s = new ServiceConnect(frmFaturaCli1.this, m_ctx, MainMod.WS_Service_ServerAddress);
      RetDiversos ret = s.Get_Server_GET_Doc("Documento.db3", mtipo, mcliente, marmazem, mdata);
      // After a successful download the Data of the lowest NumRegisto line replaces m_data. The
      // document date thus follows the stored lines, and every later year argument and totals
      // request uses it. With no lines m_data keeps its previous value. Read errors are ignored.
      if (ret.boolResult) {
        DB_Transf dbt = new DB_Transf(m_ctx, "Documento.db3");
        try {
          dbt.open();
          Cursor dbcursor = dbt.rawQuery_COLLATE("Select Data from MovProduto Order by NumRegisto Limit 1", null);
          if (dbcursor.moveToNext()) {
            m_data = dbcursor.getString(dbcursor.getColumnIndex("Data"));
            mdata = m_data;
          };
          dbcursor.close();
        } catch (Exception e) {

        } finally {
          if (dbt.Database() != null) {
            dbt.Database().close();
          };
        };
      };
      return ret;
    };
    @Override protected void onPostExecute(RetDiversos result) {
      super.onPostExecute(result);
      // The SQL matches the NumRegisto sort set in onCreate. The dialog is left open here and
      // dismissed by postLoadDoc once the load finishes.
      if (result.boolResult) {
        m_lvwLista.e_getSelectedRecordIndex();
        m_lvwLista.e_setDbName("Documento.db3");
        m_lvwLista.e_setSQLStatement("Select * from MovProduto Order by NumRegisto");
        m_lvwLista.e_Load();
        m_lvwLista.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                                               @Override public void onLoadFinished(final int recCount) {
                                                 // When the first line's warehouse differs from the
                                                 // current one, a new TBL_Armazens is loaded for that
                                                 // code, and postLoadDoc waits for its onLoaded
                                                 // callback. Otherwise, or with no lines, postLoadDoc
                                                 // runs at once.
                                                 if (m_lvwLista.e_getRecordCount() > 0) {
                                                   final String marmazem = m_lvwLista.e_getStringColumnValue(0, "Armazem");
                                                   if (!marmazem.equals(m_armazem.Codigo)) {
                                                     m_armazem = new TBL_Armazens();
                                                     m_armazem.setOnLoadedListener(new TBL_Armazens.onLoadedListener() {
                                                                                     @Override public void onLoaded(TBL_Armazens sender) {
                                                                                       m_armazem = sender;
                                                                                       postLoadDoc(recCount);
                                                                                     };
                                                                                   });
                                                     m_armazem.LoadDB(m_ctx, marmazem);
                                                     return ;
                                                   };
                                                 };
                                                 postLoadDoc(recCount);
                                               };
                                             });
      } else {
        // On failure the dialog is closed here, because postLoadDoc will not run. The list stays
        // empty after the adapter was destroyed.
        if (m_pgDialog != null) {
          m_pgDialog.e_dismiss();
        };
        EAlert ea = new EAlert(m_ctx);
        if (result.strResult.length() > 4) {
          ea.e_ShowInfoAlert("Atenção", result.strResult.substring(4) + ".", "Ok", null);
        };
      };
    };
  }

  /**
   * The records below start from the intent. m_cliente can be replaced by the closing screen and
   * m_armazem by the warehouse check in CarregaDocAberto.
   */
  ListViewManager m_lvwLista;
  TBL_Clientes m_cliente;
  TBL_TabTipoMov m_tipo;
  TBL_Armazens m_armazem;

  ETextView m_txtCliente;
  ETextView m_txtTipoMovimento;
  ETextView txtTipoRetencao;
  ProgressBar pgLoading;
  Context m_ctx;
  /**
   * Holds the dialog of the most recently started task. Each task's onPreExecute overwrites it,
   * and each task dismisses whatever it holds when it ends.
   */
  EProgressDialog m_pgDialog;
  EBotao butAlteraProd;
  EBotao butAdicionaProdutos;
  EBotao butImportDocs;
  EBotao butDescontos;
  EBotao butBonus;
  EBotao butEliminarProd;
  EBotao butEliminarTudo;
  EBotao butTrataDoc;

  ETextView lblIva1;
  ETextView lblTaxa1;
  ETextView lblDescontos1;
  ETextView lblIncidencias1;
  ETextView lblMontantes1;
  ETextView lblIva2;
  ETextView lblTaxa2;
  ETextView lblDescontos2;
  ETextView lblIncidencias2;
  ETextView lblMontantes2;
  ETextView lblIva3;
  ETextView lblTaxa3;
  ETextView lblDescontos3;
  ETextView lblIncidencias3;
  ETextView lblMontantes3;
  ETextView lblIva4;
  ETextView lblTaxa4;
  ETextView lblDescontos4;
  ETextView lblIncidencias4;
  ETextView lblMontantes4;
  ETextView lblIva5;
  ETextView lblTaxa5;
  ETextView lblDescontos5;
  ETextView lblIncidencias5;
  ETextView lblMontantes5;
  ETextView lblIva6;
  ETextView lblTaxa6;
  ETextView lblDescontos6;
  ETextView lblIncidencias6;
  ETextView lblMontantes6;

  ETextView lblTotalIRS;
  ETextView lblDescontoFinanceiro;
  ETextView lblTotalDesc;
  ETextView lblTotalIncide;
  ETextView lblTotalIva;
  ETextView lblTotalOutImpostos;
  ETextView lblTotalDoc;

  LinearLayout lo_TesteVisibility;
  LinearLayout lo_Rodape;
  LinearLayout lo_Total;
  LinearLayout lo_Totais;

  /**
   * Set only by the promotion dialog in postLoadDoc, and passed only when a new line is added.
   */
  String m_codpromocao = "";
  /**
   * These five figures are written only by CarregaTotalizadores, from the last row it reads.
   * Validacoes0, the table list and the closing screen use them, and they stay 0 until the first
   * totals load.
   */
  double m_totaldoc = 0;
  double m_totaldesconto = 0;
  double m_totaliliq = 0;
  double m_totaliva = 0;
  double m_totalirs = 0;
  /**
   * Empty until the first add or edit launch, so onActivityResult treats the first insert result
   * like a new-line result.
   */
  private String mLastModo = "";
  /**
   * Set from the intent in onCreate and later overwritten by CarregaDocAberto with the date of the
   * first line.
   */
  String m_data = "";

  /**
   * Empties all six rows of the grid and the totals, so a document with fewer tables shows no
   * values left from the previous load.
   */
  private void LimpaTotalizadores() {
    for (int i = 1 ; i <= 6 ; i++) {
      if (i == 1) {
        lblIva1.setText("");
        lblTaxa1.setText("");
        lblDescontos1.setText("");
        lblIncidencias1.setText("");
        lblMontantes1.setText("");
      } else if (i == 2) {
        lblIva2.setText("");
        lblTaxa2.setText("");
        lblDescontos2.setText("");
        lblIncidencias2.setText("");
        lblMontantes2.setText("");
      } else if (i == 3) {
        lblIva3.setText("");
        lblTaxa3.setText("");
        lblDescontos3.setText("");
        lblIncidencias3.setText("");
        lblMontantes3.setText("");
      } else if (i == 4) {
        lblIva4.setText("");
        lblTaxa4.setText("");
        lblDescontos4.setText("");
        lblIncidencias4.setText("");
        lblMontantes4.setText("");
      } else if (i == 5) {
        lblIva5.setText("");
        lblTaxa5.setText("");
        lblDescontos5.setText("");
        lblIncidencias5.setText("");
        lblMontantes5.setText("");
      } else if (i == 6) {
        lblIva6.setText("");
        lblTaxa6.setText("");
        lblDescontos6.setText("");
        lblIncidencias6.setText("");
        lblMontantes6.setText("");
      };
    };
    lblTotalIRS.setText("");
    lblTotalDesc.setText("");
    lblDescontoFinanceiro.setText("");
    lblTotalIncide.setText("");
    lblTotalIva.setText("");
    lblTotalOutImpostos.setText("");
    lblTotalDoc.setText("");
  }

  private ArrayList<Totalizadores> mTotalizadores;

  /**
   * Called with Documento.db3 after a reload and with Totais.db3 after a totals request, so both
   * files need a Totalizadores table. Rows ordered by TabIva fill grid rows 1 to 6. Later rows are
   * kept in mTotalizadores but not shown. The TOT_ columns are read from every row, and the last
   * row's values win. With no rows the totals read 0, the retention label is empty, and all
   * m_total figures become 0. Exceptions are only printed, which can leave the panel partly
   * filled.
   */
  private void CarregaTotalizadores(String dbname) {
    try {
      this.LimpaTotalizadores();
      mTotalizadores = new ArrayList<Totalizadores>();
      DB_Transf dbt = new DB_Transf(m_ctx, dbname);
      dbt.open();

      Cursor dbcursor = dbt.rawQuery_COLLATE("Select * from Totalizadores Order by TabIva", null);
      if (dbcursor != null) {
        int iii = 1;
        double TotIRS = 0;
        String TIPO_RETENCAO = "";
        double TotDesconto = 0;
        double TotDescontoFinanceiro = 0;
        double TotIliquido = 0;
        double TotIva = 0;
        double TotOutrosImpostos = 0;
        double TOT = 0;
        while (dbcursor.moveToNext()) {
          Totalizadores t = new Totalizadores();
          Funcoes.void_LoadCursor2Class(t, dbcursor);
          mTotalizadores.add(t);
          String tabela_iva = dbcursor.getString(dbcursor.getColumnIndex("TabIva"));
          double TaxaIva = dbcursor.getDouble(dbcursor.getColumnIndex("TaxaIva"));
          double Desconto = dbcursor.getDouble(dbcursor.getColumnIndex("Desconto"));
          double Incidencia = dbcursor.getDouble(dbcursor.getColumnIndex("Incidencia"));
          double ValorIva = dbcursor.getDouble(dbcursor.getColumnIndex("ValorIva"));
          TotIRS = dbcursor.getDouble(dbcursor.getColumnIndex("TOT_IRS"));
          TotDesconto = dbcursor.getDouble(dbcursor.getColumnIndex("TOT_Desc"));
          TotIliquido = dbcursor.getDouble(dbcursor.getColumnIndex("TOT_Iliq"));
          TotIva = dbcursor.getDouble(dbcursor.getColumnIndex("TOT_Iva"));
          TotOutrosImpostos = dbcursor.getDouble(dbcursor.getColumnIndex("TOT_OImp"));
          TOT = dbcursor.getDouble(dbcursor.getColumnIndex("TOT_Tot"));
          TotDescontoFinanceiro = dbcursor.getDouble(dbcursor.getColumnIndex("TOT_DescFin"));
          TIPO_RETENCAO = dbcursor.getString(dbcursor.getColumnIndex("TIPO_RETENCAO"));
          if (iii == 1) {
            lblIva1.setText(tabela_iva);
            lblTaxa1.setText(Funcoes.string_FDNum(TaxaIva, 2));
            lblDescontos1.setText(Funcoes.string_FDNum(Desconto, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias1.setText(Funcoes.string_FDNum(Incidencia, MainMod.config_ParamGeral.CasaDec));
            lblMontantes1.setText(Funcoes.string_FDNum(ValorIva, MainMod.config_ParamGeral.CasaDec));
          } else if (iii == 2) {
            lblIva2.setText(tabela_iva);
            lblTaxa2.setText(Funcoes.string_FDNum(TaxaIva, 2));
            lblDescontos2.setText(Funcoes.string_FDNum(Desconto, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias2.setText(Funcoes.string_FDNum(Incidencia, MainMod.config_ParamGeral.CasaDec));
            lblMontantes2.setText(Funcoes.string_FDNum(ValorIva, MainMod.config_ParamGeral.CasaDec));
          } else if (iii == 3) {
            lblIva3.setText(tabela_iva);
            lblTaxa3.setText(Funcoes.string_FDNum(TaxaIva, 2));
            lblDescontos3.setText(Funcoes.string_FDNum(Desconto, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias3.setText(Funcoes.string_FDNum(Incidencia, MainMod.config_ParamGeral.CasaDec));
            lblMontantes3.setText(Funcoes.string_FDNum(ValorIva, MainMod.config_ParamGeral.CasaDec));
          } else if (iii == 4) {
            lblIva4.setText(tabela_iva);
            lblTaxa4.setText(Funcoes.string_FDNum(TaxaIva, 2));
            lblDescontos4.setText(Funcoes.string_FDNum(Desconto, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias4.setText(Funcoes.string_FDNum(Incidencia, MainMod.config_ParamGeral.CasaDec));
            lblMontantes4.setText(Funcoes.string_FDNum(ValorIva, MainMod.config_ParamGeral.CasaDec));
          } else if (iii == 5) {
            lblIva5.setText(tabela_iva);
            lblTaxa5.setText(Funcoes.string_FDNum(TaxaIva, 2));
            lblDescontos5.setText(Funcoes.string_FDNum(Desconto, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias5.setText(Funcoes.string_FDNum(Incidencia, MainMod.config_ParamGeral.CasaDec));
            lblMontantes5.setText(Funcoes.string_FDNum(ValorIva, MainMod.config_ParamGeral.CasaDec));
          } else if (iii == 6) {
            lblIva6.setText(tabela_iva);
            lblTaxa6.setText(Funcoes.string_FDNum(TaxaIva, 2));
            lblDescontos6.setText(Funcoes.string_FDNum(Desconto, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias6.setText(Funcoes.string_FDNum(Incidencia, MainMod.config_ParamGeral.CasaDec));
            lblMontantes6.setText(Funcoes.string_FDNum(ValorIva, MainMod.config_ParamGeral.CasaDec));
          };
          iii++;
        };
        lblTotalIRS.setText(Funcoes.string_FDNum(TotIRS, MainMod.config_ParamGeral.CasaDec));
        lblTotalDesc.setText(Funcoes.string_FDNum(TotDesconto, MainMod.config_ParamGeral.CasaDec));
        lblDescontoFinanceiro.setText(Funcoes.string_FDNum(TotDescontoFinanceiro, MainMod.config_ParamGeral.CasaDec));
        lblTotalIncide.setText(Funcoes.string_FDNum(TotIliquido, MainMod.config_ParamGeral.CasaDec));
        lblTotalIva.setText(Funcoes.string_FDNum(TotIva, MainMod.config_ParamGeral.CasaDec));
        lblTotalOutImpostos.setText(Funcoes.string_FDNum(TotOutrosImpostos, MainMod.config_ParamGeral.CasaDec));
        lblTotalDoc.setText(Funcoes.string_FDNum(TOT, MainMod.config_ParamGeral.CasaDec));
        txtTipoRetencao.setText(TIPO_RETENCAO);
        // A blank retention type hides the withholding total instead of showing a zero.
        if (TIPO_RETENCAO.trim().length() == 0) {
          lblTotalIRS.setText("");
        };
        // Only here are the figures the closing checks depend on updated. A failed read keeps the
        // previous values.
        m_totaldoc = TOT;
        m_totaliliq = TotIliquido;
        m_totaldesconto = TotDesconto;
        m_totaliva = TotIva;
        m_totalirs = TotIRS;
        dbcursor.close();
      };
      dbt.close();
    } catch (Exception e) {
      e.printStackTrace();
    };
  }

  /**
   * Runs once the list has loaded and the warehouse record matches the first line. It fills the
   * panel from Documento.db3 and closes the loading dialog. When PermiteDefPrecarioCAB is 1 it
   * opens the promotion dialog on every reload. It then selects the last row, and with no rows the
   * index becomes -1.
   */
  private void postLoadDoc(final int recCount) {
    LimpaTotalizadores();
    CarregaTotalizadores("Documento.db3");
    if (m_pgDialog != null) {
      m_pgDialog.e_dismiss();
    };
    if (MainMod.config_UtilConfGeral.PermiteDefPrecarioCAB == 1) {
      final frmFaturaCli1_dlgPromoDescontos d = new frmFaturaCli1_dlgPromoDescontos(m_ctx);
      d.SetOnSelectListener(new frmFaturaCli1_dlgPromoDescontos.onSelectListener() {
                              @Override public void onSelect(String descontopromo) {
                                m_codpromocao = descontopromo;
                              };
                            });
      d.show();
    };
    m_lvwLista.e_setSelectedItemIndex(recCount - 1);
  };

}
