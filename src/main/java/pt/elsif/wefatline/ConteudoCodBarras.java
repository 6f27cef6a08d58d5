/*
 * Parses the text read from a product barcode into a product code, lot, expiry date, manufacture
 * date, serial number and national number, then rebuilds them as a GS1-style UDI string. Input
 * arrives either as text or as raw scanner byte buffers. The byte path turns every byte outside an
 * allowed character list into the internal "<|>" separator and then hands the text to
 * Decode(String). Decode clears the parsed fields, normalises prefixes and bracketed application
 * identifiers, and classifies the content as GTIN, PPN or HIBC. It then runs the parser for that
 * type, which writes the fields that the getters return.
 */
package pt.elsif.wefatline;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Keeps the result of the most recent Decode in its fields, so each getter reflects only the last
 * call; setLote, setDataValidade and LimpaLote let a caller change those results after decoding.
 */
public class ConteudoCodBarras {

    public ConteudoCodBarras() {
    }

    /**
     * Decodes the text immediately, so the getters are filled as soon as the object is built.
     */
    public ConteudoCodBarras(String mConteudoCodigo) {
        Decode(mConteudoCodigo);
    }

    /**
     * Raw scanner buffers are first filtered byte by byte into text, as described at
     * Decode(ArrayList), and then parsed like any other text.
     */
    public ConteudoCodBarras(ArrayList<byte[]> Resultado) {
        Decode(Resultado);
    }

    /**
     * Whitelist for the byte path: a decoded character found anywhere in this string is kept, and
     * any other character is replaced with mSeparador.
     */
    private String mCharsAdmi = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ\\|!\"#£$§%&/{([)]=}?'«»+*¨`´ºª~^<>;,:._-€";
    /**
     * Internal field separator that marks the boundary between data fields; the GTIN parser later
     * rewrites it to "#" before splitting.
     */
    private String mSeparador = "<|>";
    private String mTipoCodigo = "";
    private String mCodProduto = "";
    private String mLote = "";

    public String getTipoCodigo() {
        return mTipoCodigo;
    }

    public String getCodProduto() {
        return mCodProduto;
    }

    public String getLote() {
        return mLote;
    }

    public void setLote(String lote) {
        mLote = lote;
    }

    /**
     * Clears the lot and both dates but leaves mDataValidadeOriginal, so getDataValidadeOriginal
     * can still return the raw six-digit expiry afterwards.
     */
    public void LimpaLote() {
        mLote = "";
        mDataFabrico = "";
        mDataValidade = "";
    }

    /**
     * Decoded expiry date; the PPN, GTIN and most HIBC branches build it as text in the form
     * "20YY-MM-DD".
     */
    private String mDataValidade = "";

    public String getDataValidade() {
        return mDataValidade;
    }

    public void setDataValidade(String dataValidade) {
        mDataValidade = dataValidade;
    }
    private String mNumSerie = "";

    public String getNumSerie() {
        return mNumSerie;
    }
    private String mNumeroNacional = "";

    public String getNumeroNacional() {
        return mNumeroNacional;
    }

    /**
     * Raw six-character expiry exactly as read from the code; only the PPN and GTIN paths assign
     * it.
     */
    private String mDataValidadeOriginal = "";

    public String getDataValidadeOriginal() {
        String s = "";
        s = mDataValidadeOriginal;
        // When no raw value was stored but the expiry is ten characters long, the six-digit form
        // is rebuilt from it; for example, "2025-06-30" becomes "25" + "06" + "30" = "250630".
        if (s.trim().length() == 0 && mDataValidade.trim().length() == 10) {
            s = (vbMid(mDataValidade, 2, 2) + vbMid(mDataValidade, 5, 2) + vbMid(mDataValidade, 8, 2));
        }
        return s;
    }
    private String mDataFabrico = "";

    public String getDataFabrico() {
        return mDataFabrico;
    }

    public void Decode(String mConteudoCompleto) {

        // Decode starts from empty fields so that values from a previous scan cannot leak into
        // this one; mUDI is not among them and is rebuilt only inside the non-blank branch below.
        mTipoCodigo = "";
        mCodProduto = "";
        mLote = "";
        mDataValidade = "";
        mNumSerie = "";
        mNumeroNacional = "";
        mDataValidadeOriginal = "";
        mDataFabrico = "";

        // The byte path produces a leading separator when the first byte is not whitelisted, so
        // that separator is removed before the prefix checks.
        if (mConteudoCompleto.startsWith(mSeparador)) {
            mConteudoCompleto = vbMid(mConteudoCompleto, mSeparador.length(), mConteudoCompleto.length() - mSeparador.length());
        }

        // remover "]C1" do inicio do conteudo, se existir
        if (mConteudoCompleto.startsWith("]C1")) {
            // "]C1" is the AIM symbology identifier that scanners can prepend to GS1-128 data.
            mConteudoCompleto = mConteudoCompleto.substring(3);
        }

        // remover "()" do conteudo, se existir
        if (mConteudoCompleto.contains("(01)")) {
            // A short bracketed code such as "(01)05601234567890" (18 characters) only loses its
            // brackets and becomes "0105601234567890", the same form a plain scan gives.
            if (mConteudoCompleto.length() <= 18) {
                mConteudoCompleto = mConteudoCompleto.replace("(01)", "01");
            }
        }
        if (mConteudoCompleto.contains("(01)")) {
            if (mConteudoCompleto.contains("(10)") || mConteudoCompleto.contains("(11)") || mConteudoCompleto.contains("(17)") || mConteudoCompleto.contains("(21)") || mConteudoCompleto.contains("(20)")) {
                // Longer bracketed text becomes separator-delimited, for example
                // "(01)05601234567890(17)251231(10)AB" becomes
                // "0105601234567890<|>17251231<|>10AB"; the brackets are rewritten only when one
                // of the listed identifiers follows the (01).
                mConteudoCompleto = mConteudoCompleto.replace("(01)", "01").replace("(10)", mSeparador + "10").replace("(11)", mSeparador + "11").replace("(17)", mSeparador + "17").replace("(21)", mSeparador + "21").replace("(20)", mSeparador + "20");
            }
        }

        // Falls back to the whole normalised text as the product code, which is what remains when
        // no type is recognised.
        mCodProduto = mConteudoCompleto;

        if (mConteudoCompleto.trim().length() != 0) {
            // verificar se codigo encontrado é do tipo GTIN
            if (mConteudoCompleto.startsWith("01") && mConteudoCompleto.length() >= "01".length() + 14) {
                mTipoCodigo = "GTIN";
            }

            // verificar se codigo encontrado é do tipo PPN
            if (mConteudoCompleto.contains("06" + mSeparador + "9N")) {
                mTipoCodigo = "PPN";
            }

            // verificar se codigo encontrado é do tipo HIBC
            if (mTipoCodigo.equals("")) {
                // HIBC is tried only when neither GTIN nor PPN matched, and it needs a leading "+"
                // plus more than six characters.
                if (mConteudoCompleto.startsWith("+") && mConteudoCompleto.length() > 6) {
                    mTipoCodigo = "HIBC";
                }
            }

            // passar o campo "01" para o inicio do conteudo
            if (mTipoCodigo.trim().length() == 0) {
                // When the "01" field is not at the start, the text is rotated so that it is; for
                // example, "10AB<|>0105601234567890" (separator at index 4) becomes
                // "0105601234567890" + "<|>" + "10AB", and the type checks are then repeated on
                // the result.
                int ndl01 = mConteudoCompleto.indexOf(mSeparador + "01");
                if (ndl01 >= 0) {
                    // A trailing separator is dropped before rotating; otherwise it would end up
                    // inside the rotated text after the "01" field.
                    if (mConteudoCompleto.endsWith(mSeparador)) {
                        mConteudoCompleto = vbMid(mConteudoCompleto, 0, mConteudoCompleto.length() - mSeparador.length());
                    }
                    mConteudoCompleto = vbMid(mConteudoCompleto, ndl01 + mSeparador.length(), 0) + mSeparador + vbMid(mConteudoCompleto, 0, ndl01);
                    mCodProduto = mConteudoCompleto;
                    if (mConteudoCompleto.startsWith("01")) {
                        mTipoCodigo = "GTIN";
                    }
                    if (mConteudoCompleto.contains("06" + mSeparador + "9N")) {
                        mTipoCodigo = "PPN";
                    }
                    if (mTipoCodigo.equals("")) {
                        if (mConteudoCompleto.startsWith("+") && mConteudoCompleto.length() > 6) {
                            mTipoCodigo = "HIBC";
                        }
                    }
                }
            }

            if (mTipoCodigo.equals("") && mConteudoCompleto.length() <= 15) {
                mCodProduto = mConteudoCompleto;
            }

            // PPN content is walked one character at a time, and each character is appended to the
            // field chosen by the last identifier seen after a separator: 9N is the product, 1T
            // the lot, D the expiry and S the serial.
            if (mTipoCodigo.equals("PPN")) {
                mCodProduto = "";

                String cpTipoCampo = "";
                int cpTamanhoCampo = 0;
                // Trace for "06<|>9N12<|>DX": at x=2 the separator is followed by "9N", so x jumps
                // by 3+2 to 7 and the characters "1" and "2" go to the product; text before the
                // first separator is ignored because no field type is set yet.
                for (int x = 0; x < mConteudoCompleto.length(); x++) {

                    if (vbMid(mConteudoCompleto, x, mSeparador.length()).equals(mSeparador)) {
                        if (vbMid(mConteudoCompleto, x + mSeparador.length(), 2).equals("9N")) {
                            cpTipoCampo = "01";
                            cpTamanhoCampo = 2;
                        }
                        if (vbMid(mConteudoCompleto, x + mSeparador.length(), 2).equals("1T")) {
                            cpTipoCampo = "10";
                            cpTamanhoCampo = 2;
                        }
                        if (vbMid(mConteudoCompleto, x + mSeparador.length(), 1).equals("D")) {
                            cpTamanhoCampo = 1;
                            cpTipoCampo = "17";
                        }
                        if (vbMid(mConteudoCompleto, x + mSeparador.length(), 1).equals("S")) {
                            cpTamanhoCampo = 1;
                            cpTipoCampo = "21";
                        }

                        if (cpTamanhoCampo > 0) {
                            x += mSeparador.length() + cpTamanhoCampo;
                            cpTamanhoCampo = 0;
                        } else {
                            // For an unknown identifier, x moves to the separator's last character
                            // so that the loop's x++ steps past it, and the current field type is
                            // kept.
                            x += mSeparador.length() - 1;
                            continue;
                        }
                    }

                    String s = vbMid(mConteudoCompleto, x, 1);

                    if (cpTipoCampo.equals("01")) {
                        mCodProduto += s;
                    }
                    if (cpTipoCampo.equals("10")) {
                        mLote += s;
                    }
                    if (cpTipoCampo.equals("17")) {
                        mDataValidade += s;
                    }
                    if (cpTipoCampo.equals("11")) {
                        mDataFabrico += s;
                    }
                    if (cpTipoCampo.equals("21")) {
                        mNumSerie += s;
                    }
                }

                // Expiry arrives as YYMMDD; "251100" becomes month "11", year "2025" and day "00",
                // and a zero day is replaced by the last day of the month, giving "2025-11-30".
                // The raw text is kept in mDataValidadeOriginal.
                if (mDataValidade.length() > 0) {
                    mDataValidadeOriginal = mDataValidade;
                    String mDia;
                    String mMes;
                    String mAno;
                    mDia = vbMid(mDataValidade, 4, 2);
                    mMes = vbMid(mDataValidade, 2, 2);
                    mAno = "20" + vbMid(mDataValidade, 0, 2);
                    mDia = String.valueOf(vbVal(mDia) == 0 ? UltimoDiaDoMes(mAno, mMes) : mDia);
                    mDataValidade = mAno + "-" + mMes + "-" + mDia;
                }
                if (mDataFabrico.length() > 0) {
                    String mDia;
                    String mMes;
                    String mAno;
                    mDia = vbMid(mDataFabrico, 4, 2);
                    mMes = vbMid(mDataFabrico, 2, 2);
                    mAno = "20" + vbMid(mDataFabrico, 0, 2);
                    mDia = String.valueOf(vbVal(mDia) == 0 ? UltimoDiaDoMes(mAno, mMes) : mDia);
                    mDataFabrico = mAno + "-" + mMes + "-" + mDia;
                }

                mConteudoCompleto = mConteudoCompleto.replace(mSeparador, "#");

            }


            // The GTIN parser handles AI-prefixed data that may lack separators by inserting "#"
            // after fixed-length fields and then splitting the text on "#".
            if (mTipoCodigo.equals("GTIN")) {

                mCodProduto = "";
                if (!mConteudoCompleto.startsWith("01")) {
                    return;
                }
                // The 14 characters after "01" are the GTIN; for example, "0105601234567890..."
                // gives "05601234567890".
                mCodProduto = mConteudoCompleto.substring("01".length(), "01".length() + 14);

                StringBuilder sUTFPrintar = new StringBuilder();

                // Anything after the GTIN is moved behind a "#"; for example,
                // "01056012345678901725123110AB" becomes "0105601234567890#1725123110AB". With 17
                // characters or fewer, the text is emptied and only the GTIN is kept.
                if ((mConteudoCompleto.length()) > ("01".length() + 14 + 1)) {
                    String sFinalAux = vbMid(mConteudoCompleto, "01".length() + 14, 0).trim();
                    sUTFPrintar.append("01").append(mCodProduto).append("#").append(sFinalAux);
                    mConteudoCompleto = sUTFPrintar.toString();
                    // AI 20 carries two characters, so "#20" plus its two characters is followed
                    // by another "#" to close the field.
                    int nd20 = mConteudoCompleto.indexOf("#20");
                    if (nd20 > 0) {
                        String strInsert = vbMid(mConteudoCompleto, nd20, 5);
                        mConteudoCompleto = mConteudoCompleto.replace(strInsert, strInsert + "#");
                    }
                } else {
                    mConteudoCompleto = "";
                }

                if (mConteudoCompleto.trim().length() > 0) {

                    int mnIniPos = 0;

                    // Looks at the text after the last "#"; for "0105601234567890#1725123110AB",
                    // the segment starts with "17", so "251231" is taken as the expiry and is also
                    // saved as the raw original.
                    mnIniPos = mConteudoCompleto.lastIndexOf("#") + 1;
                    if (!vbMid(mConteudoCompleto, mnIniPos, 1).equals(" ")) {

                        if (vbMid(mConteudoCompleto, mnIniPos, "17".length()).equals("17")) {
                            String mDataValidadeTempY = vbMid(mConteudoCompleto, mnIniPos + "17".length(), 6);
                            mDataValidade = mDataValidadeTempY;
                            mDataValidadeOriginal = mDataValidadeTempY;
                            String mDia;
                            String mMes;
                            String mAno;
                            mDia = vbMid(mDataValidade, 4, 2);
                            mMes = vbMid(mDataValidade, 2, 2);
                            mAno = "20" + vbMid(mDataValidade, 0, 2);

                            // When year, month and day all yield text, a "#" is inserted after the
                            // six date digits, giving "...#17251231#10AB"; the temporary expiry is
                            // cleared either way because the final split pass parses it again.
                            if (mAno.length() == 4 && mMes.length() == 2 && (vbVal(mDia) == 0 ? UltimoDiaDoMes(mAno, mMes) : mDia).trim().length() > 0) {
                                String strInsert = vbMid(mConteudoCompleto, 0, mnIniPos + "17".length() + 6);
                                mConteudoCompleto = strInsert + "#" + vbMid(mConteudoCompleto, mnIniPos + "17".length() + 6, 0);
                                mDataValidade = "";
                            }
                            mDataValidade = "";
                        }
                    }

                    // The same check runs for a manufacture date (AI 11), again only on the
                    // segment after the last "#", which covers an 11 that directly follows a split
                    // 17.
                    mnIniPos = mConteudoCompleto.lastIndexOf("#") + 1;
                    if (!vbMid(mConteudoCompleto, mnIniPos, 1).equals(" ")) {

                        if (vbMid(mConteudoCompleto, mnIniPos, "11".length()).equals("11")) {
                            String mDataTempFabrico = vbMid(mConteudoCompleto, mnIniPos + "11".length(), 6);
                            mDataFabrico = mDataTempFabrico;
                            String mDia;
                            String mMes;
                            String mAno;
                            mDia = vbMid(mDataFabrico, 4, 2);
                            mMes = vbMid(mDataFabrico, 2, 2);
                            mAno = "20" + vbMid(mDataFabrico, 0, 2);

                            if (mAno.length() == 4 && mMes.length() == 2 && (vbVal(mDia) == 0 ? UltimoDiaDoMes(mAno, mMes) : mDia).trim().length() > 0) {
                                String strInsert = vbMid(mConteudoCompleto, 0, mnIniPos + "11".length() + 6);
                                mConteudoCompleto = strInsert + "#" + vbMid(mConteudoCompleto, mnIniPos + "11".length() + 6, 0);
                                mDataFabrico = "";
                            }
                            mDataFabrico = "";
                        }
                    }

                    mnIniPos = mConteudoCompleto.lastIndexOf("#");

                    if (!vbMid(mConteudoCompleto, mnIniPos, 1).equals(" ")) {

                        if (vbMid(mConteudoCompleto, mnIniPos, "17".length()).equals("17")) {
                            String mDataValidadeTempY = vbMid(mConteudoCompleto, mnIniPos + "17".length(), 6);
                            mDataValidade = mDataValidadeTempY;
                            mDataValidadeOriginal = mDataValidadeTempY;
                            String mDia;
                            String mMes;
                            String mAno;
                            mDia = vbMid(mDataValidade, 4, 2);
                            mMes = vbMid(mDataValidade, 2, 2);
                            mAno = "20" + vbMid(mDataValidade, 0, 2);

                            if (mAno.length() == 4 && mMes.length() == 2 && (vbVal(mDia) == 0 ? UltimoDiaDoMes(mAno, mMes) : mDia).trim().length() > 0) {
                                String strInsert = vbMid(mConteudoCompleto, 1, mnIniPos + "17".length() + 5);
                                mConteudoCompleto = strInsert + "#" + vbMid(mConteudoCompleto, mnIniPos + "17".length() + 6, 0);
                                mDataValidade = "";
                            }
                            mDataValidade = "";
                        }
                    }

                    // Separators left over from the byte path or the bracket rewrite become "#" so
                    // that a single split covers both kinds of boundary.
                    if (mSeparador.trim().length() > 0) {
                        if (mConteudoCompleto.indexOf(mSeparador) >= 0) {
                            mConteudoCompleto = mConteudoCompleto.replace(mSeparador, "#");
                        }
                    }

                    // separar com "#" o que vem a seguir as datas 17 e 11 (6 digitos)
                    boolean bVoltarContinuar = true;
                    // Each pass splits again and cuts one over-long 17 or 11 segment after its
                    // eight characters (two digits of AI plus six of date). The flags limit each
                    // AI to one cut, and the loop repeats only while a cut happened.
                    boolean bIn17 = false;
                    boolean bIn11 = false;
                    while (bVoltarContinuar) {
                        String[] arr = mConteudoCompleto.split("#");
                        bVoltarContinuar = false;
                        for (int x = 0; x < arr.length; x++) {
                            if (!bIn17 && arr[x].startsWith("17") && arr[x].length() > ("17".length() + 6)) {
                                String s = vbMid(arr[x], "17".length() + 6, 0);
                                if (s.length() > 0) {
                                    // The cut position comes from the first occurrence of the
                                    // segment in the whole text; for "17251231AB" at index 17,
                                    // ndpos = 17 + 10 - 2 = 25.
                                    int ndpos = (mConteudoCompleto.indexOf(arr[x]) + arr[x].length()) - s.length();
                                    if (ndpos > 0) {
                                        mConteudoCompleto = vbMid(mConteudoCompleto, 0, ndpos) + "#" + vbMid(mConteudoCompleto, ndpos, 0);
                                        bVoltarContinuar = true;
                                        bIn17 = true;
                                    }
                                }
                            }
                            if (!bIn11 && arr[x].startsWith("11") && arr[x].length() > ("11".length() + 6)) {
                                String s = vbMid(arr[x], "11".length() + 6, 0);
                                if (s.length() > 0) {
                                    int ndpos = (mConteudoCompleto.indexOf(arr[x]) + arr[x].length()) - s.length();
                                    if (ndpos > 0) {
                                        mConteudoCompleto = vbMid(mConteudoCompleto, 0, ndpos) + "#" + vbMid(mConteudoCompleto, ndpos, 0);
                                        bVoltarContinuar = true;
                                        bIn11 = true;
                                    }
                                }
                            }
                        }
                    }

                    // Final pass: each "#" segment is classified by its leading AI, and later
                    // segments with the same AI overwrite earlier ones.
                    String[] arr = mConteudoCompleto.split("#");
                    for (int x = 0; x < arr.length; x++) {
                        if (arr[x].trim().length() > 0) {
                            if (arr[x].startsWith("10")) {
                                // Lot text is the segment after "10", limited to 20 characters;
                                // vbMid returns the rest when the segment is shorter.
                                mLote = vbMid(arr[x], "10".length(), 20);
                            }
                            if (arr[x].startsWith("17")) {
                                String mDia;
                                String mMes;
                                String mAno;
                                // Asks for seven characters, but a segment like "17251231" has
                                // only six after the AI, so vbMid falls back to "251231", which
                                // becomes "2025-12-31" below.
                                mDataValidade = vbMid(arr[x], "17".length(), 7);
                                mDia = vbMid(mDataValidade, 4, 2);
                                mMes = vbMid(mDataValidade, 2, 2);
                                mAno = "20" + vbMid(mDataValidade, 0, 2);
                                mDia = String.valueOf(vbVal(mDia) == 0 ? UltimoDiaDoMes(mAno, mMes) : mDia);
                                mDataValidade = mAno + "-" + mMes + "-" + mDia;
                            }
                            if (arr[x].startsWith("11")) {
                                String mDia;
                                String mMes;
                                String mAno;
                                mDataFabrico = vbMid(arr[x], "17".length(), 7);
                                mDia = vbMid(mDataFabrico, 4, 2);
                                mMes = vbMid(mDataFabrico, 2, 2);
                                mAno = "20" + vbMid(mDataFabrico, 0, 2);
                                mDia = String.valueOf(vbVal(mDia) == 0 ? UltimoDiaDoMes(mAno, mMes) : mDia);
                                mDataFabrico = mAno + "-" + mMes + "-" + mDia;
                            }
                            if (arr[x].startsWith("21")) {
                                mNumSerie = vbMid(arr[x], "21".length(), 20);
                            }

                            // String.matches tests the whole three-character prefix, so only "710"
                            // to "719" match, and up to 99 characters after it become the national
                            // number.
                            if (vbMid(arr[x], 0, "71?".length()).matches("71[0-9]")) {
                                mNumeroNacional = vbMid(arr[x], "71?".length(), 99);
                            }
                        }
                    }

                    mConteudoCompleto = mConteudoCompleto.replace("#", "\n");
                }
            }


            // HIBC text is cut into a product part and secondary parts; each secondary part is
            // identified by its leading flag characters.
            if (mTipoCodigo.equals("HIBC")) {

                // Drops the final character and the first five ("+" and four characters), then
                // splits on "/"; for example, "+A1231234561/$$3250630LOTC" gives ["1234561",
                // "$$3250630LOT"].
                String[] arrHIBC = mConteudoCompleto.substring(0, mConteudoCompleto.length() - 1).replace(mSeparador, "/").substring(5).split("/");

                String mIdProduto = arrHIBC[0];
                // The last character of the product part is dropped, so "1234561" gives the
                // product code "123456".
                mCodProduto = mIdProduto.substring(0, mIdProduto.length() - 1);
                for (int x = 1; x < arrHIBC.length; x++) {
                    if (arrHIBC[x].length() > 0) {
                        // The order of the else-if chain matters: the "$$" plus digit forms are
                        // tested before the generic "$$" (month and year) and before "$" (lot
                        // only).
                        if (arrHIBC[x].startsWith("$3")) {
                            mLote = arrHIBC[x].substring(2);
                        } else if (arrHIBC[x].startsWith("$$2")) {
                            String mDia = arrHIBC[x].substring(3, 5);
                            String mAno = arrHIBC[x].substring(5, 7);
                            String mMes = arrHIBC[x].substring(7, 9);
                            mLote = arrHIBC[x].substring(9);
                            mDataValidade = "20" + mMes + "-" + mDia + "-" + mAno;
                        } else if (arrHIBC[x].startsWith("$$3")) {
                            // "$$3" carries YYMMDD followed by the lot; "$$3250630LOT" gives
                            // "2025-06-30" and lot "LOT".
                            String mAno = arrHIBC[x].substring(3, 5);
                            String mMes = arrHIBC[x].substring(5, 7);
                            String mDia = arrHIBC[x].substring(7, 9);
                            mLote = arrHIBC[x].substring(9);
                            mDataValidade = "20" + mAno + "-" + mMes + "-" + mDia;
                        } else if (arrHIBC[x].startsWith("$$4")) {
                            // "$$4" reads YYMMDD from characters 3 to 8, skips characters 9 and
                            // 10, and takes the lot from character 11.
                            mDataValidade = "20" + arrHIBC[x].substring(3, 5) + "-" + arrHIBC[x].substring(5, 7) + "-" + arrHIBC[x].substring(7, 9);
                            mLote = arrHIBC[x].substring(11);
                        } else if (arrHIBC[x].startsWith("$$5")) {
                            String mMes = arrHIBC[x].substring(3, 5);
                            int nNumDias = Integer.valueOf(arrHIBC[x].substring(5, 8));
                            // Characters 3–4 become the "20xx-01-01" start text and characters 5–7
                            // become the day of the year. The date format is whatever
                            // Funcoes.string_GetAMDFromCalendar returns.
                            mDataValidade = Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", nNumDias - 1, "20" + mMes + "-01-01"));
                            mLote = arrHIBC[x].substring(8);
                        } else if (arrHIBC[x].startsWith("$$6")) {
                            String mMes = arrHIBC[x].substring(3, 5);
                            int nNumDias = Integer.valueOf(arrHIBC[x].substring(5, 8));
                            mDataValidade = Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", nNumDias - 1, "20" + mMes + "-01-01"));
                            // Like "$$5", except that the lot starts at character 10, so
                            // characters 8 and 9 are skipped.
                            mLote = arrHIBC[x].substring(10);
                        } else if (arrHIBC[x].startsWith("$$7")) {
                            // "$$7" carries only a lot and no date.
                            mLote = arrHIBC[x].substring(3);
                        } else if (arrHIBC[x].startsWith("$$8")) {
                            // "$$8" reads the year at character 5, the month at 7 and the day at
                            // 11, and the lot starts at 13; a shorter segment makes substring
                            // throw out of Decode.
                            String mAno = arrHIBC[x].substring(5, 7);
                            String mMes = arrHIBC[x].substring(7, 9);
                            String mDia = arrHIBC[x].substring(11, 13);
                            mLote = arrHIBC[x].substring(13);
                            mDataValidade = "20" + mAno + "-" + mMes + "-" + mDia;
                        } else if (arrHIBC[x].startsWith("$$9")) {
                            // "$$9" reads the year, month and day from characters 8, 10 and 12,
                            // and the lot from character 14.
                            String mAno = arrHIBC[x].substring(8, 10);
                            String mMes = arrHIBC[x].substring(10, 12);
                            String mDia = arrHIBC[x].substring(12, 14);
                            mLote = arrHIBC[x].substring(14);
                            mDataValidade = "20" + mAno + "-" + mMes + "-" + mDia;
                        } else if (arrHIBC[x].startsWith("16D")) {
                            // "16D" and "14D" carry a YYYYMMDD date, but they are used only when
                            // the date is still empty; a bad substring is ignored and leaves the
                            // field unchanged.
                            if (mDataFabrico.trim().length() == 0) {
                                if (arrHIBC[x].length() > 10) {
                                    try {
                                        mDataFabrico = arrHIBC[x].substring(3, 7) + "-" + arrHIBC[x].substring(7, 9) + "-" + arrHIBC[x].substring(9, 11);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        } else if (arrHIBC[x].startsWith("14D")) {
                            if (mDataValidade.trim().length() == 0) {
                                if (arrHIBC[x].length() > 10) {
                                    try {
                                        mDataValidade = arrHIBC[x].substring(3, 7) + "-" + arrHIBC[x].substring(7, 9) + "-" + arrHIBC[x].substring(9, 11);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        } else if (arrHIBC[x].startsWith("$$")) {
                            // Generic "$$" carries MMYY and then the lot; "$$0626LOT" gives
                            // "2026-06-30", with the day filled in by UltimoDiaDoMes.
                            String mMes = arrHIBC[x].substring(2, 4);
                            String mAno = arrHIBC[x].substring(4, 6);
                            mLote = arrHIBC[x].substring(6);
                            mDataValidade = "20" + mAno + "-" + mMes + "-" + UltimoDiaDoMes("20" + mAno, mMes);
                        } else if (arrHIBC[x].startsWith("$")) {
                            // A single "$" carries only the lot, for example "$LOT9" gives "LOT9".
                            mLote = arrHIBC[x].substring(1);
                        } else if (arrHIBC[x].startsWith("S") && arrHIBC[x].length() > 2) {
                            // An "S" part longer than two characters supplies the serial, but only
                            // the first such part is used.
                            if (mNumSerie.trim().length() == 0) {
                                mNumSerie = arrHIBC[x].substring(1);
                            }
                        } else {
                            if (mNumSerie.trim().length() == 0) {
                                if (arrHIBC[x].length() > 6) {
                                    // For an unflagged part longer than six characters, everything
                                    // except the last six characters becomes the serial.
                                    mNumSerie = arrHIBC[x].substring(0, arrHIBC[x].length() - 6);
                                }
                            }
                            if (mDataValidade.trim().length() == 0) {
                                if (arrHIBC[x].length() > 6) {
                                    String astr = arrHIBC[x].substring(arrHIBC[x].length() - 6);
                                    mDataFabrico = "20" + astr.substring(0, 2) + "-" + astr.substring(2, 4) + "-" + astr.substring(4, 6);
                                }
                            }
                        }
                    }
                }
            }

            // Trimming happens before the UDI is built, so stray spaces around fields never reach
            // it.
            mTipoCodigo = mTipoCodigo.trim();
            mCodProduto = mCodProduto.trim();
            mLote = mLote.trim();
            mDataValidade = mDataValidade.trim();
            mNumSerie = mNumSerie.trim();
            mNumeroNacional = mNumeroNacional.trim();
            mDataFabrico = mDataFabrico.trim();

            // Fields are appended in the order 01, 11, 17, 10, 21, and dates are turned back into
            // YYMMDD; for example, "2025-12-31" gives "(17)251231", so a full result looks like
            // "(01)05601234567890(17)251231(10)AB".
            mUDI = "";
            if (mCodProduto.trim().length() > 0) {
                mUDI += "(01)" + mCodProduto;
            }
            if (mDataFabrico.trim().length() > 0) {
                mUDI += "(11)" + vbMid(mDataFabrico, 2, 2) + vbMid(mDataFabrico, 5, 2) + vbMid(mDataFabrico, 8, 2);
            }
            if (mDataValidade.trim().length() > 0) {
                mUDI += "(17)" + vbMid(mDataValidade, 2, 2) + vbMid(mDataValidade, 5, 2) + vbMid(mDataValidade, 8, 2);
            }
            if (mLote.trim().length() > 0) {
                mUDI += "(10)" + mLote;
            }
            if (mNumSerie.trim().length() > 0) {
                mUDI += "(21)" + mNumSerie;
            }

        }

    }

    /**
     * Zero-based substring helper: mQtd 0 means up to the end. When the range runs past the end,
     * the rest from mDe is returned, and an invalid start gives "". For example, vbMid("17251231",
     * 2, 7) returns "251231".
     */
    static String vbMid(String mValor, int mDe, int mQtd) {
        try {
            if (mQtd == 0) {
                return mValor.substring(mDe);
            } else {
                return mValor.substring(mDe, mDe + mQtd);
            }
        } catch (Exception ignored) {
            try {
                return mValor.substring(mDe);
            } catch (Exception ignoredx) {
                return "";
            }
        }
    }

    private String mUDI = "";

    public String getUDI() {
        return mUDI;
    }

    /**
     * Parses with Double.valueOf, so "00" gives 0, and empty or non-numeric text throws
     * NumberFormatException.
     */
    private double vbVal(String mValor) {
        return Double.valueOf(mValor);
    }

    /**
     * Takes the first day of the month, adds one month and subtracts one day to reach that month's
     * last day; for example, 2024-02 gives Feb 29. Unparseable input leaves the 1900-01-01 value
     * as a marker.
     */
    private static GregorianCalendar UltimoDiaDoMes_cal(String mAno, String mMes) {
        GregorianCalendar mResult = new GregorianCalendar(1900, 0, 1);
        try {
            mResult = new GregorianCalendar(Integer.valueOf(mAno), Integer.valueOf(mMes) - 1, 1);
            mResult.add(GregorianCalendar.MONTH, 1);
            mResult.add(GregorianCalendar.DATE, -1);
        } catch (Exception ignored) {
        }
        return mResult;
    }

    /**
     * Returns "" when the calendar still holds the 1900 marker, that is when parsing failed;
     * otherwise the day of the month is passed through Funcoes.string_Zerar with width 2.
     */
    static String UltimoDiaDoMes(String mAno, String mMes) {
        String mResult = "";
        GregorianCalendar cal = UltimoDiaDoMes_cal(mAno, mMes);
        if (cal.get(GregorianCalendar.YEAR) != 1900) {
            mResult = String.valueOf(cal.get(GregorianCalendar.DAY_OF_MONTH));
            mResult = Funcoes.string_Zerar(mResult, 2);
        } else {
            mResult = "";
        }
        return mResult;
    }

    /**
     * Builds the text from every buffer in order; each byte that does not decode to a whitelisted
     * character adds one separator, so a scanner's control byte between fields becomes "<|>".
     */
    public void Decode(ArrayList<byte[]> Result) {
        StringBuilder sBuild = new StringBuilder();
        for (byte[] mByte : Result) {
            String sChar;
            for (int ByteBit = 0; ByteBit < mByte.length; ByteBit++) {
                byte bChar[] = {mByte[ByteBit]};
                // Each byte is decoded on its own, so only single-byte (ASCII) values can produce
                // a whitelisted character; a lone byte of 0x80 or above decodes to the replacement
                // character and becomes a separator.
                sChar = new String(bChar, Charset.forName("UTF-8"));
                if (mCharsAdmi.contains(sChar)) {
                    sBuild.append(sChar);
                } else {
                    sBuild.append(mSeparador);
                }
            }
        }

        Decode(sBuild.toString());

    }

}
