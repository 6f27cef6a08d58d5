/*
 * Checks, under Robolectric, the number formatting and rounding, date conversion and arithmetic,
 * text padding and spelling-out, and the where-clause building from configuration rows that
 * Funcoes provides. Some tests change the default locale and the static MainMod.config_WeFatLine
 * list, and the @After method resets both so no later test inherits them.
 */
package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Funcoes' number, date and text rules that the screens, printouts and server queries rest on. */
@RunWith(RobolectricTestRunner.class)
public class FuncoesTest {

    /**
     * Taken when JUnit builds the instance for each test, so restore puts back whatever locale was
     * in force before that test.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(before);
        // Reset to null, not to an empty list, so the next test starts with no configuration
        // loaded.
        MainMod.config_WeFatLine = null;
    }

    @Test
    public void numbersFormatAndRoundByMode() {
        Locale.setDefault(Locale.US);
        assertEquals("1,234.50", Funcoes.string_FDNum(1234.5, 2));
        assertEquals("1234.568", Funcoes.string_FDNum2(1234.5678, 3));
        // With zero decimals the half rounds away from zero: -2.5 gives -3.
        assertEquals("-3", Funcoes.string_FDNum(-2.5, 0));
        // Sent to the server: locale-free, no grouping, no exponent.
        Locale.setDefault(new Locale("pt", "PT"));
        assertEquals("10000000", Funcoes.double2String_SOAP(1.0E7));
        assertEquals("2.5000", Funcoes.string_FDNumHash(2.5, 4));
        // 1 Normal (and the 0 default), 2 Defeito, 3 Excesso; 2.675 is taken as written.
        assertEquals(2.68, Funcoes.double_Arredonda(2.675, 2), 0);
        assertEquals(2.68, Funcoes.double_Arredonda(2.675, 2, 0), 0);
        // Mode 2 drops the extra digits: 2.679 becomes 2.67 even though the third digit is 9.
        assertEquals(2.67, Funcoes.double_Arredonda(2.679, 2, 2), 0);
        assertEquals(2.68, Funcoes.double_Arredonda(2.671, 2, 3), 0);
        // Mode 3 raises the magnitude for negatives too: -2.671 becomes -2.68, away from zero.
        assertEquals(-2.68, Funcoes.double_Arredonda(-2.671, 2, 3), 0);
        assertEquals(-1, Funcoes.int_dr("-1"));
        // Text that does not parse yields 0 instead of throwing.
        assertEquals(0, Funcoes.int_dr("x"));
        assertEquals(12.5, Funcoes.double_dr("12.5"), 0);
    }

    @Test
    public void datesConvertBetweenAmdAndDisplay() {
        assertEquals("05/03/2024", Funcoes.string_gData("2024-03-05"));
        assertEquals("05/03/24", Funcoes.string_gDataAno2("2024-03-05T00:00:00"));
        // A date already in display form passes through unchanged, and null gives an empty string.
        assertEquals("05/03/2024", Funcoes.string_gData("05/03/2024"));
        assertEquals("", Funcoes.string_gData(null));
        GregorianCalendar cal = Funcoes.gregoriancalendar_GetCalendarFromDataAMD("2024-03-05");
        assertEquals("2024-03-05", Funcoes.string_GetAMDFromCalendar(cal));
        // "F" gives the month's last day (2024 is a leap year, hence the 29th) and "I" gives its
        // first.
        assertEquals("2024-02-29", Funcoes.string_getDataIniFimParaMovs("F", 2024, 2));
        assertEquals("2023-02-01", Funcoes.string_getDataIniFimParaMovs("I", 2023, 2));
    }

    @Test
    public void dateAddCrossesMonthAndYearEndsWithoutTouchingItsInput() {
        assertEquals("2025-01-01", Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", 1, "2024-12-31")));
        assertEquals("2023-02-28", Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", -1, "2023-03-01")));
        GregorianCalendar cal = Funcoes.gregoriancalendar_GetCalendarFromDataAMD("2024-01-10");
        assertEquals("2023-12-11", Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", -30, cal)));
        // Shows that DateAdd leaves the calendar it was given unchanged.
        assertEquals("2024-01-10", Funcoes.string_GetAMDFromCalendar(cal));
        // A barcode's 2-digit year (ConteudoCodBarras' "YY-01-01").
        assertEquals("2024-02-01", Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", 31, "24-01-01")));
    }

    @Test
    public void textRulesForPrintingAndNumbering() {
        assertEquals("00000001", Funcoes.string_Zerar("1", 8));
        assertEquals("   ", Funcoes.string_Zerar("", 3, " "));
        // Input longer than the width is kept whole, not cut to 8 characters.
        assertEquals("123456789", Funcoes.string_Zerar("123456789", 8));
        // A negative width gives an empty string instead of an error.
        assertEquals("", Funcoes.string_Zerar("", -2, " "));
        // Accents and the cedilla are stripped, but the ordinal sign after "n" is kept.
        assertEquals("Acao Corte CA nº", Funcoes.string_TiraAcentos("Ação Côrte ÇÃ nº"));
        assertEquals("", Funcoes.string_TiraAcentos(null));
        assertEquals("MIL DUZENTOS E TRINTA E QUATRO EUROS E CINQUENTA E SEIS CÊNTIMOS",
                Funcoes.string_Extenso(1234.56, "EUROS", "M"));
        assertEquals("UM EURO", Funcoes.string_Extenso(1, "EUROS", "M"));
        assertEquals("DOIS MIL E CEM EUROS", Funcoes.string_Extenso(2100, "EUROS", "M"));
    }

    @Test
    public void configWeFatLineWhereIsEmptyWithoutRowsAndAnInListPerField() {
        MainMod.config_WeFatLine = new ArrayList<>();
        // With no rows the clause is empty, so callers can append it as it is.
        assertEquals("", Funcoes.string_ConfigWeFatLineBuildWhere("Clientes"));

        MainMod.config_WeFatLine.add(row("Clientes", "Grupo", "A"));
        MainMod.config_WeFatLine.add(row("Clientes", "Vendedor", "V1"));
        // Table and field match case-insensitively, so this value joins the "Grupo" list, with its
        // quote doubled: O'B becomes 'O''B'. The Produtos row is left out.
        MainMod.config_WeFatLine.add(row("clientes", "grupo", "O'B"));
        MainMod.config_WeFatLine.add(row("Produtos", "Familia", "F1"));
        assertEquals(" and Clientes.Grupo in ('A','O''B') and Clientes.Vendedor in ('V1') ",
                Funcoes.string_ConfigWeFatLineBuildWhere("Clientes"));
        // The four-argument form keeps only the named field and writes the values against the
        // given table and column.
        assertEquals(" and TabGrupoCli.Codigo in ('A','O''B') ",
                Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "Grupo", "TabGrupoCli", "Codigo"));
        // No Clientes row has the field Familia, so the clause is empty.
        assertEquals("", Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "Familia", "TabFamCli", "Codigo"));
    }

    private static TBL_ConfigWeFatLine row(String tabela, String campo, String valor) {
        TBL_ConfigWeFatLine r = new TBL_ConfigWeFatLine();
        r.Tabela = tabela;
        r.Campo = campo;
        r.Valor = valor;
        return r;
    }
}
