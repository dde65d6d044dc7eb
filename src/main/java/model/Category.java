/*
 * Describes one channel category parsed from a JSON object. fromJson fills the id, names, logo and
 * sort order; position is not read from JSON and stays -1.
 */
package model;

import org.json.JSONObject;

public final class Category {
    public String name = "";
    public String englishName = "";
    public long categoryId;
    public String logo = "";
    public int position = -1;
    public int sortOrder;

    public static Category fromJson(JSONObject object) {
        Category category = new Category();
        category.categoryId = object.optLong("id");
        category.name = object.optString("name");
        category.englishName = object.optString("en_name");
        category.logo = object.optString("logo");
        category.sortOrder = object.optInt("sort");
        return category;
    }
}
