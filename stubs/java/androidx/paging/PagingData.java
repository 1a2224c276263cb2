// Stand-in for androidx.paging PagingData: a static, fully loaded list of items.
package androidx.paging;

import java.util.ArrayList;
import java.util.List;

public final class PagingData<T> {
    final List<T> items;

    private PagingData(List<T> items) {
        this.items = items;
    }

    public static <T> PagingData<T> from(List<T> data) {
        return new PagingData<>(new ArrayList<>(data));
    }
}
