package it.ixtenex.exhibitions.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixtenex.exhibitions.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ExhibitionsAdapter extends CursorAdapter implements
    StickyListHeadersAdapter {

  public static enum AdapterMode {
    SORTED_BY_DATE, SORTED_BY_PROVINCE
  };

  private static final SimpleDateFormat FORMATTER_HEADER = new SimpleDateFormat(
      "MMMM yyyy");

  private static final SimpleDateFormat FORMATTER_DATE_SORT_BY_DATE = new SimpleDateFormat(
      "EEE d");
  private static final SimpleDateFormat FORMATTER_DATE_SORT_BY_PROVINCE = new SimpleDateFormat(
      "dd-MM-yy");

  private final LayoutInflater mInflater;
  private final Context mContext;

  protected int mNameIndex;
  protected int mStartDateIndex;
  protected int mEndDateIndex;
  protected int mCityIndex;
  protected int mProvinceIndex;
  protected int mNotifyIndex;
  protected LruCache<String, ForegroundColorSpan> mSpannabledCache;
  // TODO: evaluate use composite key instead create header column ?
  private int mHeaderColumnIndex;

  // AdapterMode manage sorted mode.
  private AdapterMode mAdapterMode;

  // search
  private ForegroundColorSpan mHilightTextSpan;
  private int mSearchQueryLenght;

  private boolean mSetCursorCalled = false;
  private String mSearchQuery = "";

  /**
   * Main contructor.
   * 
   * @param context
   *          to use
   */
  public ExhibitionsAdapter(Context context) {

    // Starts without a cursor; data arrives through setCursor, and the flag keeps the list
    // refreshed when the cursor content changes.
    super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);

    mInflater = LayoutInflater.from(context);
    mContext = context;

    // default SORT_BY_DATE
    mAdapterMode = AdapterMode.SORTED_BY_DATE;

    // init color for search text into list.
    mHilightTextSpan = new ForegroundColorSpan(context.getResources()
        .getColor(R.color.cyan));
  }

  @Override
  public View getHeaderView(int position, View convertView, ViewGroup parent) {

    HeaderViewHolder holder;

    Cursor c = getCursor();
    c.moveToPosition(position);

    if (convertView == null) {
      holder = new HeaderViewHolder();
      convertView = mInflater.inflate(R.layout.sticky_list_item_header, null);
      holder.text = (TextView) convertView.findViewById(R.id.text);
      convertView.setTag(holder);
    } else {
      holder = (HeaderViewHolder) convertView.getTag();
    }

    // set header text as the start month or the province
    if (mAdapterMode == AdapterMode.SORTED_BY_DATE) {
      long startDate = c.getLong(mStartDateIndex);

      // Month and year of the start date, the same string getHeaderId hashes, so the header text
      // matches its group.
      String month = FORMATTER_HEADER.format(new Date(startDate));

      holder.text.setText(month.toUpperCase());
    } else {
      String province = c.getString(mProvinceIndex);

      holder.text.setText(province.toUpperCase(Locale.getDefault()));
    }

    return convertView;
  }

  @Override
  public long getHeaderId(int position) {

    Cursor c = getCursor();
    String header;

    c.moveToPosition(position);

    // The mode is inferred from which column setAdapterMode picked, keeping ids in step with
    // getHeaderView's grouping.
    if (mHeaderColumnIndex == mStartDateIndex) {
      // header FORMATTER_HEADER
      long startDate = c.getLong(mStartDateIndex);
      header = FORMATTER_HEADER.format(new Date(startDate));
    } else {
      header = c.getString(mHeaderColumnIndex);
    }

    // Rows with equal header text share an id and thus one sticky header; e.g. two exhibitions
    // starting on 3 and 28 March of one year both map to that month's string.
    return header.hashCode();
  }

  @Override
  public Cursor swapCursor(Cursor c) {

    if (!mSetCursorCalled) {
      throw new RuntimeException("call setCursor method");
    }
    // set the indexes of the cursor columns
    mNameIndex = c.getColumnIndex("name");
    mStartDateIndex = c
        .getColumnIndex("start_date");
    mEndDateIndex = c.getColumnIndex("end_date");
    mCityIndex = c
        .getColumnIndex("city");
    mProvinceIndex = c.getColumnIndex("province");
    mNotifyIndex = c.getColumnIndex("notification");

    return super.swapCursor(c);
  }

  /**
   * This method must be used only to construct ExhibitionAdapter
   * 
   * @param c
   * @param mode
   */
  public void setCursor(Cursor c, AdapterMode mode) {
    mSetCursorCalled = true;

    // Column indexes must be read first: setAdapterMode copies mStartDateIndex or mProvinceIndex
    // into mHeaderColumnIndex.
    swapCursor(c);
    setAdapterMode(mode);
  }

  @Override
  public void bindView(View v, Context context, Cursor c) {

    // get the viewholder from v.tag
    ViewHolder holder = (ViewHolder) v.getTag();

    // getting the info from the cursor and setting it into the Views
    String name = c.getString(mNameIndex);

    // search text
    if (!TextUtils.isEmpty(mSearchQuery)) {
      // search match
      int start = name.toLowerCase().indexOf(mSearchQuery);
      int len = mSearchQueryLenght;

      // copy string into SpannableString
      SpannableString sp = new SpannableString(name);
      // hilight span into string.
      sp.setSpan(mHilightTextSpan, start, start + len,
          Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

      holder.nameTextView.setText(sp, TextView.BufferType.SPANNABLE);
    } else {
      holder.nameTextView.setText(name);
    }

    // TODO: set data text format in string.xml

    String startDateString = c.getString(mStartDateIndex);
    // Dates are stored as epoch milliseconds in text form.
    Date startDate = new Date(Long.parseLong(startDateString));
    String endDateString = c.getString(mEndDateIndex);
    Date endDate = new Date(Long.parseLong(endDateString));

    // format date.
    String startDateLongString;
    String endDateLongString;

    // date format depends of sort mode of ExhibitionAdapter.
    if (mAdapterMode == AdapterMode.SORTED_BY_PROVINCE) {
      startDateLongString = FORMATTER_DATE_SORT_BY_PROVINCE.format(startDate);
      endDateLongString = FORMATTER_DATE_SORT_BY_PROVINCE.format(endDate);
    } else {
      startDateLongString = FORMATTER_DATE_SORT_BY_DATE.format(startDate);
      endDateLongString = FORMATTER_DATE_SORT_BY_DATE.format(endDate);
    }

    // Compares the raw millisecond strings, so a single date is shown only when start and end are
    // identical instants.
    if (startDateString.equals(endDateString)) {
      holder.startDateTextView.setText(startDateLongString);
      holder.endDateTextView.setVisibility(View.GONE);
    } else {
      holder.startDateTextView.setText(startDateLongString);
      holder.endDateTextView.setText(endDateLongString);
      // recycled views may have the end date hidden
      holder.endDateTextView.setVisibility(View.VISIBLE);
    }

    // check if city or province are equals.
    String city = c.getString(mCityIndex);
    String province = c.getString(mProvinceIndex);

    if (city.equals(province)) {
      holder.placeTextView.setText(city);
    } else {
      String txtToSet = mContext.getResources().getString(
          R.string.place_text_view, city, province);

      holder.placeTextView.setText(txtToSet);

      // When sorted by province the header already names the province, so only the city is shown.
      if (mAdapterMode == AdapterMode.SORTED_BY_PROVINCE) {
        holder.placeTextView.setText(city);
      }
    }

    // notify image visible.
    int notify = c.getInt(mNotifyIndex);
    // A notification value of 1 shows the notify icon; any other value hides it, resetting
    // recycled rows.
    if (notify == 1) {
      holder.imageNotifyLayout.setVisibility(View.VISIBLE);
    } else {
      holder.imageNotifyLayout.setVisibility(View.GONE);
    }

  }

  @Override
  public View newView(Context context, Cursor c, ViewGroup parent) {

    ViewHolder holder = new ViewHolder();

    // Inflate a view as define in xml file
    View v = mInflater.inflate(R.layout.exhibition_list_item, null);

    // if you need to do anything more than retrieve the view
    // then please do it here
    holder.startDateTextView = (TextView) v
        .findViewById(R.id.startDateTextView);
    holder.endDateTextView = (TextView) v.findViewById(R.id.endDateTextView);
    holder.nameTextView = (TextView) v.findViewById(R.id.nameTextView);
    holder.placeTextView = (TextView) v.findViewById(R.id.placeTextView);
    holder.imageNotifyLayout = (LinearLayout) v
        .findViewById(R.id.container_image);

    // we hang on to retrieved views in the tag property
    v.setTag(holder);

    return v;
  }

  /**
   * @param mode
   *          the mode to set
   */
  public void setAdapterMode(AdapterMode mode) {
    Log.d("setAdapterMode", "" + mode);
    // The header column is copied now, so call this again after swapping in a cursor with
    // different column positions.
    mAdapterMode = mode;

    // set column index for header text.
    if (mode == AdapterMode.SORTED_BY_DATE) {
      mHeaderColumnIndex = mStartDateIndex;
    } else {
      mHeaderColumnIndex = mProvinceIndex;
    }
    Log.d("setAdapterMode", "" + mHeaderColumnIndex);
  }

  public void resetSearchQuery() {
    // An empty query turns highlighting off in bindView; the stored length is then ignored.
    mSearchQuery = "";
  }

  public void setSearchQuery(String searchQuery) {
    mSearchQuery = searchQuery.toLowerCase();
    // Length of the original query, used as the highlight span length in bindView.
    mSearchQueryLenght = searchQuery.length();
  }

  class ViewHolder {
    TextView nameTextView;
    TextView startDateTextView;
    TextView endDateTextView;
    TextView placeTextView;
    LinearLayout imageNotifyLayout;
  }

  class HeaderViewHolder {
    TextView text;
  }
}
