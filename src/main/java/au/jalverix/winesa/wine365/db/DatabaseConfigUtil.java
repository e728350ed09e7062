/*
 * Run as a program to write ORMLite's table configuration into ormlite_config.txt.
 */
package au.jalverix.winesa.wine365.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	public static void main(String[] args) throws Exception {
		writeConfigFile("ormlite_config.txt");
	}

}
