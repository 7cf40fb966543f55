/*
 * The requirements of a run beyond the independent demand: those turned from work-in-process
 * supply, those fetched from data sources and the dependent requirements of planned orders, by
 * material. Also names the entity the run outputs its plan orders as.
 */
package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RequireDataModel {

	private final String outputType;

	private final Map<String, List<Map<String, Object>>> requires = new ConcurrentHashMap<>();

	public RequireDataModel(String outputType) {
		this.outputType = outputType;
	}

	public String getOutputType() {
		return outputType;
	}

	/** A requirement row: billf7, billid, billentryid, billno, qty, date (ms), org, auxpty 0. */
	public void addRequire(String materialId, String billf7, Long billid, Long billentryid, String billno, BigDecimal qty,
			long date, Long org) {
		Map<String, Object> require = new HashMap<>();
		require.put("billf7", billf7);
		require.put("billid", billid);
		require.put("billentryid", billentryid);
		require.put("billno", billno);
		require.put("qty", qty);
		require.put("date", date);
		require.put("org", org);
		require.put("auxpty", 0L);
		requires.computeIfAbsent(materialId, k -> Collections.synchronizedList(new ArrayList<>())).add(require);
	}

	public List<Map<String, Object>> getRequires(String materialId) {
		List<Map<String, Object>> list = requires.get(materialId);
		if (list == null) {
			return Collections.emptyList();
		}
		synchronized (list) {
			return new ArrayList<>(list);
		}
	}
}
