/* Stand-in for another platform application's inventory levels: the rows of t_msplan_invlevel for some orgs. */
package kd.mpscmm.msplan.business.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class InvLevel {
    private final Map<Long, InvLevelEntry> entries = new LinkedHashMap<>();

    public InvLevel(Collection<Long> orgIds) {
        QFilter[] filters = orgIds == null || orgIds.isEmpty() ? null : new QFilter[]{new QFilter("org", "in", orgIds)};
        for (Object[] r : DataStore.select("msplan_invlevel", "entryid,org,plantag,material", filters, "entryid").rows) {
            InvLevelEntry e = entries.computeIfAbsent(DataStore.toLong(r[0]),
                    id -> new InvLevelEntry(id, DataStore.toLong(r[1]), DataStore.toLong(r[2])));
            if (r[3] != null) e.materials.add(DataStore.toLong(r[3]));
        }
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public Collection<Object> getAllMaterials() {
        Set<Object> all = new LinkedHashSet<>();
        for (InvLevelEntry e : entries.values()) all.addAll(e.materials);
        return all;
    }

    public List<InvLevelEntry> getAllBaseEntry() {
        return new ArrayList<>(entries.values());
    }

    public Set<Object> getEntryMaterials(InvLevelEntry entry) {
        return entry.materials;
    }
}
