/*
 * Maps reader model names to port numbers and back. portForModel compares names case-insensitively
 * against a fixed list and falls back to 1280. modelForPort maps several ports onto one name and
 * reports unlisted ports, and 1280 itself, as "Unknown". The two are not exact inverses: DM302
 * gives 1290, which maps back to "DM300", and MX-1502 gives 1312, which maps back to "MX-1500".
 */
package com.solvilio.dataman.sdk.net;

public class ModelPortMap {
	/**
	 * A null name throws NullPointerException at the first comparison. Any name that is not listed
	 * returns 1280.
	 */
	public final static int portForModel(String modelName) {
		if (modelName.equalsIgnoreCase("DM50"))
			return 1294;

		if (modelName.equalsIgnoreCase("DM60"))
			return 1295;
		

		if (modelName.equalsIgnoreCase("DM200"))
			return 1281;

        if (modelName.equalsIgnoreCase("DM260"))
            return 1301;


		if (modelName.equalsIgnoreCase("DM300"))
			return 1290;
		
		if (modelName.equalsIgnoreCase("DM302"))
			return 1290;
		if (modelName.equalsIgnoreCase("DM303"))
			return 1290;
		
		if (modelName.equalsIgnoreCase("DM360"))
			return 1307;
		if (modelName.equalsIgnoreCase("DM362"))
			return 1307;
		if (modelName.equalsIgnoreCase("DM363"))
			return 1307;

		if (modelName.equalsIgnoreCase("DM500"))
			return 1286;
		if (modelName.equalsIgnoreCase("DM503"))
			return 1293;

		if (modelName.equalsIgnoreCase("DM8000"))
			return 1287;

		if (modelName.equalsIgnoreCase("DM8050"))
			return 1299;

		if (modelName.equalsIgnoreCase("DM8100"))
			return 1283;

		if (modelName.equalsIgnoreCase("DM8500"))
			return 1285;

		if (modelName.equalsIgnoreCase("DM8600"))
			return 1304;

		if (modelName.equalsIgnoreCase("MX-1000"))
			return 1309;
		if (modelName.equalsIgnoreCase("MX-1500"))
			return 1312;
		if (modelName.equalsIgnoreCase("MX-1502"))
			return 1312;

		if (modelName.equalsIgnoreCase("DM9500"))
			return 1292;

		return 1280;
	}

	public final static String modelForPort(int port) {
		// Ranges such as 1302 to 1304 all map to one model, although portForModel returns only
		// 1304 for DM8600.
		switch(port)
		{
			case 1280:
				return "Unknown";
			case 1281:
				return "DM200";
			case 1282:
			case 1283:
				return "DM8100";
			case 1284:
			case 1285:
				return "DM8500";
			case 1286:
				return "DM500";
			case 1287:
				return "DM8000";
			case 1290:
				return "DM300";
			case 1292:
				return "DM9500";
			case 1293:
				return "DM503";
			case 1294:
				return "DM50";
			case 1295:
				return "DM60";
			case 1297:
			case 1298:
			case 1299:
				return "DM8050";
            case 1301:
                return "DM260";
			case 1302:
			case 1303:
			case 1304:
				return "DM8600";
			case 1307:
				return "DM360";
			case 1309:
				return "MX-1000";
			case 1312:
				return "MX-1500";
			default:
				return "Unknown";
		}
	}
}
