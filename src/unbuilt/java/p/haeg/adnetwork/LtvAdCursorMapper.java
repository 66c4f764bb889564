/*
 * Converts LtvAd records to and from database rows. fromCursor reads the cursor's current row by
 * column index. toContentValues writes the same fields under short column names and stores the
 * blocked triggers as JSON array text, which fromCursor parses back from column 15.
 */
package p.haeg.adnetwork;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.features.ltv.LtvAd;

import org.json.JSONArray;

public class LtvAdCursorMapper extends CursorMapper<LtvAd> {

	@Override
	@Nullable
	public LtvAd fromCursor(Cursor cursor) {
		// A null or empty cursor gives null; otherwise the caller must already have moved the
		// cursor onto a row.
		if (cursor == null || cursor.getCount() < 1) {
			return null;
		}

		LtvAd ltvAd = new LtvAd();
		// Reading starts at index 1, so column 0 is skipped, and the query's column order must
		// match these positions exactly.
		ltvAd.setPimp_id(cursor.getString(1));
		ltvAd.setImp_id(cursor.getString(2));
		ltvAd.setPadf(cursor.getInt(3));
		ltvAd.setCreative_id(cursor.getString(4));
		ltvAd.setMediation(cursor.getInt(5));
		ltvAd.setMediation_ver(cursor.getString(6));
		ltvAd.setAd_network(cursor.getInt(7));
		ltvAd.setAd_network_ver(cursor.getString(8));
		ltvAd.setAd_loaded_ts(cursor.getLong(9));
		ltvAd.setAd_display_ts(cursor.getLong(10));
		ltvAd.setAd_close_ts(cursor.getLong(11));
		ltvAd.setAd_clicks(cursor.getInt(12));
		ltvAd.setRevenue(cursor.getDouble(13));
		ltvAd.setPrecision(cursor.getString(14));
		// Column 16 is read before 15, so the return time is set even when parsing the triggers
		// fails.
		ltvAd.setReturn_time(cursor.getLong(16));
		try {
			ltvAd.setBlocked_triggers(JsonArrayParser.parse(cursor.getString(15)));
		} catch (Exception e) {
			// unreadable triggers are left unset
		}

		return ltvAd;
	}

	@NonNull
	public ContentValues toContentValues(LtvAd ltvAd) {
		ContentValues values = new ContentValues();

		// A null record yields an empty ContentValues instead of null.
		if (ltvAd == null) {
			return values;
		}

		values.put("puuid", ltvAd.getPimp_id());
		values.put("iuuid", ltvAd.getImp_id());
		values.put("padf", ltvAd.getPadf());
		values.put("cid", ltvAd.getCreative_id());
		values.put("me", ltvAd.getMediation());
		values.put("me_ver", ltvAd.getMediation_ver());
		values.put("an", ltvAd.getAd_network());
		values.put("an_ver", ltvAd.getAd_network_ver());
		values.put("lt", ltvAd.getAd_loaded_ts());
		values.put("dt", ltvAd.getAd_display_ts());
		values.put("ct", ltvAd.getAd_close_ts());
		values.put("clicks", ltvAd.getAd_clicks());
		values.put("rev", ltvAd.getRevenue());
		values.put("pr", ltvAd.getPrecision());
		values.put("rt", ltvAd.getReturn_time());
		// Triggers are stored as JSON text so that a single column can hold the whole list.
		values.put("blocked_triggers", new JSONArray(ltvAd.getBlocked_triggers()).toString());

		return values;
	}
}
