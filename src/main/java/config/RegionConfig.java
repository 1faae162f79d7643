/*
 * Static configuration holding two fixed lists: country names and allowed portal base URLs, each
 * URL ending in a slash. NONE is a null constant.
 */
package config;

import app.util.AppUtils;

import java.util.ArrayList;

public final class RegionConfig {

    public static final RegionConfig NONE = null;

    public static final ArrayList<String> countryNames = AppUtils.arrayListOf(new String[]{"Korea, Republic of", "Japan"});

    public static final ArrayList<String> allowedUrls = AppUtils.arrayListOf(new String[]{"https://portal.alpha.example/", "https://portal.beta.example/"});
}
