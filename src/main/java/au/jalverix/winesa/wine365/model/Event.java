/*
 * Holds one wine event, filled from the JSON feed by Jackson and stored by ORMLite in the event
 * table, with unknown JSON keys ignored. Region and Category inside this class are join rows
 * linking an event to region and category IDs; each points back to its event through a
 * JsonBackReference named to match the managed reference on the list field. Image, thumbnail and
 * recurrence live in their own tables: foreignAutoCreate inserts them along with the event and
 * foreignAutoRefresh loads them when the event is read.
 */
package au.jalverix.winesa.wine365.model;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Collections;

import org.joda.time.DateTime;

@SuppressWarnings("JavaDoc")
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = Event.TABLE)
public class Event {

    public static final String TABLE = "event";
    public static final String ID = "id";
    public static final String AUTHOR = "author";
    public static final String PUBLISHED_DATE = "published_date";
    public static final String MODIFIED_DATE = "modified_date";
    public static final String TITLE = "title";
    public static final String NAME = "name";
    public static final String EXCERPT = "excerpt";
    public static final String DESCRIPTION = "description";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String ALL_DAY = "all_day";
    public static final String VENUE = "venue";
    public static final String COUNTRY = "country";
    public static final String ADDRESS = "address";
    public static final String CITY = "city";
    public static final String PROVINCE = "province";
    public static final String POSTAL_CODE = "postal_code";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String CONTACT_NAME = "contact_name";
    public static final String CONTACT_PHONE = "contact_phone";
    public static final String CONTACT_EMAIL = "contact_email";
    public static final String WEBSITE_URI = "website_uri";
    public static final String FACEBOOK_EVENT_PAGE_URI = "facebook_event_page_uri";
    public static final String COST = "cost";
    public static final String CATEGORIES = "categories";
    public static final String REGIONS = "regions";
    public static final String IMAGE = "image";
    public static final String THUMBNAIL = "thumbnail";
    public static final String RECURRENCE = "recurrence";

    /**
     * Primary key taken from the feed's ID rather than generated, unlike Image and Recurrence.
     */
    @DatabaseField(columnName = ID, id = true)
    @JsonProperty("ID")
    private int mId;

    @DatabaseField(columnName = AUTHOR)
    @JsonProperty("author")
    private int mAuthor;

    @DatabaseField(columnName = PUBLISHED_DATE)
    @JsonProperty("published")
    private DateTime mPublishedDate;

    @DatabaseField(columnName = MODIFIED_DATE)
    @JsonProperty("modified")
    private DateTime mModifiedDate;

    @DatabaseField(columnName = TITLE, index = true)
    @JsonProperty("title")
    private String mTitle;

    @DatabaseField(columnName = NAME, index = true)
    @JsonProperty("name")
    private String mName;

    @DatabaseField(columnName = EXCERPT)
    @JsonProperty("excerpt")
    private String mExcerpt;

    @DatabaseField(columnName = DESCRIPTION)
    @JsonProperty("description")
    private String mDescription;

    @DatabaseField(columnName = START_DATE)
    @JsonProperty("start")
    private DateTime mStartDate;

    @DatabaseField(columnName = END_DATE)
    @JsonProperty("end")
    private DateTime mEndDate;

    @DatabaseField(columnName = ALL_DAY)
    @JsonProperty("allday")
    private boolean mAllDay;

    @DatabaseField(columnName = VENUE)
    @JsonProperty("venue")
    private String mVenue;

    @DatabaseField(columnName = COUNTRY)
    @JsonProperty("country")
    private String mCountry;

    @DatabaseField(columnName = ADDRESS)
    @JsonProperty("address")
    private String mAddress;

    @DatabaseField(columnName = CITY)
    @JsonProperty("city")
    private String mCity;

    @DatabaseField(columnName = PROVINCE)
    @JsonProperty("province")
    private String mProvince;

    @DatabaseField(columnName = POSTAL_CODE)
    @JsonProperty("postal_code")
    private String mPostcode;

    /**
     * Primitive doubles, so a coordinate absent from the feed stays 0.0; EventOverlay treats 0.0
     * in either coordinate as no location and leaves such events off the map.
     */
    @DatabaseField(columnName = LATITUDE)
    @JsonProperty("latitude")
    private double mLatitude;

    @DatabaseField(columnName = LONGITUDE)
    @JsonProperty("longitude")
    private double mLongitude;

    @DatabaseField(columnName = CONTACT_NAME)
    @JsonProperty("contact_name")
    private String mContactName;

    @DatabaseField(columnName = CONTACT_PHONE)
    @JsonProperty("contact_phone")
    private String mContactPhone;

    @DatabaseField(columnName = CONTACT_EMAIL)
    @JsonProperty("contact_email")
    private String mContactEmail;

    @DatabaseField(columnName = WEBSITE_URI)
    @JsonProperty("website")
    private Uri mWebsiteUri;

    @DatabaseField(columnName = FACEBOOK_EVENT_PAGE_URI)
    @JsonProperty("facebook_event_page")
    private Uri mFacebookEventPageUri;

    @DatabaseField(columnName = COST)
    @JsonProperty("cost")
    private String mCost;

    /**
     * Holds Event.Category join rows, not the top-level Category type, because the nested class
     * shadows that name here. Starts as an empty list so the getter returns a collection when the
     * feed omits the key.
     */
    @ForeignCollectionField(columnName = CATEGORIES)
    @JsonProperty("categories")
    @JsonManagedReference(CATEGORIES)
    private Collection<Category> mCategories = Collections.emptyList();

    /**
     * Likewise holds Event.Region join rows carrying region IDs, not full Region records.
     */
    @ForeignCollectionField(columnName = REGIONS)
    @JsonProperty("regions")
    @JsonManagedReference(REGIONS)
    private Collection<Region> mRegions = Collections.emptyList();

    /**
     * The event column keeps the image row's generated id, not the image data itself.
     */
    @DatabaseField(columnName = IMAGE, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    @JsonProperty("image")
    private Image mImage;

    /**
     * EventOverlay reads this for the popup thumbnail; when it is null the popup hides its image
     * view.
     */
    @DatabaseField(columnName = THUMBNAIL, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    @JsonProperty("thumbnail")
    private Image mThumbnail;

    @DatabaseField(columnName = RECURRENCE, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    @JsonProperty("recurrence")
    private Recurrence mRecurrence;

    public int getId() {
        return mId;
    }

    public int getAuthor() {
        return mAuthor;
    }

    public DateTime getPublishedDate() {
        return mPublishedDate;
    }

    public DateTime getModifiedDate() {
        return mModifiedDate;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getName() {
        return mName;
    }

    public String getExcerpt() {
        return mExcerpt;
    }

    public String getDescription() {
        return mDescription;
    }

    public DateTime getStartDate() {
        return mStartDate;
    }

    public DateTime getEndDate() {
        return mEndDate;
    }

    public boolean isAllDay() {
        return mAllDay;
    }

    public String getVenue() {
        return mVenue;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getCity() {
        return mCity;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getPostcode() {
        return mPostcode;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getContactName() {
        return mContactName;
    }

    public String getContactPhone() {
        return mContactPhone;
    }

    public String getContactEmail() {
        return mContactEmail;
    }

    public Uri getWebsiteUri() {
        return mWebsiteUri;
    }

    public Uri getFacebookEventPageUri() {
        return mFacebookEventPageUri;
    }

    public String getCost() {
        return mCost;
    }

    public Collection<Category> getCategories() {
        return mCategories;
    }

    public Collection<Region> getRegions() {
        return mRegions;
    }

    public Image getImage() {
        return mImage;
    }

    public Image getThumbnail() {
        return mThumbnail;
    }

    public Recurrence getRecurrence() {
        return mRecurrence;
    }

    /**
     * Returns the name, or null when the feed had none.
     */
    @Override
    public String toString() {
        return mName;
    }

    /**
     * Join row for the event_region table, not the top-level Region; the event and region ID
     * together are unique, so one region links to an event at most once.
     */
    @DatabaseTable(tableName = Region.TABLE)
    public static class Region {

        public static final String TABLE = "event_region";
        public static final String EVENT_ID = "event_id";
        public static final String REGION_ID = "region_id";

        /**
         * Jackson fills this with the enclosing event while reading the regions array, because of
         * the back reference paired with the list field.
         */
        @DatabaseField(columnName = EVENT_ID, foreign = true, uniqueCombo = true)
        @JsonBackReference(REGIONS)
        private Event mEvent;

        /**
         * The ID of one entry in the feed's regions array; only the ID is kept.
         */
        @DatabaseField(columnName = REGION_ID, uniqueCombo = true)
        @JsonProperty("ID")
        private int mRegionId;

        public int getRegionId() {
            return mRegionId;
        }

    }

    /**
     * Join row for event_category, built the same way as Region above; the event and category ID
     * pair is unique.
     */
    @DatabaseTable(tableName = Category.TABLE)
    public static class Category {

        public static final String TABLE = "event_category";
        public static final String EVENT_ID = "event_id";
        public static final String CATEGORY_ID = "category_id";

        @DatabaseField(columnName = EVENT_ID, foreign = true, uniqueCombo = true)
        @JsonBackReference(CATEGORIES)
        private Event mEvent;

        @DatabaseField(columnName = CATEGORY_ID, uniqueCombo = true)
        @JsonProperty("ID")
        private int mCategoryId;

        public int getCategoryId() {
            return mCategoryId;
        }

    }

    /**
     * Recurrence of an event: rule holds the feed's rrule text and readable its human-readable
     * form.
     */
    @DatabaseTable(tableName = Recurrence.TABLE)
    public static class Recurrence {

        public static final String TABLE = "recurrence";
        public static final String ID = "id";
        public static final String RULE = "rule";
        public static final String READABLE = "readable";

        /**
         * Database-generated, since the feed supplies no id for a recurrence.
         */
        @DatabaseField(columnName = ID, generatedId = true)
        private int mId;

        @DatabaseField(columnName = RULE)
        @JsonProperty("rrule")
        private String mRule;

        @DatabaseField(columnName = READABLE)
        @JsonProperty("readable")
        private String mReadable;

        public String getRule() {
            return mRule;
        }

        public String getReadable() {
            return mReadable;
        }

        /**
         * Returns the readable form, or null when unset.
         */
        @Override
        public String toString() {
            return mReadable;
        }

    }

    /**
     * Image reference with its pixel size and crop flag; rows get database-generated ids.
     */
    @DatabaseTable(tableName = Image.TABLE)
    public static class Image {

        public static final String TABLE = "image";
        public static final String ID = "id";
        public static final String URI = "uri";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String CROPPED = "cropped";

        @DatabaseField(columnName = ID, generatedId = true)
        private int mId;

        @DatabaseField(columnName = URI)
        @JsonProperty("url")
        private Uri mUri;

        @DatabaseField(columnName = WIDTH)
        @JsonProperty("width")
        private int mWidth;

        @DatabaseField(columnName = HEIGHT)
        @JsonProperty("height")
        private int mHeight;

        /**
         * EventOverlay uses this to pick CENTER_CROP for cropped images and FIT_CENTER otherwise.
         */
        @DatabaseField(columnName = CROPPED)
        @JsonProperty("cropped")
        private boolean mCropped;

        public Uri getUri() {
            return mUri;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public boolean isCropped() {
            return mCropped;
        }

    }

}
