/*
 * Builds a ListAdapter that draws rows from a DataSource, or from a plain List wrapped in
 * ListDataSource, inflating one item layout per row and filling it through a Binder. The returned
 * adapter is an inner class that reads the builder's inflater, binder and layout each time a row
 * is drawn, so setters called after build still affect rows drawn later. setBinder and
 * setItemLayout must be called before the first row is drawn.
 */
package au.jalverix.winesa.wine365.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

public class AdapterBuilder<T> {

    private final Context mContext;
    private LayoutInflater mLayoutInflater;
    private Binder<T> mBinder;

    private int mItemLayout;

    /**
     * Picks a default inflater from the context; setLayoutInflater can replace it.
     */
    public AdapterBuilder(Context context) {
        mContext = checkNotNull(context);
        mLayoutInflater = getLayoutInflaterFromContext(context);
    }

    public AdapterBuilder<T> setLayoutInflater(LayoutInflater layoutInflater) {
        mLayoutInflater = checkNotNull(layoutInflater);
        return this;
    }

    public AdapterBuilder<T> setBinder(Binder<T> binder) {
        mBinder = checkNotNull(binder);
        return this;
    }

    public AdapterBuilder<T> setItemLayout(int itemLayout) {
        mItemLayout = itemLayout;
        return this;
    }

    public ListAdapter build(DataSource<T> dataSource) {
        return new AdapterBuilderAdapter(checkNotNull(dataSource));
    }

    public ListAdapter build(List<T> list) {
        checkNotNull(list);
        return build(new ListDataSource<T>(list));
    }

    public static interface DataSource<T> {

        public T get(int position);

        public int size();

        public long getId(int position);

    }

    public static interface Binder<T> {

        public void bindView(T item, View view);

    }

    private class AdapterBuilderAdapter extends BaseAdapter {

        private final DataSource<T> mDataSource;

        private AdapterBuilderAdapter(DataSource<T> dataSource) {
            mDataSource = checkNotNull(dataSource);
        }

        @Override
        public int getCount() {
            return mDataSource.size();
        }

        @Override
        public T getItem(int position) {
            return mDataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mDataSource.getId(position);
        }

        /**
         * Reuses convertView when the list hands one back, so only new rows are inflated;
         * inflating against the parent with attachToRoot false keeps the layout's params without
         * adding the row twice. The binder must overwrite every field, since a reused view still
         * holds the previous item's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(mItemLayout, parent, false);
            }
            final T item = getItem(position);
            mBinder.bindView(item, convertView);
            return convertView;
        }

    }

    private static class ListDataSource<T> implements DataSource<T> {

        private final List<T> mList;

        private ListDataSource(List<T> list) {
            mList = checkNotNull(list);
        }

        @Override
        public int size() {
            return mList.size();
        }

        @Override
        public T get(int position) {
            return mList.get(position);
        }

        /**
         * Ids are row positions, so the item at index 3 has id 3, and ids shift when the list
         * changes.
         */
        @Override
        public long getId(int position) {
            return position;
        }

    }

    /**
     * An Activity supplies its own inflater; any other context falls back to the system inflater
     * service.
     */
    private static LayoutInflater getLayoutInflaterFromContext(Context context) {
        return (context instanceof Activity) ? ((Activity) context).getLayoutInflater() : (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

}
