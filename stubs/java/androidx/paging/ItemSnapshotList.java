// Stand-in for androidx.paging ItemSnapshotList: the items a PagingDataAdapter currently shows.
package androidx.paging;

import java.util.AbstractList;
import java.util.List;

/**
 * Unlike Paging's, there are no placeholder counts here, so size is just the items.
 */
public final class ItemSnapshotList<T> extends AbstractList<T> {
    private final List<T> list;

    ItemSnapshotList(List<T> list) {
        this.list = list;
    }

    public List<T> getItems() {
        return list;
    }

    @Override
    public T get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }
}
