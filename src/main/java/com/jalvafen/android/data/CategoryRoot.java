/*
 * Turns a flat array of categories into a tree by parent id and puts leaves ahead of branches at
 * each level. It can also prune the tree down to branches that hold given ids, or hide categories
 * by search text and FilterData. The tree lives in the Category objects' own child lists: every
 * build clears them all and links children again, so lists returned by an earlier call change when
 * any tree method runs again.
 */
package com.jalvafen.android.data;

import com.jalvafen.android.comparators.CategoryComparator;

import java.util.ArrayList;
import java.util.Collections;

public class CategoryRoot {

	/**
	 * Held as given; building a tree changes the child lists of these caller-owned categories.
	 */
	private Category[] mOriginalItems = null;
	private ArrayList<Integer> mFilterIds = null;
	private ArrayList<Category> mRootItems = null;

	private CategoryRoot(Category[] items, ArrayList<Integer> filterIds) {
		this.mOriginalItems = items;
		this.mFilterIds = filterIds;
	}

	public static CategoryRoot getInstance(Category[] items) {
		return getInstance(items, null);
	}

	public static CategoryRoot getInstance(Category[] items,
			ArrayList<Integer> ids) {
		return new CategoryRoot(items, ids);
	}

	/**
	 * Rebuilds on each call and replaces the previous root list. Pruning runs after sorting and
	 * only removes nodes, so the order holds.
	 */
	public ArrayList<Category> getRootTree() {
		resetAllParents();
		this.mRootItems = new ArrayList<Category>();
		buildCategoryTree(mOriginalItems, null, 0, this.mRootItems);
		rearrangeNodes(this.mRootItems);
		if (this.mFilterIds != null && this.mFilterIds.size() > 0)
			removeNotParentNodes(this.mRootItems, this.mFilterIds);
		return this.mRootItems;
	}

	/**
	 * Same steps, with search and filter applied while children are linked.
	 */
	public ArrayList<Category> getRootTree(String searchText, FilterData filter) {
		resetAllParents();
		this.mRootItems = new ArrayList<Category>();
		buildCategoryTree(mOriginalItems, null, 0, searchText, filter,
				this.mRootItems);
		rearrangeNodes(this.mRootItems);
		if (this.mFilterIds != null && this.mFilterIds.size() > 0)
			removeNotParentNodes(this.mRootItems, this.mFilterIds);
		return this.mRootItems;
	}

	/**
	 * Returns the child list of the first category with that id, found depth first. If no category
	 * has that id, it returns the root list itself; for example, getTree(0) gives the roots when
	 * no category has id 0.
	 */
	public ArrayList<Category> getTree(int parentId) {
		ArrayList<Category> result = getRootTree();

		if (result != null) {
			Category item = findParent(result, parentId);
			if (item != null) {
				result = item.getSubCategory();
			}
		}
		return result;
	}

	/**
	 * Builds the unfiltered tree and picks the level as getTree(parentId) does, then filters only
	 * that level and its direct children in place.
	 */
	public ArrayList<Category> getTree(int parentId, String searchText,
			FilterData filter) {

		ArrayList<Category> result = getRootTree();

		Category item = findParent(result, parentId);
		if (item != null) {
			result = item.getSubCategory();
		}
		applyFilter(result, searchText, filter);
		return result;
	}

	/**
	 * A child is dropped when it fails the search or the filter. A parent is kept if any child
	 * passes, and is tested itself only when none pass. With search "tea", where only Tea's text
	 * holds it, parent "Drinks" with "Tea" and "Coffee" loses Coffee and keeps Tea and itself.
	 * Grandchildren are not examined.
	 */
	private void applyFilter(ArrayList<Category> items, String searchText,
			FilterData filter) {
		if (items != null) {
			ArrayList<Category> deleteItems = new ArrayList<Category>();
			for (Category item : items) {
				if (item.getSubCategory() != null
						&& item.getSubCategory().size() > 0) {

					boolean satisfy = false;
					for (Category subItem : item.getSubCategory()) {

						boolean needDelete = false;
						if (searchText != null) {
							if (!isSatisfySearch(subItem, searchText))
								needDelete = true;
							else
								needDelete = false;
						}

						if (!needDelete && filter != null) {
							if (!filter.isCategorySatisfy(subItem))
								needDelete = true;
							else
								needDelete = false;
						}

						if (needDelete) {
							if (!deleteItems.contains(subItem))
								deleteItems.add(subItem);
						} else {
							satisfy = true;
						}
					}

					if (!satisfy) {
						boolean needDelete = false;
						if (searchText != null) {
							if (!isSatisfySearch(item, searchText))
								needDelete = true;
							else
								needDelete = false;
						}

						if (!needDelete && filter != null) {
							if (!filter.isCategorySatisfy(item))
								needDelete = true;
							else
								needDelete = false;
						}
						if (needDelete && !deleteItems.contains(item))
							deleteItems.add(item);
					}

				} else {
					boolean needDelete = false;
					if (searchText != null) {
						if (!isSatisfySearch(item, searchText))
							needDelete = true;
						else
							needDelete = false;
					}

					if (!needDelete && filter != null) {
						if (!filter.isCategorySatisfy(item))
							needDelete = true;
						else
							needDelete = false;
					}

					if (needDelete && !deleteItems.contains(item))
						deleteItems.add(item);
				}
			}

			// Removal waits until after the loop, because removing from a list while iterating it
			// throws ConcurrentModificationException. Dropped children are also removed from every
			// remaining parent on this level.
			if (deleteItems != null && deleteItems.size() > 0) {
				for (Category deleteItem : deleteItems) {
					if (items.contains(deleteItem)) {
						items.remove(deleteItem);
					}
				}

				for (Category item : items) {
					if (item.getSubCategory() != null
							&& item.getSubCategory().size() > 0) {
						for (Category deleteItem : deleteItems) {
							if (item.getSubCategory().contains(deleteItem))
								item.getSubCategory().remove(deleteItem);
						}
					}
				}
			}
		}
	}

	private Category findParent(ArrayList<Category> items, int parentId) {
		Category result = null;
		if (items != null && items.size() > 0) {
			for (Category item : items) {
				if (item.getId() == parentId) {
					result = item;
					break;
				} else {
					if (item.getSubCategory() != null
							&& item.getSubCategory().size() > 0) {
						result = findParent(item.getSubCategory(), parentId);
						if (result != null) {
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Searches the flat input, so it finds categories that filters or pruning left out of the
	 * tree.
	 */
	public Category getCategory(int parentId) {
		Category result = null;
		if (mOriginalItems != null && mOriginalItems.length > 0) {
			for (Category item : mOriginalItems) {
				if (item.getId() == parentId) {
					result = item;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * If any item on a level has children, the level's leaves are sorted with CategoryComparator
	 * and moved to the front in that order, with parents behind them in their old order. For
	 * example, [A with children, L2, L1] becomes [L1, L2, A] if L1 sorts first. A level of leaves
	 * only keeps its input order. Child levels are handled the same way.
	 */
	private void rearrangeNodes(ArrayList<Category> items) {
		if (items != null && items.size() > 0) {
			if (isItemsHaveSubItems(items)) {
				ArrayList<Category> rearrangeItems = new ArrayList<Category>();
				for (Category item : items) {
					if (item.getSubCategory() == null
							|| item.getSubCategory().size() == 0)
						rearrangeItems.add(item);
				}
				Collections.sort(rearrangeItems, new CategoryComparator());

				for (Category item : rearrangeItems) {
					if (item.getSubCategory() == null
							|| item.getSubCategory().size() == 0) {
						items.remove(item);
						items.add(rearrangeItems.indexOf(item), item);
					}
				}
			}
			for (Category item : items) {
				if (item.getSubCategory() != null
						&& item.getSubCategory().size() > 0) {
					rearrangeNodes(item.getSubCategory());
				}
			}
		}
	}

	/**
	 * An item whose id is listed is kept; any other item stays only if it still has children after
	 * its subtree is pruned, so an unlisted leaf is always removed. With ids [7] and the chain 1 →
	 * 3 → 7, 7 stays, so 3 and 1 each keep a child and stay.
	 */
	private void removeNotParentNodes(ArrayList<Category> items,
			ArrayList<Integer> ids) {
		if (items != null && items.size() > 0) {
			ArrayList<Category> itemsForDelete = new ArrayList<Category>();
			for (Category item : items) {

				for (Integer idItem : ids) {
					if (item.getId() == idItem) {
						if (itemsForDelete.contains(item))
							itemsForDelete.remove(item);
						break;
					} else {
						if (item.getSubCategory() != null
								&& item.getSubCategory().size() > 0) {
							removeNotParentNodes(item.getSubCategory(), ids);
							if (item.getSubCategory().size() == 0) {
								if (!itemsForDelete.contains(item))
									itemsForDelete.add(item);
							} else {
								if (itemsForDelete.contains(item))
									itemsForDelete.remove(item);
							}
						} else {
							if (!itemsForDelete.contains(item))
								itemsForDelete.add(item);
						}
					}
				}
			}

			for (Category deleteItem : itemsForDelete) {
				items.remove(deleteItem);
			}
		}
	}

	private boolean isItemsHaveSubItems(ArrayList<Category> items) {
		boolean result = false;
		if (items != null) {
			for (Category item : items) {
				if (item.getSubCategory() != null
						&& item.getSubCategory().size() > 0) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private void buildCategoryTree(Category[] items, Category subItem,
			int parentId, ArrayList<Category> tree) {
		buildCategoryTree(items, subItem, parentId, null, null, tree);
	}

	/**
	 * When subItem is null, roots with the given parentId go into tree, and every other item is
	 * attached under its own parent; with a search text or filter, only the items that pass them.
	 * Items whose parent is absent from the array are left out.
	 */
	private void buildCategoryTree(Category[] items, Category subItem,
			int parentId, String searchText, FilterData filter,
			ArrayList<Category> tree) {

		if (items != null) {
			for (Category item : items) {
				if (subItem == null) {
					if (item.getParentId() == parentId) {

						boolean needAdd = true;
						if (searchText != null)
							needAdd = isSatisfySearch(item, searchText);
						if (needAdd && filter != null)
							needAdd = filter.isCategorySatisfy(item);

						// A root that fails is left out, yet its children are still linked under
						// it. With search "piz", a root "Food" whose text lacks it hides its
						// matching child "Pizza".
						if (needAdd)
							tree.add(item);

					} else {
						// Each non-root item scans the whole array for its parent, so a build
						// takes time quadratic in the item count.
						buildCategoryTree(items, item, parentId, searchText, filter, tree);
					}
				} else {
					if (subItem.getParentId() == item.getId()) {

						boolean needAdd = true;
						if (searchText != null)
							needAdd = isSatisfySearch(subItem, searchText);
						if (needAdd && filter != null)
							needAdd = filter.isCategorySatisfy(subItem);

						if (needAdd) {
							if (!item.getSubCategory().contains(subItem))
								item.getSubCategory().add(subItem);
						} else {
							if (item.getSubCategory().contains(subItem))
								item.getSubCategory().remove(subItem);
						}

					}
				}
			}
		}
	}

	/**
	 * Case-insensitive substring match on title or description, using the default locale. Null or
	 * empty text matches nothing, so passing "" instead of null drops every item. Title and
	 * description must be non-null.
	 */
	private boolean isSatisfySearch(Category category, String value) {
		boolean result = false;
		if (category != null && value != null && !value.isEmpty()) {
			String s = value.toLowerCase();
			if (category.getTitle().toLowerCase().contains(s)
					|| category.getDescription().toLowerCase().contains(s))
				result = true;
		}
		return result;
	}

	/**
	 * Clearing every child list first keeps links from an earlier build, such as to a parent
	 * changed by setParentId, out of the new tree.
	 */
	private void resetAllParents() {
		if (mOriginalItems != null && mOriginalItems.length > 0) {
			for (Category item : mOriginalItems) {
				item.getSubCategory().clear();
			}
		}
	}
}
