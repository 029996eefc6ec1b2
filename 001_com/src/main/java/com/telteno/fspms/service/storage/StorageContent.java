/*
 * Holds the decoded entry list, serialized by Jackson under the JSON name records, and finds or
 * removes entries by a linear scan comparing each entry's ID.
 */
package com.telteno.fspms.service.storage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static com.telteno.fspms.service.storage.CredentialParameters.ID;
import static com.telteno.fspms.service.storage.CredentialParameters.getParameter;

public final class StorageContent {

    @JsonProperty("records")
    private List<Map<String, Object>> entries = new ArrayList<>();

    public List<Map<String, Object>> getEntries() {
        return entries;
    }

    public void setEntries(final List<Map<String, Object>> entries) {
        this.entries = entries;
    }

    /**
     * Rejects an entry without a String ID, since lookups require every stored entry to have one;
     * duplicate IDs are not checked here.
     */
    public boolean add(Map<String, Object> entry) {
        Objects.requireNonNull(getParameter(ID, entry));
        return entries.add(entry);
    }

    public Map<String, Object> getEntry(String id) {
        for (Map<String, Object> entry : entries) {
            // An entry loaded from the file without an ID throws NullPointerException here and
            // ends the search.
            if (getId(entry).equals(id)) {
                return entry;
            }
        }
        return null;
    }

    public boolean remove(String idToDelete) {
        Objects.requireNonNull(idToDelete);
        Iterator<Map<String, Object>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> entry = iterator.next();
            // Only the first match is removed, so if several entries share an ID, the others stay.
            if (getId(entry).equals(idToDelete)) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }


    private String getId(Map<String, Object> map) {
        return Objects.requireNonNull((String) map.get(ID.toString()));
    }

}
