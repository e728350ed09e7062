/*
 * Holds one category, read from the JSON feed by Jackson and saved by ORMLite in the category
 * table; the feed's ID key becomes the primary key and unknown keys are skipped. Title and name
 * are indexed columns. Inside Event the simple name Category means the nested join-row class, not
 * this one.
 */
package au.jalverix.winesa.wine365.model;

import au.jalverix.winesa.wine365.api.ColorDeserializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = Category.TABLE)
public class Category {

    public static final String TABLE = "category";
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String NAME = "name";
    public static final String COLOR = "color";

    @DatabaseField(columnName = ID, id = true)
    @JsonProperty("ID")
    private int mId;

    @DatabaseField(columnName = TITLE, index = true)
    @JsonProperty("title")
    private String mTitle;

    @DatabaseField(columnName = NAME, index = true)
    @JsonProperty("name")
    private String mName;

    /**
     * ColorDeserializer turns the feed's colour value into an Integer; it is boxed so the column
     * and getter can hold null when no colour is set.
     */
    @DatabaseField(columnName = COLOR)
    @JsonProperty("color")
    @JsonDeserialize(using = ColorDeserializer.class)
    private Integer mColor;

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getName() {
        return mName;
    }

    public Integer getColor() {
        return mColor;
    }

    /**
     * Returns the name, so wherever a category is shown through toString its name appears, or null
     * when unset.
     */
    @Override
    public String toString() {
        return mName;
    }

}
