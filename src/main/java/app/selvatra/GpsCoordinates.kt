package app.selvatra

object GpsCoordinates {
    private fun parseRational(ratio: String): Double {
        val strings = ratio.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Expects "num/den"; input without a slash throws, and a zero denominator yields infinity
        // or NaN.
        val numerator = strings[0].toDouble()
        val denominator = strings[1].toDouble()
        return numerator / denominator
    }

    fun parseDms(dms: String): Double {
        val strings = dms.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val deg = parseRational(strings[0])
        val min = parseRational(strings[1])
        val sec = parseRational(strings[2])
        // Example: "35/1,30/1,36/1" gives 35 + 30/60 + 36/3600 = 35.51.
        return deg + min / 60 + sec / 3600
    }

    fun latitudeRef(coord: Double): String {
        // Zero maps to "S" and "W", since only strictly positive values give "N" or "E".
        return if (coord > 0) "N" else "S"
    }

    fun longitudeRef(coord: Double): String {
        return if (coord > 0) "E" else "W"
    }

    // Formats decimal degrees as a "deg/1,min/1,sec/1000" rational string.
    fun toExifRational(coord: Double): String {
        val deg = coord.toInt()
        // Uses floor for minutes but truncation for degrees, so negative input should be passed
        // as its absolute value; 35.51 gives "35/1,30/1,36000/1000".
        val min = (coord - Math.floor(coord)) * 60
        val sec = 3600 * (coord - Math.floor(coord) - Math.floor(min) / 60)
        return deg.toString() + "/1," +
                min.toInt().toString() + "/1," +
                Math.round(sec * 1000).toInt().toString() + "/" +
                1000
    }
}
