/*
 * Caches a per-row holder in the view's tag: the first bind creates it with newHolder, and later
 * binds on a recycled view reuse it before calling bindHolder.
 */
package au.jalverix.winesa.wine365.util;

import android.view.View;

public abstract class HolderBinder<T, H> implements AdapterBuilder.Binder<T> {

    @Override
    public final void bindView(T item, View view) {
        H holder = (H) view.getTag();
        if (holder == null) {
            holder = newHolder(view);
            view.setTag(holder);
        }
        bindHolder(item, holder);
    }

    protected abstract H newHolder(View convertView);

    protected abstract void bindHolder(T item, H holder);

}
