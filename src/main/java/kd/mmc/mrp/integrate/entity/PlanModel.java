/*
 * The MRP plan (mrp_plan) of a run: its switches, organizations, enabled data sources and tags.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class PlanModel {

	private final DynamicObject plan;

	public PlanModel(DynamicObject plan) {
		this.plan = plan;
	}

	public DynamicObject getPlan() {
		return plan;
	}

	public boolean isReserve() {
		// Boolean.TRUE.equals makes a null or non-Boolean field count as false, and the same holds
		// for isMRP and isMPS.
		return Boolean.TRUE.equals(plan.get("isreserve"));
	}

	public boolean isMRP() {
		return Boolean.TRUE.equals(plan.get("ismrp"));
	}

	public boolean isMPS() {
		return Boolean.TRUE.equals(plan.get("ismps"));
	}

	/** Ids of the enabled data sources (mrp_resource_dataconfig). */
	public Collection<String> getEnabledRequires() {
		return split("enabledrequires");
	}

	public Collection<String> getSupplyorgs() {
		return split("supplyorgs");
	}

	public Set<String> getRequirorgs() {
		return split("requireorgs");
	}

	public List<Long> getAllPlanTags() {
		List<Long> tags = new ArrayList<>();
		for (DynamicObject entry : plan.getDynamicObjectCollection("plantags")) {
			// Each plantags row refers to its tag through fbasedataid. The ids are collected in
			// row order, and duplicates are kept.
			tags.add(entry.getDynamicObject("fbasedataid").getLong("id"));
		}
		return tags;
	}

	/** The ids of a comma-separated text field. */
	private Set<String> split(String field) {
		// The LinkedHashSet keeps first-seen order and drops repeats. For example, " 1, 2,,1 "
		// gives [1, 2].
		Set<String> ids = new LinkedHashSet<>();
		String text = plan.getString(field);
		// A null field gives an empty set.
		if (text != null) {
			Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(ids::add);
		}
		return ids;
	}
}
