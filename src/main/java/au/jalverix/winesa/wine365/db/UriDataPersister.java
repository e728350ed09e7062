/*
 * Lets ORMLite store android.net.Uri fields as string columns, writing each value with toString
 * and reading it back with Uri.parse. Database registers it in its static block, so it applies to
 * every field declared as Uri, such as the Etag key.
 */
package au.jalverix.winesa.wine365.db;

import android.net.Uri;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class UriDataPersister extends BaseDataType {

	public UriDataPersister() {
		super(SqlType.STRING, new Class[] {Uri.class});
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) {
		return Uri.parse(defaultStr);
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		return results.getString(columnPos);
	}

	@Override
	public Object resultToJava(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		String str = results.getString(columnPos);
		// A SQL NULL stays null instead of being parsed.
		return str == null ? null : Uri.parse(str);
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		return Uri.parse((String) sqlArg);
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		Uri uri = (Uri) javaObject;
		return uri.toString();
	}

	@Override
	public boolean isValidForField(Field field) {
		// Matches only fields declared with type Uri itself, not a subtype.
		return field.getType().equals(Uri.class);
	}
}
