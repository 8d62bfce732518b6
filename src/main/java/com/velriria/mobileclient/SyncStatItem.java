package com.velriria.mobileclient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Statistics of one processed message: the ids written per table and the files it announced.
 */
public class SyncStatItem {

    public String MessageType;

    private final LinkedHashMap<String, ArrayList<String>> _tables = new LinkedHashMap<>();
    private final ArrayList<FileStat> _fileStats = new ArrayList<>();

    public void addTable(String table, String id) {
        ArrayList<String> ids = _tables.get(table);
        if (ids == null) {
            ids = new ArrayList<>();
            _tables.put(table, ids);
        }
        ids.add(id);
    }

    public Set<String> getTables() {
        return _tables.keySet();
    }

    /** @return the ids written to the table, or null when the table has none. */
    public ArrayList<String> getIds(String table) {
        return _tables.get(table);
    }

    public boolean ContainsTables() {
        return !_tables.isEmpty();
    }

    public void addFileStats(FileStat fileStat) {
        _fileStats.add(fileStat);
    }

    public ArrayList<FileStat> getFileStats() {
        return _fileStats;
    }

    public boolean ContainsFiles() {
        return !_fileStats.isEmpty();
    }
}
