/*
 * Splits an ordered array of files into groups that each fit within the capacity of one disc of
 * this kind.
 */
package uk.org.minerio.observer;

import java.util.ArrayList;
import java.util.List;

import uk.org.minerio.io.file.PartitionFile;

public enum Disc {
    CD(681574400L /* 650MB */),
    DVD(4294967296L);

    private final long capacity;

    Disc(long capacity) {
        this.capacity = capacity;
    }

    /**
     * Greedy and in input order: a new group starts when the next file would push the running
     * total past capacity, so files are never reordered. An empty array yields one empty group.
     */
    public List<List<PartitionFile>> split(PartitionFile[] files) {
        final List<List<PartitionFile>> results = new ArrayList<List<PartitionFile>>();
        List<PartitionFile> current = new ArrayList<PartitionFile>();
        long currentSize = 0;
        for (PartitionFile f: files) {
            if (currentSize + f.length() > capacity) {
                results.add(current);
                current = new ArrayList<PartitionFile>();
                currentSize = 0L;
            }
            current.add(f);
            currentSize += f.length();
        }
        results.add(current);
        return results;
    }
}
