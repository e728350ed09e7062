/*
 * Holds one region that events take place in, read from JSON by Jackson and stored by ORMLite in
 * the region table, with the feed's ID as primary key and unknown keys skipped. Title and name are
 * indexed columns. Event.Region join rows keep only a region ID from the feed.
 */
package au.jalverix.winesa.wine365.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An entity that wine events take place in.
 */
@SuppressWarnings("JavaDoc")
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = Region.TABLE)
public class Region {

    public static final String TABLE = "region";
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String NAME = "name";

    @DatabaseField(columnName = ID, id = true)
    @JsonProperty("ID")
    private int mId;

    @DatabaseField(columnName = TITLE, index = true)
    @JsonProperty("title")
    private String mTitle;

    @DatabaseField(columnName = NAME, index = true)
    @JsonProperty("name")
    private String mName;

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getName() {
        return mName;
    }

}
