/*
 * The set of changes to one type of object, split into created, updated, deleted and deleted-early
 * lists.
 */
package de.ixvirex.rpdb.shared.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes of one kind of object since a version. deletedPre holds entries that were deleted
 * before their time and are run at once.
 */
public class UpdateDetails<T>
{

    public List<T> created = new ArrayList<>();
    public List<T> updated = new ArrayList<>();
    public List<T> deleted = new ArrayList<>();
    public List<T> deletedPre = new ArrayList<>();

    public final boolean hasChanges()
    {
        // The lists start empty, and any one non-empty list counts as a change; a list set to null
        // would make this throw.
        return !this.created.isEmpty() || !this.updated.isEmpty() || !this.deleted.isEmpty() || !this.deletedPre.isEmpty();
    }
}
