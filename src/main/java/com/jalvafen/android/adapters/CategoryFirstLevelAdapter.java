package com.jalvafen.android.adapters;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.comparators.CategoryComparator;
import com.jalvafen.android.data.Category;
import com.jalvafen.android.data.CategoryRoot;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.interfaces.FilterAction;
import com.jalvafen.android.interfaces.ListShownProvider;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 
 * 
 * Adaptador para el primer nivel del listado jerárquico de categorias.
 * 
 * 
 */
public class CategoryFirstLevelAdapter extends BaseAdapter implements
		FilterAction {

	/**
	 * Recurso con el layout de cada elemento.
	 */
	private static final int RESOURCE_ID = R.layout.item_category_header;

	/**
	 * Referencia a los items que se muestran.
	 */
	private ArrayList<Category> mItems;

	/**
	 * Referencia al objeto que contiene todas las categorias.
	 */
	private CategoryRoot mCategoryRoot = null;

	/**
	 * Referencia al Fragment que contiene el adaptador.
	 */
	private Fragment mFragment;

	/**
	 * Listener para actualizar estado de la vista.
	 */
	private ListShownProvider mListShownProvider;

	/**
	 * Constructor de la clase.
	 * 
	 * @param fragment
	 *            Fragment donde se visualiza el listado.
	 */
	public CategoryFirstLevelAdapter(Fragment fragment) {
		mFragment = fragment;
		// Only a fragment that implements ListShownProvider gets the loading toggles and the
		// completion callback; any other fragment just gets the list refreshed.
		if (mFragment instanceof ListShownProvider) {
			mListShownProvider = (ListShownProvider) mFragment;
		}
	}

	/**
	 * Fija la lista de categorías que deben mostrarse.
	 * 
	 * @param categoryRoot
	 *            Referencia al objeto que contiene todas las categorias.
	 */
	public void setCategories(CategoryRoot categoryRoot) {
		mCategoryRoot = categoryRoot;
		// The reload is posted, so the old items stay on screen until onPostExecute rebuilds them
		// and calls notifyDataSetChanged.
		updateItems(null, null);
	}

	@Override
	public void applyFilter(String textFilter, FilterData filterData) {
		updateItems(textFilter, filterData);
	}

	@Override
	public void cancelFilter() {
		updateItems(null, null);
	}

	/**
	 * Obtiene la lista de items mostrados.
	 * 
	 * @return The ArrayList<Category> object.
	 */
	public final ArrayList<Category> getCategories() {
		return mItems;
	}

	@Override
	public int getCount() {
		// mItems stays null until the first load assigns it, so the list reports zero
		// rows until then.
		return (mItems != null) ? mItems.size() : 0;
	}

	@Override
	public Category getItem(int position) {
		return (mItems != null) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes whenever a filter reorders or shrinks the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recupera el item que debe mostrarse.
		Category rec = getItem(position);

		ViewHolder viewHolder;
		if (convertView == null) {

			// Obtiene la referencia a los subcomponentes de la vista de un item
			// especifico.
			viewHolder = new ViewHolder();
			// Inflating with attachToRoot false applies the parent's layout params; the list
			// itself adds the row.
			convertView = LayoutInflater.from(mFragment.getActivity()).inflate(
					RESOURCE_ID, parent, false);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.category_header);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(rec.getTitle());
		return convertView;
	}

	/**
	 * Actualiza el listado de categorias, aplicando filtros si fueron
	 * indicados. No se aplican filtros si ambos son null.
	 * 
	 * @param textFilter
	 *            Cadena con la descripcion a filtrar.
	 * @param filterData
	 *            Objeto con el resto de filtros.
	 */
	private void updateItems(final String textFilter,
			final FilterData filterData) {

		// Recupera las categorias e indica que se termino de actualizar el
		// listado.
		if (mListShownProvider != null) {
			mListShownProvider.setListShown(false);
		}
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			protected void onPostExecute(Void v) {
				// The tree is rebuilt here, on the main thread, because the shown list and the
				// categories' child lists must not change while the list reads them.
				CategoryRoot root = mCategoryRoot;
				if (root != null) {
					if (textFilter == null && filterData == null) {
						mItems = root.getRootTree();
					} else {
						mItems = root.getRootTree(textFilter, filterData);
						if (filterData != null && mItems != null) {
							// The list is sorted only when filterData is given; a text-only filter
							// keeps the order getRootTree returns.
							Collections.sort(mItems, new CategoryComparator(
									filterData.getFilterSort()));
						}
					}
				}
				notifyDataSetChanged();
				if (mListShownProvider != null) {
					mListShownProvider.setListShown(true);
					// This fires after every reload, including applyFilter and cancelFilter, not
					// only the first load.
					mListShownProvider.onDownloadCompleted();
				}
			};

		}.execute();
	}

	/**
	 * Helper class de performance para mantener referencia a los
	 * subcomponentes de la vista de un objeto.
	 */
	private static class ViewHolder {

		/**
		 * Referencia al componente que muestra el nombre.
		 */
		TextView name;

	}

}
