/*
 * Builds a flat list of categories from JSON carrying parent ids and checks the tree CategoryRoot
 * makes from it. Categories with a null parent become roots, each child is nested under its
 * parent, and one whose parent id matches no category is left out. Siblings come back in the
 * reverse of their JSON order, both among the roots and among children.
 */
package com.jalvafen.android.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

// The app's own Application is not needed by these classes.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CategoryRootTest {

    private static String category(int id, String title, String parent) {
        // The parent is spliced in unquoted, so "null" becomes a JSON null and digits become a
        // number.
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"description\":\"\",\"parent_id\":" + parent
                + ",\"created_at\":\"2015-01-01\",\"updated_at\":\"2015-01-01\"}";
    }

    @Test
    public void treeIsBuiltFromParentIdsLeavesFirstAndOrphansDropped() throws Exception {
        Category[] flat = Category.getCategoryFromJSON(new JSONArray("["
                + category(1, "Clothes", "null") + ","
                + category(2, "Shoes", "1") + ","
                + category(3, "Bags", "1") + ","
                + category(4, "Boots", "2") + ","
                + category(5, "Lost", "99") + ","
                + category(6, "Food", "null") + "]"));

        ArrayList<Category> roots = CategoryRoot.getInstance(flat).getRootTree();

        assertEquals(2, roots.size());
        // Food comes last in the JSON but first among the roots; Bags likewise comes before Shoes.
        assertEquals("Food", roots.get(0).getTitle());
        Category clothes = roots.get(1);
        assertEquals("Clothes", clothes.getTitle());
        assertEquals(2, clothes.getSubCategory().size());
        assertEquals("Bags", clothes.getSubCategory().get(0).getTitle());
        Category shoes = clothes.getSubCategory().get(1);
        assertEquals("Shoes", shoes.getTitle());
        assertEquals(1, shoes.getSubCategory().size());
        assertEquals("Boots", shoes.getSubCategory().get(0).getTitle());
        // getTree(2) must give the same children as category 2's own subcategory list, from an
        // instance fetched again for the same array.
        assertEquals(shoes.getSubCategory(), CategoryRoot.getInstance(flat).getTree(2));
    }
}
