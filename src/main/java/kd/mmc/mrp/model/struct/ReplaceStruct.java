/*
 * A replace group: a main material and the materials that may replace it, with whether a
 * replacement must match the auxiliary property.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class ReplaceStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String mainMaterial;

	private final Set<String> materials = new LinkedHashSet<>();

	private final boolean flexPropMatch;

	public ReplaceStruct(String mainMaterial, boolean flexPropMatch) {
		this.mainMaterial = mainMaterial;
		this.flexPropMatch = flexPropMatch;
		materials.add(mainMaterial);
	}

	public String getMainMaterial() {
		return mainMaterial;
	}

	/** The main material first, then its replacements. */
	public Set<String> getMaterials() {
		return materials;
	}

	public boolean isFlexPropMatch() {
		return flexPropMatch;
	}
}
