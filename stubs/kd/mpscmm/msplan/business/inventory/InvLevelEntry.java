/* Stand-in for another platform application's inventory-level entry: an org, an optional plan tag, materials. */
package kd.mpscmm.msplan.business.inventory;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class InvLevelEntry {
    private final Long org;
    private final DynamicObject entry = new DynamicObject("msplan_invlevel.entryentity");
    final Set<Object> materials = new LinkedHashSet<>();

    InvLevelEntry(Long entryId, Long org, Long plantag) {
        this.org = org;
        entry.set("id", entryId);
        DynamicObject tag = null;
        if (plantag != null && plantag != 0L) {
            tag = new DynamicObject("plantag");
            tag.set("id", plantag);
        }
        entry.set("plantag", tag);
    }

    public boolean isExistDimension(String dimension) {
        return "bos_org".equals(dimension) && org != null;
    }

    public Object getDimensionValue(String dimension) {
        return "bos_org".equals(dimension) ? org : null;
    }

    public DynamicObject getEntry() {
        return entry;
    }
}
