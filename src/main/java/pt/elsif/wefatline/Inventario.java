/*
 * Holds one inventory line: product, quantities, location, batch, product attributes and tax
 * tables. The DB_Transf overload fills it from ProdutosInventario, and the DB_Empresa paths fill
 * it from ProdutosExistencias. Either way the row is matched by NumRegisto and inner-joined to
 * Produtos on Codigo. The Context overloads open and close their own DB_Empresa, while the
 * connection overloads leave opening and closing to the caller.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;

public class Inventario
{
	public int NumRegisto;
	public String Produto, ProdutoDescricao;
	public double Quantidade;
	public String Localizacao, Lote, LoteD, LoteDataFabrico, LoteDataValidade;
	public String Estacao, Sexo, Referencia, Modelo, Cor, Tamanho, Comprimento, Fornecedor;
	public String IvaTabVenda, IvaTabCompra, Armazem;
	public double Existencia;
	public int Inventariado, Selecionado;
	public String LocalizacaoDestino;
	public int CtrlExistencia, FormulaLote;
	public String UnidadeVenda;
	public String CodigoBarras;
	public String TipoProduto, Grupo, Familia, SubFamilia;
	public int OutUnidades;
	public String OutUniCod;
	public String Identifica;
	public int DispositivoMedic;
	public int DispositivoMedicRepeteSerie;
	public String SAFT_SerialNumber, UDI, PRO_SAFT_SerialNumber;

	/**
	 * Strings start as "" and numbers as 0. A load can still store null, because Cursor.getString
	 * returns null for a NULL column.
	 */
	public Inventario()
	{
		NumRegisto = 0;
		Produto = ""; ProdutoDescricao = "";
		Quantidade = 0;
		Localizacao = ""; Lote = ""; LoteD = ""; LoteDataFabrico = ""; LoteDataValidade = "";
		Estacao = ""; Sexo = ""; Referencia = ""; Modelo = ""; Cor = ""; Tamanho = ""; Comprimento = ""; Fornecedor = "";
		IvaTabVenda = ""; IvaTabCompra = ""; Armazem = "";
		Existencia = 0;
		Inventariado = 0; Selecionado = 0;
		LocalizacaoDestino = "";
		CtrlExistencia = 0; FormulaLote = 0;
		UnidadeVenda = "";
		CodigoBarras = "";
		TipoProduto = "";
		Grupo = ""; Familia = ""; SubFamilia = "";
		OutUnidades = 0;
		OutUniCod = "";
		Identifica = "";
		DispositivoMedic = 0;
		DispositivoMedicRepeteSerie = 0;
		SAFT_SerialNumber = ""; UDI = ""; PRO_SAFT_SerialNumber = "";
	}

	/**
	 * Uses the database named by MainMod.DB_EmpresaName. Exceptions are printed and leave the
	 * fields partly filled, and the finally block closes the connection only if it is open.
	 */
	public void LoadDBRegisto(Context ctx, int numRegisto)
	{
		DB_Empresa mDabEmp = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		try
		{
			mDabEmp.open();
			LoadDBRegisto0(mDabEmp, numRegisto);
		}
		catch(Exception e) { e.printStackTrace(); }
		finally { if(mDabEmp.Database().isOpen()) mDabEmp.close(); }
	}

	/**
	 * Same as the overload above, but opens the named local database instead.
	 */
	public void LoadDBRegisto(Context ctx, int numRegisto, String localDatabaseName)
	{
		DB_Empresa mDabEmp = new DB_Empresa(ctx, localDatabaseName);
		try
		{
			mDabEmp.open();
			LoadDBRegisto0(mDabEmp, numRegisto);
		}
		catch(Exception e) { e.printStackTrace(); }
		finally { if(mDabEmp.Database().isOpen()) mDabEmp.close(); }
	}

	/**
	 * The caller must pass an open connection and still owns it, because nothing is closed here.
	 */
	public void LoadDBRegisto(DB_Empresa mDabEmp, int numRegisto)
	{
		LoadDBRegisto0(mDabEmp, numRegisto);
	}

	/**
	 * Chosen by the static type DB_Transf, and reads ProdutosInventario instead of
	 * ProdutosExistencias.
	 */
	public void LoadDBRegisto(DB_Transf mDabTransf, int numRegisto)
	{
		LoadDBRegisto0(mDabTransf, numRegisto);
	}

	private void LoadDBRegisto0(DB_Transf mDabTransf, int numRegisto)
	{
		// If no row matches, including a Codigo missing from Produtos (because of the inner join),
		// every field keeps its earlier value.
		Cursor cProdutosInventario = mDabTransf.rawQuery_COLLATE("Select ProdutosInventario.*, Produtos.UnidadeVenda from ProdutosInventario inner join Produtos on Produtos.Codigo=ProdutosInventario.Codigo Where ProdutosInventario.NumRegisto=?", new String[] {"" + numRegisto});
		if(cProdutosInventario != null)
		{
			// Only the first row is read.
			if(cProdutosInventario.moveToFirst())
			{
				NumRegisto = cProdutosInventario.getInt(cProdutosInventario.getColumnIndex("NumRegisto"));
				Produto = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Codigo"));
				ProdutoDescricao = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Descricao"));
				// Neither loader sets LoteD, the batch dates, Selecionado, LocalizacaoDestino,
				// CtrlExistencia, FormulaLote, the DispositivoMedic fields or the serial/UDI
				// fields, so these keep their earlier values.
				Quantidade = cProdutosInventario.getDouble(cProdutosInventario.getColumnIndex("Quantidade"));
				Localizacao = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Localizacao"));
				Lote = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Lote"));
				Estacao = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Estacao"));
				Sexo = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Sexo"));
				Referencia = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Referencia"));
				Modelo = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Modelo"));
				Cor = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Cor"));
				Tamanho = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Tamanho"));
				Comprimento = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Comprimento"));
				Fornecedor = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Fornecedor"));
				IvaTabVenda = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("IvaTabVenda"));
				IvaTabCompra = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("IvaTabCompra"));
				Armazem = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Armazem"));
				Existencia = cProdutosInventario.getDouble(cProdutosInventario.getColumnIndex("Existencia"));
				Inventariado = cProdutosInventario.getInt(cProdutosInventario.getColumnIndex("Inventariado"));
				UnidadeVenda = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("UnidadeVenda"));
				CodigoBarras = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("CodigoBarras"));
				TipoProduto = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("TipoProduto"));
				Grupo = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Grupo"));
				Familia = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Familia"));
				SubFamilia = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Subfamilia"));
				OutUnidades = cProdutosInventario.getInt(cProdutosInventario.getColumnIndex("OutUnidades"));
				// OutUniCod is the only read wrapped in try, so a failing read leaves "". A NULL
				// value is also turned into "".
				OutUniCod = ""; try { OutUniCod = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("OutUniCod")); } catch(Exception e) { }  if(OutUniCod == null) OutUniCod = ""; // Outras Unidades Cod
				Identifica = cProdutosInventario.getString(cProdutosInventario.getColumnIndex("Identifica"));
			}
			cProdutosInventario.close();
		}
	}

	private void LoadDBRegisto0(DB_Empresa mDabEmp, int numRegisto)
	{
		// Descricao comes from Produtos through the alias, because this path fills
		// ProdutoDescricao from that column.
		Cursor cProdutosExistencias = mDabEmp.rawQuery_COLLATE("Select ProdutosExistencias.*, Produtos.Descricao as Descricao, Produtos.UnidadeVenda from ProdutosExistencias inner join Produtos on Produtos.Codigo=ProdutosExistencias.Codigo Where ProdutosExistencias.NumRegisto=?", new String[] {"" + numRegisto});
		if(cProdutosExistencias != null)
		{
			if(cProdutosExistencias.moveToFirst())
			{
				NumRegisto = cProdutosExistencias.getInt(cProdutosExistencias.getColumnIndex("NumRegisto"));
				Produto = cProdutosExistencias.getString(cProdutosExistencias.getColumnIndex("Codigo"));
				ProdutoDescricao = cProdutosExistencias.getString(cProdutosExistencias.getColumnIndex("Descricao"));
				Localizacao = cProdutosExistencias.getString(cProdutosExistencias.getColumnIndex("Localizacao"));
				Lote = cProdutosExistencias.getString(cProdutosExistencias.getColumnIndex("Lote"));
				Estacao = cProdutosExistencias.getString(cProdutosExistencias.getColumnIndex("Estacao"));
				Sexo = cProdutosExistencias.getString(cProdutosExistencias.getColumnIndex("Sexo"));
				Referencia = cProdutosExistencias.getString(cProdutosExistencias.getColumnIndex("Referencia"));
				Modelo = cProdutosExistencias.getString(cProdutosExistencias.getColumnIndex("Modelo"));
				Cor = cProdutosExistencias.getString(cProdutosExistencias.getColumnIndex("Cor"));
				Tamanho = cProdutosExistencias.getString(cProdutosExistencias.getColumnIndex("Tamanho"));
				Comprimento = cProdutosExistencias.getString(cProdutosExistencias.getColumnIndex("Comprimento"));
				// In this table the supplier column is Fornece, not Fornecedor as in
				// ProdutosInventario.
				Fornecedor = cProdutosExistencias.getString(cProdutosExistencias.getColumnIndex("Fornece"));
				Armazem = cProdutosExistencias.getString(cProdutosExistencias.getColumnIndex("Armazem"));
				// Existencia comes from QuantExiste. Quantidade, Inventariado, the tax tables and
				// the barcode are not changed on this path.
				Existencia = cProdutosExistencias.getDouble(cProdutosExistencias.getColumnIndex("QuantExiste"));
				// Reset on every load, so a value left over from an earlier load does not carry
				// over.
				OutUniCod = ""; // ProdutosExistencias sem Outras Unidades
			}
			cProdutosExistencias.close();
		}
	}
}
