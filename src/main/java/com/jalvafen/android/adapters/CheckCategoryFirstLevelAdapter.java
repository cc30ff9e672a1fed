package com.jalvafen.android.adapters;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
 * Adaptador para el primer nivel del listado jerárquico de categorias con
 * capacidad de seleccionar items.
 * 
 * 
 */
public class CheckCategoryFirstLevelAdapter extends BaseAdapter implements
		FilterAction {

	/**
	 * Recurso con el layout de cada elemento.
	 */
	private static final int RESOURCE_ID = R.layout.item_check_category_header;

	/**
	 * Referencia a los items que se muestran.
	 */
	private ArrayList<Category> mItems;

	/**
	 * Referencia a los items seleccionados.
	 */
	private ArrayList<Category> mCheckedItems;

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
	 * Listener para actualizar la selección del item en el fragment actual.
	 */
	private CheckCategoryListener mListener;

	/**
	 * Callback interface a traves de la cual el adaptador actualiza la
	 * información de la seleccion de un elemento en el componente que lo
	 * contiene.
	 */
	public interface CheckCategoryListener {
		public void onCategoryChecked(Category category, boolean checked);
	}

	/**
	 * Constructor de la clase.
	 * 
	 * @param fragment
	 *            Fragment donde se visualiza el listado.
	 * @param listener
	 *            Listener para actualizar la selección del item en el fragment
	 *            actual.
	 */
	public CheckCategoryFirstLevelAdapter(Fragment fragment,
			CheckCategoryListener listener) {
		mFragment = fragment;
		if (mFragment instanceof ListShownProvider) {
			mListShownProvider = (ListShownProvider) mFragment;
		}
		mItems = new ArrayList<Category>();
		// Selected rows are kept as Category objects and matched with contains, so the match
		// depends on Category equality.
		mCheckedItems = new ArrayList<Category>();
		mListener = listener;
	}

	/**
	 * Fija la lista de categorías que deben mostrarse.
	 * 
	 * @param categoryRoot
	 *            Referencia al objeto que contiene todas las categorias.
	 * @param checkedCategories
	 *            Lista de identificadores de las categorias seleccionadas.
	 */
	public void setCategories(CategoryRoot categoryRoot,
			ArrayList<Integer> checkedCategories) {
		mCategoryRoot = categoryRoot;
		updateItems(null, null, checkedCategories);
	}

	/**
	 * Fija la lista de categorías que deben mostrarse.
	 * 
	 * @param categoryRoot
	 *            Referencia al objeto que contiene todas las categorias.
	 */
	public void setCategories(CategoryRoot categoryRoot) {
		// An empty id list means nothing is preselected.
		setCategories(categoryRoot, new ArrayList<Integer>());
	}

	@Override
	public void applyFilter(String textFilter, FilterData filterData) {
		// Every filter change and cancel passes no ids, so the checked items are kept.
		updateItems(textFilter, filterData, null);
	}

	@Override
	public void cancelFilter() {
		updateItems(null, null, null);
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
		return (mItems != null) ? mItems.size() : 0;
	}

	@Override
	public Category getItem(int position) {
		return (mItems != null) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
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
			convertView = LayoutInflater.from(mFragment.getActivity()).inflate(
					RESOURCE_ID, parent, false);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.category_header);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.category_check);

			// Listener para actualizar los items seleccionados.
			viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The checkbox tag is set to the holder right after this listener is attached;
					// the guard skips a click that arrives with no tag.
					if (v != null && v.getTag() != null
							&& v instanceof CompoundButton) {
						CompoundButton buttonView = (CompoundButton) v;
						ViewHolder holder = (ViewHolder) v.getTag();
						if (buttonView.isChecked()) {
							// The contains check keeps a category from being added twice.
							if (!mCheckedItems.contains(holder.item)) {
								mCheckedItems.add(holder.item);
							}
						} else {
							if (mCheckedItems.contains(holder.item)) {
								mCheckedItems.remove(holder.item);
							}
						}

						// Avisa al fragment la categoria marcada o desmarcada.
						if (mListener != null) {
							// The listener is called after mCheckedItems already reflects the new
							// state.
							mListener.onCategoryChecked(holder.item,
									buttonView.isChecked());
						}
					}
				}
			});

			convertView.setTag(viewHolder);
			// The checkbox carries the holder rather than the item, so a recycled row's click
			// reports whatever item was bound last.
			viewHolder.checkBox.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// This is reassigned on every bind, so the click handler never uses the item from the
		// row's previous use.
		viewHolder.item = rec;
		viewHolder.name.setText(rec.getTitle());

		// The state is set both ways because reused rows keep the old check. setChecked does not
		// fire the OnClickListener, so binding never reaches mListener.
		if (mCheckedItems.contains(rec)) {
			viewHolder.checkBox.setChecked(true);
		} else {
			viewHolder.checkBox.setChecked(false);
		}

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
	 * @param checkedCategories
	 *            Lista de identificadores de las categorias seleccionadas; null
	 *            mantiene la selección actual.
	 */
	private void updateItems(final String textFilter,
			final FilterData filterData,
			final ArrayList<Integer> checkedCategories) {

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
				// The tree and the checks are rebuilt here, on the main thread, because the list
				// reads them and a checkbox click changes mCheckedItems. Without ids the current
				// checks are kept.
				// Quita los items checkeados al recuperar categorias.
				if (checkedCategories != null) {
					mCheckedItems.clear();
				}

				CategoryRoot root = mCategoryRoot;
				if (root != null) {
					if (textFilter == null && filterData == null) {
						mItems = root.getRootTree();
					} else {
						mItems = root.getRootTree(textFilter, filterData);
						if (mItems != null && filterData != null) {
							Collections.sort(mItems, new CategoryComparator(
									filterData.getFilterSort()));
						}
					}
				}

				// Ajusta los items checkeados.
				if (mItems != null && checkedCategories != null) {
					for (Category item : mItems) {
						// Only first-level items are matched, so ids that are missing from the
						// rebuilt list are ignored. For example, ids [3, 7] with only 7 shown
						// leaves one item checked.
						if (checkedCategories.contains(item.getId())) {
							mCheckedItems.add(item);
						}
					}
				}

				notifyDataSetChanged();
				if (mListShownProvider != null) {
					mListShownProvider.setListShown(true);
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

		/**
		 * Checkbox para marcar si ya fue elegida la categoría.
		 */
		CheckBox checkBox;

		/**
		 * Referencia al item mostrado.
		 */
		Category item;

	}

}
