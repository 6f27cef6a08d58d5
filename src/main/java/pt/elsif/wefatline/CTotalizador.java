/*
 * Accumulates sums per code and per key. Values added under the same code and key are summed, and
 * each code keeps the first description given. Totals for one key can be read per code or across
 * all codes.
 */
package pt.elsif.wefatline;

import java.util.Map;
import java.util.TreeMap;

public class CTotalizador {

	Map<String, Map<String,Double>> m_values = new TreeMap<String, Map<String,Double>>();
	Map<String,String> m_desc = new TreeMap<String,String>();

	/**
	 * For example, setValue("A","x",2,"k") then setValue("A","y",3,"k") gives getValue("A","k") =
	 * 5 and getDesc("A") = "x". Codes and keys must be non-null because both maps are TreeMaps
	 * with natural ordering.
	 */
	public void setValue(String codigo, String descricao, double valor, String chavecampos) {
		
		// Definir a descricao de determinado codigo, apenas uma vez
		if (m_desc.get(codigo)==null)
			m_desc.put(codigo,descricao);
		
		Map<String, Double> map = m_values.get(codigo);
		if (map==null) { // Adicionar primeira vez
			map = new TreeMap<String, Double>();
			map.put(chavecampos, valor);
			m_values.put(codigo, map);
		} else {
			Double newvalue = map.get(chavecampos);
			if (newvalue==null) {
				map.put(chavecampos, valor);
			} else {
				newvalue += valor;
				map.put(chavecampos, newvalue);
			}
		}
	}

	public String getDesc(String codigo) {
		String desc = m_desc.get(codigo);
		if (desc==null) desc = "";
		return desc;
	}

	public double getValue(String codigo, String chave) {
		double result = 0;
		Map<String, Double> map = m_values.get(codigo);
		if (map==null) return result;
		Double value = map.get(chave);
		if (value==null) return result;
		return value.doubleValue();
	}
	
	/**
	 * Returns the live map, so changes made through it alter later results.
	 */
	public Map<String,Map<String,Double>> values() {
		return m_values;
	}

	/**
	 * Codes without this key add nothing, and with no data the total is 0.
	 */
	public double getTotals(String chave) {
		double total = 0;
		for(Map.Entry<String,Map<String,Double>> elem : m_values.entrySet()) {
			Map<String,Double> map = elem.getValue();
			Double val = map.get(chave);
			if (val!=null)
				total += val.doubleValue();
		}
		return total;
	}
	
}
