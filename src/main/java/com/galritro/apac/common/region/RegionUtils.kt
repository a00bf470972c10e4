/*
 * Works out which region code (US, MX, UK or the default AU) a device belongs to, and maps a
 * region code to a Locale. detectRegion asks detectCountry for a (source tag, country) pair and
 * converts only the country part with countryToRegion. The detectors share nothing but the
 * Context. Each returns null when it fails or has no data, and that makes detectCountry move on to
 * the next source. When no source gives a non-empty country, the result is ("FALLBACK", "AU").
 */
package com.galritro.apac.common.region

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.telephony.TelephonyManager
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.net.TNNetworkServiceGenerator
import timber.log.Timber
import java.io.IOException
import java.util.Locale

/**
 * Holds no state; every function sits in the companion object and is called on the class itself.
 */
class RegionUtils {

    companion object {

        /**
         * Returns (source tag, region code), e.g. a SIM reporting "br" gives ("SIM", "MX"). A
         * stored database value also passes through countryToRegion, and each of the four region
         * codes maps back to itself ("mx" → MX, "au" → AU by the else branch).
         */
        fun detectRegion(context: Context): Pair<String, String> {
            return detectCountry(context)?.let { countryPair ->
                Pair(countryPair.first, countryToRegion(countryPair.second))
            } ?: Pair("FALLBACK", "AU")
        }

        /**
         * Only AU, UK and US get a fixed locale; MX and any other code take the device default, so
         * the result for them varies by device.
         */
        fun getRegionLocale(region: String): Locale {
            return when (region) {
                "AU" -> Locale("en", "au")
                "UK" -> Locale.UK
                "US" -> Locale.US
                else -> Locale.getDefault()
            }
        }

        // Tries each source in turn: stored config, SIM, last location, network, IP lookup
        private fun detectCountry(context: Context): Pair<String, String>? {
            // Each later source runs only when every earlier one gave null or an empty string, so
            // the first usable answer wins even if a later source would disagree. The IP step
            // makes a blocking network call, so the whole chain can block the calling thread until
            // that call ends or times out.
            var countryPair: Pair<String, String>? = getRegionFromDb(context)
            // The empty check matters because TelephonyManager reports "" rather than null when it
            // has no value, e.g. with no SIM inserted.
            if (countryPair == null || countryPair.second.isEmpty()) {
                countryPair = detectSIMCountry(context)
                if (countryPair == null || countryPair.second.isEmpty()) {
                    countryPair = detectLocationCountry(context)
                    if (countryPair == null || countryPair.second.isEmpty()) {
                        countryPair = detectNetworkCountry(context)
                        if (countryPair == null || countryPair.second.isEmpty()) {
                            countryPair = detectIpCountry(context)
                            if (countryPair == null || countryPair.second.isEmpty()) {
                                return null
                            }
                        }
                    }
                }
            }
            return countryPair
        }

        private fun getRegionFromDb(context: Context): Pair<String, String>? {
            val configDao = CommonDatabase.get(context).configDao()
            // Looks up a single config row by three fixed keys; a missing row and a row with a
            // null value both give null here.
            val config: Config = configDao.findConfig("ALL", "COMMON", "data8")
                ?: return null
            // The stored value is passed on unchanged; an empty value comes back as a pair and is
            // rejected by the empty check in detectCountry.
            return config.value?.let { Pair<String, String>("DATABASE", it) }
        }

        private fun detectSIMCountry(context: Context): Pair<String, String>? {
            try {
                // getSystemService may return null, and then this cast throws; the catch below
                // turns that into null so the next source is tried.
                val tm: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                Timber.d("detectSIMCountry: " + tm.simCountryIso)
                // The SIM country is a lowercase two-letter ISO code, which countryToRegion lists
                // for each country it knows.
                return tm.getSimCountryIso()?.let { Pair<String, String>("SIM", it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        private fun detectNetworkCountry(context: Context): Pair<String, String>? {
            try {
                val tm: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                Timber.d("detectNetworkCountry: " + tm.getNetworkCountryIso())
                // Reflects the network the device is registered on, which can differ from the SIM
                // country while roaming; it is only reached after the SIM and location sources
                // gave nothing.
                return tm.getNetworkCountryIso()?.let { Pair<String, String>("NETWORK", it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        private fun detectIpCountry(context: Context): Pair<String, String>? {
            try {
                // A new service is built on every call with a timeout of 10; any failure,
                // including a timeout, is caught below and gives null.
                val ipLocationService = TNNetworkServiceGenerator.createService(
                    IPLocationService::class.java,
                    "https://geolocation-db.com", timeout = 10L
                )
                val response = ipLocationService.ipLocation().execute()
                if (response != null && response.isSuccessful()) {
                    val ipLocation = response.body()
                    // The service reports a full country name rather than a code, so the result
                    // depends on the name spellings in countryToRegion; e.g. "Germany" becomes
                    // "germany" and maps to UK.
                    val countryName = ipLocation?.country_name
                    if (countryName != null) {
                        return Pair<String, String>("IP", countryName)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        @SuppressLint("MissingPermission")
        private fun detectLocationCountry(context: Context): Pair<String, String>? {
            try {
                val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // The passive provider only returns a fix some app already obtained, without
                // starting a new request, so it may be null or old. Without location permission
                // this throws SecurityException, which is swallowed below.
                val location: Location? = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                if (location != null) {
                    val gcd = Geocoder(context, Locale.getDefault())
                    // Reverse-geocodes at most one address; e.g. a fix in France yields "France",
                    // which maps to UK.
                    val addresses: MutableList<Address?> = gcd.getFromLocation(location.latitude, location.longitude, 1)
                    if (addresses.isNotEmpty()) {
                        val address = addresses[0]
                        return address!!.countryName?.let { Pair<String, String>("LOCATION", it) }
                    }
                }
            } catch (ignored: SecurityException) {

            } catch (e: IOException) {
                // No geocoder backend or network: the next source is tried.
                e.printStackTrace()
            }
            // Reached when there is no last location, no address, a null country name, or a caught
            // exception.
            return null
        }

        fun countryToRegion(country: String): String {
            // lowercase() uses the invariant locale, so codes such as "IS" match "is" on any
            // device. Full names, two-letter and three-letter codes are all accepted, e.g.
            // "Canada" → US, "GB" → UK, and anything unlisted such as "jp" → AU.
            when(country.lowercase()) {
                "united states", "us", "usa", "canada", "ca", "can" -> return "US"
                "ecuador", "ec", "ecu",
                "el salvador", "sv", "slv",
                "guatemala", "gt", "gtm",
                "cuba", "cu", "cub",
                "haiti", "ht", "hti",
                "dominican republic", "do", "dom",
                "honduras", "hn", "hnd",
                "nicaragua", "ni", "nic",
                "costa rica", "cr", "cri",
                "panama", "pa", "pan",
                "peru", "pe", "per",
                "colombia", "co", "col",
                "venezuela", "ve", "ven",
                "guyana", "gy", "guy",
                "suriname", "sr", "sur",
                "french guiana", "gf", "guf",
                "brazil", "br", "bra",
                "bolivia", "bo", "bol",
                "paraguay", "py", "pry",
                "chile", "cl", "chl",
                "argentina", "ar", "arg",
                "uruguay", "uy", "ury",
                "belize", "bz", "blz",
                "mexico", "mx", "mex",
                "guadeloupe", "gp", "glp",
                "martinique", "mq", "mtq",
                "puerto rico", "pr", "pro",
                "saint martin", "mf", "maf",
                "saint barthelemy", "bl", "blm"
                -> return "MX"
                "sweden", "se", "swe",
                "germany", "de", "deu",
                "switzerland", "ch", "che",
                "malta", "mt", "mlt",
                "iceland", "is", "isl",
                "estonia", "ee", "est",
                "bulgaria", "bg", "bgr",
                "denmark", "dk", "dnk",
                "france", "fr", "fra",
                "romania", "ro", "rou",
                "isle of man", "im", "imn",
                "czech republic", "cz", "cze",
                "slovakia", "sk", "svk",
                "gibraltar", "gi", "gib",
                "slovenia", "si", "svn",
                "poland", "pl", "pol",
                "cyprus", "cy", "cyp",
                "portugal", "pt", "prt",
                "italy", "it", "ita",
                "luxembourg", "lu", "lux",
                "norway", "no", "nor",
                "austria", "at", "aut",
                "hungary", "hu", "hun",
                "croatia", "hr", "hrv",
                "belgium", "be", "bel",
                "united kingdom", "uk", "gb", "gbr",
                "spain", "es", "esp",
                "lithuania", "lt", "ltu",
                "ireland", "ie", "irl",
                "latvia", "lv", "lva",
                "greece", "gr", "grc",
                "netherlands", "nl", "nld",
                "finland", "fi", "fin",
                "belarus", "by", "blr",
                "ukraine", "ua", "ukr",
                "moldova", "md", "mda",
                "russia", "ru", "rus",
                "turkey", "tr", "tur",
                "albania", "al", "alb",
                "san marino", "sm", "smr",
                "faroe islands", "fo", "fro",
                "bosnia and herzegovina", "ba", "bih",
                "serbia", "rs", "srb",
                "north macedonia", "mk", "mkd",
                "montenegro", "me", "mne",
                "andorra", "ad", "and",
                "liechtenstein", "li", "lie",
                "holy see", "va", "vat",
                "monaco", "mc", "mco"
                -> return "UK"
                else -> return "AU"
            }
        }

    }
}
