/*
 * Names shared by the provider, the CSV importer and the scheduler: the exhibitions content URI, a
 * MIME type string and the exhibition table's column names.
 */
package it.ixtenex.exhibitions.provider;

import android.net.Uri;

public class ExhibitionContract {
    /**
     * Its authority must equal ExhibitionsProvider.AUTHORITY, or resolver calls will not reach
     * that provider.
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://it.ixtenex.exhibitions.ExhibitionProvider/exhibitions");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ixtenex.exhibitions.exhibitions";

    // Column definition
    public static final String STARRED = "starred";
    /**
     * Rows holding 1 here get a reminder alarm from SchedulerIntentService.
     */
    public static final String NOTIFICATION = "notification";
    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String EDITION_NUMBER = "edition_number";
    public static final String CITY = "city";
    public static final String PROVINCE = "province";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String YEAR = "year";
    public static final String TYPE = "type";
    public static final String TARGET = "target";
    public static final String ORGANIZER = "organizer";

}
