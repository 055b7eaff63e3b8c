/*
 * Caches findViewById results in a SparseArray stored as the view's tag, so later lookups of an id
 * skip the hierarchy walk. The tag must be unused or already this cache.
 */
package io.vec.util;

import android.util.SparseArray;
import android.view.View;

public final class ViewUtils {

  /** 优化版findViewById，减少View层级查找时间 */
  public static <T extends View> T findViewCached(final View view, final int id) {
    SparseArray<View> map = (SparseArray<View>) view.getTag();
    if (map == null) {
      map = new SparseArray<>();
      view.setTag(map);
    }
    View result = map.get(id);
    if (result == null) {
      result = view.findViewById(id);
      map.put(id, result);
    }
    return (T) result;
  }
}
