/*
 * Computes both angles once, in the constructor, from the system clock and keeps them as rounded
 * whole degrees. The getters only return these values, so a newer position needs a new object.
 */
package com.raldabex;

// Sun azimuth (degrees from north, clockwise) and elevation (degrees above the horizon, with refraction)
// for a place, now. NOAA solar position equations.
class SunPosition {
	private int azimuth;
	private int elevation;

	SunPosition(double latitude, double longitude) {
		long now = System.currentTimeMillis();
		double t = (now / 86400000.0 + 2440587.5 - 2451545.0) / 36525.0; // Julian centuries since J2000
		double l0 = Math.toRadians((280.46646 + t * (36000.76983 + t * 0.0003032)) % 360.0);
		double m = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
		double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
		double c = Math.sin(m) * (1.914602 - t * (0.004817 + 0.000014 * t)) + Math.sin(2 * m) * (0.019993 - 0.000101 * t) + Math.sin(3 * m) * 0.000289;
		double omega = Math.toRadians(125.04 - 1934.136 * t);
		double lambda = Math.toRadians(Math.toDegrees(l0) + c - 0.00569 - 0.00478 * Math.sin(omega));
		double eps = Math.toRadians(23.0 + (26.0 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60.0) / 60.0 + 0.00256 * Math.cos(omega));
		double decl = Math.asin(Math.sin(eps) * Math.sin(lambda));
		double y = Math.tan(eps / 2) * Math.tan(eps / 2);
		double eqtime = 4 * Math.toDegrees(y * Math.sin(2 * l0) - 2 * e * Math.sin(m) + 4 * e * y * Math.sin(m) * Math.cos(2 * l0)
			- 0.5 * y * y * Math.sin(4 * l0) - 1.25 * e * e * Math.sin(2 * m)); // minutes
		// Uses the UTC time of day and adds 4 minutes per degree of longitude, east positive, so
		// no time zone is involved; longitude 15 adds 60 minutes.
		double tst = (now % 86400000L) / 60000.0 + eqtime + 4 * longitude; // true solar time, minutes
		double ha = Math.toRadians(tst / 4 - 180);
		double lat = Math.toRadians(latitude);
		// Clamped to [-1, 1] so that rounding error cannot push acos outside its domain and give
		// NaN.
		double cz = Math.max(-1, Math.min(1, Math.sin(lat) * Math.sin(decl) + Math.cos(lat) * Math.cos(decl) * Math.cos(ha)));
		double el = 90 - Math.toDegrees(Math.acos(cz));
		double te = Math.tan(Math.toRadians(el)), r; // refraction, arc seconds
		// Refraction raises the apparent elevation most near the horizon, about 1735 arc seconds
		// (near 0.5 degree) at 0 degrees, and not at all above 85 degrees.
		if (el > 85) r = 0;
		else if (el > 5) r = 58.1 / te - 0.07 / (te * te * te) + 0.000086 / Math.pow(te, 5);
		else if (el > -0.575) r = 1735 + el * (-518.2 + el * (103.4 + el * (-12.79 + el * 0.711)));
		else r = -20.772 / te;
		el += r / 3600;
		double az = Math.toDegrees(Math.atan2(Math.sin(ha), Math.cos(ha) * Math.sin(lat) - Math.tan(decl) * Math.cos(lat))) + 180;
		// atan2 plus 180 lies in 0 to 360; a value such as 359.6 rounds to 360, which the modulo
		// turns into 0.
		azimuth = (int) Math.round(az) % 360;
		elevation = (int) Math.round(el);
	}

	int getAzimuth() { return azimuth; }

	int getElevation() { return elevation; }
}
